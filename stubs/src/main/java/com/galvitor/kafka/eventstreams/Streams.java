package com.galvitor.kafka.eventstreams;

import com.galvitor.kafka.eventstreams.impl.MessageStore;
import com.galvitor.kafka.eventstreams.impl.StreamStore;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.ojai.store.DocumentStore;

/** Stand-in: the platform's streams, over the stand-in streams store (StreamStore). */
public final class Streams {

  private Streams() {
  }

  public static Admin newAdmin(Configuration conf) {
    return new MarlinAdminImpl();
  }

  public static StreamDescriptor newStreamDescriptor() {
    return new StreamDescriptor();
  }

  /** The messages of a stream, read as a table of message documents (see MessageStore). */
  public static DocumentStore getMessageStore(String streamPath) throws IOException {
    return messageStore(streamPath, topic -> true);
  }

  /** The messages of a stream; the configuration's tuning entries do not matter to the stand-in. */
  public static DocumentStore getMessageStore(String streamPath, Configuration conf)
      throws IOException {
    return messageStore(streamPath, topic -> true);
  }

  /** The messages of the named topics of a stream. */
  public static DocumentStore getMessageStore(String streamPath, Configuration conf,
      String[] topicNames) throws IOException {
    List<String> names = Arrays.asList(topicNames);
    return messageStore(streamPath, names::contains);
  }

  /** The messages of the topics of a stream whose names match the pattern. */
  public static DocumentStore getMessageStore(String streamPath, Configuration conf,
      Pattern topicPattern) throws IOException {
    return messageStore(streamPath, topic -> topicPattern.matcher(topic).matches());
  }

  private static DocumentStore messageStore(String streamPath, Predicate<String> topics)
      throws IOException {
    StreamStore stream = StreamStore.of(streamPath);
    if (!stream.exists()) {
      throw new IOException("Stream " + streamPath + " does not exist");
    }
    return new MessageStore(stream, topics);
  }
}
