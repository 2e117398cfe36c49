/*
 * Command-line demo that creates or opens a JSON table with three column families, loads numbered
 * rows, then runs one scripted series of whole-row, field, array or family-level mutations on a
 * row and prints the row as JSON after each step. The constructor must run first, since it sets
 * table_ and turns off the BUFFERWRITE option. Each mutation step follows the same pattern: build
 * a DocumentMutation, update, flush, sleep about 1.1 s, then print through readData. Row keys are
 * "row" plus an integer id, and loadData suffixes field names with that same id, so a method given
 * id n targets the fields loadData wrote for row n.
 */
package com.galvitor.db.cdc.demo;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.store.DocumentMutation;

public class TestMutateOP {

  /**
   * Set only by the constructor, to either a new or an existing table; every other method uses it
   * and needs the constructor to have finished.
   */
  Table       table_                = null;

  /**
   * Table path used when main gets no -path.
   */
  private static String SrcTableName        = "/teststream/jtsrc1";
  /**
   * Prefix of every row key, so id 3 maps to key "row3".
   */
  private static String rowIDPrefix       = "row";

  /**
   * Created once when the class loads; the cast gives access to createTable and
   * getTableDescriptor.
   */
  static AdminImpl testAdmin              = (AdminImpl) MapRDBImpl.newAdmin();
  
  // Field paths for column families cf1 and cf2
  private static final FieldPath  P_MAP        = FieldPath.parseFrom("map");
  /**
   * P_MAP is the field path for family cf1 and P_MAP2 the one for cf2 in the constructor; fields
   * outside map and map2 have no family of their own here.
   */
  private static final FieldPath  P_MAP2        = FieldPath.parseFrom("map2");

  /**
   * A null tableName falls back to SrcTableName. If the table exists, it is deleted and rebuilt
   * only when recreate is true, otherwise opened. If it is absent, it is created whatever recreate
   * says.
   */
  public TestMutateOP(boolean recreate, String tableName) throws IOException {
    
    if (tableName == null)
      tableName = SrcTableName;

    boolean createTable = false;
     
    if (MapRDBImpl.tableExists(tableName)) {
      if (recreate) {
        MapRDBImpl.deleteTable(tableName);
        createTable = true;
      }
    } else {
      createTable = true;
    }
    
    if (createTable) {
      // Multiple column families example
      Path TABLE_1 = new Path(tableName);
      // The descriptor gathers three families before the single createTable call.
      TableDescriptor TABLE_DESC_1 = MapRDBImpl.newTableDescriptor(TABLE_1);

      // Default family descriptor doesn't set a FieldPath
      FamilyDescriptor familyDesc = MapRDBImpl.newDefaultFamilyDescriptor();
      familyDesc.setCompression(FamilyDescriptor.Compression.None);
      TABLE_DESC_1.addFamily(familyDesc);

      familyDesc = MapRDBImpl.newFamilyDescriptor()
              .setName("cf1")
              .setJsonFieldPath(P_MAP)
              .setCompression(FamilyDescriptor.Compression.ZLIB);
      TABLE_DESC_1.addFamily(familyDesc);

      familyDesc = MapRDBImpl.newFamilyDescriptor()
      .setName("cf2")
      .setJsonFieldPath(P_MAP2)
      .setCompression(FamilyDescriptor.Compression.None);
      TABLE_DESC_1.addFamily(familyDesc);

      // The descriptor is read back and must list three families; otherwise Assert throws an
      // AssertionError and construction fails.
      table_ = testAdmin.createTable(TABLE_DESC_1);
      TableDescriptor desc = testAdmin.getTableDescriptor(TABLE_1);
      Assert.assertEquals(3, desc.getFamilies().size());

      List<FamilyDescriptor> flist = desc.getFamilies();
      for (FamilyDescriptor fd:flist) {
        System.out.println("cf:"+fd.getName()+" path:"+fd.getJsonFieldPath());
      }
    } else {
      // An existing table is opened as is, and its families are not checked.
      table_ = MapRDBImpl.getTable(tableName);
      System.out.println("get table "+tableName);
    }

    // Runs on both the create and the open path, so every method below works with BUFFERWRITE off.
    table_.setOption(Table.TableOption.BUFFERWRITE, false);

  }

