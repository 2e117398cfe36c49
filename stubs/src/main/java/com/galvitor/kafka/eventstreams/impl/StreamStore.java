package com.galvitor.kafka.eventstreams.impl;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

import com.galvitor.fs.LocalCluster;
import com.galvitor.fs.MapRFileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stand-in: the streams store of the stand-in host. A stream is a folder under the stand-in root
 * with its descriptor (file .stream: default partitions, autocreate, changelog flag, permissions)
 * and a folder per topic. A topic folder holds its partition count (file .topic), per partition
 * an append-only log of messages (P.log) with an index of where each message ends (P.idx, 8 bytes
 * a message, so its size gives the end offset), and the offsets committed by each consumer group
 * (file .cursors). Appends hold a file lock and write the log before the index, so readers in any
 * process see whole messages only, in the order they were appended. Deleting a topic removes its
 * folder, its cursors with it.
 */
public final class StreamStore {

  private static final String TOPIC = ".topic";
  private static final String CURSORS = ".cursors";
  private static final String LOCK = ".lock";
  /** The most messages one read returns. */
  private static final int MAX_READ = 8192;
  private static final Map<Path, Object> LOCKS = new ConcurrentHashMap<>();

  private final String path;
  private final Path dir;

  private StreamStore(String path) {
    this.path = path;
    this.dir = LocalCluster.resolve(path);
  }

  /** The stream at an absolute cluster path. */
  public static StreamStore of(String streamPath) {
    return new StreamStore(streamPath);
  }

  /** The stream path and the topic name of a full topic name, "/stream/path:topic". */
  public static String[] split(String fullTopic) {
    int colon = fullTopic.lastIndexOf(':');
    if (colon <= 0 || colon == fullTopic.length() - 1) {
      throw new IllegalArgumentException("Topic " + fullTopic + " is not of the form /stream:topic");
    }
    return new String[] {fullTopic.substring(0, colon), fullTopic.substring(colon + 1)};
  }

  /** A message of a topic partition: its offset, when and by whom it was written, its contents. */
  public static final class Message {
    /** The offset in its partition; -1 for a message not stored yet. */
    public final long offset;
    public final long timestamp;
    public final String producer;
    /** Null is kept apart from empty. */
    public final byte[] key;
    public final byte[] value;
    /** Header keys and values in their order; a value may be null. */
    public final List<Map.Entry<String, byte[]>> headers;

    public Message(long offset, long timestamp, String producer, byte[] key, byte[] value,
        List<Map.Entry<String, byte[]>> headers) {
      this.offset = offset;
      this.timestamp = timestamp;
      this.producer = producer;
      this.key = key;
      this.value = value;
      this.headers = headers;
    }
  }

  public String getPath() {
    return path;
  }

  public boolean exists() {
    return Files.isRegularFile(dir.resolve(MapRFileSystem.STREAM_DESCRIPTOR));
  }

  /** Creates the stream; fails if its path exists. */
  public void create(int defaultPartitions, boolean autoCreate, boolean isChangelog)
      throws IOException {
    if (defaultPartitions <= 0) {
      throw new IOException("The default partition count must be positive: " + defaultPartitions);
    }
    Properties desc = new Properties();
    desc.setProperty("defaultpartitions", Integer.toString(defaultPartitions));
    desc.setProperty("autocreate", Boolean.toString(autoCreate));
    desc.setProperty("ischangelog", Boolean.toString(isChangelog));
    create(desc);
  }

  /** Creates the stream with the descriptor of another; fails if its path exists. */
  public void create(Properties desc) throws IOException {
    Files.createDirectories(dir.getParent());
    try {
      Files.createDirectory(dir);
    } catch (FileAlreadyExistsException e) {
      throw new IOException("Stream " + path + " cannot be created: the path exists");
    }
    write(dir.resolve(MapRFileSystem.STREAM_DESCRIPTOR), desc);
  }

  /** Deletes the stream with its topics. */
  public void delete() throws IOException {
    requireStream();
    Path gone = dir.resolveSibling("." + dir.getFileName() + ".deleted-" + UUID.randomUUID());
    Files.move(dir, gone, StandardCopyOption.ATOMIC_MOVE);
    deleteTree(gone);
  }

