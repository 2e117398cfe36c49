/*
 * Converts one serialized row, given as a protobuf CompressedRow header plus a value buffer, into
 * a MapRResult. It first takes the row timestamp and then either the delete timestamp or the
 * offset and id of each column family. Next it checks that the computed total length matches the
 * buffer. Last, it copies the buffer bytes into the result.
 */
package com.galvitor.db.cdc.impl;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.proto.Dbserver;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeDataUtil {

    /**
     * Equals Long.MAX_VALUE.
     */
    public static final long LATEST_TIMESTAMP = 0x7fffffffffffffffL;
    /**
     * Equals Long.MIN_VALUE.
     */
    public static final long OLDEST_TIMESTAMP = 0x8000000000000000L;
    /**
     * Equals Integer.MAX_VALUE.
     */
    public static final int ALL_VERSIONS = 0x7fffffff;

    final static Logger LOG = LoggerFactory.getLogger(ChangeDataUtil.class);

    /**
     * Every IllegalArgumentException here comes from a missing timestamp or a length mismatch. The
     * isJson argument is not read.
     */
    public static MapRResult genMapRResult(ByteBuffer valuebuf, Dbserver.CompressedRow crow, boolean isJson)
            throws IllegalArgumentException {
        MapRResult result = new MapRResult();
        int nFamilies = crow.getFamiliesCount();
        // Family data starts right after the compressed key, so the running offset begins at the
        // key length.
        int fOffset = crow.getCompressedKeyLength();
        result.keyLength = crow.getCompressedKeyLength();
        if (!crow.hasTimestamp()) {
            throw new IllegalArgumentException("Missing row default timestamp!");
        }
        result.rowTs = crow.getTimestamp();
        // A deleted row records no families, so fOffset stays at the key length and the buffer
        // must hold exactly the key.
        if (crow.hasIsDelete() && crow.getIsDelete()) {
            result.isDelete = true;
            result.familyOffsets = null;
            if (!crow.hasRowdelEntryTimestamp()) {
                throw new IllegalArgumentException("Missing row delete timestamp!");
            }
            result.deleteTs = crow.getRowdelEntryTimestamp();
        } else {
            result.familyOffsets = new int[nFamilies];
            result.cfIds = new int[nFamilies];

            List<Dbserver.FamilyValueIndex> fviList = crow.getFamiliesList();
            // Offsets accumulate. With key length 10 and family lengths 5 and 7, the offsets are
            // [10, 15] and fOffset ends at 22.
            for (int f = 0; f < nFamilies; ++f) {
                Dbserver.FamilyValueIndex fvi = fviList.get(f);
                result.familyOffsets[f] = fOffset;
                fOffset += fvi.getLength();
                result.cfIds[f] = fvi.getId();
            }
        }

        // Slicing reads from valuebuf's current position without moving valuebuf itself.
        ByteBuffer iovecBuf = valuebuf.slice();

        // In the 22-byte example, the slice must have exactly 22 bytes remaining.
        if (fOffset != iovecBuf.remaining()) {
            throw new IllegalArgumentException("Invalid offset in deserialize family offset fOffset(" + fOffset
                    + ") should be same as iovecBuf.remaining(" + iovecBuf.remaining() + ")");
        }
        result.bufSize = iovecBuf.remaining();
        result.bufBytes = new byte[iovecBuf.remaining()];
        iovecBuf.get(result.bufBytes, 0, iovecBuf.remaining());

        return result;
    }

}
