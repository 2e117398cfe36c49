package com.galvitor.db.impl;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.TimeAndUniq;
import com.galvitor.db.rowcol.TimeDescriptor;
import com.galvitor.ojai.store.impl.OjaiQuery;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.impl.JsonValue;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;

/**
 * Stand-in: a handle on a JSON table of the stand-in host (TableStore). Handles of one table share
 * its rows; every write goes to disk at once. Documents read are copies, with the times of their
 * nodes and the table's column families when PRESERVE_TIMESTAMP or DECODE_TIMESTAMP is on. A
 * projected scan keeps _id, so each document tells its row; findById gives the fields asked for.
 */
public class MapRDBTableImpl extends BaseJsonTable {

  protected final TableStore store;
  private final Path path;
  private boolean excludeId;
  private final EnumSet<TablePrivateOption> options = EnumSet.of(TablePrivateOption.READ_ALL_CFS);

  public MapRDBTableImpl(Path path) {
    this(path, TableStore.of(path.toString()));
    if (!store.exists()) {
      throw store.notFound();
    }
  }

  /** A table whose rows come from the store (or from the subclass, which then has none). */
  protected MapRDBTableImpl(Path path, TableStore store) {
    this.path = path;
    this.store = store;
  }

  @Override
  public Path getPath() {
    return path;
  }

  @Override
  public String getName() {
    return path.toString();
  }

  @Override
  public MapRDBTableImpl setOption(Table.TableOption option, boolean value) {
    if (option == Table.TableOption.EXCLUDEID) {
      excludeId = value;
    }
    return this;
  }

  public void setPrivateOption(TablePrivateOption option, boolean value) {
    if (value) {
      options.add(option);
    } else {
      options.remove(option);
    }
  }

  public TableDescriptor getTableDescriptor() {
    return TableDescriptorImpl.of(getName(), store.getDescriptor());
  }

  /** The column families: JSON path to family id. */
  private Map<FieldPath, Integer> families() {
    Map<FieldPath, Integer> families = new HashMap<>();
    for (FamilyDescriptor f : getTableDescriptor().getFamilies()) {
      families.put(f.getJsonFieldPath(), ((FamilyDescriptorImpl) f).getId());
    }
    return families;
  }

  /** The column families: family id to JSON path. */
  public Map<Integer, FieldPath> idPathMap() {
    Map<Integer, FieldPath> ids = new HashMap<>();
    families().forEach((path, id) -> ids.put(id, path));
    return ids;
  }

  /** One tablet per range between the table's split keys. */
  @Override
  public TabletInfo[] getTabletInfos() {
    List<Object> splits = store.getDescriptor().getList("splits");
    List<byte[]> keys = new ArrayList<>();
    keys.add(new byte[0]);
    for (Object split : splits == null ? List.of() : splits) {
      keys.add(((ByteBuffer) split).array());
    }
    keys.add(new byte[0]);
    TabletInfo[] tablets = new TabletInfo[keys.size() - 1];
    for (int i = 0; i < tablets.length; i++) {
      tablets[i] = new TabletInfoImpl(new ConditionImpl(),
          new ConditionNode.RowkeyRange(keys.get(i), keys.get(i + 1)), new String[] {"localhost"},
          0L, 0L, getName() + "#" + i);
    }
    return tablets;
  }

  private static boolean meets(QueryCondition condition, Document doc) {
    return condition == null || ((ConditionImpl) condition).evaluate(doc);
  }

  /** A copy of the row, with the given fields (all when none or ""), and _id when withId. */
  protected DBDocumentImpl read(DBDocumentImpl row, boolean withId, String... fields) {
    Map<FieldPath, Integer> families = families();
    DBDocumentImpl doc;
    if (fields == null || fields.length == 0 || List.of(fields).contains("")) {
      doc = DBDocumentImpl.copyOf(row);
    } else {
      doc = new DBDocumentImpl();
      if (withId) {
        doc.setValue(DocumentConstants.ID_FIELD, (JsonValue) row.getId());
      }
      for (String field : fields) {
        FieldPath path = FieldPath.parseFrom(field.trim());
        Value value = row.getValue(path.asPathString());
        if (value == null) {
          continue;
        }
        doc.setValue(path.asPathString(), JsonValueBuilder.initFromObject(value.getObject()));
        for (FieldPath family : families.keySet()) {
          if (options.contains(TablePrivateOption.EXCLUDE_EMBEDDEDFAMILY)
              && family.getSegments().size() > path.getSegments().size()
              && family.getSegments().subList(0, path.getSegments().size()).equals(path.getSegments())) {
            doc.delete(family.asPathString());
          }
        }
      }
    }
    if (options.contains(TablePrivateOption.PRESERVE_TIMESTAMP)
        || options.contains(TablePrivateOption.DECODE_TIMESTAMP)) {
      doc.setTimes(row.getTimes());
      doc.setJsonPathMap(families);
    }
    return doc;
  }

  /** The stored row of the id, or null. */
  protected DBDocumentImpl stored(Value _id) {
    return store.get(IdCodec.encode(_id));
  }

  @Override
  public Document findById(Value _id, QueryCondition condition, String... fieldPaths) {
    DBDocumentImpl row = stored(_id);
    if (row == null || !meets(condition, row)) {
      return null;
    }
    DBDocumentImpl doc = read(row, false, fieldPaths);
    return excludeId ? doc.delete(DocumentConstants.ID_FIELD) : doc;
  }

  /** The rows a scan goes through, in order. */
  protected List<DBDocumentImpl> rows() {
    return store.scan();
  }

