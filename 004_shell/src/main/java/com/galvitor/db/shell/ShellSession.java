package com.galvitor.db.shell;

import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.ojai.json.JsonOptions;

/**
 * The state of one shell: the file system with its working directory, the session mode, and the
 * defaults for printing documents and opening tables. It also prints the commands' output.
 */
public class ShellSession {

  private final MapRFileSystem fs;
  private final JsonOptions jsonOptions = new JsonOptions();
  private final TableOptions tableOptions = new TableOptions();

  /** How the session opens tables. */
  public static class TableOptions {
    public boolean isBufferWrite() {
      // Nothing turns buffered writes on: tables are opened unbuffered.
      return false;
    }
  }

  public ShellSession() throws IOException {
    fs = (MapRFileSystem) FileSystem.get(new Configuration());
  }

  public MapRFileSystem getFS() {
    return fs;
  }

  /** Table commands are offered in table mode, where a session starts. */
  public boolean inTableMode() {
    // The session is always in table mode: nothing switches modes.
    return true;
  }

  /** Whether a stream may be read as raw table rows instead of as messages. */
  public boolean isRawStreamScan() {
    return false;
  }

  public JsonOptions getJsonOptions() {
    return jsonOptions;
  }

  public TableOptions getTableOptions() {
    return tableOptions;
  }

  public void printf(String format, Object... args) {
    System.out.printf(format, args);
  }

  public void println(Object o) {
    System.out.println(o);
  }

  /** Prints to the error output; an array, such as a stack trace, one element a line. */
  public void err_println(Object o) {
    if (o instanceof Object[]) {
      for (Object element : (Object[]) o) {
        System.err.println("\t" + element);
      }
    } else {
      System.err.println(o);
    }
  }
}
