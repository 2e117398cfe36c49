package com.galvitor.db.cdc.impl;

import com.galvitor.db.rowcol.TimeAndUniq;

import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeOp;

/**
 * Reads the nodes of a JSON change record one by one. Each next() fills the record's cached node
 * with the next node of the document reader; getChangeNode() returns it until the next call. A
 * record without a document (a row delete) reads as one NODE, a DELETE at the record's time with no
 * name and no value.
 */
public class ChangeDataReaderImpl implements ChangeDataReader {

    private final ChangeDataRecordImpl record_;
    private final ChangeDataDBDocumentReader docReader_;
    private final ChangeNodeImpl node_;
    private boolean hasNode_ = false;
    private boolean deleteRead_ = false;

    public ChangeDataReaderImpl(ChangeDataRecordImpl record, ChangeDataDBDocumentReader docReader,
            ChangeNodeImpl cachedNode) {
        this.record_ = record;
        this.docReader_ = docReader;
        this.node_ = cachedNode;
    }

    public boolean hasRootTS() {
        return docReader_ != null && docReader_.hasRootTS();
    }

    /** The create, update and delete times of the document's root; null when it has none. */
    public TimeAndUniq[] getRootTS() {
        return docReader_ == null ? null : docReader_.getRootTS();
    }

    /** Moves to the next node and returns its event; null at the end. */
    public ChangeEvent next() {
        hasNode_ = false;
        if (docReader_ != null) {
            ChangeNodeImpl next = docReader_.nextChangeDataNode();
            if (next != null) {
                node_.setValues(next);
                hasNode_ = true;
            }
        } else if (record_.getOpType() == ChangeOp.DELETE && !deleteRead_) {
            deleteRead_ = true;
            node_.setValues(ChangeEvent.NODE, ChangeOp.DELETE, record_.getOpTimestamp(),
                    record_.getServerTimestamp(), null, -1, null, null, true, record_.isJson());
            hasNode_ = true;
        }
        return hasNode_ ? node_.getEvent() : null;
    }

    /** The current node; null before the first and after the last. */
    public ChangeNodeImpl getChangeNode() {
        return hasNode_ ? node_ : null;
    }

    /** The type of the current node's value; null when it has none. */
    @Override
    @SuppressWarnings("deprecation")
    public Value.Type getType() {
        return hasNode_ ? node_.getType() : null;
    }
}
