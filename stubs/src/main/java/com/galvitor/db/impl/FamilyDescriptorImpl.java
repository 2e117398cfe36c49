package com.galvitor.db.impl;

import com.galvitor.db.FamilyDescriptor;

import java.util.Objects;

import org.ojai.FieldPath;

/** Stand-in: a column family of a table, with the id the table gives it. */
public class FamilyDescriptorImpl implements FamilyDescriptor {

  private final Integer id;
  private String name;
  private FieldPath path;

  FamilyDescriptorImpl(Integer id, String name, FieldPath path) {
    this.id = id;
    this.name = name;
    this.path = path;
  }

  /** The family's id in its table; null before the table is created. */
  public Integer getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public FieldPath getJsonFieldPath() {
    return path;
  }

  @Override
  public FamilyDescriptorImpl setName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public FamilyDescriptorImpl setJsonFieldPath(FieldPath path) {
    this.path = path;
    return this;
  }

  /** Has no effect: the stand-in stores no family compressed. */
  @Override
  public FamilyDescriptorImpl setCompression(Compression compression) {
    return this;
  }

  /** Families are equal when their names and paths are. */
  @Override
  public boolean equals(Object o) {
    return o instanceof FamilyDescriptorImpl && ((FamilyDescriptorImpl) o).name.equals(name)
        && ((FamilyDescriptorImpl) o).path.equals(path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, path);
  }

  @Override
  public String toString() {
    return name + ":" + path.asPathString();
  }
}
