package org.apache.kafka.clients.consumer;

import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.kafka.eventstreams.impl.StreamStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Stand-in: the platform's consumer, over the stand-in streams store; it needs no broker.
 * assign() reads the given partitions, and assignment() then holds those of them that exist at the
 * time of the call, so topic deletes and recreates show at once. subscribe() joins the consumer
 * group of group.id (without one, the group of the consumers that have none), which splits the
 * topics' partitions among its members and calls the rebalance listener without any poll (see
 * ConsumerGroup). A partition is read from the group's committed offset, else from its start
 * (auto.offset.reset=earliest) or its end. A poll returns at most max.poll.records records and,
 * unless it returns one record only, at most max.partition.fetch.bytes of keys and values per
 * partition and fetch.max.bytes in all. commitSync() stores the positions of the assigned
 * partitions as the group's committed offsets, with or without a group id. Its methods may be
 * called from several threads.
 */
public class KafkaConsumer<K, V> implements Consumer<K, V> {

  /** The group id of the consumers that have none. */
  private static final String NO_GROUP = "";
  private static final long POLL_PAUSE_MS = 10;

  private final Deserializer<K> keyDeserializer;
  private final Deserializer<V> valueDeserializer;
  private final String groupId;
  private final boolean fromStart;
  private final int maxPollRecords;
  private final long maxPartitionFetchBytes;
  private final long fetchMaxBytes;
  /** How often the group reads the subscribed topics to see changes (1 s when not set). */
  final long metadataMaxAgeMs;

  private boolean subscribed;
  private Set<String> subscription = new LinkedHashSet<>();
  private Set<TopicPartition> assigned = new LinkedHashSet<>();
  private final Map<TopicPartition, Long> positions = new HashMap<>();
  private int nextPartition;

  public KafkaConsumer(Properties properties) {
    this(properties, null, null);
  }

  public KafkaConsumer(Properties properties, Deserializer<K> keyDeserializer,
      Deserializer<V> valueDeserializer) {
    this.keyDeserializer = keyDeserializer != null ? keyDeserializer
        : newInstance(properties.get("key.deserializer"));
    this.valueDeserializer = valueDeserializer != null ? valueDeserializer
        : newInstance(properties.get("value.deserializer"));
    Object group = properties.get("group.id");
    groupId = group == null ? NO_GROUP : group.toString();
    fromStart = "earliest".equals(String.valueOf(properties.get("auto.offset.reset")));
    maxPollRecords = (int) number(properties, "max.poll.records", 500);
    maxPartitionFetchBytes = number(properties, "max.partition.fetch.bytes", 1048576);
    fetchMaxBytes = number(properties, "fetch.max.bytes", 52428800);
    metadataMaxAgeMs = number(properties,
        Marlinserver.MarlinConfigDefaults.getDefaultInstance().getMetadataMaxAge(), 1000);
  }

  /** A property's value as a number; the value may be a Number or its text. */
  private static long number(Properties properties, String key, long absent) {
    Object value = properties.get(key);
    if (value == null) {
      return absent;
    }
    return value instanceof Number ? ((Number) value).longValue()
        : Long.parseLong(value.toString().trim());
  }

  @SuppressWarnings("unchecked")
  private static <T> T newInstance(Object classOrName) {
    if (classOrName == null) {
      throw new KafkaException("A deserializer class is not set");
    }
    try {
      return (T) Class.forName(classOrName.toString().trim()).getDeclaredConstructor()
          .newInstance();
    } catch (ReflectiveOperationException e) {
      throw new KafkaException("Cannot make an instance of " + classOrName, e);
    }
  }

  public void assign(Collection<TopicPartition> partitions) {
    synchronized (this) {
      if (subscribed) {
        throw new IllegalStateException("A subscribed consumer cannot also assign partitions");
      }
      setGroupAssignment(partitions);
    }
  }

  public void subscribe(Collection<String> topics) {
    subscribe(topics, null);
  }

