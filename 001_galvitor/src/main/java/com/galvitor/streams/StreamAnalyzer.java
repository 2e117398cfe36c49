/*
 * Command-line tool that reads the messages of a stream as OJAI documents, can print selected
 * fields of each one, and can print how many it read. main parses the flags into the static fields
 * below and rejects conflicting combinations. It then calls runTest, which builds a Hadoop
 * Configuration from the tuning flags and opens a message store for either a topic list, a topic
 * regex or the whole stream. runTest iterates the store's documents and closes the stream and the
 * store. The static fields are the only shared state, so runTest depends on main having filled
 * them first.
 */
package com.galvitor.streams;

import com.galvitor.kafka.eventstreams.Streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentStore;

public class StreamAnalyzer {

  /**
   * Stays null until -path is given; main refuses to continue without it.
   */
  public static String streamName = null;
  public static Pattern topicRegex = null;
  public static String[] topicNames = null;
  public static String[] projections = null;
  public static boolean countMessages = true;
  public static boolean printMessages = false;
  /**
   * -1 means "not given". main exits on values <= 0, so any positive value here came from the
   * user, and runTest tests for > 0 to decide whether to override the configuration.
   */
  public static int maxParallelScans = -1;
  public static long maxCacheSize = -1;
  
  /**
   * Always ends the JVM with status 1, so code after a usage() call never runs; the repeated "i++;
   * if (i >= args.length) usage();" relies on this to stop a flag that has no value.
   */
  public static void usage() {
    System.err.println("StreamAnalyzer -path <stream-full-name>");
    System.err.println("     [ -topics <comma separated topic names> ]");
    System.err.println("     [ -regex  <regular expression representing topic names> ]");
    System.err.println("     [ -countMessages <true/false> (default: true) ]");
    System.err.println("     [ -printMessages <true/false> (default: false) ]");
    System.err.println("     [ -projectFields <comma separated field names> ");
    System.err.println("                      (Valid field names: key, value, topic, partition, offset, producer, _id.");
    System.err.println("                       Works only if printMessages is true.");
    System.err.println("                       Default: all fields.) ]");
    System.err.println("     [ -parallelScans <max number of parallel scans> (default: 16)]");
    System.err.println("     [ -maxCacheSize  <max size of Documents to cache> (default: 100MB)]");
    System.exit(1);
  }

