/*
 * Compares two tables as a merge over rows taken in encoded-id order, and compares matching rows
 * family by family. The constructor loads each table's family id and field path maps from its
 * table descriptor, plus an optional per-family projection of qualifiers. A caller passes each
 * first-table row together with a peekable scanner over the second table.
 * processNextRowAndReturnDiff returns the differences as RowDiff records, while processNextRow
 * hands them to the counter collector, which also decides when to stop. Both rely on matchDocs,
 * which pairs families by field path rather than by id.
 */
package com.galvitor.db.mapreduce.tools.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.FamilyDescriptorImpl;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValueWithTS;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;
import com.galvitor.db.rowcol.SerializationAction;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.db.rowcol.TimeDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffTableComparator {
    private static final Logger LOG = LoggerFactory.getLogger(DiffTableComparator.class);

    String table1Path;
    String table2Path;
    /**
     * Entries of the comma-separated projection argument, or null when no projection was given.
     */
    String[] projectedFields;
    public DiffTableCounterCollector counter;
    /**
     * Family id to field path and the reverse for each table, filled once in the constructor and
     * read by matchDocs and its sorts.
     */
    Map<Integer, FieldPath> table1IdToPathMap;
    Map<Integer, FieldPath> table2IdToPathMap;
    Map<FieldPath, Integer> table1PathToIdMap;
    Map<FieldPath, Integer> table2PathToIdMap;
    /**
     * Family id to projected qualifier list for each table, built only when a projection is given;
     * null means whole families are compared, and a family id absent from a non-null map is
     * skipped in matchDocs.
     */
    Map<Integer,List<String>> table1projectionMap;
    Map<Integer,List<String>> table2projectionMap;

    /**
     * Both table descriptors are read here, so an IOException from reading either one surfaces
     * from the constructor; excludeEmbeddedFamilies is only forwarded to the projection helper.
     */
    public DiffTableComparator(String table1Path, String table2Path, String projectedFields, boolean excludeEmbeddedFamilies, DiffTableCounterCollector c)
    throws IOException {
        this.table1Path = table1Path;
        this.table2Path = table2Path;
        // For example, "a,b.c" becomes the two entries a and b.c.
        this.projectedFields = projectedFields != null ? projectedFields.split(",") : null;
        counter = c;

        table1IdToPathMap = new HashMap<Integer, FieldPath>();
        table2IdToPathMap = new HashMap<Integer, FieldPath>();
        table1PathToIdMap = new HashMap<FieldPath, Integer>();
        table2PathToIdMap = new HashMap<FieldPath, Integer>();
        getIdToFieldPathMap(table1Path, table1IdToPathMap, table1PathToIdMap);
        getIdToFieldPathMap(table2Path, table2IdToPathMap, table2PathToIdMap);

        if (this.projectedFields != null) {
            table1projectionMap = MapRDBTableImplHelper.getMultipleCFQualifiers(table1PathToIdMap, excludeEmbeddedFamilies, this.projectedFields);
            table2projectionMap = MapRDBTableImplHelper.getMultipleCFQualifiers(table2PathToIdMap, excludeEmbeddedFamilies, this.projectedFields);
        } else {
            table1projectionMap = null;
            table2projectionMap = null;
        }

        LOG.debug("DifftableComparator table1 {}, id to path map {}", table1Path, table1IdToPathMap);
        LOG.debug("DifftableComparator table2 {}, id to path map {}", table2Path, table2IdToPathMap);
    }

    public Map<Integer, FieldPath> getTable1IdToFieldPathMap() {
        return table1IdToPathMap;
    }

    public Map<Integer, FieldPath> getTable2IdToFieldPathMap() {
        return table2IdToPathMap;
    }

    public Map<FieldPath, Integer> getTable1PathToIdPathMap() {
        return table1PathToIdMap;
    }
    public Map<FieldPath, Integer> getTable2PathToIdPathMap() {
        return table2PathToIdMap;
    }

    /**
     * Fills both maps from one table's family descriptors, so a family id and its JSON field path
     * can be looked up either way. An entry with the same key is overwritten, and the Admin is
     * closed in finally even when reading the descriptor throws.
     */
    public static void getIdToFieldPathMap(String table, Map<Integer, FieldPath> idToPathMap, Map<FieldPath, Integer> pathToIdMap) throws IOException {
        Admin admin = MapRDBImpl.newAdmin();
        try {
        TableDescriptor d = admin.getTableDescriptor(table);

        List<FamilyDescriptor> families = d.getFamilies();

        for(FamilyDescriptor family : families) {
            Integer familyId = ((FamilyDescriptorImpl)family).getId();
            idToPathMap.put(familyId, family.getJsonFieldPath());
            pathToIdMap.put(family.getJsonFieldPath(), familyId);
        }
        } finally {
            admin.close();
        }
    }

    /**
     * doc1 becomes forSrc and doc2 becomes forDst, each left null when its document is null.
     * Callers pass the second table's document first, so a row only in the first table has a null
     * forSrc, and a row only in the second table has a null forDst.
     */
    private RowDiff createRowDiff(Value id, DBDocumentImpl doc1, DBDocumentImpl doc2) {
        // ID, from table1 and table2
        ByteBufWritableComparable key = new ByteBufWritableComparable(IdCodec.encode(id));
        ByteBufWritableComparable value1 = null;
        ByteBufWritableComparable value2 = null;

        // encode the documents
        if (doc1 != null) {
            value1 = new ByteBufWritableComparable(SequenceFileRowColCodec.encode(doc1));
        }
        if (doc2 != null) {
            value2 = new ByteBufWritableComparable(SequenceFileRowColCodec.encode(doc2));
        }

        RowDiff diff = new RowDiff();
        diff.key = key;
        diff.forSrc = value1;
        diff.forDst = value2;

        return diff;
    }

    /**
     * Advances the second table's scanner only as far as needed to place doc1, collecting each
     * difference met on the way. The doc1 values of successive calls and the scanner's rows must
     * both ascend in ByteBuffer.compareTo order of their encoded ids, or the merge pairs the wrong
     * rows. Example, with ids ordered a < b < c < d: doc1 = c against a scanner holding a, b, d
     * gives diffs for a and b (second table only) and c (first table only), and leaves d
     * unconsumed.
     */
    public ArrayList<RowDiff> processNextRowAndReturnDiff(DBDocumentImpl doc1, DocScanner scan2) throws IOException {
        ArrayList<RowDiff> diffs = new ArrayList<RowDiff>();
        DBDocumentImpl doc2 = scan2.peekNext();
        boolean shouldExit = false;

        // The second table is exhausted, so doc1 can only be a first-table-only row.
        if (doc2 == null) {
            // add this mismatch to table 1 mismatch output
            counter.incTable1NumDiffRows();
            diffs.add(createRowDiff(doc1.getId(), null, doc1));
            return diffs;
        }

        // Ids are compared as encoded bytes, the same encoding used for RowDiff keys.
        ByteBuffer k1 = IdCodec.encode(doc1.getId());
        ByteBuffer k2 = IdCodec.encode(doc2.getId());
        boolean recordMatched = false;
        boolean doMatch = true;
        while (doMatch) {
            // Checked before every comparison; a stop request returns the diffs gathered so far,
            // possibly without one for doc1.
            shouldExit = counter.shouldExit();
            if (shouldExit) {
                return diffs;
            }

            int res = k1.compareTo(k2);
            // Equal ids: a diff is recorded only when matchDocs finds the documents differ, and it
            // counts against both tables.
            if (res == 0) {
                recordMatched = matchDocs(doc1, doc2);
                if (!recordMatched) {
                    counter.incTable1NumDiffRows();
                    counter.incTable2NumDiffRows();
                    diffs.add(createRowDiff(doc1.getId(), doc2, doc1));
                }

                // move scan2 cursor
                scan2.consume();
                counter.incTable2Rows();

                return diffs;
            } else if (res < 0) { // add 1
                // doc1 sorts before the scanner's current row, so only the first table has it; the
                // scanner is not advanced because that row may pair with a later doc1.
                counter.incTable1NumDiffRows();
                diffs.add(createRowDiff(doc1.getId(), null, doc1));
                recordMatched = false;
                return diffs;
            } else {
                // add 2 and go to next row in 2
                recordMatched = false;
                // The second table holds an id the first lacks: the row is consumed, counted and
                // recorded with a null forDst, and the loop then tries doc1 against the next
                // second-table row.
                doMatch = true;

                // consume this row in 2
                scan2.consume();
                counter.incTable2Rows();
                // table 2 diff rows
                counter.incTable2NumDiffRows();
                diffs.add(createRowDiff(doc2.getId(), doc2, null));

                doc2 = scan2.peekNext();
                // Running out of second-table rows ends the loop, and the code after it records
                // doc1 as first-table-only.
                if (doc2 == null) {
                    doMatch = false;
                } else {
                    k2 = IdCodec.encode(doc2.getId());
                }
                continue;
            }
        }

        // Reached only when the second table ran out while its smaller ids were being skipped.
        if (!recordMatched) {
            counter.incTable1NumDiffRows();
            diffs.add(createRowDiff(doc1.getId(), null, doc1));
        }
        return diffs;
    }

    /**
     * The same merge step as processNextRowAndReturnDiff, but each differing document goes to the
     * counter collector, which writes it out. Returns false only when doc1 has an equal-id row
     * whose documents match; a mismatch, a missing row or a stop request returns true. In this
     * variant the equal-id row is consumed before matchDocs runs.
     */
    public boolean processNextRow(DBDocumentImpl doc1, DocScanner scan) throws IOException {
        DBDocumentImpl doc2 = scan.peekNext();
        boolean shouldExit = false;

        // Nothing is left in the second table, so doc1 is recorded as a first-table mismatch.
        if (doc2 == null) {
            counter.incTable1RowsMismatch(doc1);
            return true;
        }

        ByteBuffer k1 = IdCodec.encode(doc1.getId());
        ByteBuffer k2 = IdCodec.encode(doc2.getId());
        boolean recordMatched = false;
        boolean doMatch = true;
        while (doMatch) {
            // A stop request here returns true without recording doc1.
            shouldExit = counter.shouldExit();
            if (shouldExit) {
                return true;
            }

            int res = k1.compareTo(k2);
            // Equal ids: both documents are written out when they differ.
            if (res == 0) {
                // go match both docs
                scan.consume();
                counter.incTable2Rows();

                recordMatched = matchDocs(doc1, doc2);
                if (!recordMatched) {
                    counter.incTable1RowsMismatch(doc1);
                    counter.incTable2RowsMismatch(doc2);
                }
                return !recordMatched;
            } else if (res < 0) {
                // doc1 is absent from the second table; the scanner stays put so its current row
                // can meet a later doc1.
                counter.incTable1RowsMismatch(doc1);
                recordMatched = false;
                return true;
            } else {
                // add 2 to no match file and go to next row in 2
                recordMatched = false;
                doMatch = true;
                scan.consume(); // next row in 2
                counter.incTable2Rows();
                // The collector returns the tracker's stop decision. On a stop the loop ends, and
                // the code after it also records doc1 as a mismatch.
                doMatch = !counter.incTable2RowsMismatch(doc2);

                doc2 = scan.peekNext();
                // The second table is exhausted; the code after the loop records doc1.
                if (doc2 == null) {
                    doMatch = false;
                } else {
                    k2 = IdCodec.encode(doc2.getId());
                }
                continue;
            }
        }

        // Reached when the loop ended because the scanner ran out or the collector asked to stop.
        if (!recordMatched) {
            counter.incTable1RowsMismatch(doc1);
        }
        return !recordMatched;
    }

    /**
     * Returns true when every compared family pair agrees. Each document is split into serialized
     * families using its own table's path-to-id map, both arrays are sorted by field path, and a
     * two-pointer walk advances the side with the smaller path. Families outside a non-null
     * projection are skipped, and a family whose action is NO_ACTION counts as absent. Throws
     * IOException when the projection lists for a shared family differ in size or in qualifiers.
     */
    private boolean matchDocs(DBDocumentImpl doc1, DBDocumentImpl doc2) throws IOException {
        SerializedFamilyInfo[] doc1Data = RowcolCodec.encode(doc1, table1PathToIdMap, false, true);
        SerializedFamilyInfo[] doc2Data = RowcolCodec.encode(doc2, table2PathToIdMap, false, true);

        // SerializedFamilyInfo Ids are different in tables, so here we are comparing
        // fieldpaths of the given Ids in table1 and table2.
        Arrays.sort(doc1Data, new DBDocComparator(table1IdToPathMap));
        Arrays.sort(doc2Data, new DBDocComparator(table2IdToPathMap));

        int index1 = 0;
        int index2 = 0;

        // On the common fieldpaths, family vs family comparison is done, by reading them off table1 and table2
        // 1. If a fieldpath is present in table1 and not present in table2, and has no active values, ignore it
        //    else return mismatch
        // 2. Similar logic if a fieldpath is present in table2 and not present in table1

        while ((index1 < doc1Data.length) && (index2 < doc2Data.length)) {
            SerializedFamilyInfo i1 = null;
            SerializedFamilyInfo i2 = null;

            if (index1 < doc1Data.length) {
                i1 = doc1Data[index1];
                // Skipping here also ensures that the projection map lookups further down find a
                // list for both families.
                if (table1projectionMap != null && !table1projectionMap.containsKey(i1.getFamilyId())) {
                    index1++;
                    continue;
                }
            }

            if (index2 < doc2Data.length) {
                i2 = doc2Data[index2];
                if (table2projectionMap!= null && !table2projectionMap.containsKey(i2.getFamilyId())) {
                    index2++;
                    continue;
                }
            }

            // handle null case
            if (i1 == null ) {
                // only valid for delete
                if (i2.getAction() == SerializationAction.NO_ACTION) {
                    index1++;
                    index2++;
                    continue;
                }
                return false;
            }

            if (i2 == null) {
                if (i1.getAction() == SerializationAction.NO_ACTION) {
                    index1++;
                    index2++;
                    continue;
                }

                return false;
            }

            // Looking up each id in its own table's map gives field paths that can be compared
            // across the two tables.
            FieldPath family1 = table1IdToPathMap.get(i1.getFamilyId());
            FieldPath family2 = table2IdToPathMap.get(i2.getFamilyId());

            int res = family1.compareTo(family2);
            if (res == 0) {
                DBDocumentImpl familyDoc1 = null;
                DBDocumentImpl familyDoc2 = null;
                // A NO_ACTION family has nothing to decode and stays null.
                if (i1.getAction() != SerializationAction.NO_ACTION) {
                    familyDoc1 = (DBDocumentImpl) RowcolCodec.decode(i1.getByteBuffer(), null, true, true, true);
                }

                if(i2.getAction() != SerializationAction.NO_ACTION) {
                    familyDoc2 = (DBDocumentImpl) RowcolCodec.decode(i2.getByteBuffer(), null, true, true, true);
                }

                // Both sides advance together because their paths are equal.
                index1++;
                index2++;

                // now we have two documents to compare.
                if (familyDoc1 == null && familyDoc2 == null) {
                    continue;
                } else if (familyDoc1 == null && familyDoc2 != null) {
                    // A family decoded on only one side makes the rows differ only if that side
                    // has a valid create time; otherwise it is taken as a delete and skipped.
                    if (TimeDescriptor.isCreateTimeValid(familyDoc2)) {
                        return false;
                    }
                    continue; // delete record
                } else if (familyDoc1 != null && familyDoc2 == null) {
                    if (TimeDescriptor.isCreateTimeValid(familyDoc1)) {
                        return false;
                    }
                    continue; // delete record
                } else {
                    // family matches, compare if --columns is not there. If there is --columns, then compare
                    // in projection list
                    boolean matched = false;
                    // A projected comparison needs a non-empty qualifier list for this family; an
                    // empty list falls back to comparing the whole families. Example: lists [x, y]
                    // and [y, x] compare x and then y, while [x] against [x, y] throws before any
                    // value is read.
                    if (table1projectionMap != null && !table1projectionMap.get(i1.getFamilyId()).isEmpty()) {
                        List<String> projectedQuals1 = table1projectionMap.get(i1.getFamilyId());
                        List<String> projectedQuals2 = table2projectionMap.get(i2.getFamilyId());

                        if (projectedQuals1.size() != projectedQuals2.size()) {
                            String err = "Mismatch in number of projected fieldpaths for tables " + table1Path + " and " + table2Path;
                            throw new IOException(err);
                        }
                        for (String fp : projectedQuals1) {
                            if (projectedQuals2.contains(fp)) {
                                // Each projected qualifier's key values are compared with the same
                                // flags as the whole-family comparison, and the first difference
                                // ends matchDocs with false.
                                matched = KeyValueWithTS.equals(familyDoc1.getKeyValue(fp) , familyDoc2.getKeyValue(fp), true, false,
                                    null, null);
                                if (matched == false) {
                                    return false;
                                }
                            } else {
                                String err = "Projection fieldpath mismatch for " + fp +
                                    " in Column Family with ID" + i2.getFamilyId() + " in table " + table2Path;
                                throw new IOException(err);
                            }
                        }
                    } else {
                        // With no projection for this family, the decoded families are compared
                        // whole.
                        matched = KeyValueWithTS.equals(familyDoc1, familyDoc2,
                            true, false, null, null);
                    }
                    if (matched == false) {
                        return false;
                    }
                    continue;
                }
            } else if (res < 0) {
                // A path found only in the first document is allowed only when that family has no
                // action; the second side's family waits for the next pass.
                if (i1.getAction() != SerializationAction.NO_ACTION) {
                    return false;
                }
                index1++;
                continue;
            } else {
                // The mirror case, for a path found only in the second document.
                if (i2.getAction() != SerializationAction.NO_ACTION) {
                    return false;
                }
                index2++;
                continue;
            }
        }

        // No compared pair differed.
        return true;
    }

    /**
     * Shares its simple name with the package-level comparator; inside this class that name
     * resolves to this member class, so the sorts in matchDocs use it. Every family id being
     * sorted must be a key of its map.
     */
    class DBDocComparator implements Comparator<SerializedFamilyInfo> {
        private Map<Integer, FieldPath> pathMap;

        DBDocComparator(Map<Integer, FieldPath> pathMap) {
            this.pathMap = pathMap;
        }


        @Override
        public int compare(final SerializedFamilyInfo first, final SerializedFamilyInfo second) {
            return pathMap.get(first.getFamilyId()).compareTo(pathMap.get(second.getFamilyId()));
        }

    }
}
