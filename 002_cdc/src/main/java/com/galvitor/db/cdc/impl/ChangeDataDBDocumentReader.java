/*
 * Turns the event stream of a wrapped document reader into change-data nodes. Each node carries a
 * change operation (SET, MERGE, DELETE or NULL), an operation time, a field name or array index
 * and, for scalar leaves, the value. nextChangeDataNode first drains nodes that getRootTS read
 * ahead into a queue, then calls nextChangeDataNodeInternal, which classifies each event from its
 * create, update and delete timestamps. When one event yields a DELETE followed by a MERGE, the
 * second node is held in nextChangeNode_ and returned on the following call. The value getters
 * read from currentChangeNode_, a single reused object whose contents last only until the next
 * call.
 */
package com.galvitor.db.cdc.impl;

import com.galvitor.baseutils.BinaryString;
import com.galvitor.db.ControlInfo;
import com.galvitor.db.ojai.DBDocumentReader2;
import com.galvitor.db.ojai.DBDocumentReaderBase;
import com.galvitor.db.ojai.EventTypeWithTime;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.TimeAndUniq;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeOp;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@API.Internal
public class ChangeDataDBDocumentReader extends DBDocumentReaderBase {

  /**
   * Every node handed to callers is this one object, overwritten in place, so a caller that keeps
   * a node must copy it, as getRootTS does.
   */
  private ChangeNodeImpl currentChangeNode_ = null;
  /**
   * Holds the MERGE half of a delete-then-merge event; hasNextChangeNode_ makes the next internal
   * call return it before reading another event.
   */
  private ChangeNodeImpl nextChangeNode_ = null;
  boolean hasNextChangeNode_ = false;
  private DBDocumentReader2 dbReader_ = null;
  /**
   * Reused holder that the wrapped reader fills on each event with the create, update and delete
   * time states and times.
   */
  private EventTypeWithTime currentEventTypeWithTime_ = null;
  /**
   * Nodes read ahead by getRootTS, in reading order; nextChangeDataNode returns them before
   * reading further.
   */
  private Queue<ChangeNodeImpl> nodeQueue_ = null;
  /**
   * Most recent node queued by getRootTS; cleared once nextChangeDataNode finds the queue empty.
   */
  private ChangeNodeImpl lastNodeInQueue_ = null;
  /**
   * Also written into a reference-time holder whose time is 0 when the root timestamps are absent
   * or all zero.
   */
  private long rowTS_ = 0L; // row timestamp, not valid, just to be used as fallback value
  /**
   * Used as both op and server time of every node built from an event that has no cdc timestamps
   * at all.
   */
  private long opBaseTime_ = 0L; // op time if it doesn't not exist, not valid, just to be used as fallback value
  /**
   * Index 0 is create, 1 update, 2 delete, as read by the zero-time fallbacks; refreshed from the
   * reader on every internal read.
   */
  TimeAndUniq[] rootTS_ = null; // create/update/delete timestamps on the root of ChangeData doc
  /**
   * Once true, getRootTS returns the cached rootTS_ without reading any further events.
   */
  private boolean doneSearchRootTS_ = false;
  /**
   * When rowOp_ is null and a container's create time equals its update time, this picks SET
   * (region copy) over MERGE.
   */
  boolean isRegionCopy_ = false; // set when no row timestamp was given
  /**
   * Used for top-level container events that have no timestamps, and, when non-null, as the op
   * wherever a container's create time equals its update time.
   */
  ChangeOp rowOp_ = null;
  /**
   * Nesting depth, tracked only on events without cdc timestamps: raised after a start event picks
   * its op and lowered before an end event picks its op, so the outermost start and end both see 0
   * and get rowOp_.
   */
  int currentLevel = 0;
  final static Logger LOG = LoggerFactory.getLogger(ChangeDataDBDocumentReader.class);

