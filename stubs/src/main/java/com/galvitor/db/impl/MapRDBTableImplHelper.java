package com.galvitor.db.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ojai.FieldPath;

/** Stand-in: helpers of the table implementation. */
public final class MapRDBTableImplHelper {

  private MapRDBTableImplHelper() {
  }

  /**
   * The projected fields by column family: each field goes to the family with the longest path
   * that holds it, as a path relative to the family (an empty list: the whole family). Unless
   * excludeEmbedded, the families embedded below a field are projected whole too.
   */
  public static Map<Integer, List<String>> getMultipleCFQualifiers(Map<FieldPath, Integer> families,
      boolean excludeEmbedded, String[] fields) {
    Map<Integer, List<String>> projection = new HashMap<>();
    for (String field : fields) {
      List<Object> path = FieldPath.parseFrom(field.trim()).getSegments();
      FieldPath holder = null;
      for (FieldPath family : families.keySet()) {
        List<Object> f = family.getSegments();
        if (f.size() <= path.size() && path.subList(0, f.size()).equals(f)
            && (holder == null || f.size() > holder.getSegments().size())) {
          holder = family;
        }
        if (!excludeEmbedded && f.size() > path.size() && f.subList(0, path.size()).equals(path)) {
          projection.put(families.get(family), new ArrayList<>());
        }
      }
      List<String> qualifiers = projection.computeIfAbsent(families.get(holder), id -> new ArrayList<>());
      int depth = holder.getSegments().size();
      if (depth < path.size()) {
        qualifiers.add(FieldPath.parseFrom(field.trim()).asPathString()
            .substring(holder.asPathString().length() + (depth == 0 ? 0 : 1)));
      }
    }
    return projection;
  }
}
