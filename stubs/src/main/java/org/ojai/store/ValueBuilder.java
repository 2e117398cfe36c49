package org.ojai.store;

/** Stand-in of the OJAI API: builds values (named as a type only). */
public interface ValueBuilder {
}