  /** A copy of the stream's descriptor. */
  public Properties descriptor() throws IOException {
    try {
      return read(dir.resolve(MapRFileSystem.STREAM_DESCRIPTOR));
    } catch (NoSuchFileException e) {
      throw new IOException("Stream " + path + " does not exist");
    }
  }

  /** Sets entries of the stream's descriptor. */
  public void editDescriptor(Map<String, String> entries) throws IOException {
    requireStream();
    locked(dir.resolve(LOCK), channel -> {
      Properties desc = descriptor();
      desc.putAll(entries);
      write(dir.resolve(MapRFileSystem.STREAM_DESCRIPTOR), desc);
      return null;
    });
  }

  public int defaultPartitions() throws IOException {
    return Integer.parseInt(descriptor().getProperty("defaultpartitions"));
  }

  private boolean autoCreate() throws IOException {
    return Boolean.parseBoolean(descriptor().getProperty("autocreate"));
  }

  /** Whether the stream takes change records of tables only. */
  public boolean isChangelog() throws IOException {
    return Boolean.parseBoolean(descriptor().getProperty("ischangelog"));
  }

  /** The topics and their partition counts. */
  public SortedMap<String, Integer> topics() throws IOException {
    requireStream();
    SortedMap<String, Integer> topics = new TreeMap<>();
    try (Stream<Path> files = Files.list(dir)) {
      for (Path topic : (Iterable<Path>) files::iterator) {
        String name = topic.getFileName().toString();
        int partitions = name.startsWith(".") ? 0 : partitions(name);
        if (partitions > 0) {
          topics.put(name, partitions);
        }
      }
    }
    return topics;
  }

  /** The topic's partition count; 0 when there is no such topic. */
  public int partitions(String topic) throws IOException {
    try {
      return Integer.parseInt(read(dir.resolve(topic).resolve(TOPIC)).getProperty("partitions"));
    } catch (NoSuchFileException e) {
      return 0;
    }
  }

  /** Creates a topic; fails if it exists. */
  public void createTopic(String topic, int partitions) throws IOException {
    checkTopic(topic, partitions);
    locked(dir.resolve(LOCK), channel -> {
      if (partitions(topic) > 0) {
        throw new IOException("Topic " + path + ":" + topic + " already exists");
      }
      Files.createDirectories(dir.resolve(topic));
      setPartitions(topic, partitions);
      return null;
    });
  }

  /** Raises a topic's partition count. */
  public void editTopic(String topic, int partitions) throws IOException {
    checkTopic(topic, partitions);
    locked(dir.resolve(LOCK), channel -> {
      int before = partitions(topic);
      if (before == 0) {
        throw new IOException("Topic " + path + ":" + topic + " does not exist");
      }
      if (partitions < before) {
        throw new IOException("The partitions of " + path + ":" + topic + " cannot go down from "
            + before + " to " + partitions);
      }
      setPartitions(topic, partitions);
      return null;
    });
  }

  /** Deletes a topic with its messages and cursors. */
  public void deleteTopic(String topic) throws IOException {
    requireStream();
    locked(dir.resolve(LOCK), channel -> {
      if (partitions(topic) == 0) {
        throw new IOException("Topic " + path + ":" + topic + " does not exist");
      }
      Path gone = dir.resolve(".deleted-" + UUID.randomUUID());
      Files.move(dir.resolve(topic), gone, StandardCopyOption.ATOMIC_MOVE);
      deleteTree(gone);
      return null;
    });
  }

  /**
   * The topic's partition count. A missing topic is created first, with the stream's default
   * partition count, if the stream allows it.
   */
  public int partitionsCreating(String topic) throws IOException {
    int partitions = partitions(topic);
    if (partitions > 0) {
      return partitions;
    }
    if (!autoCreate()) {
      throw new IOException("Topic " + path + ":" + topic + " does not exist");
    }
    try {
      createTopic(topic, defaultPartitions());
    } catch (IOException e) {
      if (partitions(topic) == 0) {
        throw e;
      }
    }
    return partitions(topic);
  }

  private void setPartitions(String topic, int partitions) throws IOException {
    Properties meta = new Properties();
    meta.setProperty("partitions", Integer.toString(partitions));
    write(dir.resolve(topic).resolve(TOPIC), meta);
  }