  /**
   * Writes rowcount rows, then scans and prints the whole table, including any rows left from
   * earlier runs.
   */
  public void loadData(int rowcount) throws IOException, InterruptedException {
    Document rec = new DBDocumentImpl();
    for (int i=0;i<rowcount;i++) {
      String rowID = rowIDPrefix+i;
      
      // The same document is reused for every row. Emptying it first stops row i from carrying row
      // i-1's suffixed fields.
      rec.empty();
      // Row 2, for example, gets Scores2 = [10,20,30], map.short2 = 10 and map.int2 = 100, plus an
      // unsuffixed field NULL set to null. Later mutations expect these exact names and values.
      rec.setArray("Scores"+i, new int[]{10, 20, 30}).setArray("Friends"+i, new Object[]{"Avery", "Blake", 10})
      .set("map.boolean"+i, true).set("map.string"+i, "string").set("map.byte"+i, (byte) 1).set("map.short"+i, (short) 10)
      .set("map.int"+i, 100).set("map.long"+i, 12345678999L).set("map.float"+i, 1.1f).set("map.double"+i, 10.01)
      .setArray("map.Array2"+i, new Object[]{-2321232.1234312, -50000L, 10})
      .setNull("NULL");
      
      table_.insert(rowID, rec);
      
      // Each row is flushed and followed by a 1111 ms pause, so the default three rows take about
      // 3.3 s.
      table_.flush();
      Thread.sleep(1*1111);
    }

    DocumentStream recsReadback = table_.find();

    System.out.println("read back docs:");
    Iterator<Document> recItr = recsReadback.iterator();
    int num=0;
    while (recItr.hasNext()) {
      Document d = recItr.next();
      System.out.println(num+":"+d.asJsonString());
      num++;
    }
    // Closes the stream once the iterator is drained.
    recsReadback.close();

  }

  /**
   * Prints "NULL" when findById returns null, as it does for a missing row.
   */
  public void readData(int rowId) throws IOException {

    String rowID = rowIDPrefix+rowId;

    Document recReadback = table_.findById(rowID);
    System.out.println(recReadback == null ? "NULL" : recReadback.asJsonString());
    
  }

  /**
   * Walks one row through delete, insert and insertOrReplace, printing it after each step.
   */
  public void mutateRow(int rowId) throws IOException, InterruptedException {
    String rowID = rowIDPrefix+rowId;
    
    // The result is discarded; the row is printed by readData below.
    table_.findById(rowID);
    
    System.out.println("before mutation, row:"+rowId);
    readData(rowId);

    System.out.println("---delete row:"+rowId);
    table_.delete(rowID);
    table_.flush();
    Thread.sleep(1*1111);
    readData(rowId);
    
    System.out.println("---reinsert row:"+rowId);

    Document rec = new DBDocumentImpl();
    // Reinserts the key with fields unrelated to those from loadData.
    rec.set("different"+rowId, "newInserted"+rowId).setArray("arraydifferent"+rowId, new Object[]{"newInsertedDB"+rowId, "newInsertedDrill"+rowId});
    table_.insert(rowID, rec);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(rowId);
    
    System.out.println("---insertOrReplace row:"+rowId);
    //replace the entire doc
    
    Map recmap = new HashMap<String, Object>();
    recmap.put("replaceF1"+rowId, 111);
    recmap.put("replaceF2"+rowId, 222);
    
    rec = new DBDocumentImpl();
    rec.set("replacedMap"+rowId, recmap);
    // insertOrReplace writes a document with only replacedMap{id}, a map of two ints (111 and
    // 222).
    table_.insertOrReplace(rowID, rec);

    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(rowId);
  }
  
