package org.ojai.store;

import java.nio.ByteBuffer;
import java.util.List;

import org.ojai.Document;

/**
 * Stand-in of the OJAI API: a list of changes to apply to one document. Every method adds to the
 * mutation itself and returns it.
 */
public interface DocumentMutation {

  DocumentMutation empty();

  DocumentMutation set(String path, String value);

  DocumentMutation set(String path, boolean value);

  DocumentMutation set(String path, int value);

  DocumentMutation set(String path, ByteBuffer value);

  DocumentMutation set(String path, Document value);

  DocumentMutation set(String path, List<? extends Object> value);

  DocumentMutation setNull(String path);

  DocumentMutation setOrReplace(String path, String value);

  DocumentMutation setOrReplace(String path, int value);

  DocumentMutation setOrReplace(String path, Document value);

  DocumentMutation setOrReplace(String path, List<? extends Object> value);

  DocumentMutation append(String path, String value);

  DocumentMutation append(String path, byte[] value);

  DocumentMutation append(String path, List<? extends Object> value);

  DocumentMutation merge(String path, Document value);

  DocumentMutation increment(String path, int inc);

  DocumentMutation delete(String path);

  String asJsonString();
}
