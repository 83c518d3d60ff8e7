/*
 * Gathers static helpers over the statement model: collecting tables through a visitor, turning
 * JDBC type codes into names, naming staging tables, and testing whether a name or column needs no
 * table row.
 */
package cdata.sql;

import GarviTia.TableCollector;
import java.sql.JDBCType;

/** Helpers over the SQL model. */
public final class SqlUtilities {

    private SqlUtilities() {
    }

    /** The tables of a statement that the match accepts, as TableCollector gathers them. */
    public static SqlCollection<SqlTable> getTables(SqlStatement statement, ITableMatch match) throws Exception {
        SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
        // The collector adds matching tables to the given collection as accept walks the
        // statement.
        statement.accept(new TableCollector(tables, match));
        return tables;
    }

    /** The SQL type name of a java.sql.Types code; VARCHAR for an unknown code. */
    public static String getSqlType(int dataType) {
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a code that no constant has,
            // which is caught below.
            return JDBCType.valueOf(dataType).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.VARCHAR.getName();
        }
    }

    /** The staging twin of a table: same catalog and schema, name + "#Temp". */
    public static SqlTable buildTempTable(SqlTable table) {
        // The alias is not carried over, e.g. sales.orders aliased o gives sales.orders#Temp with
        // no alias.
        return new SqlTable(table.getCatalog(), table.getSchema(), table.getName() + "#Temp");
    }

    /** Whether the name is that of no table: empty, or the DUMMY placeholder of a FROM-less select. */
    public static boolean isNoTable(String name) {
        return name == null || name.isEmpty() || name.equalsIgnoreCase("DUMMY");
    }

    /** Whether the column's value needs no row: literals, parameters and functions or operations of them. */
    public static boolean isConstantColumn(SqlColumn column) {
        // Only these three column kinds can qualify, and for them isConstant then walks the
        // expression.
        return (column instanceof SqlConstantColumn || column instanceof SqlOperationColumn
                || column instanceof SqlFormulaColumn) && isConstant(column);
    }

    private static boolean isConstant(SqlExpression e) {
        // A missing operand counts as constant, and every value expression is a constant leaf.
        if (e == null || e instanceof SqlValueExpression)
            return true;
        if (e instanceof SqlFormulaColumn) {
            for (SqlExpression p : ((SqlFormulaColumn) e).getParameters())
                if (!isConstant(p))
                    return false;
            return true;
        }
        if (e instanceof SqlOperationExpression)
            return isConstant(((SqlOperationExpression) e).getLeft()) && isConstant(((SqlOperationExpression) e).getRight());
        if (e instanceof SqlConstantColumn || e instanceof SqlOperationColumn)
            return isConstant(((SqlColumn) e).getExpr());
        if (e instanceof SqlCriteria)
            return isConstant(((SqlCriteria) e).getLeft()) && isConstant(((SqlCriteria) e).getRight());
        if (e instanceof SqlCondition)
            return isConstant(((SqlCondition) e).getLeft()) && isConstant(((SqlCondition) e).getRight());
        if (e instanceof SqlConditionNot)
            return isConstant(((SqlConditionNot) e).getCondition());
        if (e instanceof SqlExpressionList) {
            for (SqlExpression item : ((SqlExpressionList) e).getExprList())
                if (!isConstant(item))
                    return false;
            return true;
        }
        // Any node type not listed above makes the whole column non-constant.
        return false;
    }
}
