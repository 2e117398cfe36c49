package com.galvitor.db.rowcol;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.galvitor.db.exceptions.DBException;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.Value.Type;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonDocumentStream;
import org.ojai.json.impl.JsonList;
import org.ojai.json.impl.JsonValue;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.exceptions.IllegalMutationException;

/**
 * Stand-in: the platform's document mutation, a list of changes applied in order. In JSON each
 * change is one operator with its field and value: {"$set":{"a.b":1}}, {"$put":...} (set or
 * replace), {"$merge":{"m":{...}}}, {"$append":{"a":"s"}}, {"$increment":{"n":2}} or
 * {"$increment":"n"}, {"$decrement":...}, {"$delete":"a"}; an operator may take an array of such
 * arguments. $set refuses to change the kind of a value, or to go through a value that is not a
 * map or array; $put replaces whatever stands in its way.
 */
public class MutationImpl implements DocumentMutation {

  private static final JsonFactory JSON = new JsonFactory();

  /** The message of a mutation that does not fit the document. */
  private static final String ILLEGAL = "update() failed with err code = 22,";

  private static final class Op {
    final String op;
    final String path;
    final JsonValue value;

    Op(String op, String path, JsonValue value) {
      this.op = op;
      this.path = path;
      this.value = value;
    }
  }

  private final List<Op> ops = new ArrayList<>();

  private MutationImpl add(String op, String path, Object value) {
    ops.add(new Op(op, path, JsonValueBuilder.initFromObject(value)));
    return this;
  }

  @Override
  public MutationImpl empty() {
    ops.clear();
    return this;
  }

  @Override
  public MutationImpl set(String path, String value) {
    return add("$set", path, value);
  }

  @Override
  public MutationImpl set(String path, boolean value) {
    return add("$set", path, value);
  }

  @Override
  public MutationImpl set(String path, int value) {
    return add("$set", path, value);
  }

  public MutationImpl set(String path, double value) {
    return add("$set", path, value);
  }

  @Override
  public MutationImpl set(String path, ByteBuffer value) {
    return add("$set", path, value);
  }

  @Override
  public MutationImpl set(String path, Document value) {
    return add("$set", path, value);
  }

  @Override
  public MutationImpl set(String path, List<? extends Object> value) {
    return add("$set", path, value);
  }

  @Override
  public MutationImpl setNull(String path) {
    return add("$set", path, null);
  }

  @Override
  public MutationImpl setOrReplace(String path, String value) {
    return add("$put", path, value);
  }

  @Override
  public MutationImpl setOrReplace(String path, int value) {
    return add("$put", path, value);
  }

  public MutationImpl setOrReplace(String path, double value) {
    return add("$put", path, value);
  }

  @Override
  public MutationImpl setOrReplace(String path, Document value) {
    return add("$put", path, value);
  }

  @Override
  public MutationImpl setOrReplace(String path, List<? extends Object> value) {
    return add("$put", path, value);
  }

  @Override
  public MutationImpl append(String path, String value) {
    return add("$append", path, value);
  }

  @Override
  public MutationImpl append(String path, byte[] value) {
    return add("$append", path, value);
  }

  @Override
  public MutationImpl append(String path, List<? extends Object> value) {
    return add("$append", path, value);
  }

  @Override
  public MutationImpl merge(String path, Document value) {
    return add("$merge", path, value);
  }

  @Override
  public MutationImpl increment(String path, int inc) {
    return add("$increment", path, inc);
  }

  /** Adds any number to the field. */
  public MutationImpl increment(String path, Number inc) {
    return add("$increment", path, inc);
  }

  @Override
  public MutationImpl delete(String path) {
    return add("$delete", path, null);
  }

  /** Each change as its own operator, in order (an operator may repeat). */
  @Override
  public String asJsonString() {
    StringBuilder sb = new StringBuilder("{");
    for (Op op : ops) {
      sb.append(sb.length() > 1 ? "," : "").append('"').append(op.op).append("\":");
      if (op.op.equals("$delete")) {
        sb.append(JsonValueBuilder.initFromObject(op.path).asJsonString());
      } else {
        JsonDocument arg = new JsonDocument();
        arg.setValue("`" + op.path + "`", op.value);
        sb.append(arg.asJsonString(JsonOptions.WITH_TAGS));
      }
    }
    return sb.append('}').toString();
  }

