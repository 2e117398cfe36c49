/*
 * Reads Kafka change-data records for one or more topics and keeps a running report of each record
 * id's name and favoriteCandy values. main parses the options, builds consumer properties and
 * creates the static consumer, then calls consumeTransactions, which needs that consumer to exist.
 * Each polled record is printed twice, once through its reader and once through its iterator. It
 * is then folded by collectCandy into two maps keyed by the record id. printMap prints both maps
 * after every record, ordered by id.
 */
package com.galvitor.db.cdc.lab;

import com.galvitor.baseutils.BinaryString;
import com.galvitor.db.cdc.impl.ChangeDataReaderImpl;
import com.galvitor.db.cdc.impl.ChangeDataRecordImpl;
import com.galvitor.db.cdc.impl.ChangeNodeImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeDataRecordType;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.ojai.types.OTimestamp;

public class NewEmpReport {
    /**
     * Filled from the comma-separated -path value; a repeated -path appends to the list rather
     * than replacing it.
     */
    public static List<String> streamNames = new ArrayList<String>();
    /**
     * Created at the end of main and closed only when consumeTransactions ends, so it must be set
     * before consumeTransactions is called.
     */
    public static KafkaConsumer<byte[], ChangeDataRecord> consumer;
    public static String consumerConfig = null;
    /**
     * Only printed; main sets it to "chglog" when -type is absent.
     */
    public static String consumerType = null;
    public static int waitBetweenScr = 60000;

    public static void usage() {
        System.err.println("NewEmpReport -path <topic-full-name> -consumerConfig <configfile>");
        System.exit(1);
    }

    public static void main(String[] args) throws IOException {
        for(int i = 0; i < args.length; ++i) {
            if(args[i].equals("-path")) {
                ++i;
                if(i >= args.length) {
                    usage();
                }

                // A value such as "a,b" subscribes to the two topics a and b.
                String[] names = args[i].split(",");
                int nameCount = names.length;

                for(int j = 0; j < nameCount; ++j) {
                    String oneName = names[j];
                    streamNames.add(oneName);
                }

                System.out.println("Starting consumer on " + args[i]);
            } else if(args[i].equals("-type")) {
                ++i;
                if(i >= args.length) {
                    usage();
                }

                consumerType = args[i];
            } else if(args[i].equals("-consumerConfig")) {
                ++i;
                if(i >= args.length) {
                    usage();
                }
                consumerConfig = args[i];
                
            } else {
                usage();
            }
        }

        // At least one topic is required; usage() exits the process with status 1.
        if(streamNames.size() == 0) {
            usage();
        }

        if(consumerType == null) {
            consumerType = new String("chglog");
        }

        System.out.println("starting a " + consumerType + " consumer");
        Properties props = new Properties();
        // File properties are loaded first, so the defaults below only fill keys the file leaves
        // unset.
        if(consumerConfig != null) {
            try (FileInputStream in = new FileInputStream(consumerConfig)) {
                props.load(in);
            }
        }
        
        if(props.getProperty("bootstrap.servers") == null) {
            props.put("bootstrap.servers", "localhost:9092");
        }

        if(props.getProperty("key.deserializer") == null) {
            props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        }

        if(props.getProperty("value.deserializer") == null) {
            // This deserializer has to produce ChangeDataRecord values, because
            // consumeTransactions casts each value to ChangeDataRecordImpl.
            props.put("value.deserializer", "com.galvitor.db.cdc.ChangeDataRecordDeserializer");
        }

        consumer = new KafkaConsumer<byte[], ChangeDataRecord>(props);
        consumeTransactions();
    }

    /**
     * Walks the record's (field path, change node) pairs in iterator order and prints each with a
     * running index starting at 0.
     */
    public static void printChangeDataThroughIter(ChangeDataRecord cdr) {
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Entry<FieldPath, ChangeNode> cdEntry = null;
        ChangeNode cd = null;
        FieldPath fpName = null;
        int count = 0;
        while (cdrItr.hasNext()) {
          cdEntry = cdrItr.next();
          fpName = cdEntry.getKey();
          cd = cdEntry.getValue();
          System.out.println("node" + count+ ": field:"+fpName + ", value:"+cd.toString());
          ++count ;
        }
    }

