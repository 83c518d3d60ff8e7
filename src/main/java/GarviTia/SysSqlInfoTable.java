/*
 * Serves the sys_sqlinfo system table, a two-column NAME/VALUE listing of what the current
 * connection supports. queryRows gets the connection context from the data access and has
 * buildInfoRows produce one row per capability from feature flags, connection options and provider
 * attributes. It then narrows the list with filterRows when the WHERE clause is a single column
 * comparison. Each row is built by createRow, which writes to NAME_INDEX and VALUE_INDEX, the same
 * positions defineColumns gives the two columns. Function lists are upper-cased and comma-joined,
 * with fixed defaults when the option is empty.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class SysSqlInfoTable extends SystemTable
{

    public SysSqlInfoTable()
        throws Exception
    {
        super("sys_sqlinfo");
    }

    @Override
    public void defineColumns()
        throws Exception
    {
        // The table has exactly two columns and no extras, and the column array is filled before
        // the base implementation runs. NAME holds up to 255 characters and VALUE up to 2000.
        columnCount = 2;
        extraColumns = new ExtraColumn[0];
        columns = new ColumnInfo[columnCount + extraColumns.length];
        columns[0] = createColumn(NAME_INDEX, "NAME", 255);
        columns[1] = createColumn(VALUE_INDEX, "VALUE", 2000);
        super.defineColumns();
    }

    @Override
    public List<MimeEntry> queryRows(IDataAccess idataaccess, SqlQueryStatement sqlquerystatement, QueryParameterCollection queryparametercollection)
        throws Exception
    {
        // The data access must be a ConnectionDataAccess whose connection is a ConnectionContext2;
        // anything else fails here with a ClassCastException.
        ConnectionContext2 connectioncontext = (ConnectionContext2)((ConnectionDataAccess)idataaccess).getConnection();
        connectioncontext.getDataAccess();
        List list = buildInfoRows(connectioncontext);
        SqlConditionNode sqlconditionnode = sqlquerystatement.getCriteria();
        // Filtering applies only to a single comparison whose left side is a column and which has
        // both an operator and a right operand. Any other criteria, such as combined conditions,
        // return every row unfiltered.
        if(sqlconditionnode instanceof SqlCriteria)
        {
            SqlCriteria sqlcriteria = (SqlCriteria)sqlconditionnode;
            if((sqlcriteria.getLeft() instanceof SqlGeneralColumn) && sqlcriteria.getOperatorAsString() != null && sqlcriteria.getRight() != null)
            {
                try
                {
                    list = filterRows(sqlcriteria.getResolvedLeftName(), sqlcriteria.getOperatorAsString(), sqlcriteria.getRight().evaluate().getValueAsString(null), list);
                }
                catch(Exception exception)
                {
                    // Any failure while evaluating or filtering is rethrown as a SqlException with
                    // an empty message, carrying the original exception's detail and cause.
                    throw new SqlException("", ErrorUtil.getDetail(exception), exception);
                }
            }
        }
        return list;
    }

    /**
     * Builds the rows in a fixed order. Options that are unset produce rows whose VALUE is
     * whatever default the option getter returns, often null, so the row set stays the same
     * regardless of configuration, except for DIALECT, which is conditional.
     */
    private List<MimeEntry> buildInfoRows(ConnectionContext2 connectioncontext)
        throws SqlException
    {
        List list = new ArrayList();
        // The "aggs" flag reports the full aggregate list at once. Otherwise each aggregate is
        // checked on its own, so a connection supporting only "avg" and "count" reports "AVG,
        // COUNT".
        if(connectioncontext.supports("aggs"))
            list.add(createRow("AGGREGATE_FUNCTIONS", "AVG, COUNT, MAX, MIN, SUM, DISTINCT, COUNTDISTINCT"));
        else
        {
            StringBuilder stringbuilder = new StringBuilder();
            for(int i = 0; i < AGGREGATE_NAMES.length; i++)
            {
                if(!connectioncontext.supports(AGGREGATE_NAMES[i]))
                    continue;
                if(stringbuilder.length() > 0)
                    stringbuilder.append(", ");
                // AGGREGATE_NAMES and AGGREGATE_NAMES_UPPER are parallel arrays, so the same index
                // yields the flag name and its display name.
                stringbuilder.append(AGGREGATE_NAMES_UPPER[i]);
            }

            list.add(createRow("AGGREGATE_FUNCTIONS", stringbuilder.toString()));
        }
        list.add(createRow("COUNT", connectioncontext.supports("count") ? "YES" : "NO"));
        list.add(createRow("CREATE_TABLE", connectioncontext.supports("create") ? "CREATE_TABLE" : "NO"));
        list.add(createRow("IDENTIFIER_QUOTE_OPEN_CHAR", connectioncontext.getStringOption(DbOptions.IdentifierOpenQuote, "[")));
        list.add(createRow("IDENTIFIER_QUOTE_CLOSE_CHAR", connectioncontext.getStringOption(DbOptions.IdentifierCloseQuote, "]")));
        StringBuilder operators = new StringBuilder();
        // When the provider returns no operator list, SUPPORTED_OPERATORS is an empty string.
        if(getSupportedOperators() != null)
        {
            String as[];
            int k = (as = getSupportedOperators()).length;
            for(int i1 = 0; i1 < k; i1++)
            {
                String s = as[i1];
                if(operators.length() > 0)
                    operators.append(", ");
                operators.append(s);
            }

        }
        list.add(createRow("SUPPORTED_OPERATORS", operators.toString()));
        String groupBy = "NO";
        // Without "groupby" the value stays "NO". For example, "groupby" plus "groupbycollate"
        // without "groupbynorelation" gives "EQUALS_SELECT, SQL_GB_COLLATE".
        if(connectioncontext.supports("groupby"))
        {
            String s2 = "";
            if(connectioncontext.supports("groupbynorelation"))
                groupBy = "NO_RELATION";
            else
                groupBy = "EQUALS_SELECT";
            if(connectioncontext.supports("groupbycollate"))
                groupBy = groupBy + ", SQL_GB_COLLATE";
        }
        list.add(createRow("GROUP_BY", groupBy));
        String outerJoins = "";
        // "joins" is tested first, so when both join flags are set the shorter
        // LEFT/RIGHT/FULL/INNER list is reported.
        if(connectioncontext.supports("joins"))
            outerJoins = "LEFT, RIGHT, FULL, INNER";
        else
        if(connectioncontext.supports("joinsfull"))
            outerJoins = "NESTED, LEFT, RIGHT, INNER, NOT_ORDERED, ALL_COMPARISON_OPS";
        list.add(createRow("OJ_CAPABILITIES", !connectioncontext.supports("joins") && !connectioncontext.supports("joinsfull") ? "NO" : outerJoins));
        list.add(createRow("OUTER_JOINS", !connectioncontext.supports("joins") && !connectioncontext.supports("joinsfull") ? "NO" : "YES"));
        String subqueries = "";
        // "subqueriesfull" is tested first. If neither flag is set, subqueries stays empty and the row
        // reports "NO".
        if(connectioncontext.supports("subqueriesfull"))
            subqueries = "COMPARISON, EXISTS, IN, CORRELATED_SUBQUERIES, QUANTIFIED";
        else
        if(connectioncontext.supports("subqueries"))
            subqueries = "COMPARISON, EXISTS, IN";
        list.add(createRow("SUBQUERIES", StringUtil.isEmpty(subqueries) ? "NO" : subqueries));
        list.add(createRow("STRING_FUNCTIONS", formatStringFunctions(connectioncontext.getOptionValue(DbOptions.StringFunctions))));
        list.add(createRow("NUMERIC_FUNCTIONS", formatNumericFunctions(connectioncontext.getOptionValue(DbOptions.NumericFunctions))));
        list.add(createRow("TIMEDATE_FUNCTIONS", formatTimeDateFunctions(connectioncontext.getOptionValue(DbOptions.TimeDateFunctions))));
        list.add(createRow("REPLICATION_SKIP_TABLES", connectioncontext.getStringOption(DbOptions.ReplicationSkipTables, (String)null)));
        list.add(createRow("REPLICATION_TIMECHECK_COLUMNS", connectioncontext.getStringOption(DbOptions.ReplicationTimeCheckColumns, (String)null)));
        list.add(createRow("IDENTIFIER_PATTERN", connectioncontext.getStringOption(DbOptions.IdentifierPattern, (String)null)));
        list.add(createRow("SUPPORT_TRANSACTION", connectioncontext.getBooleanOption(DbOptions.SupportTransaction, false) ? "YES" : "NO"));
        Object obj = connectioncontext.getOptionObject(DbOptions.Dialect);
        // A Dialect object is not reported. Any other non-null value is cast to String, and the
        // row is added only in that case.
        if(obj != null && !(obj instanceof Dialect))
            list.add(createRow("DIALECT", (String)obj));
        list.add(createRow("KEY_PROPERTIES", connectioncontext.getStringOption(DbOptions.KeyProperties, (String)null)));
        list.add(createRow("SUPPORTS_MULTIPLE_SCHEMAS", connectioncontext.getBooleanOption(DbOptions.SupportsMultipleSchemas, false) ? "YES" : "NO"));
        list.add(createRow("SUPPORTS_MULTIPLE_CATALOGS", connectioncontext.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false) ? "YES" : "NO"));
        // Provider attribute names are upper-cased for the row name, giving DATASYNCVERSION and
        // DATASYNCCATEGORY.
        list.add(createRow("DataSyncVersion".toUpperCase(), ProviderInfo.getAttribute("DataSyncVersion")));
        list.add(createRow("DataSyncCategory".toUpperCase(), ProviderInfo.getAttribute("DataSyncCategory")));
        // This row and several below use lowercase "true"/"false" rather than "YES"/"NO", so
        // readers must match the exact spelling each row uses.
        list.add(createRow("SUPPORTSENHANCEDSQL", isEnhancedSql(connectioncontext) ? "true" : "false"));
        // Reports YES when any one of bulk insert, update or delete is supported.
        list.add(createRow("SUPPORTS_BATCH_OPERATIONS", !connectioncontext.supports("bulkinsert") && !connectioncontext.supports("bulkupdate") && !connectioncontext.supports("bulkdelete") ? "NO" : "YES"));
        list.add(createRow("SQL_CAP", getSqlCapabilities()));
        list.add(createRow("PREFERRED_CACHE_OPTIONS", (String)connectioncontext.getDbOption(DbOptions.PreferredCacheOptions)));
        list.add(createRow("ENABLE_EF_ADVANCED_QUERY", connectioncontext.getBooleanOption(DbOptions.EnableEFAdvancedQuery, false) ? "YES" : "NO"));
        list.add(createRow("PSEUDO_COLUMNS", connectioncontext.getStringOption(DbOptions.PseudoColumns, (String)null)));
        list.add(createRow("MERGE_ALWAYS", connectioncontext.getBooleanOption(DbOptions.MergeAlways, false) ? "true" : "false"));
        list.add(createRow("REPLICATION_MIN_DATE_QUERY", connectioncontext.getStringOption(DbOptions.ReplicationMinDateQuery, (String)null)));
        list.add(createRow("REPLICATION_MIN_FUNCTION", connectioncontext.getStringOption(DbOptions.ReplicationMinFunction, (String)null)));
        list.add(createRow("REPLICATION_START_DATE", connectioncontext.getStringOption(DbOptions.ReplicationStartDate, (String)null)));
        list.add(createRow("REPLICATION_MAX_DATE_QUERY", connectioncontext.getStringOption(DbOptions.ReplicationMaxDateQuery, (String)null)));
        list.add(createRow("REPLICATION_MAX_FUNCTION", connectioncontext.getStringOption(DbOptions.ReplicationMaxFunction, (String)null)));
        list.add(createRow("IGNORE_INTERVALS_ON_INITIAL_REPLICATE", connectioncontext.getStringOption(DbOptions.IgnoreIntervalsOnInitialReplicate, (String)null)));
        list.add(createRow("CHECKCACHE_USE_PARENTID", connectioncontext.getBooleanOption(DbOptions.CheckCacheUseParentId, false) ? "true" : "false"));
        String as1[] = connectioncontext.getArrayOption(DbOptions.CreateSchemaProcedures, (String[])null);
        // Procedure names are joined with a bare comma, and an unset option yields an empty string
        // rather than null.
        list.add(createRow("CREATE_SCHEMA_PROCEDURES", as1 != null ? StringUtil.join(",", as1) : ""));
        list.add(createRow("ALLOW_MULTIPLE_SCHEMAS", connectioncontext.getBooleanOption(DbOptions.AllowMultipleSchemas, false) ? "YES" : "NO"));
        list.add(createRow("RealDB".toUpperCase(), ProviderInfo.getAttribute("RealDB")));
        return list;
    }

    /**
     * Keeps the rows whose column matches value under operator, in their original order.
     * Rows with a null in that column are dropped. An operator other than LIKE or "=" matches
     * nothing, so the result is empty.
     */
    private static List<MimeEntry> filterRows(String column, String operator, String value, List<MimeEntry> list)
        throws SqlException
    {
        List list1 = new ArrayList();
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            MimeEntry mimeentry = (MimeEntry)iterator.next();
            String s3 = mimeentry.getString(column);
            if(s3 == null)
                continue;
            boolean flag = false;
            if(operator.equalsIgnoreCase("LIKE"))
                flag = LikeMatcher.matches(s3, StringUtil.prepareLikePattern(value));
            else
            if(operator.equals("="))
                flag = s3.equalsIgnoreCase(value);
            if(flag)
                list1.add(mimeentry);
        }

        return list1;
    }

    private MimeEntry createRow(String name, String value)
    {
        // The vector is sized to the full column count, so every column has a slot, and any column
        // other than NAME and VALUE holds null.
        Vector vector = new Vector(columns.length);
        vector.setSize(columns.length);
        vector.set(NAME_INDEX, name);
        vector.set(VALUE_INDEX, value);
        // The row is wrapped in a NamedRow with an empty name and bound to this table's
        // tableContext.
        return new ResultRow(new NamedRow("", new RowData(false, tableContext, vector, null)), true);
    }

    private static String[] getSupportedOperators()
    {
        return ProviderInfo.getSupportedOperators();
    }

    /**
     * An empty option falls back to a fixed default list. Otherwise each comma-separated entry is
     * trimmed and upper-cased, then joined with a bare comma, so " left , concat" becomes
     * "LEFT,CONCAT".
     */
    private static String formatStringFunctions(String s)
    {
        if(StringUtil.isEmpty(s))
            return "ASCII,CHAR,CONCAT,LEFT,LTRIM,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING";
        else
        {
            StringBuilder stringbuilder = new StringBuilder();
            String as[] = StringUtil.split(s, ',');
            String as1[] = as;
            int i = as1.length;
            for(int j = 0; j < i; j++)
            {
                String s1 = as1[j].trim();
                if(stringbuilder.length() > 0)
                    stringbuilder.append(",");
                stringbuilder.append(s1.toUpperCase());
            }

            return stringbuilder.toString();
        }
    }

    /**
     * Works the same way as formatStringFunctions, with its own default list of numeric function
     * names.
     */
    private static String formatNumericFunctions(String s)
    {
        if(StringUtil.isEmpty(s))
            return "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
        else
        {
            StringBuilder stringbuilder = new StringBuilder();
            String as[] = StringUtil.split(s, ',');
            String as1[] = as;
            int i = as1.length;
            for(int j = 0; j < i; j++)
            {
                String s1 = as1[j].trim();
                if(stringbuilder.length() > 0)
                    stringbuilder.append(",");
                stringbuilder.append(s1.toUpperCase());
            }

            return stringbuilder.toString();
        }
    }

    /**
     * Works the same way as formatStringFunctions, with a four-entry default list of date and time
     * functions.
     */
    private static String formatTimeDateFunctions(String s)
    {
        if(StringUtil.isEmpty(s))
            return "CURRENT_DATE,CURRENT_TIMESTAMP,MONTH,YEAR";
        else
        {
            StringBuilder stringbuilder = new StringBuilder();
            String as[] = StringUtil.split(s, ',');
            String as1[] = as;
            int i = as1.length;
            for(int j = 0; j < i; j++)
            {
                String s1 = as1[j].trim();
                if(stringbuilder.length() > 0)
                    stringbuilder.append(",");
                stringbuilder.append(s1.toUpperCase());
            }

            return stringbuilder.toString();
        }
    }

    // Walks the chain of data access layers looking for an enhanced SQL layer.
    private static boolean isEnhancedSql(ConnectionContext2 connectioncontext)
    {
        // Returns true if any layer in the chain is an ExecModel. The loop does not stop at a
        // match; it ends only when getNext returns null.
        boolean flag = false;
        IDataAccess idataaccess = connectioncontext.getDataAccess();
        while(idataaccess != null)
        {
            if(idataaccess instanceof ExecModel)
                flag = true;
            try
            {
                idataaccess = idataaccess.getNext();
            }
            catch(Exception exception) { }
        }

        return flag;
    }

    private static String getSqlCapabilities()
    {
        return ProviderInfo.getSqlCapabilities();
    }

    /**
     * Lowercase names are the feature flags passed to supports; the order must match
     * AGGREGATE_NAMES_UPPER.
     */
    public static final String AGGREGATE_NAMES[] = {
        "avg", "count", "max", "min", "sum", "distinct", "countdistinct"
    };
    public static final String AGGREGATE_NAMES_UPPER[] = {
        "AVG", "COUNT", "MAX", "MIN", "SUM", "DISTINCT", "COUNTDISTINCT"
    };
    /**
     * Positions of NAME and VALUE in both the column array and each row vector.
     */
    public static final int NAME_INDEX = 0;
    public static final int VALUE_INDEX = 1;

}
