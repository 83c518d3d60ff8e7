/*
 * Resolves column references against the tables of one statement. enterStatement must be called
 * first; it fills the scope with the statement's FROM tables, flattening join chains and nested
 * joins, or with its single target table. visit then reports each ColumnInfo to a ColumnVisitor. A
 * derived table is expanded in a child scope, which finds qualifiers by walking up the parent
 * chain. The mode bit 4 decides whether the connection's data access is asked for the columns of
 * one table or of all tables.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.SqlColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The tables the column references of one statement resolve against; a subquery gets a child
 * scope, which also sees its parents' tables. Visiting a wildcard reports every column of the
 * tables it covers: the select list of a derived table, or the columns the connection reports
 * for a named table. In mode 4 (the source filters metadata queries: SupportMetaQueryFilter) the
 * connection is asked for the columns of the one table; otherwise for those of all tables, and
 * the table's are picked here.
 */
class ScopeContext extends VisitContext {
  private final ConnectionContext2 connection;
  private final ScopeContext parent;
  private final List<SqlTable> tables = new ArrayList<>();
  /**
   * The mode is copied into child scopes so a subquery fetches columns in the same way as its
   * parent.
   */
  private int mode;

  public ScopeContext(ConnectionContext2 connection, ScopeContext parent) {
    this.connection = connection;
    this.parent = parent;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  /** A scope for a subquery, in the same mode. */
  public ScopeContext child() {
    ScopeContext child = new ScopeContext(connection, this);
    child.mode = mode;
    return child;
  }

  /** The scope is that of the subquery. */
  public void enterQuery(SqlQueryStatement query) {
    enterStatement(query);
  }

  /** The scope's tables become the statement's: its FROM tables with their joins, or its target table. */
  public void enterStatement(SqlStatement statement) {
    // Cleared first so that re-entering a scope with another statement does not keep the tables of
    // the previous one.
    tables.clear();
    if (statement instanceof SqlSelectStatement) {
      for (SqlTable table : ((SqlSelectStatement) statement).getTables())
        addJoined(table);
    } else {
      addJoined(statement.getTable());
    }
  }

  private void addJoined(SqlTable table) {
    // Follows each join to the next table of the chain; a nested join is expanded recursively in
    // place, so the list keeps the textual order of the leaf tables.
    for (; table != null; table = table.hasJoin() ? table.getJoin().getTable() : null) {
      if (table.isNestedJoinTable())
        addJoined(table.getNestedJoin());
      else
        tables.add(table);
    }
  }

  /**
   * Reports the columns of the tables the column covers: the table it names, or every table of
   * the scope for an unqualified one. A table whose columns cannot be read goes to visitError,
   * and its error is thrown unless the visitor ignores it.
   */
  public void visit(SqlColumn column, ColumnVisitor visitor) throws Exception {
    // A qualified column covers only its own qualifier, for example o in o.*, while an unqualified
    // one covers every table of this scope but not the parent scopes' tables.
    List<SqlTable> covered = column.getTable() == null ? tables : List.of(column.getTable());
    for (SqlTable table : covered) {
      try {
        // An unqualified column iterates the scope's own tables, so those are used directly; a
        // qualifier must first be resolved to the FROM table it names, which may belong to a
        // parent scope.
        SqlTable from = column.getTable() == null ? table : resolve(table);
        // The qualifier handed to the visitor is a bare copy of the table's catalog, schema, name
        // and alias, without joins or a subquery.
        SqlTable qualifier = new SqlTable(from.getCatalog(), from.getSchema(), from.getName(), from.getAlias());
        for (ColumnInfo info : columnsOf(from))
          visitor.visitColumn(this, qualifier, column, info);
      } catch (SqlException e) {
        // A one-element array serves as an out parameter: the visitor sets ignore[0] to true to
        // skip this table and continue with the rest.
        boolean[] ignore = { false };
        visitor.visitError(this, table, column, e, ignore);
        if (!ignore[0])
          throw e;
      }
    }
  }

  /** The table of this scope or a parent's that the qualifier names by alias (or name, when unaliased). */
  private SqlTable resolve(SqlTable qualifier) throws SqlException {
    // The innermost scope is searched first, so a subquery's table shadows a parent table with the
    // same valid name.
    for (ScopeContext scope = this; scope != null; scope = scope.parent)
      for (SqlTable table : scope.tables)
        if (StringUtils2.namesEqual(qualifier.getValidName(), table.getValidName()))
          return table;
    // Thrown as an SqlException, so visit passes it to visitError like any other failure to read a
    // table's columns.
    throw ExceptionFactory.create("TableNotFoundException", "The table [{0}] is not in the query.", new Object[] { qualifier.getValidName() });
  }

  private List<ColumnInfo> columnsOf(SqlTable table) throws Exception {
    // A table without a query is a named table whose columns come from the connection; any other
    // table is a derived table.
    if (table.getQuery() == null) {
      IDataAccess access = connection.getDataAccess();
      // With bit 4 set, for example mode 4 or 5, only this table's columns are requested;
      // otherwise the request names no table, and fromColumns selects the ones that belong to this
      // table by name.
      ColumnInfo[] reported = (mode & 4) != 0
          ? access.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null)
          : access.getColumns(table.getCatalog(), table.getSchema(), null, null);
      return TableMetadata2.fromColumns(reported, table.getName(), true, true);
    }
    // A derived table has the columns of its select list, its wildcards expanded in its own scope.
    ScopeContext inner = child();
    inner.enterQuery(table.getQuery());
    List<ColumnInfo> columns = new ArrayList<>();
    ColumnVisitor collect = new ColumnVisitor() {
      public void visitColumn(VisitContext ctx, SqlTable t, SqlColumn c, ColumnInfo info) {
        columns.add(info);
      }

      // Leaves ignore[0] false, so an error while expanding a wildcard inside the derived table is
      // rethrown by inner.visit and propagates out of this method.
      public void visitError(VisitContext ctx, SqlTable t, SqlColumn c, SqlException error, boolean[] ignore) {
      }
    };
    for (SqlColumn column : table.getQuery().getColumns()) {
      if (column instanceof SqlWildcardColumn)
        inner.visit(column, collect);
      else
        columns.add(new ColumnInfo(column.hasAlias() ? column.getAlias() : column.getColumnName(), Types.VARCHAR, 0));
    }
    return columns;
  }
}
