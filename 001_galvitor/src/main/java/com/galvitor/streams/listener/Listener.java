/*
 * Runs a consumer-side test against streams named by a base path plus an index, each holding
 * topics named by a fixed prefix plus an index. runWithException builds the full partition list
 * and subscribes or assigns one consumer. It then polls until two polls in a row come back empty,
 * checking each record's key and the fetch limits and recording sequences in partitionSeqMap or
 * partitionBArrayMap. After that it checks commits, cursors, seeks and topic delete/recreate.
 * runLGTest checks how up to three group members share partitions as they join and leave and as
 * partitions are added. RebCb lets both paths block until every tracked partition is assigned or
 * revoked, and TedThread can delete a stream or change permissions while polling runs.
 */
package com.galvitor.streams.listener;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.StreamDescriptor;
import com.galvitor.kafka.eventstreams.Streams;
import com.galvitor.kafka.eventstreams.impl.admin.CursorInfo;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.Assert;

public class Listener implements Runnable {
  /**
   * Prefix of every topic name: topic i is this prefix followed by i, and NumExpectedMsgs parses
   * the number after it to tell regular topics from slow ones.
   */
  public static String topicIntial = new String("topic");

  private Configuration conf;
  private Admin madmin;

  protected String streamName;
  protected int numStreams = 2;
  /**
   * In each stream, regular topics take indexes 0 to numTopics-1 and the numSlowTopics slow topics
   * take the indexes after them.
   */
  private int numTopics = 2;
  private int numSlowTopics = 2;
  private int numPartitions = 4;
  /**
   * Messages expected per partition of a regular topic; also the length of each per-partition
   * seen-flag array in unordered mode, so a sequence number must lie in 0 to numExpectedMsgs-1.
   */
  private int numExpectedMsgs = 1000;
  private int maxPartitionFetchSize = 65536;
  private int maxFetchSize = 131072;
  /**
   * Passed to the consumer as max.poll.records; the value Integer.MAX_VALUE also switches off the
   * per-poll record count check in VerifyAndAddStats.
   */
  private int maxPollRecords = Integer.MAX_VALUE;
  protected boolean verifyKeys = true;
  protected boolean verifyHeaderKey = true;
  protected boolean verifyHeaderVal = true;
  /**
   * Chooses which of partitionSeqMap and partitionBArrayMap runWithException creates, and whether
   * each record goes to VerifyPollingOrderedKey or VerifyPollingUnorderedKey.
   */
  protected boolean keysInOrder = false;
  /**
   * Only read by the unordered check; in ordered mode a repeated sequence fails the strict
   * next-number rule anyway.
   */
  private boolean allowDuplicateKeys = false;
  protected boolean isTracingEnabled = false;
  private boolean printStats = true;
  /**
   * Any value other than kNone makes runWithException start a TedThread just before polling.
   */
  private TED_ACTION action;
  /**
   * True uses subscribe() by topic name, false uses assign() with the explicit partition list.
   */
  private boolean topicSubscription = false;
  private String groupId = null;
  /**
   * Last sequence number seen per partition in ordered mode, keyed by the stream and topic tokens
   * of the record key plus the partition; recreated at the start of each runWithException.
   */
  private Hashtable<PartitionInfo, Integer> partitionSeqMap;
  /**
   * Seen flags per partition, one per expected sequence number, for unordered mode; checked in
   * full by VerifyPollingEnd.
   */
  private Hashtable<PartitionInfo, boolean[]> partitionBArrayMap;
  /**
   * Cleared at the start of runWithException and set only after polling and key verification have
   * passed, before the commit and topic lifecycle checks.
   */
  protected boolean status;

  
  /**
   * Exits the JVM with status 1, so no caller continues after it, including runWithException when
   * the stream name is empty.
   */
  public static void usage() {
    System.err.println("Listener -path <stream-intialname> [-nstreams <num streams> " +
                       "-ntopics <num topics> -nslowtopics <num topics> " +
                       "-npart <numpartitions per topic> -nmsgs <num messages per topicfeed>]");
    System.exit(1);
  }
  
  /**
   * Parses command-line options over local defaults that differ from the field defaults, for
   * example keysInOrder starts true here.
   */
  public static void main(String[] args) throws Exception {

    String streamName = null;
    int numStreams = 2;
    int numTopics = 2;
    int numSlowTopics = 2;    
    int numPartitions = 4;
    int numExpectedMsgs = 1000;
    boolean verifyKeys = true;    
    boolean keysInOrder = true;
    boolean allowDuplicateKeys = false;
    boolean isTracingEnabled = false;
    TED_ACTION action = TED_ACTION.kNone;
    boolean topicSubscription = false;
    String groupId = null;
    int maxPartitionFetchSize = 65536;
    int maxFetchSize = 131072;
    int maxPollRecords = Integer.MAX_VALUE;
    
    // Every option takes exactly one value; a flag with nothing after it, or any unknown flag,
    // ends the process through usage.
    for (int i = 0; i < args.length; i++) {      
      if (args[i].equals("-path")) {
        if (++i >= args.length) {
          usage();
        }
        streamName = args[i];
      } else if (args[i].equals("-nstreams")) {
        if (++i >= args.length) {
          usage();
        }
        numStreams = Integer.parseInt(args[i]);
      } else if (args[i].equals("-ntopics")) {
        if (++i >= args.length) {
          usage();
        }
        numTopics = Integer.parseInt(args[i]);
      } else if (args[i].equals("-nslowtopics")) {
        if (++i >= args.length) {
          usage();
        }
        numSlowTopics = Integer.parseInt(args[i]);
      } else if (args[i].equals("-npart")) {
        if (++i >= args.length) {
          usage();
        }
        numPartitions = Integer.parseInt(args[i]);
      }
       else if (args[i].equals("-nmsgs")) {
        if (++i >= args.length) {
          usage();
        }
        numExpectedMsgs = Integer.parseInt(args[i]);
      } else if (args[i].equals("-verifykeys")) {
        if (++i >= args.length) {
          usage();
        }
        verifyKeys = Boolean.parseBoolean(args[i]);      
      } else if (args[i].equals("-keysinorder")) {
        if (++i >= args.length) {
          usage();
        }
        keysInOrder = Boolean.parseBoolean(args[i]);      
      } else if (args[i].equals("-debug")) {
        if (++i >= args.length) {
          usage();
        }
        isTracingEnabled = Boolean.parseBoolean(args[i]);      
      } else if (args[i].equals("-allowduplicates")) {
        if (++i >= args.length) {
          usage();
        }
        allowDuplicateKeys = Boolean.parseBoolean(args[i]);      
      } else if (args[i].equals("-tedaction")) {
        if (++i >= args.length) {
          usage();
        }
        // Unknown numeric codes fall back to kNone inside parseTedAction, so the run goes ahead
        // without a side action.
        action = TED_ACTION.parseTedAction(Integer.parseInt(args[i]));
        System.out.println("Setting tedaction to " + action);
      } else if (args[i].equals("-topicsubscr")) {
        if (++i >= args.length) {
          usage();
        }
        topicSubscription = Boolean.parseBoolean(args[i]);
      } else if (args[i].equals("-groupid")) {
        if (++i >= args.length) {
          usage();
        }
        groupId = args[i];
      } else if (args[i].equals("-maxpartitionfetchsize")) {
        if (++i >= args.length) {
          usage();
        }
        maxPartitionFetchSize = Integer.parseInt(args[i]);
      } else if (args[i].equals("-maxfetchsize")) {
        if (++i >= args.length) {
          usage();
        }
        maxFetchSize = Integer.parseInt(args[i]);
      } else if (args[i].equals("-maxpollrecords")) {
        if (++i >= args.length) {
          usage();
        }
        maxPollRecords = Integer.parseInt(args[i]);
      } else {
        usage();
      }
    }
    // The 17-argument constructor leaves header checks off; printStats is passed as true so the
    // throughput report is printed after polling.
    Listener lp = new Listener(streamName, numStreams, numTopics,
                               numSlowTopics, numPartitions,
                               numExpectedMsgs, verifyKeys, keysInOrder, allowDuplicateKeys,
                               isTracingEnabled, true, action,  topicSubscription,
                               groupId, maxPartitionFetchSize, maxFetchSize, maxPollRecords);
    // The test runs on its own thread and is joined; run only prints an IOException, so status is
    // the sole failure signal here.
    Thread lt = new Thread(lp);
    lt.start();
    lt.join();
    if (!lp.status) {
        System.out.println("Listener test failed.");
    }
  }

