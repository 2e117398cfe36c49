package org.ojai;

/** Stand-in of the OJAI API: builds a document piece by piece (named as a type only). */
public interface DocumentBuilder {
}
