/*
 * Judges how much of a parsed SELECT query the connected data source can run itself. setConnection
 * reads capability flags from a ConnectionContext2 connection. canExecute then resets the
 * per-query state and walks the statement's columns, tables, joins, criteria, grouping, HAVING,
 * ordering, limit and offset. Each check that fails marks the shared QueryResult as Partial or
 * None, and subquery parts the source cannot handle are collected for the result. Because this
 * state lives in fields, evaluations run one at a time under the object's lock.
 */
package GarviTia;

import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SqlCapabilityEvaluation implements IQueryEvaluation
{
	/**
	 * Compared case-insensitively with criteriaLevel. Under Partial, any WHERE clause makes the
	 * result Partial. Under NoFormula, criteria operands that are formulas must resolve to known
	 * functions.
	 */
	public static String FULL_LEVEL = "Full";
	public static String PARTIAL_LEVEL = "Partial";
	public static String NO_FORMULA_LEVEL = "NoFormula";
		
	// Aggregates
	protected boolean supportsAggregates;
	/**
	 * These flags are set by loadCapabilities. Every aggregate flag except count-distinct also
	 * becomes true when the source reports "aggs".
	 */
	protected boolean supportsAvg;
	protected boolean supportsMax;
	protected boolean supportsMin;
	protected boolean supportsSum;
	protected boolean supportsCountDistinct;
	protected boolean supportsStdev;
	protected boolean supportsStdevp;
	protected boolean supportsVar;
	protected boolean supportsVarp;
	
	// Joins
	protected boolean supportsLeftJoins;
	/**
	 * Left and right joins are also enabled by "outerjoins", and every join flag is enabled by
	 * "joins".
	 */
	protected boolean supportsRightJoins;
	protected boolean supportsFullJoins;
	protected boolean supportsInnerJoins;
	protected boolean supportsCrossJoins;
	protected boolean supportsNaturalJoins;
	protected boolean supportsCommaJoins;
	
	// Other SQL
	protected boolean supportsSubQueries;
	protected boolean supportsHaving;
	protected boolean supportsOrderBy;
	protected boolean supportsGroupBy;
	protected boolean supportsLimit;
	protected boolean supportsOffset;
	/**
	 * Read from the SQLCapabilityCriteria option or the default settings, falling back to
	 * PARTIAL_LEVEL.
	 */
	protected String criteriaLevel;
		
	// The connection context
	protected IDataConnection connection;
	/**
	 * Set by evaluateQuery; checkColumn and checkSubQueryExpression use its statement to obtain
	 * the function resolver.
	 */
	protected SQLQuery query;

	// The capability result
	private QueryResult result;
	/**
	 * Reset to null for each query and created on demand by addUnsupported. It is attached to the
	 * result only when that result is Partial.
	 */
	private List<Object> unsupportedItems;
	private Hashtable<Object, Object> resultProperties;

	
	
	@Override
	public IQueryEvaluationResult canExecute(SQLQuery pQuery) throws Exception
	{
		// The lock serializes evaluations, since query, result and unsupportedItems are shared
		// fields. A ConnectionContext2 connection has its scope applied to the query before
		// evaluation.
		synchronized (this)
		{
			if (connection instanceof ConnectionContext2)
			{
				String scope = ((ConnectionContext2)connection).getScope();
				SQLQuery resolved = SqlUtils2.applyScope(pQuery, scope);
				return evaluateQuery(resolved);
			}
			else
				return evaluateQuery(pQuery);
		}
	}

	
	@Override
	public IQueryEvaluationResult canExecuteCUD(SQLQuery pQuery) throws Exception
	{
		// Always returns a fresh None result, whatever the query is.
		return new QueryResult(ResultInfo.None);
	}

	
	@Override
	public void setConnection(IDataConnection connection)
	{
		this.connection = connection;
		// Must run after the assignment, because every capability lookup reads the new connection.
		loadCapabilities();
	}
	
	
	@Override
	public IDataConnection getConnection()
	{
		return connection;
	}

	
	
	protected IQueryEvaluationResult checkStatement(SqlQueryStatement stmt)
	{
		if (stmt instanceof SqlSelectUnionStatement)
		{
			// A union is marked None, and both sides are then checked against the same result
			// before the union's own columns are checked.
			result.updateResultInfo(ResultInfo.None);
			SqlSelectUnionStatement select = (SqlSelectUnionStatement)stmt;
			checkStatement(select.getLeft());
			checkStatement(select.getRight());
		}
		else
		if (stmt instanceof SqlSelectIntoStatement)
			result.updateResultInfo(ResultInfo.None);

		SqlCollection<SqlColumn> cols = stmt.getColumns();
		for (SqlColumn col : cols)
		{
			if (!checkColumn(col))
				result.updateResultInfo(ResultInfo.Partial);
		}
		
		if (stmt instanceof SqlSelectStatement)
		{
			for (SqlTable table : ((SqlSelectStatement)stmt).getTables())
			{
				if (!checkTable(table))
					result.updateResultInfo(ResultInfo.Partial);
			}
		}
		else
		if (!checkTable(stmt.getTable()))
			result.updateResultInfo(ResultInfo.Partial);
		
		SqlCollection joins = stmt.getJoins();
		if (joins != null)
		{
			for (Object j : joins)
			{
				// The first unsupported join is enough to mark Partial, so the loop stops there.
				if (!checkJoin((SqlJoin)j))
				{
					result.updateResultInfo(ResultInfo.Partial);
					break;
				}	
			}
		}
		
		if (stmt instanceof SqlSelectStatement)
		{
			SqlCollection tables = ((SqlSelectStatement)stmt).getTables();
			// A FROM list naming more than one table, such as FROM a, b, needs comma-join support.
			if (tables != null && tables.size() > 1 && !supportsCommaJoins)
				result.updateResultInfo(ResultInfo.Partial);
		}
		
		if (stmt.getCriteria() != null)
		{
			// At the Partial level any criteria make the result Partial. checkExpression still
			// runs so that unsupported subquery operands are recorded.
			if (StringUtils2.equalsIgnoreCase(PARTIAL_LEVEL, criteriaLevel))
			{
				result.updateResultInfo(ResultInfo.Partial);
				checkExpression(stmt.getCriteria());
			}
			else
			if (!checkExpression(stmt.getCriteria()))
				result.updateResultInfo(ResultInfo.Partial);
		}
		
		if (stmt.getGroupBy() != null)
		{
			SqlCollection<SqlExpression> gb = stmt.getGroupBy();
			for (SqlExpression expr : gb)
			{
				if (!checkGroupBy(expr))
					result.updateResultInfo(ResultInfo.Partial);
			}
		}

		if (stmt instanceof SqlSelectStatement)
		{
			// A null HAVING clause passes; otherwise it needs HAVING support and a supported
			// expression.
			if (!checkConditionNode(((SqlSelectStatement)stmt).getHavingClause()))
				result.updateResultInfo(ResultInfo.Partial);
		}
		
		if (stmt.getOrderBy() != null)
		{
			SqlCollection<SqlOrderSpec> ob = stmt.getOrderBy();
			for (SqlOrderSpec spec : ob)
			{
				if (!checkOrderSpec(spec))
					result.updateResultInfo(ResultInfo.Partial);
			}
		}

		if (stmt.getLimitExpr() != null)
		{
			if (!checkLimit(stmt.getLimitExpr()))
				result.updateResultInfo(ResultInfo.Partial);
		}

		if (stmt.getOffsetExpr() != null)
		{
			SqlExpression exp = stmt.getOffsetExpr();
			int offsetVal = 0;
			// Only an offset that evaluates to a positive integer is checked. OFFSET 0, a
			// non-constant expression or a failed conversion (the -1 default) all leave offsetVal
			// at or below 0 and skip the check.
			if (exp.isEvaluatable())
			{
				SqlValue val = exp.evaluate();
				try
				{
					offsetVal = val.getValueAsInt(-1);
				}
				catch (Exception ex)
				{
				}
			}
			
			if (offsetVal > 0)
			{
				if (!checkOffset(exp))
				{
					result.updateResultInfo(ResultInfo.Partial);
				}
			}
		}
		
		// The unsupported list is attached only to a Partial result. Execution tips are attached
		// every time.
		if (result.getResultInfo() == ResultInfo.Partial)
			result.setUnsupportedElements(unsupportedItems);
		result.setExecutionTips(resultProperties);
		return result;
	}

	
	protected boolean checkJoin(SqlJoin join)
	{
		// Each join type is mapped to its flag, and any unlisted type counts as unsupported.
		switch (join.getJoinType())
		{
		case LEFT:
			return supportsLeftJoins;
		case RIGHT:
			return supportsRightJoins;
		case FULL:
			return supportsFullJoins;
		case INNER:
			return supportsInnerJoins;
		case CROSS:
			return supportsCrossJoins;
		case NATURAL:
			return supportsNaturalJoins;
		case COMMA:
			return supportsCommaJoins;
		default:
			return false;
		}
	}

	
	/**
	 * A formula column fails if it is a disabled aggregate or if the connection's resolver cannot
	 * find it (a lookup exception counts as not found) or returns PivotNames. Nested formula
	 * parameters are checked recursively, while other parameter kinds are not checked. A subquery
	 * column needs subquery support, a plain column always passes, a constant column needs a
	 * ConnectionContext2 with SourceResolvesConstantColumns enabled, and anything else fails.
	 */
	protected boolean checkColumn(SqlColumn col)
	{
		if (col instanceof SqlFormulaColumn)
		{
			String name = col.getColumnName();
			col.getTableName();
			
			// First check the formula name against our aggregation support
			if (!supportsAggregates && (StringUtils2.equalsIgnoreCase("COUNT", name) || StringUtils2.equalsIgnoreCase("COUNT_BIG", name)))
				return false;
			if (!supportsAvg && StringUtils2.equalsIgnoreCase("AVG", name))
				return false;
			if (!supportsMax && StringUtils2.equalsIgnoreCase("MAX", name))
				return false;
			if (!supportsMin && StringUtils2.equalsIgnoreCase("MIN", name))
				return false;
			if (!supportsSum && StringUtils2.equalsIgnoreCase("SUM", name))
				return false;
			if (!supportsCountDistinct && StringUtils2.equalsIgnoreCase("COUNT_DISTINCT", name))
				return false;
			if (!supportsStdev && StringUtils2.equalsIgnoreCase("STDEV", name))
				return false;
			if (!supportsStdevp && StringUtils2.equalsIgnoreCase("STDEVP", name))
				return false;
			if (!supportsVar && StringUtils2.equalsIgnoreCase("VAR", name))
				return false;
			if (!supportsVarp && StringUtils2.equalsIgnoreCase("VARP", name))
				return false;

			// Now check the function name against our list of functions
			if (connection != null)
			{
				// Depends on query having been set by evaluateQuery.
				IFunctionResolver resolver = connection.getFunctionResolver(query.getQuery().getStatement());
				if (resolver != null)
				{
					IFunction func;
					try
					{
						func = resolver.lookup(col.getColumnName(), 2, null);
					}
					catch (Exception ex)
					{
						func = null;
					}
					
					if (func == null || func instanceof PivotNames)
						return false;
				}
			}
			
			SqlCollection<SqlExpression> parms = ((SqlFormulaColumn)col).getParameters();
			for (SqlExpression exp : parms)
			{
				if (exp instanceof SqlFormulaColumn)
				{
					if (!checkColumn((SqlColumn)exp))
						return false;
				}
			}
			
			return true;
		}
		else
		if (col instanceof SqlSubQueryColumn)
			return supportsSubQueries;
		else
		if (col instanceof SqlGeneralColumn)
			return true;
		else
		if (col instanceof SqlConstantColumn)
		{
			// Requires a ConnectionContext2 connection. Any other connection type counts as unsupported.
			if (!(connection instanceof ConnectionContext2))
				return false;
			ConnectionContext2 ctx = (ConnectionContext2)connection;
			return ctx.getBooleanOption(DbOptions.SourceResolvesConstantColumns, false);
		}
		else
		if (col instanceof SqlOperationColumn)
			return false;
		else
			return false;
	}

	
	protected boolean checkTable(SqlTable table)
	{
		// A null table (a query with no FROM) passes. Nested-query tables, function-valued tables,
		// CROSS APPLY and the no-table name all fail.
		if (table == null)
			return true;
		
		if (table.isNestedQueryTable())
			return false;
		
		if (table.isFunctionValueTable())
			return false;
		
		if (table.hasCrossApply())
			return false;
		
		if (SqlUtilities.isNoTable(table.getName()))
			return false;
		
		return true;
	}
	
	
	protected boolean checkExpression(SqlExpression exp)
	{
		// AND/OR conditions evaluate both sides before combining them, so unsupported items from
		// both sides are recorded. The return is true only when both are true.
		if (exp instanceof SqlCondition)
		{
			SqlCondition cond = (SqlCondition) exp;
			boolean check1 = checkExpression(cond.getLeft());
			boolean check2 = checkExpression(cond.getRight());
			return !(!check1 || !check2);
		}
		else
		if (exp instanceof SqlConditionNot)
		{
			SqlConditionNot cond = (SqlConditionNot) exp;
			return checkExpression(cond.getCondition());
		}
		else
		if (exp instanceof SqlConditionExists)
		{
			return supportsSubQueries;
		}
		else
		if (exp instanceof SqlConditionInSelect)
		{
			SqlConditionInSelect inSelect = (SqlConditionInSelect)exp;
			// An IN subquery reading from a nested query table fails even when subqueries are
			// supported.
			if (inSelect.getRightQuery().getTable().isNestedQueryTable())
				return false;
			else
				return supportsSubQueries;
		}
		else
		if (exp instanceof SqlCriteria)
		{
			// Plain comparisons are inspected only at the NoFormula level or when subqueries are
			// unsupported; otherwise they pass.
			if (StringUtils2.equalsIgnoreCase(NO_FORMULA_LEVEL, criteriaLevel) || !supportsSubQueries)
			{
				SqlCriteria cond = (SqlCriteria) exp;
				boolean check1 = checkSubQueryExpression(cond.getLeft());
				boolean check2 = checkSubQueryExpression(cond.getRight());
				return !(!check1 || !check2);
			}
			else
				return true;
		}
		else
			return true;
	}
	
	
	protected boolean checkSubQueryExpression(SqlExpression exp)
	{
		// At the NoFormula level a formula operand must resolve to a known function that is not
		// PivotNames, and its parameters must pass checkExpression.
		if (exp instanceof SqlFormulaColumn && StringUtils2.equalsIgnoreCase(NO_FORMULA_LEVEL, criteriaLevel))
		{
			SqlFormulaColumn col = (SqlFormulaColumn)exp;

			// Now check the function name against our list of functions
			if (connection != null)
			{
				IFunctionResolver resolver = connection.getFunctionResolver(query.getQuery().getStatement());
				if (resolver != null)
				{
					IFunction func = null;
					try
					{
						func = resolver.lookup(col.getColumnName(), 2, null);
					}
					catch (Exception ex){}
					
					if (func == null || func instanceof PivotNames)
						return false;
				}
			}
			
			SqlCollection<SqlExpression> parms = col.getParameters();
			for (SqlExpression param : parms)
			{
				if (exp instanceof SqlFormulaColumn && !checkExpression(param))
					return false;
			}
			
			return true;
		}
		else
		if (exp instanceof SqlSubQueryExpression)
		{
			// A subquery operand is recorded as unsupported when the source lacks subquery
			// support.
			if (!supportsSubQueries)
				addUnsupported(exp);
			return supportsSubQueries;
		}
		else
			return true;
	}
	
	
	protected boolean checkConditionNode(SqlConditionNode node)
	{
		if (node != null)
		{
			if (!supportsHaving)
				return false;
			
			return checkExpression(node);
		}
		else
			return true;
	}
	
	
	/**
	 * ORDER BY, GROUP BY, LIMIT and OFFSET are judged only by their flags, with the argument
	 * unused. These methods are protected, so subclasses can refine them.
	 */
	protected boolean checkOrderSpec(SqlOrderSpec orderspec)
	{
		return supportsOrderBy;
	}
	
	
	protected boolean checkGroupBy(SqlExpression expr)
	{
		return supportsGroupBy;
	}

	
	protected boolean checkLimit(SqlExpression expr)
	{
		return supportsLimit;
	}

	
	protected boolean checkOffset(SqlExpression expr)
	{
		return supportsOffset;
	}

	
	protected boolean supportsCapability(String capability)
	{
		// Non-ConnectionContext2 connections report no capabilities, so every flag loads false.
		if (connection instanceof ConnectionContext2)
			return ((ConnectionContext2)connection).hasCapability(capability);
		else
			return false;
	}


	protected String[] getCapabilityNames()
	{
		return CapabilityList.getNames();
	}
	
	
	protected void addUnsupported(Object unsupported)
	{
		if (unsupportedItems == null)
			unsupportedItems = new ArrayList<Object>();
		unsupportedItems.add(unsupported);
	}
	
	
	protected void addProperty(Object name, Object value)
	{
		if (resultProperties == null)
			resultProperties = new Hashtable<Object,Object>();
		resultProperties.put(name, value);
	}
	
	
	protected IQueryEvaluationResult resultFor(ResultInfo resultInfo)
	{
		// Creates a Complete result if none exists yet, then applies the given info to it.
		if (result == null)
			result = new QueryResult(ResultInfo.Complete);
		
		result.updateResultInfo(resultInfo);
		return result;
	}
	
	
	private IQueryEvaluationResult evaluateQuery(SQLQuery pQuery) throws Exception
	{
		query = pQuery;
		
		// Per-query state is reset here. Only command type 1 with a parsed SELECT is inspected in
		// detail; a missing statement gives None, and every other case gives Complete.
		result = new QueryResult(ResultInfo.Complete);
		unsupportedItems = null;
		if (pQuery.getCommandType() == 1)
		{
			SqlParser parser = pQuery.getQuery();
			if (parser.getStatement() == null)
				return new QueryResult(ResultInfo.None);
			if (parser.getSelect()!= null)
				return checkStatement(parser.getSelect());
		}
		
		return new QueryResult(ResultInfo.Complete);
	}
	
	
	private void loadCapabilities()
	{
		// Aggregates
		boolean supportsAllAggregates = supportsCapability("aggs");
		supportsAggregates = supportsAllAggregates || supportsCapability("count");
		supportsAvg = supportsAllAggregates || supportsCapability("avg");
		supportsMax = supportsAllAggregates || supportsCapability("max");
		supportsMin = supportsAllAggregates || supportsCapability("min");
		supportsSum = supportsAllAggregates || supportsCapability("sum");		
		supportsCountDistinct = supportsCapability("countdistinct");
		supportsStdev = supportsAllAggregates || supportsCapability("stdev");
		supportsStdevp = supportsAllAggregates || supportsCapability("stdevp");
		supportsVar = supportsAllAggregates || supportsCapability("var");
		supportsVarp = supportsAllAggregates || supportsCapability("varp");
		
		// Joins
		boolean supportsAllJoins = supportsCapability("joins");
		boolean supportsOuterJoins = supportsCapability("outerjoins");
		supportsLeftJoins = supportsAllJoins || supportsOuterJoins || supportsCapability("leftjoins");
		supportsRightJoins = supportsAllJoins || supportsOuterJoins || supportsCapability("rightjoins");
		supportsFullJoins = supportsAllJoins || supportsCapability("fulljoins");
		supportsInnerJoins = supportsAllJoins || supportsCapability("innerjoins");
		supportsCrossJoins = supportsAllJoins || supportsCapability("crossjoins");
		supportsNaturalJoins = supportsAllJoins || supportsCapability("natualjoins");
		supportsCommaJoins = supportsAllJoins || supportsCapability("commajoins");
		
		// Other SQL
		supportsSubQueries = supportsCapability("subqueries");
		supportsHaving = supportsCapability("having");
		supportsOrderBy = supportsCapability("orderby");
		supportsGroupBy = supportsCapability("groupby");
		supportsLimit = supportsCapability("limit");
		supportsOffset = supportsCapability("offset");
		
		if (connection instanceof ConnectionContext2)
			criteriaLevel = ((ConnectionContext2)connection).getStringOption(DbOptions.SQLCapabilityCriteria, PARTIAL_LEVEL);
		else
			criteriaLevel = SettingsHolder.defaults.getConfigAsString(DbOptions.SQLCapabilityCriteria, PARTIAL_LEVEL);
	}

	
	public static IQueryEvaluation copyEvaluation(IQueryEvaluation eval) throws Exception
	{
		// Returns null for null. Otherwise it builds a new instance of the same class through its
		// no-arg constructor, so the copy carries no connection or loaded flags.
		if (eval == null)
			return null;
		
		return eval.getClass().newInstance();
	}
}
