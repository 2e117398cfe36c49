package com.galvitor.tests.annotations;

/** Stand-in: the JUnit category of the tests that run tools end to end on a cluster. */
public interface IntegrationTest {
}
