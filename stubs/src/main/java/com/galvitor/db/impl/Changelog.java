package com.galvitor.db.impl;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.RowChanges;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializationAction;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.db.rowcol.TimeAndUniq;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.kafka.eventstreams.impl.StreamStore;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.json.impl.JsonDocument;

/**
 * Stand-in: the changelogs of a table. A table's descriptor lists them ("changelogs", each a topic
 * "/stream:topic" of a changelog stream); every write of the table then appends one change record
 * to each, in the partition of the row key's hash, a Dbserver.ChangeDataMessage: the change
 * (RawChangeData with its CompressedRow), the table's families, and the row buffer: the key, then
 * the encoding of each family of the change document (RowChanges) that holds values, the default
 * family always. A row delete has the key only. When a changelog is added, the rows the table
 * already holds are copied to it first, each as an insert marked as an initial copy.
 */
public final class Changelog {

  private static final String CHANGELOGS = "changelogs";

  private Changelog() {
  }

  private static List<Object> targets(JsonDocument descriptor) {
    List<Object> targets = descriptor.getList(CHANGELOGS);
    return targets == null ? new ArrayList<>() : targets;
  }

  /** The changelogs of the table at the path. */
  public static List<Object> list(String table) {
    return targets(TableStore.of(table).getDescriptor());
  }

  /**
   * Adds a changelog to the table; its topic is made now if it is missing. With existing data, each
   * row the table holds is then copied to it, in key order, as an insert at its last write's time.
   */
  public static void add(String table, String topic, boolean existingData) throws IOException {
    String[] names = StreamStore.split(topic);
    StreamStore stream = StreamStore.of(names[0]);
    if (!stream.isChangelog()) {
      throw new IOException("Stream " + names[0] + " is not a changelog stream");
    }
    TableStore store = TableStore.of(table);
    JsonDocument descriptor = store.getDescriptor();
    List<Object> targets = targets(descriptor);
    if (targets.contains(topic)) {
      throw new IOException("Table " + table + " already has the changelog " + topic);
    }
    if (stream.partitions(names[1]) == 0) {
      stream.createTopic(names[1], stream.defaultPartitions());
    }
    targets.add(topic);
    descriptor.set(CHANGELOGS, targets);
    store.setDescriptor(descriptor);
    if (existingData) {
      for (DBDocumentImpl row : store.scan()) {
        byte[] key = bytes(IdCodec.encode(row.getId()));
        TimeAndUniq time = row.getTimes().get(FieldPath.parseFrom("")).updateTime;
        append(table, stream, names[1], key, record(table, descriptor, key, null, row, time, true),
            time);
      }
    }
  }

  /** Removes a changelog from the table. */
  public static void remove(String table, String topic) throws IOException {
    TableStore store = TableStore.of(table);
    JsonDocument descriptor = store.getDescriptor();
    List<Object> targets = targets(descriptor);
    if (!targets.remove(topic)) {
      throw new IOException("Table " + table + " has no changelog " + topic);
    }
    descriptor.set(CHANGELOGS, targets);
    store.setDescriptor(descriptor);
  }

  /**
   * Appends the change record of a write to the table's changelogs: the row of the key before
   * (null: none) and after (null: deleted), written at the time.
   */
  static void append(String table, JsonDocument descriptor, ByteBuffer key, DBDocumentImpl before,
      DBDocumentImpl after, TimeAndUniq time) {
    List<Object> targets = targets(descriptor);
    if (targets.isEmpty()) {
      return;
    }
    byte[] keyBytes = bytes(key);
    byte[] record = record(table, descriptor, keyBytes, before, after, time, false);
    try {
      for (Object target : targets) {
        String[] names = StreamStore.split((String) target);
        append(table, StreamStore.of(names[0]), names[1], keyBytes, record, time);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static byte[] bytes(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    buffer.duplicate().get(bytes);
    return bytes;
  }

  /** Appends a change record of the table's row key to the topic, in the partition of the key. */
  private static void append(String table, StreamStore stream, String topic, byte[] key,
      byte[] record, TimeAndUniq time) throws IOException {
    int partitions = stream.partitionsCreating(topic);
    stream.append(topic, (Arrays.hashCode(key) & 0x7fffffff) % partitions,
        List.of(new StreamStore.Message(-1, time.time(), table, key, record, List.of())));
  }

  private static byte[] record(String table, JsonDocument descriptor, byte[] key,
      DBDocumentImpl before, DBDocumentImpl after, TimeAndUniq time, boolean initialCopy) {
    Dbserver.ChangeDataMessage.Builder record = Dbserver.ChangeDataMessage.newBuilder();
    Map<FieldPath, Integer> families = new LinkedHashMap<>();
    for (FamilyDescriptor f : TableDescriptorImpl.of(table, descriptor).getFamilies()) {
      int id = ((FamilyDescriptorImpl) f).getId();
      families.put(f.getJsonFieldPath(), id);
      record.addFamilies(Dbserver.ChangeDataFamily.newBuilder().setId(id)
          .setName(f.getName()).setJsonPath(f.getJsonFieldPath().asPathString()));
    }
    Dbserver.CompressedRow.Builder row = Dbserver.CompressedRow.newBuilder()
        .setCompressedKeyLength(key.length).setTimestamp(time.time());
    ByteString buffer = ByteString.copyFrom(key);
    if (after == null) {
      row.setIsDelete(true).setRowdelEntryTimestamp(time.time());
    } else {
      int rootFamily = families.get(FieldPath.parseFrom(""));
      DBDocumentImpl changes = RowChanges.of(before, after, time);
      for (SerializedFamilyInfo family : RowcolCodec.encode(changes, families, false, true)) {
        if (family.getAction() == SerializationAction.SET || family.getFamilyId() == rootFamily) {
          ByteString bytes = ByteString.copyFrom(family.getByteBuffer());
          row.addFamilies(Dbserver.FamilyValueIndex.newBuilder().setId(family.getFamilyId())
              .setLength(bytes.size()));
          buffer = buffer.concat(bytes);
        }
      }
    }
    return record.setChange(Dbserver.RawChangeData.newBuilder().setRow(row).setIsJson(true)
        .setInitialCopy(initialCopy))
        .setRowBuffer(buffer).build().toByteArray();
  }
}