    /**
     * Prints one "name:candy, " pair per id found in idToName. An id that only has a candy is
     * skipped, and an id with no candy prints "null".
     */
    public static void printMap(Map<String,String> idToName,
                                Map<String,String> idToCandy) {
        // Copying into a TreeMap orders the output by id as strings, so "10" comes before "2".
        Map<String,String> namesById = new TreeMap<String,String>(idToName);
        String empId = null;
        String name = null;
        String candy = null;
        for (Entry<String, String> entry : namesById.entrySet()) {
            empId = entry.getKey();
            name = entry.getValue();
            candy = idToCandy.get(empId);
            System.out.print( name + ":" + candy + ", ");
        }
        System.out.println("");
    }

    /**
     * Applies one change record to the two maps, then prints the report. A RECORD_DELETE drops the
     * id from both maps and returns without reading any nodes. Otherwise each node is handled by
     * its path: an empty path carries the whole document, and a "name" or "favoriteCandy" path,
     * matched ignoring case, carries a SET or DELETE of that one field.
     */
    public static void collectCandy(ChangeDataRecord cdr, 
                                    Map<String,String> idToName,
                                    Map<String,String> idToCandy) {
        // iterator
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Entry<FieldPath, ChangeNode> cdEntry = null;
        ChangeNode cd = null;
        FieldPath fpPath = null;
        String fpName = null;
        int count = 0;
        String newName = null;
        String oldName = null;
        // The id is read as a string, and both maps use it as their key.
        String empId = cdr.getId().getString();
        if (cdr.getType() == ChangeDataRecordType.RECORD_DELETE) {
          idToName.remove(empId);
          idToCandy.remove(empId);
          System.out.println("============== report================ ");
          printMap(idToName, idToCandy);
          System.out.println("===================================== ");
          return;
        }

        while (cdrItr.hasNext()) {
          cdEntry = cdrItr.next();
          fpPath = cdEntry.getKey();
          fpName = fpPath.asPathString();
          cd = cdEntry.getValue();
          // A whole-document node overwrites the name and candy entries only for keys present in
          // the document; an absent key leaves the earlier entry in place.
          if(fpName ==null || fpName.equals("")) {
            // entire record
            if (cd.getOp() == ChangeOp.SET) {
            }
            String strName = null;
            Map  <  String  ,  Object  >   rec =  cd.getValue().getMap();
            if (rec.containsKey("name")) {
              // Both casts assume the document stores these fields as strings; any other type
              // throws ClassCastException, which ends consumeTransactions.
              strName = ( String  ) rec.get( "name" );  
              idToName.put(empId, strName);
            } 
            String strCandy = null;
            if (rec.containsKey("favoriteCandy")) {
              strCandy = ( String  ) rec.get( "favoriteCandy" );  
              idToCandy.put(empId, strCandy);
            } 
            String curname = idToName.get(empId);
          } else if(fpName.equalsIgnoreCase("name")) {
            // The earlier name is read first so an unchanged value causes no write.
            oldName = idToName.get(empId);
            boolean changed = false;
            if (cd.getOp() == ChangeOp.SET) {
              // A missing Value or a JSON null becomes a null newName.
              newName = (cd.getValue() == null || cd.getValue().getType() == Value.Type.NULL) ? null : cd.getString();
              // The name is written only when it differs ignoring case. With old "Ann" and new
              // "ann" the map keeps "Ann". A null newName over an existing name stores null, so
              // the id stays in the report and prints as "null".
              if((newName !=null || oldName!=null) && (newName == null || !newName.equalsIgnoreCase(oldName))) {
                idToName.put(empId, newName);
              }
            } else if (cd.getOp() == ChangeOp.DELETE) {
                idToName.remove(empId);
            }
          } else if(fpName.equalsIgnoreCase("favoriteCandy")) {
            // A field-level DELETE drops the entry entirely.
            boolean changed = false;
            if (cd.getOp() == ChangeOp.SET) {
              Value vCandy = cd.getValue();
              if((vCandy == null) || (vCandy.getType() == Value.Type.NULL) ) {
                // An explicit null candy is stored as the literal text "NULL", unlike a DELETE,
                // which removes the entry so printMap shows null.
                idToCandy.put(empId, "NULL");
              } else {
                String newCandy = cd.getString();
                String oldCandy = idToCandy.get(empId);
                // As with name, a candy that differs only in case from the stored one is not
                // rewritten.
                if((newCandy != null || oldCandy != null) && !newCandy.equalsIgnoreCase(oldCandy)) {
                  idToCandy.put(empId, newCandy);
                }
              }
            } else if (cd.getOp() == ChangeOp.DELETE) {
                idToCandy.remove(empId);
            }
          }
          ++count ;
        }
        // The report is printed after every non-delete record, even when no entry changed.
        System.out.println("============== report================ ");
        printMap(idToName, idToCandy);
        System.out.println("===================================== ");
    }

