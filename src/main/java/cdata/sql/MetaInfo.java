/*
 * ColumnInfo subclass the engine creates for the columns it produces itself. The full constructor
 * forwards every field to ColumnInfo, and createFrom rebuilds a description under a new position
 * and new names. InfoUtilities uses createFrom to turn any column into a MetaInfo.
 */
package cdata.sql;

/**
 * A column description built by the engine itself (result columns, computed columns, aliases)
 * rather than read from a source's catalog.
 */
public class MetaInfo extends ColumnInfo {

    /**
     * extraInfo is a flat name/value List, or null.
     */
    public MetaInfo(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias, String columnName,
            String columnAlias, int dataType, int binaryDataType, int columnSize, int precision, int scale, boolean dbGenerated,
            boolean ownedByDB, boolean hidden, boolean nullable, boolean readonly, boolean key, boolean autoIncrement,
            String description, String reference, Object extraInfo) {
        // Adds no state of its own; every argument goes to ColumnInfo in the same order.
        super(ordinal, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType, binaryDataType, columnSize,
            precision, scale, dbGenerated, ownedByDB, hidden, nullable, readonly, key, autoIncrement, description, reference, extraInfo);
    }

    /**
     * A copy of base at another position, under other table and column names.
     */
    public static MetaInfo createFrom(int ordinal, String tableName, String tableAlias, String columnName, String columnAlias, ColumnInfo base) {
        // Catalog, schema, types, size, precision, scale, flags, description, reference and extra
        // info come from base; ordinal, table, column and aliases come from the arguments. For
        // example, moving column A of table T to position 2 under alias X gives ordinal 2 and
        // alias X with A's type.
        return new MetaInfo(ordinal, base.getCatalogName(), base.getSchemaName(), tableName, tableAlias, columnName, columnAlias,
            base.getDataType(), base.getBinaryDataType(), base.getColumnSize(), base.getPrecision(), base.getScale(),
            base.getIsDbGenerated(), base.getIsOwnedByDB(), base.getIsHidden(), base.getIsNullable(), base.getIsReadonly(),
            base.getIsKey(), base.getIsAutoIncrement(), base.getDescription(), base.getReference(), base.extraInfoList());
    }
}
