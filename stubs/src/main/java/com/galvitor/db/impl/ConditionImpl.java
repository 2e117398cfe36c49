/*
 * Builds a tree of AND/OR blocks over single-field leaves, either through the builder calls, which
 * add nodes to the innermost open block on a stack whose bottom is an AND root, or by parsing the
 * JSON condition syntax; build() fails unless every block opened by and() or or() has been closed.
 * The tree evaluates documents. Numbers of any numeric type compare by decimal value, and other
 * values compare only within their own type, so a comparison across kinds is false. The tree
 * prints back to JSON, dropping the root wrapper when it holds a single node. getRowkeyRanges
 * descends only through AND blocks and folds bounds on _id into one key range through IdCodec. The
 * key with a zero byte appended serves as the first key after an id, which gives the exclusive
 * start for $gt and the exclusive stop for $le and $eq.
 */
package com.galvitor.db.impl;

import com.galvitor.db.Condition;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.Value;
import org.ojai.Value.Type;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonList;
import org.ojai.json.impl.JsonValue;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.QueryCondition;

/**
 * Stand-in: the platform's condition on documents. It is built with the QueryCondition calls or
 * read from the JSON condition syntax ($and, $or, $eq, $ne, $lt, $le, $gt, $ge, $exists,
 * $notexists, $typeof, $in), and prints itself in that syntax. Conditions outside an and() or or()
 * block are joined by AND.
 */
public class ConditionImpl implements Condition {

  private static final String[] COMPARE_OPS = {"$lt", "$le", "$eq", "$ne", "$ge", "$gt"};
  private static final QueryCondition.Op[] OPS = {QueryCondition.Op.LESS,
      QueryCondition.Op.LESS_OR_EQUAL, QueryCondition.Op.EQUAL, QueryCondition.Op.NOT_EQUAL,
      QueryCondition.Op.GREATER_OR_EQUAL, QueryCondition.Op.GREATER};

  /** A node of the condition tree. */
  private abstract static class Node {
    abstract boolean evaluate(Document doc);

    abstract JsonValue toJson();
  }

  private static final class Block extends Node {
    final boolean and;
    final List<Node> children = new ArrayList<>();

    Block(boolean and) {
      this.and = and;
    }

    @Override
    boolean evaluate(Document doc) {
      for (Node child : children) {
        if (child.evaluate(doc) != and) {
          return !and;
        }
      }
      return and;
    }

    @Override
    JsonValue toJson() {
      List<Object> items = new ArrayList<>();
      for (Node child : children) {
        items.add(child.toJson());
      }
      return map(and ? "$and" : "$or", JsonValueBuilder.initFromObject(items));
    }
  }

  /** A comparison, $exists, $notexists, $typeof or $in on one field. */
  private static final class Leaf extends Node {
    final String kind;
    final String field;
    final JsonValue value;

    Leaf(String kind, String field, JsonValue value) {
      this.kind = kind;
      this.field = field;
      this.value = value;
    }

    @Override
    boolean evaluate(Document doc) {
      Value v = doc.getValue(field);
      switch (kind) {
        case "$exists": return v != null;
        case "$notexists": return v == null;
        case "$typeof": return v != null && v.getType().name().equalsIgnoreCase(value.getString());
        case "$in":
          for (Object candidate : ((JsonList) value).getList()) {
            if (v != null && compare(v, JsonValueBuilder.initFromObject(candidate)) == 0) {
              return true;
            }
          }
          return false;
        case "$ne": return v == null || compare(v, value) != 0;
        default:
          if (v == null || !comparable(v, value)) {
            return false;
          }
          int cmp = compare(v, value);
          switch (kind) {
            case "$lt": return cmp < 0;
            case "$le": return cmp <= 0;
            case "$eq": return cmp == 0;
            case "$ge": return cmp >= 0;
            default: return cmp > 0;
          }
      }
    }

    @Override
    JsonValue toJson() {
      if (kind.equals("$exists") || kind.equals("$notexists")) {
        return map(kind, JsonValueBuilder.initFromObject(field));
      }
      return map(kind, map(field, value));
    }
  }

