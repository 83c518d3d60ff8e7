/*
 * Two columns match when their tables match and one column's name equals the other column's alias.
 */
package GarviTia;

import cdata.sql.SqlColumn;

final class ColumnAliasMatcher implements ColumnMatcher
{
    private TableMatcher tableMatcher = new TableMatcher();

    @Override
    public boolean matches(SqlColumn leftColumn, SqlColumn rightColumn)
    {
        if (!tableMatcher.matches(leftColumn.getTable(), rightColumn.getTable()))
        {
            return false;
        }

        // The check runs both ways because either side may carry the alias; StringUtils.namesEqual
        // decides what counts as equal.
        boolean isLeftMatch = StringUtils.namesEqual(leftColumn.getColumnName(), rightColumn.getAlias());
        boolean isRightMatch = StringUtils.namesEqual(rightColumn.getColumnName(), leftColumn.getAlias());
        return isLeftMatch || isRightMatch;
    }
}
