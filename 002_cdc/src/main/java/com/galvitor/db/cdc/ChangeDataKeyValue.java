package com.galvitor.db.cdc;

import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.store.cdc.ChangeNode;

/** One entry of a change record's iterator: a changed field path and its change node. */
public class ChangeDataKeyValue implements KeyValue<FieldPath, ChangeNode> {

    private final FieldPath key_;
    private final ChangeNode value_;

    public ChangeDataKeyValue(FieldPath key, ChangeNode value) {
        this.key_ = key;
        this.value_ = value;
    }

    @Override
    public FieldPath getKey() {
        return key_;
    }

    @Override
    public ChangeNode getValue() {
        return value_;
    }

    /** The entries are read only. */
    @Override
    public ChangeNode setValue(ChangeNode value) {
        throw new UnsupportedOperationException();
    }
}
