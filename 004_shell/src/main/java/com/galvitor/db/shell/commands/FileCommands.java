/*
 * Maps the file commands ls, pwd, cd, mkdir and cat onto one FileOps object built from the
 * inherited session_. Each command method passes its path option, if it has one, straight through
 * to FileOps.
 */
package com.galvitor.db.shell.commands;

import com.galvitor.db.shell.ops.FileOps;

import java.io.IOException;

import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class FileCommands extends ShellCommands {
  /**
   * Created once per component and shared by every command method below, so all of them act on the
   * same session.
   */
  private FileOps fileOps_;

  /**
   * The parent constructor has already run here, so FileOps receives whatever session_ the parent
   * class holds.
   */
  public FileCommands() throws IOException {
    this.fileOps_ = new FileOps(session_);
  }

  /**
   * Returns true without any check, so the four listed commands are offered in every session mode.
   */
  @CliAvailabilityIndicator({"ls", "pwd", "cd", "cat"})
  public boolean available() {
    return true;
  }

  /**
   * The empty key lets the path be given positionally, as in "ls /tables". The option is not
   * mandatory, so FileOps.listFiles decides what an omitted path means.
   */
  @CliCommand(value = {"ls"}, help = "Lists files and folders.")
  public void ls(@CliOption(key = {"", "path", "p"},
      help = "Path") final String path) throws Exception {
    fileOps_.listFiles(path);
  }

  @CliCommand(value = {"pwd"}, help = "Print the absolute path of the current working directory.")
  public void pwd() throws IOException {
    fileOps_.pwd();
  }

  @CliCommand(value = {"cd"}, help = "Change the current directory to the specified path.")
  public void cd(@CliOption(key = {"", "path", "p"},
      help = "User's home directory") String path) throws IOException {
    fileOps_.setWorkingDirectory(path);
  }


  @CliCommand(value = {"mkdir"}, help = "Create a directory at the specified path.")
  public void mkdir(@CliOption(key = {"", "path", "p"}
      ) String path) throws IOException {
    fileOps_.mkdir(path);
  }

  /**
   * Unlike ls, cd and mkdir, this path is mandatory, so Spring Shell rejects "cat" with no file.
   */
  @CliCommand(value = {"cat"}, help = "Print the content of the specified file on the standard output")
  public void cat(@CliOption(key = {"", "path", "p"}, mandatory = true,
      help = "File to print") String path) throws IOException {
    fileOps_.cat(path);
  }
}
