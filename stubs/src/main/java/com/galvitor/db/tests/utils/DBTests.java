package com.galvitor.db.tests.utils;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.IndexNotFoundException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.fs.utils.ssh.TestCluster;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.fs.Path;

/** Stand-in: the platform's test helpers for tables; test tables live under /tests by name. */
public final class DBTests {

  private DBTests() {
  }

  public static String getTestRoot() {
    return "/tests";
  }

  /** The path of a test table: a name under the test root, or an absolute path as it is. */
  public static Path getTablePath(String name) {
    return new Path(getFullPath(name));
  }

  public static String getFullPath(String name) {
    return name.startsWith("/") ? name : getTestRoot() + "/" + name;
  }

  public static Admin admin() {
    return MapRDBImpl.newAdmin();
  }

  public static JsonTable getTable(String name) {
    return MapRDBImpl.getTable(getTablePath(name));
  }

  /** A new, empty table of that name, replacing one that exists. */
  public static JsonTable createOrReplaceTable(String name) {
    return createOrReplaceTable(name, Map.of());
  }

  /** A new, empty table with the column families (name to JSON path), replacing one that exists. */
  public static JsonTable createOrReplaceTable(String name, Map<String, String> families) {
    deleteTables(new String[] {name});
    TableDescriptor desc = MapRDBImpl.newTableDescriptor(getTablePath(name));
    families.forEach((family, path) -> desc.addFamily(MapRDBImpl.newFamilyDescriptor(family, path)));
    admin().createTable(desc);
    return getTable(name);
  }

  /** The same, at a path of a cluster ("/mapr/NAME"; see LocalCluster). */
  public static JsonTable createOrReplaceTable(String clusterPath, String name,
      Map<String, String> families) {
    return createOrReplaceTable(clusterPath + name, families);
  }

  public static JsonTable createOrGetTable(String name) {
    return admin().tableExists(getFullPath(name)) ? getTable(name) : createOrReplaceTable(name);
  }

  public static void deleteTables(String[] names) {
    for (String name : names) {
      admin().deleteTable(getFullPath(name));
    }
  }

  public static IndexDesc getIndex(JsonTable table, String indexName) {
    for (IndexDesc index : ((AdminImpl) admin()).getTableIndexes(table.getPath(), true)) {
      if (index.getIndexName().equals(indexName)) {
        return index;
      }
    }
    throw new IndexNotFoundException(table.getPath(), indexName);
  }

  /** Waits until the index has every write; the stand-in's indexes are read from the rows. */
  public static void waitForIndexFlush(String tableName) {
  }

  public static void waitForIndexFlush(Path tablePath) {
  }

  /**
   * Adds a hashed index with included fields; the stand-in's index scans give whole rows, in the
   * order of the indexed fields, so neither the included fields nor the buckets change them.
   */
  public static void createIndex(String tableName, String indexName, String[] indexedFields,
      String[] includedFields, boolean hashed, int numHashBuckets) {
    createIndex(tableName, indexName, indexedFields);
  }

  /** Adds an index on the fields to the table's descriptor. */
  public static void createIndex(String tableName, String indexName, String[] indexedFields) {
    ((AdminImpl) admin()).addIndex(getTablePath(tableName), indexName, indexedFields);
  }

  /** Runs the command line (see TestCluster) and gives what it printed, output and errors. */
  public static String ExecuteShellCmd(String command) throws IOException, InterruptedException {
    return TestCluster.runCommand(command).getOutput();
  }

  /** Runs the command line (see TestCluster) and gives its exit code. */
  public static int ExecuteShellCmdAndGetReturnCode(String command)
      throws IOException, InterruptedException {
    return TestCluster.runCommand(command).getExitCode();
  }
}