  //todo: add test names to each of the run*Test routines
  public static boolean runLGTest(String streamName, int numStreams, int numTopics,
                                  int numPartitions, boolean isTracingEnabled, String groupId) {
    // Checks partition sharing in one consumer group. One consumer subscribes before the topics
    // exist, then a second and a third join, partitions double, and one member leaves. After each
    // step every partition must be held exactly once and each member must hold a near-even share.
    // It returns false on the first failed count, true once all topics are deleted, recreated and
    // unsubscribed, and the finally block closes every consumer that was created.
    KafkaConsumer l1 = null;
    KafkaConsumer l2 = null;
    KafkaConsumer l3 = null;
    List<TopicPartition> partitions = new ArrayList<TopicPartition>();
    List<String> topicList = new ArrayList<String>();
    try {
      Admin madmin = null;
      Configuration conf = new Configuration();
      // If no admin client can be made the test returns false before any consumer exists.
      try {
        madmin = Streams.newAdmin(conf);
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
      // Only regular topics are created here; numSlowTopics is not a parameter of this test.
      int totalNumTopics = numTopics;
      for (int sIdx = 0; sIdx < numStreams; sIdx++) {
        for ( int i = 0; i < totalNumTopics; i++) {
          // Builds names such as "/s1:topic0" for base path "/s", stream 1, topic 0; the part
          // before the colon is the stream and the part after it the topic.
          String streamTopicName = streamName + sIdx + ":" +topicIntial + i;
          topicList.add(streamTopicName);
          for (int j = 0; j < numPartitions; j++) {
            partitions.add(new TopicPartition(streamTopicName, j));
          }
        }
      }
      Properties props = new Properties();
      props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      // These consumer settings are fixed: reading starts from the earliest offset and both fetch
      // limits are 65536 bytes, whatever the instance options say.
      props.put("auto.offset.reset", "earliest");
      props.put("max.partition.fetch.bytes", 65536);
      props.put("fetch.max.bytes", 65536);
      props.put("max.poll.records", Integer.MAX_VALUE);
      if (groupId != null) {
        props.put("group.id", groupId);
      }
      ByteArrayDeserializer keyD = new ByteArrayDeserializer();
      ByteArrayDeserializer valueD = new ByteArrayDeserializer();
      l1 = new KafkaConsumer(props, keyD, valueD);
      // One callback object is shared by every consumer, so its flags track the union of their
      // assignments; a partition moving between members must be revoked before it is assigned
      // again, or the assertion in Assigned fails.
      RebCb cb = new RebCb(partitions);
      cb.addConsumer(l1);
      // Subscribing before the topics exist means assignments reach the callback as each topic is
      // created, and WaitForAllSubscribed returns once the last one arrives.
      l1.subscribe(topicList, cb);
      System.out.println("Creating topics");
      for (String topic: topicList) {
        try {
          String[] tokens = topic.split(":");
          // Splits the name at the colon into stream path and topic; a failed create is only
          // printed, and the wait below then blocks until the partitions appear.
          madmin.createTopic(tokens[0], tokens[1], numPartitions);
        } catch (Exception e) {
          System.out.println("Topic create failed");
        }
      }

      System.out.println("Waiting for topic subscriptions");
      cb.WaitForAllSubscribed();

      Set<TopicPartition> subscribedl1 = l1.assignment();
      Set<String> subscribedTopicsl1 = l1.subscription();

      System.out.println("All subscribed: L1, partitions " + subscribedl1.size() + ", topics " + subscribedTopicsl1.size());

      // With 2 streams, 2 topics and 4 partitions the lone member must hold 16 partitions across 4
      // topics.
      if (subscribedl1.size() != (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("All subscribed through L1, expected " +
                           (numStreams * totalNumTopics * numPartitions) + " but got " + subscribedl1.size());
        return false;
      }
      if (subscribedTopicsl1.size() != (numStreams * totalNumTopics)) {
        System.out.println("All subscribed through L1, expected " +
                           numStreams * totalNumTopics + " but got " + subscribedTopicsl1.size());
        return false;
      }

      l2 = new KafkaConsumer(props, keyD, valueD);
      cb.addConsumer(l2);
      l2.subscribe(topicList, cb);
      // A new member forces a rebalance: WaitForRevoke blocks until some tracked partition has
      // been revoked, then WaitForAllSubscribed until both members together hold them all again.
      cb.WaitForRevoke();
      cb.WaitForAllSubscribed();

      subscribedl1 = l1.assignment();
      subscribedTopicsl1 = l1.subscription();
      Set<TopicPartition> subscribedl2 = l2.assignment();
      Set<String> subscribedTopicsl2 = l2.subscription();
      System.out.println("Two listeners: L1 (partitions " + subscribedl1.size() + ", topics " + subscribedTopicsl1.size() +
                         "), L2 (partitiosn " + subscribedl2.size() + ", topics " + subscribedTopicsl2.size() + ")");

      if ((subscribedl1.size() + subscribedl2.size()) !=
          (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("Expected total subscriptions " + numStreams * totalNumTopics * numPartitions +
                           " found:" + (subscribedl1.size() + subscribedl2.size()));
        return false;
      }

      // Each member reports its own topic subscription, so the union must name every topic once.
      Set<String> totalSubscription = new HashSet<String>();
      totalSubscription.addAll(subscribedTopicsl1);
      totalSubscription.addAll(subscribedTopicsl2);
      if (totalSubscription.size() != numStreams * totalNumTopics) {
        System.out.println("Expected total subscriptions " + numStreams * totalNumTopics +
                           " found:" + totalSubscription.size());
        return false;
      }

      // Each member must hold between half and half plus one of every topic's partitions; with 4
      // partitions and 4 topics that is between 2*4=8 and 3*4=12 of the 16.
      int maxPartitions = ((numPartitions/2)+1) * (numStreams * numTopics);
      int minPartitions = (numPartitions/2) * (numStreams * numTopics);
      if (subscribedl1.size() < minPartitions || subscribedl1.size() > maxPartitions ||
          subscribedl2.size() < minPartitions || subscribedl2.size() > maxPartitions) {
        System.out.println("l1 subscription size " + subscribedl1.size());
        System.out.println("l2 subscription size " + subscribedl2.size());
        return false;
      }

      // Doubles the partition count, for example 4 to 8; Reallocate runs before editTopic so that
      // assignments of the new partitions match a tracked entry and allSubscribed is cleared
      // before they arrive.
      numPartitions = numPartitions * 2;
      List<TopicPartition> newPartitions = new ArrayList<TopicPartition>();
      for (int sIdx = 0; sIdx < numStreams; sIdx++) {
        for ( int i = 0; i < totalNumTopics; i++) {
          String streamTopicName = streamName + sIdx + ":" +topicIntial + i;
          for (int j = 0; j < numPartitions; j++) {
            newPartitions.add(new TopicPartition(streamTopicName, j));
          }
        }
      }
      cb.Reallocate(newPartitions);
      for (String topic: topicList) {
        try {
          String[] tokens = topic.split(":");
          madmin.editTopic(tokens[0], tokens[1], numPartitions);
        } catch (Exception e) {
          System.out.println("Topic edit failed");
        }
      }
      // Blocks until the added partitions, such as 4 to 7 of each topic, have been assigned to
      // some member.
      cb.WaitForAllSubscribed();


      System.out.println("Checking subscriptions after partition change");
      subscribedl1 = l1.assignment();
      subscribedTopicsl1 = l1.subscription();
      subscribedl2 = l2.assignment();
      subscribedTopicsl2 = l2.subscription();
      System.out.println("Partition change: L1 (partitions " + subscribedl1.size() + ", topics " + subscribedTopicsl1.size() +
                         "), L2 (partitiosn " + subscribedl2.size() + ", topics " + subscribedTopicsl2.size() + ")");
      if ((subscribedl1.size() + subscribedl2.size()) !=
          (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("Expected total subscriptions " + (numStreams * totalNumTopics * numPartitions) +
                           " found:" + (subscribedl1.size() + subscribedl2.size()));
        return false;
      }

      totalSubscription.clear();
      totalSubscription.addAll(subscribedTopicsl1);
      totalSubscription.addAll(subscribedTopicsl2);
      if (totalSubscription.size() != numStreams * totalNumTopics) {
        System.out.println("Expected total subscriptions " + (numStreams * totalNumTopics) +
                           " found:" + totalSubscription.size());
        return false;
      }

      maxPartitions = ((numPartitions/2)+1) * (numStreams * totalNumTopics);
      minPartitions = (numPartitions/2) * (numStreams * totalNumTopics);
      if (subscribedl1.size() < minPartitions || subscribedl1.size() > maxPartitions ||
          subscribedl2.size() < minPartitions || subscribedl2.size() > maxPartitions) {
        System.out.println("l1 subscription size " + subscribedl1.size());
        System.out.println("l2 subscription size " + subscribedl2.size());
        return false;
      }

      l3 = new KafkaConsumer(props, keyD, valueD);
      cb.addConsumer(l3);
      l3.subscribe(topicList, cb);
      // The third member causes another revoke-then-assign round, after which the three must
      // together hold all partitions.
      cb.WaitForRevoke();
      cb.WaitForAllSubscribed();

      subscribedl1 = l1.assignment();
      subscribedl2 = l2.assignment();
      Set<TopicPartition> subscribedl3 = l3.assignment();

      subscribedTopicsl1 = l1.subscription();
      subscribedTopicsl2 = l2.subscription();
      Set<String> subscribedTopicsl3 = l3.subscription();
      System.out.println("New listener L3 added: L1 (partitions " + subscribedl1.size() + ", topics " + subscribedTopicsl1.size() +
                         "), L2 (partitiosn " + subscribedl2.size() + ", topics " + subscribedTopicsl2.size() + "), L3 (partitions " + subscribedl3.size() + ", topics " + subscribedTopicsl3.size() + ")");
      if ((subscribedl1.size() + subscribedl2.size() + subscribedl3.size()) !=
          (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("Expected total subscriptions " + (numStreams * totalNumTopics * numPartitions) +
                           " found:" + (subscribedl1.size() + subscribedl2.size() + subscribedl3.size()));
        return false;
      }

      totalSubscription.clear();
      totalSubscription.addAll(subscribedTopicsl1);
      totalSubscription.addAll(subscribedTopicsl2);
      totalSubscription.addAll(subscribedTopicsl3);
      if (totalSubscription.size() != numStreams * totalNumTopics) {
        System.out.println("Expected total subscriptions " + (numStreams * totalNumTopics) +
                           " found:" + totalSubscription.size());
        return false;
      }

      // With three members the share is a third: 8 partitions per topic gives 8/3=2, so with 4
      // topics each member must hold between 8 and 12 of the 32.
      maxPartitions = ((numPartitions/3)+1) * (numStreams * totalNumTopics);
      minPartitions = (numPartitions/3) * (numStreams * totalNumTopics);
      if (subscribedl1.size() < minPartitions || subscribedl1.size() > maxPartitions ||
          subscribedl2.size() < minPartitions || subscribedl2.size() > maxPartitions ||
          subscribedl3.size() < minPartitions || subscribedl3.size() > maxPartitions) {
        System.out.println("l1 subscription size " + subscribedl1.size());
        System.out.println("l2 subscription size " + subscribedl2.size());
        System.out.println("l3 subscription size " + subscribedl3.size());
        return false;
      }

      // After l2 leaves, its partitions are revoked and taken over by l1 and l3, so only those two
      // count toward the total; l2's subscription is still merged into the topic union below.
      l2.unsubscribe();
      cb.WaitForRevoke();
      cb.WaitForAllSubscribed();

      subscribedl1 = l1.assignment();
      subscribedl2 = l2.assignment();
      subscribedl3 = l3.assignment();
      subscribedTopicsl1 = l1.subscription();
      subscribedTopicsl2 = l2.subscription();
      subscribedTopicsl3 = l3.subscription();
      System.out.println("L2 unsubscribed: L1 (partitions " + subscribedl1.size() + ", topics " + subscribedTopicsl1.size() +
                         "), L2 (partitiosn " + subscribedl2.size() + ", topics " + subscribedTopicsl2.size() + "), L3 (partitions " + subscribedl3.size() + ", topics " + subscribedTopicsl3.size() + ")");
      if ((subscribedl1.size() + subscribedl3.size()) !=
          (numStreams * totalNumTopics * numPartitions)) {
        System.out.println("Expected total subscriptions " + (numStreams * totalNumTopics * numPartitions) +
                           " found:" + (subscribedl1.size() + subscribedl3.size()));
        return false;
      }

      totalSubscription.clear();
      totalSubscription.addAll(subscribedTopicsl1);
      totalSubscription.addAll(subscribedTopicsl2);
      totalSubscription.addAll(subscribedTopicsl3);
      if (totalSubscription.size() != numStreams * totalNumTopics) {
        System.out.println("Expected total subscriptions " + (numStreams * totalNumTopics) +
                           " found:" + totalSubscription.size());
        return false;
      }

      // The share bound returns to halves, now of the doubled partition count.
      maxPartitions = ((numPartitions/2)+1) * (numStreams * totalNumTopics);
      minPartitions = (numPartitions/2) * (numStreams * totalNumTopics);
      if (subscribedl1.size() < minPartitions || subscribedl1.size() > maxPartitions ||
          subscribedl3.size() < minPartitions || subscribedl3.size() > maxPartitions) {
        System.out.println("l1 subscription size " + subscribedl1.size());
        System.out.println("l2 subscription size " + subscribedl3.size());
        return false;
      }

      System.out.println("Delete all the topics and make sure all the partitions get unsubscribed");
      for (String topic: topicList) {
        try {
          String[] tokens = topic.split(":");
          madmin.deleteTopic(tokens[0], tokens[1]);
        } catch (Exception e) {
          System.out.println("Topic delete failed");
        }
      }

      // Deleting every topic must take every tracked partition away from all members before the
      // topics are recreated.
      cb.WaitForAllUnsubscribed();

      System.out.println("Recreating all topics");
      for (String topic: topicList) {
        try {
          String[] tokens = topic.split(":");
          // Recreates with the doubled count, which matches the partition list passed to
          // Reallocate, so WaitForAllSubscribed can complete.
          madmin.createTopic(tokens[0], tokens[1], numPartitions);
        } catch (Exception e) {
          System.out.println("Topic recreate failed");
        }
      }
      System.out.println("Waiting for all subscriptions to come back");
      cb.WaitForAllSubscribed();

      System.out.println("Unsubscribing all");
      l1.unsubscribe();
      l3.unsubscribe();
      // Waits for the callbacks to report that no tracked partition is still assigned after both
      // remaining members leave.
      cb.WaitForAllUnsubscribed();
    } finally {
      // Runs on every path, including each return false, closing whichever consumers were created.
      if (l1 != null) l1.close();
      if (l2 != null) l2.close();
      if (l3 != null) l3.close();
    }
    return true;
  }

  /**
   * Runs the full test on the calling thread with custom fetch and poll limits, header checks on,
   * stats printing off and keys verified in order; an IOException from any check propagates,
   * otherwise status is returned.
   */
  public static boolean runTestWithPollOptions(String streamName, int numStreams, int numTopics,
                                 int numSlowTopics, int numPartitions,
                                 int numExpectedMsgs, int maxPartitionFetchSize, int maxFetchSize,
                                 int maxPollRecords) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions,
                               numExpectedMsgs, true, true, false, false, false, TED_ACTION.kNone,
                                false, null, maxPartitionFetchSize, maxFetchSize, maxPollRecords, true, true);
    lp.runWithException();
    return lp.status;
  }
  
  /**
   * Same run with the default limits of 65536 bytes per partition, 131072 bytes per fetch and no
   * poll record cap, and no consumer group.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics, int numSlowTopics,
                                 int numPartitions, int numExpectedMsgs) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions,
                               numExpectedMsgs, true, true, false, false, false, TED_ACTION.kNone,
                                false, null, 65536, 131072, Integer.MAX_VALUE, true, true);
    lp.runWithException();
    return lp.status;
  }

  /**
   * Uses lgGrp as group id, which also enables committing through the group and the cursor check
   * after polling.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics, int numSlowTopics,
                                 int numPartitions, int numExpectedMsgs, String lgGrp) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics, numSlowTopics, numPartitions,
                               numExpectedMsgs, true, true, false, false, false,
                                TED_ACTION.kNone, false, lgGrp, 65536, 131072, Integer.MAX_VALUE, true, true);
    lp.runWithException();
    return lp.status;
  }

  /**
   * Runs with a side action that TedThread performs during polling.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics, int numSlowTopics,
                                int numPartitions, int numExpectedMsgs, TED_ACTION action) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics,
                               numSlowTopics, numPartitions,
                               numExpectedMsgs, true, true, false, false, false, action, false, null,
                                65536, 131072, Integer.MAX_VALUE, true, true);
    lp.runWithException();
    return lp.status;
  }

  /**
   * Lets the caller choose subscribe or assign, ordered or unordered keys, and the group.
   */
  public static boolean runTest(String streamName, int numStreams, int numTopics, int numSlowTopics,
                                int numPartitions, int numExpectedMsgs, boolean topicSubscription, boolean keysInOrder, String groupId) throws IOException {
    Listener lp = new Listener(streamName, numStreams, numTopics,
                               numSlowTopics, numPartitions, numExpectedMsgs,
                               true, keysInOrder, false, false, false, TED_ACTION.kNone,
                               topicSubscription, groupId, 65536, 131072, Integer.MAX_VALUE, true, true);
    lp.runWithException();
    return lp.status;
  }

  /**
   * Stores every option and creates the admin client used for topic, stream and cursor calls.
   */
  public Listener(String streamName, int numStreams, int numTopics,
                  int numSlowTopics, int numPartitions, int numExpectedMsgs,
                  boolean verifyKeys, boolean keysInOrder, boolean allowDuplicateKeys,
                  boolean isTracingEnabled, boolean printStats, TED_ACTION action,
                  boolean topicSubscription, String groupId, int maxPartitionFetchSize,
                  int maxFetchSize, int maxPollRecords, boolean verifyHdrKey, boolean verifyHdrVal) {
    this.streamName = streamName;
    this.numStreams = numStreams;
    this.numTopics = numTopics;
    this.numSlowTopics = numSlowTopics;
    this.numPartitions = numPartitions;
    this.numExpectedMsgs = numExpectedMsgs;
    this.verifyKeys = verifyKeys;
    this.keysInOrder = keysInOrder;
    this.allowDuplicateKeys = allowDuplicateKeys;
    this.isTracingEnabled = isTracingEnabled;
    this.printStats = printStats;
    this.action = action;
    this.topicSubscription = topicSubscription;
    this.groupId = groupId;
    this.maxPartitionFetchSize = maxPartitionFetchSize;
    this.maxFetchSize = maxFetchSize;
    this.maxPollRecords = maxPollRecords;
    this.verifyHeaderKey = verifyHdrKey;
    this.verifyHeaderVal = verifyHdrVal;
    // Boolean.parseBoolean gives true only for "true" in any case, so any other value or an unset
    // property keeps the header flags as passed.
    if (Boolean.parseBoolean(System.getProperty("DISABLE_V10_TESTS"))) {
      this.verifyHeaderKey = false;
      this.verifyHeaderVal = false;
    }

    conf = new Configuration();
    try {
      // A failure is only printed, leaving madmin null, so later admin calls then throw.
      madmin = Streams.newAdmin(conf);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Listener(String streamName, int numStreams, int numTopics,
                  int numSlowTopics, int numPartitions, int numExpectedMsgs,
                  boolean verifyKeys, boolean keysInOrder, boolean allowDuplicateKeys,
                  boolean isTracingEnabled, boolean printStats, TED_ACTION action,
                  boolean topicSubscription, String groupId, int maxPartitionFetchSize,
                  int maxFetchSize, int maxPollRecords) {
    // Delegates with both header checks off.
    this(streamName, numStreams, numTopics,
                  numSlowTopics, numPartitions, numExpectedMsgs,
                  verifyKeys, keysInOrder, allowDuplicateKeys,
                  isTracingEnabled, printStats, action,
                  topicSubscription, groupId, maxPartitionFetchSize,
                  maxFetchSize, maxPollRecords, false, false);
  }
  
  /**
   * Thread entry point: runs the test and prints an IOException instead of rethrowing it, so
   * callers read status afterwards.
   */
  @Override
  public void run() {
    try {
      runWithException();
    } catch (IOException e) {
      System.out.println(e);
    }
  }

  /**
   * Builds the partition list, opens one consumer, polls every partition from the start, verifies
   * each record, then checks commit and seek positions, cursors and assignment changes across
   * delete and recreate. An IOException marks any failed check, and the finally block closes the
   * consumer and waits for the side-action thread.
   */
  public void runWithException() throws IOException {
    KafkaConsumer listener = null;
    List<TopicPartition> partitions = new ArrayList<TopicPartition>();
    List<String> topicList = new ArrayList<String>();
    Thread tt = null;
    try {
      int pollsWithMissingMsgs = 0;

      status = false;
      // usage exits the JVM, so an empty stream name ends the process rather than failing this
      // test.
      if ((streamName == null) || (streamName.length() == 0)) {
        System.err.println("stream name cannot be empty.");
        usage();
      }

      // Only the map for the chosen mode is created; the verifier for the other mode would find
      // its map null.
      if (keysInOrder) {
        partitionSeqMap = new Hashtable<PartitionInfo, Integer>();
      } else {
        partitionBArrayMap = new Hashtable<PartitionInfo, boolean[]>();
      }
      // The list is ordered by stream, then topic, then partition, so partition j of topic i in
      // stream s sits at s*totalNumTopics*numPartitions + i*numPartitions + j; the cursor check
      // relies on this.
      int totalNumTopics = (numTopics + numSlowTopics);
      for (int sIdx = 0; sIdx < numStreams; sIdx++) {
        for ( int i = 0; i < totalNumTopics; i++) {
          String streamTopicName = streamName + sIdx + ":" +topicIntial + i;
          topicList.add(streamTopicName);
          for (int j = 0; j < numPartitions; j++) {
            partitions.add(new TopicPartition(streamTopicName, j));
            if (isTracingEnabled) {
              System.out.println("Creating a subscription for " + streamTopicName +
                                 " feed:" + j);
            }
          }
        }
      }
      Properties props = new Properties();
      Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
      props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
      props.put("max.partition.fetch.bytes", maxPartitionFetchSize);
      props.put("fetch.max.bytes", maxFetchSize);
      props.put("max.poll.records", maxPollRecords);
      // Sets the config whose key getMetadataMaxAge returns to 100.
      props.put(cdef.getMetadataMaxAge(), 100);
      if (groupId != null) {
        props.put("group.id", groupId);
      }       
      ByteArrayDeserializer keyD = new ByteArrayDeserializer();
      ByteArrayDeserializer valueD = new ByteArrayDeserializer();
      listener = new KafkaConsumer(props, keyD, valueD);
      RebCb cb = new RebCb(partitions);
      cb.addConsumer(listener);
      // With a group the rebalance callback is passed and the call blocks until every partition is
      // assigned; without one no callback is used and the assignment is checked at once.
      if (topicSubscription) {
        if (groupId != null) {
          listener.subscribe(topicList, cb);
          cb.WaitForAllSubscribed();
        } else {
          listener.subscribe(topicList);
        }
        Set<String> subscribedTopics = listener.subscription();
        System.out.println("Using subscribe() api, got " + subscribedTopics.size() +
                           " from subscription()");
        if (subscribedTopics.size() != (numStreams * (totalNumTopics))) {
          throw new IOException("Subscription failed. Expected:" +
                                (numStreams * totalNumTopics) + " found:" +
                                subscribedTopics.size());
        }
      } else {
        // Assigning the same list twice must leave the same assignment; subscription() must stay
        // empty because assign() does not subscribe by topic.
        listener.assign(partitions);
        listener.assign(partitions);
        Set<String> subscribedTopics = listener.subscription();
        System.out.println("Using assign() api, got " + subscribedTopics.size() + " from subscription()");
        if (!(subscribedTopics.isEmpty())) {
          throw new IOException("Subscription failed.  Should not have topic subscription when using assign() api");
        }
      }
      Set<TopicPartition> subscribed = listener.assignment();

      // Both paths must end with every partition of every stream and topic assigned, for example
      // 2*4*4=32 with 2 streams, 2 regular plus 2 slow topics and 4 partitions.
      if (subscribed.size() != (numStreams * (totalNumTopics) *
                                numPartitions)) {
        throw new IOException("Subscription failed. Expected:" +
                              (numStreams * totalNumTopics * numPartitions) +
                              " found:" + subscribed.size());
      }
      System.out.println("Subscription successful:" + subscribed.size());
      // Each partition is moved to its first offset so the run reads every message, whatever
      // positions the group had committed before.
      for (TopicPartition p: subscribed) {
        long position = listener.position(p);
        if (isTracingEnabled) {
          System.out.println("Subscribed to " + p.topic() + " partition:" + p.partition() + " position:" + position + "(" + numExpectedMsgs + ")");
        }
        listener.seekToBeginning(List.of(p));
      }

      PerfStats stats = new PerfStats();

      if (action != TED_ACTION.kNone) {
        TedThread ttp = new TedThread(action, this);
        tt = new Thread(ttp);
        tt.start();
      }

      // Each poll waits up to 1000 ms, and a poll with records resets the counter, so counts 5, 0,
      // 3, 0, 0 stop the loop after the fifth poll.
      do {
        if (isTracingEnabled) {
          System.out.println("pollsWithMissingMsgs " + pollsWithMissingMsgs);
        }
        ConsumerRecords<byte[], byte[]> recs = 
            (ConsumerRecords<byte[], byte[]>) listener.poll(1000);
        if (recs.count() == 0) {
          pollsWithMissingMsgs += 1;
        } else {
          pollsWithMissingMsgs = 0;
        }
        VerifyAndAddStats(recs, stats);
      } while (pollsWithMissingMsgs < 2);

      // Checks that every partition delivered all its sequence numbers, which per-record checks
      // cannot see.
      if (verifyKeys) {
        VerifyPollingEnd();
      }
      if (printStats) {
        stats.printReport();
      }
      status = true;
      System.out.println("committing offsets");
      // Commits the current position of every assigned partition, which the position checks below
      // compare against.
      listener.commitSync();
      System.out.println("returning from commit offset");

      // Cursors are compared only with a group and fewer than 10 topics per stream; madmin is cast
      // to MarlinAdminImpl for listCursors.
      if (groupId != null && totalNumTopics < 10) {
         System.out.println("verifying list cursors");
         for (int sIdx = 0; sIdx < numStreams; sIdx++) {
            for ( int i = 0; i < totalNumTopics; i++) {
                MarlinAdminImpl admin = (MarlinAdminImpl) madmin;
                // Asks for one stream, group and topic with -1 as the last argument, and expects
                // one cursor per partition.
                List<CursorInfo> ci = admin.listCursors(streamName+sIdx, groupId, topicIntial+i, -1);
                if (ci.size() != numPartitions) {
                    throw new IOException("Expected " + numPartitions + " cursorInfo structure returned " + ci.size());
                }
                for (CursorInfo c: ci) {
                    // feedId picks the partition within the topic; for stream 1, topic 2, feed 3,
                    // 4 topics and 4 partitions the index is 16+8+3=27.
                    TopicPartition p = partitions.get(sIdx*totalNumTopics*numPartitions+(i*numPartitions)+c.feedId());
                    long committedOffset = listener.committed(p).offset();
                    if (committedOffset != c.cursor()) {
                        throw new IOException("read offset from disk:" + c.cursor() + " queryied:" + committedOffset);
                    }
                }
            }
         }
        System.out.println("verifying list cursors done");
      }

      // committed[i] belongs to the i-th partition of subscribed; both loops below walk the same
      // set object, so the index refers to the same partition in each.
      long committed[] = new long[subscribed.size()];

      int i = 0;
      for (TopicPartition p: subscribed) {
        committed[i] = listener.committed(p).offset();
        long position = listener.position(p);
        // Just after commitSync each partition's position must equal its committed offset.
        if (position != committed[i]) {
          System.out.println("Postion is :" + position + " committed:" +
                             committed[i]);
          throw new IOException("position is not what was expected");
        }
        listener.seekToBeginning(List.of(p));
        // The topics are new, so seeking to the beginning must give position 0.
        if (listener.position(p) != 0) {
          throw new IOException("seekToBeginning failed");
        }
        i++;
      }

      // Seeks every partition to its end, which must not be below the offset committed after
      // polling.
      listener.seekToEnd(partitions);
      i = 0;
      for (TopicPartition p: subscribed) {
        long position = listener.position(p);
        if (position < committed[i++]) {
          System.out.println("Postion after seekToEnd is :" + position +
                             " committed:" + committed[i - 1]);
          throw new IOException("position is not what was expected, after seekToEnd");
        }
      }

      for (String topic: topicList) {
        String[] tokens = topic.split(":");
        madmin.deleteTopic(tokens[0], tokens[1]);
      }
      // Gives deletion up to five 150 ms pauses, about 750 ms, to empty the assignment, stopping
      // early once it is empty.
      for (int sleepMaxTries = 5; sleepMaxTries > 0;
           sleepMaxTries--) {
        try {
          Thread.sleep(150);
        } catch (Exception e) {
          // don't care
        }
        subscribed = listener.assignment();
        if (subscribed.size() == 0) {
          break;
        }
      }

      subscribed = listener.assignment();
      if (subscribed.size() != 0) {
        throw new IOException("Found subscription after topic delete");
      }

      // Recreating with the same partition count must bring back the full assignment within the
      // same retry window.
      for (String topic: topicList) {
        String[] tokens = topic.split(":");
        madmin.createTopic(tokens[0], tokens[1], numPartitions);
      }
      for (int sleepMaxTries = 5; sleepMaxTries > 0;  sleepMaxTries--) {
        try {
          Thread.sleep(150);
        } catch (Exception e) {
          // don't care
        }
        subscribed = listener.assignment();
        if (subscribed.size() == (numStreams * (totalNumTopics) *
                                  numPartitions)) {
          break;
        }
      }

      subscribed = listener.assignment();
      if (subscribed.size() != (numStreams * (totalNumTopics) *
                                numPartitions)) {
        throw new IOException("Found subscription after topic delete");
      }

      // A recreated topic must carry no cursor: a null committed result leaves c at 0 and passes,
      // any nonzero offset fails, and a KafkaException from the lookup is ignored.
      for (TopicPartition p: subscribed) {
        try {
          OffsetAndMetadata offset = listener.committed(p);
          long c = 0;
          if (offset != null) {
            c = listener.committed(p).offset();
          }
          if (c != 0) {
            throw new IOException("Cursor found for a recreated topic");
          }
        } catch (KafkaException e) {
          // don't care
        }
      }
      // Deletes again; with group subscription the callback must then see every tracked partition
      // revoked.
      for (String topic: topicList) {
        String[] tokens = topic.split(":");
        madmin.deleteTopic(tokens[0], tokens[1]);
      }

      if (topicSubscription && groupId != null) {
        cb.WaitForAllUnsubscribed();
      }

      // Recreates with half the partitions; with 4 the assignment must settle at 2 per topic, and
      // with an odd count such as 5 integer division also gives 2.
      for (String topic: topicList) {
        String[] tokens = topic.split(":");
        madmin.createTopic(tokens[0], tokens[1], numPartitions/2);
      }
      try {
        for (int sleepMaxTries = 5; sleepMaxTries > 0;  sleepMaxTries--) {
          try {
            Thread.sleep(150);
          } catch (Exception e) {
            // don't care
          }
          subscribed = listener.assignment();
          if (subscribed.size() == (numStreams * (totalNumTopics) *
                                    (numPartitions/2))) {
            break;
          }
        }
      } catch (Exception e) {
        //ignore
      }
      subscribed = listener.assignment();
      if (subscribed.size() != (numStreams * (totalNumTopics) *
                                (numPartitions/2))) {
        throw new IOException("Found " + subscribed.size() +
                              " subscription after topic delete Expected:" +
                              (numStreams * (totalNumTopics) * (numPartitions/2)));
      }
      System.out.println("Unsubscribing");
      // With group subscription the revokes are awaited through the callback; with manual
      // assignment the assignment must be empty as soon as unsubscribe returns.
      if (topicSubscription) {
        listener.unsubscribe();
        if (groupId != null) {
          cb.WaitForAllUnsubscribed();
        }
      } else {
        listener.unsubscribe();
        Set<TopicPartition> subscribedEnd = listener.assignment();
        if (subscribedEnd.size() != 0) {
          throw new IOException("Unsubscribe failed");
        }
      }


      System.out.println("The test completed successfully");
    } finally {
      // The consumer is closed before the side-action thread is joined, so that thread never
      // outlives the test.
      if (listener != null)  {
        listener.close();
      }
      try {
        if (tt != null) {
          tt.join();
        }
      }catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Deletes only the stream with index 0; a failure is printed so polling carries on and the test
   * sees the effect.
   */
  public void DeleteStream(){
    try{
      madmin.deleteStream(streamName+0);
    } catch (Exception e ){
      e.printStackTrace();
    }
  }

  /**
   * Changes stream 0 in two edits, each with a fresh descriptor: first the consume permission
   * expression, then the admin one; exceptions are printed and ignored.
   */
  public void ChangePerm(){
    try{
      StreamDescriptor sdesc = Streams.newStreamDescriptor();
      System.out.println("Change listen perms for " + streamName + 0);
      sdesc.setConsumePerms("u:0 | g:0");
      madmin.editStream(streamName+0, sdesc);
      sdesc = Streams.newStreamDescriptor();
      System.out.println("Change admin perms for " + streamName + 0);
      sdesc.setAdminPerms("u:0 | g:0");
      madmin.editStream(streamName+0, sdesc);
    } catch (Exception e ){
      e.printStackTrace();
    }
  }


  /**
   * Checks one poll's result against the poll and fetch limits, verifies every record, and adds
   * the poll's bytes and record count to stats.
   */
  private void VerifyAndAddStats(ConsumerRecords<byte[], byte[]> recs, PerfStats stats) throws IOException {
    Iterator<ConsumerRecord<byte[], byte[]>> iter = recs.iterator();
    long numBytes = 0;
    long recSize = 0;
    Hashtable<PartitionInfo,Long> partitionMsgBytesMap = null;
    Hashtable<PartitionInfo,Long> partitionMsgsMap = null;
    int recsCount = recs.count();

    // A poll may return at most maxPollRecords records unless the limit is Integer.MAX_VALUE.
    if (maxPollRecords != Integer.MAX_VALUE && recsCount > maxPollRecords) {
        System.out.println("Total records returned by poll " +
                            recsCount + " is greater than " + maxPollRecords);
        throw new IOException("Total records returned by poll " +
                             recsCount + " is greater than " + maxPollRecords);
    }

    // The per-partition totals hold only this poll's records and are filled only when keys are
    // verified, so the fetch-size checks run only in that case.
    if (verifyKeys) {
        partitionMsgBytesMap = new Hashtable<PartitionInfo,Long>();
        partitionMsgsMap = new Hashtable<PartitionInfo,Long>();
    }

    while (iter.hasNext()) {
      ConsumerRecord<byte[], byte[]> rec = iter.next();
      numBytes = getBytesAndVerify(numBytes, partitionMsgBytesMap, partitionMsgsMap, rec);
    }
    
    if (verifyKeys) {
        Long totalSize = 0L;
        for (PartitionInfo key: partitionMsgBytesMap.keySet()) {
            Long size = partitionMsgBytesMap.get(key);
            Long numMsgs = partitionMsgsMap.get(key);
            totalSize = totalSize + size;
            // A partition is checked only when it returned more than one message, since a lone
            // record may exceed the limit; three records totalling 70000 bytes against 65536 fail.
            if (numMsgs > 1 && size > maxPartitionFetchSize) {
                System.out.println("Total partition msgbytes fetched " + size +
                           " is greater than " + maxPartitionFetchSize);
                 throw new IOException("Total partition msgbytes fetched " + size +
                           " is greater than " + maxPartitionFetchSize);
            }
        }

        // The poll total is key plus value bytes of all records, headers excluded, and is checked
        // only when the poll returned more than one record.
        if (recsCount > 1 && totalSize > maxFetchSize) {
            System.out.println("Total msgbytes fetched " + totalSize +
                           " is greater than " + maxFetchSize);
            throw new IOException("Total msgbytes fetched " + totalSize +
                           " is greater than " + maxFetchSize);
        }
    }

    // numBytes here includes the header bytes that getHeadersSize reports.
    stats.report(numBytes, recs.count()); 
  }

  /**
   * Counts header bytes as zero unless a subclass overrides it.
   */
  protected long getHeadersSize(ConsumerRecord<byte[], byte[]> rec) throws IOException {
      return 0;
  }

  /**
   * Checks one record and returns the running byte total: key, value and, through getHeadersSize,
   * header bytes. recSize also goes into the per-partition fetch checks.
   */
  private long getBytesAndVerify(long numBytes, Hashtable<PartitionInfo,Long> partitionMsgBytesMap,
                  Hashtable<PartitionInfo,Long> partitionMsgsMap, ConsumerRecord<byte[], byte[]> rec) throws IOException {
     if (isTracingEnabled) {
        System.out.println(rec);
      }

      byte[] key = null;
      byte[] value = null;
      try {
        // Any exception from reading the key or value is turned into an IOException; both must be
        // non-null, since their lengths are read next.
        key = rec.key();
        value = rec.value();
      } catch (Exception e) {
          throw new IOException("ConsumerRecord Exception");
      }
        
      long recSize = key.length + value.length;
      numBytes += recSize + getHeadersSize(rec);

      if (verifyKeys) {
        // Keys must have four colon-separated parts: stream, topic, partition and sequence; a
        // non-numeric partition or sequence throws NumberFormatException rather than IOException.
        String keyStr = new String(key, "UTF-8");
        String[] tokens = keyStr.split(":");
        if (tokens.length != 4) {
          throw new IOException("Key " + keyStr + " not of correct format");
        }
        int partition = Integer.parseInt(tokens[2]);
        int seq = Integer.parseInt(tokens[3]);
        if (isTracingEnabled) {
          System.out.println("Key " + keyStr + " ntokens " + tokens.length);
        }

        // The stream token must be the base path plus one digit below numStreams: with base "/s"
        // and 2 streams, "/s1" passes, while "/s2" and "/s10" fail.
        if ((tokens[0].length() != streamName.length() + 1) ||
             (!tokens[0].startsWith(streamName)) ||
             (Integer.parseInt(tokens[0].substring(streamName.length())) >= numStreams)) {
          throw new IOException("StreamName in key " + tokens[0]
                                + " didnot match intial " + streamName +
                                " and numstreams " + numStreams);
        }
        String recTopic = rec.topic();
        String[] recTopicTokens = recTopic.split(":");

        // The record's own topic name must have exactly one colon, and the part after it must
        // equal the key's topic token.
        if ((recTopicTokens.length != 2) || (!tokens[1].equals(recTopicTokens[1]))) {
          throw new IOException("Topic in key " + tokens[1]
                                + " mismatched. Expected " + recTopicTokens[1]);
        }

        if (partition != rec.partition()) {
          throw new IOException("Partition in key " + partition
                                + " mismatched. Expected " + rec.partition());
        }
        if (keysInOrder) {
            VerifyPollingOrderedKey(tokens[0], tokens[1], partition, seq);
        } else {
            VerifyPollingUnorderedKey(tokens[0], tokens[1], partition, seq);
        }

        // Totals per partition are keyed by the key's tokens, which the checks above have matched
        // to the record.
        AddPerPartitonRecs(partitionMsgBytesMap, partitionMsgsMap, tokens[0], tokens[1], partition, recSize);
      }
      // Runs for every record, whether or not keys are verified.
      verifyHeaders(rec);

     return (numBytes);
  }

  /**
   * Does nothing here; subclasses can override it to check record headers.
   */
  protected void verifyHeaders(ConsumerRecord<byte[], byte[]> rec) throws IOException {
      return;
  }

  /**
   * A partition's first sequence must be 0 and each next one exactly the previous plus one; if 41
   * was stored, only 42 passes, and the new value replaces it.
   */
  protected void VerifyPollingOrderedKey(String stName, String tpName, int partition, int seq) throws IOException {
     PartitionInfo pinfo = new PartitionInfo(stName, tpName, partition);
     Integer mappedSeq = partitionSeqMap.get(pinfo);
     int expSeq = 0;
     if (mappedSeq != null) {
        expSeq = mappedSeq + 1;
     }
     if (seq != expSeq) {
        throw new IOException("Current Seq " + seq +
          " for Stream " + stName +
          " Topic " + tpName +
          " partition " + partition +
          " mismatched. Expected " + expSeq);
     }
     partitionSeqMap.put(pinfo, seq);
  }

  /**
   * Adds one record's key-plus-value bytes and a count of one to this poll's totals for its
   * partition, starting both from zero on first sight.
   */
  protected void AddPerPartitonRecs(Hashtable<PartitionInfo,Long> pMap, Hashtable<PartitionInfo,Long> pMsgMap, String stName, String tpName, int partition, long recSize) {
     PartitionInfo pinfo = new PartitionInfo(stName, tpName, partition);
     Long oldSize = pMap.get(pinfo);
     long updatedSize = recSize;
     if (oldSize != null) {
        updatedSize += oldSize;
     }
     pMap.put(pinfo, updatedSize);

     Long oldNum = pMsgMap.get(pinfo);
     long updatedNum = 1;
     if (oldNum != null) {
        updatedNum += oldNum;
     }
     pMsgMap.put(pinfo, updatedNum); 
  }

  /**
   * The flag array is made on a partition's first record; a sequence at or above numExpectedMsgs
   * throws ArrayIndexOutOfBoundsException, and a repeat fails unless duplicates are allowed.
   */
  protected void VerifyPollingUnorderedKey(String stName, String tpName, int partition, int seq) throws IOException {
     PartitionInfo pinfo = new PartitionInfo(stName, tpName, partition);
     boolean[] bitArray = partitionBArrayMap.get(pinfo);
     if (bitArray == null) {
        bitArray = new boolean[numExpectedMsgs];
        partitionBArrayMap.put(pinfo, bitArray);
     }
     if (bitArray[seq] && !allowDuplicateKeys) {
        throw new IOException("Duplicate key for Stream " + stName +
          " Topic " + tpName +
          " partition " + partition + ". seq is " + seq);
     }
     bitArray[seq] = true;
  }

  /**
   * Topic indexes below numTopics are the regular topics. The slow topics after them expect one
   * message per started thousand, as the producer sends them, so 1000 becomes 1 and 1500 becomes
   * 2. The name must be the topic prefix followed by a number.
   */
  private int NumExpectedMsgs(String topicName){
    if (Integer.parseInt(topicName.substring(topicIntial.length())) < numTopics){
      return numExpectedMsgs;
    }
    return (numExpectedMsgs + 999)/1000;
  }

  /**
   * Runs after polling ends: every partition must have appeared at least once, and each must have
   * delivered every sequence number it was expected to.
   */
  private void VerifyPollingEnd() throws IOException {
    int totalNumTopics = (numTopics + numSlowTopics);
    int totalPartitions = numStreams * totalNumTopics * numPartitions;
     if (keysInOrder) {
        // The map holds one entry per partition that delivered a record, so its size equals the
        // partition count only if none was silent.
        if (partitionSeqMap.size() != totalPartitions) {
           throw new IOException("Total entries in hashmap " +  partitionSeqMap.size() + ", expected " + totalPartitions);
        }
        Set<Map.Entry<PartitionInfo,Integer>> set = partitionSeqMap.entrySet();
        for (Map.Entry<PartitionInfo,Integer> entry: set) {
          // A slow topic with 1000 expected messages expects 1, so its last sequence must be 0; a
          // regular topic with 1000 must end at 999.
          int lastExpectedSeq = NumExpectedMsgs(entry.getKey().topicName()) - 1;
          if (entry.getValue() != lastExpectedSeq) {
            throw new IOException(
              entry.getKey() + ", Last seq received " + entry.getValue() +
              ", expected " + lastExpectedSeq);
          }
        }
     } else {
        if (partitionBArrayMap.size() != totalPartitions) {
           throw new IOException("Total entries in hashmap " +  partitionBArrayMap.size() + ", expected " + totalPartitions);
        }
        Set<Map.Entry<PartitionInfo,boolean[]>> set = partitionBArrayMap.entrySet();
        for (Map.Entry<PartitionInfo,boolean[]> entry: set) {
           boolean[] barray = entry.getValue();
           // Only the first expected flags are checked; for a slow topic that is 1 of the
           // numExpectedMsgs slots.
           for (int i = 0; i < NumExpectedMsgs(entry.getKey().topicName()); i++) {
              if (barray[i] == false) {
                 throw new IOException("Message with seq " + i + " missing");
              }
           }
        }
     }
  }

  /**
   * Rebalance callback that keeps one flag per tracked partition. allSubscribed becomes true only
   * when every flag is set, and allUnsubscribed only when none is. The Wait methods block on this
   * object's monitor until the callbacks change those flags and call notifyAll. Partitions not in
   * the tracked list are ignored.
   */
  private static final class RebCb implements ConsumerRebalanceListener {
    List<TopicPartition> subscribed;
    boolean[] actuallySubscribed;
    boolean allSubscribed = false;
    boolean allUnsubscribed = true;
    List<Consumer<?, ?>> consumers = new ArrayList<Consumer<?, ?>>();

    /**
     * Every flag starts false, with allUnsubscribed already true and allSubscribed false.
     */
    RebCb(List<TopicPartition> partitions) {
      subscribed = partitions;
      actuallySubscribed = new boolean[partitions.size()];
      for (int i = 0; i < actuallySubscribed.length; i++) {
        actuallySubscribed[i] = false;
      }
    }

    /**
     * Consumers added here are the ones polled in onPartitionsRevoked once nothing is assigned.
     */
    public void addConsumer(Consumer<?, ?> consumer) {
      consumers.add(consumer);
    }

    /**
     * Builds flags for the new list, copying the flag of each partition also in the old list and
     * leaving new ones false; 4 to 8 partitions keeps the flags of 0 to 3. Clearing allSubscribed
     * makes the next WaitForAllSubscribed block until the added partitions arrive.
     */
    public void Reallocate(List<TopicPartition> partitions) {
      boolean[] newArr = new boolean[partitions.size()];
      for (int i = 0; i < partitions.size(); i++) {
        for (int j = 0; j < subscribed.size(); j++) {
          if (partitions.get(i).equals(subscribed.get(j))) {
            newArr[i] = actuallySubscribed[j];
          }
        }
      }
      subscribed = partitions;
      actuallySubscribed = newArr;
      allSubscribed = false;
    }

    /**
     * Blocks while every tracked partition is still assigned and returns once Revoked clears
     * allSubscribed; if that has already happened it returns at once.
     */
    public synchronized void WaitForRevoke() {
      while (AllSubscribed()) {
        try {
          this.wait();
        } catch(Exception e) {
          //dontcare
        }
      }
    }

    /**
     * Interrupts are swallowed, so the loop keeps waiting until the flag changes.
     */
    public synchronized void WaitForAllSubscribed() {
      while (!(AllSubscribed())) {
        try {
          this.wait();
        } catch(Exception e) {
        //dontcare
        }
      }
    }

    /**
     * Returns once setAllUnsubscribed has found every flag clear; interrupts are swallowed here
     * too.
     */
    public synchronized void WaitForAllUnsubscribed() {
      while (!(AllUnsubscribed())) {
        try {
          this.wait();
        } catch(Exception e) {
        //dontcare
        }
      }
    }

    public synchronized boolean AllSubscribed() {
      return allSubscribed;
    }

    public synchronized boolean AllUnsubscribed() {
      return allUnsubscribed;
    }

    /**
     * Stops at the first unset flag; with an empty tracked list it sets allSubscribed at once.
     */
    public synchronized void setAllSubscribed() {
      for (int i = 0; i < actuallySubscribed.length; i++) {
        if (!actuallySubscribed[i]) {
          return;
        }
      }
      System.out.println("setting subscribed to true");
      allSubscribed = true;
    }

    /**
     * Stops at the first set flag, so allUnsubscribed becomes true only after the last tracked
     * partition is revoked.
     */
    public synchronized void setAllUnsubscribed() {
      for (int i = 0; i < actuallySubscribed.length; i++) {
        if (actuallySubscribed[i]) {
          return;
        }
      }
      System.out.println("setting unsubscribed to true");
      allUnsubscribed = true;
    }

    public void onPartitionsAssigned (Collection<TopicPartition> partitions) {
      Assigned(partitions);
    }
    
    /**
     * Marks each tracked partition assigned; JUnit's assertion throws AssertionError if the
     * partition is already marked.
     */
    public synchronized void Assigned (Collection<TopicPartition> partitions) {
      for (TopicPartition partition: partitions) {
        for (int i = 0; i < subscribed.size(); i++) {
          if (partition.equals(subscribed.get(i))) {
            Assert.assertTrue(!actuallySubscribed[i]);
            actuallySubscribed[i] = true;
            allUnsubscribed = false;
            break;
          }
        }
      }
      setAllSubscribed();
      this.notifyAll();
    }

    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
      // Revoked releases the monitor before the consumers are polled; records arriving at that
      // point are only printed, not treated as a failure.
      Revoked(partitions);
      if (allUnsubscribed) {
        for (Consumer<?, ?> consumer: consumers) {
          // poll to check that no messages arrive once all partitions are revoked
          ConsumerRecords<?, ?> recs = consumer.poll(10);
          if (recs.count() != 0) {
            System.out.println("Got messages after all revoked");
          }
        }
      }
    }

    /**
     * Marks each tracked partition revoked and clears allSubscribed, which releases WaitForRevoke;
     * it asserts the partition was marked assigned.
     */
    public synchronized void Revoked (Collection<TopicPartition> partitions) {
      for (TopicPartition partition: partitions) {
        for (int i = 0; i < subscribed.size(); i++) {
          if (partition.equals(subscribed.get(i))) {
            Assert.assertTrue(actuallySubscribed[i]);
            actuallySubscribed[i] = false;
            allSubscribed = false;
            break;
          }
        }
      }
      setAllUnsubscribed();
      this.notifyAll();
    }
  }


  /**
   * Running totals for one test, timed from construction, which happens just before polling
   * starts, to the printReport call.
   */
  private final class PerfStats {
    private long startTime;
    private long endTime = -1;
    private long totalBytes = 0;
    private long totalMsgs = 0;

    public PerfStats() {
      startTime = System.currentTimeMillis();
    }

    /**
     * adds the number of bytes and messages to the totals
     * @param bytes
     */
    public synchronized void report(long bytes, long numMsgs) {
      totalBytes += bytes;
      totalMsgs += numMsgs;
    }

    /**
     * The end time is taken at each call, so the report covers everything up to that moment.
     */
    public synchronized void printReport() {
      endTime = System.currentTimeMillis();

      System.out.println("Total time (ms): " + (endTime - startTime));
      System.out.println("Total bytes received: " + totalBytes);
      System.out.println("Total messages received: " + totalMsgs);
      // BEWARE: converting from bytes to kilobytes requires 1024, not 1000
      long bytesInKb = totalBytes / 1024;
      System.out.println("Average nKBs/sec: " + ((double) bytesInKb / (endTime - startTime) * 1000));
      System.out.println("Average nMsgs/sec: " + ((double) totalMsgs) / (endTime - startTime) * 1000);
    }
  }

  /**
   * Key of the per-partition maps; equality needs stream, topic and partition to match.
   */
  protected class PartitionInfo {
    private final String streamName;
    private final String topicName;
    private final int partitionId;

    public PartitionInfo(String streamName, String topicName, int partitionId) {
        this.streamName = streamName;
        this.topicName = topicName;
        this.partitionId = partitionId;
    }

    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (anObject instanceof PartitionInfo) {
            PartitionInfo pinfo = (PartitionInfo)anObject;
            if (this.streamName.equals((pinfo.streamName())) &&
                this.topicName.equals(pinfo.topicName()) &&
                this.partitionId == pinfo.partitionId())
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Leaves the stream out of the hash, which stays consistent with equals; the same topic
        // and partition in different streams share a bucket but remain separate keys.
        return topicName.hashCode() + partitionId;
    }

    @Override
    public String toString() {
        return "Stream: " + streamName + " Topic: " + topicName + " Partition: " + partitionId;
    }

    public String streamName() {
        return this.streamName;
    }
    
    public String topicName() {
        return this.topicName;
    }

    public int partitionId() {
        return this.partitionId;
    }
  }

  /**
   * Side action that TedThread performs during polling; each constant carries the numeric code
   * accepted by -tedaction.
   */
  public enum TED_ACTION {
    kNone(0),
    kDeleteStream(1),
    kChangePerm(2);
    
    private final int val;
    TED_ACTION(int val) {
      this.val = val;
    }
    public int getValue() { return this.val; }
    /**
     * Maps codes 0, 1 and 2 to their constants and prints any other code before returning kNone.
     */
    static TED_ACTION parseTedAction(int val) {
      switch (val) {
       case 0:
         return kNone;
       case 1:
         return kDeleteStream;
       case 2:
         return kChangePerm;
      }
      System.out.println("Invalid ted action " + val);
      return kNone;
    } 
  }

  /**
   * Performs one side action on the given Listener after a short random delay; runWithException
   * starts it only when the action is not kNone.
   */
  private class TedThread implements Runnable {
    private TED_ACTION action;
    private Listener listener;
    public TedThread(TED_ACTION action, Listener listener) {
      this.action = action;
      this.listener = listener;
    }

    public void run() {
      try {
        Random randomGenerator = new Random();
        // Waits between 5 and 14 tenths of a second, that is 500 to 1400 ms, so the action lands
        // while polling is under way.
        int delayTenths = 5 + (randomGenerator.nextInt(10));
        try {
          Thread.sleep(delayTenths*100);
        } catch (Exception e) {
          // dont care
        }
        if (action == TED_ACTION.kDeleteStream) {
          System.out.println("Ted Action DeleteStream");
          listener.DeleteStream();
        } else if (action == TED_ACTION.kChangePerm) {
          System.out.println("Ted Action ChangePerm");
          listener.ChangePerm();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
