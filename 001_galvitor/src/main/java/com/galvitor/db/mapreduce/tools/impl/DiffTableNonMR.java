/*
 * Compares two tables without MapReduce by splitting the first table's key range into its tablets
 * and running one comparison task per tablet on a fixed thread pool. Each task scans both tables
 * over the same key condition and writes differing rows to its own pair of files through a
 * DiffTableCounterCollector. The collector also keeps the task's row counts. Once every task has
 * ended, the counts are summed and a summary is printed; the run returns 0 on a match and -1
 * otherwise. The object is handed to every collector as its FailureTracker.
 */
package com.galvitor.db.mapreduce.tools.impl;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.impl.DiffTableUtils;
import com.galvitor.db.rowcol.DBDocumentImpl;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffTableNonMR implements FailureTracker {
  private String table1Path;

  private String table2Path;

  private String fields;

  private int numThreads;

  private boolean exitOnFirstMismatch;

  private boolean excludedEmbeddedFamily;

  private Path outDir;

  private FileSystem fs;

  private Configuration conf;

  private Path opsForTable1Dir;

  private Path opsForTable2Dir;

  private boolean shouldExit;

  private boolean getDeletes;

  private static final Logger logger = LoggerFactory.getLogger(DiffTableNonMR.class);

  public DiffTableNonMR(Configuration conf,
                        String table1Path,
                        String table2Path,
                        String fields,
                        int numThreads,
                        boolean exitOnFirstMismatch,
                        boolean excludedEmbeddedFamily,
                        String outDir,
                        boolean getDeletes) throws IOException {
    this.table1Path = table1Path;
    this.table2Path = table2Path;
    this.fields = fields;
    this.numThreads = numThreads;
    this.exitOnFirstMismatch = exitOnFirstMismatch;
    this.excludedEmbeddedFamily = excludedEmbeddedFamily;
    this.outDir = new Path(outDir);
    this.conf = conf;
    this.fs = FileSystem.get(conf);
    this.getDeletes = getDeletes;
  }

  public int runWithoutMapReduce() throws Exception {
    int err = 0;
    // A null result ends the run with -1 before any table is opened; otherwise index 0 is the
    // directory for the first table's files and index 1 for the second's.
    Path[] outPaths = DiffTableUtils.validateAndCreateDirs(fs, outDir);
    if (outPaths == null) {
      err = -1;
      return err;
    }
    opsForTable1Dir = outPaths[0];
    opsForTable2Dir = outPaths[1];

    Table table1 = MapRDBImpl.getTable(table1Path);
    // Tablets come from the first table only, so the second table is scanned over the first
    // table's key ranges; the handle is closed once the conditions are read.
    TabletInfo tablets[] = table1.getTabletInfos();
    table1.close();

    ExecutorService executor = Executors.newFixedThreadPool(numThreads);

    // One task per tablet whatever numThreads is; with 10 tablets and 4 threads, 4 run at once and
    // the rest queue.
    CompareThread threads[] = new CompareThread[tablets.length];
    for (int i = 0; i < tablets.length; i++) {
      // The tablet index keeps files apart: tablet 3 writes opsforsrc_3.diff and opsfordst_3.diff.
      Path p1 = new Path(opsForTable1Dir, "opsforsrc_" + i + ".diff");
      Path p2 = new Path(opsForTable2Dir, "opsfordst_" + i + ".diff");
      DiffTableCounterCollector c = new DiffTableCounterCollector(fs, p1, p2, conf, this);
      threads[i] = new CompareThread(tablets[i].getCondition(), c);
      executor.execute(threads[i]);
    }

    executor.shutdown();
    // Spins until every queued task has finished, since no task result is awaited otherwise.
    while (!executor.isTerminated()) {
    }
    // A task that ended without setting its flag, such as by an unchecked exception that run does
    // not catch, stops the process, so no summary is built from partial counts.
    for (int i = 0; i < threads.length; i++) {
      if (!threads[i].completed()) {
        logger.error("Thread '{}' didnot finish successfully. Exiting...", i);
        System.exit(-1);
      }
    }

    long numTable1Rows = 0;
    long numTable2Rows = 0;
    long numTable1DiffRows = 0;
    long numTable2DiffRows = 0;
    // Counters are read only after the pool terminated, so no task still writes them.
    for (int i = 0; i < threads.length; i++) {
      numTable1Rows += threads[i].counter.getTable1TotalRows();
      numTable2Rows += threads[i].counter.getTable2TotalRows();
      numTable1DiffRows += threads[i].counter.getTable1DiffRows();
      numTable2DiffRows += threads[i].counter.getTable2DiffRows();
    }

    // A match needs both mismatch counts to be zero; the printed total is the first table's row
    // count.
    if (numTable1DiffRows == 0 && numTable2DiffRows == 0) {
      System.out.println("tables '" + table1Path + "'," + " and '" + table2Path + "' matched");
      System.out.println("Total number of rows processed " + numTable1Rows);
      return 0;
    } else {
      System.out.println("tables '" + table1Path + "'," + " and '" + table2Path + "' didn't match");
      // With exit-on-first-mismatch the tasks stop early, so the counts are partial and are not
      // printed.
      if (exitOnFirstMismatch) {
        System.out.println("Exiting after finding first mismatch");
      } else {
        System.out.println("Number of rows processed in '" + table1Path + "' : " + numTable1Rows);
        System.out.println("Number of rows processed in '" + table2Path + "' : " + numTable2Rows);
        System.out.println("Mismatch row count in '" + table1Path + "' : "+ numTable1DiffRows);
        System.out.println("Mismatch row count in '" + table2Path + "' : "+  numTable2DiffRows);
        System.out.println("Rows with mismatch are stored in " + outDir);
      }
      return -1;
    }
  }

  /**
   * As an inner class it reads the outer table paths, fields and flags; its constructor opens two
   * table handles that only run closes.
   */
  class CompareThread implements Runnable {
    DocScanner scan1;

    DocScanner scan2;

    String[] fieldList;

    DiffTableCounterCollector counter;

    DiffTableComparator comparator;

    private boolean completed;

    public CompareThread(QueryCondition keyCondition, DiffTableCounterCollector counter) throws Exception {
      // A list such as "a,b.c" becomes ["a","b.c"] for the scanners, and null scans whole
      // documents; the comparator gets the unsplit string.
      if (fields != null) {
        fieldList = fields.split(",");
      } else {
        fieldList = null;
      }
      scan1 = new DocScanner(table1Path, keyCondition, fieldList, excludedEmbeddedFamily, getDeletes);
      scan2 = new DocScanner(table2Path, keyCondition, fieldList, excludedEmbeddedFamily, getDeletes);
      this.counter = counter;
      this.comparator = new DiffTableComparator(table1Path, table2Path, fields, excludedEmbeddedFamily, counter);
    }

    public boolean completed() {
      return completed;
    }

    @Override
    public void run() {
      DBDocumentImpl doc1 = scan1.getNext();
      boolean foundMismatch = false;

      try {
        while (doc1 != null) {
          counter.incTable1Rows();

          foundMismatch = comparator.processNextRow(doc1, scan2);
          // The early exit still closes both scanners and the collector and sets completed, so the
          // outer check passes.
          if (foundMismatch && exitOnFirstMismatch) {
            scan1.close();
            scan2.close();
            comparator.counter.close();
            completed = true;
            return;
          }

          doc1 = scan1.getNext();
        }

        foundMismatch = processRemainingRows(scan2);

        scan1.close();
        scan2.close();
        comparator.counter.close();
        completed = true;
        return;
      } catch (IOException e) {
        e.printStackTrace();
        System.exit(-1);
      }
    }

    /**
     * Every remaining document exists only in the scanned table, so each counts as both a row and
     * a mismatch; with exit-on-first-mismatch only the first one is counted.
     */
    private boolean processRemainingRows(DocScanner scan) throws IOException {
      boolean foundMismatch = false;

      DBDocumentImpl doc = scan.getNext();
      while (doc != null) {
        foundMismatch = true;
        counter.incTable2Rows();
        counter.incTable2RowsMismatch(doc);

        if (exitOnFirstMismatch) {
          break;
        }

        doc = scan.getNext();
      }
      return foundMismatch;
    }
  }

  @Override
  public void notifyMismatch() {
    if (exitOnFirstMismatch) {
      shouldExit = true;
    }
  }

  @Override
  public boolean shouldExit() {
    return shouldExit;
  }

}
