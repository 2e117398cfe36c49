package com.galvitor.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

/**
 * Stand-in: the platform's file system, the default file system (maprfs:///) of the stand-in host.
 * It keeps its files under the stand-in root (LocalCluster); tables and streams are folders in it.
 */
public class MapRFileSystem extends FileSystem {

  /** The file that makes a folder a table (see com.galvitor.db.impl.TableStore). */
  public static final String TABLE_DESCRIPTOR = ".table";

  /** The file that makes a folder a stream (see com.galvitor.kafka.eventstreams.impl.StreamStore). */
  public static final String STREAM_DESCRIPTOR = ".stream";

  private static final URI URI_ROOT = URI.create("maprfs:///");

  private final RawLocalFileSystem local = new RawLocalFileSystem();
  private Path workingDir = new Path(URI_ROOT);

  @Override
  public String getScheme() {
    return "maprfs";
  }

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    local.initialize(URI.create("file:///"), conf);
    Files.createDirectories(LocalCluster.root());
  }

  @Override
  public URI getUri() {
    return URI_ROOT;
  }

  /** The path resolved against the working directory, without scheme. */
  public Path makeAbsolute(Path path) {
    Path absolute = path.isAbsolute() ? path : new Path(workingDir, path);
    // Keeps only the URI path, dropping scheme and authority, so every URI maps under one local
    // root.
    return new Path(absolute.toUri().getPath());
  }

  private Path toLocal(Path path) {
    return new Path(LocalCluster.resolve(makeAbsolute(path).toString()).toUri());
  }

  private FileStatus toCluster(FileStatus status) throws IOException {
    String path = LocalCluster.clusterPath(Paths.get(status.getPath().toUri()));
    return new FileStatus(status.getLen(), status.isDirectory(), status.getReplication(),
        status.getBlockSize(), status.getModificationTime(), status.getAccessTime(),
        status.getPermission(), status.getOwner(), status.getGroup(), makeQualified(new Path(path)));
  }

  /** Whether the path is a table, or a stream, which reads and writes as a table of messages. */
  public boolean isJsonTable(Path path) {
    return Files.isRegularFile(LocalCluster.resolve(makeAbsolute(path).toString())
        .resolve(TABLE_DESCRIPTOR)) || isStream(path);
  }

  public boolean isStream(Path path) {
    return Files.isRegularFile(LocalCluster.resolve(makeAbsolute(path).toString())
        .resolve(STREAM_DESCRIPTOR));
  }

  @Override
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    return local.open(toLocal(f), bufferSize);
  }

  @Override
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite,
      int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
    return local.create(toLocal(f), permission, overwrite, bufferSize, replication, blockSize,
        progress);
  }

  @Override
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress)
      throws IOException {
    return local.append(toLocal(f), bufferSize, progress);
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    return local.rename(toLocal(src), toLocal(dst));
  }

  @Override
  public boolean delete(Path f, boolean recursive) throws IOException {
    return local.delete(toLocal(f), recursive);
  }

  @Override
  public FileStatus[] listStatus(Path f) throws FileNotFoundException, IOException {
    FileStatus[] statuses = local.listStatus(toLocal(f));
    for (int i = 0; i < statuses.length; i++) {
      statuses[i] = toCluster(statuses[i]);
    }
    return statuses;
  }

  @Override
  public void setWorkingDirectory(Path dir) {
    workingDir = makeQualified(makeAbsolute(dir));
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public Path getHomeDirectory() {
    return makeQualified(new Path("/user/" + System.getProperty("user.name")));
  }

  @Override
  public boolean mkdirs(Path f, FsPermission permission) throws IOException {
    return local.mkdirs(toLocal(f), permission);
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    return toCluster(local.getFileStatus(toLocal(f)));
  }
}
