package com.galvitor.db.shell.commands;

import com.galvitor.db.shell.ShellSession;

import java.io.IOException;

import org.ojai.json.JsonOptions;
import org.springframework.shell.core.CommandMarker;

/** The base of the shell's command beans; all of them share one session. */
public abstract class ShellCommands implements CommandMarker {

  private static ShellSession shared;

  protected final ShellSession session_;

  public ShellCommands() throws IOException {
    synchronized (ShellCommands.class) {
      if (shared == null) {
        shared = new ShellSession();
      }
      session_ = shared;
    }
  }

  /** The options a command prints documents with: its own flags, else the session's. */
  protected JsonOptions getCmdJsonOptions(String withTags, String pretty) {
    JsonOptions defaults = session_.getJsonOptions();
    JsonOptions options = new JsonOptions();
    if (withTags == null ? defaults.isWithTags() : Boolean.parseBoolean(withTags)) {
      options = options.withTags();
    }
    if (pretty == null ? defaults.isPretty() : Boolean.parseBoolean(pretty)) {
      options = options.pretty();
    }
    return options;
  }
}
