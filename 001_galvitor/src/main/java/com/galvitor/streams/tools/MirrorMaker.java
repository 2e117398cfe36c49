/*
 * Copies every record from a source topic to a destination topic with one thread per partition,
 * and keeps each record on the same partition number. main parses flags into static fields, and
 * initConsumer and initProducer build the shared Properties from optional files plus defaults.
 * verifyAndPossiblyCreateDstTopic then sets nPartitions from topic metadata. That many
 * PartitionWorker threads start, each with its own consumer and producer, and each reads its
 * partition from the beginning and sends asynchronously while ProducerCallback reports failures.
 * The init methods have to run before the topic check and the workers, because both build clients
 * from those static Properties.
 */
package com.galvitor.streams.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;

/*
MirrorMaker: Replica-ing events from src streaming topic
consumerConfig: optional  Consumer.props file
producerConfig: optional  Producer.props file
stopOnError   : optional  boolean whether to continue or stop
                          on encountering any events send failure
*/

public class MirrorMaker {

  /**
   * Starts at 4 but is replaced by verifyAndPossiblyCreateDstTopic before any worker is created.
   */
  public static int nPartitions = 4;
  public static String srcTopicName;
  public static String dstTopicName;
  public static String consumerConfig = null;
  public static String producerConfig;
  /**
   * Defaults to true, so a failed send ends the process unless "-stopOnError false" is given.
   */
  public static boolean stopOnErr = true;
  public static Properties consumerProps, producerProps;

  /**
   * The producer calls this when a send finishes; a non-null exception means the record was not
   * delivered.
   */
  private static final class ProducerCallback implements Callback {

    boolean stopOnErr;

    public ProducerCallback(boolean stopOnErr) {
      this.stopOnErr = stopOnErr;
    }

    @Override
    public void onCompletion(RecordMetadata metadata, Exception exception) {
      if (exception != null) {
        exception.printStackTrace();
        System.out.println("Send failed");
        // System.exit here stops every worker thread at once, not just the one whose send failed.
        if (stopOnErr)
          System.exit(1);
      }
    }
  }

  /**
   * Mirrors one source partition into the destination partition with the same number and is the
   * only user of its consumer and producer.
   */
  private static final class PartitionWorker implements Runnable {
    KafkaProducer producer;
    KafkaConsumer consumer;
    String srcTopicName;
    String dstTopicName;
    int partitionId;
    /**
     * Milliseconds each poll may wait before it returns an empty batch.
     */
    int pollTimeout = 1000;
    boolean stopOnErr;

    public PartitionWorker(KafkaProducer producer, KafkaConsumer consumer, String srcTopicName,
        String dstTopicName, int partitionId, boolean stopOnError) {
      this.consumer = consumer;
      this.producer = producer;
      this.srcTopicName = srcTopicName;
      this.dstTopicName = dstTopicName;
      this.partitionId = partitionId;
      this.stopOnErr = stopOnError;
    }

    @Override
    public void run() {
      try {
        TopicPartition partition = new TopicPartition(srcTopicName, partitionId);
        List<TopicPartition> partsToSubscribe = new ArrayList<>();
        partsToSubscribe.add(partition);
        // assign binds the consumer directly to this single partition, with no group subscription
        // or rebalancing.
        consumer.assign(partsToSubscribe);
        ConsumerRecords<byte[], byte[]> crecs;
        ProducerCallback cb = new ProducerCallback(stopOnErr);
        // Starts at the earliest offset, so existing records are copied as well as new ones.
        consumer.seekToBeginning(Collections.singletonList(partition));
        // This loop has no exit condition; the thread ends only through an exception or a process
        // exit.
        while (true) {
          crecs = consumer.poll(pollTimeout);
          Iterator<ConsumerRecord<byte[], byte[]>> iter = crecs.iterator();
          while (iter.hasNext()) {
            ConsumerRecord<byte[], byte[]> crec = iter.next();
            byte[] key = crec.key(), value = crec.value();
            // Setting partitionId explicitly keeps source partition N mapped to destination
            // partition N, which preserves per-partition order; key and value pass through as raw
            // bytes.
            ProducerRecord<byte[], byte[]> prec = new ProducerRecord<>(dstTopicName, partitionId, key, value);
            // send is asynchronous, so a delivery failure arrives in cb rather than as an
            // exception here.
            producer.send(prec, cb);
          }
        }
      } catch (Exception e) {
        // Only this worker's clients are closed; the other workers keep running.
        e.printStackTrace();
        System.out.println("PartitionWorker failed");
        producer.close();
        consumer.close();
      }
    }
  }

  public static void usage() {
    System.err.println(
        "MirrorMaker -src <topic-full-name> -dst <topic-full-name> [-consumerConfig ccfile -producerConfig pcfile -stopOnError true|false]");
    System.exit(1);
  }

