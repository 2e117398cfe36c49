/*
 * Lets comparison workers report a mismatch and ask whether to stop.
 */
package com.galvitor.db.mapreduce.tools.impl;

public interface FailureTracker {

  void notifyMismatch();

  boolean shouldExit();

}
