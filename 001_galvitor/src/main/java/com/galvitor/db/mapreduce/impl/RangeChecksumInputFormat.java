package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.mapreduce.TableInputFormat;

/**
 * The input of the checksum job: one split per key range of the file "splitfilename" (those whose
 * start key is in "includedregionfilename", when given), as TableInputFormat reads them.
 */
public class RangeChecksumInputFormat extends TableInputFormat {
}
