/*
 * Two-valued marker that tells real table columns apart from pseudo-columns.
 */
package GarviTia;

/**
 * What a column of a FROM table is to its source: a column of the table's rows, or a
 * pseudo-column the source takes as an input (its metadata says IsPseudoColumn).
 */
public enum ColumnFlag {
  REGULAR,
  PSEUDO
}
