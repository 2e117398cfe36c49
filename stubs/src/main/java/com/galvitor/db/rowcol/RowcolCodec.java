package com.galvitor.db.rowcol;

import com.galvitor.db.impl.IdCodec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonDocumentStream;
import org.ojai.json.impl.JsonValue;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * Stand-in: the platform's row codec. The stand-in's encoding of a row, or of one column family of
 * it, is JSON text: {"v": value, "t": [[path, create time, create uniq, update time, update
 * uniq(, delete time, delete uniq)], ...]}, the times of the nodes by path relative to the encoded
 * value (a delete time only in change records). A mutation is encoded as {"ops": the mutation's
 * JSON text}.
 */
public final class RowcolCodec {

  private RowcolCodec() {
  }

  /** The path made of the segments (names are quoted, so any name survives). */
  static FieldPath path(List<Object> segments) {
    StringBuilder sb = new StringBuilder();
    for (Object segment : segments) {
      sb.append(segment instanceof Integer ? "[" + segment + "]"
          : (sb.length() > 0 ? "." : "") + "`" + segment + "`");
    }
    return FieldPath.parseFrom(sb.toString());
  }

  /** The path of a field (a String) or an array item (an Integer) below the parent. */
  public static FieldPath child(FieldPath parent, Object segment) {
    List<Object> segments = new ArrayList<>(parent.getSegments());
    segments.add(segment);
    return path(segments);
  }

  static boolean isPrefix(FieldPath prefix, FieldPath path) {
    List<Object> p = prefix.getSegments();
    return p.size() <= path.getSegments().size() && p.equals(path.getSegments().subList(0, p.size()));
  }

  private static FieldPath relative(FieldPath base, FieldPath path) {
    return path(path.getSegments().subList(base.getSegments().size(), path.getSegments().size()));
  }

  /** The timed JSON of a value with the times of its nodes. */
  static JsonDocument toTimedJson(Value value, Map<FieldPath, TimeDescriptor> times) {
    List<Object> t = new ArrayList<>();
    for (Map.Entry<FieldPath, TimeDescriptor> e : new TreeMap<>(times).entrySet()) {
      TimeDescriptor td = e.getValue();
      List<Object> entry = new ArrayList<>(List.of(e.getKey().asPathString(),
          (double) td.createTime.time(), (double) td.createTime.uniq(),
          (double) td.updateTime.time(), (double) td.updateTime.uniq()));
      if (td.deleteTime.time() != 0) {
        entry.addAll(List.of((double) td.deleteTime.time(), (double) td.deleteTime.uniq()));
      }
      t.add(entry);
    }
    JsonDocument json = new JsonDocument();
    json.setValue("v", JsonValueBuilder.initFromObject(value));
    json.setValue("t", JsonValueBuilder.initFromObject(t));
    return json;
  }

  /** The times of a timed JSON. */
  static Map<FieldPath, TimeDescriptor> timesOf(Document json) {
    Map<FieldPath, TimeDescriptor> times = new HashMap<>();
    for (Object entry : json.getList("t")) {
      List<?> e = (List<?>) entry;
      times.put(FieldPath.parseFrom((String) e.get(0)), new TimeDescriptor(
          new TimeAndUniq(((Number) e.get(1)).longValue(), ((Number) e.get(2)).intValue()),
          new TimeAndUniq(((Number) e.get(3)).longValue(), ((Number) e.get(4)).intValue()),
          e.size() < 7 ? new TimeAndUniq()
              : new TimeAndUniq(((Number) e.get(5)).longValue(), ((Number) e.get(6)).intValue())));
    }
    return times;
  }

  /** A timed row (or family) as a document with its times; a value that is no map is at "". */
  public static DBDocumentImpl fromTimedJson(Document json) {
    Value value = json.getValue("v");
    DBDocumentImpl doc = value.getType() == Value.Type.MAP ? DBDocumentImpl.copyOf((Document) value)
        : (DBDocumentImpl) new DBDocumentImpl().setValue("``", (JsonValue) value);
    doc.setTimes(timesOf(json));
    return doc;
  }

  /** The timed JSON text of a document with its times. */
  public static String toTimedJsonString(DBDocumentImpl doc) {
    return toTimedJson(doc, doc.getTimes()).asJsonString(JsonOptions.WITH_TAGS);
  }

  static ByteBuffer bytes(JsonDocument json) {
    return ByteBuffer.wrap(json.asJsonString(JsonOptions.WITH_TAGS).getBytes(StandardCharsets.UTF_8));
  }

  static Document parse(ByteBuffer buf) {
    ByteBuffer b = buf.duplicate();
    byte[] bytes = new byte[b.remaining()];
    b.get(bytes);
    return JsonDocumentStream.parse(new String(bytes, StandardCharsets.UTF_8));
  }

  /**
   * The part of the document in one column family: the value at the family's path (with the
   * families embedded below it, so that tables with other families compare alike), without _id;
   * null when it holds nothing.
   */
  static Value familyPart(Document doc, FieldPath family) {
    Value value = doc.getValue(family.asPathString());
    if (value == null || value.getType() != Value.Type.MAP) {
      return value;
    }
    JsonDocument part = DBDocumentImpl.copyOf((Document) value);
    if (family.getSegments().isEmpty()) {
      part.delete(DocumentConstants.ID_FIELD);
    }
    return part.size() == 0 ? null : part;
  }

