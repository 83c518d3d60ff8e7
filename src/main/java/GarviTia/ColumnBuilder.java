/*
 * Rebuilds a column expression from an existing one, swapping in a new table or alias set through
 * chained setters, and returns either a new column or the original object. The setters can be
 * called in any order before build. The type of the stored expression decides which settings build
 * uses.
 */
package GarviTia;

import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

class ColumnBuilder {
  /**
   * Null means no alias was set, and build then keeps or strips the original alias depending on
   * the expression type.
   */
  private String alias;
  private boolean aliasFlag;
  private SqlExpression expression;
  private SqlTable table;
  
  public ColumnBuilder() {
    this.alias = null;
    this.aliasFlag = false;
    this.expression = null;
    this.table = null;
  }
  
  /**
   * This form always sets the flag to true; the two-argument form passes any flag value through to
   * the built column.
   */
  public ColumnBuilder setAlias(final String alias) {
    this.alias = alias;
    this.aliasFlag = true;
    return this;
  }
  
  public ColumnBuilder setAlias(final String alias, final boolean aliasFlag) {
    this.alias = alias;
    this.aliasFlag = aliasFlag;
    return this;
  }
  
  public ColumnBuilder setExpression(final SqlExpression expression) {
    this.expression = expression;
    return this;
  }
  
  public ColumnBuilder setTable(final SqlTable table) {
    this.table = table;
    return this;
  }
  
  /**
   * Formula columns ignore the table setting, wildcard columns ignore the alias, constant columns
   * ignore the table, and any other expression type comes back unchanged.
   */
  public SqlExpression build() {
    if (this.expression instanceof SqlFormulaColumn) {
      if (this.alias != null) {
        return new SqlFormulaColumn(((SqlFormulaColumn)this.expression).getColumnName(), this.alias, ((SqlFormulaColumn)this.expression).getParameters(), this.aliasFlag, ((SqlFormulaColumn)this.expression).getOverClause());
      }
      // With no new alias, an unaliased formula is returned as is, while an aliased one is rebuilt
      // without its alias, so the result never keeps the old alias.
      if (!((SqlFormulaColumn)this.expression).hasAlias()) {
        return this.expression;
      }
      return new SqlFormulaColumn(((SqlFormulaColumn)this.expression).getColumnName(), ((SqlFormulaColumn)this.expression).getParameters(), ((SqlFormulaColumn)this.expression).getOverClause());
    }
    else if (this.expression instanceof SqlWildcardColumn) {
      return new SqlWildcardColumn((this.table != null) ? this.table : ((SqlWildcardColumn)this.expression).getTable());
    }
    else if (this.expression instanceof SqlGeneralColumn) {
      if (this.alias == null) {
        // The builder's table is used when set; otherwise the column keeps its own table.
        return new SqlGeneralColumn((this.table != null) ? this.table : ((SqlGeneralColumn)this.expression).getTable(), ((SqlGeneralColumn)this.expression).getColumnName());
      }
      return new SqlGeneralColumn((this.table != null) ? this.table : ((SqlGeneralColumn)this.expression).getTable(), ((SqlGeneralColumn)this.expression).getColumnName(), this.alias, null, this.aliasFlag);
    }
    else {
      if (this.expression instanceof SqlConstantColumn) {
        // The constant is always rebuilt with the builder's alias, even when that alias is null.
        return new SqlConstantColumn(this.alias, (SqlValueExpression)((SqlConstantColumn)this.expression).getExpr());
      }
      return this.expression;
    }
  }
}