  public static void main(String[] args) throws IOException {
    // Each flag consumes the following argument as its value. For example, "-path /s -topics a,b"
    // leaves i on "a,b" after the second flag, and the loop's i++ moves past it.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-path")) {
        i++; if (i >= args.length) usage();
        streamName = args[i];
      } else if (args[i].equals("-topics")) {
        i++; if (i >= args.length) usage();
        // Both comma and space are delimiters and empty tokens are dropped, so "a, b,,c" gives [a,
        // b, c]. An empty argument gives a zero-length array, which is still non-null and so still
        // counts as -topics being set.
        StringTokenizer st = new StringTokenizer(args[i], ", ");
        List<String> tokens = new ArrayList<String>();
        while (st.hasMoreTokens())
          tokens.add(st.nextToken());
        topicNames = tokens.toArray(new String[tokens.size()]);
      } else if (args[i].equals("-regex")) {
        i++; if (i >= args.length) usage();
        topicRegex = Pattern.compile(args[i]);
      } else if (args[i].equals("-countMessages")) {
        i++; if (i >= args.length) usage();
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other text
        // quietly gives false instead of an error.
        countMessages = Boolean.parseBoolean(args[i]);
      } else if (args[i].equals("-printMessages")) {
        i++; if (i >= args.length) usage();
        printMessages = Boolean.parseBoolean(args[i]);
      } else if (args[i].equals("-projectFields")) {
        i++; if (i >= args.length) usage();
        StringTokenizer st = new StringTokenizer(args[i], ", ");
        List<String> tokens = new ArrayList<String>();
        while (st.hasMoreTokens())
          tokens.add(st.nextToken());
        projections = tokens.toArray(new String[tokens.size()]);
      } else if (args[i].equals("-parallelScans")) {
        i++; if (i >= args.length) usage();
        // A non-numeric value throws NumberFormatException out of main instead of printing usage.
        maxParallelScans = Integer.parseInt(args[i]);
        if (maxParallelScans <= 0) {
          System.err.println("-parallelScans cannot be <= 0");
          System.exit(1);
        }
      } else if (args[i].equals("-maxCacheSize")) {
        i++; if (i >= args.length) usage();
        maxCacheSize = Long.parseLong(args[i]);
        if (maxCacheSize <= 0) {
          System.err.println("-maxCacheSize cannot be <= 0");
          System.exit(1);
        }
      } else {
        // Any unrecognised argument, including a stray value, ends the program through usage.
        usage();
      }
    }
    if (streamName == null) {
      System.err.println("Stream path is mandatory command-line option");
      usage();
    }
    // Projections only affect printed output, so they are rejected unless printing is on.
    if (projections != null && !printMessages) {
      System.err.println("Projections are only used if '-printMessages' is set to true");
      usage();
    }
    // The store is opened either by topic names or by a regex, so giving both is refused.
    if (topicNames != null && topicRegex != null) {
      System.err.println("Only '-topics' or '-regex' allowed");
      usage();
    }
    runTest();
  }

  public static void runTest() throws IOException {
    DocumentStore store = null;
    Configuration conf = new Configuration();
    if (maxParallelScans > 0 || maxCacheSize > 0) {
      if (maxParallelScans > 0) {
        // Only keys that were given are written, so anything left unset keeps the Configuration's
        // existing value.
        conf.setInt("streams.analytics.max_scanner_threads", maxParallelScans);
      }
      if (maxCacheSize > 0) {
        conf.setLong("streams.analytics.cache_memory", maxCacheSize);
      }
    }
    // Topic names are tried first, then the regex, then the whole stream; main has already made
    // sure the first two are never both set.
    if (topicNames != null) {
      store = Streams.getMessageStore(streamName, conf, topicNames);
    } else if (topicRegex != null) {
      store = Streams.getMessageStore(streamName, conf, topicRegex);
    } else {
      store = Streams.getMessageStore(streamName, conf);
    }

    DocumentStream rs = null;
    try {
    // Passing the projected field names to find limits the fields each document carries. The
    // printing code below skips fields that are absent, so unprojected fields simply do not
    // appear.
    if (projections != null) {
      rs = store.find(projections);
    } else {
      rs = store.find();
    }

    Iterator<Document> iter = rs.iterator();
    // Every document is counted, whether or not it is printed.
    long count = 0;
    while (iter.hasNext()) {
      Document d = iter.next();

      if (printMessages) {
        // String and binary fields are checked for null, while the int and long fields below are
        // guarded with a catch instead.
        if (d.getString("_id") != null)
          System.out.print(" ID: " + d.getString("_id"));
        if (d.getString("topic") != null)
          System.out.print(" topic: " + d.getString("topic"));
        try {
          // The driver throws NoSuchElementException (instead
          // of returning null) if the field is not found.
          System.out.print(" partition: " + d.getInt("partition"));
        } catch (NoSuchElementException ne) { }
        try {
          // The driver throws NoSuchElementException (instead
          // of returning null) if the field is not found.
          System.out.print(" offset: " + d.getLong("offset"));
        } catch (NoSuchElementException ne) { }
        if (d.getString("producer") != null)
          System.out.print(" producer: " + d.getString("producer"));

        // Key and value are only flagged as present with a placeholder; their bytes are never
        // shown.
        if (d.getBinary("key") != null)
          System.out.print(" key: " + "<binary>");
        if (d.getBinary("value") != null)
          System.out.print(" value: " + "<binary>");
        System.out.println();
      }
      count++;
    }
    if (countMessages)
      System.out.println("Total number of messages: " + count);
    } finally {
      // The nested finally makes store.close() run even if rs.close() throws. store is always
      // non-null here because it is assigned before the try begins.
      try {
        if (rs != null)
          rs.close();
      } finally {
        store.close();
      }
    }
  }
}
