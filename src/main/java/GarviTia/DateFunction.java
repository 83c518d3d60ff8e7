/*
 * Base of the date macros: each subclass names its macro and builds the expressions that stand for
 * yesterday and today, using the MetadataProvider it is given.
 */
package GarviTia;

import cdata.sql.SqlValueExpression;

/**
 * A date macro (TODAY, YESTERDAY, ...) that a query rewrite replaces with DATETIME literals.
 */
abstract class DateFunction {
    protected final MetadataProvider provider;

    protected DateFunction(MetadataProvider provider) {
        this.provider = provider;
    }

    public abstract String getName();

    public abstract SqlValueExpression getYesterdayExpression();

    public abstract SqlValueExpression getTodayExpression();
}
