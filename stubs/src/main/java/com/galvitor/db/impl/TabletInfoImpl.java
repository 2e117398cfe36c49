package com.galvitor.db.impl;

import com.galvitor.db.TabletInfo;

import org.ojai.store.QueryCondition;

/**
 * Stand-in: a tablet of a table, a range of row keys. Its condition selects the rows of its range
 * that also meet the condition it was given.
 */
public class TabletInfoImpl implements TabletInfo {

  private final QueryCondition condition;
  private final ConditionNode.RowkeyRange range;
  private final String[] locations;
  private final String fid;

  public TabletInfoImpl(QueryCondition condition, String[] locations, long estimatedSize,
      long estimatedRows) {
    this.condition = condition;
    this.range = ((ConditionImpl) condition).getRowkeyRanges().get(0);
    this.locations = locations;
    this.fid = null;
  }

  public TabletInfoImpl(ConditionImpl condition, ConditionNode.RowkeyRange range,
      String[] locations, long estimatedSize, long estimatedRows, String fid) {
    this.condition = new ConditionImpl().and().condition(condition)
        .condition(ConditionImpl.ofRange(range)).close().build();
    this.range = range;
    this.locations = locations;
    this.fid = fid;
  }

  @Override
  public QueryCondition getCondition() {
    return condition;
  }

  @Override
  public String[] getLocations() {
    return locations;
  }

  public ConditionNode.RowkeyRange getRowKeyRange() {
    return range;
  }

  /** The id of the tablet in its table. */
  public String getFid() {
    return fid;
  }
}
