package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TabletInfoImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.slf4j.Logger;

/**
 * Helpers of the table diff tools: their output folders and the key-range files. A key-range file
 * is a sequence file of start keys (ByteBufWritableComparable, NullWritable values) in key order;
 * the first key of a table's first range is empty. A table's tablets give its tablet key ranges;
 * each tablet is cut into segments of SEGMENT_ROWS rows, whose start keys are the segment key
 * ranges. The segment keys of each tablet also go into a file of their own, "neginf" for the first
 * tablet and "k_" + its start key for the others, as the checksum job reads them.
 */
public final class DiffTableUtils {

  /** The rows of a segment; a table of at most this many rows has no segments to checksum. */
  private static final int SEGMENT_ROWS = 1000;

  private static final String OPS_FOR_SRC = "OpsForSrcTable";
  private static final String OPS_FOR_DST = "OpsForDstTable";

  private DiffTableUtils() {
  }

  /** The output folders of a diff: {ops for the source table, ops for the destination table}. */
  public static Path[] createOutputDirs(FileSystem fs, Path outDir) {
    return new Path[] {new Path(outDir, OPS_FOR_SRC), new Path(outDir, OPS_FOR_DST)};
  }

  /** Creates the output folders of a diff; null (with a message) when outDir exists already. */
  public static Path[] validateAndCreateDirs(FileSystem fs, Path outDir) throws IOException {
    if (fs.exists(outDir)) {
      System.err.println("Output dir " + outDir + " already exists");
      return null;
    }
    Path[] dirs = createOutputDirs(fs, outDir);
    for (Path dir : dirs) {
      if (!fs.mkdirs(dir)) {
        System.err.println("Failed to create dir " + dir);
        return null;
      }
    }
    return dirs;
  }

  /** Moves the files of srcDir whose names start with the prefix into dstDir. */
  public static boolean copyFileWithPrefix(FileSystem fs, Path srcDir, Path dstDir,
      Configuration conf, String prefix, Logger log) throws IOException {
    boolean moved = true;
    for (FileStatus file : fs.listStatus(srcDir)) {
      if (file.isFile() && file.getPath().getName().startsWith(prefix)) {
        fs.mkdirs(dstDir);
        log.debug("Moving " + file.getPath() + " into " + dstDir);
        moved &= fs.rename(file.getPath(), new Path(dstDir, file.getPath().getName()));
      }
    }
    return moved;
  }

  public static boolean checkPathExists(Configuration conf, ClusterTablePath path)
      throws IOException {
    Path p = new Path(path.getClusterUri().toString() + path.tablePathName);
    return p.getFileSystem(conf).exists(p);
  }

  /** The folder under which the diff tools keep their work files. */
  public static String getTmpDirName(Configuration conf) {
    return conf.get("difftables.tmp.dir", "/tmp/difftableswithcrc");
  }

  /** The name of a table in a file name: its path without "/" and ":". */
  private static String flat(String table) {
    return table.replace("/", "").replace(":", "");
  }

  public static String getTabletKeyFileName(String table) {
    return flat(table) + ".tabletkeys";
  }

  public static String getSegKeyFileName(String table) {
    return flat(table) + ".segkeys";
  }

  public static String getSegKeyDirName(String table) {
    return flat(table) + ".segkeydir";
  }

  public static String getReSplitedTabletKeyFileName(String table) {
    return flat(table) + ".resplittabletkeys";
  }

  /** The name of the segment key file of the tablet that starts at the key. */
  private static String segKeyFileOf(byte[] tabletStart) {
    return tabletStart.length == 0 ? "neginf" : "k_" + Bytes.toStringBinary(tabletStart);
  }

