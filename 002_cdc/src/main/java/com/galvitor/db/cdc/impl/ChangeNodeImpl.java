/*
 * Holds one change-data-capture node: the event, the op, the op and server timestamps, a field
 * name, an optional array index with its TimeAndUniq, and a Value. The setValues overloads and
 * ResetValues mutate a node in place, so one instance can be reused across records. All typed
 * getters go through getValue, which supplies a null-typed value for a NODE/SET change that
 * carries no value. toString chooses a JSON or a binary rendering by the isJson_ flag.
 */
package com.galvitor.db.cdc.impl;

import com.galvitor.baseutils.BinaryString;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.TimeAndUniq;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.Value;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.ojai.util.Values;

public class ChangeNodeImpl implements ChangeNode {
    private ChangeEvent event_;
    private ChangeOp op_;
    private long opTime_;
    private long serverTime_;
    private String fieldName_;
    private int arrayIndex_ = -1; // -1: not an array item, >= 0: array index
    /**
     * The constructors build a fresh TimeAndUniq from their argument. setValues only updates the
     * object already held, so this field never becomes null.
     */
    private TimeAndUniq arrayIndexTime_;
    /**
     * May be null. getValue decides what callers see in that case.
     */
    private Value value_;
    private boolean inMap_;
    private boolean isJson_;

    /**
     * Constructor.
     */
    public ChangeNodeImpl() {
        // The same state ResetValues produces: NULL event and op, zero times, not an array item,
        // with inMap and isJson both true.
        event_ = ChangeEvent.NULL;
        op_ = ChangeOp.NULL;
        opTime_ = 0;
        serverTime_ = 0;
        fieldName_ = null;
        arrayIndex_ = -1;
        arrayIndexTime_ = new TimeAndUniq();
        value_ = null;
        inMap_ = true;
        isJson_ = true;
    }

    /**
     * Copy constructor.
     */
    public ChangeNodeImpl(ChangeNodeImpl cni) {
        // The Value reference is shared with the source node. arrayIndexTime_ is rebuilt, falling
        // back to a zeroed TimeAndUniq when the source's is null.
        this.event_ = cni.event_;
        this.op_ = cni.op_;
        this.opTime_ = cni.opTime_;
        this.serverTime_ = cni.serverTime_;
        this.fieldName_ = cni.fieldName_;
        this.arrayIndex_ = cni.arrayIndex_;
        if (cni.arrayIndexTime_ == null) {
            this.arrayIndexTime_ = new TimeAndUniq();
        } else {
            this.arrayIndexTime_ = new TimeAndUniq(cni.arrayIndexTime_);
        }
        this.value_ = cni.value_;
        this.inMap_ = cni.inMap_;
        this.isJson_ = cni.isJson_;
    }

    /**
     * Constructor
     */
    public ChangeNodeImpl(ChangeEvent event, ChangeOp op, long opTime, long serverTime, String fieldName,
            int arrayIndex, TimeAndUniq arrayIndexTime, Value value, boolean inMap, boolean isJson) {
        event_ = event;
        op_ = op;
        opTime_ = opTime;
        serverTime_ = serverTime;
        fieldName_ = fieldName;
        arrayIndex_ = arrayIndex;
        if (arrayIndexTime == null) {
            this.arrayIndexTime_ = new TimeAndUniq();
        } else {
            this.arrayIndexTime_ = new TimeAndUniq(arrayIndexTime);
        }
        value_ = value;
        inMap_ = inMap;
        isJson_ = isJson;
    }

    /**
     * Restores the default-constructor state but keeps the existing arrayIndexTime_ object,
     * zeroing it instead.
     */
    public void ResetValues() {
        setValues(ChangeEvent.NULL, ChangeOp.NULL, 0, 0, null, -1, null, null, true, true);
    }

    public void setEvent(ChangeEvent event) {
        this.event_ = event;
    }

    public void setValues(ChangeNodeImpl cni) {
        setValues(cni.event_, cni.op_, cni.opTime_, cni.serverTime_, cni.fieldName_, cni.arrayIndex_,
                cni.arrayIndexTime_, cni.value_, cni.inMap_, cni.isJson_);
    }

