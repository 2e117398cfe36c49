/*
 * Consumes test records through the Listener base class and adds checks on record headers.
 * getHeadersSize adds up header sizes for accounting. verifyHeaders walks the headers in order and
 * hands each one to verifyHeader. verifyHeader parses the header key, the value or both, as
 * selected by the verifyHeaderKey and verifyHeaderVal flags, which are not declared here. Each
 * parsed field must split on ':' into six parts: a prefix, the stream name, the topic, the
 * partition, an unchecked field and a sequence number. The sequence number must equal the header's
 * position in the record. runTestWithPollOptions builds a listener with fixed verification
 * settings and runs it.
 */
package com.galvitor.streams.listener;

import java.io.IOException;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;

public class ListenerV10 extends Listener {

  /**
   * Passes every argument straight to Listener; this subclass keeps no state of its own.
   */
  public ListenerV10 (String name, int nStreams, int nTopics, int nSlowTopics,
                  int nPartitions, int nMsgsPerPartition, boolean verifyKey,
                  boolean keysInOrder, boolean allowDuplicateKeys,
                  boolean isTracingEnabled, boolean printStats,
                  TED_ACTION tedAction, boolean topicSubscription,
                  String systemConsumerGroupId,
                  int maxPartitionFetchSize, int maxFetchSize, int maxPollRecords,
                  boolean verifyHdrKey, boolean verifyHdrVal) {
    super(name, nStreams, nTopics, nSlowTopics, nPartitions, nMsgsPerPartition,
          verifyKey, keysInOrder, allowDuplicateKeys, isTracingEnabled, printStats,
          tedAction, topicSubscription, systemConsumerGroupId, maxPartitionFetchSize,
          maxFetchSize, maxPollRecords,
          verifyHdrKey, verifyHdrVal);
  }


  /**
   * Fixes the settings that are not passed in: keys verified in order, duplicate keys rejected,
   * tracing and stats off, no TED action, no topic subscription and a null system consumer group.
   * Only the stream layout, poll limits and header flags come from the caller. The result is the
   * listener's status after runWithException returns.
   */
  static public boolean runTestWithPollOptions
           (String streamName, int nStreams, int nTopics, int nSlowTopics,
            int nPartitions, int nMsgsPerPartition,
            int maxPartitionFetchSize, int maxFetchSize, int maxPollRecords,
            boolean verifyHdrKey, boolean verifyHdrVal)
            throws IOException {

    Listener lp= new ListenerV10(streamName, nStreams, nTopics, nSlowTopics,
                                 nPartitions, nMsgsPerPartition,
                                 true, true, false,
                                 false, false, TED_ACTION.kNone, false, null,
                                 maxPartitionFetchSize, maxFetchSize, maxPollRecords,
                                 verifyHdrKey, verifyHdrVal);
    lp.runWithException();
    return lp.status;
  }

  @Override
  protected long getHeadersSize(ConsumerRecord<byte[], byte[]> rec) throws IOException {
    // Key length counts String characters while the value counts bytes, so a header with key "ab"
    // and a 3-byte value adds 5, and a null value adds only its key.
    long headersSize = 0;
    org.apache.kafka.common.header.Header[] headers = rec.headers().toArray();
    for (int i=0;i < headers.length;i++) {
      headersSize += headers[i].key().length();
      if (headers[i].value() != null) {
        headersSize += headers[i].value().length;
      }
    }
    return headersSize;
  }

  @Override
  protected void verifyHeaders(ConsumerRecord<byte[], byte[]> rec) throws IOException {
    org.apache.kafka.common.header.Header[] headers = rec.headers().toArray();

    // With both flags off no header is parsed. Otherwise the header at position i must report
    // sequence i, so headers must arrive exactly as 0, 1, 2 and so on.
    if (verifyHeaderKey || verifyHeaderVal) {
      for (int i=0; i < headers.length; i++) {
        int hdrIdx = verifyHeader(headers[i], i, rec);
        if (hdrIdx != i) {
          throw new IOException("Headers recieved in out of order");
        }
      }
    }
  }

