/*
 * Walks a parsed SQL statement tree and lets subclasses rewrite parts of it by overriding the
 * public and protected modify hooks, whose defaults only recurse. A hook returns its input when
 * nothing beneath it changed. Parents compare results by reference, then either build a
 * replacement node or call a setter on the owning statement. Nested queries are changed in place
 * and report changes only through the boolean returned by modifyStatement. That method saves the
 * outer statement and clause on statusStack and restores them afterwards, so hooks always see the
 * statement and clause currently being visited.
 */
package cdata.sql;

import GarviTia.Messages;

import java.util.Stack;

/**
 * Overrides may replace a node by returning a new object, or drop it by returning null where the
 * caller handles null (collections and conditions).
 */
public abstract class SqlModifier {
    /**
     * Names the part of the current statement being visited; each traversal step sets it just
     * before calling hooks. It is NONE until the first statement is visited.
     */
    public CLAUSE_TYPE clause;
    /**
     * The statement whose parts are being visited; it stays null until modifyStatement runs and is
     * switched back to the outer statement when a nested one finishes.
     */
    public SqlStatement statement;
    /**
     * Holds one saved statement and clause pair per modifyStatement call still in progress, so its
     * depth equals the current nesting depth.
     */
    public Stack<SqlModifierStatus> statusStack;

    public SqlModifier() {
        clause = CLAUSE_TYPE.NONE;
        statusStack = new Stack<SqlModifierStatus>();
    }

    /**
     * Returns true when any part of the parser's statement was replaced or changed in place.
     */
    public boolean modify(SqlParser parser) throws Exception {
        return modifyStatement(parser.getStatement());
    }

    /**
     * Reached through modifyCollection for CREATE and ALTER TABLE column definitions; an override
     * returning null drops the definition from the rebuilt collection.
     */
    public SqlColumnDefinition modifyColumnDefinition(SqlColumnDefinition colDef) throws Exception {
        return colDef;
    }

    protected SqlCommonTableExpression modifyCommonTableExpression(SqlCommonTableExpression expr) throws Exception {
        // The query is changed in place and its result ignored, so the same expression comes back
        // and a WITH list is never rebuilt because of it.
        modifyStatement(expr.getQuery());
        return expr;
    }

    /**
     * The branch order decides the path: formula columns first, then any other column with a value
     * expression, and only then operation columns.
     */
    public SqlColumn modifyColumn(SqlColumn col) throws Exception {
        if (col instanceof SqlFormulaColumn) {
            SqlFormulaColumn formulaCol = (SqlFormulaColumn) col;
            SqlCollection<SqlExpression> params = formulaCol.getParameters();
            SqlCollection<SqlExpression> newList = new SqlCollection();
            boolean modified = false;
            // The new list is always filled but used only if at least one parameter came back as a
            // different reference.
            for (SqlExpression param : params) {
                SqlExpression newParam = modifyExpression(param);
                if (newParam != param) {
                    modified = true;
                }
                newList.add(newParam);
            }
            if (modified) {
                // The rebuilt column keeps the original name, alias, alias flag and OVER clause;
                // only the parameters differ.
                return new SqlFormulaColumn(formulaCol.getColumnName(), formulaCol.getAlias(), newList, formulaCol.hasAlias(), formulaCol.getOverClause());
            }
        } else if (col.getValueExpr() != null) {
            SqlExpression valueExpr = col.getValueExpr();
            SqlExpression newValueExpr = modifyExpression(valueExpr);
            if (valueExpr != newValueExpr) {
                // The replacement is always a SqlGeneralColumn with just the name and new
                // expression, whatever subclass the original column was.
                return new SqlGeneralColumn(col.getColumnName(), newValueExpr);
            }
        } else if (col instanceof SqlOperationColumn) {
            SqlOperationColumn opCol = (SqlOperationColumn) col;
            SqlExpression opExpr = opCol.getExpr();
            SqlExpression newOpExpr = modifyExpression(opExpr);
            if (opExpr != newOpExpr) {
                if (opCol.hasAlias()) {
                    // An override must return a SqlOperationExpression for this expression, or
                    // this cast throws; the alias is kept only when the original had one.
                    return new SqlOperationColumn(opCol.getAlias(), (SqlOperationExpression) newOpExpr);
                }
                return new SqlOperationColumn((SqlOperationExpression) newOpExpr);
            }
        }
        return col;
    }

