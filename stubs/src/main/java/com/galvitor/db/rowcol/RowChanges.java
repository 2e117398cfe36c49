package com.galvitor.db.rowcol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * Stand-in: the change document a change record of a write carries, with the times of its nodes.
 * For an insert or a replace it is the whole row, the root created, updated and deleted at the
 * write's time. For an update it is the root (updated at that time) and below it what changed,
 * with the maps above it: a changed scalar (created and updated then); a new map or array whole,
 * created and updated then, and deleted then too when the update set it whole, so that it reads
 * as set; in a changed map its changed fields, and a null updated and deleted then for each field
 * removed; a changed array whole, its items with their times and such a null for each item past
 * its new end.
 */
public final class RowChanges {

  private static final FieldPath ROOT = FieldPath.parseFrom("");

  private RowChanges() {
  }

  /** The change document of a row written at the time: the row before (null: none) and after. */
  public static DBDocumentImpl of(DBDocumentImpl before, DBDocumentImpl after, TimeAndUniq time) {
    DBDocumentImpl changes = new DBDocumentImpl();
    Map<FieldPath, TimeDescriptor> times = new HashMap<>();
    TimeDescriptor root = after.getTimes().get(ROOT);
    if (before == null || TimeAndUniq.equals(root.createTime, time)) {
      for (Map.Entry<String, Value> field : after) {
        if (!field.getKey().equals(DocumentConstants.ID_FIELD)) {
          whole(after, RowcolCodec.child(ROOT, field.getKey()), field.getValue(), changes, times);
        }
      }
      times.put(ROOT, new TimeDescriptor(time, time, time));
    } else {
      mapChanges(before, after, ROOT, after, time, changes, times);
      times.put(ROOT, new TimeDescriptor(root.createTime, time, new TimeAndUniq()));
    }
    changes.setTimes(times);
    return changes;
  }

  /** Puts a copy of the row's node at the path, with the times of its subtree. */
  private static void whole(DBDocumentImpl row, FieldPath path, Value value,
      DBDocumentImpl changes, Map<FieldPath, TimeDescriptor> times) {
    changes.setValue(path.asPathString(), JsonValueBuilder.initFromObject(value.getObject()));
    for (Map.Entry<FieldPath, TimeDescriptor> e : row.getTimes().entrySet()) {
      if (RowcolCodec.isPrefix(path, e.getKey())) {
        times.put(e.getKey(), e.getValue());
      }
    }
  }

  /** Puts the changes of a map that was one before too. */
  private static void mapChanges(Document old, Document now, FieldPath path, DBDocumentImpl after,
      TimeAndUniq time, DBDocumentImpl changes, Map<FieldPath, TimeDescriptor> times) {
    for (Map.Entry<String, Value> field : now) {
      FieldPath child = RowcolCodec.child(path, field.getKey());
      TimeDescriptor t = after.getTimes().get(child);
      if (t == null || !TimeAndUniq.equals(t.updateTime, time)) {
        continue;
      }
      Value was = old.getValue("`" + field.getKey() + "`");
      if (TimeAndUniq.cmp(t.createTime, time) < 0 && field.getValue().getType() == Value.Type.MAP) {
        changes.setValue(child.asPathString(), new JsonDocument());
        times.put(child, t);
        mapChanges((Document) was, (Document) field.getValue(), child, after, time, changes, times);
        continue;
      }
      whole(after, child, field.getValue(), changes, times);
      if (TimeAndUniq.cmp(t.createTime, time) < 0) {
        List<Object> items = field.getValue().getList();
        for (int i = items.size(); i < was.getList().size(); i++) {
          deleted(RowcolCodec.child(child, i), time, changes, times);
        }
      }
    }
    for (Map.Entry<String, Value> field : old) {
      if (now.getValue("`" + field.getKey() + "`") == null) {
        deleted(RowcolCodec.child(path, field.getKey()), time, changes, times);
      }
    }
  }

  private static void deleted(FieldPath path, TimeAndUniq time, DBDocumentImpl changes,
      Map<FieldPath, TimeDescriptor> times) {
    changes.setValue(path.asPathString(), JsonValueBuilder.initFromObject(null));
    times.put(path, new TimeDescriptor(new TimeAndUniq(), time, time));
  }
}
