package com.galvitor.cli;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.Changelog;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.kafka.eventstreams.impl.StreamStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.hadoop.fs.Path;

/**
 * Stand-in: the platform's admin command line (stubs/bin/maprcli), only the verbs the project
 * uses. A command is the words of its verb, then options as "-name value" pairs, e.g.
 * "stream create -path /s -defaultpartitions 4" (an option with no value is "true"). Each verb is
 * a method registered under its words in VERBS with the options it takes. An unknown verb or
 * option, a missing option or a failure exits with status 1. Lists and infos print a header line
 * of column names, then a line of values per item.
 */
public final class Maprcli {

  /** A verb: does its work with the options given. */
  private interface Verb {
    void run(Options options) throws IOException;
  }

  private static final Map<String, Verb> VERBS = new LinkedHashMap<>();
  private static final Map<String, List<String>> VERB_OPTIONS = new HashMap<>();

  static {
    verb("stream create", Maprcli::streamCreate, "path", "defaultpartitions", "autocreate",
        "ischangelog");
    verb("stream delete", options -> stream(options).delete(), "path");
    verb("stream info", Maprcli::streamInfo, "path");
    verb("stream topic create", Maprcli::streamTopicCreate, "path", "topic");
    verb("stream topic delete", options -> stream(options).deleteTopic(
        options.required("topic")), "path", "topic");
    verb("stream topic list", Maprcli::streamTopicList, "path");
    verb("table create", Maprcli::tableCreate, "path", "tabletype");
    verb("table delete", Maprcli::tableDelete, "path");
    verb("table cf create", Maprcli::tableCfCreate, "path", "cfname", "jsonpath", "force");
    verb("table cf list", Maprcli::tableCfList, "path");
    verb("table index add", options -> ((AdminImpl) MapRDBImpl.newAdmin()).addIndex(
        new Path(options.required("path")), options.required("index"),
        options.required("indexedfields").split(",")), "path", "index", "indexedfields");
    verb("table changelog add", Maprcli::tableChangelogAdd, "path", "changelog",
        "propagateexistingdata", "paused");
    verb("table changelog remove", options -> Changelog.remove(options.required("path"),
        options.required("changelog")), "path", "changelog");
    verb("table changelog list", Maprcli::tableChangelogList, "path", "refreshnow");
  }

  private Maprcli() {
  }

  private static void verb(String words, Verb verb, String... options) {
    VERBS.put(words, verb);
    VERB_OPTIONS.put(words, Arrays.asList(options));
  }

  /** The "-name value" options of a command. */
  private static final class Options {
    private final Map<String, String> values = new LinkedHashMap<>();

    Options(String[] args) {
      for (int i = 0; i < args.length; i++) {
        if (!args[i].startsWith("-")) {
          throw new IllegalArgumentException("Expected -name value, found: " + args[i]);
        }
        boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
        values.put(args[i].substring(1), hasValue ? args[++i] : "true");
      }
    }

    String required(String name) {
      String value = values.get(name);
      if (value == null) {
        throw new IllegalArgumentException("Option -" + name + " is required");
      }
      return value;
    }

    String get(String name, String absent) {
      return values.getOrDefault(name, absent);
    }
  }

  public static void main(String[] args) {
    int words = 0;
    while (words < args.length && !args[words].startsWith("-")) {
      words++;
    }
    String verb = String.join(" ", Arrays.copyOfRange(args, 0, words));
    Verb command = VERBS.get(verb);
    if (command == null) {
      System.err.println("maprcli " + verb + ": not supported here. The stand-in knows: "
          + String.join(", ", VERBS.keySet()));
      System.exit(1);
    }
    try {
      Options options = new Options(Arrays.copyOfRange(args, words, args.length));
      for (String name : options.values.keySet()) {
        if (!VERB_OPTIONS.get(verb).contains(name)) {
          System.err.println("maprcli " + verb + ": option -" + name
              + " is not supported here. The stand-in takes: -"
              + String.join(", -", VERB_OPTIONS.get(verb)));
          System.exit(1);
        }
      }
      command.run(options);
    } catch (IOException | RuntimeException e) {
      System.err.println("ERROR (maprcli " + verb + "): " + e.getMessage());
      System.exit(1);
    }
  }

