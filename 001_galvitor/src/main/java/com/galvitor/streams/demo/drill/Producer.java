/*
 * Generates a fixed set of merchants, four regions and 100 random credit cards, then sends
 * numTransactions JSON records picked at random from them to per-region topics of one stream. main
 * reads three flag/value pairs into a Producer instance and exits with the status that run
 * returns. run builds the Kafka producer, sends every record asynchronously with a callback that
 * stops the JVM on any failed send, then flushes and closes. The shared static Random drives both
 * card-number generation and every choice made in run.
 */
package com.galvitor.streams.demo.drill;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Producer {
  /**
   * The logger echoes each parsed argument while main reads the flags.
   */
  private static final Logger _logger = LoggerFactory.getLogger(Producer.class);

  String stream = null;
  /**
   * Defaults used by the no-argument and one-argument constructors; each -numPartitions and
   * -numTransactions flag overwrites them.
   */
  int numPart = 10;
  int numTransactions = 50000;

  private static Random rand = new Random();

  /**
   * Builds four space-separated groups of four digits. The first digit of the first group is 0–5,
   * the first digit of each later group is 1–6, and every other digit is 0–8, so for example "3817
   * 2405 6120 1834" is a possible result.
   */
  public static String generateCC() {
    String ccNum = "";
    ccNum = ccNum + rand.nextInt(6) + rand.nextInt(9) + rand.nextInt(9) + rand.nextInt(9); 
    ccNum += " " + (rand.nextInt(6)+1) + rand.nextInt(9) + rand.nextInt(9) + rand.nextInt(9);
    ccNum += " " + (rand.nextInt(6)+1) + rand.nextInt(9) + rand.nextInt(9) + rand.nextInt(9);
    ccNum += " " + (rand.nextInt(6)+1) + rand.nextInt(9) + rand.nextInt(9) + rand.nextInt(9);
    return ccNum;
  }

  public static void usage() {
    System.err.println("App -stream <stream-name> -numPartitions <num-partitions> -numTransactions <num-transactions>");
    System.exit(1);
  }

  public static void main(String[] args) {
    Producer producer = new Producer();

    _logger.info("Args: {}", args.length);
    // Fewer than six arguments means at least one flag/value pair is missing. Extra or repeated
    // flags pass this check, and the last value given wins.
    if (args.length < 6)
      usage();

    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-stream")) {
        i++; if (i >= args.length) usage();
        producer.stream = args[i];
        _logger.info("Stream: {}", producer.stream);
      } else if (args[i].equals("-numPartitions")) {
        i++; if (i >= args.length) usage();
        producer.numPart = Integer.parseInt(args[i]);
        _logger.info("Num Partitions: {}", producer.numPart);
      } else if (args[i].equals("-numTransactions")) {
        i++; if (i >= args.length) usage();
        producer.numTransactions = Integer.parseInt(args[i]);
        _logger.info("Num Transactions: {}", producer.numTransactions);
      } else {
        usage();
      }
    }

    // The program's exit status is whatever run returns.
    System.exit(producer.run());
  }

  Producer() {
  }

  public Producer(String stream) {
    this.stream = stream;
  }

  public Producer(String stream, int numPart, int numTransactions) {
    this.stream = stream;
    this.numPart = numPart;
    this.numTransactions = numTransactions;
  }

  public int run() {
    // props starts empty here, so each of the defaults below is applied.
    Properties props = new Properties();

    // Check for defaults
    if (props.getProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG) == null)
      props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
    if (props.getProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG) == null)
      props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    if (props.getProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG) == null)
      props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
    if (props.getProperty("streams.parallel.flushers.per.partition") == null)
      props.put("streams.parallel.flushers.per.partition", false);

    // Byte-array serializers are configured above, so keys and values are passed as byte[] built
    // with getBytes().
    KafkaProducer<byte[], byte[]> producer = new KafkaProducer<byte[], byte[]>(props);

    List<String> merchants = new ArrayList<String>();
    merchants.add("Costco");
    merchants.add("Walmart");
    merchants.add("Safeway");
    merchants.add("Chevron");
    merchants.add("Texaco");
    merchants.add("Giant Eagle");
    merchants.add("76");
    merchants.add("Fred Myers");
    merchants.add("Big 5");
    merchants.add("Sports Authority");
    merchants.add("Rotten Robbies");

    // Create some regions
    List<Region> regions = new ArrayList<Region>();
    Region us_east = new Region("US_EAST");
    us_east.addCity("New York");
    us_east.addCity("Baltimore");
    us_east.addCity("Pittsburgh");
    regions.add(us_east);
    Region us_west = new Region("US_WEST");
    us_west.addCity("San Francisco");
    us_west.addCity("San Jose");
    regions.add(us_west);
    Region us_north = new Region("US_NORTH");
    us_north.addCity("Bozeman");
    us_north.addCity("Minot");
    us_north.addCity("Rochester");
    regions.add(us_north);
    Region us_south = new Region("US_SOUTH");
    us_south.addCity("Miami");
    us_south.addCity("Dallas");
    us_south.addCity("New Orleans");
    regions.add(us_south);

    // Create some credit cards
    boolean generatedFraudulent = false;
    boolean generatedLowExp = false;
    // After the loop exactly one card is fraudulent and exactly one is low-expense, and they are
    // different cards. If no card became fraudulent at random by index 65, that card is forced to
    // be fraudulent. If no low-expense card appears at random, index 81 is forced, and that card
    // cannot be the fraudulent one because the fraudulent card has an index of 65 or less.
    List<CreditCard> cards = new ArrayList<CreditCard>();
    for (int i = 0; i < 100; i++) {
      String cc = generateCC();
      boolean isFraudulent = false;
      boolean isLowExp = false;
      // The limit is a multiple of 10 from 0 to 9990.
      int ccLimit = rand.nextInt(1000) * 10;
      if (!generatedFraudulent && rand.nextInt(100) == 13) {
        isFraudulent = true;
        generatedFraudulent = true;
      }
      if (!generatedFraudulent && i == 65) {
        isFraudulent = true;
        generatedFraudulent = true;
      }
      if (!isFraudulent && !generatedLowExp && rand.nextInt(10) == 4) {
        isLowExp = true;
        generatedLowExp = true;
      }
      if (!generatedLowExp && i > 80) {
        isLowExp = true;
        generatedLowExp = true;
      }
      cards.add(new CreditCard(cc, ccLimit, isFraudulent, isLowExp));
    }

    // A callback method the user can implement to provide asynchronous handling of request completion. This method
    // will be called when the record sent to the server has been acknowledged. Exactly one of the arguments will be
    // non-null.
    Callback cb = new ProducerCallback();;

    // Create transactions
    for (int i = 0; i < numTransactions; i++) {
      CreditCard cc = cards.get(rand.nextInt(cards.size()));
      Region reg = regions.get(rand.nextInt(regions.size()));
      String merchant = merchants.get(rand.nextInt(merchants.size()));
      // numPart must be positive, otherwise nextInt throws IllegalArgumentException and the run
      // stops.
      int partition = rand.nextInt(numPart);
      float amount = cc.use();

      // Builds text such as { "merchant": "Costco", "amount" : "12.5"}; the amount is written as a
      // quoted string, not a JSON number.
      String value = "{ \"merchant\": \"" + merchant + "\", " +
                       "\"amount\" : \"" + amount + "\"" +
                      "}";

      // The topic name is the stream name, a colon and the region name, for example
      // "mystream:US_WEST". The card number is the key and the record goes to an explicit
      // partition.
      ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(
        stream + ":" + reg.getName(), partition, cc.getKey().getBytes(), value.getBytes());
      producer.send(record, cb);
    }

    // flush blocks until every queued send has completed, so close runs only after all callbacks
    // have had a chance to report failures.
    producer.flush();
    producer.close();

    return 0;
  }

  /**
   * Called once for each send. Any send that fails prints its stack trace and exits the whole JVM
   * with status 1, so run never returns in that case.
   */
  private static final class ProducerCallback implements Callback {
    public ProducerCallback() {
    }

    public void onCompletion(RecordMetadata metadata, Exception exception) {
      if (exception != null) {
        exception.printStackTrace();
        System.exit(1);
      }
    }
  }
}
