package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

/** Told of each column a scope visit reaches, and of the tables whose columns it could not read. */
interface ColumnVisitor {
    /** A column of the table (as a column qualifier), reached from the visited column. */
    void visitColumn(VisitContext ctx, SqlTable table, SqlColumn column, ColumnInfo info) throws Exception;

    /** The columns of the table could not be read; setting ignore[0] goes on without them. */
    void visitError(VisitContext ctx, SqlTable table, SqlColumn column, SqlException error, boolean[] ignore) throws Exception;
}
