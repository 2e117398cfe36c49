package com.galvitor.db.ojai;

import com.galvitor.db.ControlInfo;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.TimeAndUniq;
import com.galvitor.db.rowcol.TimeDescriptor;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Stand-in: reads a platform document as a stream of events, each node with its create, update and
 * delete times (DBDocumentImpl.getTimes). The root is a map without a name; an array item has no
 * name, but its index; an end event stands where its start does. The _id at the root is the row
 * key, which getId gives: it is not one of the events.
 */
public class DBDocumentReader2 extends DBDocumentReaderBase {

  private static final FieldPath ROOT = FieldPath.parseFrom("");

  /** One event: its type, the node's path, name (in a map) or index (in an array), value. */
  private static final class Event {
    final EventType type;
    final FieldPath path;
    final String fieldName;
    final int arrayIndex;
    final Value value;

    Event(EventType type, FieldPath path, String fieldName, int arrayIndex, Value value) {
      this.type = type;
      this.path = path;
      this.fieldName = fieldName;
      this.arrayIndex = arrayIndex;
      this.value = value;
    }
  }

  private final DBDocumentImpl doc;
  private final List<Event> events = new ArrayList<>();
  private int current = -1;

  public DBDocumentReader2(DBDocumentImpl doc) {
    this.doc = doc;
    add(doc, ROOT, null, -1);
  }

  private void add(Value value, FieldPath path, String fieldName, int arrayIndex) {
    if (value.getType() == Value.Type.MAP) {
      events.add(new Event(EventType.START_MAP, path, fieldName, arrayIndex, null));
      for (Map.Entry<String, Value> field : (Document) value) {
        if (!path.getSegments().isEmpty() || !field.getKey().equals(DocumentConstants.ID_FIELD)) {
          add(field.getValue(), RowcolCodec.child(path, field.getKey()), field.getKey(), -1);
        }
      }
      events.add(new Event(EventType.END_MAP, path, fieldName, arrayIndex, null));
    } else if (value.getType() == Value.Type.ARRAY) {
      events.add(new Event(EventType.START_ARRAY, path, fieldName, arrayIndex, null));
      List<Object> items = value.getList();
      for (int i = 0; i < items.size(); i++) {
        add(JsonValueBuilder.initFromObject(items.get(i)), RowcolCodec.child(path, i), null, i);
      }
      events.add(new Event(EventType.END_ARRAY, path, fieldName, arrayIndex, null));
    } else {
      events.add(new Event(EventType.valueOf(value.getType().name()), path, fieldName, arrayIndex,
          value));
    }
  }

  private Event event() {
    return events.get(current);
  }

  private Value value() {
    return event().value;
  }

  /** The next event, or null at the end; fills in the node's times. */
  public EventType nextEventWithTime(EventTypeWithTime eventTypeWithTime) {
    EventType type = next();
    if (type != null) {
      eventTypeWithTime.setTimes(doc.getTimes().get(event().path));
    }
    return type;
  }

  @Override
  public EventType next() {
    if (current + 1 >= events.size()) {
      current = events.size();
      return null;
    }
    return events.get(++current).type;
  }

  /** The root's create, update and delete times, each null when not set; null without times. */
  public TimeAndUniq[] getRootTS() {
    TimeDescriptor root = doc.getTimes().get(ROOT);
    if (root == null) {
      return null;
    }
    return new TimeAndUniq[] {orNull(root.createTime), orNull(root.updateTime),
        orNull(root.deleteTime)};
  }

  private static TimeAndUniq orNull(TimeAndUniq time) {
    return time.time() == 0 ? null : new TimeAndUniq(time);
  }

  @Override
  public boolean hasRootTS() {
    return doc.getTimes().containsKey(ROOT);
  }

  @Override
  public Value getId() {
    return doc.getId();
  }

  /** The stand-in keeps no control information. */
  @Override
  public ControlInfo getControlInfo() {
    return null;
  }

  @Override
  public boolean inMap() {
    return event().arrayIndex < 0;
  }

  @Override
  public String getFieldName() {
    return event().fieldName;
  }

  @Override
  public int getArrayIndex() {
    return event().arrayIndex;
  }

  /** The update time of the current array item. */
  @Override
  public TimeAndUniq getArrayIndexTime() {
    TimeDescriptor times = doc.getTimes().get(event().path);
    return new TimeAndUniq(times == null ? new TimeAndUniq() : times.updateTime);
  }

  @Override
  public byte getByte() {
    return value().getByte();
  }

  @Override
  public short getShort() {
    return value().getShort();
  }

  @Override
  public int getInt() {
    return value().getInt();
  }

  @Override
  public long getLong() {
    return value().getLong();
  }

  @Override
  public float getFloat() {
    return value().getFloat();
  }

  @Override
  public double getDouble() {
    return value().getDouble();
  }

  @Override
  public BigDecimal getDecimal() {
    return value().getDecimal();
  }

  @Override
  public int getDecimalPrecision() {
    return getDecimal().precision();
  }

  @Override
  public int getDecimalScale() {
    return getDecimal().scale();
  }

  @Override
  public int getDecimalValueAsInt() {
    return getDecimal().intValue();
  }

  @Override
  public long getDecimalValueAsLong() {
    return getDecimal().longValue();
  }

  @Override
  public ByteBuffer getDecimalValueAsBytes() {
    return ByteBuffer.wrap(getDecimal().unscaledValue().toByteArray());
  }

  @Override
  public boolean getBoolean() {
    return value().getBoolean();
  }

  @Override
  public String getString() {
    return value().getString();
  }

  @Override
  public ODate getDate() {
    return value().getDate();
  }

  @Override
  public int getDateInt() {
    return value().getDateAsInt();
  }

  @Override
  public OTime getTime() {
    return value().getTime();
  }

  @Override
  public int getTimeInt() {
    return value().getTimeAsInt();
  }

  @Override
  public OTimestamp getTimestamp() {
    return value().getTimestamp();
  }

  @Override
  public long getTimestampLong() {
    return value().getTimestampAsLong();
  }

  @Override
  public OInterval getInterval() {
    return value().getInterval();
  }

  @Override
  public int getIntervalDays() {
    return getInterval().getDays();
  }

  @Override
  public long getIntervalMillis() {
    return getInterval().getTimeInMillis();
  }

  @Override
  public ByteBuffer getBinary() {
    return value().getBinary();
  }
}