  /**
   * Checks the key, the value or both, whichever is enabled. When both are checked their sequence
   * numbers must agree. Returns the key's sequence number, or the value's if keys are not checked.
   */
  private int verifyHeader(org.apache.kafka.common.header.Header header,
                           int index, ConsumerRecord<byte[], byte[]> rec) throws IOException {
    // keyIdx and valIdx stay 0 when their check is off, so the comparison and the return below
    // only use the indices that were actually parsed.
    int keyIdx = 0;
    if (verifyHeaderKey) {
        keyIdx = verifyHeaderKey(header.key(), index, rec);
    }
    int valIdx = 0;
    if (verifyHeaderVal) {
      // The value is turned into a String before parsing, so a null value is rejected first with
      // its own message.
      if (header.value() == null) {
        throw new IOException("Received null header value");
      }
      valIdx = verifyHeaderVal(header.value(), index, rec);
    }
    if (verifyHeaderKey && verifyHeaderVal) {
      if (keyIdx != valIdx) {
        throw new IOException("Header key idx " + keyIdx + " not matching with Header val Idx " +
                              valIdx);
      }
    }
    return verifyHeaderKey ? keyIdx : valIdx;
  }
  private int verifyHeaderVal(byte[] value, int index, ConsumerRecord<byte[], byte[]> rec) throws IOException {
    int part;
    int HdrSeq;

    String valStr = new String(value, "UTF-8");
    String[] tokens = valStr.split(":");
    if (tokens.length != 6) {
      throw new IOException("Header Value "+valStr+" not of correct format");
    }

    // The partition is parsed before the other checks, so a non-numeric field fails with
    // NumberFormatException rather than IOException.
    part = Integer.parseInt(tokens[3]);
    if (isTracingEnabled) {
      System.out.println("Header val " + valStr + " ntokens " + tokens.length);
    }
      // The stream field must be streamName plus exactly one character, and that character must
      // parse to a number below numStreams. With streamName "/s" and numStreams 4, "/s3" passes
      // while "/s4" and "/s10" fail.
      if (tokens[1].length() != streamName.length()+1 || !(tokens[1].startsWith(streamName)) ||
          Integer.parseInt(tokens[1].substring(streamName.length())) >= numStreams) {
        throw new IOException("StreamName in header val "+tokens[1]+
                              " didnot match intial "+streamName+
                              " and numstreams "+numStreams);
      }

      //sourceTopic verification
      String recTopic = rec.topic();
      // The record's topic must split on ':' into exactly two parts, and the second part must
      // equal the header's topic field. So record topic "s:topic0" matches header topic "topic0".
      String[] recTopicTokens = recTopic.split(":");
      if (recTopicTokens.length !=2 ||
          !(tokens[2].equals(recTopicTokens[1]))) {
        throw new IOException("Topic in header val " + tokens[2] + " mismatched. Expected " +
                              (recTopicTokens.length > 1 ? recTopicTokens[1] : recTopic));
      }

      //sourcePartition verification, should be same as previous partition
      // since only verifying the headers recieved from one partition
      if (part != rec.partition()) {
        throw new IOException("Partition in header val " + part + " mismatched. Expected " +
                              rec.partition());
      }

      if (!tokens[0].equals("hVal")) {
        throw new IOException("Header val prefix mismatch");
      }

      // Field 5 is the sequence number and must equal the header's position. Field 4 is never
      // read.
      HdrSeq = Integer.parseInt(tokens[5]);
      if (HdrSeq != index) {
        throw new IOException("Header val sequence number mismatch");
      }
        return HdrSeq;
  }

  private int verifyHeaderKey(String keyStr,
                              int index, ConsumerRecord<byte[], byte[]> rec) throws IOException {
    int part;
    int HdrSeq;

    // The key arrives as a String, so it is split directly with no decoding. Apart from that it
    // passes the same checks as the value, with the prefix "hKey".
    String[] tokens = keyStr.split(":");
    if (tokens.length != 6) {
      throw new IOException("Header key "+keyStr+" not of correct format");
    }
    part = Integer.parseInt(tokens[3]);
    if (isTracingEnabled) {
      System.out.println("Header key "+ keyStr + " ntokens " + tokens.length);
    }
    if (tokens[1].length() != streamName.length()+1 || !(tokens[1].startsWith(streamName)) ||
      Integer.parseInt(tokens[1].substring(streamName.length())) >= numStreams) {
      throw new IOException("StreamName in header key "+tokens[1]+
                            " didnot match intial "+streamName+
                            " and numstreams "+numStreams);
    }

    //sourceTopic verification
    String recTopic = rec.topic();
    String[] recTopicTokens = recTopic.split(":");
    if (recTopicTokens.length !=2 ||
      !(tokens[2].equals(recTopicTokens[1]))) {
      throw new IOException("Topic in header key " + tokens[2] + " mismatched. Expected " +
                            (recTopicTokens.length > 1 ? recTopicTokens[1] : recTopic));
    }

    //sourcePartition verification, should be same as previous partition
    // since only verifying the headers recieved from one partition
    if (part != rec.partition()) {
      throw new IOException("Partition in header key " + part + " mismatched. Expected " +
                            rec.partition());
    }

    if (!tokens[0].equals("hKey")) {
      throw new IOException("Header key prefix mismatch");
    }

    HdrSeq = Integer.parseInt(tokens[5]);
    if (HdrSeq != index) {
      throw new IOException("Header key sequence number mismatch");
    }
    return HdrSeq;
  }

}
