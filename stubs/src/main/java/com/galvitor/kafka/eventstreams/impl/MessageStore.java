package com.galvitor.kafka.eventstreams.impl;

import com.galvitor.db.Table;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.ojai.store.impl.OjaiQuery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.json.impl.JsonDocument;
import org.ojai.store.DocumentMutation;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;

/**
 * Stand-in: the messages of a stream (or of some of its topics) read as a table. Each message is
 * a document with _id, topic (the topic's name in the stream), partition (int), offset (long),
 * producer, and key and value (binary, absent when null). The _id is "topic:partition:offset",
 * the numbers padded, so that documents come in topic, partition and offset order. Writing to the
 * view is not supported yet.
 */
public class MessageStore extends BaseJsonTable {

  private final StreamStore stream;
  private final Predicate<String> topics;

  public MessageStore(StreamStore stream, Predicate<String> topics) {
    this.stream = stream;
    this.topics = topics;
  }

  @Override
  public boolean isStream() {
    return true;
  }

  @Override
  public Table setOption(Table.TableOption option, boolean value) {
    return this;
  }

  private static String id(String topic, int partition, long offset) {
    return String.format("%s:%010d:%019d", topic, partition, offset);
  }

  private static JsonDocument document(String topic, int partition, StreamStore.Message message) {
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
  private List<JsonDocument> messages() {
    List<JsonDocument> docs = new ArrayList<>();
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

  @Override
  public DocumentStream findQuery(Query query) {
    return MapRDBTableImpl.findIn(messages(), query);
  }

  @Override
  public Document findById(Value _id, QueryCondition condition, String... fieldPaths) {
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
      if (read.isEmpty()) {
        return null;
      }
      OjaiQuery query = new OjaiQuery().select(fieldPaths);
      Iterator<Document> found = MapRDBTableImpl.findIn(List.of(document(topic, partition,
          read.get(0))), condition == null ? query : query.where(condition)).iterator();
      return found.hasNext() ? found.next() : null;
    } catch (NumberFormatException e) {
      return null;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static UnsupportedOperationException readOnly() {
    return new UnsupportedOperationException(
        "The stand-in cannot write to the messages of a stream yet");
  }

  @Override
  public void insertOrReplace(Value _id, Document doc) {
    throw readOnly();
  }

  @Override
  public void insert(Value _id, Document doc) {
    throw readOnly();
  }

  @Override
  public void replace(Value _id, Document doc) {
    throw readOnly();
  }

  @Override
  public void update(Value _id, DocumentMutation mutation) {
    throw readOnly();
  }

  @Override
  public void delete(Value _id) {
    throw readOnly();
  }

  @Override
  public boolean checkAndMutate(Value _id, QueryCondition condition, DocumentMutation mutation) {
    throw readOnly();
  }

  @Override
  public boolean checkAndDelete(Value _id, QueryCondition condition) {
    throw readOnly();
  }

  @Override
  public boolean checkAndReplace(Value _id, QueryCondition condition, Document doc) {
    throw readOnly();
  }

  @Override
  public String toString() {
    return stream.getPath();
  }
}