  private static JsonDocument map(String key, JsonValue value) {
    JsonDocument doc = new JsonDocument();
    doc.setValue("`" + key + "`", value);
    return doc;
  }

  private final Block root = new Block(true);
  private final Deque<Block> open = new ArrayDeque<>();

  public ConditionImpl() {
    open.push(root);
  }

  private ConditionImpl add(Node node) {
    open.peek().children.add(node);
    return this;
  }

  private ConditionImpl block(boolean and) {
    Block block = new Block(and);
    add(block);
    open.push(block);
    return this;
  }

  @Override
  public ConditionImpl and() {
    return block(true);
  }

  @Override
  public ConditionImpl or() {
    return block(false);
  }

  @Override
  public ConditionImpl close() {
    if (open.size() == 1) {
      throw new IllegalStateException("close() without an open and() or or() block");
    }
    open.pop();
    return this;
  }

  @Override
  public ConditionImpl build() {
    if (open.size() != 1) {
      throw new IllegalStateException("An and() or or() block of the condition is not closed");
    }
    return this;
  }

  @Override
  public ConditionImpl condition(QueryCondition conditionToAdd) {
    return add(((ConditionImpl) conditionToAdd).root);
  }

  /** The comparison of a field with a value, for any value type. */
  private ConditionImpl is(String fieldPath, QueryCondition.Op op, Value value) {
    for (int i = 0; i < OPS.length; i++) {
      if (OPS[i] == op) {
        return add(new Leaf(COMPARE_OPS[i], fieldPath, JsonValueBuilder.initFromObject(value)));
      }
    }
    throw new IllegalArgumentException("Unknown condition op " + op);
  }

  @Override
  public ConditionImpl is(String fieldPath, QueryCondition.Op op, int value) {
    return is(fieldPath, op, JsonValueBuilder.initFromObject(value));
  }

  @Override
  public ConditionImpl is(String fieldPath, QueryCondition.Op op, double value) {
    return is(fieldPath, op, JsonValueBuilder.initFromObject(value));
  }

  @Override
  public ConditionImpl is(String fieldPath, QueryCondition.Op op, String value) {
    return is(fieldPath, op, JsonValueBuilder.initFromObject(value));
  }