  private static void writeKeys(Configuration conf, Path file, List<ByteBufWritableComparable> keys)
      throws IOException {
    try (SequenceFile.Writer writer = SequenceFile.createWriter(conf,
        SequenceFile.Writer.file(file),
        SequenceFile.Writer.keyClass(ByteBufWritableComparable.class),
        SequenceFile.Writer.valueClass(NullWritable.class))) {
      for (ByteBufWritableComparable key : keys) {
        writer.append(key, NullWritable.get());
      }
    }
  }

  private static ByteBufWritableComparable key(byte[] bytes) {
    return new ByteBufWritableComparable(ByteBuffer.wrap(bytes));
  }

  /** The start keys of the table's tablets. */
  private static List<ByteBufWritableComparable> tabletKeys(String table) {
    Table t = MapRDBImpl.getTable(table);
    List<ByteBufWritableComparable> keys = new ArrayList<>();
    for (TabletInfo tablet : t.getTabletInfos()) {
      keys.add(key(((TabletInfoImpl) tablet).getRowKeyRange().getStartRow()));
    }
    t.close();
    return keys;
  }

  public static void writeTabletKeyRange(String file, String table) throws IOException {
    writeKeys(new Configuration(), new Path(file), tabletKeys(table));
  }

  /**
   * Writes the segment start keys of the table, and each tablet's own file of them in the segment
   * key folder beside the file. Returns the number of segments, or 0 for a table small enough to
   * compare row by row.
   */
  public static int writeSegKeyRange(String file, String table) throws IOException {
    Table t = MapRDBImpl.getTable(table);
    List<ByteBufWritableComparable> tabletStarts = new ArrayList<>();
    List<ByteBufWritableComparable> keys = new ArrayList<>();
    long rows = 0;
    for (TabletInfo tablet : t.getTabletInfos()) {
      ByteBufWritableComparable tabletStart =
          key(((TabletInfoImpl) tablet).getRowKeyRange().getStartRow());
      tabletStarts.add(tabletStart);
      keys.add(tabletStart);
      int inSegment = 0;
      try (DocumentStream docs = t.find(tablet.getCondition(), "_id")) {
        for (Iterator<Document> it = docs.iterator(); it.hasNext(); rows++) {
          ByteBuffer id = IdCodec.encode(it.next().getId());
          if (++inSegment > SEGMENT_ROWS) {
            keys.add(new ByteBufWritableComparable(id));
            inSegment = 1;
          }
        }
      }
    }
    t.close();
    Configuration conf = new Configuration();
    Path path = new Path(file);
    writeKeys(conf, path, keys);
    splitSubRegionKeysbyRegionKeys(tabletStarts, keys,
        new Path(path.getParent(), getSegKeyDirName(table)));
    return rows <= SEGMENT_ROWS ? 0 : keys.size();
  }

  public static void copyKeyRangeFile(Configuration srcConf, String src, Configuration dstConf,
      String dst) throws IOException {
    writeKeys(dstConf, new Path(dst), readKeyRange(srcConf, src));
  }

  public static List<ByteBufWritableComparable> readKeyRange(Configuration conf, String file)
      throws IOException {
    return readKeyRange(conf, new Path(file));
  }

  public static List<ByteBufWritableComparable> readKeyRange(Configuration conf, Path file)
      throws IOException {
    List<ByteBufWritableComparable> keys = new ArrayList<>();
    try (SequenceFile.Reader reader = new SequenceFile.Reader(conf, SequenceFile.Reader.file(file))) {
      ByteBufWritableComparable key = new ByteBufWritableComparable();
      while (reader.next(key)) {
        keys.add(key);
        key = new ByteBufWritableComparable();
      }
    }
    return keys;
  }

  /**
   * Puts the segment keys of each tablet into the tablet's file in segKeyDir, each starting with
   * the tablet's start key, and writes the tablet keys to tabletOutFile.
   */
  public static void splitSubRegionKeysbyRegionKeys(String tabletFile, String segFile,
      String tabletOutFile, String segKeyDir) throws IOException {
    Configuration conf = new Configuration();
    List<ByteBufWritableComparable> tablets = readKeyRange(conf, tabletFile);
    writeKeys(conf, new Path(tabletOutFile), tablets);
    splitSubRegionKeysbyRegionKeys(tablets, readKeyRange(conf, segFile), new Path(segKeyDir));
  }