  /** Without READ_ALL_CFS, a row with none of the projected fields is left out. */
  private boolean hasAny(Document row, String[] fields) {
    if (fields == null || options.contains(TablePrivateOption.READ_ALL_CFS)) {
      return true;
    }
    for (String field : fields) {
      if (!field.trim().equals(DocumentConstants.ID_FIELD) && row.getValue(field.trim()) != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public DocumentStream findQuery(Query q) {
    OjaiQuery query = (OjaiQuery) q;
    List<DBDocumentImpl> found = new ArrayList<>();
    for (DBDocumentImpl row : rows()) {
      if (meets(query.getCondition(), row) && hasAny(row, query.getSelectListAsArray())) {
        found.add(row);
      }
    }
    Comparator<DBDocumentImpl> order = (a, b) -> 0;
    for (Map.Entry<String, SortOrder> by : query.getOrderBy()) {
      Comparator<DBDocumentImpl> field = (a, b) -> compareField(a, b, by.getKey());
      order = order.thenComparing(by.getValue() == SortOrder.DESC ? field.reversed() : field);
    }
    found.sort(order);
    List<Document> docs = new ArrayList<>();
    long end = query.getLimit() < 0 ? Long.MAX_VALUE : query.getOffset() + query.getLimit();
    for (long i = query.getOffset(); i < Math.min(end, found.size()); i++) {
      docs.add(read(found.get((int) i), true, query.getSelectListAsArray()));
    }
    return stream(docs);
  }

  /** Orders by the field's value, a missing value first. */
  static int compareField(Document a, Document b, String field) {
    Value x = a.getValue(field);
    Value y = b.getValue(field);
    return x == null || y == null ? Boolean.compare(x != null, y != null) : ConditionImpl.compare(x, y);
  }

  /**
   * The document as stored: a copy with the id first, new at the time of the write; with
   * PRESERVE_TIMESTAMP, a document that carries times keeps them, and the row before stays when it
   * was updated later.
   */
  private DBDocumentImpl row(Value _id, Document doc, DBDocumentImpl before, TimeAndUniq time) {
    DBDocumentImpl row = new DBDocumentImpl();
    row.setValue(DocumentConstants.ID_FIELD, JsonValueBuilder.initFromObject(_id));
    for (Map.Entry<String, Value> e : DBDocumentImpl.copyOf(doc)) {
      if (!e.getKey().equals(DocumentConstants.ID_FIELD)) {
        row.setValue("`" + e.getKey() + "`", (JsonValue) e.getValue());
      }
    }
    TimeDescriptor given = doc instanceof DBDocumentImpl
        ? ((DBDocumentImpl) doc).getTimes().get(FieldPath.parseFrom("")) : null;
    if (options.contains(TablePrivateOption.PRESERVE_TIMESTAMP) && given != null) {
      TimeDescriptor was = before == null ? null : before.getTimes().get(FieldPath.parseFrom(""));
      if (was != null && TimeAndUniq.cmp(was.updateTime, given.updateTime) > 0) {
        return before;
      }
      row.setTimes(((DBDocumentImpl) doc).getTimes());
    } else {
      TimeDescriptor.assign(before, row, time, true);
    }
    return row;
  }

  @Override
  public void insertOrReplace(Value _id, Document doc) {
    store.write(IdCodec.encode(_id), (before, time) -> row(_id, doc, before, time));
  }

  @Override
  public void insert(Value _id, Document doc) {
    store.write(IdCodec.encode(_id), (before, time) -> {
      if (before != null) {
        throw new DocumentExistsException("A document with id " + _id + " exists");
      }
      return row(_id, doc, null, time);
    });
  }

  @Override
  public void replace(Value _id, Document doc) {
    store.write(IdCodec.encode(_id), (before, time) -> {
      if (before == null) {
        throw new DocumentNotFoundException("No document with id " + _id);
      }
      return row(_id, doc, before, time);
    });
  }

  private DBDocumentImpl mutated(Value _id, DBDocumentImpl before, DocumentMutation mutation,
      TimeAndUniq time) {
    DBDocumentImpl after = before == null ? row(_id, new DBDocumentImpl(), null, time)
        : DBDocumentImpl.copyOf(before);
    ((MutationImpl) mutation).apply(after);
    TimeDescriptor.assign(before, after, time, ((MutationImpl) mutation).writtenPaths());
    return after;
  }

  @Override
  public void update(Value _id, DocumentMutation mutation) {
    store.write(IdCodec.encode(_id), (before, time) -> mutated(_id, before, mutation, time));
  }

  @Override
  public void delete(Value _id) {
    store.write(IdCodec.encode(_id), (before, time) -> null);
  }

  /** Writes what the operation makes of the row if the row exists and meets the condition. */
  private boolean checkAnd(Value _id, QueryCondition condition,
      BiFunction<DBDocumentImpl, TimeAndUniq, DBDocumentImpl> op) {
    boolean[] met = new boolean[1];
    store.write(IdCodec.encode(_id), (before, time) -> {
      met[0] = before != null && meets(condition, before);
      return met[0] ? op.apply(before, time) : before;
    });
    return met[0];
  }

  @Override
  public boolean checkAndMutate(Value _id, QueryCondition condition, DocumentMutation mutation) {
    return checkAnd(_id, condition, (before, time) -> mutated(_id, before, mutation, time));
  }

  @Override
  public boolean checkAndDelete(Value _id, QueryCondition condition) {
    return checkAnd(_id, condition, (before, time) -> null);
  }

  @Override
  public boolean checkAndReplace(Value _id, QueryCondition condition, Document doc) {
    return checkAnd(_id, condition, (before, time) -> row(_id, doc, before, time));
  }

  @Override
  public String toString() {
    return getName();
  }
}
