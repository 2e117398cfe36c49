/*
 * An immutable key for open tables, built through KeyBuilder. Equality and the hash use both the
 * path and the index name, so a table and each of its indexes are distinct keys.
 */
package com.galvitor.db.shell.ops;

import java.util.Objects;

import org.apache.hadoop.fs.Path;

/** The key of an open table: its absolute path, and the index name for an index (else null). */
public final class TableLookupKey {

  private final Path path;
  private final String indexName;

  private TableLookupKey(Path path, String indexName) {
    this.path = path;
    this.indexName = indexName;
  }

  public Path getPath() {
    return path;
  }

  public String getIndexName() {
    return indexName;
  }

  @Override
  public boolean equals(Object o) {
    // path.equals needs a non-null path. The index name may be null on either side, and
    // Objects.equals treats two nulls as equal.
    return o instanceof TableLookupKey && ((TableLookupKey) o).path.equals(path)
        && Objects.equals(((TableLookupKey) o).indexName, indexName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, indexName);
  }

  public static class KeyBuilder {
    private Path path;
    private String indexName;

    public KeyBuilder setPath(Path path) {
      this.path = path;
      return this;
    }

    public KeyBuilder setIndexName(String indexName) {
      this.indexName = indexName;
      return this;
    }

    /**
     * The builder can be reused, and each build takes the values set so far.
     */
    public TableLookupKey build() {
      return new TableLookupKey(path, indexName);
    }
  }
}
