package com.galvitor.db.cdc.impl;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.proto.Dbserver;

import java.nio.ByteBuffer;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeDataRecordType;
import org.ojai.store.cdc.ChangeOp;

/**
 * A change record: one write of one row, as a changelog delivers it. The raw change data lays out
 * the row buffer (the row key, then the bytes of each column family); this class reads the layout,
 * the row id and the times. A deleted row is a DELETE at its delete time; the subclasses work out
 * the op of any other change from its contents (MERGE until then).
 */
public abstract class ChangeDataRecordImpl implements ChangeDataRecord {

    protected MapRResult result_;
    protected Map<FieldPath, Integer> jsonPathMap_;
    protected Map<Integer, String> idToCFNameMap_;
    protected ChangeOp opBaseType_;
    protected long opBaseTime_;
    protected long rowTime_;
    protected boolean initialCopy_;
    /** The node the readers of this record fill in, one at a time. */
    protected ChangeNodeImpl recCachedNode_;
    private final boolean isJson_;
    private final Value id_;

    public ChangeDataRecordImpl(final Map<FieldPath, Integer> jsonPathMap,
            final Map<Integer, String> idToCFNameMap,
            final Dbserver.RawChangeData rData,
            final ByteBuffer valueBuf)
            throws IllegalArgumentException {
        if (rData == null || valueBuf == null || !rData.hasRow()) {
            throw new IllegalArgumentException("Missing change data");
        }
        this.jsonPathMap_ = jsonPathMap;
        this.idToCFNameMap_ = idToCFNameMap;
        this.isJson_ = rData.getIsJson();
        this.initialCopy_ = rData.getInitialCopy();
        this.result_ = ChangeDataUtil.genMapRResult(valueBuf, rData.getRow(), isJson_);
        this.rowTime_ = result_.rowTs;
        if (result_.getIsDelete()) {
            this.opBaseType_ = ChangeOp.DELETE;
            this.opBaseTime_ = result_.deleteTs;
        } else {
            this.opBaseType_ = ChangeOp.MERGE;
            this.opBaseTime_ = result_.rowTs;
        }
        this.id_ = isJson_ ? IdCodec.decode(result_.getKey())
                : DBValueBuilderImpl.KeyValueBuilder.initFrom(result_.getKey());
        this.recCachedNode_ = new ChangeNodeImpl();
    }

    public boolean isJson() {
        return isJson_;
    }

    /** The row id: a STRING or BINARY id for a JSON table, the BINARY row key otherwise. */
    @Override
    public Value getId() {
        return id_;
    }

    @Override
    public long getOpTimestamp() {
        return opBaseTime_;
    }

    /** The time the row was written. */
    @Override
    public long getServerTimestamp() {
        return rowTime_;
    }

    public ChangeOp getOpType() {
        return opBaseType_;
    }

    /** SET is an insert (or a replace), MERGE an update and DELETE a row delete. */
    @Override
    public ChangeDataRecordType getType() {
        switch (opBaseType_) {
        case SET:
            return ChangeDataRecordType.RECORD_INSERT;
        case DELETE:
            return ChangeDataRecordType.RECORD_DELETE;
        default:
            return ChangeDataRecordType.RECORD_UPDATE;
        }
    }

    /** Puts into dst a buffer of its own over the bytes of each buffer of src. */
    protected void copyByteBufferMap(Map<Integer, ByteBuffer> src, Map<Integer, ByteBuffer> dst) {
        for (Map.Entry<Integer, ByteBuffer> e : src.entrySet()) {
            dst.put(e.getKey(), e.getValue().duplicate());
        }
    }
}
