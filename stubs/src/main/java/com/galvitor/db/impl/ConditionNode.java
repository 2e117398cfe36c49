package com.galvitor.db.impl;

/** Stand-in: the parts of the platform's conditions. */
public final class ConditionNode {

  private ConditionNode() {
  }

  /** A range of row keys, from the start (inclusive) to the stop (exclusive); empty: unbounded. */
  public static class RowkeyRange {
    private final byte[] startRow;
    private final byte[] stopRow;

    public RowkeyRange(byte[] startRow, byte[] stopRow) {
      this.startRow = startRow;
      this.stopRow = stopRow;
    }

    public byte[] getStartRow() {
      return startRow;
    }

    public byte[] getStopRow() {
      return stopRow;
    }
  }
}
