package com.galvitor.db.cdc.impl;

import java.util.Map;

/** A field path with its value, as a change-record iterator builds its entries. */
public class ChangeNodeIteratorEntry<V> implements Map.Entry<String, V> {

    private final String key_;
    private V value_;

    public ChangeNodeIteratorEntry(String key, V value) {
        this.key_ = key;
        this.value_ = value;
    }

    @Override
    public String getKey() {
        return key_;
    }

    @Override
    public V getValue() {
        return value_;
    }

    @Override
    public V setValue(V value) {
        V old = value_;
        value_ = value;
        return old;
    }
}
