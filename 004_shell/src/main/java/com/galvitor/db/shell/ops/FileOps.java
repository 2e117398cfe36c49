package com.galvitor.db.shell.ops;

import com.galvitor.db.shell.ShellSession;
import com.galvitor.fs.MapRFileSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/** The file commands of the shell, on the platform's file system. */
public class FileOps {

  private final ShellSession session_;
  private final MapRFileSystem fs_;

  public FileOps(ShellSession session) {
    session_ = session;
    fs_ = session.getFS();
  }

  /** One line per entry: its kind (dir, table, file), its size and its path. */
  public void listFiles(String path) throws IOException {
    Path dir = path == null ? fs_.getWorkingDirectory() : new Path(path);
    for (FileStatus status : fs_.listStatus(dir)) {
      String kind = fs_.isJsonTable(status.getPath()) ? "table" : status.isDirectory() ? "dir" : "file";
      session_.printf("%-5s %12d %s\n", kind, status.getLen(),
          status.getPath().toUri().getPath());
    }
  }

  public void pwd() {
    session_.println(fs_.getWorkingDirectory().toUri().getPath());
  }

  /** Changes to the folder, or to the home folder when none is given. */
  public void setWorkingDirectory(String path) throws IOException {
    Path dir = path == null ? fs_.getHomeDirectory() : new Path(path);
    if (!fs_.getFileStatus(dir).isDirectory()) {
      throw new FileNotFoundException(dir + " is not a directory");
    }
    fs_.setWorkingDirectory(dir);
  }

  public void mkdir(String path) throws IOException {
    fs_.mkdirs(new Path(path == null ? "." : path));
  }

  public void cat(String path) throws IOException {
    try (InputStream in = fs_.open(new Path(path))) {
      IOUtils.copyBytes(in, System.out, 4096, false);
    }
    System.out.flush();
  }
}