  /**
   * A rowTS of 0 marks the reader as a region copy; a null reader is rejected.
   */
  public ChangeDataDBDocumentReader(DBDocumentReader2 dbReader, long rowTS, long opBaseTime, ChangeOp rowOp)
     throws IllegalArgumentException {
    if (dbReader == null) {
      throw new IllegalArgumentException("DBDocumentReader2 is null.");
    }
    dbReader_ = dbReader;
    currentChangeNode_ = new ChangeNodeImpl();
    nextChangeNode_ = new ChangeNodeImpl();
    hasNextChangeNode_ = false;
    currentEventTypeWithTime_ = new EventTypeWithTime();
    nodeQueue_ = new LinkedList<ChangeNodeImpl>();
    lastNodeInQueue_ = null;
    doneSearchRootTS_ = false;
    rowTS_ = rowTS;
    opBaseTime_ = opBaseTime;
    isRegionCopy_ = (rowTS_ == 0);
    rowOp_ = rowOp;
  }

  /**
   * Wraps the wrapped reader's current scalar in a Value, so it must run while that reader is
   * still on the event; NULL and container types reach the default case and throw, which is why
   * callers only use it when hasValue is set.
   */
  private Value getCachedCurrentValue(EventType eventType) {
    switch (eventType) {
    case BOOLEAN:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getBoolean());
    case STRING:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getString());