  @Override
  public String toString() {
    return asJsonString();
  }

  /** Whether applying the mutation needs the row as it is: all but $put and $delete do. */
  public boolean needsReadOnServer() {
    for (Op op : ops) {
      if (!op.op.equals("$put") && !op.op.equals("$delete")) {
        return true;
      }
    }
    return false;
  }

  /** The mutation encoded by the row codec (RowcolCodec.decodeMutation reads it). */
  public ByteBuffer rowcolSerialize() {
    JsonDocument json = new JsonDocument();
    json.set("ops", asJsonString());
    return RowcolCodec.bytes(json);
  }

  /** The changes as a document: each value at its path, a scalar as a KeyValue with its op type. */
  DBDocumentImpl asDocument() {
    DBDocumentImpl doc = new DBDocumentImpl();
    for (Op op : ops) {
      InsertContext.OpType type = op.op.equals("$set") ? InsertContext.OpType.SET
          : op.op.equals("$put") ? InsertContext.OpType.SET_OR_REPLACE : InsertContext.OpType.NONE;
      boolean scalar = op.value.getType() != Type.MAP && op.value.getType() != Type.ARRAY;
      doc.setValue(op.path, scalar ? KeyValue.of(op.value, type) : op.value);
    }
    return doc;
  }

  /** The mutation read from its JSON syntax. */
  public static MutationImpl parse(String json) {
    MutationImpl mutation = new MutationImpl();
    try (JsonParser p = JSON.createParser(json)) {
      if (p.nextToken() != JsonToken.START_OBJECT) {
        throw new DecodingException("A mutation must be a JSON object: " + json, null);
      }
      while (p.nextToken() == JsonToken.FIELD_NAME) {
        String op = p.getCurrentName();
        p.nextToken();
        JsonValue arg = JsonDocumentStream.read(p);
        for (Object item : arg.getType() == Type.ARRAY ? ((JsonList) arg).getList() : List.of(arg)) {
          mutation.parseArgument(op, JsonValueBuilder.initFromObject(item));
        }
      }
    } catch (IOException e) {
      throw new DecodingException("Invalid mutation: " + json, e);
    }
    return mutation;
  }

  private void parseArgument(String op, JsonValue arg) {
    boolean counter = op.equals("$increment") || op.equals("$decrement");
    if (arg.getType() == Type.STRING && op.equals("$delete")) {
      delete(arg.getString());
      return;
    } else if (arg.getType() == Type.STRING && counter) {
      add("$increment", arg.getString(), op.equals("$decrement") ? -1 : 1);
      return;
    }
    if (!op.equals("$set") && !op.equals("$put") && !op.equals("$merge") && !op.equals("$append")
        && !counter) {
      throw new DecodingException("Unknown mutation operator " + op, null);
    }
    for (Map.Entry<String, Value> e : (Document) arg) {
      Value value = e.getValue();
      if (op.equals("$decrement")) {
        value = JsonValueBuilder.initFromObject(value.getDecimal().negate());
      }
      add(counter ? "$increment" : op, e.getKey(), value);
    }
  }

  private static IllegalMutationException illegal(Op op, String why) {
    return new IllegalMutationException(op.op + " of " + op.path + ": " + why);
  }

  private static DBException refused(IllegalMutationException cause) {
    return new DBException(ILLEGAL, cause);
  }

  private static boolean sameKind(Value a, Value b) {
    return a.getType() == b.getType() || isNumber(a) && isNumber(b);
  }

  private static boolean isNumber(Value v) {
    switch (v.getType()) {
      case BYTE: case SHORT: case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL:
        return true;
      default:
        return false;
    }
  }

  /** The path of the first n segments. */
  private static String prefix(List<Object> segments, int n) {
    return RowcolCodec.path(segments.subList(0, n)).asPathString();
  }

  /** A copy of a value, so that the mutation and the rows it is applied to share none. */
  private static JsonValue copy(Value value) {
    return JsonValueBuilder.initFromObject(value.getObject());
  }

