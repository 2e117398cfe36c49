/*
 * Maps the error of a gateway response to an OJAI StoreException by its error code: four codes get
 * their own subclass and every other code the plain StoreException. The handler only builds the
 * exception and leaves throwing it to the caller.
 */
package com.galvitor.db.ojai.impl;

import com.galvitor.data.db.proto.RpcError;

import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.store.exceptions.IllegalMutationException;
import org.ojai.store.exceptions.StoreException;
import org.ojai.store.exceptions.StoreNotFoundException;

/** Turns the error of a gateway response into the OJAI exception the caller throws. */
public final class RpcErrorHandler {

  private RpcErrorHandler() {
  }

  public static StoreException handleRpcError(RpcError error) {
    // The message leads with the error code, then ": " and the gateway's text, so the code stays
    // readable even when the exception type is the generic one.
    String message = error.getErrCode() + ": " + error.getErrorMessage();
    switch (error.getErrCode()) {
      case TABLE_NOT_FOUND:
        return new StoreNotFoundException(message);
      case DOCUMENT_NOT_FOUND:
        return new DocumentNotFoundException(message);
      case DOCUMENT_ALREADY_EXISTS:
        return new DocumentExistsException(message);
      case ILLEGAL_MUTATION:
        return new IllegalMutationException(message);
      // Any other code falls back to the base StoreException, so a caller catching StoreException
      // sees every failure.
      default:
        return new StoreException(message);
    }
  }
}
