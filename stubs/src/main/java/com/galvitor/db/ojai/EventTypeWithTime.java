package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.TimeAndUniq;
import com.galvitor.db.rowcol.TimeDescriptor;

/**
 * Stand-in: the create, update and delete times of a reader's current node, each with its state.
 * The stand-in's rows keep every time in full, so a time is VALID_WITH_EXTERNAL_TIME when set
 * and NOT_SET when not.
 */
public class EventTypeWithTime {

  public enum TimeState {
    NOT_SET, NOT_VALID, VALID_WITH_REFTIME, VALID_WITH_EXTERNAL_TIME
  }

  private final TimeAndUniq createTime = new TimeAndUniq();
  private final TimeAndUniq updateTime = new TimeAndUniq();
  private final TimeAndUniq deleteTime = new TimeAndUniq();
  private TimeState createTimeState = TimeState.NOT_SET;
  private TimeState updateTimeState = TimeState.NOT_SET;
  private TimeState deleteTimeState = TimeState.NOT_SET;

  /** Takes the node's times (null: it has none). */
  void setTimes(TimeDescriptor times) {
    createTimeState = set(createTime, times == null ? null : times.createTime);
    updateTimeState = set(updateTime, times == null ? null : times.updateTime);
    deleteTimeState = set(deleteTime, times == null ? null : times.deleteTime);
  }

  private static TimeState set(TimeAndUniq into, TimeAndUniq time) {
    into.setTime(time == null ? new TimeAndUniq() : time);
    return time == null || time.time() == 0 ? TimeState.NOT_SET
        : TimeState.VALID_WITH_EXTERNAL_TIME;
  }

  public TimeState getCreateTimeState() {
    return createTimeState;
  }

  public TimeState getUpdateTimeState() {
    return updateTimeState;
  }

  public TimeState getDeleteTimeState() {
    return deleteTimeState;
  }

  public TimeAndUniq getCreateTime() {
    return createTime;
  }

  public TimeAndUniq getUpdateTime() {
    return updateTime;
  }

  public TimeAndUniq getDeleteTime() {
    return deleteTime;
  }
}
