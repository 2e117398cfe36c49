/*
 * Checks the shell's update command with several mutation forms: put, merge, append, increment,
 * decrement, and a set with a condition. All tests share one table created in setUp and one shell
 * component, and several reuse the key id1. Each of those tests first overwrites id1 with
 * insertOrReplace so earlier tests leave nothing behind. A test seeds a row, runs "update <path>
 * --id <key> --m <mutation>" and reads the row back to check both the changed and the untouched
 * fields. The last test checks that the shell rejects a condition on _id when --id is also given.
 */
package com.galvitor.db.shell.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.types.ODate;
import org.ojai.types.OTimestamp;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.CommandResult;
import org.springframework.shell.core.JLineShellComponent;

@Category(ClusterTest.class)
public class TestUpdateCommand extends BaseTest {

  private static final String TABLE_NAME = "testtable-DeleteCommand";

  private static Table table;
  private static JLineShellComponent shell;

  @BeforeClass
  public static void setUp() throws Exception {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
    Bootstrap bootstrap = new Bootstrap();
    shell = bootstrap.getJLineShellComponent();
  }

  @AfterClass
  public static void cleanUp() {
    table.close();
  }

  /**
   * Put overwrites a.b with a date value and x.y with a long, replacing the string and boolean
   * they held. Typed values use the extended JSON wrappers.
   */
  private String putMutation = "{\"$put\":[{\"a.b\":{\"$date\":\"2002-02-11T02:13:00\"}},{\"x.y\":{\"$numberLong\":255}}]}";
  /**
   * Merge adds k under the existing a.c map, and the test checks that a.c.d is still 111
   * afterwards.
   */
  private String mergeMutation = "{\"$merge\":{\"a.c\":{\"k\":\"abracadabra\"}}}";
  /**
   * One mutation object carries two operations: increment a.b.c, and append two strings to the
   * array k.
   */
  private String appendAndIncrement = "{\"$increment\":\"a.b.c\",\"$append\":[{\"k\":[\"s1\",\"s2\"]}]}";

  @Test
  public void testUpdateWithSetOrReplace() throws Exception {
    // create document
    Document doc = MapRDBImpl.newDocument().set("a.b", "Hello").set("a.c", 111).set("x.y", true);
    table.insertOrReplace("id1", doc);
    table.flush();

    String updateCommand = "update " + DBTests.getTablePath(TABLE_NAME).toString() +
                           " --id id1 --m " + putMutation;

    CommandResult cmdResult = shell.executeCommand(updateCommand);
    assertTrue(cmdResult.isSuccess());

    Document returnedDoc = table.findById("id1");
    assertEquals(OTimestamp.parse("2002-02-11T02:13:00"), returnedDoc.getTimestamp("a.b"));
    // The long 255 written through $numberLong is read back with getShort and compared as 255.
    assertEquals(255, returnedDoc.getShort("x.y"));
  }

  @Test
  public void testUpdateWithMerge() throws Exception {
    // create document
    Document doc = MapRDBImpl.newDocument().set("a.b.p", "Hello").set("a.c.d", 111);
    table.insertOrReplace("id1", doc);
    table.flush();

    String mergeCommand = "update " + DBTests.getTablePath(TABLE_NAME).toString() + " --id id1 --m " +
                           mergeMutation;

    CommandResult cmdResult = shell.executeCommand(mergeCommand);
    assertTrue(cmdResult.isSuccess());

    Document returnedDoc = table.findById("id1");
    assertEquals("abracadabra", returnedDoc.getString("a.c.k"));
    assertEquals(111, returnedDoc.getInt("a.c.d"));
  }