    /**
     * This overload takes serverTime before opTime and passes each into its correct slot. It also
     * clears the array index to -1 and zeroes the index time.
     */
    public void setValues(ChangeEvent event, ChangeOp op, long serverTime, long opTime, String fieldName, Value value,
            boolean inMap, boolean isJson) {
        setValues(event, op, opTime, serverTime, fieldName, -1, null, value, inMap, isJson);
    }

    public void setValues(ChangeEvent event, ChangeOp op, long opTime, long serverTime, String fieldName,
            int arrayIndex, TimeAndUniq arrayIndexTime, Value value, boolean inMap, boolean isJson) {
        this.event_ = event;
        this.op_ = op;
        this.opTime_ = opTime;
        this.serverTime_ = serverTime;
        this.fieldName_ = fieldName;
        this.arrayIndex_ = arrayIndex;
        // A null argument zeroes both time and uniq on the held object. This keeps
        // getArrayIndexTime and toStringWithArrayIndexTime from ever seeing null.
        if (arrayIndexTime == null) {
            this.arrayIndexTime_.setTime(0);
            this.arrayIndexTime_.setUniq(0);
        } else {
            this.arrayIndexTime_.setTime(arrayIndexTime);
        }
        this.value_ = value;
        this.inMap_ = inMap;
        this.isJson_ = isJson;
    }

    @Override
    public ChangeEvent getEvent() {
        return event_;
    }

    @Override
    public ChangeOp getOp() {
        return op_;
    }

    public long getOpTimestamp() {
        return opTime_;
    }

    public long getServerTimestamp() {
        return serverTime_;
    }

    public int getArrayIndex() {
        return arrayIndex_;
    }

    public TimeAndUniq getArrayIndexTime() {
        return arrayIndexTime_;
    }

    public boolean isJson() {
        return this.isJson_;
    }

    /**
     * For a NODE/SET change with no stored value, a null-typed Value is built on each call. For
     * any other event without a value, null is returned, and every typed getter below then throws
     * NullPointerException.
     */
    public Value getValue() {
        if (this.value_ != null) {
            return this.value_;
        } else if (this.event_ == ChangeEvent.NODE && this.op_ == ChangeOp.SET) {

            return DBValueBuilderImpl.KeyValueBuilder.initFromNull();
        }
        return null;
    }

    @Override
    public String toString() {
        // isJson_ decides whether the value is printed as JSON text or as raw binary bytes.
        if (this.isJson_) {
            return toStringJsonChangeNode();
        } else {
            return toStringBinaryChangeNode();
        }
    }

    public String toStringJsonChangeNode() {
        // The array branch appends the index to the field: field "a" at index 2 prints as
        // field(a[2]). A null field name prints as empty here but as "nil" in the non-array form.
        if (arrayIndex_ >= 0) {
            return new String("event(" + event_.name() + ") op(" + op_.name() + ") opTime(" + opTime_ + ", "
                    + new OTimestamp(opTime_) + ") field(" + ((fieldName_ == null) ? "" : fieldName_)
                    + ((arrayIndex_ >= 0) ? "[" + arrayIndex_ + "]" : "") + ") value:"
                    + ((value_ == null) ? "(nil)" : Values.asJsonString(value_)));
        }
        return new String("event(" + event_.name() + ") op(" + op_.name() + ") opTime(" + opTime_ + ", "
                + new OTimestamp(opTime_) + ") field(" + ((fieldName_ == null) ? "nil" : fieldName_) + ") value:"
                + ((value_ == null) ? "(nil)" : Values.asJsonString(value_)));
    }

    /**
     * Only array items get the extra time/uniq detail. Other nodes fall back to the ordinary
     * toString.
     */
    public String toStringWithArrayIndexTime() {
        if (arrayIndex_ < 0) {
            return this.toString();
        }
        return new String("event(" + event_.name() + ") op(" + op_.name() + ") opTime(" + opTime_ + ", "
                + new OTimestamp(opTime_) + ") ArrayIndex([" + arrayIndex_ + "] time:" + arrayIndexTime_.time() + " uniq:" + arrayIndexTime_.uniq() + ") value:"
                + ((value_ == null) ? "(nil)" : Values.asJsonString(value_)));
    }

