/*
 * Tests change-data capture from the table write to the decoded record. The helpers create a table
 * whose changes go to a fresh changelog stream, read the first n records of a topic through a
 * consumer, and flatten a record's iterator into a map of path to op and value. A further helper
 * runs a polling program on its own thread while capturing standard output. The JSON tests write
 * rows and check record types, ops, ids and node order. The binary test builds a ChangeDataMessage
 * by hand and decodes it without a cluster, and the rest drive sample programs and match what they
 * print.
 */
package com.galvitor.db.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.cli.Maprcli;
import com.galvitor.db.Table;
import com.galvitor.db.cdc.demo.TestMutateOP;
import com.galvitor.db.cdc.impl.ChangeDataReaderImpl;
import com.galvitor.db.cdc.impl.ChangeDataRecordImpl;
import com.galvitor.db.cdc.impl.ChangeDataRecordImplBinary.ChangeDataReaderImplBinary;
import com.galvitor.db.cdc.impl.ChangeNodeImpl;
import com.galvitor.db.cdc.lab.NewEmpReport;
import com.galvitor.db.cdc.tests.SimpleConsumer;
import com.galvitor.db.cdc.tests.SimpleProducer;
import com.galvitor.db.cdc.tests.TestCDPSUtil;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.kafka.eventstreams.impl.StreamStore;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Test;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeDataRecordType;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;

/** Change-data capture: the change-record decoder and the programs that drive and read it. */
public class ChangeDataCaptureTest {

  /**
   * Every table and stream of these tests sits under this folder; each test uses its own name, so
   * no two share a topic.
   */
  private static final String DIR = "/tests/cdc/";

  /**
   * Like Runnable, but it may throw checked exceptions, so printedUntil can take program mains and
   * table writes as lambdas.
   */
  private interface Code {
    void run() throws Exception;
  }

  /** A new table (with the families, name to path) whose changes go to a new topic. */
  private static Table tableWithChangelog(String name, Map<String, String> families)
      throws Exception {
    String table = DIR + name;
    Table created = DBTests.createOrReplaceTable(table, families);
    // An old stream of the same name is dropped first, so the topic holds only the changes made by
    // this run.
    StreamStore stream = StreamStore.of(DIR + name + "-cdc");
    if (stream.exists()) {
      stream.delete();
    }
    // The stream is created as a changelog stream before the table's changelog is added, because
    // that add names a topic inside it.
    Maprcli.main(new String[] {"stream", "create", "-path", stream.getPath(), "-ischangelog",
        "true"});
    Maprcli.main(new String[] {"table", "changelog", "add", "-path", table, "-changelog",
        topic(name)});
    return created;
  }

  /**
   * For example "decoder" gives "/tests/cdc/decoder-cdc:changes", the topic "changes" in that
   * table's stream.
   */
  private static String topic(String name) {
    return DIR + name + "-cdc:changes";
  }

  /** The first n change records of the topic, read as the suites read them. */
  private static List<ChangeDataRecord> changes(String topic, int n) throws Exception {
    KafkaConsumer<byte[], ChangeDataRecord> consumer = TestCDPSUtil.startConsumer(topic);
    List<ChangeDataRecord> records = new ArrayList<>();
    for (ConsumerRecord<byte[], ChangeDataRecord> record : TestCDPSUtil.fetchChangeData(n,
        consumer)) {
      records.add(record.value());
    }
    consumer.close();
    return records;
  }

  /** The iterator's entries: path to the op and the value, if any. */
  private static Map<String, List<Object>> entries(ChangeDataRecord record) {
    // Keyed by path, so a path seen twice keeps its last node. List.of rejects nulls, so a node
    // without a value maps to its op alone: a deleted "name" gives [DELETE].
    Map<String, List<Object>> entries = new HashMap<>();
    for (KeyValue<FieldPath, ChangeNode> e : record) {
      ChangeNode node = e.getValue();
      entries.put(e.getKey().asPathString(), node.getValue() == null ? List.of(node.getOp())
          : List.of(node.getOp(), node.getValue().getObject()));
    }
    return entries;
  }

