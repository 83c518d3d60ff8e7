/*
 * Immutable description of one result column; ColumnSetupBase.initColumns reads these to fill its
 * metadata arrays.
 */
package GarviTia;

/**
 * One result column as the ODBC driver describes it: its java.sql.Types code, name, the source's
 * type name and size.
 */
class ColumnDescriptor {
  final String name;
  final int sqlType;
  final String typeName;
  final int size;

  ColumnDescriptor(String name, int sqlType, String typeName, int size) {
    this.name = name;
    this.sqlType = sqlType;
    this.typeName = typeName;
    this.size = size;
  }
}
