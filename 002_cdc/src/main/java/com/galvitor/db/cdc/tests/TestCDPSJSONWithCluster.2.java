package com.galvitor.db.cdc.tests;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;

@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

  /**
   * Applies one mutation mixing whole-value replaces, nested field sets and deletes, and
   * array-element sets and deletes to the row. It returns a document built with the same
   * operations as the expected change content.
   */
  public static Document mixedSetDels5(String rowid, Table jsonTable) throws IOException {
    Document recMapE = new DBDocumentImpl();
    recMapE.set("fE6", "setMixMapEfB6")
        .set("fE7", "setMixMapEfB7");

    List<String> aiList = new ArrayList<>();
    aiList.add("NI0");
    aiList.add("NI1");
    aiList.add("NI3");

    List<String> alList = new ArrayList<>();
    alList.add("NL0");
    alList.add("NL1");
    alList.add("NL3");

    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace("mapE", recMapE)
        .delete("mapD")
        .setOrReplace("arrayI", aiList)
        .delete("arrayH")

        .setOrReplace("mapB.mapC.mapF.arrayL", alList)
        .delete("mapB.mapC.arrayK")

        .set("mapA.fA2", "setMixMapAfA2")
        .set("mapB.fB21", 21)
        .set("mapB.mapC.fBC22", 22)
        .set("mapB.mapC.mapF.fBCF23", 23)

        .delete("mapA.fA")
        .delete("mapB.fB")
        .delete("mapB.mapC.fC")
        .delete("mapB.mapC.mapF.fF")
        .set("mapA.mArray[1]", 210)
        .set("arrayG[0]", "NG0")
        .set("mapB.arrayJ[3]", "NJ3")

        .delete("mapA.mArray[0]")
        .delete("arrayG[1]")
        .delete("mapB.arrayJ[2]");

    jsonTable.update(rowid, mutation);
    // Flush so the buffered update reaches the table before the caller reads change records.
    jsonTable.flush();

    // Expected document mirroring the mutation above
    Document rec = new DBDocumentImpl();
    // Keep this chain in step with the mutation above, with the same paths, values and order.
    rec.set("mapE", recMapE)
        .delete("mapD")
        .set("arrayI", aiList)
        .delete("arrayH")

        .set("mapB.mapC.mapF.arrayL", alList)
        .delete("mapB.mapC.arrayK")

        .set("mapA.fA2", "setMixMapAfA2")
        .set("mapB.fB21", 21)
        .set("mapB.mapC.fBC22", 22)
        .set("mapB.mapC.mapF.fBCF23", 23)

        .delete("mapA.fA")
        .delete("mapB.fB")
        .delete("mapB.mapC.fC")
        .delete("mapB.mapC.mapF.fF")
        .set("mapA.mArray[1]", 210)
        .set("arrayG[0]", "NG0")
        .set("mapB.arrayJ[3]", "NJ3")

        .delete("mapA.mArray[0]")
        .delete("arrayG[1]")
        .delete("mapB.arrayJ[2]");

    return rec;
  }

  /**
   * Only the first entry is checked. It must be a SET node with a null field path, the given op
   * time and the whole document. next() throws if the record is empty.
   */
  public static void verifyArrayWithAllTypesThroughIter(ChangeDataRecord cdr, Document rec, long opTime) {
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /**
   * Same single-entry check as verifyArrayWithAllTypesThroughIter.
   */
  public static void verifyDataWithAllTypesThroughIter(ChangeDataRecord cdr, Document rec, long opTime) {
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }
}
