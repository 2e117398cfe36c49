/*
 * Checks, on its own thread, the change records for one topic against the rows JsonLoader writes.
 * It opens a consumer through TestCDPSUtil and fetches rowCount_ records. For each record it
 * rebuilds the expected document from the numeric suffix of the row id and passes the pair to
 * TestCDPSCLIWithCluster.verifyColumnDataThroughIter1.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.db.rowcol.DBDocumentImpl;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.ojai.store.cdc.ChangeDataRecord;

@SuppressWarnings("unused")
class JsonConsumer implements Runnable {
    private Thread tjConsumer_ ;
    private String threadName_ ;
    private String topicFullName_ ;
    private int rowCount_ ;

    JsonConsumer(String chgName, int rowcount) {
        topicFullName_ = chgName;
        rowCount_ = rowcount;
        threadName_ = "Consumer-" + topicFullName_;
        System.out.println("Consumer of changelog");

    }

    public void run() {
        System.out.println("Running " + threadName_);
        //consumer
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf =  null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[] , ChangeDataRecord> consumerScf = null;
        boolean isDebug = false;
        ChangeDataRecord cdr = null;
        try {
            consumerScf = TestCDPSUtil.startConsumer(topicFullName_);
            System.out.println("fetching " + rowCount_ + "rows");
            getListScf = TestCDPSUtil.fetchChangeData(rowCount_, consumerScf);
            String rowid = null;
            DBDocumentImpl rec = null; 
            // Assumes the fetched list holds at least rowCount_ records; get(i) throws otherwise,
            // and the general catch turns that into a failure.
            for (int i = 0; i < rowCount_; ++i) {
                crec = getListScf.get(i);
                cdr = crec.value();   
                rowid = cdr.getId().getString();
                // Strips the "row" prefix. For "row12" the expected fields are "abm1d12", 12,
                // "efs12" and this topic name; a non-numeric suffix makes parseInt throw.
                String idx = rowid.substring("row".length());
                
                rec = new DBDocumentImpl();
                rec
                    .set("a.b.m1.data", "abm1d" + idx)
                    .set("c.d.m1.int", Integer.parseInt(idx))
                    .set("e.f.str", "efs"+idx)
                    .set("topicFullName", topicFullName_);
                TestCDPSCLIWithCluster.verifyColumnDataThroughIter1(rowid, cdr, rec, isDebug);
            }
        } catch (InterruptedException e) {
            // Interruption is only logged, and the method still reaches the "finished" message.
            System.out.println("Thread " +  threadName_ + " interrupted.");
        } catch (Exception e) {
            System.out.println("Thread " +  threadName_ + " failed with exception " + e);
            e.printStackTrace();
            // Rethrowing lets the thread end with the failure instead of only logging it.
            throw new RuntimeException("Thread " + threadName_ + " failed", e);
        } finally {
            // The null check covers a startConsumer failure before any consumer exists.
            if (consumerScf != null) {
                consumerScf.close();
            }
        }
        System.out.println("Thread " +  threadName_ + " finished.");
    }
}
