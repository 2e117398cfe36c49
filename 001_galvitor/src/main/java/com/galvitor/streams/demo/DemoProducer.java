package com.galvitor.streams.demo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Sends byte-array records without end at roughly a fixed rate, spreading them at random over the
 * topics given by -path.
 */
public class DemoProducer {

  public static String[] streamNames;
  public static boolean multipleFlushers = false;
  public static int load = 500;
  public static KafkaProducer producer;

  public static String producerConfig;

  public static void usage() {
    System.err.println("DemoProducer -path <topic-full-name> [-load <Kmsg/sec>] [-producerConfig configFile]");
    System.exit(1);
  }

  public static void main(String[] args) throws IOException {
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-path")) {
        i++; if (i >= args.length) usage();
        // Comma-separated; each entry is used directly as a record's topic. A value of only commas
        // splits to an empty array.
        streamNames = args[i].split(",");
        System.out.println("Starting producer on " + args[i]);
      } else if (args[i].equals("-load")) {
        i++; if (i >= args.length) usage();
        load = Integer.parseInt(args[i]);
        // -load is given in thousands per second, so 5 becomes 5000; the default of 500 is used as
        // is, without this scaling.
        load = load * 1000;
        System.out.println("Setting load to " + load + "msgs/sec");
      } else if (args[i].equals("-producerConfig")) {
        i++; if (i >= args.length) usage();
        producerConfig = args[i];
      } else {
        usage();
      }
    }

    if (streamNames == null || streamNames.length == 0) {
      usage();
    }

    Properties props = new Properties();
    if (producerConfig != null) {
      try (FileInputStream in = new FileInputStream(producerConfig)) {
        props.load(in);
      }
    }

    // Check for defaults
    if (props.getProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG) == null)
      props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
    if (props.getProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG) == null)
      props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    if (props.getProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG) == null)
      props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    if (props.getProperty("streams.parallel.flushers.per.partition") == null)
      props.put("streams.parallel.flushers.per.partition", multipleFlushers);
    producer = new KafkaProducer(props);

    produceTransactions();
  }

  /**
   * Sends transactions continuously, about {@code load} per second. Each record's
   * key is a credit card number; now and then a suspicious transaction is sent.
   */
  public static void produceTransactions() {
    // A valid transaction log
    String goodLog = "This is a valid transaction";
    // Every record that is not chosen as suspicious shares this one byte array as its value.
    byte[] goodTransaction = goodLog.getBytes();
    // Get a random stream
    Random streamNameRand = new Random();
    Random rand = new Random();
    // The first suspicious record falls at a multiple of a number from 1 to 3*load; after each
    // one, the next divisor is drawn from 1 to load.
    int randomNum = rand.nextInt(3 * load) + 1;
    // A callback method the user can implement to provide asynchronous handling of request completion. This method
    // will be called when the record sent to the server has been acknowledged. Exactly one of the arguments will be
    // non-null.
    Callback cb = new ProducerCallback();;
    long i = 0;
    System.out.println("There are " + streamNames.length + " streams");
    try {
      while (true) {
        long startTime = System.currentTimeMillis();
        // Generate load
        for (int j = 0; j < load; j++) {
          // Get the stream to which transaction needs to be published.
          int streamId = streamNameRand.nextInt(streamNames.length);
          // Credit card number is used as the key.
          String keyStr = String.format("43%02d 3344 2341 %04d", streamId, i++ % 1000);
          // Key is "43", the two-digit topic index, fixed digits, then i modulo 1000: topic 2 with
          // i=1234 gives "4302 3344 2341 0234". i is incremented while the key is built.
          byte[] key = keyStr.getBytes();
          byte[] value = goodTransaction;
          // Introduce some suspicious transactions randomly
          if (i % randomNum == 0) {
            // Reached when the already incremented i is a multiple of randomNum.
            long currTime = System.currentTimeMillis();
            String badLog = currTime + ": Suspicious transaction";
            value = badLog.getBytes();
            randomNum = rand.nextInt(load) + 1;
            System.out.println(currTime + ":" + keyStr + ":Introduced a bad transaction in " + streamNames[streamId]);
          }
          // Send the transaction
          ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(streamNames[streamId], key, value);
          // The send is asynchronous; a failure is reported to the callback.
          producer.send(record, cb);
        }
        // Wait for 1 sec
        long endTime = startTime + 1000;
        // Sleep out the rest of the second after the batch began; if sending took longer, the next
        // batch starts at once and the rate falls below load.
        long currTime = System.currentTimeMillis();
        if (endTime > currTime)
          Thread.sleep(endTime - currTime);
      }
    } catch (Exception e) {
      // Any exception, interruption included, ends the send loop and returns.
      e.printStackTrace();
    }
  }


  private static final class ProducerCallback implements Callback {
    public ProducerCallback() {
    }

    /**
     * The first failed send prints its trace and exits the JVM with status 1.
     */
    public void onCompletion(RecordMetadata metadata, Exception exception) {
      if (exception != null) {
        exception.printStackTrace();
        System.exit(1);
      }
    }
  }
}
