/*
 * Drives the Spring Shell the way a user types at it. One JLineShellComponent, built once, runs
 * every command line. run captures what the command prints on System.out and fails the test unless
 * the command succeeds. All commands share one session, so a directory set by cd carries over into
 * later tests, which is why fileCommands returns to / at its end.
 */
package com.galvitor.db.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.tests.utils.DBTests;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.JLineShellComponent;

/** The commands the shell suites do not reach, run through the shell as a user types them. */
public class ShellCommandsTest {

  private static JLineShellComponent shell;

  @BeforeClass
  public static void startShell() throws Exception {
    // Each test folder is deleted recursively so that create and mkdir start from nothing on every
    // run.
    for (String dir : new String[] {"/files", "/admin", "/reads"}) {
      FileSystem.get(new Configuration()).delete(new Path(dir), true);
    }
    shell = new Bootstrap().getJLineShellComponent();
  }

  /** Runs the command and returns what it printed; fails if the command failed. */
  private static String run(String command) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush pushes every print into the buffer before it is read. The finally restores
    // System.out even when the assertion fails, so later output is not swallowed.
    System.setOut(new PrintStream(printed, true));
    try {
      assertTrue(command, shell.executeCommand(command).isSuccess());
    } finally {
      System.setOut(out);
    }
    return printed.toString(StandardCharsets.UTF_8);
  }

  @Test
  public void fileCommands() throws Exception {
    run("mkdir /files/sub");
    try (OutputStream out = FileSystem.get(new Configuration()).create(new Path("/files/a.txt"))) {
      out.write("hello\n".getBytes(StandardCharsets.UTF_8));
    }
    run("cd /files");
    assertEquals("/files\n", run("pwd"));
    // "a.txt" resolves against /files, the working directory that cd just set.
    assertEquals("hello\n", run("cat a.txt"));
    String listed = run("ls");
    // ls prints kind, size and path on each line, and (?m) lets ^ and $ match at every line. The
    // file is the 6 bytes of "hello\n", while the folder's size may be any number.
    assertTrue(listed, Pattern.compile("(?m)^file +6 /files/a\\.txt$").matcher(listed).find());
    assertTrue(listed, Pattern.compile("(?m)^dir +\\d+ /files/sub$").matcher(listed).find());
    run("cd /");
  }

  @Test
  public void tableAdministration() {
    assertTrue(run("create /admin/t1").contains("Table /admin/t1 created."));
    // executeCommand is called directly because run would assert success, and a second create of
    // the same table must fail.
    assertFalse(shell.executeCommand("create /admin/t1").isSuccess());
    assertEquals("true\n", run("exists /admin/t1"));
    assertEquals("/admin/t1\n1 table(s) found.\n", run("list /admin"));
    assertTrue(run("desc /admin/t1").contains("\"default\""));
    assertTrue(run("drop /admin/t1").contains("Table /admin/t1 deleted."));
    assertEquals("false\n", run("exists /admin/t1"));
  }

  @Test
  public void findsDocuments() {
    run("create /reads/t");
    for (int i = 1; i <= 4; i++) {
      // Key ki gets n = i and s = "v" + (5 - i), so s runs opposite to n: k1 has v4 and k4 has v1.
      run("insert /reads/t --id k" + i + " --value {\"n\":" + i + ",\"s\":\"v" + (5 - i) + "\"}");
    }
    // k3 has n = 3, which meets $ge 3, so it is found and projected to s. The $lt condition on the
    // next line excludes it, so nothing is found.
    assertEquals("{\"s\":\"v2\"}\n1 document(s) found.\n",
        run("findbyid /reads/t --id k3 --where {\"$ge\":{\"n\":3}} --fields s"));
    assertEquals("0 document(s) found.\n", run("findbyid /reads/t --id k3 --where {\"$lt\":{\"n\":3}}"));
    // Only k2 and k3 come back for --fromid k2 --toid k4, so k4 is not included, and descending n
    // puts k3 before k2.
    assertEquals("{\"_id\":\"k3\"}\n{\"_id\":\"k2\"}\n2 document(s) found.\n",
        run("find /reads/t --fromid k2 --toid k4 --orderby n:desc --fields _id"));
    // Ordered by s, the documents are k4 (v1), k3 (v2), k2 (v3) and k1 (v4). Offset 1 and limit 1
    // leave k3, printed with its _id beside the selected s.
    assertEquals("{\"_id\":\"k3\",\"s\":\"v2\"}\n1 document(s) found.\n",
        run("find /reads/t --orderby s --offset 1 --limit 1 --fields s"));
    // Only k4 has s = v1, and its n prints as 4.0, a double.
    assertEquals("{\"_id\":\"k4\",\"n\":4.0}\n1 document(s) found.\n", run("find /reads/t --query "
        + "{\"$select\":[\"n\"],\"$where\":{\"$eq\":{\"s\":\"v1\"}}}"));
    // Cut-off JSON in --value must make the command fail.
    assertFalse(shell.executeCommand("insert /reads/t --id k9 --value {\"n\":").isSuccess());
  }

  @Test
  public void indexes() {
    String t = DBTests.getTablePath("shell-indexes").toString();
    // The table and its index on x are made directly through DBTests, and the shell only inserts
    // and reads.
    DBTests.createOrReplaceTable("shell-indexes");
    run("insert " + t + " --id a --value {\"x\":3}");
    run("insert " + t + " --id b --value {\"x\":1}");
    run("insert " + t + " --id c --value {\"y\":1}");
    DBTests.createIndex("shell-indexes", "byx", new String[] {"x"});
    assertTrue(run("indexlist " + t).contains("\"byx\""));
    // The index scan returns only documents that have x, so c is left out. They come in x order, b
    // (1) before a (3).
    assertEquals("{\"_id\":\"b\",\"x\":1.0}\n{\"_id\":\"a\",\"x\":3.0}\n2 document(s) found.\n",
        run("indexscan " + t + " --indexname byx"));
    assertTrue(run("indexscan " + t + " --indexname byx --decodeindexedfields")
        .contains("\"$$indexedFields\":[1.0]"));
    assertEquals("0 document(s) found.\n", run("indexscan " + t + " --indexname byx --mode err"));
  }
}
