/*
 * Converts column metadata into a SqlColumnDefinition for DDL and copies the key and nullability
 * flags.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumnDefinition;
import java.sql.Types;

/**
 * The DDL definition of a column: named by its alias, typed by the name of its java.sql.Types
 * code, sized for text and binary types, with precision and scale for decimals.
 */
public class ColumnDefinitionFactory {
  public static SqlColumnDefinition create(ColumnInfo column) {
    SqlColumnDefinition d = new SqlColumnDefinition();
    // The alias is used when it is non-empty; otherwise the underlying column name is used.
    d.ColumnName = StringUtils2.isNullOrEmpty(column.getColumnAlias()) ? column.getColumnName() : column.getColumnAlias();
    d.DataType = ConnectionContext.getTypeName(column.getDataType());
    switch (column.getDataType()) {
      case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.BINARY: case Types.VARBINARY:
        // A size of zero or less leaves ColumnSize unset.
        if (column.getColumnSize() > 0)
          d.ColumnSize = String.valueOf(column.getColumnSize());
        break;
      case Types.DECIMAL: case Types.NUMERIC:
        if (column.getPrecision() > 0) {
          d.ColumnSize = String.valueOf(column.getPrecision());
          // A negative scale is clamped to 0; for example precision 10 and scale -2 give size 10
          // and scale 0.
          d.Scale = String.valueOf(Math.max(column.getScale(), 0));
        }
        break;
    }
    d.IsKey = column.getIsKey();
    d.IsNullable = column.getIsNullable();
    return d;
  }
}
