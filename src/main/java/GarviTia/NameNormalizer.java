/*
 * Rewrites the table names of a statement using a TableNameRewriter in the given mode.
 */
package GarviTia;

import cdata.sql.SqlStatement;

/**
 * Writes the table names of a statement as the source takes them, by a TableNameRewriter mode:
 * MODE_STRIP_ALL drops catalogs and schemas, MODE_STRIP_CATALOG drops catalogs, MODE_DEFAULT
 * keeps the names.
 */
public final class NameNormalizer {
  private final int mode;

  public NameNormalizer(int namingOptions) {
    this.mode = namingOptions;
  }

  public void normalize(SqlStatement statement) throws Exception {
    // MODE_DEFAULT skips the rewriter entirely, so the statement is left untouched.
    if (mode != TableNameRewriter.MODE_DEFAULT)
      new TableNameRewriter(null, mode).rewrite(statement, null);
  }
}