  private void checkTopic(String topic, int partitions) throws IOException {
    requireStream();
    if (topic.isEmpty() || topic.startsWith(".") || topic.contains("/") || topic.contains(":")) {
      throw new IOException("Invalid topic name: " + topic);
    }
    if (partitions <= 0) {
      throw new IOException("The partition count must be positive: " + partitions);
    }
  }

  private void requireStream() throws IOException {
    if (!exists()) {
      throw new IOException("Stream " + path + " does not exist");
    }
  }

  /** Appends messages to a partition and returns the offset of the first. */
  public long append(String topic, int partition, List<Message> messages) throws IOException {
    int partitions = partitions(topic);
    if (partitions == 0) {
      throw new IOException("Topic " + path + ":" + topic + " does not exist");
    }
    if (partition < 0 || partition >= partitions) {
      throw new IOException("Topic " + path + ":" + topic + " has no partition " + partition
          + " (it has " + partitions + ")");
    }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(data);
    long[] sizes = new long[messages.size()];
    for (int i = 0; i < sizes.length; i++) {
      int before = data.size();
      encode(messages.get(i), out);
      sizes[i] = data.size() - before;
    }
    Path partitionDir = dir.resolve(topic);
    try {
      return locked(partitionDir.resolve(partition + ".idx"), index -> {
        long first = index.size() / 8;
        long end = first == 0 ? 0 : readLong(index, index.size() - 8);
        try (FileChannel log = FileChannel.open(partitionDir.resolve(partition + ".log"), CREATE,
            WRITE)) {
          writeFully(log, ByteBuffer.wrap(data.toByteArray()), end);
        }
        ByteBuffer ends = ByteBuffer.allocate(8 * sizes.length);
        for (long size : sizes) {
          end += size;
          ends.putLong(end);
        }
        ends.flip();
        writeFully(index, ends, first * 8);
        return first;
      });
    } catch (NoSuchFileException e) {
      throw new IOException("Topic " + path + ":" + topic + " does not exist");
    }
  }

  /** The offset the next message of the partition gets. */
  public long endOffset(String topic, int partition) throws IOException {
    Path index = dir.resolve(topic).resolve(partition + ".idx");
    return Files.exists(index) ? Files.size(index) / 8 : 0;
  }

