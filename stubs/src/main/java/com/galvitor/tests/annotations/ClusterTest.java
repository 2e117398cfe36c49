package com.galvitor.tests.annotations;

/** Stand-in: the JUnit category of the tests that need a cluster (here the stand-in host). */
public interface ClusterTest {
}
