package com.galvitor.cli;

import com.galvitor.db.impl.Changelog;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.kafka.eventstreams.impl.StreamStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in: the platform's admin command line (stubs/bin/maprcli), only the verbs the project
 * uses. A command is the words of its verb, then options as "-name value" pairs, e.g.
 * "stream create -path /s -defaultpartitions 4". Each verb is a method registered under its
 * words in VERBS. An unknown verb, a missing option or a failure exits with status 1.
 */
public final class Maprcli {

  /** A verb: does its work with the options given. */
  private interface Verb {
    void run(Options options) throws IOException;
  }

  private static final Map<String, Verb> VERBS = new LinkedHashMap<>();

  static {
    VERBS.put("stream create", Maprcli::streamCreate);
    VERBS.put("stream delete", options -> stream(options).delete());
    VERBS.put("stream info", Maprcli::streamInfo);
    VERBS.put("stream topic create", Maprcli::streamTopicCreate);
    VERBS.put("stream topic delete", options -> stream(options).deleteTopic(
        options.required("topic")));
    VERBS.put("stream topic list", Maprcli::streamTopicList);
    VERBS.put("table create", options -> MapRDBImpl.newAdmin().createTable(
        options.required("path")));
    VERBS.put("table changelog add", options -> Changelog.add(options.required("path"),
        options.required("changelog")));
    VERBS.put("table changelog remove", options -> Changelog.remove(options.required("path"),
        options.required("changelog")));
    VERBS.put("table changelog list", options -> Changelog.list(options.required("path"))
        .forEach(System.out::println));
  }

  private Maprcli() {
  }

  /** The "-name value" options of a command. */
  private static final class Options {
    private final Map<String, String> values = new HashMap<>();

    Options(String[] args) {
      for (int i = 0; i < args.length; i += 2) {
        if (!args[i].startsWith("-") || i + 1 >= args.length) {
          throw new IllegalArgumentException("Expected -name value, found: " + args[i]);
        }
        values.put(args[i].substring(1), args[i + 1]);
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
      command.run(new Options(Arrays.copyOfRange(args, words, args.length)));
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
    System.out.println("path " + stream.getPath());
    for (String name : new TreeSet<>(descriptor.stringPropertyNames())) {
      System.out.println(name + " " + descriptor.getProperty(name));
    }
    System.out.println("topics " + stream.topics().size());
  }

  private static void streamTopicCreate(Options options) throws IOException {
    StreamStore stream = stream(options);
    String partitions = options.get("partitions", null);
    stream.createTopic(options.required("topic"),
        partitions == null ? stream.defaultPartitions() : Integer.parseInt(partitions));
  }

  private static void streamTopicList(Options options) throws IOException {
    for (Map.Entry<String, Integer> topic : stream(options).topics().entrySet()) {
      System.out.println(topic.getKey() + " partitions " + topic.getValue());
    }
  }
}