    /**
     * Unlike the JSON form, this one also prints the server timestamp. The value is shown through
     * the byte array backing getBinary.
     */
    public String toStringBinaryChangeNode() {
        byte[] str_value = value_ == null ? null : value_.getBinary().array();
        return new String("event(" + event_.name() + ") op(" + op_.name() + ") opTime(" + opTime_ + ", "
                + new OTimestamp(opTime_) + ") serverTime(" + serverTime_ + ", " + new OTimestamp(serverTime_)
                + ") field(" + ((fieldName_ == null) ? "nil" : fieldName_) + ") value:"
                + ((str_value == null) ? "(nil)" : BinaryString.toStringBinary(str_value)));
    }

    /**
     * Array items report an indexed name, so field "tags" at index 3 returns "tags[3]".
     */
    @Override
    public String getFieldName() {
        if (inArray()) {
            return fieldName_ + "[" + arrayIndex_ + "]";
        }
        return fieldName_;
    }

    /**
     * Encodes with the platform default charset through String.getBytes(). It throws
     * NullPointerException when no field name is set.
     */
    public ByteBuffer getFieldNameBytes() {
        return ByteBuffer.wrap(fieldName_.getBytes());
    }

    @Override
    public boolean inMap() {
        return inMap_;
    }

    @Override
    public boolean inArray() {
        // Any index of 0 or more counts as an array item. -1 is the "not in array" value set by
        // ResetValues and the shorter setValues overload.
        return arrayIndex_ >= 0;
    }

    @Override
    @Deprecated
    public Value.Type getType() {
        // Follows getValue, so a value-less NODE/SET change reports Value.Type.NULL.
        if (getValue() != null) {
            return getValue().getType();
        } else if (getEvent() == ChangeEvent.NODE && getOp() == ChangeOp.SET) {
            return Value.Type.NULL;
        }
        return null;
    }

    @Override
    public byte getByte() {
        // Each typed accessor delegates to getValue. Type mismatches are handled by the Value
        // implementation, and a null from getValue gives NullPointerException.
        return this.getValue().getByte();
    }

    @Override
    public short getShort() {
        return this.getValue().getShort();
    }

    @Override
    public int getInt() {
        return this.getValue().getInt();
    }

    @Override
    public long getLong() {
        return this.getValue().getLong();
    }

    @Override
    public float getFloat() {
        return this.getValue().getFloat();
    }

    @Override
    public double getDouble() {
        return this.getValue().getDouble();
    }

    @Override
    public BigDecimal getDecimal() {
        return this.getValue().getDecimal();
    }

    @Override
    public boolean getBoolean() {
        return this.getValue().getBoolean();
    }

    @Override
    public String getString() {
        return this.getValue().getString();
    }

    @Override
    public OTimestamp getTimestamp() {
        return this.getValue().getTimestamp();
    }

    @Override
    public long getTimestampAsLong() {
        return this.getValue().getTimestampAsLong();
    }

    public ODate getDate() {
        return this.getValue().getDate();
    }

    public int getDateAsInt() {
        return this.getValue().getDateAsInt();
    }

    public OTime getTime() {
        return this.getValue().getTime();
    }

    public int getTimeAsInt() {
        return this.getValue().getTimeAsInt();
    }

    public OInterval getInterval() {
        return this.getValue().getInterval();
    }

    public long getIntervalAsLong() {
        return this.getValue().getIntervalAsLong();
    }

    @Override
    public ByteBuffer getBinary() {
        // The returned buffer comes straight from the value, the same call
        // toStringBinaryChangeNode uses.
        return this.getValue().getBinary();
    }

    @Override
    public Map<String, Object> getMap() {
        // Map, list and object views come from the value itself. A value-less NODE/SET change
        // yields the null-typed value's views.
        return this.getValue().getMap();
    }

    @Override
    public List<Object> getList() {
        return this.getValue().getList();
    }

    @Override
    public Object getObject() {
        return this.getValue().getObject();
    }
}
