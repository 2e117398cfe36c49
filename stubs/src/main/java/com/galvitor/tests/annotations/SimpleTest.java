package com.galvitor.tests.annotations;

/** Stand-in: the JUnit category of the tests that need no cluster. */
public interface SimpleTest {
}
