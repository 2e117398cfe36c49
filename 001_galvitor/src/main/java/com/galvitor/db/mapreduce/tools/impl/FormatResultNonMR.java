/*
 * Turns diff sequence files into text: each non-empty file in the input directory becomes a
 * same-named file with ".txt" added in a newly created output directory. One pool task writes each
 * file. Each record's key is decoded as a row id and its value as a document, then printed as one
 * line with field timestamps by printDiffRow. The output directory must not exist beforehand. If
 * any task has not completed, the process ends with -1.
 */
package com.galvitor.db.mapreduce.tools.impl;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatResultNonMR {
  private int numThreads;

  private Path outDir;

  private Path inDir;

  private FileSystem fs;

  private Configuration conf;

  private static final Logger logger = LoggerFactory.getLogger(FormatResultNonMR.class);

  public FormatResultNonMR(Configuration conf,
                           Path inDir,
                           Path outDir,
                           int numThreads) throws IOException {
    this.numThreads = numThreads;
    this.outDir = outDir;
    this.inDir = inDir;
    this.conf = conf;
    this.fs = FileSystem.get(conf);
  }

  /**
   * Gives -1 when the directory already exists or mkdirs reports failure, and rethrows filesystem
   * exceptions after printing; 0 means a fresh, empty directory.
   */
  private int validateAndCreateDirs() throws Exception {
    try {
      if (fs.exists(outDir)) {
        System.err.println("Output dir " + outDir + " already exists");
        return -1;
      }
    } catch (Exception e) {
      System.err.println("Failed to check the status of dir " + outDir);
      throw e;
    }
    try {
      if (!fs.mkdirs(outDir)) {
        System.err.println("Failed to create dir " + outDir);
        return -1;
      }
    } catch (Exception e) {
      System.err.println("Failed to create dir " + outDir);
      throw e;
    }
    return 0;
  }

  /**
   * Builds "row":{ "_id":<decoded id>, "value":{<fields with timestamps>}} followed by a newline;
   * a null document yields only the newline.
   */
  public static String printDiffRow(ByteBuffer row, DBDocumentImpl doc) {
    StringBuilder sb = new StringBuilder();

    if (doc != null) {
      String rowKeyString = IdCodec.decode(row).toString();
      String docStringWithTs = doc.getStringWithTs(doc.getJsonPathMap());
      sb.append("\"row\":{ \"_id\":" + rowKeyString + ", \"value\":{" + docStringWithTs + "}}");
    }
    sb.append("\n");
    return sb.toString();
  }

  public int runWithoutMapReduce()
      throws Exception {
    int err = 0;
    err = validateAndCreateDirs();
    if (err != 0) {
      return err;
    }

    // Lists only the direct entries of the input directory.
    FileStatus[] files = fs.listStatus(inDir);

    ExecutorService executor = Executors.newFixedThreadPool(numThreads);

    List<FormatResultThread> threads = new ArrayList<FormatResultThread>();
    for (int i = 0; i < files.length; i++) {
      // Zero-length files start no task and produce no output file.
      if (files[i].getLen() != 0) {
        FormatResultThread t = new FormatResultThread(files[i]);
        threads.add(t);
        executor.execute(t);
      }
    }

    executor.shutdown();
    while (!executor.isTerminated()) {
    }
    // Here i is the position among started tasks, not the index in the file listing.
    for (int i = 0; i < threads.size(); i++) {
      if (!threads.get(i).completed()) {
        System.err.println("Thread '" + i + "' didnot finish successfully. Exiting...");
        System.exit(-1);
      }
    }

    System.out.println("Successfully created files in " + outDir);
    return 0;
  }

  class FormatResultThread implements Runnable {
    FileStatus inFile;

    private boolean completed;

    public FormatResultThread(FileStatus inFile) throws Exception {
      this.inFile = inFile;
    }

    public boolean completed() {
      return completed;
    }

    @Override
    public void run() {
      // A file named opsforsrc_3.diff is written as opsforsrc_3.diff.txt.
      String outFile = inFile.getPath().getName();
      outFile += ".txt";


      FSDataOutputStream out = null;
      try {
        // If the output cannot be created, the task returns with completed unset, so the outer
        // check ends the process.
        out = fs.create(new Path(outDir, outFile));
      } catch (IOException e) {
        System.err.println("Failed to create file " + new Path(outDir, outFile));
        e.printStackTrace();
        return;
      }

      SequenceFile.Reader r = null;
      try {
        r = new SequenceFile.Reader(conf,
                SequenceFile.Reader.file(inFile.getPath()));

        // The same key and value objects are refilled by each call to next.
        ByteBufWritableComparable key = new ByteBufWritableComparable();
            ByteBufWritableComparable value = new ByteBufWritableComparable();
            while (r.next(key, value)) {
              DBDocumentImpl doc = (DBDocumentImpl) SequenceFileRowColCodec.decode(value.getByteBuf());
              String s = FormatResultNonMR.printDiffRow(key.getByteBuf(), doc);
              // getBytes uses the platform default charset.
              out.write(s.getBytes());
            }

        // Completion is marked only after the output closed without error.
        out.close();
        completed = true;
      } catch (IOException e) {
        System.err.println("Failed to read from file " + inFile.getPath());
        e.printStackTrace();
        // On a read failure the output is closed quietly and completed stays false.
        IOUtils.closeStream(out);
      } finally {
        // The reader is closed on every path, including when it was never opened.
        IOUtils.closeStream(r);
      }
    }
  }
}
