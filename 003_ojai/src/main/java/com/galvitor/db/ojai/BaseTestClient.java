/*
 * Shared test support that builds an OJAI connection string from a host and port read from system
 * properties or environment variables, loads classpath JSON data, and asserts that a call throws
 * an expected exception type.
 */
package com.galvitor.db.ojai;

import java.io.InputStream;

import org.junit.Assert;

public class BaseTestClient {

  private final static String DEFAULT_HOSTNAME = "localhost";
  private static final String TEST_OJAI_URL_HOST = "TEST_OJAI_URL_HOST";

  protected static final String TEST_OJAI_BASE_CONN_STR;

  static {
    final String hostname  = getString(TEST_OJAI_URL_HOST, DEFAULT_HOSTNAME);
    final long port        = getLong("TEST_OJAI_URL_PORT", 5678);

    // With nothing set, the host is localhost and the port 5678, so the string ends in
    // @localhost:5678; subclasses append query options to it.
    TEST_OJAI_BASE_CONN_STR = new StringBuffer()
            .append("ojai:mapr:thin:")
            .append("@")
            .append(hostname)
            .append(":")
            .append(port)
            .toString();

  }
  protected static String getString(final String propName, final String defaultVal) {
    // A system property wins over an environment variable of the same name, and the default
    // applies only when both are absent.
    String value = System.getProperty(propName, System.getenv(propName));
    return value == null ? defaultVal : value;
  }

  protected static long getLong(final String propName, final long defaultVal) {
    return Long.parseLong(getString(propName, String.valueOf(defaultVal)));
  }

  protected static InputStream getJsonStream(final String resourceName) {
    return BaseTestClient.class.getClassLoader().getResourceAsStream(resourceName);
  }

  protected void expectException(final Class<? extends Throwable> expectedException,
                                 final OperationWithException function) {
    boolean exception = true;
    try {
      function.apply();
      // Reached only when apply returns normally, so the finally block fails the test; a matching
      // exception returns with the flag still true.
      exception = false;
    } catch (Throwable t) {
      if (expectedException.isAssignableFrom(t.getClass())) {
        return;
      }
      t.printStackTrace();
      Assert.fail("An unexpected exception " + t.getClass().getTypeName() + " was thrown.");
    } finally {
      if (!exception) {
        Assert.fail("Expected the test to throw: " + expectedException.getTypeName());
      }
    }
  }

  @FunctionalInterface
  public interface OperationWithException {
    void apply();
  }
}
