package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * Stand-in: the platform's encoding of a row in exported sequence files. It carries the row with
 * the times of its nodes and the JSON paths of its table's column families (not their ids), so a
 * row exported from one table can be imported into a table whose families have other ids:
 * {"row": timed JSON (see RowcolCodec), "families": [path, ...]}.
 */
public final class SequenceFileRowColCodec {

  private SequenceFileRowColCodec() {
  }

  public static ByteBuffer encode(Document doc) {
    List<Object> families = new ArrayList<>();
    Map<FieldPath, TimeDescriptor> times = Map.of();
    if (doc instanceof DBDocumentImpl) {
      for (FieldPath family : ((DBDocumentImpl) doc).getJsonPathMap().keySet()) {
        families.add(family.asPathString());
      }
      times = ((DBDocumentImpl) doc).getTimes();
    }
    if (families.isEmpty()) {
      families.add("");
    }
    JsonDocument json = new JsonDocument();
    json.setValue("row", RowcolCodec.toTimedJson(doc, times));
    json.setValue("families", JsonValueBuilder.initFromObject(families));
    return RowcolCodec.bytes(json);
  }

  /** The row, its families numbered in the order they were encoded. */
  public static Document decode(ByteBuffer buf) {
    return decode(buf, null);
  }

  /** The row, its families numbered as the given table numbers them (family id to path). */
  public static Document decode(ByteBuffer buf, Map<Integer, FieldPath> idPathMap) {
    Document json = RowcolCodec.parse(buf);
    DBDocumentImpl doc = RowcolCodec.fromTimedJson((Document) json.getValue("row"));
    Map<FieldPath, Integer> families = new LinkedHashMap<>();
    if (idPathMap == null) {
      for (Object family : json.getList("families")) {
        families.put(FieldPath.parseFrom((String) family), families.size() + 1);
      }
    } else {
      idPathMap.forEach((id, path) -> families.put(path, id));
    }
    doc.setJsonPathMap(families);
    Map<Integer, ByteBuffer> buffers = new HashMap<>();
    for (SerializedFamilyInfo family : RowcolCodec.encode(doc, families, true, true)) {
      buffers.put(family.getFamilyId(), family.getByteBuffer());
    }
    doc.setCachedBuffers(buffers);
    return doc;
  }
}