  /** The condition of the rows whose keys are in the range. */
  static ConditionImpl ofRange(ConditionNode.RowkeyRange range) {
    ConditionImpl c = new ConditionImpl();
    if (range.getStartRow().length > 0) {
      c.is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, IdCodec.decode(range.getStartRow()));
    }
    if (range.getStopRow().length > 0) {
      c.is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, IdCodec.decode(range.getStopRow()));
    }
    return c;
  }

  /**
   * The range of row keys the condition can select, from its bounds on _id outside OR blocks: one
   * range, unbounded on a side without a bound.
   */
  public List<ConditionNode.RowkeyRange> getRowkeyRanges() {
    byte[][] range = {new byte[0], new byte[0]};
    narrow(root, range);
    return List.of(new ConditionNode.RowkeyRange(range[0], range[1]));
  }

  private static void narrow(Node node, byte[][] range) {
    if (node instanceof Block && ((Block) node).and) {
      for (Node child : ((Block) node).children) {
        narrow(child, range);
      }
    } else if (node instanceof Leaf && ((Leaf) node).field.equals(DocumentConstants.ID_FIELD)
        && ((Leaf) node).value.getType() != Type.NULL) {
      Leaf leaf = (Leaf) node;
      byte[] key = IdCodec.encode(leaf.value).array();
      byte[] after = Arrays.copyOf(key, key.length + 1);
      if (leaf.kind.equals("$ge") || leaf.kind.equals("$gt") || leaf.kind.equals("$eq")) {
        byte[] start = leaf.kind.equals("$gt") ? after : key;
        range[0] = ByteBuffer.wrap(start).compareTo(ByteBuffer.wrap(range[0])) > 0 ? start : range[0];
      }
      if (leaf.kind.equals("$lt") || leaf.kind.equals("$le") || leaf.kind.equals("$eq")) {
        byte[] stop = leaf.kind.equals("$lt") ? key : after;
        range[1] = range[1].length == 0 || ByteBuffer.wrap(stop).compareTo(ByteBuffer.wrap(range[1])) < 0
            ? stop : range[1];
      }
    }
  }

  /** The condition in its serialized form. */
  public static class Descriptor {
    private final ConditionImpl condition;

    Descriptor(ConditionImpl condition) {
      this.condition = condition;
    }

    /** The condition's JSON text, as ConditionParser reads it. */
    public ByteBuffer getSerialized() {
      return ByteBuffer.wrap(condition.asJsonString().getBytes(StandardCharsets.UTF_8));
    }
  }

  public Descriptor getDescriptor() {
    return new Descriptor(this);
  }

  /** Whether the document meets the condition; an empty condition is met by every document. */
  public boolean evaluate(Document doc) {
    return root.evaluate(doc);
  }

  /** The condition read from its JSON syntax. */
  public static ConditionImpl parse(JsonValue json) {
    ConditionImpl c = new ConditionImpl();
    c.root.children.add(node(json));
    return c;
  }

  private static Node node(JsonValue json) {
    if (json.getType() != Type.MAP) {
      throw new IllegalArgumentException("A condition must be a JSON object: " + json);
    }
    Block all = new Block(true);
    for (Map.Entry<String, Value> e : (Document) json) {
      String op = e.getKey();
      JsonValue arg = (JsonValue) e.getValue();
      if (op.equals("$and") || op.equals("$or")) {
        Block block = new Block(op.equals("$and"));
        for (Object child : arg.getType() == Type.ARRAY ? ((JsonList) arg).getList() : List.of(arg)) {
          block.children.add(node(JsonValueBuilder.initFromObject(child)));
        }
        all.children.add(block);
      } else if (op.equals("$exists") || op.equals("$notexists")) {
        all.children.add(new Leaf(op, arg.getString(), null));
      } else if (op.equals("$typeof") || op.equals("$in") || List.of(COMPARE_OPS).contains(op)) {
        for (Map.Entry<String, Value> fieldValue : (Document) arg) {
          all.children.add(new Leaf(op, fieldValue.getKey(), (JsonValue) fieldValue.getValue()));
        }
      } else {
        throw new IllegalArgumentException("Unknown condition operator " + op);
      }
    }
    return all.children.size() == 1 ? all.children.get(0) : all;
  }

  @Override
  public String asJsonString() {
    return asJsonString(JsonOptions.WITH_TAGS);
  }

  @Override
  public String asJsonString(JsonOptions options) {
    return (root.children.size() == 1 ? root.children.get(0).toJson()
        : root.children.isEmpty() ? new JsonDocument() : root.toJson()).asJsonString(options);
  }

  @Override
  public String toString() {
    return asJsonString();
  }

  private static int family(Value v) {
    switch (v.getType()) {
      case BYTE: case SHORT: case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL:
        return Type.DOUBLE.ordinal();
      default:
        return v.getType().ordinal();
    }
  }

  /** Whether the two values can be ordered: both numbers, or both of one type. */
  private static boolean comparable(Value a, Value b) {
    return family(a) == family(b);
  }

  /** A total order of values: by kind, then numbers by value and the others within their type. */
  public static int compare(Value a, Value b) {
    if (!comparable(a, b)) {
      return Integer.compare(family(a), family(b));
    }
    switch (a.getType()) {
      case BYTE: case SHORT: case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL:
        return a.getDecimal().compareTo(b.getDecimal());
      case NULL: return 0;
      case BOOLEAN: return Boolean.compare(a.getBoolean(), b.getBoolean());
      case STRING: return a.getString().compareTo(b.getString());
      case DATE: return Integer.compare(a.getDateAsInt(), b.getDateAsInt());
      case TIME: return Integer.compare(a.getTimeAsInt(), b.getTimeAsInt());
      case TIMESTAMP: return Long.compare(a.getTimestampAsLong(), b.getTimestampAsLong());
      case INTERVAL: return Long.compare(a.getIntervalAsLong(), b.getIntervalAsLong());
      case BINARY:
        ByteBuffer x = a.getBinary();
        return x.compareTo(b.getBinary());
      default:
        return a.equals(b) ? 0 : a.asJsonString().compareTo(b.asJsonString());
    }
  }
}
