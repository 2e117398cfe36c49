/*
 * Round-trips two document mutations through the Hadoop serializer from MutationSerialization,
 * writing them to a file and reading them back in write order. Each read mutation is re-encoded
 * with rowcolSerialize and decoded by RowcolCodec to check its read-on-server flag, field
 * operation types and integer values.
 */
package com.galvitor.db.mapreduce.test;

import com.galvitor.db.MapRDB;
import com.galvitor.db.mapreduce.MutationSerialization;
import com.galvitor.db.rowcol.InsertContext;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.Serializer;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.DocumentMutation;

@Category(SimpleTest.class)
public class TestMutationSerialization extends BaseTest {


  @Test
  public void testRecordMutationSerialization() throws Exception {
    MutationSerialization serde = new MutationSerialization();
    MutationImpl mutation = (MutationImpl) MapRDB.newMutation();
    mutation.set("a.b", 10)
        .set("a.d", "Alex")
        .set("Address.zip", 94086)
        .set("Address.Street", "Washington Avenue")
        .set("Field1", 1000.0);

    // The mutation below, built only with setOrReplace, is asserted to need no read, so the two
    // records written carry different flags.
    Assert.assertEquals(true, mutation.needsReadOnServer());

    MutationImpl rm2 = (MutationImpl) MapRDB.newMutation();
    rm2.setOrReplace("a.name", "Robin").setOrReplace("a.zip", 11011)
        .setOrReplace("a.f", 100.0);

    Assert.assertEquals(false, rm2.needsReadOnServer());

    Serializer<DocumentMutation> se = serde.getSerializer(DocumentMutation.class);

    // The file is created in the working directory and overwritten on each run; the stream must be
    // closed before it is read back.
    DataOutputStream out = new DataOutputStream(new FileOutputStream("test.txt"));
    se.open(out);
    se.serialize(mutation);
    se.serialize(rm2);
    se.close();
    out.close();

    DataInputStream in = new DataInputStream(new FileInputStream("test.txt"));
    Deserializer<DocumentMutation> de = serde.getDeserializer(DocumentMutation.class);
    de.open(in);
    MutationImpl newrec = null;
    // Passing null makes the Hadoop deserializer create a new object; the first record read is the
    // set mutation.
    newrec = (MutationImpl) de.deserialize(newrec);

    Assert.assertEquals(true, newrec.needsReadOnServer());

    ByteBuffer b = newrec.rowcolSerialize();
    Document recImpl = RowcolCodec.decode(b);
    KeyValue kv = (KeyValue) recImpl.getValue("a.b");
    Assert.assertEquals(InsertContext.OpType.SET, kv.getOpType());
    // Integer values come back as long, so the expected value is 10L.
    Assert.assertEquals(10L, kv.getInt());

    // The previous instance is passed so the deserializer may reuse it; this second read returns
    // the setOrReplace mutation.
    newrec = (MutationImpl) de.deserialize(newrec);
    b = newrec.rowcolSerialize();
    recImpl = RowcolCodec.decode(b);
    kv = (KeyValue) recImpl.getValue("a.zip");
    Assert.assertEquals(InsertContext.OpType.SET_OR_REPLACE, kv.getOpType());

    Assert.assertEquals(11011L, kv.getInt());

    de.close();
    in.close();

  }
}
