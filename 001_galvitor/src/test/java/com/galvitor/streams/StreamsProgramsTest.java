/*
 * Runs the stream producers, listeners, analyzer, mirror and copy tools against streams kept in
 * the local cluster. It checks what lands in each topic partition. Each test first recreates its
 * stream with newStream, so offsets and counts start at zero. Some programs run in-process with
 * their stdout captured. Long-running ones start in their own JVM, are polled with waitUntil until
 * offsets reach a target, and are then destroyed. StreamStore is read directly to compare keys and
 * values message by message.
 */
package com.galvitor.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.LocalCluster;
import com.galvitor.kafka.eventstreams.impl.StreamStore;
import com.galvitor.streams.demo.DemoProducer;
import com.galvitor.streams.listener.Listener;
import com.galvitor.streams.listener.ListenerPerformance;
import com.galvitor.streams.listener.ListenerV10;
import com.galvitor.streams.producer.MarlinProducerMultiThreadPerformance;
import com.galvitor.streams.producer.MarlinProducerPerformance;
import com.galvitor.streams.producer.Producer;
import com.galvitor.streams.producer.ProducerPerformance;
import com.galvitor.streams.tools.CopyStream;
import com.galvitor.streams.tools.MirrorMaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Test;

/** The streams programs (producers, listeners, analyzer, mirror, copy) on the stand-in streams. */
public class StreamsProgramsTest {

  private static final String DIR = "/tests/streams/";

  /**
   * Lambdas passed to stdout and waitUntil may throw checked exceptions, which Runnable and
   * Supplier do not allow.
   */
  private interface Code {
    void run() throws Exception;
  }

  private interface Condition {
    boolean holds() throws Exception;
  }

  /** A new, empty stream; missing topics are made with the given partition count. */
  private static StreamStore newStream(String path, int partitions) throws IOException {
    StreamStore stream = StreamStore.of(path);
    // Deleting first clears messages and topics left by earlier runs, so every count in a test
    // starts from zero.
    if (stream.exists()) {
      stream.delete();
    }
    stream.create(partitions, true, false);
    return stream;
  }

