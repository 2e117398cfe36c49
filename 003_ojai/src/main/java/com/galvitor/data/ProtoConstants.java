package com.galvitor.data;

import io.grpc.Metadata;

/** The gRPC headers of the data-access gateway's calls. */
public final class ProtoConstants {

  /** The credentials a request carries: "basic base64(user:password)" or "bearer TOKEN". */
  public static final Metadata.Key<String> REQ_HEADER_AUTH =
      Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

  /** The token the gateway may issue in its response headers, for the following requests. */
  public static final Metadata.Key<String> RSP_HEADER_JWT_TOKEN =
      Metadata.Key.of("jwt-token", Metadata.ASCII_STRING_MARSHALLER);

  private ProtoConstants() {
  }
}
