/*
 * Runs the container-group tool through ToolRunner and reads back the ids it reports on standard
 * error. The tests check that the requested count is honoured. They also check that an unparsable
 * count gives the default of 10 groups and that 50 is cut down to 32.
 */
package com.galvitor.cldb.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

/** The container-group tool, run as its main runs it. */
public class CreateContainerGroupsTest {

  /** Runs the tool as its main does and returns the container-group ids it printed. */
  private static List<Integer> run(String... args) throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The tool prints its result on System.err, so that stream is captured here and restored in
    // finally even when the run fails.
    System.setErr(new PrintStream(out, true));
    try {
      assertEquals(0, ToolRunner.run(new Configuration(), new CreateContainerGroups(), args));
    } finally {
      System.setErr(err);
    }
    Matcher m = Pattern.compile("Container Group IDs : \\[(.*)\\]").matcher(out.toString());
    assertTrue(out.toString(), m.find());
    List<Integer> ids = new ArrayList<>();
    // The captured list looks like "1, 2, 3", so splitting on ", " gives one id per container
    // group.
    for (String id : m.group(1).split(", ")) {
      ids.add(Integer.valueOf(id));
    }
    return ids;
  }

  @Test
  public void createsTheCountAskedFor() throws Exception {
    assertEquals(3, run("-volumename", "vol1", "-count", "3").size());
  }

  @Test
  public void badCountsBecomeTheDefaultOrTheMaximum() throws Exception {
    assertEquals(10, run("-volumename", "vol2", "-count", "x").size());
    assertEquals(32, run("-volumename", "vol2", "-count", "50").size());
  }
}
