package org.apache.kafka.clients.producer;

import com.galvitor.kafka.eventstreams.impl.StreamStore;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Stand-in: the platform's producer. It needs no broker: topics are "/stream/path:topic" in the
 * stand-in streams store. send() queues the record; one sender thread appends what is queued to
 * the partitions' logs, then runs the callbacks in send order. A missing topic is created when the
 * stream allows it; errors (no such stream, topic or partition, a changelog stream) reach the
 * callback. flush() and close() return once every callback of the records sent before has run and
 * the records are visible to every process. Safe for use from many threads.
 */
public class KafkaProducer<K, V> {

  private static final AtomicInteger PRODUCERS = new AtomicInteger();

  private final Serializer<K> keySerializer;
  private final Serializer<V> valueSerializer;
  private final String producerId;
  private final Map<String, Integer> nextPartition = new HashMap<>();

  private List<Pending> queue = new ArrayList<>();
  private long queued;
  private long completed;
  private boolean closed;

  /** A record waiting to be stored. */
  private static final class Pending {
    final String topic;
    final Integer partition;
    final StreamStore.Message message;
    final Callback callback;
    final CompletableFuture<RecordMetadata> future = new CompletableFuture<>();
    int storedPartition;
    long offset;
    Exception error;

    Pending(String topic, Integer partition, StreamStore.Message message, Callback callback) {
      this.topic = topic;
      this.partition = partition;
      this.message = message;
      this.callback = callback;
    }
  }

  public KafkaProducer(Properties properties) {
    keySerializer = newInstance(properties.get(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG));
    valueSerializer = newInstance(properties.get(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG));
    Object clientId = properties.get("client.id");
    producerId = clientId != null ? clientId.toString()
        : "producer-" + ProcessHandle.current().pid() + "-" + PRODUCERS.incrementAndGet();
    Thread sender = new Thread(this::sendQueued, producerId + "-sender");
    sender.setDaemon(true);
    sender.start();
  }

  @SuppressWarnings("unchecked")
  private static <T> T newInstance(Object classOrName) {
    if (classOrName == null) {
      throw new KafkaException("A serializer class is not set");
    }
    try {
      return (T) Class.forName(classOrName.toString().trim()).getDeclaredConstructor()
          .newInstance();
    } catch (ReflectiveOperationException e) {
      throw new KafkaException("Cannot make an instance of " + classOrName, e);
    }
  }

  public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
    List<Map.Entry<String, byte[]>> headers = new ArrayList<>();
    for (Header header : record.headers().toArray()) {
      headers.add(new AbstractMap.SimpleImmutableEntry<>(header.key(), header.value()));
    }
    StreamStore.Message message = new StreamStore.Message(-1, System.currentTimeMillis(),
        producerId, keySerializer.serialize(record.topic(), record.key()),
        valueSerializer.serialize(record.topic(), record.value()), headers);
    Pending pending = new Pending(record.topic(), record.partition(), message, callback);
    synchronized (this) {
      if (closed) {
        throw new IllegalStateException("The producer is closed");
      }
      queue.add(pending);
      queued++;
      notifyAll();
    }
    return pending.future;
  }

  /** Returns once every record sent so far is stored or has failed, and its callback has run. */
  public void flush() {
    synchronized (this) {
      long target = queued;
      while (completed < target) {
        try {
          wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new KafkaException("Interrupted while flushing");
        }
      }
    }
  }

  public void close() {
    flush();
    synchronized (this) {
      closed = true;
      notifyAll();
    }
  }

  /** The partitions of an existing topic; a missing topic is an error. */
  public List<PartitionInfo> partitionsFor(String topic) {
    return KafkaConsumer.partitionsOf(topic);
  }

  /** The sender thread: stores what is queued, then runs its callbacks, until closed. */
  private void sendQueued() {
    while (true) {
      List<Pending> batch;
      synchronized (this) {
        while (queue.isEmpty() && !closed) {
          try {
            wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        if (queue.isEmpty()) {
          return;
        }
        batch = queue;
        queue = new ArrayList<>();
      }
      store(batch);
      for (Pending pending : batch) {
        complete(pending);
      }
      synchronized (this) {
        completed += batch.size();
        notifyAll();
      }
    }
  }

  /** Picks each record's partition and appends the records, per partition in send order. */
  private void store(List<Pending> batch) {
    Map<String, Object> partitionCounts = new HashMap<>();
    Map<TopicPartition, List<Pending>> byPartition = new LinkedHashMap<>();
    for (Pending pending : batch) {
      Object count = partitionCounts.computeIfAbsent(pending.topic, KafkaProducer::partitionCount);
      if (count instanceof Exception) {
        pending.error = (Exception) count;
        continue;
      }
      pending.storedPartition = partition(pending, (Integer) count);
      byPartition.computeIfAbsent(new TopicPartition(pending.topic, pending.storedPartition),
          p -> new ArrayList<>()).add(pending);
    }
    for (Map.Entry<TopicPartition, List<Pending>> entry : byPartition.entrySet()) {
      String[] names = StreamStore.split(entry.getKey().topic());
      List<StreamStore.Message> messages = new ArrayList<>();
      for (Pending pending : entry.getValue()) {
        messages.add(pending.message);
      }
      try {
        long offset = StreamStore.of(names[0]).append(names[1], entry.getKey().partition(),
            messages);
        for (Pending pending : entry.getValue()) {
          pending.offset = offset++;
        }
      } catch (IOException e) {
        for (Pending pending : entry.getValue()) {
          pending.error = new KafkaException("Send to " + entry.getKey() + " failed", e);
        }
      }
    }
  }

  /** The topic's partition count (the topic made if the stream allows it), or the error. */
  private static Object partitionCount(String topic) {
    try {
      String[] names = StreamStore.split(topic);
      StreamStore stream = StreamStore.of(names[0]);
      if (stream.exists() && stream.isChangelog()) {
        return new KafkaException("Stream " + names[0]
            + " takes the change records of tables only, not records of producers");
      }
      return stream.partitionsCreating(names[1]);
    } catch (IOException | IllegalArgumentException e) {
      return new KafkaException("Cannot send to topic " + topic + ": " + e.getMessage(), e);
    }
  }

  /** The given partition, else the key's, else the next one round robin for a null key. */
  private int partition(Pending pending, int partitions) {
    if (pending.partition != null) {
      return pending.partition;
    }
    if (pending.message.key != null) {
      return (Arrays.hashCode(pending.message.key) & 0x7fffffff) % partitions;
    }
    int next = nextPartition.merge(pending.topic, 1, Integer::sum);
    return next % partitions;
  }

  private static void complete(Pending pending) {
    RecordMetadata metadata = null;
    if (pending.error == null) {
      metadata = new RecordMetadata(new TopicPartition(pending.topic, pending.storedPartition),
          pending.offset);
      pending.future.complete(metadata);
    } else {
      pending.future.completeExceptionally(pending.error);
    }
    if (pending.callback != null) {
      try {
        pending.callback.onCompletion(metadata, pending.error);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }
}
