/*
 * Turns one raw change record of a JSON table into an OJAI change-data record, made of a row-level
 * operation type and a sequence of field-path/change-node pairs. The constructor builds a reader
 * with no row operation, reads the root create/update/delete timestamps and from them picks
 * opBaseType_ and opBaseTime_. getReader and iterator later build fresh readers over a re-decoded
 * copy of the record's byte buffers, and both depend on opBaseType_, so the constructor must
 * settle it first. The inner iterator walks the reader's event stream and keeps a stack of open
 * maps and arrays to build field paths. It folds every map or array under DELETE, DELETE_EXACT or
 * SET into one document value.
 */
package com.galvitor.db.cdc.impl;

import com.galvitor.baseutils.BinaryString;
import com.galvitor.db.cdc.ChangeDataKeyValue;
import com.galvitor.db.ojai.DBDocumentReader2;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBList;
import com.galvitor.db.rowcol.InsertContext;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.TimeAndUniq;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeDataRecordImplJson extends ChangeDataRecordImpl {
    final static Logger LOG = LoggerFactory.getLogger(ChangeDataRecordImplJson.class);

    /**
     * Per-id byte buffers of the JSON row, taken from result_ in the constructor. It stays null
     * for delete records, because their constructor returns before this is set. getReaderInternal
     * never passes this map to the decoder itself, only a map filled from it.
     */
    private Map<Integer, ByteBuffer> bufMap_ = null;

    public ChangeDataRecordImplJson(final Map<FieldPath, Integer> jsonPathMap,
            final Map<Integer, String> idToCFNameMap,
            final Dbserver.RawChangeData rData,
            final ByteBuffer valueBuf)
            throws IllegalArgumentException {
        // Fields read below, such as result_, jsonPathMap_, opBaseType_, opBaseTime_, rowTime_ and
        // initialCopy_, are inherited, so they hold what the base constructor set before this body
        // runs.
        super(jsonPathMap, idToCFNameMap, rData, valueBuf);

        if (!this.isJson()) {
            throw new IllegalArgumentException("Not a json record");
        }
        // A delete record keeps the inherited base operation and time and leaves bufMap_ null;
        // nothing is decoded for it here.
        if (this.result_.getIsDelete()) {
            /* do nothing for delete op*/
            return;
        }

        try {
           // An IOException while extracting the buffers is rethrown as IllegalArgumentException,
           // the same unchecked type used for a non-JSON record.
           bufMap_ = this.result_.getJsonByteBufs();
        } catch (IOException ex) {
            throw new IllegalArgumentException("No row key found", ex);
        }

        /* Setup root(create/update/delete) optime timestamp */
        if (this.jsonPathMap_ == null || this.jsonPathMap_.size() == 0) {
            // getReaderInternal hands jsonPathMap_ to RowcolCodec.decode, so a null or empty map
            // is rejected here, before any decode is attempted.
            throw new IllegalArgumentException("Missing JSON path map");
        }

        /* Reader without a row op; only the root timestamps are needed here */
        ChangeDataReaderImpl cdReader = this.getReaderInternal(null);
        // A null reader cannot yield timestamps. The message shows the row key as a string, or as
        // printable binary when the id is not a string.
        if (cdReader == null) {
            throw new IllegalStateException("Fail to get ChangeDataReader reader for op " + this.opBaseType_ + " of row " +
                                    (this.getId().getType() == org.ojai.Value.Type.STRING ? this.getId().getString() : BinaryString.toStringBinary(this.getId().getBinary().array())));
        }
        // Without root timestamps, the base operation and time from the superclass stay unchanged.
        if (!cdReader.hasRootTS()) { /* No root time found */
            LOG.debug("---No default CF TS found for row" +
                    (this.getId().getType() == org.ojai.Value.Type.STRING ? this.getId().getString() : BinaryString.toStringBinary(this.getId().getBinary().array())) +
                    "opBaseTime:" + this.opBaseTime_ + " rowTime:" + rowTime_ + "---");
            return;
        }
        TimeAndUniq[] rootTS =  cdReader.getRootTS();
        if (rootTS == null) {
            return;
        }

        // The slots are read by position: index 0 is create, 1 is update and 2 is delete. Any
        // other length cannot be mapped onto them, so construction fails.
        if (rootTS.length != 3) {
            throw new IllegalStateException("the root (create/update/delete) time array length is " + rootTS.length +
                                            ", it should be 3");
        }
        TimeAndUniq createTime = rootTS[0];
        TimeAndUniq updateTime = rootTS[1];
        TimeAndUniq deleteTime = rootTS[2];
        LOG.debug("root TS of " + this.getId() + " is " + this.getOpTimestamp() + ", default cf TS ct/ut/dt are " +
            (createTime == null ? "null" : createTime.time()) + "|" + (updateTime == null ? "null" : updateTime.time()) + "|" + (deleteTime == null ? "null" : deleteTime.time()));

        // Every branch below compares against the update stamp, so a missing one is fatal, while
        // create and delete may each be null.
        if (updateTime == null) {
            throw new IllegalStateException("Missing update time on default column family");
        }
        // A zero update time keeps the inherited opBaseTime_, and the all-zero case below copies
        // that value into all three slots. For example, an update time of 500 makes opBaseTime_
        // 500.
        if (updateTime.time() != 0) {
            this.opBaseTime_ = updateTime.time();
        }

        // The row operation comes from comparing each present create or delete stamp with the
        // update stamp. Equal selects the create or delete outcome, earlier selects MERGE, and
        // later is logged as out of order and also becomes MERGE.
        if (createTime == null && deleteTime == null) {
            /* both create and delete time are null: treat as merge */
            this.opBaseType_ = ChangeOp.MERGE;
        } else if (deleteTime == null) {
            /* we only have create time */
            if (TimeAndUniq.cmp(createTime, updateTime) < 0) {
                // Example: create 100 and update 150 mean the row was written again after it was
                // created, so the change is a MERGE.
                this.opBaseType_ = ChangeOp.MERGE;
            } else if (TimeAndUniq.cmp(createTime, updateTime) == 0) {
                // Example: create 100 and update 100 give SET when initialCopy_ is true, otherwise
                // MERGE.
                this.opBaseType_ = this.initialCopy_ ? ChangeOp.SET : ChangeOp.MERGE;
            } else {
                LOG.info ("Bug26626 r1: update time " + updateTime.time() + "should be larger or same as than create time " + createTime.time() + " on default column family");
                this.opBaseType_ = ChangeOp.MERGE;
            }
        } else if (createTime == null) {
            /* we only have delete time */
            if (TimeAndUniq.cmp(deleteTime, updateTime) < 0) {
                // Example: delete 100 and update 150 give MERGE, since the row was updated again
                // after the delete.
                this.opBaseType_ = ChangeOp.MERGE;
            } else if (TimeAndUniq.cmp(deleteTime, updateTime) == 0) {
                // When the delete and update stamps are equal, the whole row change is a DELETE.
                this.opBaseType_ = ChangeOp.DELETE;
            } else {
                LOG.info ("Bug26626 r2: update time " + updateTime.time() + " should be larger or same as delete time " + deleteTime.time());
                this.opBaseType_ = ChangeOp.MERGE;
            }
        } else {
            /* create, update and delete TS are all present */
            if (createTime.time() == 0 && updateTime.time() == 0 && deleteTime.time() == 0) {
                // The TimeAndUniq objects from the reader's array are changed in place so the
                // checks below compare real times. After this all three carry the same time, which
                // ends in SET if cmp also finds them equal.
                createTime.setTime(this.opBaseTime_);
                updateTime.setTime(this.opBaseTime_);
                deleteTime.setTime(this.opBaseTime_);
                LOG.debug("---ct|ut|dt of " + this.getId() + " are all 0, set them to " + this.opBaseTime_);
            }//TODO: handle jsonTable with TTL, all weight 0 case

            //Now update must be non-0
            if (updateTime.time() == 0) {
                // This is reached when update was zero while create or delete was not, or when all
                // three were zero and opBaseTime_ itself is zero.
                throw new IllegalStateException("update time on default column family is 0");
            }

            // A zero create stamp counts as absent, so this mirrors the delete-only branch above,
            // except that a zero delete stamp here as well yields MERGE.
            if (createTime.time() == 0) {
                /* we only have delete && update time */
                if (deleteTime.time() == 0) {
                    this.opBaseType_ = ChangeOp.MERGE;
                } else if (TimeAndUniq.cmp(deleteTime, updateTime) == 0) {
                    this.opBaseType_ = ChangeOp.DELETE;
                } else if (TimeAndUniq.cmp(deleteTime, updateTime) < 0) {
                    this.opBaseType_ = ChangeOp.MERGE; // (row has been updated after delete)
                } else {
                    LOG.info ("Bug26626 r3: update time " + updateTime.time() + " should be larger or same as delete time " + deleteTime.time());
                    this.opBaseType_ = ChangeOp.MERGE;
                }
            } else if (deleteTime.time() == 0) {
                /* we only have create && update time */
                if (TimeAndUniq.cmp(createTime, updateTime) == 0) {
                    // This mirrors the create-only branch: equal create and update stamps give SET
                    // only for an initial copy.
                    this.opBaseType_ = this.initialCopy_ ? ChangeOp.SET : ChangeOp.MERGE;
                } else if (TimeAndUniq.cmp(createTime, updateTime) < 0) {
                    this.opBaseType_ = ChangeOp.MERGE;
                } else {
                    LOG.info ("Bug26626 r4: update time " + updateTime.time() + " should be larger or same as create time " + createTime.time());
                    this.opBaseType_ = ChangeOp.MERGE;
                }
            } else if (TimeAndUniq.cmp(createTime, updateTime) == 0 && TimeAndUniq.cmp(deleteTime, updateTime) == 0) {
                // Example: 200/200/200 gives SET whatever initialCopy_ is, unlike the cases where
                // only create equals update.
                this.opBaseType_ = ChangeOp.SET;
            } else if (TimeAndUniq.cmp(deleteTime, updateTime) == 0) {
                // A delete stamp equal to update takes priority over create, so DELETE is chosen
                // even when create is later than update; that case is only logged.
                if (TimeAndUniq.cmp(createTime, updateTime) > 0) {
                    LOG.info ("Bug26626 r5: update time " + updateTime.time() + " should be larger or same as create time " + createTime.time());
                }
                this.opBaseType_ = ChangeOp.DELETE;
            } else if (TimeAndUniq.cmp(createTime, updateTime) == 0) {
                if (TimeAndUniq.cmp(deleteTime, updateTime) > 0) {
                    LOG.info ("Bug26626 r6: update time " + updateTime.time() + " should be larger or same as delete time " + deleteTime.time());
                }
                // Create equals update while delete differs: the same SET/MERGE rule as the
                // create-only branches applies, and a later delete is only logged.
                this.opBaseType_ = this.initialCopy_ ? ChangeOp.SET : ChangeOp.MERGE;
            } else {
                //here the update time differs from both delete and create time
                if (TimeAndUniq.cmp(createTime, updateTime) > 0) {
                    LOG.info ("Bug26626 r7: update time " + updateTime.time() + " should be larger or same as create time " + createTime.time() + " delete time " + deleteTime.time());
                }
                if (TimeAndUniq.cmp(deleteTime, updateTime) > 0) {
                    LOG.info ("Bug26626 r8: update time " + updateTime.time() + " should be larger or same as delete time " + deleteTime.time() + " create time" + createTime.time());
                }
                // Example: create 100, delete 120 and update 150 give MERGE. Any stamp later than
                // update is logged first.
                this.opBaseType_ = ChangeOp.MERGE;
            }
        }
    }

    /**
     * Lazily turns the reader's event stream into one pair per leaf or per collapsed subtree. Each
     * iterator gets the reader from its own getReader call. parentNodeStack_ holds the
     * START_MAP/START_ARRAY nodes currently open above the position being read.
     */
    class ChangeDataRecordIterator implements Iterator<KeyValue<FieldPath, ChangeNode>> {
        /**
         * One entry read ahead by hasNext and handed out by the next call to next; null means
         * nothing is buffered.
         */
        private Map.Entry<String,ChangeNode> itrCachedEntry_ = null;
        private ChangeDataReaderImpl itrCdReader_ = null;
        private ChangeNodeStack parentNodeStack_= null;

        ChangeDataRecordIterator() {
            if (!ChangeDataRecordImplJson.this.isJson()) {
                throw new IllegalStateException("Not a json record!");
            }
            // getReader returns the result of getReaderInternal, which is a ChangeDataReaderImpl,
            // so this cast holds.
            this.itrCdReader_ = (ChangeDataReaderImpl)ChangeDataRecordImplJson.this.getReader();
            if (this.itrCdReader_==null) {
               throw new IllegalStateException("Fail to initialize internal ChangeDataReader");
            }
            parentNodeStack_ = new ChangeNodeStack();
            itrCachedEntry_ = null;
        }

        /**
         * Builds the key path for currentNode from the stacked parents. An array element adds its
         * index in brackets, a named field adds a dot and the name, and an empty or null name adds
         * nothing. Example: with stack path a.b, element 2 gives a.b[2] and field c gives a.b.c;
         * with an empty stack, field c is just c. A null node returns the stack path alone.
         */
        private String genCurrentFieldName(ChangeNodeImpl currentNode) {
            String fieldName = this.parentNodeStack_.getFieldsInStack();
            String ret = (fieldName == null? "" : fieldName);

            if (currentNode == null) {
                return ret;
            }
            if (currentNode.inArray()) {
               int arrayIdx = currentNode.getArrayIndex();
               ret += "[" + arrayIdx + "]";
               return ret;
            }
            String newSegment = currentNode.getFieldName();
            // Combine newSegment with ret (the current stack)
            if (newSegment ==null || newSegment.equals("")) {
               if (ret==null || ret.equals("")) {
                   return "";
               } else {
                   return ret;
               }
            } else {
               if (ret==null || ret.equals("")) {
                   return newSegment;
               } else {
                  return ret + "." + newSegment;
               }
            }
         }
        
        /**
         * Same as genCurrentFieldName, except that an array element adds nothing, so element 2
         * under a.b yields a.b. genCurrentEntry stores this index-free form as the node's name and
         * uses the indexed form as the key.
         */
        private String genCurrentFieldNameWithoutArrayIndex(ChangeNodeImpl currentNode) {
            String fieldName = this.parentNodeStack_.getFieldsInStack();
            String ret = (fieldName == null? "" : fieldName);

            if (currentNode == null) {
                return ret;
            }
            if (currentNode.inArray()) {
               return ret;
            }
            String newSegment = currentNode.getFieldName();
            // Combine newSegment with ret (the current stack)
            if (newSegment ==null || newSegment.equals("")) {
               if (ret==null || ret.equals("")) {
                   return "";
               } else {
                   return ret;
               }
            } else {
               if (ret==null || ret.equals("")) {
                   return newSegment;
               } else {
                  return ret + "." + newSegment;
               }
            }
         }

        /**
         * Copies currentNode into a fresh ChangeNodeImpl with event NODE, keyed by the indexed
         * path. Op, both timestamps, array index, index time, value and the in-map flag are taken
         * over unchanged.
         */
        private Map.Entry<String, ChangeNode> genCurrentEntry(ChangeNodeImpl currentNode){
            String fieldName = this.genCurrentFieldName(currentNode);
            String nodeName = this.genCurrentFieldNameWithoutArrayIndex(currentNode);
            ChangeNodeImpl retNode = new ChangeNodeImpl(ChangeEvent.NODE,
                                                         currentNode.getOp(),
                                                         currentNode.getOpTimestamp(),
                                                         currentNode.getServerTimestamp(),
                                                         (nodeName == "" ? null : nodeName),
                                                         currentNode.getArrayIndex(),
                                                         currentNode.getArrayIndexTime(),
                                                         currentNode.getValue(),
                                                         currentNode.inMap(),
                                                         ChangeDataRecordImplJson.this.isJson());
            return new ChangeNodeIteratorEntry<ChangeNode>(fieldName, retNode);
        }

        /**
         * Variant for collapsed subtrees. It is identical except that the value is the document or
         * list built from the children, in place of currentNode's own value.
         */
        private Map.Entry<String, ChangeNode> genCurrentEntry(ChangeNodeImpl currentNode, final Value subTreeDoc){
            String fieldName = this.genCurrentFieldName(currentNode);
            String nodeName = this.genCurrentFieldNameWithoutArrayIndex(currentNode);
            ChangeNodeImpl retNode = new ChangeNodeImpl(ChangeEvent.NODE,
                                                         currentNode.getOp(),
                                                         currentNode.getOpTimestamp(),
                                                         currentNode.getServerTimestamp(),
                                                         (nodeName == "" ? null : nodeName),
                                                         currentNode.getArrayIndex(),
                                                         currentNode.getArrayIndexTime(),
                                                         subTreeDoc, // value
                                                         currentNode.inMap(),
                                                         ChangeDataRecordImplJson.this.isJson());
            return new ChangeNodeIteratorEntry<ChangeNode>(fieldName, retNode);
        }

        @Override
        public boolean hasNext() {
          // It reads ahead only when nothing is buffered, so repeated hasNext calls consume no
          // extra nodes from the reader.
          if (this.itrCachedEntry_ == null) {
            itrCachedEntry_ = nextInternal ();
          }
          return itrCachedEntry_ != null;
        }

        @Override
        public KeyValue<FieldPath, ChangeNode> next() {

          Map.Entry<String, ChangeNode> ret = null;
          // A buffered entry from hasNext is returned first and the buffer is cleared, so hasNext
          // followed by next yields that entry exactly once.
          if (itrCachedEntry_!=null) {
              ret = itrCachedEntry_;
              itrCachedEntry_ = null;
          } else {
              ret = nextInternal();
          }

          // Keys are built as strings and parsed here, so a path such as a.b[2] is turned into its
          // FieldPath form.
          return new ChangeDataKeyValue(FieldPath.parseFrom(ret.getKey()), ret.getValue());
        }

        @SuppressWarnings("unchecked")
        private Map.Entry<String, ChangeNode> nextInternal() {
            ChangeNodeImpl currentNode = null;

            while (true) {
                currentNode = this.moveToNextNodeInReader();
                if (currentNode == null) {
                    if (this.parentNodeStack_.size() == 0) {
                        return null;
                    }
                    // currentNode is null here, so the message shows only the path of the
                    // containers still open on the stack.
                    throw new IllegalStateException("Extra parent START_MAP/START_ARRAY for field path " + this.genCurrentFieldName(currentNode));
                }

                // Under the NULL op, leaves are returned as they are. Containers only move the
                // stack, and END events pop without checking which START they match.
                if (currentNode.getOp() == ChangeOp.NULL) {
                    if (currentNode.getEvent() == ChangeEvent.NULL) {
                        return genCurrentEntry(currentNode);
                    } else if (currentNode.getEvent() == ChangeEvent.NODE) {
                        return genCurrentEntry(currentNode);//TODO: consume wholesubtree?
                    } else if (currentNode.getEvent() == ChangeEvent.START_MAP) {
                        this.parentNodeStack_.pushNode(currentNode);
                    } else if (currentNode.getEvent() == ChangeEvent.START_ARRAY) {
                        this.parentNodeStack_.pushNode(currentNode);
                    } else if (currentNode.getEvent() == ChangeEvent.END_MAP) {
                        this.parentNodeStack_.popNode();
                    } else if (currentNode.getEvent() == ChangeEvent.END_ARRAY) {
                        this.parentNodeStack_.popNode();
                    } else {
                        throw new IllegalStateException("Unknow event " + currentNode.getEvent() + " at field "+ genCurrentFieldName(currentNode));
                    }
                } else if (currentNode.getOp() == ChangeOp.DELETE || currentNode.getOp() == ChangeOp.DELETE_EXACT || currentNode.getOp() == ChangeOp.SET) {
                    // a map or array under this op is returned as one node holding the whole subtree
                    if (currentNode.getEvent() == ChangeEvent.NULL) {
                        return genCurrentEntry(currentNode);
                    } else if (currentNode.getEvent() == ChangeEvent.NODE) {
                        return genCurrentEntry(currentNode);
                    }else if (currentNode.getEvent() == ChangeEvent.START_MAP) {
                        // The first child is read here and handed to addMapNode, which keeps
                        // reading until the matching END_MAP. The reader is then past the whole
                        // subtree, and none of its nodes is pushed on the stack.
                        DBDocumentImpl subtreeDoc = new DBDocumentImpl();
                        ChangeNodeImpl child = this.moveToNextNodeInReader();
                        if (child==null) {
                            throw new IllegalStateException("Extra parent START_MAP for field path " + this.genCurrentFieldName(currentNode));
                        }
                        addMapNode (child, subtreeDoc);
                        return this.genCurrentEntry(currentNode, subtreeDoc);
                    } else if (currentNode.getEvent() == ChangeEvent.START_ARRAY) {
                        // Arrays work the same way, with a list using OpType.NONE. An empty array
                        // arrives as START_ARRAY then END_ARRAY, and addArrayNode returns at once,
                        // so the entry holds an empty list.
                        DBList subtreeDoc = new DBList(InsertContext.OpType.NONE);
                        ChangeNodeImpl child = this.moveToNextNodeInReader();
                        if (child==null) {
                            throw new IllegalStateException("Extra parent START_ARRAY for field path " + this.genCurrentFieldName(currentNode));
                        }
                        addArrayNode(child, subtreeDoc);
                        return this.genCurrentEntry(currentNode, subtreeDoc);
                    } else if (currentNode.getEvent() == ChangeEvent.END_MAP) {
                        // An END_MAP under these ops pops the open parent and requires it to be a
                        // START_MAP, otherwise iteration fails.
                        ChangeNodeImpl tmp = this.parentNodeStack_.popNode();
                        if(tmp.getEvent() != ChangeEvent.START_MAP) {
                          throw new IllegalStateException("Missmatch event, field " + this.genCurrentFieldName(tmp) + " starts with " + tmp.getEvent() + ", but end with END_MAP)");
                        }
                    } else if (currentNode.getEvent() == ChangeEvent.END_ARRAY) {
                        ChangeNodeImpl tmp = this.parentNodeStack_.popNode();
                        if(tmp.getEvent() != ChangeEvent.START_ARRAY) {
                          throw new IllegalStateException("Missmatch event, field " + this.genCurrentFieldName(tmp) + " starts with " + tmp.getEvent() + ", but end with END_ARRAY)");
                        }
                    } else {
                        throw new IllegalStateException("Unknow event " + currentNode.getEvent() +  " at field " +  genCurrentFieldName(currentNode));
                    }                
                } else if (currentNode.getOp() == ChangeOp.MERGE) {
                    // MERGE applies only to containers. A leaf carrying MERGE is rejected, while
                    // START events are pushed so that child paths include this container.
                    if (currentNode.getEvent() == ChangeEvent.NULL || currentNode.getEvent() == ChangeEvent.NODE) {
                        throw new IllegalStateException("Merge Op can only apply to Map or Array, the current node is " + currentNode);
                    } else if (currentNode.getEvent() == ChangeEvent.START_MAP || currentNode.getEvent() == ChangeEvent.START_ARRAY) {
                        this.parentNodeStack_.pushNode(currentNode);
                    } else if (currentNode.getEvent() == ChangeEvent.END_MAP) {
                        // The popped parent must exist and be of the matching START kind; a null
                        // parent is reported as an extra END_MAP.
                        ChangeNodeImpl parentNode = this.parentNodeStack_.popNode();
                        if (parentNode==null || parentNode.getEvent() != ChangeEvent.START_MAP) {
                            throw new IllegalStateException("An extra END_MAP at field path " + this.genCurrentFieldName(parentNode));
                        }
                    } else if (currentNode.getEvent() == ChangeEvent.END_ARRAY) {
                        ChangeNodeImpl parentNode = this.parentNodeStack_.popNode();
                        if (parentNode==null || parentNode.getEvent() != ChangeEvent.START_ARRAY) {
                            throw new IllegalStateException ("An extra END_ARRAY at field path " + this.genCurrentFieldName(parentNode));
                        }
                    }
                } else {
                    // Any op other than NULL, DELETE, DELETE_EXACT, SET or MERGE ends iteration
                    // with an exception.
                    throw new IllegalStateException("Unknow Op can only apply to event NODE or NULL, the current node is " + currentNode);
                }
            }
        }

        /**
         * Advances the reader and returns its current node, or null at the end of the stream.
         * nextInternal and the recursive builders all read through this, so they share one
         * position in the stream.
         */
        private ChangeNodeImpl moveToNextNodeInReader() {
            if (this.itrCdReader_.next() == null) {
                return null;
            }

            return this.itrCdReader_.getChangeNode();
        }

        /**
         * Appends array elements to parentDoc in stream order, looping over the elements until
         * END_ARRAY. Recursion depth therefore grows only with the nesting depth.
         */
        private void addArrayNode (ChangeNodeImpl currentNode, DBList parentDoc) {
            // currentNode is the array's first child, already read by the caller; a null one
            // leaves parentDoc unchanged.
            if (currentNode == null) {
                return;
            }
            while (true) {
            if (currentNode.getEvent() == ChangeEvent.NULL) {
               // A NULL or NODE element without a value is stored as an explicit JSON null, so it
               // still takes a position in the list. Otherwise the value is appended after a cast
               // to the rowcol KeyValue type.
               if ( currentNode.getValue()==null ) {
                    LOG.debug("Add NULL item in Array at " + this.genCurrentFieldName(currentNode) + ", node:"+ currentNode);
                    parentDoc.addToDBListAndSetOpTypeAndFlags(new com.galvitor.db.rowcol.KeyValue(Value.Type.NULL));
                } else {
                    parentDoc.addToDBListAndSetOpTypeAndFlags((com.galvitor.db.rowcol.KeyValue)currentNode.getValue());
                }
            } else if (currentNode.getEvent() == ChangeEvent.NODE) {
                if ( currentNode.getValue()==null ) {
                    LOG.debug("Add NULL item in Array at " + this.genCurrentFieldName(currentNode) + ", node:"+ currentNode);
                    parentDoc.addToDBListAndSetOpTypeAndFlags(new com.galvitor.db.rowcol.KeyValue(Value.Type.NULL));
                } else {
                    parentDoc.addToDBListAndSetOpTypeAndFlags((com.galvitor.db.rowcol.KeyValue)currentNode.getValue());
                }
            } else if (currentNode.getEvent() == ChangeEvent.START_MAP) {
                // A nested map is built completely by addMapNode before it is appended, so the
                // reader is already past its END_MAP when this loop reads the next element.
                DBDocumentImpl subtreeDoc = new DBDocumentImpl();
                ChangeNodeImpl child = this.moveToNextNodeInReader();
                if (child==null) {
                    throw new IllegalStateException("current START_MAP starts at field " +
                        this.parentNodeStack_.getFieldsInStack() + "..." + currentNode.getFieldName() +
                        ", but miss END_MAP node. The doc so far is " + parentDoc.toString());
                }
                addMapNode (child, subtreeDoc);
                parentDoc.addToDBListAndSetOpTypeAndFlags(subtreeDoc);
            } else if (currentNode.getEvent() == ChangeEvent.START_ARRAY) {
                DBList subtreeDoc = new DBList(InsertContext.OpType.NONE);
                ChangeNodeImpl child = this.moveToNextNodeInReader();
                if (child==null) {
                    throw new IllegalStateException("current START_ARRAY starts at field " +
                        this.parentNodeStack_.getFieldsInStack() + "..." + currentNode.getFieldName() +
                        ", but miss END_ARRAY node. The doc so far is " + parentDoc.toString());
                }
                addArrayNode(child, subtreeDoc);
                parentDoc.addToDBListAndSetOpTypeAndFlags(subtreeDoc);
            } else if (currentNode.getEvent() == ChangeEvent.END_MAP) {
                // A map terminator inside an array means the stream is out of order, so it is
                // rejected.
                throw new IllegalStateException("current field " +
                this.parentNodeStack_.getFieldsInStack() + "..." + currentNode.getFieldName() +
                " should be in an array, but get and END_MAP node. The doc so far is " + parentDoc.toString());
            } else if (currentNode.getEvent() == ChangeEvent.END_ARRAY) {
                // END_ARRAY closes this level, and the caller continues with the node after it.
                return;
            }
            // Running out of nodes before END_ARRAY means the array was never closed, so this
            // throws with the document built so far.
            ChangeNodeImpl child = this.moveToNextNodeInReader();
            if (child==null) {
                throw new IllegalStateException("current field " +
                this.parentNodeStack_.getFieldsInStack() + "..." + currentNode.getFieldName() +
                " should be in an array, but get and END_MAP node. The doc so far is " + parentDoc.toString());
            }
            currentNode = child;
            }
        }

        /**
         * Fills parentDoc with the fields of one map. It starts from the first child, already read
         * by the caller, stops at the matching END_MAP, and stores each child under its own field
         * name. Its recursion with addArrayNode grows only with nesting depth.
         */
        private void addMapNode (ChangeNodeImpl currentNode, DBDocumentImpl parentDoc) {
            if (currentNode == null) {
                return;
            }
            while (true) {
            if (currentNode.getEvent() == ChangeEvent.NULL) {
                // A NULL or NODE child without a value is stored as a JSON null under its field
                // name rather than being skipped.
                if ( currentNode.getValue()==null ) {
                    LOG.debug("Add NULL item in map at " + this.genCurrentFieldName(currentNode) + ", node:"+ currentNode);
                    parentDoc.setNull(currentNode.getFieldName());
                } else {
                    parentDoc.set(currentNode.getFieldName(), currentNode.getValue());
                }
            } else if (currentNode.getEvent() == ChangeEvent.NODE) {
                if ( currentNode.getValue()==null ) {
                    LOG.debug("Add NULL item in map at " + this.genCurrentFieldName(currentNode) + ", node:"+ currentNode);
                    parentDoc.setNull(currentNode.getFieldName());
                } else {
                    parentDoc.set(currentNode.getFieldName(), currentNode.getValue());
                }
            } else if (currentNode.getEvent() == ChangeEvent.START_MAP) {
                // A nested map or list is filled recursively before it is set under the child's
                // field name, so the loop resumes after the nested END event.
                DBDocumentImpl subtreeDoc = new DBDocumentImpl();
                ChangeNodeImpl child = this.moveToNextNodeInReader();
                if (child==null) {
                    throw new IllegalStateException("START_MAP at current field " +
                        this.parentNodeStack_.getFieldsInStack() + "..." + currentNode.getFieldName() +
                        ", but miss END_MAP node. The doc so far is " + parentDoc.toString());
                }
                addMapNode(child, subtreeDoc);
                parentDoc.set(currentNode.getFieldName(), subtreeDoc);
            } else if (currentNode.getEvent() == ChangeEvent.START_ARRAY) {
                DBList subtreeDoc = new DBList(InsertContext.OpType.NONE);
                ChangeNodeImpl child = this.moveToNextNodeInReader();
                if (child==null) {
                    throw new IllegalStateException("START_ARRAY at current field " +
                        this.parentNodeStack_.getFieldsInStack() + "..." + currentNode.getFieldName() +
                        ", but miss END_ARRAY node. The doc so far is " + parentDoc.toString());
                }
                addArrayNode(child, subtreeDoc);
                parentDoc.set(currentNode.getFieldName(), subtreeDoc);
            } else if (currentNode.getEvent() == ChangeEvent.END_MAP) {
                // END_MAP closes this map. END_ARRAY below is rejected, because it cannot close a
                // map.
                return;
            } else if (currentNode.getEvent() == ChangeEvent.END_ARRAY) {
                throw new IllegalStateException("current field " +
                    this.parentNodeStack_.getFieldsInStack() + "..." + currentNode.getFieldName() +
                    " should be in a map, but get and END_ARRAY node. The doc so far is " + parentDoc.toString());
            }
            // Running out of nodes before END_MAP means the map was never closed, so this throws
            // with the document built so far.
            ChangeNodeImpl child = this.moveToNextNodeInReader();
            if (child==null) {
                throw new IllegalStateException("current field " +
                this.parentNodeStack_.getFieldsInStack() + "..." + currentNode.getFieldName() +
                " should be in a Map, but miss END_MAP node. The doc so far is " + parentDoc.toString());
            }
            currentNode = child;
            }
        }
        @Override
        public void remove() {
            // Iteration is read-only; removing a change node is not supported.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Each call returns a new iterator, which takes its reader from its own getReader call.
     */
    @Override
    public Iterator<KeyValue<FieldPath, ChangeNode>> iterator() {
        return new ChangeDataRecordIterator();
    }

    @Override
    public ChangeDataReader getReader() {
        ChangeOp rowOp = null;
        if (this.opBaseType_ == ChangeOp.MERGE || this.opBaseType_ == ChangeOp.SET) {
            rowOp = this.opBaseType_;
        }
        return this.getReaderInternal(rowOp);
    }

    /**
     * For a NULL or DELETE base type nothing is decoded and the reader gets a null document
     * reader. Otherwise the record is decoded into a DBDocumentImpl, and its reader is wrapped
     * together with rowTime_, opBaseTime_ and rowOp.
     */
    private ChangeDataReaderImpl getReaderInternal(ChangeOp rowOp) {
        if (!this.isJson()) {
            throw new IllegalStateException("Not a json record!");
        }
        ChangeDataDBDocumentReader cdDocReader = null;
        DBDocumentReader2 cachedDBDocReader = null;

        if (this.opBaseType_ != ChangeOp.NULL && this.opBaseType_ != ChangeOp.DELETE) {

            // Decoding works on a fresh map filled from bufMap_ by copyByteBufferMap, not on
            // bufMap_ itself, since the constructor and each later getReader call all decode the
            // same record.
            Map<Integer, ByteBuffer> bufMapReader = new HashMap<Integer, ByteBuffer>();
            copyByteBufferMap(this.bufMap_,bufMapReader);

            DBDocumentImpl jsonResultReader = RowcolCodec.decode(bufMapReader, this.jsonPathMap_,
                                 this.idToCFNameMap_,
                                 this.result_.getKey(),
                                 true,
                                 true, true, true,
                                 true,
                                 null,
                                 null);

            cachedDBDocReader = (DBDocumentReader2)(Object)jsonResultReader.asReader();

            cdDocReader = new ChangeDataDBDocumentReader(cachedDBDocReader, this.rowTime_, this.opBaseTime_, rowOp);
        }

        // recCachedNode_ is passed to every reader built for this record, including the one the
        // constructor uses.
        return new ChangeDataReaderImpl( this, cdDocReader, this.recCachedNode_);
    }
}
