/*
 * Supplies the parsed SELECTs pushed for a table, and says whether their rows take the engine's
 * own reading path.
 */
package GarviTia;

import cdata.sql.SqlParser;

/**
 * The SELECTs the engine pushes to a source for one FROM table: one, or several slices whose rows
 * together are the table's.
 */
public interface QueryExtractor {
  SqlParser[] getParsers();

  /** Whether the rows must be read through the engine's own chain rather than the source's. */
  default boolean isStreamed() {
    return false;
  }
}