    /**
     * Both the value list and the optional column list share one modified flag, so a change in
     * either rebuilds the whole table-value node.
     */
    protected SqlTableValues modifyTableValues(SqlTableValues table) throws Exception {
        SqlCollection<SqlExpression> params = table.getValues();
        SqlCollection<SqlExpression> newList = new SqlCollection();
        boolean modified = false;
        for (SqlExpression param : params) {
            SqlExpression newParam = modifyExpression(param);
            if (newParam != param) {
                modified = true;
            }
            newList.add(newParam);
        }
        // A missing column list stays null in the rebuilt node rather than becoming an empty list.
        SqlCollection<SqlExpression> newColumns = null;
        if (table.getColumns() != null) {
            SqlCollection<SqlExpression> columns = table.getColumns();
            newColumns = new SqlCollection();
            for (SqlExpression param : columns) {
                SqlExpression newParam = modifyExpression(param);
                if (newParam != param) {
                    modified = true;
                }
                newColumns.add(newParam);
            }
        }
        if (modified) {
            return new SqlTableValues(table.getName(), table.getAlias(), newList, newColumns);
        }
        return table;
    }

    /**
     * Each step reads from the possibly rebuilt table, so replacements accumulate. For example,
     * when both the nested join and the join change, the second rebuild copies the new nested join
     * through table.getNestedJoin().
     */
    public SqlTable modifyTable(SqlTable table) throws Exception {
        if (table == null) {
            return table;
        }
        if (table.isNestedQueryTable()) {
            // The nested query is changed in place and the result is ignored, so this alone never
            // replaces the table reference.
            modifyStatement(table.getQuery());
        }
        if (table.isNestedJoinTable()) {
            SqlTable nestedJoin = table.getNestedJoin();
            SqlTable newNested = modifyTable(nestedJoin);
            if (nestedJoin != newNested) {
                table = new SqlTable(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(), table.getJoin(), newNested, table.getQuery(), table.getTableValueFunction(), table.getCrossApply(), table.getPivot());
            }
        }
        if (table.hasJoin()) {
            SqlJoin orgJoin = table.getJoin();
            SqlJoin join = modifyJoin(orgJoin);
            if (orgJoin != join) {
                table = new SqlTable(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(), join, table.getNestedJoin(), table.getQuery(), table.getTableValueFunction(), table.getCrossApply(), table.getPivot());
            }
        }
        if (table.getTableValueFunction() != null) {
            SqlTableValues orgTable = table.getTableValueFunction();
            SqlTableValues newTable = modifyTableValues(orgTable);
            if (newTable != orgTable) {
                table = new SqlTable(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(), table.getJoin(), table.getNestedJoin(), table.getQuery(), newTable, table.getCrossApply(), table.getPivot());
            }
        }
        return table;
    }

    /**
     * The condition is visited before the joined table; if modifyCondition drops the condition,
     * the rebuilt join gets a null condition.
     */
    public SqlJoin modifyJoin(SqlJoin join) throws Exception {
        SqlConditionNode orgCondition = join.getCondition();
        SqlConditionNode newCondition = modifyCondition(orgCondition);
        SqlTable orgTable = join.getTable();
        SqlTable newTable = modifyTable(orgTable);
        if (orgCondition != newCondition || orgTable != newTable) {
            return new SqlJoin(join.getJoinType(), newTable, newCondition, join.isEach(), join.hasOuter());
        }
        return join;
    }

