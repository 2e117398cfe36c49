package com.galvitor.data.db.server;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

/**
 * Stand-in: the platform's data-access gateway, a gRPC server of the MapRDbServer service over the
 * stand-in tables. Each call must carry the header "authorization: basic base64(user:password)"
 * of a user in the users file (lines "user:password"). Started with a PKCS12 key store, the port
 * carries both TLS and plain text: a front on the port looks at the first byte of each connection
 * and passes a TLS handshake (0x16) to a TLS server and anything else to a plain one, both on
 * loopback.
 *
 * <p>Usage: GatewayServer USERS_FILE [PORT [KEYSTORE.p12 PASSWORD]] (the port defaults to 5678).
 */
public class GatewayServer {

  private static final Metadata.Key<String> AUTHORIZATION =
      Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

  private static final int TLS_HANDSHAKE = 0x16;

  private final Server plain;
  private final Server tls;
  private final ServerSocket front;

  private GatewayServer(Server plain, Server tls, ServerSocket front) {
    this.plain = plain;
    this.tls = tls;
    this.front = front;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1 && args.length != 2 && args.length != 4) {
      System.err.println("usage: GatewayServer USERS_FILE [PORT [KEYSTORE.p12 PASSWORD]]");
      System.exit(1);
    }
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 5678;
    GatewayServer server = start(Paths.get(args[0]), port,
        args.length > 2 ? Paths.get(args[2]) : null, args.length > 2 ? args[3] : null);
    System.out.println("Gateway listening on port " + port
        + (args.length > 2 ? " (TLS and plain text)" : ""));
    server.plain.awaitTermination();
  }

  /** Starts the gateway on the port; TLS as well when a key store is given (else null). */
  public static GatewayServer start(Path usersFile, int port, Path keyStore, String password)
      throws IOException, GeneralSecurityException {
    ServerInterceptor auth = new BasicAuth(readUsers(usersFile));
    GatewayService service = new GatewayService();
    if (keyStore == null) {
      return new GatewayServer(serve(NettyServerBuilder.forPort(port), service, auth), null, null);
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory keyManagers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password.toCharArray());
    InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    Server plain = serve(NettyServerBuilder.forAddress(loopback), service, auth);
    Server tls = serve(NettyServerBuilder.forAddress(loopback)
        .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keyManagers)).build()),
        service, auth);
    ServerSocket front = new ServerSocket();
    front.setReuseAddress(true);
    front.bind(new InetSocketAddress(port));
    GatewayServer server = new GatewayServer(plain, tls, front);
    Thread accept = new Thread(server::acceptLoop, "gateway-front");
    accept.setDaemon(true);
    accept.start();
    return server;
  }

  private static Server serve(NettyServerBuilder builder, GatewayService service,
      ServerInterceptor auth) throws IOException {
    return builder.addService(ServerInterceptors.intercept(service, auth)).build().start();
  }

  private static Map<String, String> readUsers(Path usersFile) throws IOException {
    Map<String, String> users = new HashMap<>();
    for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        users.put(line.substring(0, colon), line.substring(colon + 1));
      }
    }
    return users;
  }

  /** Stops the gateway. */
  public void stop() throws IOException {
    if (front != null) {
      front.close();
      tls.shutdownNow();
    }
    plain.shutdownNow();
  }

  private void acceptLoop() {
    while (!front.isClosed()) {
      try {
        Socket client = front.accept();
        Thread connect = new Thread(() -> forward(client), "gateway-connection");
        connect.setDaemon(true);
        connect.start();
      } catch (IOException e) {
        // the front was closed
      }
    }
  }

  /** Joins a connection to the server its first byte calls for, until either side ends it. */
  private void forward(Socket client) {
    try {
      int first = client.getInputStream().read();
      if (first < 0) {
        close(client);
        return;
      }
      Socket backend = new Socket(InetAddress.getLoopbackAddress(),
          (first == TLS_HANDSHAKE ? tls : plain).getPort());
      Thread back = new Thread(() -> pump(backend, client, -1), "gateway-reply");
      back.setDaemon(true);
      back.start();
      pump(client, backend, first);
    } catch (IOException e) {
      close(client);
    }
  }

  /** Copies the byte already read (if not -1) and then the rest; closes both sides at the end. */
  private static void pump(Socket from, Socket to, int first) {
    try {
      if (first >= 0) {
        to.getOutputStream().write(first);
      }
      from.getInputStream().transferTo(to.getOutputStream());
    } catch (IOException e) {
      // one side ended the connection
    }
    close(from);
    close(to);
  }

  private static void close(Socket socket) {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** Lets a call through only with the basic credentials of a known user. */
  private static final class BasicAuth implements ServerInterceptor {

    private final Map<String, String> users;

    BasicAuth(Map<String, String> users) {
      this.users = users;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call,
        Metadata headers, ServerCallHandler<ReqT, RespT> next) {
      if (known(headers.get(AUTHORIZATION))) {
        return next.startCall(call, headers);
      }
      call.close(Status.UNAUTHENTICATED.withDescription("Wrong user or password"), new Metadata());
      return new ServerCall.Listener<ReqT>() {
      };
    }

    private boolean known(String header) {
      if (header == null || !header.regionMatches(true, 0, "basic ", 0, 6)) {
        return false;
      }
      String credentials;
      try {
        credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
            StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        return false;
      }
      int colon = credentials.indexOf(':');
      return colon > 0
          && credentials.substring(colon + 1).equals(users.get(credentials.substring(0, colon)));
    }
  }
}
