/*
 * Compares qualifiers by getValidName through StringUtils2.namesEqual; a null on exactly one side
 * never matches.
 */
package GarviTia;

import cdata.sql.SqlTable;

/**
 * Two column qualifiers denote the same table when both are absent, or when their aliases (or
 * names, for a table without alias) are equal ignoring case.
 */
class TableMatcher {
    public boolean matches(SqlTable left, SqlTable right) {
        if (left == null || right == null)
            return left == right;
        return StringUtils2.namesEqual(left.getValidName(), right.getValidName());
    }
}