    case BYTE:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getByte());
    case SHORT:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getShort());
    case FLOAT:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getFloat());
    case INT:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getInt());
    case DOUBLE:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getDouble());
    case LONG:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getLong());

    case DECIMAL:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getDecimal());

    case DATE:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getDate());
    case TIME:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getTime());
    case TIMESTAMP:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getTimestamp());
    case INTERVAL:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getInterval());
    case BINARY:
      return DBValueBuilderImpl.KeyValueBuilder.initFrom(dbReader_.getBinary());
    default:
      throw new IllegalStateException("EventType(" + eventType + ") is not a Value Type, cannot"
          + " turn into a ojai Value.");
    }
  }

  /**
   * Queued nodes are copied into currentChangeNode_ so callers always get the same object whether
   * or not the node came from read-ahead.
   */
  public ChangeNodeImpl nextChangeDataNode() {
    if (nodeQueue_.isEmpty() != true) {
      ChangeNodeImpl tmpNode = nodeQueue_.remove();
      currentChangeNode_.setValues(tmpNode.getEvent(), tmpNode.getOp(), tmpNode.getOpTimestamp(),
          tmpNode.getServerTimestamp(), tmpNode.getFieldName(), tmpNode.getArrayIndex(),
          tmpNode.getArrayIndexTime(), tmpNode.getValue(), tmpNode.inMap(), true);
      return currentChangeNode_;
    } else {
      lastNodeInQueue_ = null;
      return nextChangeDataNodeInternal();
    }
  }

  /**
   * Only start events are rewritten: a DELETE of a map or array becomes a single NODE event, while
   * END_MAP and END_ARRAY keep their event even under DELETE.
   */
  private static ChangeNodeImpl correctEvent(ChangeNodeImpl node) {
    if (node.getOp() == ChangeOp.DELETE
        && (node.getEvent() == ChangeEvent.START_MAP || node.getEvent() == ChangeEvent.START_ARRAY)) {
      node.setEvent(ChangeEvent.NODE);
    }
    return node;

  }

  /**
   * Returns the pending second node if there is one, otherwise reads and classifies one event from
   * the wrapped reader; it returns null at the end of the stream.
   */
  private ChangeNodeImpl nextChangeDataNodeInternal() {
    if (hasNextChangeNode_) {
      hasNextChangeNode_ = false;
      currentChangeNode_.setValues(nextChangeNode_.getEvent(), nextChangeNode_.getOp(),
          nextChangeNode_.getOpTimestamp(), nextChangeNode_.getServerTimestamp(),
          nextChangeNode_.getFieldName(), nextChangeNode_.getArrayIndex(),
          nextChangeNode_.getArrayIndexTime(), nextChangeNode_.getValue(), nextChangeNode_.inMap(),
          true);
      nextChangeNode_.ResetValues();
      return currentChangeNode_;
    }
    EventType et = dbReader_.nextEventWithTime(currentEventTypeWithTime_);
    if (et == null) {
      return null;
    }

    ChangeEvent event = null;
    boolean hasValue = false;
    ChangeOp defaultOp = null;

    // Containers default to MERGE; NULL and scalars default to SET, and only scalars carry a
    // value.
    if (et.compareTo(EventType.NULL) == 0) {
      event = ChangeEvent.NODE;
      defaultOp = ChangeOp.SET;
    } else if (et.compareTo(EventType.START_MAP) == 0) {
      event = ChangeEvent.START_MAP;
      defaultOp = ChangeOp.MERGE;
    } else if (et.compareTo(EventType.END_MAP) == 0) {
      event = ChangeEvent.END_MAP;
      defaultOp = ChangeOp.MERGE;
    } else if (et.compareTo(EventType.START_ARRAY) == 0) {
      event = ChangeEvent.START_ARRAY;
      defaultOp = ChangeOp.MERGE;
    } else if (et.compareTo(EventType.END_ARRAY) == 0) {
      event = ChangeEvent.END_ARRAY;
      defaultOp = ChangeOp.MERGE;
    } else {
      // value types
      event = ChangeEvent.NODE;
      hasValue = true;
      defaultOp = ChangeOp.SET;
    }

    // create processing

    rootTS_ = dbReader_.getRootTS();

    // NOT_SET and NOT_VALID mean absent. A reference time of 0 falls back to rootTS_[0] when any
    // root time is non-zero; otherwise rowTS_ is written into the holder itself. For example, with
    // the root times all 0 and rowTS_ 500, the create time becomes 500.
    TimeAndUniq createTime = null;
    switch (currentEventTypeWithTime_.getCreateTimeState()) {
    case NOT_SET:
    case NOT_VALID:
      createTime = null;
      break;
    case VALID_WITH_REFTIME:
      createTime = currentEventTypeWithTime_.getCreateTime();
      if (createTime.time() == 0) {
        if (rootTS_ != null && !isTSZero(rootTS_)) {
          createTime = rootTS_[0];
        } else {
          createTime.setTime(rowTS_);
        }
      }
      break;
    case VALID_WITH_EXTERNAL_TIME:
      createTime = currentEventTypeWithTime_.getCreateTime();
      break;
    default:
      break;
    }

    // update processing
    TimeAndUniq updateTime = null;
    // Same resolution as the create time, falling back to rootTS_[1].
    switch (currentEventTypeWithTime_.getUpdateTimeState()) {
    case NOT_SET:
    case NOT_VALID:
      updateTime = null;
      break;
    case VALID_WITH_REFTIME:
      updateTime = currentEventTypeWithTime_.getUpdateTime();
      if (updateTime.time() == 0) {
        if (rootTS_ != null && !isTSZero(rootTS_)) {
          updateTime = rootTS_[1];
        } else {
          updateTime.setTime(rowTS_);
        }
      }
      break;
    case VALID_WITH_EXTERNAL_TIME:
      updateTime = currentEventTypeWithTime_.getUpdateTime();
      break;
    default:
      break;
    }

    // delete processing
    TimeAndUniq deleteTime = null;
    // Same resolution as the create time, falling back to rootTS_[2].
    switch (currentEventTypeWithTime_.getDeleteTimeState()) {
    case NOT_SET:
    case NOT_VALID:
      deleteTime = null;
      break;
    case VALID_WITH_REFTIME:
      deleteTime = currentEventTypeWithTime_.getDeleteTime();
      if (deleteTime.time() == 0) {
        if (rootTS_ != null && !isTSZero(rootTS_)) {
          deleteTime = rootTS_[2];
        } else {
          deleteTime.setTime(rowTS_);
        }
      }
      break;
    case VALID_WITH_EXTERNAL_TIME:
      deleteTime = currentEventTypeWithTime_.getDeleteTime();
      break;
    default:
      break;
    }

    ChangeOp op = null;
    long opTime = 0;
    ChangeOp nextOp = null;
    long nextOpTime = 0;
    Value opValue = null;
    Value nextOpValue = null;

    // With no timestamps, the op comes from depth alone. For example, with rowOp_ DELETE, the
    // outer START_MAP at depth 0 gets DELETE and becomes NODE, an inner START_MAP at depth 1 gets
    // MERGE, its END_MAP drops the depth to 1 and gets MERGE, and the outer END_MAP drops it to 0
    // and gets rowOp_.
    if (createTime == null && updateTime == null && deleteTime == null) {
      // no cdc timestamp found
      Value value = null;
      if (hasValue) {
        value = getCachedCurrentValue(et);
      }

      ChangeOp tmpOp = null;
      long tmpOpTime = 0;
      if (event == ChangeEvent.START_MAP || event == ChangeEvent.START_ARRAY) {
        if (currentLevel == 0) {
          tmpOp = rowOp_;
        } else {
          tmpOp = defaultOp;
        }
        currentLevel = currentLevel + 1;
      } else {
        if (event == ChangeEvent.END_MAP || event == ChangeEvent.END_ARRAY) {
          currentLevel = currentLevel - 1;
        }
        if (currentLevel == 0) {
          tmpOp = rowOp_;
        } else {
          tmpOp = defaultOp;
        }
      }

      tmpOpTime = opBaseTime_;

      // Inside a map the node gets the field name, index -1 and no index time; inside an array it
      // gets no field name but the array index and its time.
      currentChangeNode_.setValues(event, tmpOp, tmpOpTime, tmpOpTime,
          (dbReader_.inMap()) ? dbReader_.getFieldName() : null,
          dbReader_.inMap() ? -1 : dbReader_.getArrayIndex(),
          dbReader_.inMap() ? null : dbReader_.getArrayIndexTime(), value, dbReader_.inMap(), true);
      correctEvent(currentChangeNode_);
      return currentChangeNode_;
    } else if (updateTime == null) {
      throw new IllegalStateException("ChangeData has delete time(" + deleteTime.time()
          + ") and create time(" + createTime.time() + "), but no update time!");
    }

    // Container events: none of these branches sets a value, so opValue stays null for maps and
    // arrays.
    if (event != ChangeEvent.NODE) {
      // if not a leaf node
      if (deleteTime == null) {
        // No delete_timestamp
        if (createTime == null) {
          // No create_timestamp
          // with only update ts, it means merge
          op = ChangeOp.MERGE;
          opTime = updateTime.time();
        } else if (TimeAndUniq.cmp(createTime, updateTime) == 0) {
          // with create_timestamp == update_timestamp
          // then, it is op set

          if (rowOp_ != null) {
            op = rowOp_;
          } else {
            op = (isRegionCopy_) ? ChangeOp.SET : ChangeOp.MERGE;
          }
          opTime = createTime.time();
        } else if (TimeAndUniq.cmp(createTime, updateTime) < 0) {
          // with create_timestamp < update_timestamp
          // then, it is op merge
          // this case happen in 3 cases:
          // when adding kv into map
          // when adding/inserting into array
          // when appending into array
          op = ChangeOp.MERGE;
          opTime = updateTime.time();
        } else {
          // error case
          LOG.info("Bug26626 b1: ChangeData create time(" + createTime.time()
              + ") should be equal to or less than update time(" + updateTime.time() + ")");
          op = ChangeOp.MERGE;
          opTime = updateTime.time();
        }
      } else if (createTime == null) {
        if (TimeAndUniq.cmp(deleteTime, updateTime) == 0) {
          // then it is Delete
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
        } else if (TimeAndUniq.cmp(deleteTime, updateTime) < 0) {
          // then it is delete and then merge
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
          nextOp = ChangeOp.MERGE;
          nextOpTime = updateTime.time();
        } else {
          // error case
          LOG.info("Bug26626 b2: ChangeData delete time(" + deleteTime.time()
              + ") should be equal to or less than update time(" + updateTime.time() + ")");
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
          nextOp = ChangeOp.MERGE;
          nextOpTime = updateTime.time();
        }
      } else if (deleteTime.time() == 0 && createTime.time() == 0 && updateTime.time() == 0) {
        Value value = null;
        if (hasValue) {
          value = getCachedCurrentValue(et);
        }
        currentChangeNode_.setValues(event, ChangeOp.NULL, 0, 0,
            (dbReader_.inMap()) ? dbReader_.getFieldName() : null,
            dbReader_.inMap() ? -1 : dbReader_.getArrayIndex(),
            dbReader_.inMap() ? null : dbReader_.getArrayIndexTime(), value, dbReader_.inMap(),
            true);
        return currentChangeNode_;
      } else if (updateTime.time() == 0) {
        throw new IllegalStateException("ChangeData has create time(" + createTime.time()
            + " and update time " + updateTime.time() + ", but updateTime is 0");
      } else if (deleteTime.time() == 0) {
        // No delete ts
        if (TimeAndUniq.cmp(createTime, updateTime) == 0) {
          // then it is SET
          if (rowOp_ != null) {
            op = rowOp_;
          } else {
            op = isRegionCopy_ ? ChangeOp.SET : ChangeOp.MERGE;
          }
          opTime = createTime.time();
        } else if (TimeAndUniq.cmp(createTime, updateTime) < 0) {
          op = ChangeOp.MERGE;
          opTime = updateTime.time();
        } else {
          // error case where create_time and update_time are not < and not = , but >
          LOG.info("Bug26626 b3: ChangeData create time(" + createTime.time()
              + ") should be equal to or less than update time(" + updateTime.time() + ")");
          op = ChangeOp.MERGE;
          opTime = updateTime.time();
        }
      } else if (createTime.time() == 0) {
        // delete ts > 0
        if (TimeAndUniq.cmp(deleteTime, updateTime) == 0) {
          // then it is Delete
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
        } else if (TimeAndUniq.cmp(deleteTime, updateTime) < 0) {
          // then it is delete and then merge
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
          nextOp = ChangeOp.MERGE;
          nextOpTime = updateTime.time();
        } else {
          // error case where delete_ts is not < and not = , but >
          LOG.info("Bug26626 b4: ChangeData delete time(" + deleteTime.time()
              + ") should be equal to or less than update time(" + updateTime.time() + ")");
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
          nextOp = ChangeOp.MERGE;
          nextOpTime = updateTime.time();
        }
      } else {
        // with all three cdc timestamps
        if (TimeAndUniq.cmp(deleteTime, updateTime) == 0 && TimeAndUniq.cmp(createTime, updateTime) == 0) {
          // both delete_ts and create_ts == update_ts
          op = ChangeOp.SET;
          opTime = updateTime.time();
        } else if (TimeAndUniq.cmp(deleteTime, updateTime) == 0) {
          if (TimeAndUniq.cmp(createTime, updateTime) > 0) {
            LOG.info("Bug26626 b5: ChangeData create time(" + createTime.time()
                + " should be equal to or less than update time(" + updateTime.time());
          }
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
        } else if (TimeAndUniq.cmp(createTime, updateTime) == 0) {
          if (TimeAndUniq.cmp(deleteTime, updateTime) > 0) {
            LOG.info("Bug26626 b6: ChangeData delete time(" + deleteTime.time()
                + " should be equal to or less than update time(" + updateTime.time());
          }
          // create cdc time == update time
          if (rowOp_ != null) {
            op = rowOp_;
          } else {
            op = isRegionCopy_ ? ChangeOp.SET : ChangeOp.MERGE;
          }
          opTime = updateTime.time();
        } else {
          if (TimeAndUniq.cmp(createTime, updateTime) > 0) {
            LOG.info("Bug26626 b7: ChangeData create time(" + createTime.time()
                + " should be equal to or less than update time(" + updateTime.time());
          }
          if (TimeAndUniq.cmp(deleteTime, updateTime) > 0) {
            LOG.info("Bug26626 b8: ChangeData delete time(" + deleteTime.time()
                + " should be equal to or less than update time(" + updateTime.time());
          }
          {
            op = ChangeOp.MERGE;
            opTime = updateTime.time();
          }
        }
      }
    } else {
      // A leaf with only an update time throws; with create and update it is SET at the create
      // time, even if create is later than update (that is logged).
      if (deleteTime == null) {
        // No delete_time
        if (createTime == null) {
          throw new IllegalStateException("Leaf node has only update time " + updateTime);
        }
        // No delete_time
        if (TimeAndUniq.cmp(createTime, updateTime) > 0) {
          LOG.info("Bug26626 b9: Leaf node create time(" + createTime.time() + ") > update time("
              + updateTime.time() + ")");
        }
        op = ChangeOp.SET;
        opTime = createTime.time();
      } else if (createTime == null) {
        // no create_time
        if (TimeAndUniq.cmp(deleteTime, updateTime) > 0) {
          LOG.info("Bug26626 b10: ChangeData leaf node delete time(" + deleteTime.time()
              + ") > update time(" + updateTime.time() + ")");
        }
        op = ChangeOp.DELETE;
        opTime = deleteTime.time();
      } else if (createTime.time() == 0 && updateTime.time() == 0 && deleteTime.time() == 0) {
        // none existing

        op = ChangeOp.SET;
        opTime = updateTime.time();
      } else if (updateTime.time() == 0) {
        throw new IllegalStateException("ChangeData leaf node has delete time(" + deleteTime.time()
            + ") and create time(" + createTime.time() + ", but update time is 0");
      } else {
        // with all three cdc timestamps

        if (deleteTime.time() == 0) {
          if (TimeAndUniq.cmp(createTime, updateTime) > 0) {
            LOG.info("Bug26626 b11: ChangeData leaf node create time(" + createTime.time()
                + ") should be less than or equal to update time(" + updateTime.time() + ")");
          }

          op = ChangeOp.SET;
          opTime = updateTime.time();
        } else if (createTime.time() == 0) {
          if (TimeAndUniq.cmp(deleteTime, updateTime) > 0) {
            LOG.info("Bug26626 b12: ChangeData leaf node delete time(" + deleteTime.time()
                + ") should be less than or equal to update time(" + updateTime.time() + ")");
          }
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
        } else if (TimeAndUniq.equals(deleteTime, updateTime) && TimeAndUniq.equals(createTime, updateTime)) {
          op = ChangeOp.SET;
          opTime = createTime.time();
        } else if (TimeAndUniq.equals(deleteTime, updateTime)) {
          if (TimeAndUniq.cmp(createTime, updateTime) > 0) {
            LOG.info("Bug26626 b13: ChangeData leaf node create time(" + createTime.time()
                + ") should be equal to or less than update time(" + updateTime.time() + ")");
          }
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
        } else if (TimeAndUniq.equals(createTime, updateTime)) {
          if (TimeAndUniq.cmp(deleteTime, updateTime) > 0) {
            throw new IllegalStateException("ChangeData leaf node delete time(" + deleteTime.time()
                + ") should be equal to or less than update time(" + updateTime.time() + ")");
          }
          op = ChangeOp.SET;
          opTime = createTime.time();
        } else if (deleteTime.time() == 0) {
          if (TimeAndUniq.cmp(createTime, updateTime) > 0) {
            LOG.info("Bug26626 b14: ChangeData leaf node create time(" + createTime.time()
                + ") should be equal to or less than update time(" + updateTime.time() + ")");
          }

          op = ChangeOp.SET;
          opTime = updateTime.time();
        } else {
          // createTs_ > 0
          if (createTime.time() != 0) {
            throw new IllegalStateException(
                "ChangeData leaf node has all three times, then they should be the same. "
                    + "But it has create time(" + createTime.time() + ") update time(" + updateTime.time()
                    + ") delete time(" + deleteTime.time() + ")");
          }
          if (TimeAndUniq.cmp(deleteTime, updateTime) > 0) {
            throw new IllegalStateException("ChangeData leaf node delete time(" + deleteTime.time()
                + ") should be equal to or less than update time(" + updateTime.time() + ")");
          }
          op = ChangeOp.DELETE;
          opTime = deleteTime.time();
        }
      }
      // a delete carries no value; other ops carry the current value
      if (op == ChangeOp.DELETE) {
        opValue = null;
        if (nextOp != null && hasValue) {
          nextOpValue = getCachedCurrentValue(et);
        }
      } else {
        opValue = null;
        if (hasValue) {
          opValue = getCachedCurrentValue(et);
        }
        if (nextOp != null) {
          nextOpValue = opValue;
        }
      }
    }

    // The pending node is built from the same reader position, so it shares the event, field name
    // and index and differs only in op, time and value.
    if (nextOp != null) {
      // keep it in nextChangeNode_ and set hasNextChangeNode_
      nextChangeNode_.setValues(event, nextOp, nextOpTime, nextOpTime,
          (dbReader_.inMap()) ? dbReader_.getFieldName() : null,
          dbReader_.inMap() ? -1 : dbReader_.getArrayIndex(),
          dbReader_.inMap() ? null : dbReader_.getArrayIndexTime(), nextOpValue,
          dbReader_.inMap(), true);
      correctEvent(nextChangeNode_);
      hasNextChangeNode_ = true;
    }
    // Op time is also passed as the server time.
    currentChangeNode_.setValues(event, op, opTime, opTime,
        (dbReader_.inMap()) ? dbReader_.getFieldName() : null,
        dbReader_.inMap() ? -1 : dbReader_.getArrayIndex(),
        dbReader_.inMap() ? null : dbReader_.getArrayIndexTime(), opValue, dbReader_.inMap(), true);
    correctEvent(currentChangeNode_);
    return currentChangeNode_;
  }

  /**
   * Position getters report the current change node, not the wrapped reader, so they reflect
   * queued or pending nodes correctly.
   */
  @Override
  public int getArrayIndex() {
    return currentChangeNode_.getArrayIndex();
  }

  @Override
  public TimeAndUniq getArrayIndexTime() {
    return currentChangeNode_.getArrayIndexTime();
  }

  /**
   * Value getters dereference the current node's value, so they are only valid on a leaf node
   * carrying a value of the matching type; containers and deletes carry none.
   */
  @Override
  public ByteBuffer getBinary() {
    return currentChangeNode_.getValue().getBinary();
  }

  @Override
  public boolean getBoolean() {
    return currentChangeNode_.getValue().getBoolean();
  }

  @Override
  public byte getByte() {
    return currentChangeNode_.getValue().getByte();
  }

  @Override
  public ODate getDate() {
    return currentChangeNode_.getValue().getDate();
  }

  @Override
  public int getDateInt() {
    return currentChangeNode_.getValue().getDateAsInt();
  }

  @Override
  public BigDecimal getDecimal() {
    return currentChangeNode_.getValue().getDecimal();
  }

  /**
   * Precision and scale come from the stored BigDecimal.
   */
  @Override
  public int getDecimalPrecision() {
    return currentChangeNode_.getValue().getDecimal().precision();
  }

  @Override
  public int getDecimalScale() {
    return currentChangeNode_.getValue().getDecimal().scale();
  }

  @Override
  public ByteBuffer getDecimalValueAsBytes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getDecimalValueAsInt() {
    return currentChangeNode_.getValue().getDecimal().intValue();
  }

  @Override
  public long getDecimalValueAsLong() {
    return currentChangeNode_.getValue().getDecimal().longValue();
  }

  @Override
  public double getDouble() {
    return currentChangeNode_.getValue().getDouble();
  }

  @Override
  public String getFieldName() {
    return currentChangeNode_.getFieldName();
  }

  @Override
  public float getFloat() {
    return currentChangeNode_.getValue().getFloat();
  }

  @Override
  public int getInt() {
    return currentChangeNode_.getValue().getInt();
  }

  @Override
  public OInterval getInterval() {
    return currentChangeNode_.getValue().getInterval();
  }

  @Override
  public int getIntervalDays() {
    return currentChangeNode_.getValue().getInterval().getDays();
  }

  @Override
  public long getIntervalMillis() {
    return currentChangeNode_.getValue().getInterval().getTimeInMillis();
  }

  @Override
  public long getLong() {
    return currentChangeNode_.getValue().getLong();
  }

  @Override
  public short getShort() {
    return currentChangeNode_.getValue().getShort();
  }

  @Override
  public String getString() {
    return currentChangeNode_.getValue().getString();
  }

  @Override
  public OTime getTime() {
    return currentChangeNode_.getValue().getTime();
  }

  @Override
  public int getTimeInt() {
    return currentChangeNode_.getValue().getTimeAsInt();
  }

  @Override
  public OTimestamp getTimestamp() {
    return currentChangeNode_.getValue().getTimestamp();
  }

  @Override
  public long getTimestampLong() {
    return currentChangeNode_.getValue().getTimestampAsLong();
  }

  @Override
  public boolean inMap() {
    return currentChangeNode_.inMap();
  }

  /**
   * Callers must step with nextChangeDataNode; the plain event iterator is not offered.
   */
  @Override
  public EventType next() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ControlInfo getControlInfo() {
    throw new UnsupportedOperationException();
  }

  /**
   * Id and root-timestamp presence come straight from the wrapped reader.
   */
  @Override
  public Value getId() {
    return dbReader_.getId();
  }

  @Override
  public boolean hasRootTS() {
    return dbReader_.hasRootTS();
  }

  /**
   * Finds the root timestamps by reading ahead through nextChangeDataNodeInternal, copying each
   * node into the queue because currentChangeNode_ is reused. It stops when the reader reports
   * root timestamps, when the stream ends, or at the first node with a non-empty field name or
   * inside an array, caching null in those last two cases. The read-ahead continues from the
   * reader's current position.
   */
  public TimeAndUniq[] getRootTS() {
    if (doneSearchRootTS_) {
      return rootTS_;
    } else {
      while (!doneSearchRootTS_) {
        ChangeNodeImpl tmp = nextChangeDataNodeInternal();
        ChangeNodeImpl cachedNode = null;
        if (tmp != null) {
          cachedNode = new ChangeNodeImpl(tmp);
          nodeQueue_.add(cachedNode);
          lastNodeInQueue_ = cachedNode;
        }

        // Checked after each node, so the node that exposed the root timestamps is already queued.
        rootTS_ = dbReader_.getRootTS();
        if (rootTS_ != null) {
          doneSearchRootTS_ = true;
          break;
        }

        if (tmp == null) {
          // searched all fields in current doc, did not find any rootTS
          LOG.warn("create/update/delete timestamp not found on root of doc with id " + ((dbReader_.getId().getType() == Value.Type.STRING) ? dbReader_.getId().getString() : BinaryString.toStringBinary(dbReader_.getId().getBinary().array())));
          doneSearchRootTS_ = true;
          rootTS_ = null;
          break;
        } else if ((cachedNode.getFieldName() != null && cachedNode.getFieldName().equals("") != true)
            || cachedNode.inArray()) {
          // not the top level of a non-record data
          LOG.debug("Hit field " + cachedNode.getFieldName() + ", no RootTS found");
          doneSearchRootTS_ = true;
          rootTS_ = null;
          break;
        }
      }

      return rootTS_;
    }
  }

  /**
   * Lets the caller see the last node getRootTS read ahead; it returns null once the queue has
   * been drained.
   */
  ChangeNodeImpl peekLastNodeInQueue() {
    return lastNodeInQueue_;
  }

  /**
   * True for null, or when every entry is null or has time 0; for example {0,0,0} is zero and
   * {0,5,0} is not.
   */
  private boolean isTSZero(TimeAndUniq[] tmp) {
    if (tmp == null) {
      return true;
    }
    boolean isZero = true;
    for (int i = 0; i < tmp.length; i++) {
      if (tmp[i] != null && tmp[i].time() != 0) {
        isZero = false;
      }
    }
    return isZero;
  }

}
