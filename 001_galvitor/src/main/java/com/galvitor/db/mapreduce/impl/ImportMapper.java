package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.mapreduce.Mapper;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;

/**
 * Decodes each exported row (id key, encoded row) for the table of the output configuration key
 * given by outputTableKey(), numbering its families as that table does.
 */
public class ImportMapper
    extends Mapper<ByteBufWritableComparable, ByteBufWritableComparable, Value, Document> {

  private Map<Integer, FieldPath> idPathMap;

  protected String outputTableKey() {
    return "maprdb.mapred.outputtable";
  }

  @Override
  protected void setup(Context context) {
    String table = context.getConfiguration().get(outputTableKey());
    idPathMap = ((MapRDBTableImpl) MapRDBImpl.getTable(table)).idPathMap();
  }

  @Override
  protected void map(ByteBufWritableComparable key, ByteBufWritableComparable value,
      Context context) throws IOException, InterruptedException {
    context.write(IdCodec.decode(key.getByteBuf()),
        SequenceFileRowColCodec.decode(value.getByteBuf(), idPathMap));
  }
}
