/*
 * Builds per-column result metadata from an array of column descriptors and fills parallel arrays
 * indexed by column position. Only the SQL type, name, type name and size come from each
 * descriptor. The driver type is mapped from the SQL type, and every other attribute is set to an
 * empty string, false or zero.
 */
package GarviTia;

import java.sql.SQLException;

class ColumnSetup extends ColumnSetupBase {
   /**
    * The base receives null for all three arguments; the columns arrive later through initColumns.
    */
   public ColumnSetup() throws SQLException {
      super(null, null, null);
   }

   @Override
   void initColumns(ColumnDescriptor[] descriptors) throws SQLException {
      // The initialized flag makes this run once, so later calls keep the arrays from the first
      // call even when given different descriptors.
      if (!this.initialized) {
         // A null array is treated like an empty one, which gives zero-length arrays and no loop
         // iterations.
         this.columnCount = descriptors == null ? 0 : descriptors.length;
         this.sqlTypes = new int[this.columnCount];
         this.driverTypes = new int[this.columnCount];
         this.columnNames = new String[this.columnCount];
         this.tableNames = new String[this.columnCount];
         this.autoIncrement = new boolean[this.columnCount];
         this.schemaNames = new String[this.columnCount];
         this.typeNames = new String[this.columnCount];
         this.columnSizes = new int[this.columnCount];
         this.precisions = new int[this.columnCount];
         this.scales = new int[this.columnCount];
         this.nullabilities = new int[this.columnCount];
         this.catalogNames = new String[this.columnCount];
         this.caseSensitive = new boolean[this.columnCount];
         this.classNames = new String[this.columnCount];
         this.readOnly = new boolean[this.columnCount];
         this.currency = new boolean[this.columnCount];
         this.displaySizes = new int[this.columnCount];

         for (int i = 0; i < this.columnCount; i++) {
            int column = i;
            ColumnDescriptor descriptor = descriptors[i];
            // The driver type is derived from the descriptor's SQL type using the base class's
            // type context, and the raw SQL type is still stored next to it.
            short driverType = DriverLogger.mapType(descriptor.sqlType, 0, this.getTypeContext());
            this.sqlTypes[column] = descriptor.sqlType;
            this.driverTypes[column] = driverType;
            this.columnNames[column] = descriptor.name;
            this.tableNames[column] = "";
            this.autoIncrement[column] = false;
            this.schemaNames[column] = "";
            this.typeNames[column] = descriptor.typeName;
            this.columnSizes[column] = descriptor.size;
            this.precisions[column] = 0;
            this.scales[column] = 0;
            this.nullabilities[column] = 0;
            this.catalogNames[column] = "";
            this.caseSensitive[column] = false;
            this.classNames[column] = "";
            this.readOnly[column] = false;
            this.currency[column] = false;
            this.displaySizes[column] = 0;
         }

         // The flag is set only after every array is filled, so an exception inside the loop
         // leaves it false and a later call rebuilds everything.
         this.initialized = true;
      }
   }
}
