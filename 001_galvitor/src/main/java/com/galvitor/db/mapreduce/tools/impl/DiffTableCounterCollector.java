/*
 * Tallies rows and differing rows for both tables during a diff, and writes differing documents to
 * Hadoop sequence files. Every stop decision is left to a FailureTracker. Each writer is created
 * on the first mismatch routed to it, so a side with no mismatches never gets a file. close must
 * run after the last mismatch so that buffered records reach the files.
 */
package com.galvitor.db.mapreduce.tools.impl;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;

public class DiffTableCounterCollector {
    /**
     * These counters only ever grow; nothing here resets them.
     */
    long numTable1Rows;
    long numTable2Rows;
    long numTable1DiffRows;
    long numTable2DiffRows;
    FileSystem fs;
    Path opsForTable1Path;
    Path opsForTable2Path;
    boolean shouldExit;
    private Configuration conf;
    /**
     * Null until the first mismatch routed to that file, and again after close.
     */
    SequenceFile.Writer opsForTable1File;
    SequenceFile.Writer opsForTable2File;
    private FailureTracker tracker;

    public DiffTableCounterCollector(FileSystem fs, Path opsForTable1Path, Path opsForTable2Path,
                                     Configuration conf, FailureTracker tracker) {
        this.fs = fs;
        this.opsForTable1Path = opsForTable1Path;
        this.opsForTable2Path = opsForTable2Path;
        this.conf = conf;
        this.tracker = tracker;

    }

    public long getTable1TotalRows() {
        return numTable1Rows;
    }

    public long getTable2TotalRows() {
        return numTable2Rows;
    }

    public long getTable1DiffRows() {
        return numTable1DiffRows;
    }

    public long getTable2DiffRows() {
        return numTable2DiffRows;
    }

    /**
     * Counts one row and returns whether the tracker wants the scan to stop.
     */
    public boolean incTable1Rows() {
        this.numTable1Rows++;
        return tracker.shouldExit();
    }

    public boolean incTable2Rows() {
        this.numTable2Rows++;
        return tracker.shouldExit();
    }

    public boolean shouldExit() {
        return tracker.shouldExit();
    }

    /**
     * Counts a first-table mismatch and notifies the tracker. It then appends the document, keyed
     * by its encoded id, to the file at opsForTable2Path, opening that file with block compression
     * on first use. Returns the tracker's stop decision after the write.
     */
    boolean incTable1RowsMismatch(DBDocumentImpl doc) throws IOException {
        numTable1DiffRows++;

        tracker.notifyMismatch();
        if (opsForTable2File == null) {
            SequenceFile.Writer.Option path = SequenceFile.Writer.file(opsForTable2Path);
            SequenceFile.Writer.Option keyClass = SequenceFile.Writer.keyClass(ByteBufWritableComparable.class);
            SequenceFile.Writer.Option valueClass = SequenceFile.Writer.valueClass(ByteBufWritableComparable.class);
            SequenceFile.Writer.Option compression = SequenceFile.Writer.compression(SequenceFile.CompressionType.BLOCK);

            opsForTable2File = SequenceFile.createWriter(conf, path, keyClass,
                    valueClass, compression);
        }

        ByteBufWritableComparable key = new ByteBufWritableComparable(IdCodec.encode(doc.getId()));
        ByteBufWritableComparable value = new ByteBufWritableComparable(SequenceFileRowColCodec.encode(doc));
        opsForTable2File.append(key, value);
        return tracker.shouldExit();
    }

    /**
     * The mirror of incTable1RowsMismatch: second-table mismatches go to the file at
     * opsForTable1Path.
     */
    boolean incTable2RowsMismatch(DBDocumentImpl doc) throws IOException {
        numTable2DiffRows++;

        tracker.notifyMismatch();
        if (opsForTable1File == null) {
            SequenceFile.Writer.Option path = SequenceFile.Writer.file(opsForTable1Path);
            SequenceFile.Writer.Option keyClass = SequenceFile.Writer.keyClass(ByteBufWritableComparable.class);
            SequenceFile.Writer.Option valueClass = SequenceFile.Writer.valueClass(ByteBufWritableComparable.class);
            SequenceFile.Writer.Option compression = SequenceFile.Writer.compression(SequenceFile.CompressionType.BLOCK);

            opsForTable1File = SequenceFile.createWriter(conf, path, keyClass,
                    valueClass, compression);
        }

        ByteBufWritableComparable key = new ByteBufWritableComparable(IdCodec.encode(doc.getId()));
        ByteBufWritableComparable value = new ByteBufWritableComparable(SequenceFileRowColCodec.encode(doc));
        opsForTable1File.append(key, value);
        return tracker.shouldExit();
    }

    /**
     * Nulling each writer after closing it makes a second close do nothing, and a later mismatch
     * would create a new writer for that path.
     */
    public void close() throws IOException {
        if (opsForTable1File != null) {
            opsForTable1File.close();
            opsForTable1File = null;
        }

        if (opsForTable2File != null) {
            opsForTable2File.close();
            opsForTable2File = null;
        }
    }

    /**
     * Counts only, with no file write and no tracker call, for callers that collect RowDiff
     * records themselves.
     */
    public void incTable1NumDiffRows() {
        this.numTable1DiffRows++;
    }
    public void incTable2NumDiffRows() {
        this.numTable2DiffRows++;
    }
}
