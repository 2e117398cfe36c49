/*
 * Exercises the shell's delete command against a live table. Each test creates its own table,
 * seeds two documents through the table API, runs a delete command string through a shell
 * component built once per class, and then scans the table to see which document survived. One
 * test deletes by id alone; the other adds a JSON condition so the delete applies only when the
 * targeted document matches it.
 */
package com.galvitor.db.shell.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.CommandResult;
import org.springframework.shell.core.JLineShellComponent;

@Category(ClusterTest.class)
public class TestDeleteCommand extends BaseTest {

  private static final String TABLE_NAME = "testtable-DeleteCommand";

  /**
   * Shared by both tests; setUp must run before any test builds and executes a command.
   */
  private static JLineShellComponent shell;

  @BeforeClass
  public static void setUp() throws Exception {
    Bootstrap bootstrap = new Bootstrap();
    shell = bootstrap.getJLineShellComponent();
  }

  @AfterClass
  public static void cleanUp() {
  }

  @Test
  public void simpleDeleteCommand() throws Exception {
    String tableName = TABLE_NAME + "-simpleDelete";
    // Each test uses its own table name, so the scan below starts from exactly the two documents
    // inserted here.
    Table table = DBTests.createOrReplaceTable(tableName);


    // insert doc id1 without 'a.c.e'
    Document doc = MapRDBImpl.newDocument().set("a.b", false).set("x", "Bram way");
    table.insertOrReplace("id1", doc);

    // insert doc id2 containing 'a.c.e' and 'a.c.d'
    doc.set("a.c.e", "MapR").set("a.c.d", 111);
    table.insertOrReplace("id2", doc);

    // The command names the table by its full path and the row by --id.
    String deleteCmd = "delete " + DBTests.getTablePath(tableName).toString() +
                       " --id id1 ";

    CommandResult cmdResult = shell.executeCommand(deleteCmd);

    assertTrue(cmdResult.isSuccess());

    // A full scan counts the rows. After id1 is deleted exactly one row, id2, should remain, and
    // its nested a.c.d value of 111 confirms it is the second document.
    int count = 0;
    Iterator<Document> iter = table.find().iterator();
    Document returnedDoc = null;
    while (iter.hasNext()) {
      count++;
      returnedDoc = iter.next();
    }
    assertEquals(1, count);
    assertNotNull(returnedDoc);
    assertEquals("id2", returnedDoc.getId().getString());
    assertEquals(111, returnedDoc.getInt("a.c.d"));

    table.close();
  }

  /**
   * Holds only when a.c.e is a string and a.c.d exists. id2 has both, so the conditional delete of
   * id2 goes ahead.
   */
  private static final String deleteCondition = "{\"$and\":[{\"$typeof\":{\"a.c.e\":\"STRING\"}},{\"$exists\":\"a.c.d\"}]}";

  @Test
  public void deleteWithCondition() throws Exception {
    String tableName = TABLE_NAME + "-delWithCondition";
    Table table = DBTests.createOrReplaceTable(tableName);

    Document doc = MapRDBImpl.newDocument().set("a.b", false).set("x", "Bram way");
    table.insertOrReplace("id1", doc);

    doc.set("a.c.e", "MapR").set("a.c.d", 111).set("a.b", true);
    table.insertOrReplace("id2", doc);

    // --id picks id2 and --c passes the JSON condition, unquoted, as the last argument.
    String deleteCmd = "delete " + DBTests.getTablePath(tableName).toString() +
                " --id id2 " +  " --c "  + deleteCondition;

    CommandResult cmdResult = shell.executeCommand(deleteCmd);

    assertTrue(cmdResult.isSuccess());

    int count = 0;
    Iterator<Document> iter = table.find().iterator();
    Document returnedDoc = null;
    while (iter.hasNext()) {
      count++;
      returnedDoc = iter.next();
    }
    // id1 is the only survivor, which shows the conditioned row was removed.
    assertEquals(1, count);
    assertNotNull(returnedDoc);
    assertEquals("id1", returnedDoc.getId().getString());
    // The field "a.b" is set to true for the deleted document
    assertFalse(returnedDoc.getBoolean("a.b"));
    table.close();
  }

  private static final String deleteWithIDRepeated = "{\"$and\":[{\"$eq\":{\"_id\":\"id2\"}},{\"$eq\":{\"m.x\":false}}]}";

}
