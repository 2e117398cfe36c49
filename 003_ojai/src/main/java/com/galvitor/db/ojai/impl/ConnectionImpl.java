/*
 * Implements an OJAI Connection over a blocking gRPC stub. The constructor runs its steps in a
 * fixed order. First it parses "host[:port][?key=value;...]" into the options document and builds
 * the auth interceptor. Then it reads the SSL settings from those options. Last it opens a Netty
 * channel and pings the server, so a constructed instance already has a reachable server. Store
 * management calls go through the stub and turn server error codes into OJAI exceptions. Document,
 * query and value factories are delegated to the owning driver.
 */
package com.galvitor.db.ojai.impl;

import com.galvitor.data.db.proto.CreateTableRequest;
import com.galvitor.data.db.proto.CreateTableResponse;
import com.galvitor.data.db.proto.DeleteTableRequest;
import com.galvitor.data.db.proto.ErrorCode;
import com.galvitor.data.db.proto.MapRDbServerGrpc;
import com.galvitor.data.db.proto.PingRequest;
import com.galvitor.data.db.proto.TableExistsRequest;
import com.galvitor.data.db.proto.TableExistsResponse;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.handler.ssl.NotSslRecordException;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.Value;
import org.ojai.exceptions.DecodingException;
import org.ojai.exceptions.OjaiException;
import org.ojai.store.Connection;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.Driver;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.ValueBuilder;
import org.ojai.store.exceptions.ConnectionException;
import org.ojai.store.exceptions.StoreException;
import org.ojai.store.exceptions.StoreExistsException;
import org.ojai.store.exceptions.StoreNotFoundException;
import org.ojai.util.Documents;

public class ConnectionImpl implements Connection {
    private final Document options;
    private final ThinDriver ojaiDriver;
    private ManagedChannel channel;
    /**
     * Created in connect() from the channel; every server call in this class goes through it.
     */
    private MapRDbServerGrpc.MapRDbServerBlockingStub blockingStub;

    private String host;
    private int port;
    private ClientInterceptor authInterceptor;
    /**
     * Defaults to true, so a plain-text connection needs "ssl=false" given explicitly.
     */
    boolean isSsl;
    private boolean sslValidate;
    private String sslCa;

    private static final String KEY_CHECKSERVERIDENTITY = "checkserveridentity";
    private static final String KEY_SSLCA = "sslca";
    private static final String KEY_SSLVALIDATE = "sslvalidate";
    private static final String KEY_AUTH = "auth";
    private static final String KEY_USER = "user";
    private static final String KEY_SSL = "ssl";
    private static final String KEY_PASSWORD = "password";
    private static final String VALUE_TRUE = "true";

    /**
     * Both arrays are sorted in the static block because the option checks use
     * Arrays.binarySearch, which gives wrong answers on unsorted input.
     */
    private static final String[] REQUIRED_OPTIONS;
    private static final String[] VALID_OPTIONS;

    static {
        String[] requiredOptions = {KEY_USER};
        Arrays.sort(requiredOptions);
        REQUIRED_OPTIONS = requiredOptions;

        String[] validOptions =
                {KEY_AUTH, KEY_USER, KEY_PASSWORD, KEY_SSL, KEY_SSLVALIDATE, KEY_SSLCA, KEY_CHECKSERVERIDENTITY};
        Arrays.sort(validOptions);
        VALID_OPTIONS = validOptions;
    }

    /**
     * The order matters: configure() reads SSL options that parseConnectionString() may have just
     * added, and connect() needs the host, port, interceptor and SSL settings set by the two
     * earlier steps.
     */
    ConnectionImpl(ThinDriver ojaiDriver, String connectionString, Document options) {
        this.options = options;
        this.ojaiDriver = ojaiDriver;

        parseConnectionString(connectionString);

        configure();

        connect();
    }

    private void configure() {
        // Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes"
        // or "1" turns the option off.
        isSsl = Boolean.valueOf(Documents.getString(options, KEY_SSL, VALUE_TRUE));
        sslValidate = Boolean.valueOf(Documents.getString(options, KEY_SSLVALIDATE, VALUE_TRUE));
        // A null CA path means the default trust store is used when validation is on.
        sslCa = Documents.getString(options, KEY_SSLCA, null);
    }

