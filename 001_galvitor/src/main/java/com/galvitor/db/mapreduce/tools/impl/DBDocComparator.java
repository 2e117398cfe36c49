/*
 * Orders serialized family records by the field path each record's family id maps to in the given
 * map; every compared family id must be a key of that map.
 */
package com.galvitor.db.mapreduce.tools.impl;

import com.galvitor.db.rowcol.SerializedFamilyInfo;

import java.util.Comparator;
import java.util.Map;

import org.ojai.FieldPath;

public class DBDocComparator implements Comparator<SerializedFamilyInfo> {
    private Map<Integer, FieldPath> pathMap;

    DBDocComparator(Map<Integer, FieldPath> pathMap) {
        this.pathMap = pathMap;
    }

    @Override
    public int compare(final SerializedFamilyInfo first, final SerializedFamilyInfo second) {
        return pathMap.get(first.getFamilyId()).compareTo(pathMap.get(second.getFamilyId()));
    }
}