  /**
   * Relies on the fields loadData wrote for the same id, such as map.string{id}, map.short{id} and
   * Friends{id}.
   */
  public void mutateData(int rowId) throws IOException, InterruptedException {
    String rowID = rowIDPrefix+rowId;
    
    table_.findById(rowID);
    
    System.out.println("before mutation, row:"+rowId);
    readData(rowId);
    
    System.out.println("---set map.field, map2.field map3.field and Friends[0] row:"+rowId);

    DocumentMutation mutation = MapRDBImpl.newMutation();

    // One mutation sets five paths in one update: a field under map, two under map2, one under
    // map3 (a path with no family of its own here) and element 0 of the Friends array.
    mutation.set("map.field"+rowId, "mutationset1")
    .set("map2.fielda"+rowId, "mutationsetA").set("map2.fieldb"+rowId, "mutationsetB")
    .set("map3.field"+rowId, "mutationset3")
    .set("Friends"+rowId+"[0]",  "Chen");
    
    table_.update(rowID, mutation);
   
    table_.flush();
    Thread.sleep(1*1111);  

    readData(rowId);
   
    System.out.println("---setOrReplace map.int, map.Array2 and Friends row:"+rowId);
    // Setting/Replacing an object or an array
    
    Document mDoc = new DBDocumentImpl().setArray("map.Array2"+rowId, new Object[]{10, 100});
    
    // The mutation object is reused, so it is emptied before each step; otherwise the earlier
    // operations would be sent again.
    mutation.empty();
    mutation.setOrReplace("map.int"+rowId, 200).setOrReplace("Friends"+rowId+"[1]", "Wang").setOrReplace("map.Array2"+rowId, mDoc.getList("map.Array2"+rowId));

    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(rowId);

    System.out.println("---append map.string row:"+rowId);
    
    mutation.empty();
    
    // Appends " string2" to the loaded value "string".
    mutation.append("map.string"+rowId, " string2");


    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(rowId);
   
    System.out.println("---delete Friends[0]"+rowId);
    
    mutation.empty();
    mutation.delete("Friends"+rowId+"[0]" );

    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(rowId);

    System.out.println("---set Friends[0]"+rowId);
    
    mutation.empty();
    mutation.set("Friends"+rowId+"[0]", "Hello");

    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(rowId);

    System.out.println("---merge map2"+rowId);
    
    mutation.empty();
    mDoc = new DBDocumentImpl().set("fieldb"+rowId, "mutationmergeBB").set("fieldc"+rowId, "mutationmergeC");
    // Merges fieldb and fieldc into map2. fieldb{id} was first set by the step above, fieldc{id}
    // is new.
    mutation.merge("map2", mDoc);

    table_.update(rowID, mutation);

    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(rowId);

    System.out.println("---increate map.short"+rowId);
    
    mutation.empty();
    // With loaded values, map.short{id} goes from 10 to 11 and Scores{id}[1] from 20 to 30.
    mutation.increment("map.short"+rowId, 1).increment("Scores"+rowId+"[1]", 10);
    
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(rowId);
    
    System.out.println("---delete map.float, map.Array2, map3"+rowId);
 
    mutation.empty();
    // Element 0 of map.Array2 is removed; after the setOrReplace above that array was [10, 100].
    // All of map3 is deleted as well.
    mutation.delete("map.float"+rowId).delete("map.Array2"+rowId+"[0]").delete("map3");
    
    table_.update(rowID, mutation);
 
    table_.flush();
    Thread.sleep(1*1111);  
 
    readData(rowId);
  }
  
  /**
   * Works on the Scores{id} and Pets{id} arrays of an existing row without printing it first.
   */
  public void mutateArray(int id) throws IOException, InterruptedException {
    String rowID = rowIDPrefix+id;

    DocumentMutation mutation = MapRDBImpl.newMutation();
    System.out.println("---insertOrReplace entire array Scores"+id);
    mutation.empty();
    List grades = new ArrayList();
    grades.add("A");
    grades.add("B");
    grades.add("A+");
    grades.add("B+");
    // The loaded int array is replaced by a list of four strings.
    mutation.setOrReplace("Scores"+id, grades); 
    
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(id);
    
    System.out.println("---delete entire array Scores"+id);
    mutation.empty();
    // Deletes the whole Scores array.
    mutation.delete("Scores"+id);
    
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(id);

    

    System.out.println("---setOrReplace a new array Pets"+id);
    mutation.empty();
    List pets = new ArrayList();
    pets.add("dog"+id);
    pets.add("cat"+id);
    pets.add("bird"+id);
    pets.add("monkey"+id);

    mutation.setOrReplace("Pets"+id, pets); 
    
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(id);
   

    System.out.println("---setOrReplace Pets"+id+"[1]");
    mutation.empty();
    // Pets becomes dog, pig, bird, monkey (each with the id suffix).
    mutation.setOrReplace("Pets"+id+"[1]", "pig"+id); 
    
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(id);
   
    
    System.out.println("---delete Pets"+id+"[2]");
    mutation.empty();
    // Index 2 at this point holds bird{id}.
    mutation.delete("Pets"+id+"[2]");
    
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(id);
    

    System.out.println("---append Pets"+id);
    mutation.empty();
    // The same list is cleared and refilled; the mutation that used it earlier has already been
    // applied.
    pets.clear();
    pets.add("bee"+id);
    pets.add("turtle"+id);    

    // Appends bee{id} and turtle{id} to the end of Pets.
    mutation.append("Pets"+id, pets); 
    
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(id);
    
    System.out.println("---append string to an item Pets[2]"+id);    
    mutation.empty();
    // Appends "_indoor" to the string item at index 2.
    mutation.append("Pets"+id+"[2]", "_indoor"); 

    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    
    readData(id);
    
  }