  public void subscribe(Collection<String> topics, ConsumerRebalanceListener listener) {
    synchronized (this) {
      if (!subscribed && !assigned.isEmpty()) {
        throw new IllegalStateException("A consumer with assigned partitions cannot subscribe");
      }
      subscribed = true;
      subscription = new LinkedHashSet<>(topics);
    }
    ConsumerGroup.of(groupId).join(this, topics, listener);
  }

  public void unsubscribe() {
    boolean leave;
    synchronized (this) {
      leave = subscribed;
      subscribed = false;
      subscription = new LinkedHashSet<>();
      assigned = new LinkedHashSet<>();
      positions.clear();
    }
    if (leave) {
      ConsumerGroup.of(groupId).leave(this);
    }
  }

  /** Set by the consumer group: the partitions this member reads now. */
  synchronized void setGroupAssignment(Collection<TopicPartition> partitions) {
    assigned = new LinkedHashSet<>(partitions);
    positions.keySet().retainAll(assigned);
  }

  public synchronized Set<TopicPartition> assignment() {
    if (subscribed) {
      return new HashSet<>(assigned);
    }
    Map<String, Integer> partitions = new HashMap<>();
    Set<TopicPartition> existing = new HashSet<>();
    for (TopicPartition partition : assigned) {
      if (partition.partition() < partitions.computeIfAbsent(partition.topic(),
          KafkaConsumer::partitionCount)) {
        existing.add(partition);
      }
    }
    return existing;
  }

  /** The topic's partition count; 0 for a missing topic. */
  static int partitionCount(String topic) {
    try {
      String[] names = StreamStore.split(topic);
      return StreamStore.of(names[0]).partitions(names[1]);
    } catch (IllegalArgumentException e) {
      return 0;
    } catch (IOException e) {
      throw new KafkaException("Cannot read topic " + topic, e);
    }
  }

  public synchronized Set<String> subscription() {
    return new HashSet<>(subscription);
  }

  public synchronized long position(TopicPartition partition) {
    requireAssigned(partition);
    return positionOf(partition);
  }

  public synchronized void seekToBeginning(Collection<TopicPartition> partitions) {
    for (TopicPartition partition : partitions) {
      requireAssigned(partition);
      positions.put(partition, 0L);
    }
  }

  public synchronized void seekToEnd(Collection<TopicPartition> partitions) {
    for (TopicPartition partition : partitions) {
      requireAssigned(partition);
      positions.put(partition, endOffset(partition));
    }
  }

  private void requireAssigned(TopicPartition partition) {
    if (!assigned.contains(partition)) {
      throw new IllegalStateException("Partition " + partition + " is not assigned");
    }
  }

  /** Where the partition is read next: set by a seek or a poll, else committed, else reset. */
  private long positionOf(TopicPartition partition) {
    Long position = positions.get(partition);
    if (position == null) {
      Long committed = committedOffset(partition);
      position = committed != null ? committed : fromStart ? 0 : endOffset(partition);
      positions.put(partition, position);
    }
    return position;
  }

  private static long endOffset(TopicPartition partition) {
    String[] names = StreamStore.split(partition.topic());
    try {
      return StreamStore.of(names[0]).endOffset(names[1], partition.partition());
    } catch (IOException e) {
      throw new KafkaException("Cannot read " + partition, e);
    }
  }

