/*
 * Decodes one changelog message into a change record. The bytes are parsed as a protobuf
 * ChangeDataMessage. Its family list is turned into two lookups, one from JSON path to family id
 * and one from id to family name. The row buffer is then handed, with the change, to the JSON or
 * the binary record class, chosen by the change's isJson flag. Null bytes give null, and bytes
 * that fail to parse raise IllegalArgumentException naming the topic.
 */
package com.galvitor.db.cdc;

import com.galvitor.db.cdc.impl.ChangeDataRecordImplBinary;
import com.galvitor.db.cdc.impl.ChangeDataRecordImplJson;
import com.galvitor.fs.proto.Dbserver;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.ojai.FieldPath;
import org.ojai.store.cdc.ChangeDataRecord;

/**
 * The value deserializer of a changelog consumer: turns a message of a changelog topic (a
 * Dbserver.ChangeDataMessage) into the change record of a JSON or a binary table.
 */
public class ChangeDataRecordDeserializer implements Deserializer<ChangeDataRecord> {

    public ChangeDataRecordDeserializer() {
    }

    @Override
    public ChangeDataRecord deserialize(String topic, byte[] data) {
        // A message with no value decodes to a null record instead of failing in the parser.
        if (data == null) {
            return null;
        }
        Dbserver.ChangeDataMessage message;
        try {
            message = Dbserver.ChangeDataMessage.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Not a change record of topic " + topic, e);
        }
        // Both maps come from the same family list; a repeated path or id keeps the entry of the
        // later family, since HashMap.put overwrites.
        Map<FieldPath, Integer> jsonPathMap = new HashMap<FieldPath, Integer>();
        Map<Integer, String> idToCFNameMap = new HashMap<Integer, String>();
        for (Dbserver.ChangeDataFamily family : message.getFamiliesList()) {
            jsonPathMap.put(FieldPath.parseFrom(family.getJsonPath()), family.getId());
            idToCFNameMap.put(family.getId(), family.getName());
        }
        // The records read the row key and each family's bytes through this read-only view, so
        // they cannot write into the message's bytes.
        ByteBuffer valueBuf = message.getRowBuffer().asReadOnlyByteBuffer();
        if (message.getChange().getIsJson()) {
            return new ChangeDataRecordImplJson(jsonPathMap, idToCFNameMap, message.getChange(),
                    valueBuf);
        }
        return new ChangeDataRecordImplBinary(jsonPathMap, idToCFNameMap, message.getChange(),
                valueBuf);
    }
}