  /**
   * Applies the changes in order to the document (copies of the values); throws a DBException if
   * one does not fit.
   */
  public void apply(JsonDocument doc) {
    for (Op op : ops) {
      Value existing = doc.getValue(op.path);
      switch (op.op) {
        case "$set": {
          List<Object> segments = FieldPath.parseFrom(op.path).getSegments();
          for (int i = 1; i < segments.size(); i++) {
            Value above = doc.getValue(prefix(segments, i));
            Type want = segments.get(i) instanceof Integer ? Type.ARRAY : Type.MAP;
            if (above != null && above.getType() != want) {
              throw refused(illegal(op, prefix(segments, i) + " is not a " + want));
            }
          }
          if (existing != null && existing.getType() != Type.NULL && op.value.getType() != Type.NULL
              && !sameKind(existing, op.value)) {
            throw refused(illegal(op, "a " + existing.getType() + " cannot become a "
                + op.value.getType()));
          }
          doc.setValue(op.path, copy(op.value));
          break;
        }
        case "$put":
          doc.setValue(op.path, copy(op.value));
          break;
        case "$delete":
          doc.delete(op.path);
          break;
        case "$merge":
          if (existing == null) {
            doc.setValue(op.path, copy(op.value));
          } else if (existing.getType() == Type.MAP && op.value.getType() == Type.MAP) {
            for (Map.Entry<String, Value> e : (Document) op.value) {
              ((JsonDocument) existing).setValue("`" + e.getKey() + "`", copy(e.getValue()));
            }
          } else {
            throw refused(illegal(op, "only maps merge"));
          }
          break;
        case "$append":
          doc.setValue(op.path, existing == null ? copy(op.value) : appended(op, existing));
          break;
        default:
          doc.setValue(op.path, existing == null ? copy(op.value) : sum(op, existing));
          break;
      }
    }
  }

  /** The paths the mutation sets whole (set, setOrReplace): their nodes are written anew. */
  public Set<FieldPath> writtenPaths() {
    Set<FieldPath> paths = new HashSet<>();
    for (Op op : ops) {
      if (op.op.equals("$set") || op.op.equals("$put")) {
        paths.add(FieldPath.parseFrom(op.path));
      }
    }
    return paths;
  }

  private static JsonValue appended(Op op, Value existing) {
    Type type = existing.getType();
    if (type == Type.STRING && op.value.getType() == Type.STRING) {
      return JsonValueBuilder.initFromObject(existing.getString() + op.value.getString());
    } else if (type == Type.ARRAY && op.value.getType() == Type.ARRAY) {
      List<Object> items = existing.getList();
      items.addAll(op.value.getList());
      return JsonValueBuilder.initFromObject(items);
    } else if (type == Type.BINARY && op.value.getType() == Type.BINARY) {
      ByteBuffer a = existing.getBinary();
      ByteBuffer b = op.value.getBinary();
      return JsonValueBuilder.initFromObject(ByteBuffer.allocate(a.remaining() + b.remaining())
          .put(a).put(b).flip());
    }
    throw refused(illegal(op, "cannot append a " + op.value.getType() + " to a " + type));
  }

  private static JsonValue sum(Op op, Value existing) {
    if (!isNumber(existing) || !isNumber(op.value)) {
      throw refused(illegal(op, "only numbers can be incremented, not a " + existing.getType()));
    }
    Value inc = op.value;
    switch (existing.getType()) {
      case BYTE: return JsonValueBuilder.initFromObject((byte) (existing.getLong() + inc.getLong()));
      case SHORT: return JsonValueBuilder.initFromObject((short) (existing.getLong() + inc.getLong()));
      case INT: return JsonValueBuilder.initFromObject((int) (existing.getLong() + inc.getLong()));
      case LONG: return JsonValueBuilder.initFromObject(existing.getLong() + inc.getLong());
      case FLOAT: return JsonValueBuilder.initFromObject(existing.getFloat() + inc.getFloat());
      case DOUBLE: return JsonValueBuilder.initFromObject(existing.getDouble() + inc.getDouble());
      default:
        BigDecimal total = existing.getDecimal().add(inc.getDecimal());
        return JsonValueBuilder.initFromObject(total);
    }
  }
}
