package com.galvitor.db.cdc.impl;

import com.galvitor.db.cdc.ChangeDataKeyValue;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;

/**
 * A change record of a binary table. Each family's bytes hold its cells (Dbserver.BinaryFamily):
 * a cell with a qualifier is a column's PUT, DELETE or DELETE_EXACT at the cell's time, one
 * without is that op on the whole family. The reader gives the root map, then per family its
 * family ops as nodes named after it and a map of its column cells, named after it; the maps open
 * as MERGE and close as NULL at the record's server time. The iterator gives each cell node,
 * named "family.column" (or "family"). A copy of an existing row is a SET record, any other write
 * a MERGE; a row delete reads as one DELETE node.
 */
public class ChangeDataRecordImplBinary extends ChangeDataRecordImpl {

    /** The reader's nodes, in order. */
    private final List<ChangeNodeImpl> nodes_ = new ArrayList<ChangeNodeImpl>();

    public ChangeDataRecordImplBinary(final Map<FieldPath, Integer> jsonPathMap,
            final Map<Integer, String> idToCFNameMap,
            final Dbserver.RawChangeData rData,
            final ByteBuffer valueBuf)
            throws IllegalArgumentException {
        super(jsonPathMap, idToCFNameMap, rData, valueBuf);
        if (this.isJson()) {
            throw new IllegalArgumentException("Not a binary record");
        }
        if (this.result_.getIsDelete()) {
            nodes_.add(node(ChangeEvent.NODE, ChangeOp.DELETE, this.opBaseTime_, null, null));
            return;
        }
        this.opBaseType_ = this.initialCopy_ ? ChangeOp.SET : ChangeOp.MERGE;
        nodes_.add(node(ChangeEvent.START_MAP, ChangeOp.MERGE, this.rowTime_, null, null));
        try {
            for (Map.Entry<Integer, ByteBuffer> family : this.result_.getJsonByteBufs().entrySet()) {
                addFamily(this.idToCFNameMap_.get(family.getKey()),
                        Dbserver.BinaryFamily.parseFrom(family.getValue()));
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("Bad family bytes in the change record", ex);
        }
        nodes_.add(node(ChangeEvent.END_MAP, ChangeOp.NULL, this.rowTime_, null, null));
    }

    /** Adds the family's ops, then the map of its column cells. */
    private void addFamily(String familyName, Dbserver.BinaryFamily family) {
        List<ChangeNodeImpl> columns = new ArrayList<ChangeNodeImpl>();
        for (Dbserver.BinaryCell cell : family.getCellsList()) {
            Value value = cell.hasValue() ? DBValueBuilderImpl.KeyValueBuilder.initFrom(
                    cell.getValue().asReadOnlyByteBuffer()) : null;
            String name = cell.hasQualifier() ? cell.getQualifier().toStringUtf8() : familyName;
            ChangeNodeImpl node = node(ChangeEvent.NODE, op(cell.getOp()), cell.getTimestamp(), name,
                    value);
            (cell.hasQualifier() ? columns : nodes_).add(node);
        }
        if (!columns.isEmpty()) {
            nodes_.add(node(ChangeEvent.START_MAP, ChangeOp.MERGE, this.rowTime_, familyName, null));
            nodes_.addAll(columns);
            nodes_.add(node(ChangeEvent.END_MAP, ChangeOp.NULL, this.rowTime_, familyName, null));
        }
    }

    private ChangeNodeImpl node(ChangeEvent event, ChangeOp op, long opTime, String fieldName,
            Value value) {
        return new ChangeNodeImpl(event, op, opTime, this.rowTime_, fieldName, -1, null, value, true,
                false);
    }

    private static ChangeOp op(Dbserver.BinaryCell.Op op) {
        switch (op) {
        case DELETE:
            return ChangeOp.DELETE;
        case DELETE_EXACT:
            return ChangeOp.DELETE_EXACT;
        default:
            return ChangeOp.PUT;
        }
    }

    @Override
    public Iterator<KeyValue<FieldPath, ChangeNode>> iterator() {
        List<KeyValue<FieldPath, ChangeNode>> entries =
                new ArrayList<KeyValue<FieldPath, ChangeNode>>();
        String family = null;
        for (ChangeNodeImpl node : nodes_) {
            if (node.getEvent() == ChangeEvent.START_MAP) {
                family = node.getFieldName();
            } else if (node.getEvent() == ChangeEvent.END_MAP) {
                family = null;
            } else {
                String name = family == null ? node.getFieldName()
                        : family + "." + node.getFieldName();
                ChangeNodeImpl entry = new ChangeNodeImpl(node.getEvent(), node.getOp(),
                        node.getOpTimestamp(), node.getServerTimestamp(), name, -1, null,
                        node.getValue(), true, false);
                entries.add(new ChangeDataKeyValue(FieldPath.parseFrom(name == null ? "" : name),
                        entry));
            }
        }
        return entries.iterator();
    }

    @Override
    public ChangeDataReader getReader() {
        return new ChangeDataReaderImplBinary(nodes_, this.recCachedNode_);
    }

    /** Reads the nodes of a binary change record one by one, into one reused node. */
    public static class ChangeDataReaderImplBinary implements ChangeDataReader {

        private final List<ChangeNodeImpl> nodes_;
        private final ChangeNodeImpl node_;
        private int current_ = -1;

        ChangeDataReaderImplBinary(List<ChangeNodeImpl> nodes, ChangeNodeImpl cachedNode) {
            this.nodes_ = nodes;
            this.node_ = cachedNode;
        }

        /** Moves to the next node and returns its event; null at the end. */
        public ChangeEvent next() {
            if (current_ + 1 >= nodes_.size()) {
                current_ = nodes_.size();
                return null;
            }
            node_.setValues(nodes_.get(++current_));
            return node_.getEvent();
        }

        /** The current node; null before the first and after the last. */
        public ChangeNodeImpl getChangeNode() {
            return current_ >= 0 && current_ < nodes_.size() ? node_ : null;
        }

        @Override
        @SuppressWarnings("deprecation")
        public Value.Type getType() {
            ChangeNodeImpl node = getChangeNode();
            return node == null ? null : node.getType();
        }
    }
}