    private void parseConnectionString(String connectionString) {
        // Worked example: "dbhost:5000?user=u1;password=p" gives host "dbhost", port 5000, options
        // user=u1, and password masked. Without a '?', the whole string is the address.
        int paramStart = connectionString.indexOf('?');
        String hostAndPort = (paramStart != -1) ? connectionString.substring(0, paramStart) : connectionString;
        String[] addressParts = hostAndPort.split(":");
        this.host = addressParts[0];
        // With no colon the port defaults to 5678; a port part that is not a number throws
        // NumberFormatException.
        this.port = (addressParts.length > 1) ? Integer.parseInt(addressParts[1]) : 5678;

        String user = null;
        String password = null;

        if (paramStart != -1) {
            String optionsString = connectionString.substring(paramStart + 1);
            // Empty segments are skipped, so trailing or doubled semicolons such as "user=u1;;"
            // are accepted.
            String[] optionsArray = optionsString.split(";");
            for (String option : optionsArray) {
                if (option.isEmpty()) {
                    continue;
                }
                // The limit of 2 splits only at the first '=', so a value may contain '=' itself;
                // a segment with no '=' is rejected.
                String[] keyVal = option.split("=", 2);
                if (keyVal.length < 2) {
                    throw new OjaiException("Invalid connection option: " + option);
                }
                // Keys from the connection string are lowercased before they are checked. Keys
                // already present in the supplied options document are not, so the check below is
                // case-sensitive for them.
                String key = keyVal[0].toLowerCase();
                String value = keyVal[1];
                if (KEY_PASSWORD.equals(key)) {
                    password = value;
                    // the stored options only keep a masked password
                    options.set(key, "########");
                } else if (KEY_USER.equals(key)) {
                    user = value;
                    options.set(key, value);
                } else {
                    options.set(key, value);
                }
            }
        }

        // The check runs over the merged options, covering both the caller's document and the
        // connection-string values; any key not in VALID_OPTIONS stops the connection.
        for (Map.Entry<String, Value> keyValue : options) {
            if (Arrays.binarySearch(VALID_OPTIONS, keyValue.getKey()) < 0) {
                throw new OjaiException("Unrecognized connection option: " + keyValue.getKey());
            }
        }

        // Only "user" is required; a string value for it may come from either the connection
        // string or the supplied options.
        for (String optionKey : REQUIRED_OPTIONS) {
            if (options.getString(optionKey) == null) {
                throw new OjaiException("A required connection option '" + optionKey + "' was not supplied.");
            }
        }

        // The interceptor gets the user and password parsed from the connection string, not from
        // the options document.
        authInterceptor = new ClientAuthInterceptor(user, password);
    }

    private void connect() {
        // The auth interceptor is attached to the channel, so every stub call, including the
        // initial ping, carries the credential.
        NettyChannelBuilder channelBuilder =
                (NettyChannelBuilder) NettyChannelBuilder.forAddress(this.host, this.port)
                        .intercept(authInterceptor);

        if (isSsl) {
            try {
                SslContextBuilder sslContextBuilder = GrpcSslContexts.forClient();
                // Turning validation off trusts any server certificate and takes precedence over
                // sslca. With validation on, a CA file replaces the default trust roots.
                if (!sslValidate) {
                    sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
                } else if (sslCa != null) {
                    sslContextBuilder.trustManager(new File(sslCa));
                }
                SslContext sslContext = sslContextBuilder.build();
                channelBuilder.useTransportSecurity().sslContext(sslContext);
            } catch (SSLException exception) {
                throw new StoreException(exception);
            }
        } else {
            channelBuilder.usePlaintext();
        }

        // Building the channel does not contact the server; the ping below is the first real round
        // trip.
        this.channel = channelBuilder.build();
        this.blockingStub = MapRDbServerGrpc.newBlockingStub(this.channel);

        // On a failed ping the channel is shut down at once before the exception is rethrown,
        // because the constructor is failing and no caller will ever hold this connection to close
        // it.
        try {
            pingChannel();
        } catch (RuntimeException e) {
            this.channel.shutdownNow();
            throw e;
        }
    }

    /**
     * The request has no fields, so one instance is built per connection and reused.
     */
    private final PingRequest PING_REQUEST = PingRequest.newBuilder().build();
    private void pingChannel() {
        try {
            this.blockingStub.ping(PING_REQUEST);
        } catch (StatusRuntimeException e) {
            // gRPC often wraps the transport error as the cause. The cause's class is what tells a
            // refused connection apart from an SSL or plain-text mismatch.
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            Class<? extends Throwable> causeClass = cause.getClass();
            Status status = e.getStatus();

            // UNAVAILABLE is narrowed into three specific messages. A refused socket, an SSL
            // client meeting a plain-text server, and a plain-text client whose stream is closed
            // as "network closed" each get their own message. Other UNAVAILABLE causes fall
            // through to the generic message, as do all codes other than UNAUTHENTICATED.
            switch (status.getCode()) {
                case UNAVAILABLE:
                    if (ConnectException.class.isAssignableFrom(causeClass)) {
                        throw new ConnectionException(cause.getMessage(), e);
                    } else if (isSsl && NotSslRecordException.class.isAssignableFrom(causeClass)) {
                        throw new ConnectionException(
                                "Attempt to esablish SSL connection failed! Server is listening on plain text socket?", e);
                    } else if (!isSsl && e.getMessage().toLowerCase().contains("network closed")) {
                        throw new ConnectionException(
                                "Attempt to esablish plain text connection failed! Server is listening on SSL socket?", e);
                    }
                    break;
                case UNAUTHENTICATED:
                    throw new ConnectionException("Authentication failed!", e);
            }
            throw new ConnectionException("Connection failed!", e);
        }
    }

