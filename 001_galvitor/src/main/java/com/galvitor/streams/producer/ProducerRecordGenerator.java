/*
 * Builds a ProducerRecord for an explicit topic partition with the given key and value; this
 * version attaches no headers, and its asserts require zero headers and no header values when
 * assertions are enabled.
 */
package com.galvitor.streams.producer;

import org.apache.kafka.clients.producer.ProducerRecord;

public class ProducerRecordGenerator {
    protected ProducerRecord<byte[], byte[]> generateProducerRecord(
            int partIdx, int msgIdx, String topicName, byte[] key, byte[] value, int numHeaders, boolean sendHdrVal) {
        assert(numHeaders == 0);
        assert(!sendHdrVal);
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topicName,
                                                                     partIdx, key, value);
        return record;
    }
}
