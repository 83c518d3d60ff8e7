/*
 * Immutable description of a column: every field is set by the one protected constructor, which
 * the public constructors and createFrom all route through, filling unspecified parts with
 * defaults. Extra info is the only keyed part. It is read from a flat list into an
 * insertion-ordered map, and extraInfoList turns it back into that list so createFrom can carry it
 * onto a new column. Readers get values by name through getExtraInfo or list the names in
 * insertion order.
 */
package cdata.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of one result or table column. Data types are java.sql.Types codes. Extra info is a
 * set of named text values (SystemDataType, IsPseudoColumn, InternalTableName ...) given as a flat
 * name, value, name, value list; a name given twice keeps the later value.
 */
public class ColumnInfo {
    private final int ordinal;
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String tableAlias;
    private final String columnName;
    private final String columnAlias;
    private final int dataType;
    /**
     * 0 whenever a constructor does not take it.
     */
    private final int binaryDataType;
    private final int columnSize;
    private final int precision;
    private final int scale;
    private final boolean dbGenerated;
    private final boolean ownedByDB;
    private final boolean hidden;
    private final boolean nullable;
    private final boolean readonly;
    private final boolean key;
    private final boolean autoIncrement;
    private final String description;
    private final String reference;
    /**
     * Insertion-ordered, so listExtraInfoNames and extraInfoList return names in the order first
     * given; a later duplicate replaces the value but keeps the first position.
     */
    private final Map<String, String> extraInfo = new LinkedHashMap<String, String>();

    /**
     * Minimal column: name serves as both name and alias, and size as both column size and
     * precision. It is nullable with every other flag false, ordinal and scale 0, and it has no
     * table, description, reference or extra info.
     */
    public ColumnInfo(String name, int dataType, int size) {
        this(0, null, null, null, null, name, name, dataType, 0, size, size, 0, false, false, false, true, false, false, false, null, null, null);
    }

    /**
     * The type name is kept as the SystemDataType extra info.
     */
    public ColumnInfo(String tableName, String tableAlias, String columnName, String columnAlias, int dataType, String typeName) {
        // All sizes, precision and scale are 0 and only nullable is true; List.of would throw on a
        // null element, so a null type name leaves extra info empty instead.
        this(0, null, null, tableName, tableAlias, columnName, columnAlias, dataType, 0, 0, 0, 0, false, false, false, true, false, false, false, null, null,
            typeName == null ? null : List.of("SystemDataType", typeName));
    }

    public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String columnName, int dataType,
            int columnSize, int precision, int scale, boolean dbGenerated, boolean ownedByDB, boolean hidden, boolean nullable,
            boolean readonly, boolean key, boolean autoIncrement, String description, String reference, List extraInfo) {
        // Same as the next constructor with binaryDataType 0.
        this(ordinal, catalogName, schemaName, tableName, columnName, dataType, 0, columnSize, precision, scale, dbGenerated, ownedByDB,
            hidden, nullable, readonly, key, autoIncrement, description, reference, extraInfo);
    }

    public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String columnName, int dataType,
            int binaryDataType, int columnSize, int precision, int scale, boolean dbGenerated, boolean ownedByDB, boolean hidden,
            boolean nullable, boolean readonly, boolean key, boolean autoIncrement, String description, String reference, List extraInfo) {
        // Table and column names double as their aliases here, e.g. table Orders and column Id
        // give aliases Orders and Id.
        this(ordinal, catalogName, schemaName, tableName, tableName, columnName, columnName, dataType, binaryDataType, columnSize, precision,
            scale, dbGenerated, ownedByDB, hidden, nullable, readonly, key, autoIncrement, description, reference, extraInfo);
    }

    /**
     * extraInfo is a flat name/value List, or null.
     */
    protected ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias, String columnName,
            String columnAlias, int dataType, int binaryDataType, int columnSize, int precision, int scale, boolean dbGenerated,
            boolean ownedByDB, boolean hidden, boolean nullable, boolean readonly, boolean key, boolean autoIncrement,
            String description, String reference, Object extraInfo) {
        this.ordinal = ordinal;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
        this.dataType = dataType;
        this.binaryDataType = binaryDataType;
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
        this.dbGenerated = dbGenerated;
        this.ownedByDB = ownedByDB;
        this.hidden = hidden;
        this.nullable = nullable;
        this.readonly = readonly;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.description = description;
        this.reference = reference;
        // Only a List is accepted here; any other non-null type fails the cast with
        // ClassCastException.
        if (extraInfo != null) {
            List<?> list = (List<?>)extraInfo;
            // Pairs are read two at a time, and an odd trailing name without a value is dropped,
            // e.g. [A, 1, B] stores only A=1.
            for (int i = 0; i + 1 < list.size(); i += 2) {
                Object value = list.get(i + 1);
                // Names go through String.valueOf, so a null name becomes the key "null"; null
                // values stay null and others use toString, e.g. Integer 5 becomes "5".
                this.extraInfo.put(String.valueOf(list.get(i)), value == null ? null : value.toString());
            }
        }
    }

    /**
     * A column with the given values that keeps the extra info of base.
     */
    public static ColumnInfo createFrom(ColumnInfo base, int ordinal, String catalogName, String schemaName, String tableName,
            String tableAlias, String columnName, String columnAlias, int dataType, int binaryDataType, int columnSize, int precision,
            int scale, boolean dbGenerated, boolean ownedByDB, boolean hidden, boolean nullable, boolean readonly, boolean key,
            boolean autoIncrement, String description, String reference) {
        // A null base gives no extra info; otherwise the new column builds its own map from base's
        // list, keeping base's name order.
        return new ColumnInfo(ordinal, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType, binaryDataType,
            columnSize, precision, scale, dbGenerated, ownedByDB, hidden, nullable, readonly, key, autoIncrement, description, reference,
            base == null ? null : base.extraInfoList());
    }

    /**
     * The extra info as a flat name/value list.
     */
    protected List<String> extraInfoList() {
        // A fresh list on each call, so callers may change it without touching this column.
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, String> e : this.extraInfo.entrySet()) {
            list.add(e.getKey());
            list.add(e.getValue());
        }
        return list;
    }

    public int getOrdinal() { return this.ordinal; }

    public String getCatalogName() { return this.catalogName; }

    public String getSchemaName() { return this.schemaName; }

    public String getTableName() { return this.tableName; }

    public String getTableAlias() { return this.tableAlias; }

    public String getColumnName() { return this.columnName; }

    public String getColumnAlias() { return this.columnAlias; }

    public int getDataType() { return this.dataType; }

    public int getBinaryDataType() { return this.binaryDataType; }

    public int getColumnSize() { return this.columnSize; }

    public int getPrecision() { return this.precision; }

    public int getScale() { return this.scale; }

    public boolean getIsDbGenerated() { return this.dbGenerated; }

    public boolean getIsOwnedByDB() { return this.ownedByDB; }

    public boolean getIsHidden() { return this.hidden; }

    public boolean getIsNullable() { return this.nullable; }

    public boolean getIsReadonly() { return this.readonly; }

    public boolean getIsKey() { return this.key; }

    public boolean getIsAutoIncrement() { return this.autoIncrement; }

    public String getDescription() { return this.description; }

    public String getReference() { return this.reference; }

    /**
     * Null when the column has no extra info of that name.
     */
    public String getExtraInfo(String name) {
        return this.extraInfo.get(name);
    }

    public Iterable<String> listExtraInfoNames() {
        // A copy of the names in insertion order, so callers cannot change this column's map
        // through it.
        return new ArrayList<String>(this.extraInfo.keySet());
    }
}
