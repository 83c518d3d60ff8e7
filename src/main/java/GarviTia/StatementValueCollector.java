/*
 * Turns a parsed write or delete statement and its bound parameters into a Hashtable from column
 * name to string value. collectValues resets the per-call state, picks a mode from the statement
 * type and passes control to collectStatement, which reads the statement's own columns and then
 * its criteria. Every value ends in collectColumnValue, which finds column metadata, converts the
 * value through the connection's two converters and stores it through putValue. The parser, result
 * table, table cache and counter are instance fields shared by these methods, so concurrent calls
 * on one collector would overwrite each other's state.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Collects the values of a statement's columns and criteria into a table keyed by column name.
 */
public class StatementValueCollector
{
  private ConnectionContext2 connection;

  /**
   * Values are Strings, or Lists of Strings when an update names a column more than once; with
   * mapped input, "map:mappedname<n>" keys are added as well.
   */
  private Hashtable result = new Hashtable();
  private SqlParser parser;

  /**
   * Null until getTableCache first fills it, and set back to null by each collectValues call.
   */
  private Hashtable<String, TableMetadata2> tableCache;
  /**
   * Numbers the mapped names; restarts at 1 per collectValues call and goes up once for each
   * stored value.
   */
  private int paramCounter;

  private boolean skipEmpty = false;

  public StatementValueCollector(ConnectionContext2 connection)
  {
    this.connection = connection;
  }

  /**
   * Set this to true to skip columns whose "info:value" extra info is empty
   */
  public void setSkipEmpty(boolean value)
  {
    this.skipEmpty = value;
  }

  /**
   * Returns an empty table for command type 4 or stored procedures. Statement types not listed
   * below keep mode 0, so only their criteria are collected.
   */
  public Hashtable collectValues(SQLQuery query, QueryParameterCollection params) throws Exception
  {
    this.parser = query.getQuery();
    paramCounter = 1;
    result = new Hashtable();
    tableCache = null;

    int mode = 0; // 0=NONE, 1=INSERT, 2=UPDATE, 3=DELETE, 4=GETDELETED


      if (query.getCommandType() == 4 || parser.IsStoredProcedure())
      {
          return result;
      }

      // An unparsed statement passes only when the connection allows it and ParseSql is false;
      // ParseSql defaults to true.
      if (parser.getStatementType() == StatementType.UNPARSED && (!SqlUtils2.allowsUnparsed(connection, query) || SettingsHolder.config.getConfigAsBoolean(DbOptions.ParseSql, true)))
      {
          throw ExceptionFactory.create("ConnectionException", "Invalid statement for the command type specified.", new Object[0]);
      }

      if (parser.getStatementType() == StatementType.UPDATE)
      {
          mode = 2;
      }
      else if (parser.getStatementType() == StatementType.INSERT || parser.getStatementType() == StatementType.UPSERT)
      {
          mode = 1;
      }
      else if (parser.getStatementType() == StatementType.DELETE)
      {
          mode = 3;
      }
      else if (parser.getStatementType() == StatementType.GETDELETED)
      {
          mode = 4;
      }

    if (parser.getStatement() != null)
    {
      collectStatement(result, parser.getStatement(), params, mode);
    }
    return result;
  }

  private void collectStatement(Hashtable list, SqlStatement statement, QueryParameterCollection parameters, int mode) throws Exception
  {
    boolean insertSelect = statement instanceof SqlInsertStatement && ((SqlInsertStatement) statement).getSelect() != null;
    boolean updateSelect = statement instanceof SqlUpdateStatement && ((SqlUpdateStatement) statement).getSelect() != null;
    boolean deleteSelect = statement instanceof SqlDeleteStatement && ((SqlDeleteStatement) statement).getSelect() != null;

    if (insertSelect || updateSelect || deleteSelect)
    {
      // statements with a sub-select are not collected
      return;
    }

    // Mode 0 skips the statement's columns entirely; only criteria are read.
    if (statement.getColumns() != null && mode != 0)
    {
      TableMetadata2 targetTable = null;

      for (SqlColumn col : statement.getColumns())
      {
        // For an update without a flexible schema, each column must exist and be writable; the
        // target table is looked up once, on the first column.
        if (mode == 2 && !SettingsHolder.config.getConfigAsBoolean(DbOptions.FlexibleSchema, false))
        {
          // make sure all the columns referenced in the update are valid
          if (targetTable == null)
          {
            SqlTable t = statement.getTable();
            targetTable = connection.getTable(t.getCatalog(), t.getSchema(), t.getName(), false, true);
          }

          checkColumnWritable(connection, col, targetTable);
        }

        // isUpdate is true here, so a column listed twice gathers its values into a List instead
        // of the second overwriting the first.
        if (col instanceof SqlGeneralColumn)
        {
          collectColumnValue(list, (SqlGeneralColumn) col, null, parameters, true);
        }

      }
    }

    if (statement.getCriteria() != null)
    {
      // loose evaluation collects from all criteria, otherwise only AND-ed equality criteria are used
      if (this.connection.getBooleanOption("EnableLooseCriteriaEvaluation", false))
        collectExpression(list, statement.getCriteria(), parameters);
      else
        collectEqualityCriteria(list, statement.getCriteria(), parameters);
    }
  }