    /**
     * SqlColumn is tested first, so columns go through modifyColumn even if they also match a
     * later branch. Types not listed here, and null, come back unchanged.
     */
    public SqlExpression modifyExpression(SqlExpression expr) throws Exception {
        if (expr instanceof SqlColumn) {
            return modifyColumn((SqlColumn) expr);
        } else if (expr instanceof SqlConditionNode) {
            return modifyCondition((SqlConditionNode) expr);
        } else if (expr instanceof SqlOperationExpression) {
            SqlOperationExpression opExpr = (SqlOperationExpression) expr;
            SqlExpression left = modifyExpression(opExpr.getLeft());
            SqlExpression right = modifyExpression(opExpr.getRight());
            if (left != opExpr.getLeft() || right != opExpr.getRight()) {
                return new SqlOperationExpression(opExpr.getOperator(), left, right);
            }
        } else if (expr instanceof SqlExpressionList) {
            SqlExpressionList exprList = (SqlExpressionList) expr;
            // The new array has the original length and count fills it in order, so positions line
            // up one to one with the originals.
            SqlExpression[] newList = new SqlExpression[exprList.getExprList().length];
            int count = 0;
            boolean modified = false;
            for (SqlExpression orig : exprList.getExprList()) {
                SqlExpression newExpr = modifyExpression(orig);
                if (newExpr != orig) {
                    modified = true;
                }
                newList[count++] = newExpr;
            }
            if (modified) {
                return new SqlExpressionList(newList);
            }
        } else if (expr instanceof SqlIntervalExpression) {
            SqlIntervalExpression ivExpr = (SqlIntervalExpression) expr;
            SqlExpression orgExpr = ivExpr.getIvValue();
            SqlExpression modExpr = modifyExpression(orgExpr);
            if (orgExpr != modExpr) {
                return new SqlIntervalExpression(ivExpr.getSign(), modExpr, ivExpr.getStartField(), ivExpr.getEndField());
            }
        } else if (expr instanceof SqlSubQueryExpression) {
            SqlSubQueryExpression subQryExpr = (SqlSubQueryExpression) expr;
            // The subquery is changed in place and the same expression is returned, so parents are
            // not rebuilt on its account.
            modifyStatement(subQryExpr.getQuery());
        }
        return expr;
    }

    /**
     * A missing ORDER BY item passes through as null.
     */
    public SqlOrderSpec modifyOrderSpec(SqlOrderSpec orderSpec) throws Exception {
        if (null == orderSpec) {
            return orderSpec;
        }
        SqlExpression orgExpr = orderSpec.getExpr();
        SqlExpression newExpr = modifyExpression(orgExpr);
        if (orgExpr != newExpr) {
            return new SqlOrderSpec(newExpr, orderSpec.getOrder(), orderSpec.isNullsFirst(), orderSpec.hasNulls());
        }
        return orderSpec;
    }

    /**
     * A null return removes the condition from its parent. A null input matches no branch and
     * comes back as null, which callers treat as unchanged.
     */
    public SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
        if (condition instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) condition;

            SqlExpression left = modifyExpression(cond.getLeft());
            SqlExpression right = modifyExpression(cond.getRight());

