package com.galvitor.db.impl;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.TimeAndUniq;
import com.galvitor.db.rowcol.TimeDescriptor;
import com.galvitor.fs.LocalCluster;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonDocumentStream;

/**
 * Stand-in: one table of the stand-in host, a folder under the stand-in root holding its descriptor
 * (a JSON document, file .table) and its rows (file .rows). The rows file is a log of JSON lines,
 * {"put": row} (the row with the times of its nodes, see RowcolCodec) or {"delete": id}, each the
 * new state of one row; a table replays it on open, reads what other handles and processes appended
 * since, and appends under a file lock. Rows are kept in the order of their encoded ids (IdCodec).
 * Stored rows are never changed in place: a write replaces them, so a snapshot stays valid. Each
 * write gets a time later than every time in the table (a uniq number keeps apart the writes of one
 * millisecond), and appends its change record to the table's changelogs (Changelog) first.
 */
public final class TableStore {

  private static final String ROWS = ".rows";
  private static final Map<Path, TableStore> OPEN = new HashMap<>();

  private final String path;
  private final Path dir;
  private final Path descFile;
  private final Path rowsFile;

  private JsonDocument desc;
  private Object descStamp;
  private final TreeMap<ByteBuffer, DBDocumentImpl> rows = new TreeMap<>();
  private TimeAndUniq lastTime = new TimeAndUniq();
  private Object rowsKey;
  private long rowsOffset;

  private TableStore(String path, Path dir) {
    this.path = path;
    this.dir = dir;
    this.descFile = dir.resolve(MapRFileSystem.TABLE_DESCRIPTOR);
    this.rowsFile = dir.resolve(ROWS);
  }

  /** The table at an absolute cluster path; one instance per table in a JVM. */
  public static synchronized TableStore of(String clusterPath) {
    Path dir = LocalCluster.resolve(clusterPath);
    return OPEN.computeIfAbsent(dir, d -> new TableStore(clusterPath, d));
  }

  public String getPath() {
    return path;
  }

  public synchronized boolean exists() {
    return Files.isRegularFile(descFile);
  }

  /** Creates the table with its descriptor; fails if it exists. */
  public synchronized void create(JsonDocument descriptor) {
    if (exists()) {
      throw new DBException("Table " + path + " already exists");
    }
    try {
      Files.createDirectories(dir);
      Files.write(rowsFile, new byte[0]);
      writeDescriptor(descriptor);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Deletes the table's folder; false if there was no table. */
  public synchronized boolean delete() {
    if (!exists()) {
      return false;
    }
    try (Stream<Path> files = Files.walk(dir)) {
      for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
        Files.delete(p);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return true;
  }

  /** A copy of the descriptor document. */
  public synchronized JsonDocument getDescriptor() {
    refresh();
    return (JsonDocument) JsonDocumentStream.parse(desc.asJsonString(JsonOptions.WITH_TAGS));
  }

  public synchronized void setDescriptor(JsonDocument descriptor) {
    refresh();
    writeDescriptor(descriptor);
  }

  private void writeDescriptor(JsonDocument descriptor) {
    try {
      Path tmp = Files.createTempFile(dir, ".table", ".tmp");
      Files.write(tmp, descriptor.asJsonString(JsonOptions.WITH_TAGS).getBytes(StandardCharsets.UTF_8));
      Files.move(tmp, descFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The stored row with that key, or null; not to be changed. */
  public synchronized DBDocumentImpl get(ByteBuffer key) {
    refresh();
    return rows.get(key);
  }

  /** A snapshot of the stored rows in key order; the documents are not to be changed. */
  public synchronized List<DBDocumentImpl> scan() {
    refresh();
    return new ArrayList<>(rows.values());
  }

  /**
   * Replaces the row of the key with what the operation makes of it (null: no row). The operation
   * gets the current row, or null, and the time of this write; it must return a new row with the
   * times of its nodes, null to delete, or the row it got to leave it as it is. Runs under the
   * table's file lock, on the latest rows.
   */
  public synchronized DBDocumentImpl write(ByteBuffer key,
      BiFunction<DBDocumentImpl, TimeAndUniq, DBDocumentImpl> op) {
    if (!exists()) {
      throw notFound();
    }
    try (FileChannel ch = FileChannel.open(rowsFile, StandardOpenOption.WRITE,
        StandardOpenOption.APPEND);
        FileLock lock = ch.lock()) {
      refresh();
      DBDocumentImpl before = rows.get(key);
      long now = System.currentTimeMillis();
      TimeAndUniq time = now > lastTime.time() ? new TimeAndUniq(now, 0)
          : new TimeAndUniq(lastTime.time(), lastTime.uniq() + 1);
      DBDocumentImpl after = op.apply(before, time);
      if (after == before) {
        return after;
      }
      Changelog.append(path, desc, key, before, after, time);
      String line = after == null ? "{\"delete\":" + IdCodec.decode(key).asJsonString(JsonOptions.WITH_TAGS) + "}"
          : "{\"put\":" + RowcolCodec.toTimedJsonString(after) + "}";
      byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
      ch.write(ByteBuffer.wrap(bytes));
      rowsOffset += bytes.length;
      apply(key, after);
      return after;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  DBException notFound() {
    return new DBException("Table " + path + " does not exist");
  }

  private void apply(ByteBuffer key, DBDocumentImpl row) {
    if (row == null) {
      rows.remove(key);
      return;
    }
    rows.put(key, row);
    TimeDescriptor root = row.getTimes().get(FieldPath.parseFrom(""));
    if (root != null && TimeAndUniq.cmp(root.updateTime, lastTime) > 0) {
      lastTime = root.updateTime;
    }
  }

  private static Object stamp(Path file) throws IOException {
    BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
    return List.of(Objects.toString(a.fileKey()), a.size(), a.lastModifiedTime());
  }

  /** Reads the descriptor if it changed and the rows that other handles appended. */
  private void refresh() {
    try {
      if (!exists()) {
        throw notFound();
      }
      Object stamp = stamp(descFile);
      if (!stamp.equals(descStamp)) {
        desc = JsonDocumentStream.parse(Files.readString(descFile));
        descStamp = stamp;
      }
      BasicFileAttributes a = Files.readAttributes(rowsFile, BasicFileAttributes.class);
      if (!Objects.equals(a.fileKey(), rowsKey) || a.size() < rowsOffset) {
        rows.clear();
        lastTime = new TimeAndUniq();
        rowsOffset = 0;
        rowsKey = a.fileKey();
      }
      if (a.size() > rowsOffset) {
        readRows();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void readRows() throws IOException {
    byte[] bytes;
    try (FileChannel ch = FileChannel.open(rowsFile, StandardOpenOption.READ)) {
      ByteBuffer buf = ByteBuffer.allocate((int) (ch.size() - rowsOffset));
      while (buf.hasRemaining() && ch.read(buf, rowsOffset + buf.position()) > 0) {
        continue;
      }
      bytes = buf.array();
    }
    int start = 0;
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == '\n') {
        Document line = JsonDocumentStream.parse(new String(bytes, start, i - start,
            StandardCharsets.UTF_8));
        Value deleted = line.getValue("delete");
        if (deleted != null) {
          apply(IdCodec.encode(deleted), null);
        } else {
          DBDocumentImpl row = RowcolCodec.fromTimedJson((Document) line.getValue("put"));
          apply(IdCodec.encode(row.getId()), row);
        }
        start = i + 1;
      }
    }
    rowsOffset += start;
  }
}
