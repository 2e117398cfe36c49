package com.galvitor.tests;

/** Stand-in: the base of the platform's cluster test suites. */
public class BaseTest {
}
