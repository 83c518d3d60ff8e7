/*
 * Immutable record of one stored procedure parameter, filled in a single constructor call and read
 * through getters. The values are kept exactly as passed; no range or code check is made.
 */
package cdata.sql;

/**
 * One parameter of a stored procedure. The direction is a java.sql.DatabaseMetaData
 * procedureColumn code; the data type a java.sql.Types code; the ordinal is 1-based.
 */
public class SpParameterInfo {
    private final String catalogName;
    private final String schemaName;
    private final String procedureName;
    private final String parameterName;
    private final int direction;
    private final int dataType;
    private final int size;
    private final int scale;
    private final int ordinal;
    private final boolean nullable;

    /**
     * Ten positional arguments, five of them int in a row (direction, dataType, size, scale,
     * ordinal); swapping two still compiles, so callers must keep this order.
     */
    public SpParameterInfo(String catalogName, String schemaName, String procedureName, String parameterName, int direction,
            int dataType, int size, int scale, int ordinal, boolean nullable) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.procedureName = procedureName;
        this.parameterName = parameterName;
        this.direction = direction;
        this.dataType = dataType;
        this.size = size;
        this.scale = scale;
        this.ordinal = ordinal;
        this.nullable = nullable;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getSchemaName() { return this.schemaName; }

    public String getProcedureName() { return this.procedureName; }

    public String getParameterName() { return this.parameterName; }

    /**
     * Compare against DatabaseMetaData.procedureColumn constants such as procedureColumnIn rather
     * than literal numbers.
     */
    public int getDirection() { return this.direction; }

    public int getDataType() { return this.dataType; }

    public int getSize() { return this.size; }

    public int getScale() { return this.scale; }

    /**
     * Starts at 1 for the first parameter, so use ordinal - 1 when indexing a zero-based list.
     */
    public int getOrdinal() { return this.ordinal; }

    /**
     * The flag is a plain boolean, so DatabaseMetaData's unknown-nullability case cannot be stored
     * here.
     */
    public boolean getIsNullable() { return this.nullable; }
}
