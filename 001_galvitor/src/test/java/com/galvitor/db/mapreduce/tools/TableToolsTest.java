/*
 * Exercises the table tools end to end against the local cluster. Each test builds small tables
 * under DIR, then runs a tool either in-process through ToolRunner or in a child JVM. It then
 * checks exit codes, output files or table contents. clean wipes DIR once before the tests, so
 * tables and output directories left by earlier runs cannot change results. table creates numbered
 * rows, and text joins a result directory's data files.
 */
package com.galvitor.db.mapreduce.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.DiffTableUtils;
import com.galvitor.db.mapreduce.test.TestCounter;
import com.galvitor.db.mapreduce.test.TestDiffTableUtils;
import com.galvitor.db.mapreduce.tools.impl.RangeChecksum;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.LocalCluster;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ojai.Document;

/** The table tools the first commit's suites do not reach, run as their mains run them. */
public class TableToolsTest {

  private static final String DIR = "/tests/tools/";

  @BeforeClass
  public static void clean() throws Exception {
    // The delete is recursive. Deleting a directory that does not exist simply returns false, so a
    // first run needs no setup.
    FileSystem.get(new Configuration()).delete(new Path(DIR), true);
  }

  private static int run(Tool tool, String... args) throws Exception {
    return ToolRunner.run(new Configuration(), tool, args);
  }

