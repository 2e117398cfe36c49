/*
 * Integration test that runs one scripted sequence of document store operations against a live
 * OJAI server, once over SSL and once without. Each run drops and recreates a fixed store path and
 * loads business records from a classpath JSON file. It then exercises lookups, queries,
 * projections, plain and conditional mutations and deletes on one known document. Each assertion
 * depends on the state left by the steps before it. The store is closed and dropped in a finally
 * block whatever the outcome.
 */
package com.galvitor.db.ojai;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.Json;
import org.ojai.store.Connection;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.store.exceptions.IllegalMutationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestClientOperations extends BaseTestClient {

  private static final Logger log = LoggerFactory.getLogger(TestClientOperations.class);

  private final static String HOURS_MAP_FIELD        = "hours";
  private final static String NEW_FIELD              = "new_field";
  private final static String NEW_BINARY_FIELD       = "new_binary_field";

  /**
   * Row key of the one document the later steps read and mutate; the data file must contain a
   * record with this business_id.
   */
  private final static String ID_vcNA_              = "vcNAWiLM4dR7D2nwwJ7nCA";

  @Test
  public void testClientOperationsWithSSL() throws IOException {
    testClientOperations(TEST_OJAI_BASE_CONN_STR +
            "?ssl=true;user=mapr;password=mapr");
  }

  @Test
  public void testClientSSLConnectionWithoutSSL() throws IOException {
    testClientOperations(TEST_OJAI_BASE_CONN_STR +
            "?ssl=false;user=root;password=mapr");
  }

  /**
   * The connection string suffix selects SSL and the login; nothing else differs between the two
   * tests.
   */
  private void testClientOperations(String sslConnStr) throws IOException {

    final String storeName = "/tmp/TestClient_testClient_business";

    Connection conn = DriverManager.getConnection(sslConnStr);

    // Both tests use the same store path, so this clears a store left by an earlier or failed run
    // and lets the storeExists assertion start from false.
    conn.deleteStore(storeName);

    // test 'storeExists()'
    log.debug("test storeExists()");
    Assert.assertFalse(conn.storeExists(storeName));

    // test 'createStore()'
    log.debug("test createStore()");
    DocumentStore store = conn.createStore(storeName);
    Assert.assertTrue(conn.storeExists(storeName));

    // insert documents
    log.debug("test insertOrReplace()");
    // getResourceAsStream returns null for a missing resource, so checkNotNull turns that into an
    // immediate NullPointerException rather than a failure inside the JSON parser.
    try (InputStream in = getJsonStream("org/ojai/test/data/business.json");
         DocumentStream stream = Json.newDocumentStream(Preconditions.checkNotNull(in))) {
      for (Document document : stream) {
        // Keying by business_id collapses duplicate ids; the later count of 6 implies five
        // distinct ids here plus the copy inserted below.
        store.insertOrReplace(document.getString("business_id"), document);
      }

      // test 'findById()'
      log.debug("test findById()");
      Document doc1 = store.findById(ID_vcNA_);
      Assert.assertNotNull(doc1);
      log.info(doc1.asJsonString());
      Assert.assertNull(doc1.getValue(NEW_FIELD));
      Assert.assertEquals(16, doc1.size());

      // test 'replace()'
      log.debug("test replace()");
      store.replace(ID_vcNA_, doc1);

      // test 'replace()'
      log.debug("test replace() failed");
      expectException(DocumentNotFoundException.class,
              () -> store.replace("id_does_not_exist", doc1));

      // test 'insert()'
      log.debug("test insert()");
      // Adds a sixth document, a copy of doc1 under a new key, which the find() count below relies
      // on.
      store.insert(ID_vcNA_ + "_new", doc1);

      // test 'insert()'
      log.debug("test insert() failed");
      expectException(DocumentExistsException.class,
              () -> store.insert(ID_vcNA_, doc1));

      // test 'find()'
      log.debug("test find()");
      int docCount = 0;
      try (DocumentStream results = store.find()) {
        for (Document document : results) {
          ++docCount;
          log.debug(document.asJsonString());
        }
      }
      Assert.assertEquals(6, docCount);

      // test 'find(Query)'
      log.debug("test find() with condition");
      docCount = 0;
      Query query1 = conn.newQuery()
              .where(conn.newCondition()
                      .is("stars", QueryCondition.Op.GREATER, 4)
                      .build())
              .build();
      try (DocumentStream results = store.find(query1)) {
        for (Document document : results) {
          ++docCount;
          log.debug(document.asJsonString());
        }
      }
      Assert.assertEquals(1, docCount);

      // test 'findById(_id, projectedFields)'
      log.debug("test findById() with projection");
      Document docWithProjection = store.findById(ID_vcNA_, "name", "city", "categories");
      log.info(docWithProjection.asJsonString());
      // Only the three named fields come back, so the size is 3 even though the full document has
      // 16.
      Assert.assertEquals(3, docWithProjection.size());

      // test 'findById(_id, QueryCondition, projectedFields)'
      log.debug("test findById() with condition");
      QueryCondition condition = conn.newCondition()
              .is("stars", QueryCondition.Op.GREATER_OR_EQUAL, 3.5)
              .build();
      Document doc2 = store.findById(ID_vcNA_, condition, "name", "city", "categories");
      log.info(doc2.asJsonString());
      Assert.assertEquals(3, doc2.size());


      // test 'findById(_id, QueryCondition, projectedFields)' - false condition
      log.debug("test findById() with false condition");
      QueryCondition falseCondition = conn.newCondition()
              .is("stars", QueryCondition.Op.GREATER, 3.5)
              .build();
      // Together with the previous lookup, which matched stars >= 3.5, a null here holds only if
      // this document's stars value is exactly 3.5.
      Document docNull = store.findById(ID_vcNA_, falseCondition, "name", "city", "categories");
      Assert.assertNull(docNull);

      // test 'update()'
      log.debug("test update()");
      DocumentMutation mutation1 = conn.newMutation();
      mutation1.set(NEW_FIELD, 25);
      mutation1.set(NEW_BINARY_FIELD, ByteBuffer.wrap("abc".getBytes()));
      store.update(ID_vcNA_, mutation1);
      Document doc3 = store.findById(ID_vcNA_);
      log.info(doc3.asJsonString());
      Assert.assertNotNull(doc3.getValue(NEW_FIELD));
      // Both fields are new, since doc1 was asserted to lack NEW_FIELD.
      Assert.assertEquals(25, doc3.getInt(NEW_FIELD));

      // test 'increment()'
      log.debug("test increment()");
      // Adds 10 to the stored 25, so the next read expects 35.
      store.increment(ID_vcNA_, NEW_FIELD, 10);
      Document doc4 = store.findById(ID_vcNA_);
      log.info(doc4.asJsonString());
      Assert.assertNotNull(doc4.getValue(NEW_FIELD));
      Assert.assertEquals(35, doc4.getInt(NEW_FIELD));

      // test 'checkAndUpdate()' - negative
      log.debug("test conditional update() - negative");
      DocumentMutation mutation21 = conn.newMutation();
      mutation21.set(NEW_FIELD, 50);
      QueryCondition condition1 = conn.newCondition()
              .is(NEW_FIELD, QueryCondition.Op.EQUAL, 25)
              .build();
      // The condition expects 25 but the field now holds 35, so checkAndMutate returns false and
      // applies nothing, leaving the value at 35.
      Assert.assertFalse(store.checkAndMutate(ID_vcNA_, condition1, mutation21));
      Document doc5 = store.findById(ID_vcNA_);
      log.info(doc5.asJsonString());
      Assert.assertNotNull(doc5.getValue(NEW_FIELD));
      Assert.assertEquals(35, doc5.getInt(NEW_FIELD));

      // test 'checkAndUpdate()' - positive
      log.debug("test conditional update() - positive");
      DocumentMutation mutation31 = conn.newMutation();
      mutation31.set(NEW_FIELD, 50);
      // Reads as NEW_FIELD == 35 AND (stars > 2 OR state == CA) AND type == business; each and()
      // or or() opens a group that a close() ends. The field is 35 and stars is 3.5, so the
      // assertion needs the type part to match as well before the mutation sets 50.
      QueryCondition condition2 = conn.newCondition()
              .and()
              .is(NEW_FIELD, QueryCondition.Op.EQUAL, 35)
              .or()
              .is("stars", QueryCondition.Op.GREATER, 2)
              .is("state", QueryCondition.Op.EQUAL, "CA")
              .close()
              .is("type", QueryCondition.Op.EQUAL, "business")
              .close()
              .build();
      Assert.assertTrue(store.checkAndMutate(ID_vcNA_, condition2, mutation31));
      Document doc6 = store.findById(ID_vcNA_);
      log.info(doc6.asJsonString());
      Assert.assertNotNull(doc6.getValue(NEW_FIELD));
      Assert.assertEquals(50, doc6.getInt(NEW_FIELD));

      // test 'update()' - illegal operation
      log.debug("test illegal update()");
      DocumentMutation mutation41 = conn.newMutation();
      // The test expects the store to reject overwriting the hours map with a scalar.
      mutation41.set(HOURS_MAP_FIELD, "scalar_value");
      expectException(IllegalMutationException.class,
              () -> store.update(ID_vcNA_, mutation41));

      // test 'increment()' - illegal operation
      log.debug("test invalid increment()");
      // Incrementing a field that holds a map rather than a number must fail in the same way.
      expectException(IllegalMutationException.class,
              () -> store.increment(ID_vcNA_, HOURS_MAP_FIELD, 100));

      // test 'delete()'
      log.debug("test delete()");
      store.delete(ID_vcNA_);
      Assert.assertNull(store.findById(ID_vcNA_));
      try (DocumentStream results = store.find()) {
        docCount = 0;
        for (Document document : results) {
          ++docCount;
          log.debug(document.asJsonString());
        }
        // Deleting the known document brings the count from 6 back to 5.
        Assert.assertEquals(5, docCount);
      }
    } finally {
      // Closes the store before dropping it, and the connection last because deleteStore needs it
      // open.
      store.close();
      conn.deleteStore(storeName);
      conn.close();
    }
  }

}
