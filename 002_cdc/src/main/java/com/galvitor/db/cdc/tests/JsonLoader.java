/*
 * Writes the rows from rowBeginNum_ inclusive up to rowEndNum_ exclusive into one table, on its
 * own thread. Each row has id "row<i>" and fields built from i, the layout JsonConsumer expects.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.db.Table;
import com.galvitor.db.rowcol.DBDocumentImpl;

class JsonLoader implements Runnable {
    private Thread tjLoader_ ;
    private String threadName_ ;
    private String topicFullName_ ;
    private int rowBeginNum_;
    private int rowEndNum_;
    private Table jsonTable_;

    JsonLoader(int bNum, int eNum, Table jTable, String topicFullName) {
        rowBeginNum_ = bNum;
        rowEndNum_ = eNum;
        jsonTable_ = jTable;
        threadName_ = "Loader-Row" + bNum + "-" + eNum;
        topicFullName_ = topicFullName;
        System.out.println("Load row["+ bNum + "-" + eNum + ") to table for topic " + topicFullName);
    }

    public void run() {
        System.out.println("Running " + threadName_);
        //insert into table
        String rowid = null;
        DBDocumentImpl rec = null; 
        // With bNum 0 and eNum 3 this writes row0, row1 and row2; if bNum is not less than eNum
        // nothing is written.
        for (int i = rowBeginNum_; i < rowEndNum_; ++i) {
            rowid = "row" + i;
            rec = new DBDocumentImpl();
            rec
                .set("a.b.m1.data", "abm1d" + i)
                .set("c.d.m1.int", i)
                .set("e.f.str", "efs"+i)
                .set("topicFullName", topicFullName_);
            // insertOrReplace overwrites a row that already exists, so rerunning the same range
            // replaces those rows rather than failing.
            jsonTable_.insertOrReplace(rowid, rec);
        }
        System.out.println("Thread " +  threadName_ + " finished.");
    }
}
