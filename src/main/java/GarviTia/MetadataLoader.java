/*
 * Builds ColumnInfo descriptions for requested result columns by matching each request against the
 * columns the connection reports for one table. A single getColumnInfos call fetches the table's
 * columns once through SqlUtils2.getColumns, indexes them in a TableMetadata2, and then resolves
 * each requested entry in order.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.MetaInfo;

import java.sql.Types;
import java.util.List;

/** Loads the metadata of requested result columns from the columns a connection reports for a table. */
class MetadataLoader {
    private final IDataConnection connection;
    /**
     * This schema is passed to every column lookup, together with a null catalog.
     */
    private final String schema;

    /** schema: the schema of the tables, null for the connection's default. */
    public MetadataLoader(IDataConnection connection, String schema) {
        this.connection = connection;
        this.schema = schema;
    }

    /**
     * One column per entry, in the entries' order: the table's column named by the entry's
     * BaseColumnName, else its ColumnName, under the entry's ColumnName. A column the table does
     * not have fails when required, else it is described as VARCHAR(2000).
     */
    public ColumnInfo[] getColumnInfos(String table, List<ColumnEntry> columns, boolean required) throws Exception {
        // The table's columns are fetched once per call and indexed here, so each requested entry
        // costs a lookup and not another trip to the connection.
        TableMetadata2 tableColumns = new TableMetadata2();
        for (ColumnInfo column : SqlUtils2.getColumns(connection, null, schema, table))
            tableColumns.addColumn(column);
        ColumnInfo[] infos = new ColumnInfo[columns.size()];
        for (int i = 0; i < infos.length; i++) {
            String name = columns.get(i).getValue("ColumnName");
            String base = columns.get(i).getValue("BaseColumnName");
            // BaseColumnName wins when it is set; for example, ColumnName "Total" with
            // BaseColumnName "amount" looks up amount and names the result column Total.
            String lookup = base != null ? base : name;
            ColumnInfo found = tableColumns.getColumn(lookup);
            if (found == null) {
                if (required)
                    throw ExceptionFactory.create("ColumnDoesNotExistException", "The column [{0}] does not exist", new Object[] { lookup });
                // An unknown column is described as VARCHAR with precision 2000 under the
                // looked-up name, so the result still has one entry per request.
                found = new ColumnInfo(lookup, Types.VARCHAR, 2000);
            }
            // A missing ColumnName falls back to the matched column's own name.
            String resultName = name != null ? name : found.getColumnName();
            // Position i keeps the result in the order the entries were given, and the table name
            // is passed in both table slots.
            infos[i] = MetaInfo.createFrom(i, table, table, resultName, resultName, found);
        }
        return infos;
    }
}