  /** The times of the nodes under the family's path, relative to it. */
  static Map<FieldPath, TimeDescriptor> familyTimes(Document doc, FieldPath family) {
    Map<FieldPath, TimeDescriptor> times = new HashMap<>();
    if (doc instanceof DBDocumentImpl) {
      for (Map.Entry<FieldPath, TimeDescriptor> e : ((DBDocumentImpl) doc).getTimes().entrySet()) {
        if (isPrefix(family, e.getKey())) {
          times.put(relative(family, e.getKey()), e.getValue());
        }
      }
    }
    return times;
  }

  /**
   * Encodes the document by column family (JSON path to family id). A family without values gets
   * NO_ACTION, or is left out when onlyWithValues; withTimes keeps the times of the nodes.
   */
  public static SerializedFamilyInfo[] encode(Document doc, Map<FieldPath, Integer> families,
      boolean onlyWithValues, boolean withTimes) {
    List<SerializedFamilyInfo> encoded = new ArrayList<>();
    for (Map.Entry<FieldPath, Integer> family : families.entrySet()) {
      Value part = familyPart(doc, family.getKey());
      Map<FieldPath, TimeDescriptor> times = withTimes ? familyTimes(doc, family.getKey()) : Map.of();
      if (part != null) {
        encoded.add(new SerializedFamilyInfo(family.getValue(), SerializationAction.SET,
            bytes(toTimedJson(part, times))));
      } else if (!onlyWithValues) {
        encoded.add(new SerializedFamilyInfo(family.getValue(), SerializationAction.NO_ACTION,
            bytes(toTimedJson(new JsonDocument(), times))));
      }
    }
    return encoded.toArray(new SerializedFamilyInfo[0]);
  }

  /** Decodes an encoded family (or row) with its times, or an encoded mutation (see decode). */
  public static Document decode(ByteBuffer buf) {
    Document json = parse(buf);
    Value ops = json.getValue("ops");
    return ops == null ? fromTimedJson(json) : MutationImpl.parse(ops.getString()).asDocument();
  }

  /**
   * Decodes an encoded family with its times. The platform's decode flags select what to decode;
   * the stand-in's encoding always holds values and times, and all of it is decoded.
   */
  public static Document decode(ByteBuffer buf, FieldPath familyPath, boolean... flags) {
    return decode(buf);
  }

  /**
   * Decodes a row from the encodings of its families (family id to bytes), with the times of its
   * nodes; jsonPathMap gives each family's path, the key the row's id (IdCodec). As the platform
   * reads a row, the fields of a map are in ascending order of their names, those of the default
   * family first, then the subtree of each other family, in the order of their depth.
   * The platform's flags and last arguments choose what to decode; the stand-in decodes all of it.
   */
  public static DBDocumentImpl decode(Map<Integer, ByteBuffer> families,
      Map<FieldPath, Integer> jsonPathMap, Map<Integer, String> idToCFNameMap, ByteBuffer key,
      boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, Object projection,
      Object context) {
    Map<Integer, FieldPath> paths = new HashMap<>();
    jsonPathMap.forEach((path, id) -> paths.put(id, path));
    List<Integer> ids = new ArrayList<>(families.keySet());
    ids.sort(Comparator.comparingInt(id -> paths.get(id).getSegments().size()));
    DBDocumentImpl doc = new DBDocumentImpl();
    Map<FieldPath, TimeDescriptor> times = new HashMap<>();
    for (Integer id : ids) {
      FieldPath path = paths.get(id);
      Document json = parse(families.get(id));
      JsonValue value = JsonValueBuilder.initFromObject(sortedFields(json.getValue("v").getObject()));
      if (path.getSegments().isEmpty()) {
        for (Map.Entry<String, Value> field : (Document) value) {
          doc.setValue("`" + field.getKey() + "`", (JsonValue) field.getValue());
        }
      } else {
        doc.delete(path.asPathString());
        doc.setValue(path.asPathString(), value);
      }
      for (Map.Entry<FieldPath, TimeDescriptor> e : timesOf(json).entrySet()) {
        List<Object> segments = new ArrayList<>(path.getSegments());
        segments.addAll(e.getKey().getSegments());
        times.put(path(segments), e.getValue());
      }
    }
    doc.setValue(DocumentConstants.ID_FIELD, (JsonValue) IdCodec.decode(key));
    doc.setTimes(times);
    return doc;
  }

  /** The value with the fields of each of its maps in ascending order of their names. */
  private static Object sortedFields(Object value) {
    if (value instanceof Map) {
      Map<String, Object> sorted = new TreeMap<>();
      ((Map<?, ?>) value).forEach((name, child) -> sorted.put((String) name, sortedFields(child)));
      return sorted;
    }
    if (value instanceof List) {
      List<Object> items = new ArrayList<>();
      ((List<?>) value).forEach(item -> items.add(sortedFields(item)));
      return items;
    }
    return value;
  }

  /** The mutation of an encoded mutation (MutationImpl.rowcolSerialize). */
  public static MutationImpl decodeMutation(ByteBuffer buf, boolean needsReadOnServer) {
    return MutationImpl.parse(parse(buf).getString("ops"));
  }
}
