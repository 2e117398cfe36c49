package org.ojai;

import org.ojai.json.JsonOptions;

/** Stand-in of the OJAI API: an object that prints itself as JSON. */
public interface JsonString {

  String asJsonString();

  String asJsonString(JsonOptions options);
}
