package com.galvitor.kafka.eventstreams.impl.admin;

import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.StreamDescriptor;
import com.galvitor.kafka.eventstreams.impl.StreamStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in: the streams administration over the stand-in streams store. */
public class MarlinAdminImpl implements Admin {

  @Override
  public void createTopic(String streamPath, String topicName, int partitions) throws IOException {
    StreamStore.of(streamPath).createTopic(topicName, partitions);
  }

  @Override
  public void editTopic(String streamPath, String topicName, int partitions) throws IOException {
    StreamStore.of(streamPath).editTopic(topicName, partitions);
  }

  @Override
  public void deleteTopic(String streamPath, String topicName) throws IOException {
    StreamStore.of(streamPath).deleteTopic(topicName);
  }

  @Override
  public void deleteStream(String streamPath) throws IOException {
    StreamStore.of(streamPath).delete();
  }

  /**
   * Only the descriptor's consume and admin permissions reach the store in this stub, and its
   * other settings are dropped, whereas the platform's admin edits the stream with the whole
   * descriptor.
   */
  @Override
  public void editStream(String streamPath, StreamDescriptor descriptor) throws IOException {
    Map<String, String> entries = new HashMap<>();
    if (descriptor.getConsumePerms() != null) {
      entries.put("consumeperms", descriptor.getConsumePerms());
    }
    if (descriptor.getAdminPerms() != null) {
      entries.put("adminperms", descriptor.getAdminPerms());
    }
    StreamStore.of(streamPath).editDescriptor(entries);
  }

  /** A group's committed offsets of all of a topic's partitions; feedId is not used. */
  public List<CursorInfo> listCursors(String streamPath, String group, String topicName,
      int feedId) throws IOException {
    List<CursorInfo> cursors = new ArrayList<>();
    for (Map.Entry<Integer, Long> cursor
        : StreamStore.of(streamPath).committed(topicName, group).entrySet()) {
      cursors.add(new CursorInfo(cursor.getKey(), cursor.getValue()));
    }
    return cursors;
  }
}
