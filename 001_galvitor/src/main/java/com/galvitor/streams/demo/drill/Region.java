/*
 * Names a region and keeps the cities added to it; getCities returns the class's own mutable list,
 * so callers that change it change the region.
 */
package com.galvitor.streams.demo.drill;

import java.util.ArrayList;
import java.util.List;

public class Region {
  private List<String> cities;
  private String name;

  public Region(String n) {
    name = n;
    cities = new ArrayList<String>();
  }

  public void addCity(String n) {
    cities.add(n);
  }

  public String getName() {
    return name;
  }

  public List<String> getCities() {
    return cities;
  }
}