  public static void main(String[] args) throws IOException {
    System.out.println("Running mirror maker");
    // Every flag needs a following value, and a missing value or an unknown flag ends the program
    // through usage; flag names are case-sensitive here.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-src")) {
        i++;
        if (i >= args.length)
          usage();
        srcTopicName = args[i];
      } else if (args[i].equals("-dst")) {
        i++;
        if (i >= args.length)
          usage();
        dstTopicName = args[i];
      } else if (args[i].equals("-consumerConfig")) {
        i++;
        if (i >= args.length)
          usage();
        consumerConfig = args[i];
      } else if (args[i].equals("-producerConfig")) {
        i++;
        if (i >= args.length)
          usage();
        producerConfig = args[i];
      } else if (args[i].equals("-stopOnError")) {
        i++;
        if (i >= args.length)
          usage();
        // parseBoolean returns false for anything other than "true" in any case.
        stopOnErr = Boolean.parseBoolean(args[i]);
      } else {
        usage();
      }
    }

    if (srcTopicName == null || dstTopicName == null) {
      usage();
    }

    // Both Properties objects must exist before the topic check and the worker loop, which create
    // clients from them.
    initConsumer();
    initProducer();

    verifyAndPossiblyCreateDstTopic();

    Thread[] partitionWorkers = new Thread[nPartitions];
    for (int i = 0; i < nPartitions; i++) {
      KafkaProducer producer = new KafkaProducer(producerProps);
      KafkaConsumer consumer = new KafkaConsumer(consumerProps);

      PartitionWorker worker =
          new PartitionWorker(producer, consumer, srcTopicName, dstTopicName, i, stopOnErr);
      partitionWorkers[i] = new Thread(worker);
      partitionWorkers[i].start();
    }

    // main blocks until every worker ends; an interruption is only logged.
    try {
      for (int i = 0; i < partitionWorkers.length; i++) {
        partitionWorkers[i].join();
      }
    } catch (InterruptedException e) {
      System.out.println("***** Joining partitionWorkers failed *****");
    }
  }

  /**
   * Uses short-lived clients only to compare partition counts and set nPartitions, then closes
   * them.
   */
  public static void verifyAndPossiblyCreateDstTopic() {
    KafkaProducer producer = new KafkaProducer(producerProps);
    KafkaConsumer consumer = new KafkaConsumer(consumerProps);

    List<PartitionInfo> srcPartitions = consumer.partitionsFor(srcTopicName);
    List<PartitionInfo> dstPartitions = null;

    try {
      dstPartitions = producer.partitionsFor(dstTopicName);
    } catch (Exception e) {
      /*
      ** Destination partitions unavailable => use the source partition count
      */
      nPartitions = srcPartitions.size();
      producer.close();
      consumer.close();
      return;
    }

    // The counts must match; for example, a source with 4 partitions and a destination with 8
    // exits with status 1.
    if (dstPartitions.size() != srcPartitions.size()) {
      System.out.println("Source topic and destination topic do not have equal number of partitions");
      System.exit(1);
    }
    nPartitions = dstPartitions.size();
    producer.close();
    consumer.close();
  }

  /**
   * Loads the optional file first, then fills only the keys it left unset with localhost
   * bootstrap, byte-array serializers and streams.parallel.flushers.per.partition=false, so values
   * from the file take precedence.
   */
  public static void initProducer() throws IOException {
    producerProps = new Properties();
    if (producerConfig != null) {
      try (FileInputStream in = new FileInputStream(producerConfig)) {
        producerProps.load(in);
      }
    }
    if (producerProps.getProperty("bootstrap.servers") == null) {
      producerProps.put("bootstrap.servers", "localhost:9092");
    }
    if (producerProps.getProperty("key.serializer") == null) {
      producerProps.put("key.serializer",
          "org.apache.kafka.common.serialization.ByteArraySerializer");
    }
    if (producerProps.getProperty("value.serializer") == null) {
      producerProps.put("value.serializer",
          "org.apache.kafka.common.serialization.ByteArraySerializer");
    }
    if (producerProps.getProperty("streams.parallel.flushers.per.partition") == null) {
      producerProps.put("streams.parallel.flushers.per.partition", "false");
    }
  }

  /**
   * Same precedence as initProducer; the byte-array deserializer defaults match the
   * ConsumerRecord<byte[], byte[]> type the workers read.
   */
  public static void initConsumer() throws IOException {
    consumerProps = new Properties();
    if (consumerConfig != null) {
      try (FileInputStream in = new FileInputStream(consumerConfig)) {
        consumerProps.load(in);
      }
    }
    if (consumerProps.getProperty("bootstrap.servers") == null) {
      consumerProps.put("bootstrap.servers", "localhost:9092");
    }
    if (consumerProps.getProperty("key.deserializer") == null) {
      consumerProps.put("key.deserializer",
          "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    }
    if (consumerProps.getProperty("value.deserializer") == null) {
      consumerProps.put("value.deserializer",
          "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    }
  }
}