  /** Runs the main class in its own JVM (the tools end with System.exit); returns its output. */
  private static String runInOwnJvm(int expectedExit, Class<?> main, String... args)
      throws Exception {
    // The child uses this JVM's java binary, class path and cluster root, so it sees the same
    // tables. It also opens java.nio to unnamed modules.
    List<String> command = new ArrayList<>(List.of(
        System.getProperty("java.home") + "/bin/java", "--add-opens",
        "java.base/java.nio=ALL-UNNAMED", "-Dgalvitor.root=" + LocalCluster.root(),
        "-cp", System.getProperty("java.class.path"), main.getName()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waitFor, so a child that fills its pipe cannot block. stdout and
    // stderr are merged and become the assertion message when the exit code is wrong.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, expectedExit, process.waitFor());
    return output;
  }

  /** A table of the rows k0000.. with a number and a text. */
  private static Table table(String name, int rows) {
    Table table = DBTests.createOrReplaceTable(DIR + name);
    for (int i = 0; i < rows; i++) {
      // Keys are zero-padded so they sort in numeric order (5 gives k0005, which sorts before
      // k0010). The key-range checks expect k1000 and k2000 as boundaries.
      table.insertOrReplace(String.format("k%04d", i),
          MapRDBImpl.newDocument().set("n", i).set("s", "v" + i));
    }
    return table;
  }

  private static String text(String dir) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (File file : LocalCluster.resolve(dir).toFile().listFiles()) {
      // Skips marker and hidden files, such as _SUCCESS and checksum files whose names start with
      // a dot.
      if (!file.getName().startsWith("_") && !file.getName().startsWith(".")) {
        sb.append(Files.readString(file.toPath()));
      }
    }
    return sb.toString();
  }

  @Test
  public void diffTablesMetaComparesFamilies() throws Exception {
    table("meta1", 0);
    table("meta2", 0);
    DBTests.createOrReplaceTable(DIR + "meta3", Map.of("cf1", "a.b"));
    // meta1 and meta2 have the same families and compare equal, giving 0. meta3 has an extra
    // family cf1 at path a.b, so the comparison returns 1.
    assertEquals(0, run(new DiffTablesMeta(false), "-src", DIR + "meta1", "-dst", DIR + "meta2"));
    assertEquals(1, run(new DiffTablesMeta(false), "-src", DIR + "meta1", "-dst", DIR + "meta3"));
  }

  @Test
  public void formatResultPrintsTheDifferingRows() throws Exception {
    table("fr1", 5);
    table("fr2", 5).update("k0003", MapRDBImpl.newMutation().set("s", "changed"));
    // DiffTables returns -1 when rows differ. Only k0003 changed, so FormatResult must print
    // exactly one row, holding the new value of s.
    assertEquals(-1, run(new DiffTables(), "-src", DIR + "fr1", "-dst", DIR + "fr2",
        "-outdir", DIR + "frdiff", "-mapreduce", "false"));
    runInOwnJvm(0, FormatResult.class, "-indir", DIR + "frdiff/OpsForSrcTable", "-outdir",
        DIR + "frtext");
    String rows = text(DIR + "frtext");
    assertTrue(rows, rows.startsWith("\"row\":{ \"_id\":\"k0003\", \"value\":{")
        && rows.contains("\"s\":\"changed\"@") && rows.split("\n").length == 1);
  }

  @Test
  public void keyRangeFilesOfATable() throws Exception {
    table("keys", 2500);
    // -w writes the table's key ranges to a file. With 2500 rows the file holds three start keys,
    // and the first one is empty, standing for the table's start.
    assertEquals(0, run(new TestDiffTableUtils(), "-w", DIR + "keys", DIR + "keys.seg"));
    List<ByteBufWritableComparable> keys = DiffTableUtils.readKeyRange(new Configuration(),
        DIR + "keys.seg");
    assertEquals("[, k1000, k2000]", keys.toString());
    // -s writes split keys under a per-table directory, whose neginf file again holds three keys.
    // -r with no table returns 1.
    assertEquals(0, run(new TestDiffTableUtils(), "-s", DIR + "keys", DIR + "split"));
    assertEquals(3, DiffTableUtils.readKeyRange(new Configuration(),
        DIR + "split/" + DiffTableUtils.getSegKeyDirName(DIR + "keys") + "/neginf").size());
    assertEquals(1, run(new TestDiffTableUtils(), "-r"));
  }

  @Test
  public void rangeChecksumOfATableSplitAtAKeyWithAColon() throws Exception {
    Table table = ((AdminImpl) MapRDBImpl.newAdmin())
        .createTable(MapRDBImpl.newTableDescriptor(DIR + "colon"), new String[] {"k1:"});
    for (int i = 0; i < 2500; i++) {
      table.insertOrReplace(String.format("k%04d", i), MapRDBImpl.newDocument().set("n", i));
    }
    assertEquals(0,
        run(new RangeChecksum(), "-table", DIR + "colon", "-outdir", DIR + "colonsums"));
    assertEquals(3, DiffTableUtils.readKeyRange(new Configuration(),
        RangeChecksum.getOutputPathName(DIR + "colonsums", DIR + "colon")
        + "/part-r-00000").size());
  }

  @Test
  public void mapReduceRunsOfTheTools() throws Exception {
    // Two JSON lines with ids a and b. b has a nested boolean m.x that must survive import, copy,
    // export and a second import.
    try (OutputStream out = FileSystem.get(new Configuration()).create(new Path(DIR + "in.json"))) {
      out.write("{\"_id\":\"a\",\"n\":1}\n{\"_id\":\"b\",\"n\":2,\"m\":{\"x\":true}}\n"
          .getBytes(StandardCharsets.UTF_8));
    }
    runInOwnJvm(0, ImportJSON.class, "-src", DIR + "in.json", "-dst", DIR + "mr1");
    assertEquals(0, run(new CopyTable(), "-src", DIR + "mr1", "-dst", DIR + "mr2"));
    assertEquals(0, run(new Export(), "-src", DIR + "mr2", "-dst", DIR + "mrexp"));
    table("mr3", 0);
    runInOwnJvm(0, Import.class, "-src", DIR + "mrexp", "-dst", DIR + "mr3");
    Document b = MapRDBImpl.getTable(DIR + "mr3").findById("b");
    assertTrue(b.getBoolean("m.x"));
    assertEquals(0, run(new DiffTables(), "-src", DIR + "mr1", "-dst", DIR + "mr3",
        "-outdir", DIR + "mrdiff"));
    // An identical round trip produces no OpsForSrcTable directory at all.
    assertFalse(LocalCluster.resolve(DIR + "mrdiff/OpsForSrcTable").toFile().exists());
    String counted = runInOwnJvm(0, TestCounter.class, DIR + "mr3");
    // The counter must report exactly two rows, and never three.
    assertTrue(counted, counted.contains("count 2\n") && !counted.contains("count 3"));
    table("mr4", 0).insertOrReplace("a", MapRDBImpl.newDocument().set("n", 9));
    // mr4 already holds row a with n set to 9, and the import keeps that value rather than writing
    // the exported 1.
    runInOwnJvm(0, Import.class, "-src", DIR + "mrexp", "-dst", DIR + "mr4");
    assertEquals(9, MapRDBImpl.getTable(DIR + "mr4").findById("a").getInt("n"));
  }

  @Test
  public void failuresAreReportedAsFailures() throws Exception {
    table("cut", 2);
    assertEquals(0, run(new Export(), "-src", DIR + "cut", "-dst", DIR + "cutexp"));
    byte[] exported = Files.readAllBytes(LocalCluster.resolve(DIR + "cutexp/part-m-00000"));
    try (OutputStream out = FileSystem.get(new Configuration()).create(new Path(DIR + "cut.seq"))) {
      // The exported sequence file is cut 5 bytes short, so the bulk-load import below must fail
      // with exit code 1.
      out.write(exported, 0, exported.length - 5);
    }
    table("cutimp", 0);
    assertEquals(1, run(new Import(), "-src", DIR + "cut.seq", "-dst", DIR + "cutimp",
        "-bulkload", "true", "-mapreduce", "false"));

    // Without -outdir the child exits with 1 and creates nothing under a path named "null".
    runInOwnJvm(1, RangeChecksum.class, "-table", DIR + "cut");
    assertFalse(LocalCluster.resolve("null").toFile().exists());
    // A table that does not exist also makes the tool return 1.
    assertEquals(1, run(new RangeChecksum(), "-table", DIR + "nope", "-outdir", DIR + "nosums"));
  }

  @Test
  public void diffTablesWithCrcFindsTheChangedRange() throws Exception {
    table("crc1", 2500);
    table("crc2", 2500);
    assertEquals(0, run(new DiffTablesWithCrc(), "-src", DIR + "crc1", "-dst", DIR + "crc2",
        "-outdir", DIR + "crcsame"));
    // Equal tables leave only the _SUCCESS marker in the output directory.
    assertEquals("[_SUCCESS]", List.of(LocalCluster.resolve(DIR + "crcsame").toFile().list()).toString());

    // After k1500 changes, that row appears on both sides: the src-side ops hold the new row, and
    // the dst-side ops hold the original n of 1500.
    MapRDBImpl.getTable(DIR + "crc2").update("k1500", MapRDBImpl.newMutation().set("n", -1));
    assertEquals(0, run(new DiffTablesWithCrc(), "-src", DIR + "crc1", "-dst", DIR + "crc2",
        "-outdir", DIR + "crcdiff"));
    runInOwnJvm(0, FormatResult.class, "-indir", DIR + "crcdiff/OpsForSrcTable", "-outdir",
        DIR + "crctext");
    String rows = text(DIR + "crctext");
    assertTrue(rows, rows.startsWith("\"row\":{ \"_id\":\"k1500\",") && rows.split("\n").length == 1);
    runInOwnJvm(0, FormatResult.class, "-indir", DIR + "crcdiff/OpsForDstTable", "-outdir",
        DIR + "crcsrc");
    rows = text(DIR + "crcsrc");
    assertTrue(rows, rows.contains("\"n\":{\"$numberInt\":1500}@"));

    assertEquals(0, run(new RangeChecksum(), "-table", DIR + "crc1", "-outdir", DIR + "sums"));
    // The checksum of a 2500-row table covers three key ranges, like the key-range file above.
    assertEquals(3, DiffTableUtils.readKeyRange(new Configuration(),
        RangeChecksum.getOutputPathName(DIR + "sums", DIR + "crc1") + "/part-r-00000").size());
  }
}