    /**
     * Steps the record's reader until next() returns null. It casts to the Impl types to print
     * each node with its array-index and time details.
     */
    public static void printChangeDataThroughReader(ChangeDataRecord cdr) {
        ChangeDataReaderImpl reader = (ChangeDataReaderImpl)cdr.getReader();
        ChangeNode cd = null;
        int count = 0;
        while (reader.next() != null) {
            cd = reader.getChangeNode();
            System.out.println("node" + count+ ":"+((ChangeNodeImpl)cd).toStringWithArrayIndexTime());
            ++count;
        }
    }

    /**
     * The two maps are local, so the report state lasts only for this call and is rebuilt from
     * whatever records the subscription delivers.
     */
    public static void consumeTransactions() {
        // employee id -> name and employee id -> favorite candy
        Map<String,String>  idToName = new HashMap<String,String>();
        Map<String,String>  idToCandy = new HashMap<String,String>();
        try {
            consumer.subscribe(streamNames);
            int totalnum = 0;
            while(true) {
                // Waits up to one second per poll; an empty batch just loops again, so the method
                // returns only through an exception.
                ConsumerRecords<byte[], ChangeDataRecord> crecs = consumer.poll(1000L);
                Iterator iter = crecs.iterator();

                while(iter.hasNext()) {
                    ConsumerRecord<byte[], ChangeDataRecord> crec = (ConsumerRecord<byte[], ChangeDataRecord>) iter.next();
                    byte[] key = crec.key();
                    ChangeDataRecordImpl value = (ChangeDataRecordImpl)crec.value();
                    // The header shows whether the record is JSON or binary and its id (a string,
                    // or binary rendered by BinaryString). It also shows the change type and the
                    // op timestamp, both raw and as an OTimestamp.
                    System.out.println("---" + (value.isJson() ? "Json":"Binary") + 
                                                " record" + totalnum + 
                                            "\nkey(" +  ((Value.Type.STRING == value.getId().getType())? "STRING":"BINARY") + ":"
                                                     + ((Value.Type.STRING == value.getId().getType())? value.getId().getString():BinaryString.toStringBinary(value.getId().getBinary().array())) +") "+
                                            " type(" + value.getType().name() + ")"+ 
                                            " optime(" + value.getOpTimestamp() +" "+new OTimestamp(value.getOpTimestamp()) + ")");

                    System.out.println("--- print changenode through reader ---");
                    printChangeDataThroughReader(value);
                    System.out.println("--- print changenode through iterator---");
                    printChangeDataThroughIter(value); 
                    // The record is printed before it is applied, so each report reflects the
                    // record just shown; totalnum counts records across all batches.
                    collectCandy(value, idToName, idToCandy);
                    ++totalnum;

                }
            }
        } catch (Exception e) {
            // Any exception in polling, casting or printing ends the loop; the finally block then
            // closes the consumer.
            e.printStackTrace();
            System.out.println("Consumer failed");
        } finally {
            consumer.close();
        }
    }
}
