/*
 * Static helpers that prepare a Hadoop Configuration and column lists for MapR-DB map-reduce jobs.
 * setStartStopRow turns optional start and stop row keys into a serialized, base64-encoded row-key
 * condition and writes it back into the same Configuration. checkBulkloadStatus and
 * processColumnSpec ask a fresh Admin for table metadata, and processColumnSpec falls back to
 * stream column families when no spec is given.
 */
package com.galvitor.db.mapreduce.impl;

import com.google.common.io.BaseEncoding;
import com.galvitor.db.Admin;
import com.galvitor.db.Condition;
import com.galvitor.db.DBConstants;
import com.galvitor.db.MapRDB;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.fs.proto.Marlinserver;

import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;

public class MapReduceUtilMethods {
    public static void setStartStopRow(Configuration conf) {
        String startRow = conf.get("maprdb.mapreduce.getall.startrow");
        String endRow = conf.get("maprdb.mapreduce.getall.stoprow");
        // When neither bound is set, nothing is written, so the Configuration is left as it was.
        if (startRow != null || endRow != null) {
            ConditionImpl cond = ((ConditionImpl) MapRDB.newCondition()).and();
            if (startRow != null)
                cond.is(DBConstants.ROWKEY_FIELD, Condition.Op.GREATER_OR_EQUAL, startRow);
            if (endRow != null)
                cond.is(DBConstants.ROWKEY_FIELD, Condition.Op.LESS_OR_EQUAL, endRow);
            // close() ends the and() group opened above, and build() runs before the descriptor is
            // read.
            cond.close().build();
            ByteBuffer serializedCond = cond.getDescriptor().getSerialized();
            // Only the remaining bytes are copied, and the get below advances the buffer's
            // position.
            byte[] condArray = new byte[serializedCond.remaining()];
            serializedCond.get(condArray);
            String conditionString = BaseEncoding.base64().encode(condArray);
            conf.set("maprdb.mapreduce.condition", conditionString);
        }
    }

    /**
     * Whether the tool may run with the given bulk-load flag: not when the table is in bulk-load
     * mode and the flag is false. A missing table (or no path) is fine.
     */
    public static boolean checkBulkloadStatus(boolean bulkLoad, String tabPath) {
        if (bulkLoad || tabPath == null) {
            return true;
        }
        Admin admin = MapRDB.newAdmin();
        // The table is consulted only when bulkLoad is false; the check passes if the table is
        // missing or not in bulk-load mode.
        return !admin.tableExists(tabPath) || !admin.getTableDescriptor(tabPath).isBulkLoad();
    }

    /** The field paths of a comma-separated column spec. */
    public static String[] getFieldPaths(String columnSpec) {
        // columnSpec must be non-null; " a, b " yields ["a", "b"].
        String[] fields = columnSpec.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }

    public static String[] getStreamDefaultCFsForRepl() {
        Marlinserver.MarlinInternalDefaults def =
                Marlinserver.MarlinInternalDefaults.getDefaultInstance();
        String[] fields = new String[]{
                def.getCfTopicMeta(),
                def.getCfMessages().equals("default") ? new String("") : def.getCfMessages(),
                def.getCfCursors()
        };
        return fields;
    }


    public static String processColumnSpec(String columnSpec, String tabPath) {
        String[] fields = null;
        Admin admin = MapRDB.newAdmin();
        TableDescriptorImpl desc = (TableDescriptorImpl) admin.getTableDescriptor(tabPath);

        if (columnSpec != null) {
            fields = columnSpec.split(",");
        } else if (desc.isStream()) {
            fields = getStreamDefaultCFsForRepl();
        }

        // Fields are rejoined without trimming, and split drops trailing empties, so "a,b,"
        // becomes "a,b"; null is returned when there is no spec and the table is not a stream.
        if (fields != null) {
            int numFields = fields.length;
            StringBuilder cols = new StringBuilder();
            for (int i = 0; i < numFields; ++i) {
                cols.append(fields[i]);
                if (i < numFields - 1)
                    cols.append(",");
            }
            return cols.toString();
        }
        return null;
    }}