  /**
   * Unwraps NOT, and takes a value from any criterion with a column on the left, whatever its
   * operator; both sides of AND and OR are walked. For "a > 5 OR NOT b = 'x'", a gets 5 and b gets
   * x.
   */
  private void collectExpression(Hashtable list, SqlExpression expression, QueryParameterCollection params) throws Exception
  {
    if (expression instanceof SqlConditionNot)
      collectExpression(list, ((SqlConditionNot) expression).getCondition(), params);
    else if (expression instanceof SqlCriteria)
    {
      if (((SqlCriteria) expression).getLeft() instanceof SqlGeneralColumn)
        this.collectColumnValue(list, (SqlGeneralColumn) ((SqlCriteria) expression).getLeft(),
          ((SqlCriteria) expression).getRight(), params, false);
    }
    else if (expression instanceof SqlCondition)
    {
      collectExpression(list, ((SqlCondition) expression).getLeft(), params);
      collectExpression(list, ((SqlCondition) expression).getRight(), params);
    }
  }

  /**
   * Returns false once any non-AND condition is met, and clears the whole shared table, including
   * values already taken from the statement's columns. For "a = 1 AND (b = 2 OR c = 3)", a is
   * stored, then the OR empties the table. Criteria that are not equality are ignored but still
   * return true.
   */
  private boolean collectEqualityCriteria(Hashtable list, SqlExpression exp, QueryParameterCollection paramList) throws Exception
  {
    if (exp instanceof SqlCriteria)
    {
      SqlCriteria criteria = (SqlCriteria) exp;
      if (criteria.getOperator() == ComparisonType.EQUAL)
      {
        if (criteria.getLeft() instanceof SqlGeneralColumn)
          this.collectColumnValue(list, (SqlGeneralColumn) ((SqlCriteria) exp).getLeft(),
            ((SqlCriteria) exp).getRight(), paramList, false);
      }
    }
    else if (exp instanceof SqlCondition)
    {
      SqlCondition criteria = (SqlCondition) exp;

      if (criteria.getLogicOp() == SqlLogicalOperator.And)
      {
        if (!collectEqualityCriteria(list, criteria.getLeft(), paramList))
          return false;

        if (!collectEqualityCriteria(list, criteria.getRight(), paramList))
          return false;
      }
      else
      {
        list.clear();
        return false;
      }
    }

    return true;
  }