            // When one side of a combined condition is dropped, the surviving side replaces the
            // whole node if it is itself a condition; otherwise, including when both sides are
            // dropped, the node is removed. For example, if the left side is a TRUE criteria, it
            // becomes null and the right condition is returned in its place.
            if (left == null) {
                if (right instanceof SqlConditionNode) {
                    return (SqlConditionNode) right;
                } else {
                    return null;
                }
            } else if (right == null) {
                if (left instanceof SqlConditionNode) {
                    return (SqlConditionNode) left;
                } else {
                    return null;
                }
            } else {
                if (left != cond.getLeft() || right != cond.getRight()) {
                    return new SqlCondition(left, cond.getLogicOp(), right);
                }
            }
        } else if (condition instanceof SqlConditionNot) {
            SqlConditionNot cond = (SqlConditionNot) condition;

            SqlExpression newCondition = modifyExpression(cond.getCondition());

            // Removing the operand of NOT removes the NOT as well.
            if (newCondition == null) {
                return null;
            } else if (newCondition != cond.getCondition()) {
                return new SqlConditionNot(newCondition);
            }
        } else if (condition instanceof SqlConditionInSelect) {
            SqlConditionInSelect cond = (SqlConditionInSelect) condition;

            SqlExpression newLeft = modifyExpression(cond.getLeft());

            if (newLeft == null) {
                throw new Exception(Messages.get("Deleting the left or right expression of SqlCondition is not supported."));
            }

            // modifyStatement runs first, so the subquery is visited even when the left side
            // changed; swapping the operands of || would skip it. The rebuilt node reuses the same
            // query object, which has already been changed in place.
            if (modifyStatement(cond.getRightQuery()) || newLeft != cond.getLeft()) {
                return new SqlConditionInSelect(newLeft, cond.getRightQuery(), cond.isAll(), cond.getOperator());
            }
        } else if (condition instanceof SqlConditionExists) {
            SqlConditionExists cond = (SqlConditionExists) condition;

            if (modifyStatement(cond.getSubQuery())) {
                // A new wrapper around the same, already changed, subquery gives parents a
                // different reference to detect.
                return new SqlConditionExists(cond.getSubQuery());
            }
        } else if (condition instanceof SqlCriteria) {
            SqlCriteria cond = (SqlCriteria) condition;

            // FALSE criteria are kept without visiting their operands. TRUE criteria are removed,
            // so an enclosing combined condition collapses to its other side.
            if (cond.getOperator() == ComparisonType.FALSE) {
                return cond;
            } else if (cond.getOperator() == ComparisonType.TRUE) {
                return null;
            }

            SqlExpression left = modifyExpression(cond.getLeft());

            // A criteria with no right operand cannot lose its left one. Its escape expression is
            // carried over without being visited.
            if (cond.getRight() == null) {
                if (left == null) {
                    throw new Exception(Messages.get("Deleting the left or right expression of SqlCondition is not supported."));
                }
                if (left != cond.getLeft()) {
                    return new SqlCriteria(left, cond.getOperator(), cond.getCustomOp(), null, cond.getEscape());
                }
            } else {
                SqlExpression right = modifyExpression(cond.getRight());
                // The escape may be null; modifyExpression then returns null, which matches the
                // original and counts as unchanged.
                SqlExpression escape = modifyExpression(cond.getEscape());
                if (left == null || right == null) {
                    throw new Exception(Messages.get("Deleting the left or right expression of SqlCondition is not supported."));
                }
                if (left != cond.getLeft() || right != cond.getRight() || escape != cond.getEscape()) {
                    return new SqlCriteria(left, cond.getOperator(), cond.getCustomOp(), right, escape);
                }
            }
        }
        return condition;
    }

    @SuppressWarnings("unchecked")
    public <T> SqlCollection<T> modifyCollection(SqlCollection<T> list) throws Exception {
        SqlCollection<T> newList = new SqlCollection();
        boolean modified = false;
        for (Object obj : list) {
            Object newObj = modifyObject(obj);
            if (obj != newObj) {
                modified = true;
            }
            if (newObj != null) {
                newList.add((T) newObj);
            }
        }
        return modified ? newList : list;
    }

    /**
     * SELECT statements visit columns, tables, criteria, GROUP BY, HAVING and WITH. Union
     * statements recurse into both sides as separate statements. ORDER BY, LIMIT and OFFSET are
     * then visited for either kind.
     */
    private boolean modifyQuery(SqlQueryStatement query) throws Exception {
        boolean modified = false;
        if (query instanceof SqlSelectStatement) {
            SqlSelectStatement qry = (SqlSelectStatement) query;

            if (modifyColumns(query)) {
                modified = true;
            }

            if (modifyTables(query)) {
                modified = true;
            }

            if (modifyCriteria(query)) {
                modified = true;
            }

            // The clause is set before each section so hooks know which part they are rewriting.
            clause = CLAUSE_TYPE.GROUPBY;
            SqlCollection<SqlExpression> groupBy = modifyCollection(qry.getGroupBy());
            if (groupBy != qry.getGroupBy()) {
                qry.setGroupByClause(groupBy, qry.getEachGroupBy());
                modified = true;
            }

            clause = CLAUSE_TYPE.HAVING;
            // The HAVING condition may come back null, which removes it through the setter.
            SqlConditionNode having = modifyCondition(qry.getHavingClause());
            if (having != qry.getHavingClause()) {
                qry.setHavingClause(having);
                modified = true;
            }

            if (qry.getWithClause() != null) {
                clause = CLAUSE_TYPE.WITH;
                SqlCollection<SqlCommonTableExpression> with = modifyCollection(qry.getWithClause());
                if (with != qry.getWithClause()) {
                    qry.setWithClause(with);
                    modified = true;
                }
            }
        } else if (query instanceof SqlSelectUnionStatement) {
            SqlSelectUnionStatement qry = (SqlSelectUnionStatement) query;

            SqlQueryStatement left = qry.getLeft();
            SqlQueryStatement right = qry.getRight();

            boolean modLeft = modifyStatement(left);
            // Both sides are evaluated before being combined, so the right side is visited even
            // when the left side changed.
            boolean modRight = modifyStatement(right);

            modified = modLeft || modRight;
        }

        clause = CLAUSE_TYPE.ORDERBY;
        // This runs for unions as well, so a union's own ORDER BY, LIMIT and OFFSET are visited
        // after both sides.
        SqlCollection<SqlOrderSpec> orderBy = modifyCollection(query.getOrderBy());
        if (orderBy != query.getOrderBy()) {
            query.setOrderBy(orderBy);
            modified = true;
        }

        if (query.getLimitExpr() != null) {
            clause = CLAUSE_TYPE.LIMIT;
            SqlExpression limit = modifyExpression(query.getLimitExpr());
            if (limit != query.getLimitExpr()) {
                query.setLimitExpr(limit);
                modified = true;
            }
        }

        if (query.getOffsetExpr() != null) {
            clause = CLAUSE_TYPE.OFFSET;
            SqlExpression offset = modifyExpression(query.getOffsetExpr());
            if (offset != query.getOffsetExpr()) {
                query.setOffsetExpr(offset);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Used for statements that are neither queries nor table or view DDL. Steps run in a fixed
     * order: columns, insert values, tables, criteria and nested selects, each setting its own
     * clause.
     */
    protected boolean modifyCommon(SqlStatement query) throws Exception {
        boolean modified = false;

        if (modifyColumns(query)) {
            modified = true;
        }

        // Modify Insert values
        if (query instanceof SqlInsertStatement && query.getColumns().size() == 0) {
            // Insert values are visited only when the statement's column collection is empty.
            if (modifyInsertValues((SqlInsertStatement) query)) {
                modified = true;
            }
        }

        // Modify Tables / From-clause
        if (modifyTables(query)) {
            modified = true;
        }

        // Modify Criteria
        if (modifyCriteria(query)) {
            modified = true;
        }

        // Modify Nested Queries
        if (modifyNestedQueries(query)) {
            modified = true;
        }

        return modified;
    }

    /**
     * CREATE TABLE visits its table and then its column definitions. ALTER TABLE visits its table
     * and then either the rename target or the action's column definitions.
     */
    protected boolean modifyTableStatement(SqlStatement query) throws Exception {
        boolean modified = false;

        if (query instanceof SqlCreateTableStatement) {
            if (modifyTables(query)) {
                modified = true;
            }

            SqlCreateTableStatement createQry = (SqlCreateTableStatement) query;
            SqlCollection<SqlColumnDefinition> colDefs = createQry.getColumnDefinitions();
            SqlCollection<SqlColumnDefinition> newColDefs = modifyCollection(colDefs);
            if (colDefs != newColDefs) {
                createQry.setColumnDefinition(newColDefs);
                modified = true;
            }
        } else if (query instanceof SqlAlterTableStatement) {
            if (modifyTables(query)) {
                modified = true;
            }

            SqlAlterTableStatement alterTableQry = (SqlAlterTableStatement) query;
            AlterTableAction alterTableAction = alterTableQry.getAlterTableAction();

            if (alterTableAction instanceof ReNameTableAction) {
                ReNameTableAction reNameTableAction = (ReNameTableAction) alterTableAction;
                SqlTable orgTable = reNameTableAction.getNameToTable();
                // The rename target goes through modifyTable like any other table, so hooks can
                // rewrite the new name.
                SqlTable modTable = modifyTable(orgTable);
                if (modTable != orgTable) {
                    reNameTableAction.setNameToTable(modTable);
                    modified = true;
                }
            } else {
                SqlCollection<SqlColumnDefinition> colDefs = alterTableAction.getColumnDefinitions();
                SqlCollection<SqlColumnDefinition> newColDefs = modifyCollection(colDefs);
                if (colDefs != newColDefs) {
                    alterTableAction.setColumnDefinitions(newColDefs);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Sets clause to COLUMNS and replaces the column collection only when modifyCollection
     * returned a new one.
     */
    private boolean modifyColumns(SqlStatement query) throws Exception {
        boolean modified = false;
        // Modify Columns
        clause = CLAUSE_TYPE.COLUMNS;
        SqlCollection<SqlColumn> columns = query.getColumns();
        SqlCollection<SqlColumn> newColumns = modifyCollection(columns);
        if (newColumns != columns) {
            query.setColumns(newColumns);
            modified = true;
        }
        return modified;
    }

    /**
     * Each row array is changed in place. The parameter list is kept in step: when a value
     * expression found in it is replaced by another value expression, the replacement takes its
     * index; otherwise the entry is removed. For example, params [p0, p1] with p0 turned into a
     * column reference leaves [p1].
     */
    private boolean modifyInsertValues(SqlInsertStatement query) throws Exception {
        boolean modified = false;

        clause = CLAUSE_TYPE.VALUES;
        SqlCollection<SqlExpression> params = query.getParameterList();
        SqlCollection<SqlExpression[]> values = query.getValues();

        if(values != null){
            for (int i = 0; i < values.size(); i++) {
                SqlExpression[] array = values.get(i);
                for (int j = 0; j < array.length; j++) {
                    SqlExpression val = array[j];
                    SqlExpression newVal = modifyExpression(val);
                    if (val != newVal) {
                        modified = true;
                        if (params != null && val instanceof SqlValueExpression) {
                            int index = params.indexOf((SqlValueExpression) val);
                            if (index > - 1) {
                                if (newVal instanceof SqlValueExpression) {
                                    params.set(index, (SqlValueExpression) newVal);
                                } else {
                                    params.removeAt(index);
                                }
                            }
                        }
                        array[j] = newVal;
                    }
                }
            }
            if(modified){
                // The same collection object is set back, since its arrays were already changed in
                // place.
                query.setValues(values);
            }
        }

        return modified;
    }

    private boolean modifyCriteria(SqlStatement query) throws Exception {
        boolean modified = false;

        // Modify Criteria
        clause = CLAUSE_TYPE.CRITERIA;
        SqlConditionNode orgCriteria = query.getCriteria();
        // A statement with no criteria passes null here and gets null back, so it counts as
        // unchanged.
        SqlConditionNode newCriteria = modifyCondition(orgCriteria);
        if (newCriteria != orgCriteria) {
            query.setCriteria(newCriteria);
            modified = true;
        }
        return modified;
    }

    /**
     * SELECT statements visit their whole table list through modifyCollection; other statements
     * visit their single table, if any.
     */
    protected boolean modifyTables(SqlStatement query) throws Exception {

        boolean modified = false;
        clause = CLAUSE_TYPE.TABLE;
        if (query instanceof SqlSelectStatement) {
            SqlSelectStatement select = (SqlSelectStatement) query;
            SqlCollection<SqlTable> orgTables = select.getTables();
            SqlCollection<SqlTable> newTables = modifyCollection(orgTables);
            if (newTables != orgTables) {
                select.setTables(newTables);
                modified = true;
            }
        } else if (query.getTable() != null) {
            SqlTable orgTable = query.getTable();
            SqlTable newTable = modifyTable(orgTable);
            if (newTable != orgTable) {
                query.setTable(newTable);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Only the first non-null nested select found is visited, and its modifyStatement result
     * becomes this step's result.
     */
    private boolean modifyNestedQueries(SqlStatement query) throws Exception {
        clause = CLAUSE_TYPE.NESTED_QUERY;
        if (query instanceof SqlXsertStatement) {
            SqlXsertStatement qry = (SqlXsertStatement) query;
            if (qry.getSelect() != null) {
                return modifyStatement(qry.getSelect());
            }
        }
        if (query instanceof SqlUpdateStatement) {
            SqlUpdateStatement qry = (SqlUpdateStatement) query;
            if (qry.getSelect() != null) {
                return modifyStatement(qry.getSelect());
            }
        }
        if (query instanceof SqlDeleteStatement) {
            SqlDeleteStatement qry = (SqlDeleteStatement) query;
            if (qry.getSelect() != null) {
                return modifyStatement(qry.getSelect());
            }
        }
        return false;
    }

    /**
     * Dispatches by statement kind and reports whether anything changed.
     */
    public boolean modifyStatement(SqlStatement query) throws Exception {
        boolean modified;

        // The outer statement and clause must be saved before they are overwritten, so the
        // enclosing traversal can resume with them.
        statusStack.push(new SqlModifierStatus(this.statement, this.clause));

        this.statement = query;

        if (query instanceof SqlQueryStatement) {
            modified = modifyQuery((SqlQueryStatement) query);
        } else if (query instanceof SqlCreateTableStatement
                || query instanceof SqlAlterTableStatement
                || query instanceof SqlCreateViewStatement
                || query instanceof SqlAlterViewStatement) {
            modified = modifyTableStatement(query);
        } else {
            modified = modifyCommon(query);
        }

        // Restoring here means code after a nested call, for example the rest of modifyQuery, runs
        // with its own statement and clause again.
        SqlModifierStatus status = statusStack.pop();
        this.clause = status.Clause;
        this.statement = status.Statement;

        return modified;
    }

    @SuppressWarnings("unchecked")
    public <T> T modifyObject(T obj) throws Exception {
        if (obj instanceof SqlColumn) {
            return (T) modifyColumn((SqlColumn) obj);
        } else if (obj instanceof SqlTable) {
            return (T) modifyTable((SqlTable) obj);
        } else if (obj instanceof SqlExpression) {
            return (T) modifyExpression((SqlExpression) obj);
        } else if (obj instanceof SqlOrderSpec) {
            return (T) modifyOrderSpec((SqlOrderSpec) obj);
        } else if (obj instanceof SqlColumnDefinition) {
            return (T) modifyColumnDefinition((SqlColumnDefinition) obj);
        } else if (obj instanceof SqlCommonTableExpression) {
            return (T) modifyCommonTableExpression((SqlCommonTableExpression) obj);
        }
        return obj;
    }
}
