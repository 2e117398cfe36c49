package com.galvitor.db.impl;

import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.rowcol.DBDocumentImpl;

import java.util.ArrayList;
import java.util.List;

import org.ojai.DocumentStream;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * Stand-in: a secondary index read as a table. The stand-in keeps no index data: a scan goes through
 * the rows that have the first indexed field, ordered by the indexed fields. With decoding on, each
 * document also holds the indexed values in the array "$$indexedFields".
 */
public class MapRDBIndexImpl extends MapRDBTableImpl {

  private final IndexDesc index;
  private boolean decodeIndexValues;

  public MapRDBIndexImpl(IndexDesc index) {
    super(index.getTablePath());
    this.index = index;
  }

  public void setDecodeIndexValues(boolean decode) {
    decodeIndexValues = decode;
  }

  @Override
  protected List<DBDocumentImpl> rows() {
    List<String> fields = new ArrayList<>();
    // An array field ("a[].b") is read as its path without "[]": rows whose a is an array of maps
    // are not in the stand-in's index.
    index.getIndexedFields().forEach(field -> fields.add(field.replace("[]", "")));
    List<DBDocumentImpl> rows = new ArrayList<>();
    for (DBDocumentImpl row : super.rows()) {
      if (row.getValue(fields.get(0)) == null) {
        continue;
      }
      if (decodeIndexValues) {
        row = DBDocumentImpl.copyOf(row);
        List<Object> values = new ArrayList<>();
        for (String field : fields) {
          values.add(row.getValue(field));
        }
        row.setValue("$$indexedFields", JsonValueBuilder.initFromObject(values));
      }
      rows.add(row);
    }
    rows.sort((a, b) -> {
      for (String field : fields) {
        int cmp = compareField(a, b, field);
        if (cmp != 0) {
          return cmp;
        }
      }
      return 0;
    });
    return rows;
  }

  /** The entries the index failed to keep; the stand-in's index never fails, so none. */
  public DocumentStream _doErrorScan() {
    return stream(new ArrayList<>());
  }
}