  /**
   * A null valueExpr means the value comes from the column itself (its assigned value); criteria
   * pass their right-hand side instead.
   */
  private void collectColumnValue(Hashtable list, SqlGeneralColumn column, SqlExpression valueExpr,
                                  QueryParameterCollection parameters, boolean isUpdate) throws Exception
  {
    String tableName = parser.getStatement().getTableName().toLowerCase();
    String columnName = column.getColumnName();
    if (valueExpr == null)
      valueExpr = column.getValueExpr();

    String intName = columnName;
    // The lookup uses the name with its '#' suffix removed and falls back to the written name when
    // no internal name is set.
    if (SettingsHolder.config.getConfigAsBoolean(DbOptions.UseInternalName))
    {
      TableMetadata2 tableMd = connection.getTable(null, null, tableName, false, true);
      String strippedName = stripHashSuffix(columnName);

      if (tableMd.hasColumn(strippedName))
      {
        intName = tableMd.getColumnProperty(strippedName, "internalcolumnname");
      }

      if (intName == null || intName.length() <= 0)
        intName = columnName;
    }

    // format according to the input format
    TypeConverter userValueConverter = connection.getUserConverter();
    TypeConverter jdbcValueConverter = connection.getJdbcConverter();

    TableMetadata2 tableMeta = null;

    if (column.getTable() != null)
      tableMeta = getTableCache().get(column.getTable().getValidName());
    else
      tableMeta = getTableCache().get(tableName);

    // Default metadata used when the cache has no entry for the table or column, so such values
    // are treated as VARCHAR.
    ColumnInfo cmi = new ColumnInfo(column.getColumnName(), java.sql.Types.VARCHAR, 2000);
    if (tableMeta != null && tableMeta.hasColumn(column.getColumnName()))
      cmi = tableMeta.getColumn(column.getColumnName());


    // skip empty values
    if (skipEmpty && StringUtils2.isEmpty(cmi.getExtraInfo("info:value")))
      return;

    // Only the first value seen for a column name is kept, and null parameters are skipped. String
    // parameters for decimal, double, float, timestamp or date columns are parsed by the JDBC
    // converter and reformatted by the user converter; others pass through as they are.
    if (ExpressionUtils.isParameter(valueExpr))
    {
      QueryParameter param = findParameter(parameters, ((SqlValueExpression) valueExpr).getParameterName());
      if (param != null && param.getOriginalValue() != null)
      {
        if (!list.containsKey(columnName))
        {
          String value;
          Object o = param.getOriginalValue();
          if (o instanceof String)
          {
            if (java.sql.Types.DECIMAL != cmi.getDataType()
              && java.sql.Types.DOUBLE != cmi.getDataType()
              && java.sql.Types.FLOAT != cmi.getDataType()
              && java.sql.Types.TIMESTAMP != cmi.getDataType()
              && java.sql.Types.DATE != cmi.getDataType())
            {
              value = (String) o;
            }
            else
            {
              value = userValueConverter.format(jdbcValueConverter.parse((String) o, cmi.getDataType(), cmi.getScale()));
            }
          }
          else
          {
            value = userValueConverter.format(param.getOriginalValue());
          }

          if (value != null)
            putValue(list, intName, value, isUpdate);
        }
      }
    }
    else if (valueExpr instanceof SqlExpressionList)
    {
      StringBuilder valueBuilder = new StringBuilder();
      for (SqlExpression valueExpression : ((SqlExpressionList) valueExpr).getExprList())
      {
        if (valueBuilder.length() > 0)
          valueBuilder.append(",");

        SqlValueType valueType = SqlValueType.UNKNOWN;
        String finalValue = "";

        if (ExpressionUtils.isParameter(valueExpression))
        {
          QueryParameter param = findParameter(parameters, ((SqlValueExpression) valueExpression).getParameterName());
          if (param != null && param.getOriginalValue() != null)
          {
            if (!list.containsKey(columnName))
            {
              valueType = SqlUtils2.toValueType(cmi.getDataType());

              Object value = param.getOriginalValue();
              if (value instanceof String)
              {
                if (java.sql.Types.DECIMAL != cmi.getDataType()
                  && java.sql.Types.DOUBLE != cmi.getDataType()
                  && java.sql.Types.FLOAT != cmi.getDataType()
                  && java.sql.Types.TIMESTAMP != cmi.getDataType()
                  && java.sql.Types.DATE != cmi.getDataType())
                {
                  finalValue = (String) value;
                }
                else
                {
                  finalValue = userValueConverter.format(jdbcValueConverter.parse((String) value, cmi.getDataType(), cmi.getScale()));
                }
              }
              else
              {
                finalValue = userValueConverter.format(value);
              }
            }
          }
        }
        else
        {
          SqlValue value = valueExpression.evaluate();
          valueType = value.getValueType();
          finalValue = value.getValueAsString("");

          // Numeric literals are normalized through the numeric converter using the column's type
          // and scale before being formatted.
          if (SqlValueType.NUMBER == valueType)
          {
            finalValue = userValueConverter.format(TypeConverter.NUMERIC.parse(finalValue, cmi.getDataType(), cmi.getScale()));
          }
        }

        if (valueType == SqlValueType.STRING || valueType == SqlValueType.DATETIME)
          valueBuilder.append("'").append(finalValue).append("'");
        else
          valueBuilder.append(finalValue);
      }
      putValue(list, intName, "(" + valueBuilder.toString() + ")", isUpdate);
    }
    else if (valueExpr instanceof SqlValueExpression)
    {
      SqlValue value = (valueExpr == null) ? null : valueExpr.evaluate();
      // A NULL literal stores nothing.
      if (value != null && value.getValueType() != SqlValueType.NULL)
      {
        String finalValue = null;

        // For decimal-type columns, numeric literals go through the numeric converter and others
        // through the JDBC converter, both with the column's scale.
        if (java.sql.Types.DECIMAL == cmi.getDataType()
          || java.sql.Types.DOUBLE == cmi.getDataType()
          || java.sql.Types.FLOAT == cmi.getDataType())
        {
          if (value.getValueType() == SqlValueType.NUMBER)
          {
            finalValue = userValueConverter.format(TypeConverter.NUMERIC.parse(value.getValueAsString(null), cmi.getDataType(), cmi.getScale()));
          }
          else
          {
            finalValue = userValueConverter.format(jdbcValueConverter.parse(value.getValueAsString(null), cmi.getDataType(), cmi.getScale()));
          }
        }
        else if (java.sql.Types.TIMESTAMP == cmi.getDataType() || java.sql.Types.DATE == cmi.getDataType())
        {
          String finalValAsString = value.getValueAsString(null);
          Object val = finalValAsString;
          try
          {
            val = jdbcValueConverter.parse(finalValAsString, cmi.getDataType(), cmi.getScale());
          }
          catch (SqlException ex)
          {
            if (!connection.getBooleanOption(DbOptions.SupportsDateLiterals, false))
              throw ex;
          }
          finalValue = userValueConverter.format(val);
        }
        else
        {
          finalValue = value.getValueAsString(null);
        }

        if (finalValue != null)
          putValue(list, intName, finalValue, isUpdate);
      }
    }
  }

