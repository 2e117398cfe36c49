/*
 * Holds a key plus one value each for source and destination, all public and null until set, with
 * no logic of its own.
 */
package com.galvitor.db.mapreduce.tools.impl;

import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;

public class RowDiff {
  public ByteBufWritableComparable key = null;
  public ByteBufWritableComparable forSrc = null;
  public ByteBufWritableComparable forDst = null;

  public  RowDiff(){
  }

  public  RowDiff(ByteBufWritableComparable k,
             ByteBufWritableComparable fSrc,
             ByteBufWritableComparable fDst){

    // Stores the given references without copying.
    key = k;
    forSrc = fSrc;
    forDst = fDst;
  }
};