  /** What the code prints on System.out. */
  private static String stdout(Code code) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes every print reach the buffer before it is read. The original System.out is
    // put back even when the code throws.
    System.setOut(new PrintStream(printed, true));
    try {
      code.run();
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  /** Starts a program in its own process, as a user does. */
  private static Process start(Class<?> program, String... args) throws IOException {
    // The child uses this JVM's java binary, class path and cluster root, so it reads and writes
    // the same streams as the test.
    List<String> command = new ArrayList<>(List.of(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"),
        "-Dgalvitor.root=" + LocalCluster.root(), program.getName()));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
  }

  private static void waitUntil(Condition condition) throws Exception {
    // Polls every 50 ms with no limit of its own, so only the test's timeout ends a wait that
    // never succeeds.
    while (!condition.holds()) {
      Thread.sleep(50);
    }
  }

  @Test(timeout = 120000)
  public void producerThenListener() throws Exception {
    String[] args = {"-path", DIR + "pl", "-nstreams", "1", "-ntopics", "1", "-nslowtopics", "1",
        "-npart", "2", "-nmsgs", "10"};
    newStream(DIR + "pl0", 2);
    Producer.main(args);
    // The last argument is the -nmsgs value. The listener now expects 20 messages where only 10
    // were produced, so it must report failure.
    String[] moreMessages = args.clone();
    moreMessages[args.length - 1] = "20";
    assertTrue(stdout(() -> Listener.main(moreMessages)).contains("Listener test failed."));
    // Headers, poll limits of 3 records, 500 bytes a partition and 700 in all (a record is
    // about 230), commits, positions, topic delete and recreate.
    assertTrue(ListenerV10.runTestWithPollOptions(DIR + "pl", 1, 1, 1, 2, 10, 500, 700, 3, true,
        true));
    // The stream is rebuilt and refilled before each further listener run, so every run starts
    // from the same freshly produced messages.
    newStream(DIR + "pl0", 2);
    Producer.main(args);
    // Header values checked without their keys.
    assertTrue(ListenerV10.runTestWithPollOptions(DIR + "pl", 1, 1, 1, 2, 10, 500, 700, 3, false,
        true));

    newStream(DIR + "pl0", 2);
    Producer.main(args);
    // Through a group's subscription, keys checked out of order, cursors listed.
    assertTrue(Listener.runTest(DIR + "pl", 1, 1, 1, 2, 10, true, false, "pl"));
  }

  @Test(timeout = 120000)
  public void listenerConsumerGroups() throws Exception {
    newStream(DIR + "lg0", 1);
    assertTrue(Listener.runLGTest(DIR + "lg", 1, 2, 2, false, "lg"));
  }

  private static boolean listenerPerformance(String stream, int topics, int partitions,
      int messages, boolean verify) {
    // Only the stream, the counts and verify vary between calls. status holds the outcome once run
    // returns.
    ListenerPerformance listener = new ListenerPerformance(stream, topics, partitions, messages,
        1, verify, true, false, false, false, "perf", null, false);
    listener.run();
    return listener.status;
  }

  @Test(timeout = 120000)
  public void performanceProducersThenListenerPerformance() throws Exception {
    newStream(DIR + "pp", 2);
    // Each producer variant fills its own fresh stream. listenerPerformance then reads it back as
    // 2 topics of 2 partitions and 20 messages, with verification on.
    assertTrue(ProducerPerformance.runBasicTest(DIR + "pp", 20, 2, 1, 2, 1, 0, true, false, 200,
        32 * 1024 * 1024L, 1000));
    assertTrue(listenerPerformance(DIR + "pp", 2, 2, 20, true));
    newStream(DIR + "mpp", 2);
    assertTrue(MarlinProducerPerformance.runStressTest(DIR + "mpp", 20, 2, 2, 1, 0, true, true,
        false, false, false));
    assertTrue(listenerPerformance(DIR + "mpp", 2, 2, 20, true));
    newStream(DIR + "mt", 2);
    assertTrue(MarlinProducerMultiThreadPerformance.runStressTest(DIR + "mt", 20, 2, 2, 1, 0, true,
        false));
    assertTrue(listenerPerformance(DIR + "mt", 2, 2, 20, true));

    // Round robin, no keys, no checks: values of -msgsz bytes, latencies of this run.
    StreamStore stream = newStream(DIR + "rr", 3);
    String report = stdout(() -> ProducerPerformance.main(new String[] {"-path", DIR + "rr",
        "-ntopics", "1", "-nslowtopics", "0", "-npart", "3", "-nmsgs", "30", "-nbatches", "1",
        "-rr", "true", "-verify", "false", "-msgsz", "50", "-progress", "false"}));
    Matcher latency = Pattern.compile("Min/Max latency \\(ms\\): (\\d+)/(\\d+)").matcher(report);
    // The report must contain the latency line, and the maximum latency parsed from it must be
    // under a minute.
    assertTrue(report, latency.find() && Long.parseLong(latency.group(2)) < 60000);
    for (int partition = 0; partition < 3; partition++) {
      // Each of the 3 partitions holds 30 messages. They have no key and carry 50-byte values, as
      // -msgsz asked.
      List<StreamStore.Message> messages = stream.read("topic0", partition, 0, 100, 100000);
      assertEquals(30, messages.size());
      assertEquals(null, messages.get(1).key);
      assertEquals(50, messages.get(1).value.length);
    }
    assertTrue(listenerPerformance(DIR + "rr", 1, 3, 30, false));
  }

  private static String analyze(String... args) throws Exception {
    // StreamAnalyzer keeps its options in static fields, so they are reset before each run.
    // Otherwise a -topics or -printMessages from one call would change the next.
    StreamAnalyzer.topicNames = null;
    StreamAnalyzer.topicRegex = null;
    StreamAnalyzer.printMessages = false;
    return stdout(() -> StreamAnalyzer.main(args));
  }

  @Test
  public void drillProducerThenStreamAnalyzer() throws Exception {
    StreamStore stream = newStream(DIR + "drill", 3);
    assertEquals(0, new com.galvitor.streams.demo.drill.Producer(DIR + "drill", 3, 40).run());
    // All 40 messages of the drill producer are counted across its topics.
    assertTrue(analyze("-path", DIR + "drill").endsWith("Total number of messages: 40\n"));
    int east = 0;
    for (int partition = 0; partition < 3; partition++) {
      for (StreamStore.Message message : stream.read("US_EAST", partition, 0, 100, 100000)) {
        // Each value must be a JSON-like line with a quoted merchant name and a decimal amount
        // such as "12.50".
        assertTrue(new String(message.value).matches(
            "\\{ \"merchant\": \"[^\"]+\", \"amount\" : \"\\d+\\.\\d+\"\\}"));
        east++;
      }
    }
    assertTrue(east > 0);
    String printed = analyze("-path", DIR + "drill", "-topics", "US_EAST", "-printMessages",
        "true");
    // Splitting on the per-message line with limit -1 gives one piece more than the number of such
    // lines (5 lines give 6 pieces), so length - 1 counts the printed messages.
    assertEquals(east, printed.split(" topic: US_EAST partition: \\d offset: \\d+ producer: \\S+"
        + " key: <binary> value: <binary>\n", -1).length - 1);
    assertTrue(printed.endsWith("Total number of messages: " + east + "\n"));
    // A regex selecting US_EAST must print exactly the same text as naming that topic.
    assertEquals(printed, analyze("-path", DIR + "drill", "-regex", "US_E.*", "-printMessages",
        "true"));
  }

  @Test(timeout = 60000)
  public void demoProducerRunsUntilStopped() throws Exception {
    StreamStore stream = newStream(DIR + "demo", 1);
    Process demo = start(DemoProducer.class, "-path", DIR + "demo:t1," + DIR + "demo:t2",
        "-load", "1");
    try {
      // First waits until both topics have data, then until t1 grows further, which shows the
      // producer keeps sending after its first messages.
      waitUntil(() -> stream.endOffset("t1", 0) > 0 && stream.endOffset("t2", 0) > 0);
      long sent = stream.endOffset("t1", 0);
      waitUntil(() -> stream.endOffset("t1", 0) > sent);
      assertTrue(demo.isAlive());
    } finally {
      // destroy and waitFor run even when an assertion fails, so no child process outlives the
      // test.
      demo.destroy();
      demo.waitFor();
    }
  }

  private static void send(String topic, int partition, int from, int to) {
    Properties props = new Properties();
    props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
    KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props);
    for (int i = from; i < to; i++) {
      // The partition is explicit, and keys k<i> and values v<i> let copies be compared byte for
      // byte.
      producer.send(new ProducerRecord<>(topic, partition, ("k" + i).getBytes(),
          ("v" + i).getBytes()), null);
    }
    // close sends any pending records before returning, so offsets checked afterwards include
    // them.
    producer.close();
  }

