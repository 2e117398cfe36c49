package org.apache.kafka.clients.consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;

/**
 * Stand-in: a consumer group. The stand-in's groups span one JVM; their committed offsets are in
 * the streams store, seen by every process. Consumers join with subscribe() and leave with
 * unsubscribe() or close(). Rebalances are eager: a join, a leave, or a change of a subscribed
 * topic (created, deleted, more partitions; a watcher reads the topics every metadata.max.age.ms
 * of the members) first takes every member's partitions back, in the call that caused it, and
 * tells their listeners. The partitions are then given out again on the group's thread after a
 * short pause, or at once when nothing had to be taken back. Each topic's partitions are split in
 * ranges among the members subscribed to it, in the order they joined. One rebalance runs at a
 * time, its listener calls included.
 */
final class ConsumerGroup {

  private static final long ASSIGN_PAUSE_MS = 200;
  private static final Map<String, ConsumerGroup> GROUPS = new HashMap<>();

  private final ReentrantLock lock = new ReentrantLock();
  private final ScheduledExecutorService thread;
  private final List<Member> members = new ArrayList<>();
  /** The partition counts the current assignment was made from. */
  private Map<String, Integer> assignedCounts = new TreeMap<>();
  private int generation;
  private boolean watching;

  private static final class Member {
    final KafkaConsumer<?, ?> consumer;
    List<String> topics;
    ConsumerRebalanceListener listener;
    Set<TopicPartition> partitions = new HashSet<>();

    Member(KafkaConsumer<?, ?> consumer) {
      this.consumer = consumer;
    }
  }

  private ConsumerGroup(String groupId) {
    thread = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread daemon = new Thread(task, "consumer-group-" + groupId);
      daemon.setDaemon(true);
      return daemon;
    });
  }

  static synchronized ConsumerGroup of(String groupId) {
    return GROUPS.computeIfAbsent(groupId, ConsumerGroup::new);
  }

  void join(KafkaConsumer<?, ?> consumer, Collection<String> topics,
      ConsumerRebalanceListener listener) {
    lock.lock();
    try {
      Member member = find(consumer);
      if (member == null) {
        member = new Member(consumer);
        members.add(member);
      }
      member.topics = new ArrayList<>(topics);
      member.listener = listener;
      rebalance(null);
      if (!watching) {
        watching = true;
        thread.schedule(this::watch, consumer.metadataMaxAgeMs, TimeUnit.MILLISECONDS);
      }
    } finally {
      lock.unlock();
    }
  }

  void leave(KafkaConsumer<?, ?> consumer) {
    lock.lock();
    try {
      Member member = find(consumer);
      if (member != null) {
        rebalance(member);
      }
    } finally {
      lock.unlock();
    }
  }

  private Member find(KafkaConsumer<?, ?> consumer) {
    for (Member member : members) {
      if (member.consumer == consumer) {
        return member;
      }
    }
    return null;
  }

  /** Takes every member's partitions back, drops the leaving member, and gives them out again. */
  private void rebalance(Member leaving) {
    Map<Member, Set<TopicPartition>> revoked = new HashMap<>();
    for (Member member : members) {
      if (!member.partitions.isEmpty()) {
        revoked.put(member, member.partitions);
        member.partitions = new HashSet<>();
        member.consumer.setGroupAssignment(member.partitions);
      }
    }
    for (Member member : members) {
      if (revoked.containsKey(member) && member.listener != null) {
        member.listener.onPartitionsRevoked(revoked.get(member));
      }
    }
    members.remove(leaving);
    int current = ++generation;
    if (revoked.isEmpty()) {
      assign(current);
    } else {
      thread.schedule(() -> run(() -> assign(current)), ASSIGN_PAUSE_MS, TimeUnit.MILLISECONDS);
    }
  }

  /** Gives out the partitions, unless another rebalance has started since. */
  private void assign(int forGeneration) {
    lock.lock();
    try {
      if (forGeneration != generation) {
        return;
      }
      assignedCounts = partitionCounts();
      for (Map.Entry<String, Integer> topic : assignedCounts.entrySet()) {
        List<Member> readers = new ArrayList<>();
        for (Member member : members) {
          if (member.topics.contains(topic.getKey())) {
            readers.add(member);
          }
        }
        int partitions = topic.getValue();
        for (int i = 0; i < readers.size(); i++) {
          for (int p = i * partitions / readers.size(); p < (i + 1) * partitions / readers.size();
              p++) {
            readers.get(i).partitions.add(new TopicPartition(topic.getKey(), p));
          }
        }
      }
      for (Member member : members) {
        member.consumer.setGroupAssignment(member.partitions);
      }
      for (Member member : members) {
        if (!member.partitions.isEmpty() && member.listener != null) {
          member.listener.onPartitionsAssigned(new HashSet<>(member.partitions));
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /** The partition counts of the existing topics the members subscribe to. */
  private Map<String, Integer> partitionCounts() {
    Map<String, Integer> counts = new TreeMap<>();
    for (Member member : members) {
      for (String topic : member.topics) {
        try {
          int partitions = KafkaConsumer.partitionCount(topic);
          if (partitions > 0) {
            counts.put(topic, partitions);
          }
        } catch (KafkaException e) {
          continue;
        }
      }
    }
    return counts;
  }

  /** Rebalances when a subscribed topic has changed; runs again while the group has members. */
  private void watch() {
    long pause = Long.MAX_VALUE;
    lock.lock();
    try {
      if (members.isEmpty()) {
        watching = false;
        return;
      }
      if (!partitionCounts().equals(assignedCounts)) {
        run(() -> rebalance(null));
      }
      for (Member member : members) {
        pause = Math.min(pause, member.consumer.metadataMaxAgeMs);
      }
    } finally {
      lock.unlock();
    }
    thread.schedule(this::watch, pause, TimeUnit.MILLISECONDS);
  }

  /** Runs a step on the group's thread; a listener's failure is printed, the group goes on. */
  private static void run(Runnable step) {
    try {
      step.run();
    } catch (RuntimeException | AssertionError e) {
      e.printStackTrace();
    }
  }
}
