/*
 * Abstract hook that maps one general column reference to its replacement column.
 */
package GarviTia;

import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;

/** Maps a column reference to the column that replaces it. */
abstract class ColumnRewriter {
    protected abstract SqlColumn rewriteColumn(SqlGeneralColumn column) throws Exception;
}