  @Test(timeout = 60000)
  public void mirrorMakerCopiesWhileRunning() throws Exception {
    StreamStore stream = newStream(DIR + "mirror", 2);
    // Five messages per partition are sent before the mirror starts and five after. Both dst
    // partitions must reach offset 10, which covers both the backlog and live messages.
    send(DIR + "mirror:src", 0, 0, 5);
    send(DIR + "mirror:src", 1, 0, 5);
    Process mirror = start(MirrorMaker.class, "-src", DIR + "mirror:src", "-dst",
        DIR + "mirror:dst");
    try {
      send(DIR + "mirror:src", 0, 5, 10);
      send(DIR + "mirror:src", 1, 5, 10);
      waitUntil(() -> stream.endOffset("dst", 0) == 10 && stream.endOffset("dst", 1) == 10);
      assertTrue(mirror.isAlive());
    } finally {
      mirror.destroy();
      mirror.waitFor();
    }
    for (int partition = 0; partition < 2; partition++) {
      List<StreamStore.Message> src = stream.read("src", partition, 0, 100, 100000);
      List<StreamStore.Message> dst = stream.read("dst", partition, 0, 100, 100000);
      // Copies keep each message's partition and its order within that partition.
      for (int i = 0; i < 10; i++) {
        assertArrayEquals(src.get(i).key, dst.get(i).key);
        assertArrayEquals(src.get(i).value, dst.get(i).value);
      }
    }
  }

  @Test(timeout = 60000)
  public void copyStreamCopiesEveryMessage() throws Exception {
    StreamStore src = newStream(DIR + "copysrc", 2);
    send(DIR + "copysrc:a", 0, 0, 3);
    send(DIR + "copysrc:a", 1, 0, 2);
    send(DIR + "copysrc:b", 1, 0, 4);
    // The destination is deleted but not created, so CopyStream must create it with the same
    // topics as the source.
    StreamStore dst = StreamStore.of(DIR + "copydst");
    if (dst.exists()) {
      dst.delete();
    }
    assertEquals(0, ToolRunner.run(new Configuration(), new CopyStream(),
        new String[] {"-src", DIR + "copysrc", "-dst", DIR + "copydst"}));
    assertEquals(src.topics(), dst.topics());
    for (String topic : List.of("a", "b")) {
      for (int partition = 0; partition < 2; partition++) {
        List<StreamStore.Message> copied = dst.read(topic, partition, 0, 100, 100000);
        List<StreamStore.Message> sent = src.read(topic, partition, 0, 100, 100000);
        // Topics a and b have different message counts per partition (3 and 2 for a, 0 and 4 for
        // b), and an empty partition must stay empty in the copy.
        assertEquals(sent.size(), copied.size());
        for (int i = 0; i < sent.size(); i++) {
          assertArrayEquals(sent.get(i).key, copied.get(i).key);
          assertArrayEquals(sent.get(i).value, copied.get(i).value);
        }
      }
    }
  }
}