  @Test
  public void testUpdateWithAppendAndIncrement() throws Exception {
    // create document
    Document doc = MapRDBImpl.newDocument().set("a.b.c", 35).set("k[0]", "day");
    table.insertOrReplace("id1", doc);

    String appendAndIncrementCommand = "update " + DBTests.getTablePath(TABLE_NAME).toString() +
                                        " --id id1 --m " + appendAndIncrement;

    CommandResult cmdResult = shell.executeCommand(appendAndIncrementCommand);
    assertTrue(cmdResult.isSuccess());

    Document returnedDoc = table.findById("id1");
    // 35 incremented once gives 36. Appending ["s1","s2"] to ["day"] leaves "s1" at index 1.
    assertEquals(36, returnedDoc.getByte("a.b.c"));
    assertEquals("s1", returnedDoc.getString("k[1]"));
  }

  private String putComponent = "\"$put\":[{\"a.b\":[false,{\"$dateDay\":\"2014-01-11\"}]},{\"a.c.d\":25}]";
  private String decrementComponent = "\"$decrement\":\"p.q.r\"";
  private String mergeComponent = "\"$merge\":{\"m\":{\"z1\":{\"$numberLong\":123456789},\"z2\":\"how\"}}";

  @Test
  public void testSetupComplexMutation() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a.b", "Hello").set("a.c", 111).set("m.x", true);
    table.insertOrReplace("id4", doc);
    table.flush();

    String mutationString = "{" + putComponent + "," + decrementComponent + "," + mergeComponent + "}";
    String updateCommand = "update " + DBTests.getTablePath(TABLE_NAME) + " --id id4 --m " +
                            mutationString;

    CommandResult cmdResult = shell.executeCommand(updateCommand);
    assertTrue(cmdResult.isSuccess());

    Document r = table.findById("id4");
    // p.q.r was absent in the seeded row, so decrementing it yields -1, read here as a double.
    assertEquals(-1.0, r.getDouble("p.q.r"), 0.0);

    // Put replaced a.b with a two-element array whose element 1 is the day value.
    assertEquals(ODate.parse("2014-01-11"), r.getDate("a.b[1]"));
    // m.x survives because the merge adds z1 and z2 to m without removing its existing fields.
    assertTrue(r.getBoolean("m.x"));
    assertEquals(123456789, r.getLong("m.z1"));
  }

  private String appendOneString = "{\"$append\":{\"a.b\":\"world\"}}";

  @Test
  public void testAppendOne() throws Exception {
    // create document
    final Document doc = MapRDBImpl.newDocument().set("a.b", "Hello").set("a.k", ODate.parse("2015-11-22"));
    table.insertOrReplace("k5", doc);
    table.flush();

    final String updateCmd = "update " + DBTests.getTablePath(TABLE_NAME) +
        " --id k5 --m " + appendOneString;

    final CommandResult cmdResult = shell.executeCommand(updateCmd);
    assertTrue(cmdResult.isSuccess());

    final Document r = table.findById("k5");
    // Appending to a string field concatenates, so "Hello" followed by "world" gives "Helloworld".
    assertEquals("Helloworld", r.getString("a.b"));
  }

  @Test
  public void testUpdateCommandWithDuplicateId() throws Exception {
    Document doc = MapRDBImpl.newDocument().set("a", 10).set("b", true);
    table.insertOrReplace("id10", doc);
    // The same document object, with a changed to 12, is written under a second key, leaving two
    // rows.
    doc.set("a", 12);
    table.insertOrReplace("id11", doc);
    table.flush();

    // --id names id10 while the condition names id11 through _id, and that combination is what the
    // command must reject.
    String updateCmd = "update " + DBTests.getTablePath(TABLE_NAME) +
        " --id id10 " +
        " --m {\"$set\":{\"a\":2234}}" +
        " --c {\"$eq\":{\"_id\":\"id11\"}}";
    final CommandResult cmdResult = shell.executeCommand(updateCmd);
    // The command is expected to fail. The exception carried in the result holds the message
    // checked below.
    final Throwable t = cmdResult.getException();
    Assert.assertEquals("ID field can not be in condition if already present in command line",
        t.getMessage());
  }

}
