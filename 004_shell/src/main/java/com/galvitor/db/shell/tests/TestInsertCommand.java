/*
 * Checks the shell's insert command against one table shared by the whole class, created and
 * configured in setUp and closed in cleanUp. Each test builds an insert command string, runs it
 * through the shell, and reads the row back through the table API to compare it with what was
 * expected. It then deletes the row so that later tests, which count rows with a full scan, start
 * from an empty table. Rows are keyed either by an --id argument or by an _id field inside the
 * JSON value, and one test adds a --c condition on the existing row.
 */
package com.galvitor.db.shell.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.util.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.CommandResult;
import org.springframework.shell.core.JLineShellComponent;

@Category(ClusterTest.class)
public class TestInsertCommand extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestInsertCommand.class);
  private static final String TABLE_NAME = "testtable-InsertCommand";

  private static Table table;
  private static JLineShellComponent shell;

  @BeforeClass
  public static void setUp() throws IOException {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
    // Set before any test runs. testInsert and testInsertWithCondition compare the fetched row
    // with a document parsed from a JSON string that carries no _id.
    table.setOption(Table.TableOption.EXCLUDEID, true);

    Bootstrap bootstrap = new Bootstrap();
    shell = bootstrap.getJLineShellComponent();

  }

  @AfterClass
  public static void cleanUp() {
    table.close();
  }

  /**
   * Inside a, "c.d" and "c.e" are written as single keys containing dots, while replaceDocString
   * nests d and e under a c object. The condition requires a.c to equal the string "replace".
   */
  private static final String docString = "{\"a\":{\"b\":[{\"boolean\":false},{\"decimal\":123.456}],\"c.d\":10,\"c.e\":\"Hello\"},\"m\":\"mapr\"}";
  private static final String replaceDocString = "{\"a\":{\"b\":[{\"boolean\":false},{\"decimal\":123.456}],\"c\":{\"d\":10,\"e\":\"Hello\"}},\"m\":\"mapr\"}";
  private static final String conditionString = "{\"$eq\":{\"a.c\":\"replace\"}}";

  @Test
  public void testInsert() throws Exception {
    String tablePath = DBTests.getTablePath(TABLE_NAME).toString();
    // Use a sample doc  string without the quotes
    String insertCommand = "insert " + tablePath + " --id id1 --value " + docString;
    CommandResult cmdResult = shell.executeCommand(insertCommand);
    assertEquals(true, cmdResult.isSuccess());
    Document insertedDoc = MapRDBImpl.newDocument(docString);
    Document returnedDoc = table.findById("id1");
    assertEquals(true, insertedDoc.equals(returnedDoc));
    // Deleting the row keeps the table empty for the tests that expect a single row from a full
    // scan.
    table.delete("id1");
  }

  @Test
  public void testInsertWithCondition() throws Exception {
    // create document
    Document doc = MapRDBImpl.newDocument().set("a.b", 22).set("a.c", "replace");
    // The seeded row has a.c equal to "replace", so conditionString holds and the insert replaces
    // the row with replaceDocString.
    table.insertOrReplace("id1", doc);

    String tablePath = DBTests.getTablePath(TABLE_NAME).toString();
    // Use a sample doc  string without the quotes
    String insertWithConditionCommand = "insert " + tablePath + " --id id1 --value " + replaceDocString +
                                        " --c " + conditionString;
    CommandResult cmdResult = shell.executeCommand(insertWithConditionCommand);
    assertEquals(true, cmdResult.isSuccess());
    Document insertedDoc = MapRDBImpl.newDocument(replaceDocString);
    Document returnedDoc = table.findById("id1");
    // The document has been replaced with the alternate document.
    assertTrue (insertedDoc.equals(returnedDoc));
    table.delete("id1");
  }

  @Test
  public void testInsertBinaryId() throws Exception {
    // There is no --id argument, so the row key comes from the _id field, given in extended JSON
    // binary form.
    String cmd = "{\"_id\":{\"$binary\":\"YWJjZA==\"},\"a\":123,\"b\":\"mapr\"}";

    String tablePath = DBTests.getTablePath(TABLE_NAME).toString();
    String insertCommand = "insert " + tablePath + " --value " + cmd;

    CommandResult cmdResult = shell.executeCommand(insertCommand);
    assertEquals(true, cmdResult.isSuccess());

    Iterator<Document> iter = table.find().iterator();
    assertTrue(iter.hasNext());
    Document d = iter.next();
    // The same text is parsed into a ByteBuffer, which serves both as the expected key and as the
    // key needed to delete the row, since it is not a string id.
    final ByteBuffer bb = Values.parseBinary("YWJjZA==");
    assertEquals(bb, d.getId().getBinary());
    // The scan must yield exactly one row, which relies on the other tests having deleted their
    // rows.
    assertFalse(iter.hasNext());
    table.delete(bb);
  }

  @Test
  public void testInsertStringId() throws Exception {
    // The _id field comes after the other fields, and the key is still taken from it.
    String cmd = "{\"a\":123,\"b\":\"mapr\",\"_id\":\"kk1\"}";

    String tablePath = DBTests.getTablePath(TABLE_NAME).toString();
    String insertCommand = "insert " + tablePath + " --value " + cmd;

    CommandResult cmdResult = shell.executeCommand(insertCommand);
    assertEquals(true, cmdResult.isSuccess());

    Iterator<Document> iter = table.find().iterator();
    assertTrue(iter.hasNext());
    Document d = iter.next();
    assertEquals("kk1", d.getId().getString());
    assertFalse(iter.hasNext());
    table.delete("kk1");
  }
}