  private static StreamStore stream(Options options) {
    return StreamStore.of(options.required("path"));
  }

  private static void streamCreate(Options options) throws IOException {
    stream(options).create(Integer.parseInt(options.get("defaultpartitions", "1")),
        Boolean.parseBoolean(options.get("autocreate", "true")),
        Boolean.parseBoolean(options.get("ischangelog", "false")));
  }

  private static void streamInfo(Options options) throws IOException {
    StreamStore stream = stream(options);
    Properties descriptor = stream.descriptor();
    Map<String, String> info = new LinkedHashMap<>();
    info.put("path", stream.getPath());
    for (String name : new TreeSet<>(descriptor.stringPropertyNames())) {
      info.put(name, descriptor.getProperty(name));
    }
    info.put("topics", Integer.toString(stream.topics().size()));
    System.out.println(String.join(" ", info.keySet()));
    System.out.println(String.join(" ", info.values()));
  }

  private static void streamTopicCreate(Options options) throws IOException {
    StreamStore stream = stream(options);
    stream.createTopic(options.required("topic"), stream.defaultPartitions());
  }

  private static void streamTopicList(Options options) throws IOException {
    System.out.println("topic partitions");
    for (Map.Entry<String, Integer> topic : stream(options).topics().entrySet()) {
      System.out.println(topic.getKey() + " " + topic.getValue());
    }
  }

  /** Tables are JSON tables; binary ones are not rebuilt. */
  private static void tableCreate(Options options) {
    if (!options.get("tabletype", "json").equals("json")) {
      throw new IllegalArgumentException("only JSON tables are supported here");
    }
    MapRDBImpl.newAdmin().createTable(options.required("path"));
  }

  private static void tableDelete(Options options) throws IOException {
    String path = options.required("path");
    if (!MapRDBImpl.newAdmin().deleteTable(path)) {
      throw new IOException("Table " + path + " does not exist");
    }
  }

  /** Adds a column family at a JSON path; -force is taken, the family is added in any case. */
  private static void tableCfCreate(Options options) {
    ((AdminImpl) MapRDBImpl.newAdmin()).addFamily(new Path(options.required("path")),
        MapRDBImpl.newFamilyDescriptor(options.required("cfname"), options.required("jsonpath")));
  }

  private static void tableCfList(Options options) {
    System.out.println("cfname jsonpath");
    for (FamilyDescriptor family : MapRDBImpl.newAdmin().getTableDescriptor(
        options.required("path")).getFamilies()) {
      System.out.println(family.getName() + " " + family.getJsonFieldPath().asPathString());
    }
  }

  /** Existing rows are copied to the changelog unless -propagateexistingdata false. */
  private static void tableChangelogAdd(Options options) throws IOException {
    if (Boolean.parseBoolean(options.get("paused", "false"))) {
      throw new IllegalArgumentException("-paused true: changelogs are never paused here");
    }
    Changelog.add(options.required("path"), options.required("changelog"),
        Boolean.parseBoolean(options.get("propagateexistingdata", "true")));
  }

  /**
   * The changelogs of a table, each with its state: a changelog of the stand-in delivers from the
   * moment it is added (its existing rows are copied then), so it is always replicating. The
   * stand-in's lists are always up to date: -refreshnow changes nothing.
   */
  private static void tableChangelogList(Options options) {
    System.out.println("changelog replicaState");
    for (Object changelog : Changelog.list(options.required("path"))) {
      System.out.println(changelog + " REPLICA_STATE_REPLICATING");
    }
  }
}