  @Override
  public ConsumerRecords<K, V> poll(long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      List<ConsumerRecord<K, V>> records = fetch();
      long left = deadline - System.currentTimeMillis();
      if (!records.isEmpty() || left <= 0) {
        return new ConsumerRecords<>(records);
      }
      try {
        Thread.sleep(Math.min(left, POLL_PAUSE_MS));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new KafkaException("Interrupted while polling");
      }
    }
  }

  /** Reads from the assigned partitions, each in turn first, within the poll limits. */
  private synchronized List<ConsumerRecord<K, V>> fetch() {
    List<ConsumerRecord<K, V>> records = new ArrayList<>();
    List<TopicPartition> partitions = new ArrayList<>(subscribed ? assigned : assignment());
    long total = 0;
    for (int i = 0; i < partitions.size() && records.size() < maxPollRecords; i++) {
      if (!records.isEmpty() && total >= fetchMaxBytes) {
        break;
      }
      TopicPartition partition = partitions.get((nextPartition + i) % partitions.size());
      String[] names = StreamStore.split(partition.topic());
      long position = positionOf(partition);
      List<StreamStore.Message> messages;
      try {
        messages = StreamStore.of(names[0]).read(names[1], partition.partition(), position,
            maxPollRecords - records.size(), Math.min(maxPartitionFetchBytes, fetchMaxBytes - total));
      } catch (IOException e) {
        throw new KafkaException("Cannot read " + partition, e);
      }
      long partitionBytes = 0;
      for (StreamStore.Message message : messages) {
        long size = length(message.key) + length(message.value);
        if (!records.isEmpty() && (partitionBytes + size > maxPartitionFetchBytes
            || total + size > fetchMaxBytes)) {
          break;
        }
        Headers headers = new Headers();
        for (Map.Entry<String, byte[]> header : message.headers) {
          headers.add(new RecordHeader(header.getKey(), header.getValue()));
        }
        records.add(new ConsumerRecord<>(partition.topic(), partition.partition(), message.offset,
            message.timestamp, keyDeserializer.deserialize(partition.topic(), message.key),
            valueDeserializer.deserialize(partition.topic(), message.value), headers));
        partitionBytes += size;
        total += size;
        position = message.offset + 1;
      }
      positions.put(partition, position);
    }
    nextPartition = partitions.isEmpty() ? 0 : (nextPartition + 1) % partitions.size();
    return records;
  }

  private static long length(byte[] bytes) {
    return bytes == null ? 0 : bytes.length;
  }

  /** Commits the positions of the assigned partitions for the group. */
  public void commitSync() {
    Map<String, Map<Integer, Long>> byTopic = new TreeMap<>();
    synchronized (this) {
      for (TopicPartition partition : assignment()) {
        byTopic.computeIfAbsent(partition.topic(), t -> new TreeMap<>())
            .put(partition.partition(), positionOf(partition));
      }
    }
    for (Map.Entry<String, Map<Integer, Long>> topic : byTopic.entrySet()) {
      String[] names = StreamStore.split(topic.getKey());
      try {
        StreamStore.of(names[0]).commit(names[1], groupId, topic.getValue());
      } catch (IOException e) {
        throw new KafkaException("Commit to " + topic.getKey() + " failed", e);
      }
    }
  }

  /** The group's committed offset of the partition; null when there is none. */
  public OffsetAndMetadata committed(TopicPartition partition) {
    Long offset = committedOffset(partition);
    return offset == null ? null : new OffsetAndMetadata(offset);
  }

  private Long committedOffset(TopicPartition partition) {
    String[] names = StreamStore.split(partition.topic());
    try {
      return StreamStore.of(names[0]).committed(names[1], groupId).get(partition.partition());
    } catch (IOException e) {
      throw new KafkaException("Cannot read the cursors of " + partition, e);
    }
  }

  public List<PartitionInfo> partitionsFor(String topic) {
    return partitionsOf(topic);
  }

  /** The partitions of an existing topic; a missing topic is an error. */
  public static List<PartitionInfo> partitionsOf(String topic) {
    int partitions = partitionCount(topic);
    if (partitions == 0) {
      throw new KafkaException("Topic " + topic + " does not exist");
    }
    List<PartitionInfo> infos = new ArrayList<>();
    for (int i = 0; i < partitions; i++) {
      infos.add(new PartitionInfo(topic, i));
    }
    return infos;
  }

  /** Leaves the group, if subscribed. */
  public void close() {
    unsubscribe();
  }
}
