package com.galvitor.db.rowcol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.Value.Type;
import org.ojai.json.impl.JsonValueBuilder;

/** Stand-in: the create, update and delete times of one node of a stored row. */
public class TimeDescriptor {

  public final TimeAndUniq createTime;
  public final TimeAndUniq updateTime;
  public final TimeAndUniq deleteTime;

  public TimeDescriptor(TimeAndUniq createTime, TimeAndUniq updateTime, TimeAndUniq deleteTime) {
    this.createTime = createTime;
    this.updateTime = updateTime;
    this.deleteTime = deleteTime;
  }

  /**
   * Gives the nodes of a row written at the stamp their times. A replaced row (or a new one) is new
   * in every node; otherwise a node equal to the one before keeps its times, a changed map or array
   * keeps its create time and is updated at the stamp, and any other changed node is new.
   */
  public static void assign(DBDocumentImpl before, DBDocumentImpl after, TimeAndUniq stamp,
      boolean replace) {
    assign(replace ? null : before, after, stamp, Set.of());
  }

  /**
   * The same for an update that set the nodes at the given paths whole: they are new, and the
   * value they replaced is deleted at the stamp.
   */
  public static void assign(DBDocumentImpl before, DBDocumentImpl after, TimeAndUniq stamp,
      Set<FieldPath> written) {
    Map<FieldPath, TimeDescriptor> times = new HashMap<>();
    assign(before, before == null ? Map.of() : before.getTimes(), after, FieldPath.parseFrom(""),
        stamp, written, times);
    after.setTimes(times);
  }

  private static void assign(Value old, Map<FieldPath, TimeDescriptor> oldTimes, Value now,
      FieldPath path, TimeAndUniq stamp, Set<FieldPath> written,
      Map<FieldPath, TimeDescriptor> times) {
    TimeDescriptor was = old == null || written.contains(path) ? null : oldTimes.get(path);
    if (was != null && old.equals(now)) {
      for (Map.Entry<FieldPath, TimeDescriptor> e : oldTimes.entrySet()) {
        if (RowcolCodec.isPrefix(path, e.getKey())) {
          times.put(e.getKey(), e.getValue());
        }
      }
      return;
    }
    boolean sameKind = was != null && old.getType() == now.getType()
        && (now.getType() == Type.MAP || now.getType() == Type.ARRAY);
    times.put(path, new TimeDescriptor(sameKind ? was.createTime : stamp, stamp,
        written.contains(path) ? stamp : new TimeAndUniq()));
    if (now.getType() == Type.MAP) {
      for (Map.Entry<String, Value> e : (Document) now) {
        FieldPath child = RowcolCodec.child(path, e.getKey());
        assign(sameKind ? ((Document) old).getValue("`" + e.getKey() + "`") : null,
            oldTimes, e.getValue(), child, stamp, written, times);
      }
    } else if (now.getType() == Type.ARRAY) {
      List<Object> items = now.getList();
      List<Object> oldItems = sameKind ? old.getList() : List.of();
      for (int i = 0; i < items.size(); i++) {
        assign(i < oldItems.size() ? JsonValueBuilder.initFromObject(oldItems.get(i)) : null,
            oldTimes, JsonValueBuilder.initFromObject(items.get(i)), RowcolCodec.child(path, i),
            stamp, written, times);
      }
    }
  }

  /** Whether the document (a row or a family of it) was created, rather than only deleted. */
  public static boolean isCreateTimeValid(DBDocumentImpl doc) {
    TimeDescriptor root = doc.getTimes().get(FieldPath.parseFrom(""));
    return root != null && root.createTime.time() != 0;
  }
}
