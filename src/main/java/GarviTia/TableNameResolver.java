/*
 * Parses a table reference from a SQL tokenizer into a qualified name.
 */
package GarviTia;

import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;

final class TableNameResolver {
   private final SqlTokenizer tokenizer;
   private QualifiedName qualifiedName;

   public TableNameResolver(SqlTokenizer tokenizer) {
      this.tokenizer = tokenizer;
   }

   public void resolveTable() throws Exception {
      SqlTable table = ExpressionUtils.parseTable(this.tokenizer);
      // Without a schema the table name becomes the first part and "*" the second: Orders gives
      // (Orders, *), while dbo.Orders gives (dbo, Orders).
      if (table.getSchema() == null) {
         this.qualifiedName = new QualifiedName(table.getName(), "*");
      } else {
         this.qualifiedName = new QualifiedName(table.getSchema(), table.getName());
      }
   }

   /**
    * Returns null until resolveTable has run.
    */
   public QualifiedName getQualifiedName() {
      return this.qualifiedName;
   }
}
