/*
 * Carries result columns and their listener-renamed counterparts, both public fields that start
 * out null.
 */
package cdata.sql;

/** The result columns as described (Columns) and as the listener renames them (TransformedColumns). */
public class TransformEventArgs {
    public ColumnInfo[] Columns;
    public ColumnInfo[] TransformedColumns;
}