  /** Runs a program that polls until interrupted; returns what it printed once it printed done. */
  private static String printedUntil(String done, Code program, Code meanwhile) throws Exception {
    // The program runs on a new thread while meanwhile runs on this one. The buffer is polled
    // every 50 ms until it contains done, so a program that never prints it ends only by the
    // test's timeout. The returned text may run past done.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    Thread thread = new Thread(() -> {
      try {
        program.run();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    try {
      thread.start();
      meanwhile.run();
      // ByteArrayOutputStream's methods are synchronized, so this read sees whole writes from the
      // program's thread.
      while (!printed.toString().contains(done)) {
        Thread.sleep(50);
      }
    } finally {
      // The program must stop on interrupt, or join waits until the test times out; System.out is
      // restored only after the thread has ended.
      thread.interrupt();
      thread.join();
      System.setOut(out);
    }
    return printed.toString();
  }

  /**
   * Insert, update and delete of one row give three records, in that order.
   */
  @Test(timeout = 60000)
  public void decoderGivesInsertUpdateAndDelete() throws Exception {
    // Family cf1 holds the path "m", so "m.x" and later "m.y" are written to that family.
    Table table = tableWithChangelog("decoder", Map.of("cf1", "m"));
    table.insert("e1", MapRDBImpl.newDocument().set("name", "Ann").set("m.x", 1)
        .setArray("arr", new int[] {1, 2, 3}));
    table.update("e1", MapRDBImpl.newMutation().set("m.y", "b").delete("name").delete("arr[0]"));
    table.delete("e1");

    List<ChangeDataRecord> records = changes(topic("decoder"), 3);
    ChangeDataRecordImpl insert = (ChangeDataRecordImpl) records.get(0);
    assertEquals(ChangeDataRecordType.RECORD_INSERT, insert.getType());
    assertEquals(ChangeOp.SET, insert.getOpType());
    assertEquals("e1", insert.getId().getString());
    // The insert's iterator gives one entry, the root (empty path), set whole to the new document.
    assertEquals(Map.of("", List.of(ChangeOp.SET, Map.of("name", "Ann", "m", Map.of("x", 1), "arr",
        List.of(1, 2, 3)))), entries(insert));

    // Parents of the changes are read through; the array comes whole, its lost end deleted.
    ChangeDataRecordImpl update = (ChangeDataRecordImpl) records.get(1);
    assertEquals(ChangeDataRecordType.RECORD_UPDATE, update.getType());
    assertEquals(ChangeOp.MERGE, update.getOpType());
    assertTrue(update.getOpTimestamp() > insert.getOpTimestamp());
    // Deleting arr[0] shifts the array, so its items come back as SET 2 and SET 3 at indexes 0 and
    // 1, and index 2 as DELETE.
    assertEquals(Map.of("m.y", List.of(ChangeOp.SET, "b"), "name", List.of(ChangeOp.DELETE),
        "arr[0]", List.of(ChangeOp.SET, 2), "arr[1]", List.of(ChangeOp.SET, 3), "arr[2]",
        List.of(ChangeOp.DELETE)), entries(update));

    ChangeDataRecordImpl delete = (ChangeDataRecordImpl) records.get(2);
    assertEquals(ChangeDataRecordType.RECORD_DELETE, delete.getType());
    assertEquals("e1", delete.getId().getString());
    // With no document in the record, the reader gives a single unnamed DELETE node at the
    // record's op time, then null.
    ChangeDataReaderImpl reader = (ChangeDataReaderImpl) delete.getReader();
    assertEquals(ChangeEvent.NODE, reader.next());
    assertEquals(ChangeOp.DELETE, reader.getChangeNode().getOp());
    assertEquals(delete.getOpTimestamp(), reader.getChangeNode().getOpTimestamp());
    assertNull(reader.getChangeNode().getFieldName());
    assertNull(reader.next());
  }

  /**
   * A changelog added to a table that already holds a row first delivers that row as an insert,
   * then the later update.
   */
  @Test(timeout = 60000)
  public void addedChangelogCopiesRowsAndReadsThemInOrder() throws Exception {
    Table table = tableWithChangelog("copy", Map.of("cf1", "m"));
    table.insert("r1", MapRDBImpl.newDocument().set("z", 1).set("m.y", 2).set("a", 3));
    // A second topic in the same stream; it starts getting records only once the add below names
    // it.
    String later = DIR + "copy-cdc:later";
    Maprcli.main(new String[] {"table", "changelog", "add", "-path", DIR + "copy", "-changelog",
        later});
    table.update("r1", MapRDBImpl.newMutation().set("b", MapRDBImpl.newDocument().set("k", 1))
        .set("c.d", 4));

    // The row held before the add is copied as an insert: fields by name, the family's last.
    List<ChangeDataRecord> records = changes(later, 2);
    assertEquals(ChangeDataRecordType.RECORD_INSERT, records.get(0).getType());
    // In the copy, the fields of the default family come first, sorted by name (a before z), and
    // the family map m comes last.
    assertEquals(List.of("START_MAP SET null", "NODE SET a", "NODE SET z", "START_MAP SET m",
        "NODE SET y", "END_MAP SET m", "END_MAP SET null"), nodes(records.get(0)));
    // A map set whole reads SET; one made on the way to a set field reads MERGE.
    assertEquals(List.of("START_MAP MERGE null", "START_MAP SET b", "NODE SET k", "END_MAP SET b",
        "START_MAP MERGE c", "NODE SET d", "END_MAP MERGE c", "END_MAP MERGE null"),
        nodes(records.get(1)));
  }

  /** The reader's nodes of a JSON record: event, op and field name. */
  private static List<String> nodes(ChangeDataRecord record) {
    // Each node as "event op name"; the root has no name and prints as "null".
    List<String> nodes = new ArrayList<>();
    ChangeDataReaderImpl reader = (ChangeDataReaderImpl) record.getReader();
    while (reader.next() != null) {
      ChangeNodeImpl node = reader.getChangeNode();
      nodes.add(node.getEvent() + " " + node.getOp() + " " + node.getFieldName());
    }
    return nodes;
  }

  @Test
  public void decoderReadsBinaryRecords() {
    // Cells with a qualifier are column ops; fam1's cell has none, so it is a DELETE on the whole
    // family at time 7.
    Dbserver.BinaryFamily fam0 = Dbserver.BinaryFamily.newBuilder()
        .addCells(cell("col0", 5, Dbserver.BinaryCell.Op.PUT)
            .setValue(ByteString.copyFromUtf8("v")))
        .addCells(cell("col1", 3, Dbserver.BinaryCell.Op.DELETE_EXACT)).build();
    Dbserver.BinaryFamily fam1 = Dbserver.BinaryFamily.newBuilder()
        .addCells(cell(null, 7, Dbserver.BinaryCell.Op.DELETE)).build();
    // The assertions expect key length 2 to take "r1" off the front of the row buffer. Each
    // family's length then gives how many of the following bytes hold its cells, and timestamp 9
    // becomes the row time at which the maps open and close.
    Dbserver.CompressedRow row = Dbserver.CompressedRow.newBuilder().setCompressedKeyLength(2)
        .setTimestamp(9).addFamilies(Dbserver.FamilyValueIndex.newBuilder().setId(1)
            .setLength(fam0.getSerializedSize()))
        .addFamilies(Dbserver.FamilyValueIndex.newBuilder().setId(2)
            .setLength(fam1.getSerializedSize())).build();
    // The initial-copy flag is not set, so the record is a MERGE and its type RECORD_UPDATE.
    byte[] message = Dbserver.ChangeDataMessage.newBuilder()
        .setChange(Dbserver.RawChangeData.newBuilder().setRow(row).setIsJson(false))
        .addFamilies(Dbserver.ChangeDataFamily.newBuilder().setId(1).setName("fam0"))
        .addFamilies(Dbserver.ChangeDataFamily.newBuilder().setId(2).setName("fam1"))
        .setRowBuffer(ByteString.copyFromUtf8("r1").concat(fam0.toByteString())
            .concat(fam1.toByteString())).build().toByteArray();

    ChangeDataRecordImpl record = (ChangeDataRecordImpl) new ChangeDataRecordDeserializer()
        .deserialize("t", message);
    assertEquals(ChangeDataRecordType.RECORD_UPDATE, record.getType());
    assertEquals("r1", new String(record.getId().getBinary().array()));
    List<String> nodes = new ArrayList<>();
    ChangeDataReaderImplBinary reader = (ChangeDataReaderImplBinary) record.getReader();
    while (reader.next() != null) {
      ChangeNodeImpl node = reader.getChangeNode();
      nodes.add(node.getEvent() + " " + node.getOp() + " " + node.getOpTimestamp() + " "
          + node.getFieldName() + (node.getValue() == null ? ""
          : " " + new String(node.getBinary().array())));
    }
    assertEquals(List.of("START_MAP MERGE 9 null", "START_MAP MERGE 9 fam0", "NODE PUT 5 col0 v",
        "NODE DELETE_EXACT 3 col1", "END_MAP NULL 9 fam0", "NODE DELETE 7 fam1",
        "END_MAP NULL 9 null"), nodes);
    // Iterator names join family and column, "fam0.col0". The family-level op keeps just "fam1".
    // ByteBuffer equality compares the remaining bytes, so the wrapped "v" matches.
    assertEquals(Map.of("fam0.col0", List.of(ChangeOp.PUT, ByteBuffer.wrap("v".getBytes())),
        "fam0.col1", List.of(ChangeOp.DELETE_EXACT), "fam1", List.of(ChangeOp.DELETE)),
        entries(record));
  }

  private static Dbserver.BinaryCell.Builder cell(String qualifier, long time,
      Dbserver.BinaryCell.Op op) {
    Dbserver.BinaryCell.Builder cell = Dbserver.BinaryCell.newBuilder().setTimestamp(time)
        .setOp(op);
    // A null qualifier leaves the field unset, which makes the cell an op on its whole family.
    return qualifier == null ? cell : cell.setQualifier(ByteString.copyFromUtf8(qualifier));
  }

  @Test(timeout = 60000)
  public void newEmpReportFollowsTheTable() throws Exception {
    // No extra families: every field goes to the default family.
    Table table = tableWithChangelog("employees", Map.of());
    Path config = Files.createTempFile("consumer", ".properties");
    // Makes the report program read the topic from its start, so it sees changes made before it
    // subscribed.
    Files.writeString(config, "auto.offset.reset=earliest\n");
    // The program prints a report after each of the four changes; the last one, with only Bob's
    // new candy, is the text to wait for.
    String printed = printedUntil("report================ \nBob:Snickers, \n",
        () -> NewEmpReport.main(new String[] {"-path", topic("employees"), "-consumerConfig",
            config.toString()}),
        () -> {
          table.insert("e1", MapRDBImpl.newDocument().set("name", "Ann")
              .set("favoriteCandy", "Twix"));
          table.insert("e2", MapRDBImpl.newDocument().set("name", "Bob")
              .set("favoriteCandy", "Mars"));
          table.update("e2", MapRDBImpl.newMutation().set("favoriteCandy", "Snickers"));
          table.delete("e1");
        });
    // The program keeps its consumer in a static field; it is closed here, once the program's
    // thread has ended.
    NewEmpReport.consumer.close();
    List<String> reports = new ArrayList<>();
    // Each report is the single line after its header, since .* stops at the newline.
    Matcher report = Pattern.compile("report================ \n(.*)\n").matcher(printed);
    while (report.find()) {
      reports.add(report.group(1));
    }
    // The four reports follow the four writes: Ann's insert, Bob's insert, Bob's candy update,
    // then Ann's delete.
    assertEquals(List.of("Ann:Twix, ", "Ann:Twix, Bob:Mars, ", "Ann:Twix, Bob:Snickers, ",
        "Bob:Snickers, "), reports);
  }

  @Test(timeout = 60000)
  public void testMutateOpRowChangesAreCaptured() throws Exception {
    Table table = tableWithChangelog("mutate", Map.of());
    table.insert("row0", MapRDBImpl.newDocument("{\"a\":1}"));
    // The program's row mutation gives three records after row0's insert: a delete, an insert, and
    // a change setting the root to the replaced map.
    TestMutateOP.main(new String[] {"-op", "mutateRow", "-path", DIR + "mutate"});

    List<ChangeDataRecord> records = changes(topic("mutate"), 4);
    assertEquals(ChangeDataRecordType.RECORD_DELETE, records.get(1).getType());
    assertEquals(ChangeDataRecordType.RECORD_INSERT, records.get(2).getType());
    assertEquals(Map.of("", List.of(ChangeOp.SET, Map.of("replacedMap0",
        Map.of("replaceF10", 111, "replaceF20", 222)))), entries(records.get(3)));
  }

  @Test(timeout = 60000)
  public void simpleProducerThenSimpleConsumer() throws Exception {
    StreamStore stream = StreamStore.of(DIR + "plain");
    if (stream.exists()) {
      stream.delete();
    }
    stream.create(1, true, false);
    SimpleProducer.main(new String[] {"-path", DIR + "plain:t", "-load", "3"});
    // Waits until the third record's line starts printing, then checks that all three lines were
    // printed in order.
    String printed = printedUntil("rec 2 ",
        () -> SimpleConsumer.main(new String[] {"-path", DIR + "plain:t"}), () -> { });
    SimpleConsumer.consumer.close();
    assertTrue(printed.contains("rec 0 key key0 value val0\nrec 1 key key1 value val1\n"
        + "rec 2 key key2 value val2\n"));
  }
}