  /**
   * Messages of a partition from an offset on: at most maxMessages, and only as many as fit in
   * maxBytes of stored size, but at least one if there is one.
   */
  public List<Message> read(String topic, int partition, long offset, int maxMessages,
      long maxBytes) throws IOException {
    List<Message> messages = new ArrayList<>();
    Path partitionDir = dir.resolve(topic);
    try (FileChannel index = FileChannel.open(partitionDir.resolve(partition + ".idx"), READ);
        FileChannel log = FileChannel.open(partitionDir.resolve(partition + ".log"), READ)) {
      int count = (int) Math.min(Math.min(index.size() / 8 - offset, maxMessages), MAX_READ);
      if (count <= 0) {
        return messages;
      }
      long start = offset == 0 ? 0 : readLong(index, (offset - 1) * 8);
      ByteBuffer ends = ByteBuffer.allocate(8 * count);
      readFully(index, ends, offset * 8);
      ends.flip();
      int n = 1;
      while (n < count && ends.getLong(8 * n) - start <= maxBytes) {
        n++;
      }
      ByteBuffer data = ByteBuffer.allocate((int) (ends.getLong(8 * (n - 1)) - start));
      readFully(log, data, start);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data.array()));
      for (int i = 0; i < n; i++) {
        messages.add(decode(offset + i, in));
      }
    } catch (NoSuchFileException e) {
      return messages;
    }
    return messages;
  }

  /** Stores a group's committed offsets of some of a topic's partitions. */
  public void commit(String topic, String group, Map<Integer, Long> offsets) throws IOException {
    if (partitions(topic) == 0) {
      throw new IOException("Topic " + path + ":" + topic + " does not exist");
    }
    try {
      locked(dir.resolve(topic).resolve(CURSORS), channel -> {
        Properties cursors = read(channel);
        for (Map.Entry<Integer, Long> offset : offsets.entrySet()) {
          cursors.setProperty(offset.getKey() + ":" + group, offset.getValue().toString());
        }
        StringWriter text = new StringWriter();
        cursors.store(text, null);
        channel.truncate(0);
        writeFully(channel, StandardCharsets.UTF_8.encode(text.toString()), 0);
        return null;
      });
    } catch (NoSuchFileException e) {
      throw new IOException("Topic " + path + ":" + topic + " does not exist");
    }
  }

  /** A group's committed offsets of a topic, by partition. */
  public SortedMap<Integer, Long> committed(String topic, String group) throws IOException {
    SortedMap<Integer, Long> offsets = new TreeMap<>();
    Properties cursors;
    try {
      cursors = locked(dir.resolve(topic).resolve(CURSORS), StreamStore::read);
    } catch (NoSuchFileException e) {
      return offsets;
    }
    for (String key : cursors.stringPropertyNames()) {
      int colon = key.indexOf(':');
      if (key.substring(colon + 1).equals(group)) {
        offsets.put(Integer.valueOf(key.substring(0, colon)), Long.valueOf(cursors.getProperty(key)));
      }
    }
    return offsets;
  }

  private static void encode(Message message, DataOutputStream out) throws IOException {
    out.writeLong(message.timestamp);
    out.writeUTF(message.producer);
    writeBytes(message.key, out);
    writeBytes(message.value, out);
    out.writeInt(message.headers.size());
    for (Map.Entry<String, byte[]> header : message.headers) {
      out.writeUTF(header.getKey());
      writeBytes(header.getValue(), out);
    }
  }

  private static Message decode(long offset, DataInputStream in) throws IOException {
    long timestamp = in.readLong();
    String producer = in.readUTF();
    byte[] key = readBytes(in);
    byte[] value = readBytes(in);
    List<Map.Entry<String, byte[]>> headers = new ArrayList<>();
    for (int i = in.readInt(); i > 0; i--) {
      headers.add(new AbstractMap.SimpleImmutableEntry<>(in.readUTF(), readBytes(in)));
    }
    return new Message(offset, timestamp, producer, key, value, headers);
  }

  private static void writeBytes(byte[] bytes, DataOutputStream out) throws IOException {
    out.writeInt(bytes == null ? -1 : bytes.length);
    if (bytes != null) {
      out.write(bytes);
    }
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    in.readFully(bytes);
    return bytes;
  }

  private interface LockedAction<T> {
    T run(FileChannel channel) throws IOException;
  }

  /** Runs the action on the file, opened and locked against other threads and processes. */
  private static <T> T locked(Path file, LockedAction<T> action) throws IOException {
    synchronized (LOCKS.computeIfAbsent(file, f -> new Object())) {
      try (FileChannel channel = FileChannel.open(file, CREATE, READ, WRITE);
          FileLock lock = channel.lock()) {
        return action.run(channel);
      }
    }
  }

  private static long readLong(FileChannel channel, long position) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(8);
    readFully(channel, buffer, position);
    return buffer.getLong(0);
  }

  private static void readFully(FileChannel channel, ByteBuffer buffer, long position)
      throws IOException {
    while (buffer.hasRemaining()) {
      if (channel.read(buffer, position + buffer.position()) < 0) {
        throw new IOException("Unexpected end of a stream file");
      }
    }
  }

  private static void writeFully(FileChannel channel, ByteBuffer buffer, long position)
      throws IOException {
    while (buffer.hasRemaining()) {
      channel.write(buffer, position + buffer.position());
    }
  }

  private static Properties read(Path file) throws IOException {
    Properties properties = new Properties();
    properties.load(new StringReader(Files.readString(file)));
    return properties;
  }

  private static Properties read(FileChannel channel) throws IOException {
    ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
    readFully(channel, bytes, 0);
    Properties properties = new Properties();
    properties.load(new StringReader(new String(bytes.array(), StandardCharsets.UTF_8)));
    return properties;
  }

  /** Replaces the file at once, so that readers see the old or the new content. */
  private static void write(Path file, Properties properties) throws IOException {
    StringWriter text = new StringWriter();
    properties.store(text, null);
    Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
    Files.writeString(tmp, text.toString());
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private static void deleteTree(Path top) throws IOException {
    try (Stream<Path> files = Files.walk(top)) {
      for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
        Files.delete(file);
      }
    }
  }
}