  /**
   * Works with whole family-mapped fields: replaces map2, removes map, then adds and removes
   * fields inside them.
   */
  public void mutateCf(int rowId) throws IOException, InterruptedException {
    String rowID = rowIDPrefix+rowId;
    
    table_.findById(rowID);
    
    System.out.println("before mutation, row:"+rowId);
    readData(rowId);
    
    System.out.println("---insert an entire map2"+rowId);
    Document rec2 = MapRDBImpl.newDocument().set("sam", "engineer").set("kim", "soft engineer");
    DocumentMutation mutation = MapRDBImpl.newMutation();
    // Sets map2 to a two-field document in one step.
    mutation.set("map2", rec2);
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    readData(rowId);
    
    System.out.println("---delete the entire map"+rowId);
    mutation = MapRDBImpl.newMutation();
    
    // Removes the whole map field, along with every loaded map.* value.
    mutation.delete("map");
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);  
    readData(rowId);
    
    System.out.println("---insert a field to existing map2"+rowId);
    mutation = MapRDBImpl.newMutation();
    // Adds a field without an id suffix into the map2 written above.
    mutation.set("map2.avery", "manager");
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);
    readData(rowId);
    
    System.out.println("---insert a field to non-existing map"+rowId);
    mutation = MapRDBImpl.newMutation();
    // Writes into map after map was deleted above.
    mutation.set("map.firstfield"+rowId, "firstfieldvalue"+rowId);
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);
    readData(rowId);
    
    System.out.println("---delete last field from existing map"+rowId);
    
    mutation = MapRDBImpl.newMutation();
    // Removes the only field the step above put in map.
    mutation.delete("map.firstfield"+rowId);
    table_.update(rowID, mutation);
    
    table_.flush();
    Thread.sleep(1*1111);
    readData(rowId);

  }

  /**
   * Prints the options and exits with status -1; every bad argument in main ends here, so main
   * never continues after one.
   */
  public static void usage() {
    System.out.println("Create a multi column family json table:\n\t java com.galvitor.streams.demo.TestMutateOP "+
    "-op[create|mutatedata(default)|mutaterow|mutatearray|mutatecf] -path <tableName> -createrowcount <num> -mutaterow <rowid>");

  System.exit(-1);
  }

  public static void main(String[] args) throws Exception {
    String tableName = null;
   
    boolean isCreate = false;
    boolean isMutateRow = false;
    boolean isMutateData = false;
    boolean isMutateArray = false;
    boolean isMutateCf = false;

    int mutateNum = 0;
    int deleterow = 0;

    // Rows written by -op create when -createrowcount is not given.
    int createrowcount = 3;

    // Each flag takes the next argument as its value via ++i; a flag given last with no value
    // calls usage.
    for (int i=0; i< args.length; i++) {
        if (args[i].equals("-path")) {
          if (++i >= args.length)
            usage();
          tableName = args[i];
        } else if (args[i].equals("-op")) {
          if (++i >= args.length)
          usage();
          String opType = args[i];
          // Op names are matched case-insensitively; an unknown name calls usage.
          if (opType.equalsIgnoreCase("create")) {
            isCreate = true;
          } else if (opType.equalsIgnoreCase("mutateRow")) {
            isMutateRow = true;
          } else if (opType.equalsIgnoreCase("mutateData")) {
            isMutateData = true;
          } else if (opType.equalsIgnoreCase("mutateArray")) {
            isMutateArray = true;
          } else if (opType.equalsIgnoreCase("mutateCf")) {
            isMutateCf = true;
          } else {
            usage();
          }
        } else  if (args[i].equals("-mutaterow")) {
          if (++i >= args.length)
            usage();
            // Integer.parseInt throws NumberFormatException for a non-numeric row id.
            mutateNum = Integer.parseInt(args[i]);
        } else if (args[i].equals("-createrowcount")) {
          if (++i >= args.length)
            usage();
          createrowcount = Integer.parseInt(args[i]);
        } else {
          usage();
        }
      }

      System.out.println("Run with create="+isCreate+" tableName="+tableName+
        " createrowcount="+createrowcount+" mutateNum="+mutateNum);
    
    // isCreate is passed as recreate, so -op create drops and rebuilds an existing table. The
    // constructor runs before the op is checked, so with no -op a missing table is still created
    // before usage exits.
    TestMutateOP tmOp  = new TestMutateOP(isCreate,tableName);

    if (isCreate) {
      // The create path loads the rows and then runs mutateRow on row 0 and mutateData on row 1,
      // ignoring -mutaterow.
      tmOp.loadData(createrowcount);
      tmOp.mutateRow(0);
      tmOp.mutateData(1);
    } else if (isMutateRow) {
      // The other ops act on row mutateNum, which defaults to 0.
      tmOp.mutateRow(mutateNum);
    } else if (isMutateData) {
      tmOp.mutateData(mutateNum);
    } else if (isMutateArray) {
      tmOp.mutateArray(mutateNum);
    }  else if (isMutateCf) {
      tmOp.mutateCf(mutateNum);
    } else {
      usage();
    }
    
  }

}
