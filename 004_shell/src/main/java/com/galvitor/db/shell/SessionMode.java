/*
 * Lists the four session modes the shell can be in.
 */
package com.galvitor.db.shell;

public enum SessionMode {
  GLOBAL,
  FILES,
  TABLES,
  STREAMS,
}
