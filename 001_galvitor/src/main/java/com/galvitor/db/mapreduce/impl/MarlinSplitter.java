package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.TabletInfoImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;

/** The input splits of a stream read as a table of messages: one split per tablet. */
public final class MarlinSplitter {

  private MarlinSplitter() {
  }

  public static List<InputSplit> getMarlinSplits(String table, TabletInfo[] tablets) {
    List<InputSplit> splits = new ArrayList<>();
    for (TabletInfo tablet : tablets) {
      TabletInfoImpl t = (TabletInfoImpl) tablet;
      splits.add(new TableSplit(table, t.getCondition(), t.getRowKeyRange().getStartRow(),
          t.getRowKeyRange().getStopRow(), t.getLocations(), 0L));
    }
    return splits;
  }
}