  /**
   * Built once per query and reset by collectValues. If loading fails, the cache stays
   * empty and every column falls back to the VARCHAR default.
   */
  private Hashtable<String, TableMetadata2> getTableCache()
  {
    if (tableCache == null)
    {
      tableCache = new Hashtable<String, TableMetadata2>();
      if (parser.getStatement() != null)
      {
        try
        {
          tableCache = connection.getTables(parser.getStatement());
        }
        catch (Exception ex)
        {
        }
      }
    }

    return tableCache;
  }

  /**
   * Throws if the column is missing from the table, or if it is read-only and
   * allowreadonlycolumnsinupdate is off.
   */
  private static void checkColumnWritable(ConnectionContext2 connection, SqlColumn column, TableMetadata2 ti) throws Exception
  {
    if (!ti.hasColumn(column.getColumnName()))
      throw ExceptionFactory.create("ColumnDoesNotExistException", "The column [{0}] does not exist", new Object[]{column.getColumnName()});
    if (!connection.getBooleanOption("allowreadonlycolumnsinupdate", false)
      && ti.isReadOnly(column.getColumnName()))
      throw ExceptionFactory.create("ReadOnlyException", "Column [{0}] could not be updated. This column is read-only.", new Object[]{column.getColumnName()});
  }

  private static QueryParameter findParameter(QueryParameterCollection list, String paramName)
  {
    return SqlUtils2.findParameter(list, paramName);
  }

	/**
	 * Cuts at the first '#': "price#2" gives "price". If that leaves nothing, every '#' becomes
	 * '_' instead, so "#id" gives "_id".
	 */
	private static String stripHashSuffix(String val)
	{
		if (val.contains("#"))
		{
			String newVal = val.substring(0, val.indexOf('#'));
			if (StringUtils2.isEmpty(newVal))
				newVal = StringUtils2.replace(val, "#", "_");
			return newVal;
		}
		else
		{
			return val;
		}
	}

  /**
   * Under mapped input, each value gets a new key "mappedname<n>", and a "map:" entry records the
   * real name, so mapped keys never repeat. Otherwise, for an update, a repeated name turns its
   * String into a List: SET a = 1, a = 2 gives a → ["1", "2"]. Outside updates, a repeat
   * overwrites the earlier value.
   */
  private void putValue(Hashtable list, String intName, String finalValue, boolean isUpdate)
  {
    String actualName = SettingsHolder.config.getConfigAsBoolean(DbOptions.FlexibleSchema) ? intName : stripHashSuffix(intName);
    if (SettingsHolder.config.getConfigAsBoolean(DbOptions.UseMappedInput))
    {
      list.put("map:mappedname" + paramCounter, actualName);
      actualName = "mappedname" + paramCounter++;
    }

    if (list.containsKey(actualName) && isUpdate)
    {
      Object currValue = list.get(actualName);
      if (currValue instanceof List)
      {
        ((List)currValue).add(finalValue);
      }
      else
      {
        String currValueStr = (String)currValue;
        list.remove(actualName);
        List collection = new ArrayList();
        collection.add(currValueStr);
        collection.add(finalValue);
        list.put(actualName, collection);
      }
    }
    else
      list.put(actualName, finalValue);
  }



}