  private static void splitSubRegionKeysbyRegionKeys(List<ByteBufWritableComparable> tablets,
      List<ByteBufWritableComparable> segments, Path segKeyDir) throws IOException {
    Configuration conf = new Configuration();
    for (int i = 0; i < tablets.size(); i++) {
      ByteBufWritableComparable start = tablets.get(i);
      ByteBufWritableComparable stop = i + 1 < tablets.size() ? tablets.get(i + 1) : null;
      List<ByteBufWritableComparable> keys = new ArrayList<>();
      keys.add(start);
      for (ByteBufWritableComparable segment : segments) {
        if (segment.compareTo(start) > 0 && (stop == null || segment.compareTo(stop) < 0)) {
          keys.add(segment);
        }
      }
      writeKeys(conf, new Path(segKeyDir + "/" + segKeyFileOf(start.getBytes())), keys);
    }
  }

  public static void printKeyRange(List<ByteBufWritableComparable> keys) {
    for (ByteBufWritableComparable key : keys) {
      System.out.println("(" + key + ")");
    }
  }

  public static void printKeyRanges(List<ConditionNode.RowkeyRange> ranges) {
    for (ConditionNode.RowkeyRange range : ranges) {
      System.out.println("[" + Bytes.toStringBinary(range.getStartRow()) + ", "
          + Bytes.toStringBinary(range.getStopRow()) + ")");
    }
  }

  /** The ranges between consecutive start keys; the last one is open-ended. */
  public static List<ConditionNode.RowkeyRange> GenStartEndKeys(List<ByteBufWritableComparable> keys) {
    List<ConditionNode.RowkeyRange> ranges = new ArrayList<>();
    for (int i = 0; i < keys.size(); i++) {
      ranges.add(new ConditionNode.RowkeyRange(keys.get(i).getBytes(),
          i + 1 < keys.size() ? keys.get(i + 1).getBytes() : new byte[0]));
    }
    return ranges;
  }

  public static void writeStringToFile(Configuration conf, String text, String file)
      throws IOException {
    Path path = new Path(file);
    try (OutputStream out = path.getFileSystem(conf).create(path, true)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * The DiffTables arguments for a DiffTablesWithCrc run: its table and comparison options, the
   * output folder, and the key ranges to compare (the segments, restricted to the mismatched ones).
   */
  public static String[] diffTablesWithCrcArgToDiffTablesArg(String outDir, String splitKeyFile,
      String includedKeyFile, String[] args) {
    List<String> diffArgs = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.equalsIgnoreCase("-first_exit")) {
        diffArgs.add(arg);
      } else if (arg.equalsIgnoreCase("-src") || arg.equalsIgnoreCase("-dst")
          || arg.equalsIgnoreCase("-columns") || arg.equalsIgnoreCase("-exclude_embedded_families")
          || arg.equalsIgnoreCase("-cmpmeta") || arg.equalsIgnoreCase("-getdeletes")) {
        diffArgs.add(arg);
        diffArgs.add(args[++i]);
      } else if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
        i++;
      }
    }
    diffArgs.add("-outdir");
    diffArgs.add(outDir);
    if (splitKeyFile != null) {
      diffArgs.add("-split_keyrange");
      diffArgs.add(splitKeyFile);
    }
    if (includedKeyFile != null) {
      diffArgs.add("-keyrange_included");
      diffArgs.add(includedKeyFile);
    }
    return diffArgs.toArray(new String[0]);
  }

  /**
   * The address of a service (resource manager, history server) of another cluster, or null to
   * keep the configured one: jobs run on the local job runner, which needs neither.
   */
  public static String getServiceAddress(Configuration conf, String clusterUri, String service) {
    return null;
  }
}
