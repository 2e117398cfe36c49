package com.galvitor.db.mapreduce;

import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.rowcol.IdValueComparator;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Partitioner;
import org.ojai.Document;
import org.ojai.Value;

/** Job settings for writing rows into a table through reducers, one reducer per tablet. */
public final class MapRDBMapReduceUtil {

  private static final String SPLITS = "maprdb.mapreduce.partitioner.splits";

  private MapRDBMapReduceUtil() {
  }

  /** Rows keyed by id, sorted as the table orders them. */
  public static void setOutputKeyValueClass(Job job) {
    job.setOutputKeyClass(Value.class);
    job.setOutputValueClass(Document.class);
    job.setSortComparatorClass(IdValueComparator.class);
  }

  /** Sends the rows of each tablet of the table to its own reducer; returns the reducer count. */
  public static int configurePartitioner(Job job, String tablePath) {
    TabletInfo[] tablets = MapRDBImpl.getTable(tablePath).getTabletInfos();
    String[] splits = new String[tablets.length - 1];
    for (int i = 1; i < tablets.length; i++) {
      splits[i - 1] = BaseEncoding.base64().encode(
          ((TabletInfoImpl) tablets[i]).getRowKeyRange().getStartRow());
    }
    job.getConfiguration().setStrings(SPLITS, splits);
    job.setPartitionerClass(TabletPartitioner.class);
    return tablets.length;
  }

  /** Partitions ids by the tablet of the table that holds them. */
  public static class TabletPartitioner extends Partitioner<Value, Document> implements Configurable {
    private Configuration conf;
    private ByteBuffer[] splits;

    @Override
    public void setConf(Configuration conf) {
      this.conf = conf;
      String[] encoded = conf.getStrings(SPLITS, new String[0]);
      splits = new ByteBuffer[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        splits[i] = ByteBuffer.wrap(BaseEncoding.base64().decode(encoded[i]));
      }
    }

    @Override
    public Configuration getConf() {
      return conf;
    }

    @Override
    public int getPartition(Value id, Document doc, int numPartitions) {
      ByteBuffer key = IdCodec.encode(id);
      int tablet = 0;
      while (tablet < splits.length && key.compareTo(splits[tablet]) >= 0) {
        tablet++;
      }
      return tablet % numPartitions;
    }
  }
}
