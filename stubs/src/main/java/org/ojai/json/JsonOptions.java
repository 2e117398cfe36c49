package org.ojai.json;

/**
 * Stand-in of the OJAI API: how a document prints as JSON: pretty or compact, and with or without
 * the type tags ("$numberLong", "$date", "$binary", ...) that let the types survive a round trip.
 */
public class JsonOptions {

  public static final JsonOptions WITH_TAGS = new JsonOptions(false, true);

  private final boolean pretty;
  private final boolean withTags;

  public JsonOptions() {
    this(false, false);
  }

  private JsonOptions(boolean pretty, boolean withTags) {
    this.pretty = pretty;
    this.withTags = withTags;
  }

  public JsonOptions pretty() {
    return new JsonOptions(true, withTags);
  }

  public JsonOptions withTags() {
    return new JsonOptions(pretty, true);
  }

  public boolean isPretty() {
    return pretty;
  }

  public boolean isWithTags() {
    return withTags;
  }
}
