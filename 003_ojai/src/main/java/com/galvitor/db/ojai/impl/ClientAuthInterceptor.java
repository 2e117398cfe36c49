/*
 * Adds an authorization header to every outgoing gRPC call and picks up a bearer token that the
 * server may return. The interceptor starts with a basic credential built from the user and
 * password. Each call's response listener watches the response headers for a token and stores it.
 * Later calls then send that bearer header instead of the basic one. When a call closes as
 * unauthenticated with a token-expired description, this is logged. One instance is shared by all
 * calls on a channel, so the token field is written and read from different threads.
 */
package com.galvitor.db.ojai.impl;

import com.google.common.io.BaseEncoding;
import com.galvitor.data.ProtoConstants;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientAuthInterceptor implements ClientInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ClientAuthInterceptor.class);

    /**
     * A single shared Base64 codec is used to encode the basic credential.
     */
    private static final BaseEncoding BASE64_CODEC = BaseEncoding.base64();

    private String basicAuthHeader;
    /**
     * Volatile because it is written from a response callback and read in start() for later calls,
     * which may run on other threads.
     */
    private volatile String jwtAuthHeader;

    /**
     * The credential is "user:password" in the platform default charset, then Base64-encoded; for
     * example, user "u" and password "p" give "basic dTpw". A null password leaves just "u:".
     */
    public ClientAuthInterceptor(String user, String password) {
        String basicAuth = user + ":";
        if (password != null) {
            basicAuth += password;
        }
        basicAuthHeader = getAuthHeader("basic", BASE64_CODEC.encode(basicAuth.getBytes()));
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
            final MethodDescriptor<ReqT, RespT> method,
            CallOptions callOptions,
            Channel next) {
        // Each call is wrapped so that the auth header is set before the call starts and its
        // response listener is wrapped as well.
        return
                   new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
                       @Override
                       public void start(ClientCall.Listener<RespT> responseListener, Metadata headers) {
                           // prefer the bearer token once the server has issued one
                           String jwtHeader = jwtAuthHeader;
                           if (jwtHeader != null) {
                               headers.put(ProtoConstants.REQ_HEADER_AUTH, jwtHeader);
                           } else if (basicAuthHeader != null) {
                               headers.put(ProtoConstants.REQ_HEADER_AUTH, basicAuthHeader);
                           }

                           super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                               @Override
                               public void onHeaders(Metadata headers) {
                                   // A token in any response's headers replaces the stored bearer
                                   // header, so from then on every call on the channel sends the
                                   // newest token.
                                   String jwtToken = headers.get(ProtoConstants.RSP_HEADER_JWT_TOKEN);
                                   if (jwtToken != null) {
                                       jwtAuthHeader = getAuthHeader("bearer", jwtToken);
                                   }
                                   super.onHeaders(headers);
                               }

                               @Override
                               public void onClose(Status status, Metadata trailers) {
                                   // Only an UNAUTHENTICATED close whose description matches
                                   // STATUS_TOKEN_EXPIRED, ignoring case, is logged; the close
                                   // itself is always passed on unchanged.
                                   if (!status.isOk()) {
                                       switch (status.getCode()) {
                                           case UNAUTHENTICATED:
                                               if ("STATUS_TOKEN_EXPIRED".equalsIgnoreCase(status.getDescription())) {
                                                   log.error("Authentication token expired!");
                                               }
                                       }
                                   }

                                   super.onClose(status, trailers);
                               }
                           }, headers);
                       }
                   };
    }

    /**
     * Joins the scheme and token with one space, giving values such as "bearer <token>".
     */
    private String getAuthHeader(String authScheme, String authToken) {
        return authScheme + " " + authToken;
    }
}
