package com.galvitor.index.tools;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.tests.utils.DBTests;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;

/**
 * Stand-in: the platform's tool that checks a secondary index against its table
 * (-path TABLE -index NAME). It counts the entries the index failed to keep and the entries that
 * differ from their row in the table: 0 when there are none, 1 when there are, -1 for wrong
 * arguments.
 */
public class VerifyIndex extends Configured implements Tool {

  @Override
  public int run(String[] args) throws Exception {
    String path = null;
    String name = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("-path")) {
        path = args[i + 1];
      } else if (args[i].equals("-index")) {
        name = args[i + 1];
      }
    }
    if (path == null || name == null) {
      System.err.println("Usage: VerifyIndex -path <table path> -index <index name>");
      return -1;
    }
    JsonTable table = MapRDBImpl.getTable(path);
    MapRDBIndexImpl index = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(
        DBTests.getIndex(table, name));
    long bad = 0;
    for (Document entry : index._doErrorScan()) {
      bad++;
    }
    for (Document entry : index.find()) {
      if (!entry.equals(table.findById(entry.getId()))) {
        bad++;
      }
    }
    System.out.println("Index " + name + " of " + path + ": " + bad + " bad entries");
    return bad == 0 ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new Configuration(), new VerifyIndex(), args));
  }
}
