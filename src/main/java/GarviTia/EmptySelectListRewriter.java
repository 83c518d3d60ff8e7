package GarviTia;

import cdata.sql.OperationRank;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlTable;

import java.util.HashSet;
import java.util.List;

class EmptySelectListRewriter extends SqlQueryRewriter {

  public EmptySelectListRewriter(QueryRewriter2 strategy) {
    super(strategy);
  }

  static private SqlTable findSourceTable(SqlTable t0) {
    SqlTable result = null;

    if (t0 != null && !t0.isFunctionValueTable() && !t0.isPseudoTable()) {
      if (t0.isSourceTable()) {
        result = t0;
      }
      else if (t0.hasJoin()) {
        if (t0.isNestedQueryTable()) {
           result = findSourceTable(t0.getJoin().getTable());
        }
        else {
          result = t0;
        }
      }

      if (result == null && t0.isNestedJoinTable()) {
        result = findSourceTable(t0.getNestedJoin());
      }
    }
    return result;
  }

  static private SqlTable findSourceTableInList(SqlCollection<SqlTable> theTables) {
    if (theTables == null) {
      return null;
    }

    for (SqlTable t0 : theTables) {
      SqlTable result = findSourceTable(t0);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  @Override
  protected SqlQueryStatement rewriteQuery(QueryRewriter2 strategy, ExecStatement execStatement) throws Exception {
    List selectList = strategy.getSelectList(OperationRank.NoTableSelectListItem);
    if (selectList == null || selectList.size() == 0) {
      return null;
    }

    if (strategy.getQuery() instanceof SqlSelectUnionStatement) {
      // Union queries are left to full processing
      return null;
    }

    ColumnMap theMap = buildColumnMap(strategy, selectList);
    SqlCollection origColumns = strategy.getQuery().getColumns();

    // Move the query itself to a derived table:
    // Select <*> from (Select <orig columns resolved>) as a
    // Columns that are not resolved are copied into the derived table as they are.
    SqlSelectStatement orig = (SqlSelectStatement) strategy.getQuery().clone();
    SqlCollection columns = new SqlCollection();
    SqlCollection specialColumns = new SqlCollection(); // Resolved columns that differ from the original column
    for (SqlColumn col1 : (SqlCollection<SqlColumn>) origColumns) {
      SqlCollection resolved = theMap.lookup(col1);
      if (resolved == null) {
        // A column not resolved to the derived table is kept as a copy.
        columns.add((SqlColumn) col1.clone());
      } else {
        for (SqlColumn col2 : (SqlCollection<SqlColumn>) resolved) {
          if (col1 != col2) {
            specialColumns.add(col2);
          }
          columns.add(col2);
        }
      }
    }

    boolean doPassThrough = false;
    if (columns.size() == 0) {
      // No column is left for the nested query.
      doPassThrough = true;
    }

    // Create derived table using all the columns from the original query:
    DerivedSelect nestedSelect = new DerivedSelect(orig, true, DerivedSelect.ExecutionMode.Full);
    nestedSelect.setColumns(columns);

    // Create a wrapper query over the derived table previously created.
    SqlSelectStatement wrapperSelect = wrapSelect(nestedSelect, createAlias(""), null);

    // On the wrapper query, build the select list as specified by the
    // select list strategy we are applying.
    SqlCollection wrapperColumns = wrapperSelect.getColumns();

    if (doPassThrough) {
      if (ExecModel.tracing) {
        ExecModel.traceMessage("\n[!!!] Mocking with nested query having an empty SELECT list.");
      }

      // Empty what we just built.
      wrapperColumns.clear();

      // Expand the empty select list with the default columns of the first source table.
      SqlTable t0 = findSourceTableInList(nestedSelect.getTables());
      if (t0 != null) {
        SqlCollection defaultColumns = QueryResolver.buildDefaultColumns(strategy.getContext(), t0);
        columns.addAll(defaultColumns);
        if (ExecModel.tracing && defaultColumns != null && defaultColumns.size() > 0) {
          SqlBuilder bldr = SqlBuilder.createBuilder();
          StringBuilder msgBuf = new StringBuilder("[!!!] Empty SELECT list is expanded implicitly with:\"\n");
          for (SqlColumn c0 : (SqlCollection<SqlColumn>) defaultColumns) {
            msgBuf.append("\t\tSqlColumn: ").append(bldr.buildExpr(c0));
            msgBuf.append("\n");
          }
          ExecModel.traceMessage(msgBuf.toString());
        }
      }
    }

    HashSet seen = new HashSet();
    for (Object item : selectList) {
      // Select list can be any mix of expressions and columns; only columns are added here.
      if (item instanceof SqlColumn) {
        SqlColumn column = (SqlColumn) item;
        if (!seen.contains(column)) {
          wrapperColumns.add(column);
          seen.add(column);
        }
      }
    }

    // Wrap the result once more and pass along the columns that were replaced.
    DerivedSelect result = new DerivedSelect(wrapperSelect, false, DerivedSelect.ExecutionMode.None);
    result.getSpecialColumns().addAll(specialColumns);

    return result;
  }

  private ColumnMap buildColumnMap(QueryRewriter2 strategy, List<Object> origSelectList) throws Exception {
    // Maps each column of the original select to the select list items built from it.
    SqlCollection origSelectColumns = strategy.getQuery().getColumns();
    ColumnMap theMap = new ColumnMap();
    for (SqlColumn column : (SqlCollection<SqlColumn>) origSelectColumns) {
      SqlCollection items = new SqlCollection();
      collectSelectItems(column, origSelectList, items, strategy, true);
      theMap.add(column, items);
    }
    return theMap;
  }
}
