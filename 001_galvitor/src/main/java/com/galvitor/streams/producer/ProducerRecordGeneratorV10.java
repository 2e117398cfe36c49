/*
 * Overrides the base builder to attach numHeaders headers to each partition-addressed record, each
 * header named after its topic, partition, message index and header position.
 */
package com.galvitor.streams.producer;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;

public class ProducerRecordGeneratorV10 extends ProducerRecordGenerator {
    @Override
    protected ProducerRecord<byte[], byte[]> generateProducerRecord(
            int partIdx, int msgIdx, String topicName, byte[] key, byte[] value, int numHeaders, boolean sendHdrVal) {
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topicName,
                                                                     partIdx, key, value);
        for (int hi = 0; hi < numHeaders; hi++) {
            // For topic t, partition 0, msgIdx 7 and header 1 the header key is "hKey:t:0:7:1".
            String hKey = "hKey:"+topicName+":"+partIdx+":"+msgIdx+":"+hi;
            byte[] hVal = null;
            // Without sendHdrVal each header is added with a null value.
            if (sendHdrVal) {
                hVal = ("hVal:"+topicName+":"+partIdx+":"+msgIdx+":"+hi).getBytes();
            }
            record.headers().add(new RecordHeader(hKey, hVal));
        }
        return record;
    }
}
