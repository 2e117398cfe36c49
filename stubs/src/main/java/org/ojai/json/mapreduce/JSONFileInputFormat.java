/*
 * Each record reader opens its whole file through the split's file system and iterates its
 * documents, numbering them from 0. It reports progress as 0 until no document is left, then 1.
 */
package org.ojai.json.mapreduce;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.Json;

/**
 * Stand-in of the OJAI API: a MapReduce input of JSON files, one record per document, keyed by the
 * document's number in its file. A file is never split.
 */
public class JSONFileInputFormat extends FileInputFormat<LongWritable, Document> {

  @Override
  protected boolean isSplitable(JobContext context, Path file) {
    return false;
  }

  @Override
  public RecordReader<LongWritable, Document> createRecordReader(InputSplit split,
      TaskAttemptContext context) {
    return new RecordReader<LongWritable, Document>() {
      private DocumentStream stream;
      private Iterator<Document> docs;
      private final LongWritable key = new LongWritable(-1);
      private Document value;

      @Override
      public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
        Path path = ((FileSplit) split).getPath();
        stream = Json.newDocumentStream(path.getFileSystem(context.getConfiguration()).open(path));
        docs = stream.iterator();
      }

      @Override
      public boolean nextKeyValue() {
        if (!docs.hasNext()) {
          return false;
        }
        value = docs.next();
        key.set(key.get() + 1);
        return true;
      }

      @Override
      public LongWritable getCurrentKey() {
        return key;
      }

      @Override
      public Document getCurrentValue() {
        return value;
      }

      @Override
      public float getProgress() {
        return docs.hasNext() ? 0 : 1;
      }

      @Override
      public void close() {
        stream.close();
      }
    };
  }
}