    @Override
    public void close() {
        try {
            // shutdown() lets calls already in progress finish. The wait then blocks with no
            // practical time limit until they do.
            this.channel.shutdown();
            this.channel.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new OjaiException(e);
        }
    }

    @Override
    public DocumentStore getStore(String name) throws OjaiException {
        return getStore(name, null);
    }

    @Override
    public DocumentStore getStore(String name, Document options) throws OjaiException {
        // Existence is checked on the server first, so getStore costs one extra round trip and
        // fails early with StoreNotFoundException instead of returning a store for a missing
        // table.
        if (!storeExists(name)) {
            throw new StoreNotFoundException(name);
        }

        return new DocumentStoreImpl(this, name, options);
    }

    @Override
    public ValueBuilder getValueBuilder() {
        return ojaiDriver.getValueBuilder();
    }

    @Override
    public QueryCondition newCondition() {
        return ojaiDriver.newCondition();
    }

    @Override
    public Document newDocument() {
        return ojaiDriver.newDocument();
    }

    @Override
    public Document newDocument(String jsonString) throws DecodingException {
        return ojaiDriver.newDocument(jsonString);
    }

    @Override
    public Document newDocument(Map<String, Object> map) throws DecodingException {
        return ojaiDriver.newDocument(map);
    }

    @Override
    public Document newDocument(Object bean) throws DecodingException {
        return ojaiDriver.newDocument(bean);
    }

    @Override
    public DocumentBuilder newDocumentBuilder() {
        return ojaiDriver.newDocumentBuilder();
    }

    @Override
    public DocumentMutation newMutation() {
        return ojaiDriver.newMutation();
    }

    @Override
    public Query newQuery() {
        return ojaiDriver.newQuery();
    }

    @Override
    public Query newQuery(String queryAsJson) {
        return ojaiDriver.newQuery(queryAsJson);
    }

    @Override
    public Driver getDriver() {
        return ojaiDriver;
    }

    MapRDbServerGrpc.MapRDbServerBlockingStub getBlockingStub() {
        return blockingStub;
    }

    Document getOptions() {
        return options;
    }

    @Override
    public DocumentStore createStore(String name) throws OjaiException {
        return createStore(name, null);
    }

    @Override
    public DocumentStore createStore(String name, Document options) throws OjaiException {
        CreateTableRequest request = CreateTableRequest.newBuilder().setTablePath(name).build();

        CreateTableResponse response = blockingStub.createTable(request);

        // The response carries an error code instead of a gRPC failure. TABLE_ALREADY_EXISTS maps
        // to StoreExistsException, and any other code except NO_ERROR maps to StoreException.
        ErrorCode errCode = response.getError().getErrCode();
        if (errCode == ErrorCode.TABLE_ALREADY_EXISTS) {
            throw new StoreExistsException(name);
        } else if (errCode != ErrorCode.NO_ERROR) {
            throw new StoreException("Failed to create store '" + name + "': " + errCode);
        } else {
            return new DocumentStoreImpl(this, name, options);
        }
    }

    @Override
    public boolean deleteStore(String name) throws OjaiException {
        DeleteTableRequest deleteRequest = DeleteTableRequest.newBuilder().setTablePath(name).build();
        // The result depends only on the call returning; a failed RPC surfaces as a
        // StatusRuntimeException from the stub, so the method never returns false.
        blockingStub.deleteTable(deleteRequest);
        return true;
    }

    @Override
    public boolean storeExists(String tablePath) throws OjaiException {
        TableExistsRequest request = TableExistsRequest.newBuilder().setTablePath(tablePath).build();
        TableExistsResponse response = blockingStub.tableExists(request);
        ErrorCode errCode = response.getError().getErrCode();
        // Only TABLE_NOT_FOUND gives false and NO_ERROR gives true; every other error code throws
        // instead of being read as absent.
        if (errCode == ErrorCode.TABLE_NOT_FOUND) {
            return false;
        } else if (errCode != ErrorCode.NO_ERROR) {
            throw new StoreException("Failed to check store '" + tablePath + "': " + errCode);
        }
        return true;
    }
}
