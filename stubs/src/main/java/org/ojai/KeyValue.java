package org.ojai;

import java.util.Map;

/** Stand-in of the OJAI API: a key with its value. */
public interface KeyValue<K, V> extends Map.Entry<K, V> {
}
