/*
 * Starts one GatewayServer on port 5678 for the whole suite, runs TestClientOperations and then
 * NotReached against it, and stops it afterwards. The setup order matters. keytool must write the
 * key pair first, the trust store properties must point at it before any TLS connection, and the
 * users file must exist before the server is started with it.
 */
package com.galvitor.db.ojai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvitor.data.db.server.GatewayServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;
import org.ojai.store.exceptions.ConnectionException;
import org.ojai.store.exceptions.StoreNotFoundException;

/**
 * Runs TestClientOperations against the gateway stand-in on localhost:5678, which carries TLS and
 * plain text on the one port with a key store made here and trusted by this JVM; then what those
 * operations do not reach.
 */
@RunWith(Suite.class)
@SuiteClasses({TestClientOperations.class, ThinDriverTest.NotReached.class})
public class ThinDriverTest {

  private static final String PASSWORD = "gateway";

  private static GatewayServer gateway;

  @BeforeClass
  public static void startGateway() throws Exception {
    // The folder lives under the directory named by the system property galvitor.root. Without
    // that property, Paths.get fails with a NullPointerException.
    Path dir = Files.createDirectories(Paths.get(System.getProperty("galvitor.root"), "gateway"));
    Path keyStore = dir.resolve("gateway.p12");
    // The old key store is removed first because keytool -genkeypair refuses an alias that already
    // exists in the store.
    Files.deleteIfExists(keyStore);
    Process keytool = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD)
        .inheritIO().start();
    // Exit status 0 means the key pair was written; anything else stops the suite before the
    // server starts.
    assertEquals(0, keytool.waitFor());
    // The same PKCS12 file is the server's key store and this JVM's trust store. The self-signed
    // certificate, with CN and subject alternative name localhost, therefore passes the client's
    // hostname check.
    System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    // One user per line, in user:password form.
    Path users = Files.write(dir.resolve("users"), List.of("mapr:mapr", "root:mapr"));
    gateway = GatewayServer.start(users, 5678, keyStore, PASSWORD);
  }

  @AfterClass
  public static void stopGateway() throws Exception {
    gateway.stop();
  }

  /** A query with projection, order and limit; a missing store; a wrong password. */
  public static class NotReached extends BaseTestClient {

    @Test
    public void projectedQueryMissingStoreAndWrongPassword() {
      String storeName = "/tmp/ThinDriverTest_store";
      // A plain-text connection as root. The store is deleted first so that a leftover from an
      // earlier run cannot make createStore fail.
      Connection conn = DriverManager.getConnection(TEST_OJAI_BASE_CONN_STR
          + "?ssl=false;user=root;password=mapr");
      conn.deleteStore(storeName);
      DocumentStore store = conn.createStore(storeName);
      for (int n = 1; n <= 3; n++) {
        store.insert("id" + n, conn.newDocument().set("n", n).set("s", "x"));
      }
      // Of n = 1, 2, 3, the condition keeps 2 and 3, the descending order puts 3 first and limit 1
      // keeps only it. The projection drops s while _id stays, which gives {"_id":"id3","n":3}.
      Query query = conn.newQuery().select("n")
          .where(conn.newCondition().is("n", QueryCondition.Op.GREATER, 1).build())
          .orderBy("n", SortOrder.DESC).limit(1).build();
      List<String> found = new ArrayList<>();
      try (DocumentStream results = store.find(query)) {
        for (Document doc : results) {
          found.add(doc.asJsonString());
        }
      }
      assertEquals(List.of("{\"_id\":\"id3\",\"n\":3}"), found);

      conn.deleteStore(storeName);
      // After the delete, both opening the store again and writing through the old handle must
      // raise StoreNotFoundException.
      expectException(StoreNotFoundException.class, () -> conn.getStore(storeName));
      expectException(StoreNotFoundException.class,
          () -> store.insert("id4", conn.newDocument().set("n", 4)));
      conn.close();

      try {
        // This TLS connection relies on the trust store set at start. The wrong password must end
        // in a ConnectionException with exactly this message.
        DriverManager.getConnection(TEST_OJAI_BASE_CONN_STR + "?ssl=true;user=mapr;password=wrong");
        fail("A wrong password must not connect");
      } catch (ConnectionException e) {
        assertEquals("Authentication failed!", e.getMessage());
      }
    }
  }
}
