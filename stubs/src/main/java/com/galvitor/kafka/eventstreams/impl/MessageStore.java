package com.galvitor.kafka.eventstreams.impl;

import com.galvitor.db.TableDescriptor;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.Value;

/**
 * Stand-in: the messages of a stream (or of some of its topics) read as a table. Each message is
 * a document with _id, topic (the topic's name in the stream), partition (int), offset (long),
 * producer, and key and value (binary, absent when null). The _id is "topic:partition:offset",
 * the numbers padded, so that documents come in topic, partition and offset order. A document
 * written with insertOrReplace is appended as a message to its topic and partition, which are
 * made or widened as needed (how a stream is copied).
 */
public class MessageStore extends MapRDBTableImpl {

  private final StreamStore stream;
  private final Predicate<String> topics;

  public MessageStore(StreamStore stream, Predicate<String> topics) {
    super(new Path(stream.getPath()), null);
    this.stream = stream;
    this.topics = topics;
  }

  @Override
  public TableDescriptor getTableDescriptor() {
    try {
      return TableDescriptorImpl.ofStream(stream.getPath(), stream.descriptor());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The messages as one tablet. */
  @Override
  public TabletInfo[] getTabletInfos() {
    return new TabletInfo[] {new TabletInfoImpl(new ConditionImpl(),
        new ConditionNode.RowkeyRange(new byte[0], new byte[0]), new String[] {"localhost"}, 0L, 0L,
        stream.getPath())};
  }

  @Override
  public boolean isStream() {
    return true;
  }

  private static String id(String topic, int partition, long offset) {
    return String.format("%s:%010d:%019d", topic, partition, offset);
  }

  private static DBDocumentImpl document(String topic, int partition, StreamStore.Message message) {
    DBDocumentImpl doc = new DBDocumentImpl();
    doc.set("_id", id(topic, partition, message.offset));
    doc.set("topic", topic);
    doc.set("partition", partition);
    doc.set("offset", message.offset);
    doc.set("producer", message.producer);
    if (message.key != null) {
      doc.set("key", ByteBuffer.wrap(message.key));
    }
    if (message.value != null) {
      doc.set("value", ByteBuffer.wrap(message.value));
    }
    return doc;
  }

  /** The documents of every message of the chosen topics, in _id order. */
  @Override
  protected List<DBDocumentImpl> rows() {
    List<DBDocumentImpl> docs = new ArrayList<>();
    try {
      List<Map.Entry<String, Integer>> chosen = new ArrayList<>(stream.topics().entrySet());
      chosen.removeIf(topic -> !topics.test(topic.getKey()));
      chosen.sort(Comparator.comparing(topic -> topic.getKey() + ":"));
      for (Map.Entry<String, Integer> topic : chosen) {
        for (int partition = 0; partition < topic.getValue(); partition++) {
          long offset = 0;
          List<StreamStore.Message> read;
          while (!(read = stream.read(topic.getKey(), partition, offset, Integer.MAX_VALUE,
              Long.MAX_VALUE)).isEmpty()) {
            for (StreamStore.Message message : read) {
              docs.add(document(topic.getKey(), partition, message));
            }
            offset += read.size();
          }
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return docs;
  }

  /** The message of an id "topic:partition:offset", or null. */
  @Override
  protected DBDocumentImpl stored(Value _id) {
    String id = _id.getString();
    int offsetAt = id.lastIndexOf(':');
    int partitionAt = id.lastIndexOf(':', offsetAt - 1);
    if (partitionAt <= 0) {
      return null;
    }
    String topic = id.substring(0, partitionAt);
    try {
      int partition = Integer.parseInt(id.substring(partitionAt + 1, offsetAt));
      long offset = Long.parseLong(id.substring(offsetAt + 1));
      if (!topics.test(topic) || partition >= stream.partitions(topic)) {
        return null;
      }
      List<StreamStore.Message> read = stream.read(topic, partition, offset, 1, Long.MAX_VALUE);
      return read.isEmpty() ? null : document(topic, partition, read.get(0));
    } catch (NumberFormatException e) {
      return null;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Appends the message document to its topic and partition; its offset is the next one. */
  @Override
  public void insertOrReplace(Value _id, Document doc) {
    String topic = doc.getString("topic");
    int partition = doc.getInt("partition");
    try {
      synchronized (MessageStore.class) {
        int partitions = stream.partitions(topic);
        if (partitions == 0) {
          stream.createTopic(topic, Math.max(partition + 1, stream.defaultPartitions()));
        } else if (partition >= partitions) {
          stream.editTopic(topic, partition + 1);
        }
      }
      stream.append(topic, partition, List.of(new StreamStore.Message(-1,
          System.currentTimeMillis(), doc.getString("producer"), bytes(doc.getBinary("key")),
          bytes(doc.getBinary("value")), List.of())));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static byte[] bytes(ByteBuffer buffer) {
    if (buffer == null) {
      return null;
    }
    byte[] bytes = new byte[buffer.remaining()];
    buffer.duplicate().get(bytes);
    return bytes;
  }
}
