/*
 * Runs SQL statements against a wrapped IDataAccess and decides, query by query, whether to pass
 * the statement straight through, push it whole to the source, or break it into exec nodes that
 * run locally. The main path is executeQuery. It checks the passthrough setting first. SELECTs
 * that no chained model handles are then evaluated, and the result picks a complete bypass, a
 * partial pushdown through QueryRewriter2, or full decomposition. Joined UPDATEs, and UPDATEs with
 * subqueries in SET, become a SELECT of the affected rows followed by one UPDATE per row.
 * Metadata, transaction and connection calls go to the wrapped source through protected hooks.
 * Static tracing state, synchronized on contextStack, prints nested enter/exit contexts and
 * intermediate results when tracing is set.
 */
package GarviTia;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.JoinType;
import cdata.sql.OperationRank;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Implementation of the entry point in the execution pass of the query.
 */
public class ExecModel implements ExecModelContract
{	
	/**
	 * Receives pushed queries, transactions and metadata calls. It is null only after the
	 * protected single-argument constructor, and then each protected fetch/apply hook fails its
	 * Check unless an inheritor overrides it.
	 */
	private IDataAccess dataAccess;
	/**
	 * Supplies options, logger, query evaluator, naming and dialect options, and the top data
	 * access. It is cast from the IDataConnection passed to the constructors, so a connection that
	 * is not a MetadataProvider fails there with ClassCastException.
	 */
	private MetadataProvider connection;
	/**
	 * True when the wrapped source is itself an ExecModelContract. usesSqlEngine reads it to hand
	 * non-union statements on to that next model instead of building nodes here.
	 */
	private boolean chainedAccess;
	
	static class SelectQueryChecker{
		private SelectQueryChecker(){}
		
		/**
		 * executeStatement and executeQuery both use this to gate their SELECT-only paths. Only a
		 * statement type that compares equal to StatementType.SELECT qualifies.
		 */
		public static boolean isSelectQuery(SQLQuery query) throws Exception
		{//Returns true if the query is a SELECT query	
			return query.getQuery().getStatementType().compareTo(StatementType.SELECT) == 0;
		}
	}
	
	/**
	 * Every exec node this model creates gets the same token. executeQuery resets it before each
	 * locally handled SELECT, and cancelQuery sets it when cancellation is not forwarded to the
	 * data access.
	 */
	private CancelState cancelToken = new CancelState();
	private PageConfig pageConfig;

	private static int instanceCount;
	/**
	 * Takes the current static count and then increments it, so the first instance is 0 and the
	 * next is 1. Only traceHeader output uses it.
	 */
	private int instanceId = instanceCount++;

//-------------------------------------------------------------------------------------------------------------------
//Public methods

	/**
	 * Use to create instance of the model within class inheritor.
	 */
	public ExecModel(IDataAccess _dataAccess)
	{
		// The dataAccess checks run before chainedAccess is computed, so a null or
		// self-referencing source is rejected before anything reads it.
		dataAccess=_dataAccess;
		Check.require(dataAccess!=null, "You should pass data source instance to ExecModel c-tor");
		Check.require(dataAccess!=this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
		// A chained ExecModel below this one makes usesSqlEngine true for every non-union
		// statement.
		chainedAccess=(dataAccess instanceof ExecModelContract);
		pageConfig = PageConfig.DEFAULT;
		// initPageSize reads its options from connection, so it runs only when connection is set.
		// Otherwise the DEFAULT page config keeps its own settings.
		if( connection!=null )
			initPageSize();
	}

	/**
	 * Use to create instance of the model within plain IDataAccess (not for inheritor).
	 * */
	public ExecModel(IDataConnection _connection, IDataAccess _dataAccess)
	{
		// Each instance gets a new PageConfig, so the setPageSize call in initPageSize changes
		// only this model's config and not the shared DEFAULT.
		this(_connection, _dataAccess, new PageConfig());
	}
	
	/**
	 * Use to create instance of the model within plain IDataAccess (not for inheritor).
	 * */
	public ExecModel(IDataConnection _connection, IDataAccess _dataAccess, PageConfig _pageConfig)
	{
		// The connection is assigned first because registerFunctions and initPageSize below both
		// read it.
		connection=(MetadataProvider)_connection;
		dataAccess=_dataAccess;
		Check.require(dataAccess!=null, "You should pass data source instance to ExecModel c-tor");
		Check.require(dataAccess!=this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
		chainedAccess=(dataAccess instanceof ExecModelContract);
		// Functions are registered on the connection before the page size is read.
		// registerFunctions returns without doing anything when connection is null.
		registerFunctions();
		pageConfig = _pageConfig;
		// When the page size is required but missing or non-positive, this throws a
		// RuntimeException, and construction fails.
		initPageSize();
	}

	/**To be used by inheritors that have no underlying data access.*/
	protected ExecModel(IDataConnection _connection){
		// This constructor is for inheritors with no underlying source. It registers no functions
		// and does not initialise the page size, so the DEFAULT page config is used as it stands.
		connection=(MetadataProvider)_connection;
		dataAccess=null;
		pageConfig = PageConfig.DEFAULT;
	}

	/*--------------------------------------------------------------------------------
	public MetadataProvider getConnection()

	Returns connection.
	--------------------------------------------------------------------------------*/
	@Override
	public MetadataProvider getConnection()
	{
		return connection;
	}
	
	/*--------------------------------------------------------------------------------
	public IQueryEvaluationResult evaluateQuery(SQLQuery query)

		Evaluate the query and returns evaluation result.
		Uses the data access if it evaluates queries itself, 
		otherwise the evaluator of the connection.
	--------------------------------------------------------------------------------*/
	@Override
	public IQueryEvaluationResult evaluateQuery(SQLQuery query) throws Exception
	{

		// A data access that implements IQueryEvaluation judges its own queries. Otherwise the
		// connection's evaluator decides what the source can run.
		IQueryEvaluation evaluator = (dataAccess instanceof IQueryEvaluation) ? (IQueryEvaluation)dataAccess : getConnection().getQueryEvaluation(); 

		// The start time is read only to report evaluation time in the trace output below.
		long start=System.currentTimeMillis();

		// The returned result carries the ResultInfo that executeQuery switches on (Complete,
		// Partial or other), plus the unsupported operations that tracePush lists.
		IQueryEvaluationResult result = evaluator.canExecute(query);
		if(tracing){
			ResultInfo resultInfo = result.getResultInfo();
			String msg = String.format(" (evaluated in %d msec)", System.currentTimeMillis()-start);
			System.out.println("Evaluation result -> "+ resultInfo+ msg);//debug - about result
		}
		return result;
	}

	/*--------------------------------------------------------------------------------
	public PageConfig getPageConfig()

	Returns the page configuration
	--------------------------------------------------------------------------------*/
	@Override
	public PageConfig getPageConfig()
	{
		return pageConfig;
	}

	@Override
	public IDataAccess getDataAccess()
	{
		// This returns the top of the connection's data access chain, not the dataAccess field.
		// Pushed statements and SET-clause scalar queries therefore enter the chain from its top.
		return getConnection().getTopDataAccess();
	}

	/*--------------------------------------------------------------------------------
	public ExecStatement wrapStatement(IDataStatement st, SqlParser q, QueryParameterCollection params, ParamSource paramSrc)
	Creates 'PreparedStatementNode' statement for the specified SQL.

	Returns PreparedStatementNode created.
	--------------------------------------------------------------------------------*/
	@Override
	public ExecStatement wrapStatement(IDataStatement st, SqlParser q, QueryParameterCollection params, ParamSource paramSrc){
		// The parsed statement is wrapped in a new SQLQuery. The node keeps the original data
		// statement together with the parameters and the parameter source.
		return new PreparedStatementNode(st, new SQLQuery(q, 1), params, paramSrc);
	}

	@Override
	public ExecNode createExecNode(SqlStatement statement, ConnectionContext ctx, SqlTable table, JoinType joinType ) throws Exception{
		// A chained ExecModel below builds the node for every non-union statement. Unions, and
		// every statement when there is no chained model, are built here by createExecStatement.
		return usesSqlEngine(statement) ? ((ExecModelContract)dataAccess).createExecNode(statement, ctx, table, joinType) : createExecStatement(statement, ctx, table, joinType);
	}

	/*--------------------------------------------------------------------------------
	public void logStatement(IDataStatement stmt )

	Logs statement prepared for execution, if there is logger attached to the connection
	--------------------------------------------------------------------------------*/
	@Override
	public void logStatement(IDataStatement stmt )
	{
		ILogger lgr;
		MetadataProvider conn;
		String query,userConnection;

		conn = getConnection();
		lgr = conn.getLogger();
		// Nothing is logged without a logger. When one exists, the original SQL text is preferred,
		// and the statement tree's toString is used only when no original text was kept.
		if( lgr!=null )
		{
			query = stmt.getQuery().getQuery().getOriginal();
			if( query==null )
				query = stmt.getQuery().getQuery().getStatement().toString();
			// The "_userconnection" property chooses the per-connection log category. It is passed
			// on as is, including when it is null.
			userConnection = conn.getConnectionProperty("_userconnection");
			query = Messages.format("Executing query: [{0}]", new Object[]{query});
			lgr.log(3, Messages2.LOG_CATEGORY.forConnection(userConnection), query);
		}
	}

//-------------------------------------------------------------------------------------------------------------------
//Private helpers

	/*--------------------------------------------------------------------------------
	private void initPageSize() throws
	Initializes the page size member
	--------------------------------------------------------------------------------*/
	private void initPageSize() throws RuntimeException
	{
		// An unset option falls back to "Other", which leads to the optional cache-size branch and
		// never throws.
		String ps = connection.getStringOption(DbOptions.PageSizeValueSource, "Other");
		int pageSize=-1;
		boolean pageSizeRequired=true;

		if( StringUtils.areEqual( ps, "Fixed" ) )
			pageSize = 5*connection.getIntOption(DbOptions.FixedPageSize,-1);
		else if( StringUtils.areEqual( ps, "ConnectionString" ))
		{
			// The value starts at -1, so a missing or unparsable property ends up at -5 after the
			// multiplication and fails the required check.
			pageSize = -1;
			ps = connection.getConnectionProperty("PageSize");
			if( ps!=null )
				try{ pageSize = new Integer(ps).intValue(); }
			catch( Exception ex )
			{
				ILogger lgr;

				lgr = connection.getLogger();
				if( lgr!=null )
					Logs.log(2, "Wrong connection property 'PageSize' value: " + ps + "[" + ex.getMessage() + "]", lgr);
			}
			else
			{
				ILogger lgr;

				lgr = connection.getLogger();
				if( lgr!=null )
					Logs.log(2, "Connection property 'PageSize' is not initialized", lgr);
			}
			// The multiplication runs after parsing in both cases. "PageSize=20" gives 100, and a
			// failed parse gives -5.
			pageSize *= 5;
		}
		else //page size is optional here
		{
			// In this branch the page size is optional. SQLEngineCacheSize is used as parsed, with
			// no multiplication, and an absent or bad value leaves -1.
			pageSize = -1;
			pageSizeRequired = false;
			ps = connection.getConnectionProperty("SQLEngineCacheSize");
			if( ps!=null )
				try{ pageSize = new Integer(ps).intValue(); }
			catch( Exception ex )
			{
				ILogger lgr;

				lgr = connection.getLogger();
				if( lgr!=null )
					Logs.log(2, "Wrong connection property 'SQLEngineCacheSize' (default value will be used): " + ps + "[" + ex.getMessage() + "]", lgr);
			}
		}

		// Only the Fixed and ConnectionString branches throw. In the optional branch a value such
		// as -1 still reaches setPageSize.
		if( pageSize<=0 )
		{
			if( pageSizeRequired )
				throw new RuntimeException("Page size is either wrong or not assigned.");
		}

		pageConfig.setPageSize(pageSize);
	}

	/*--------------------------------------------------------------------------------
	private ExecNode createExecStatement(SqlStatement stmt, ConnectionContext ctx, SqlTable table, JoinType joinType)

	Creates Exec node for the statement	
	--------------------------------------------------------------------------------*/
	private ExecNode createExecStatement(SqlStatement stmt, ConnectionContext ctx, SqlTable  table, JoinType joinType) throws Exception{
		// Distinct handling is passed to the node only for unjoined query statements. Any other
		// join type, or a statement that is not a query, gets false.
		boolean distinctFlag = joinType== JoinType.NONE &&  stmt instanceof SqlQueryStatement ? ((SqlQueryStatement)stmt).isDistinct() : false; 
		// A union statement gets a UnionNode built from its own parts. Every other statement
		// becomes a SubQueryResultSet over the given table.
		return stmt instanceof SqlSelectUnionStatement ? new UnionNode(dataAccess, this, (SqlSelectUnionStatement)stmt, joinType, cancelToken, distinctFlag, ctx)
				: new SubQueryResultSet(dataAccess, this, table, joinType, cancelToken, distinctFlag, ctx);
	}

	//Tracing area

	public static boolean debugMode = false;
	/**
	 * Every trace method checks this first. When it is false, they return before touching
	 * contextStack or printing.
	 */
	public static boolean tracing = false;
	/**
	 * traceExit prints schema and data only for the context whose number equals this value.
	 * Contexts are numbered from 1, so the default 0 matches none.
	 */
	public static int tracedContextLevel = 0; //context level for which data fetched
	/**
	 * Each entry is {presentation text, context number}. The last entry is the current context
	 * that traceHeader, traceMessage and traceExit report.
	 */
	public static List<Object[]> contextStack = new ArrayList<Object[]>(); 

	public static boolean traceOutputFlag = false;
	public static boolean traceEnabledFlag = false;

	//Enter context - pushes a new tracing context onto the context stack
	public static void enterContext(String presentation) throws Exception{
		if(!tracing)return;
		synchronized (contextStack) {
			// The counter is incremented before use, so the first context is #1. Numbers are never
			// reused while the class is loaded.
			contextCounter++;
			System.out.println(String.format("\n<< Enter (IN) context #%d [%s] >>",contextCounter, presentation));//debug - about context
			contextStack.add(new Object[]{presentation, contextCounter});
		}
	}//enterContext

	private String traceHeader() {
		if(!tracing)return "";
		synchronized (contextStack) {
			// An empty stack means no context is open yet. Otherwise the header names the
			// innermost context number.
			String msg = (contextStack.size()==0) ? "[First entry]" : " loop in [Context #"+contextStack.get(contextStack.size()-1)[1].toString()+"]";
			return "Execmodel("+instanceId+" instance) "+msg+ " -> \n\t";
		}
	}

	/** Messaging area - prints the message prefixed with the current context.
	 * @param msg message to trace.*/
	public static void traceMessage(String msg) {
		if(!tracing)return;
		synchronized (contextStack) {
			String loopHead="";
			if(contextStack.size()>0)
				loopHead="[Current context #"+contextStack.get(contextStack.size()-1)[1].toString()+"] ";  
			System.out.println(loopHead+msg);//ctx loop
		}
	}//traceMessage 
	
	public static void traceParameters(QueryParameterCollection parameters, String messageBeforeOperator){
		// A null or empty parameter collection prints nothing, so callers can pass statement
		// parameters without checking them first.
		if(!tracing || parameters==null || parameters.size()==0)return;
		synchronized (contextStack) {
			String result = messageBeforeOperator;
			for(QueryParameter param : parameters)
				if(param!=null)
				result = String.format("%s %s = %s ,", result, param.getName(), param.getValueAsString());
			System.out.println(result+"\n");
		}
	}//traceParameters

	private static int contextCounter=0;
	private static int lastExitedContext=0;

	/** Exit from context - result data tracing area.
	 * @param exc - exception thrown while executing, may be null.
	 * @param result - the result set, may be null.
	 * @exception Exception */
	public static void traceExit(Exception exc, IResultSet result) throws Exception{
		if(!tracing)return;
		synchronized (contextStack) {
			// With no open context there is nothing to pop, so unmatched exits are ignored.
			if (contextStack.size()==0) return;
			Object[] currentContext = contextStack.get(contextStack.size()-1);
			// A top context whose number matches the last exited one is left on the stack without
			// printing anything.
			if(lastExitedContext == (Integer)currentContext[1])return;
			lastExitedContext = (Integer)currentContext[1];
			contextStack.remove(contextStack.size()-1);
			// On an exception, only the failure line is printed. The result is not read, since it
			// may be absent.
			if(exc != null){
				System.out.println(String.format("<< Exception while Exit (OUT) and getting result of context #%d [%s] (%s) >> \n\t", currentContext[1], currentContext[0],exc ));
				return;
			}
			System.out.println(String.format("<< Exit (OUT) and getting result of context #%d [%s] >> \n\t", currentContext[1], currentContext[0] ));

			// The schema and row dump below runs only for the context selected by
			// tracedContextLevel.
			if(currentContext==null || (Integer)currentContext[1]!=tracedContextLevel) return;
		}//sync
		
		// traceData reads the result set to its end with next() before this method returns.
		traceSchema(result.getMetadata());
		traceData(result);
	}//traceExit
	
	/**
	 * Traces the intermediate schema
	 * @param columns
	 */
	public static void traceSchema(ColumnInfo[] columns){
		System.out.println("@@@@@@ Intermediate schema");
		// The header line uses row number 0 ("#00000") so that it lines up with the data rows
		// below.
		String res=String.format("#%05d ",0);
		for(int i=0; i<columns.length; i++)
			res += String.format("| %s.%s ", columns[i].getTableName()+"("+columns[i].getTableAlias()+")",
					columns[i].getColumnName()+"("+columns[i].getColumnAlias()+")");
		System.out.println(res);
		System.out.println("\n\t");		
	}

	/**
	 * Traces the intermediate data
	 * @param result
	 * @throws Exception
	 */
	public static void traceData(IResultSet result) throws Exception{
		ColumnInfo[] columns= result.getMetadata();
		System.out.println("@@@@@@ Intermediate data");
		try{
			for(int row=0; result.next();row++){
				// Rows are numbered from 1 with five digits, so the first row prints as "#00001",
				// followed by its values separated by '|'.
				String res=String.format("#%05d ",row+1);
				for(int i=0; i<columns.length; i++){
					Object val = result.getValue(i);
					res += String.format("|%s", val == null ? "<NULL>" : val);
				}
				System.out.println(res);
			}
		}catch(Exception ex){throw new Exception("[Tracing info] Getting result set while tracing has been interrupted by exception: "+ex.getMessage());}
		finally{
			System.out.println("@@@@@@ \n\t");
		}
	}

	/**
	 * Runs the statement locally through a DecomposedResultSet, driven by the rewriter's plan. The
	 * whole run is wrapped in a trace context that is closed even on failure.
	 */
	private IResultSet executeDecomposed(ExecStatement stmt, int maxRecs, QueryRewriter2 rw, String traceMessage) throws Exception{
		DecomposedResultSet res= new DecomposedResultSet(this);
		Exception exc=null;
		try{
			// The chain of null checks lets statements without a select part still get a context
			// message. Only distinct selects get the "distinct projection" prefix.
			enterContext(stmt.getQuery()!= null && stmt.getQuery().getQuery()!= null && stmt.getQuery().getQuery().getSelect()!= null && stmt.getQuery().getQuery().getSelect().isDistinct() ? " ++ distinct projection ++ " +traceMessage : traceMessage);
			res.execute(stmt, maxRecs, rw);
		}catch(Exception ex){exc=ex; throw ex;}
		finally{
			traceExit(exc, res);
		}
		return res;
	}
	
	/**
	 * Sends the statement to the top data access. It logs the statement first, and opens a trace
	 * context that is closed even on failure.
	 */
	private IResultSet executePushed(IDataStatement stmt, QueryParameterCollection parameters, int maxRecs) throws Exception{
		IResultSet res=null;
		Exception exc=null;
		try{
			logStatement(stmt);
			enterContext("UPDATE pushed to the top data access ->\t"+stmt.getQuery().getQuery().getUpdate()+"\n");
			res=getDataAccess().executeQuery(stmt, parameters, maxRecs);
		}catch(Exception ex){exc=ex; throw ex;}
		finally{
			traceExit(exc, res);
		}
		return res;
	}
	
	// Executes a joined UPDATE or an UPDATE with scalar SELECTs in the SET clause.
	private IResultSet executeUpdate(IDataStatement stmt, SqlUpdateStatement statement, QueryParameterCollection parameters, int maxRecs) throws Exception{
		SqlTable target = statement.getTable();
		SqlCollection from = statement.getFromClause();

		SqlCollection set = statement.getColumns();
		SqlCollection constValues = new SqlCollection();
		// Slot i holds the uncorrelated SELECT behind SET entry i that still has to be resolved to
		// a scalar. Every other slot stays null.
		SqlSelectStatement[] columns = new SqlSelectStatement[set.size()]; //sql statements passed to update, resolved by execmodel
		boolean readsRow = false;
		// Sorts each SET entry into one of four cases: a column reference, a literal, a subquery
		// that reads the target row, or an uncorrelated SELECT. Any other expression is rejected.
		for(int i = 0; i<set.size(); i++){
			SqlColumn updClmn = (SqlColumn)set.get(i);
			SqlExpression expr = updClmn.getValueExpr();
			if(expr instanceof SqlColumn){
				columns[i]=null; 
				constValues.add(((SqlColumn) updClmn.getValueExpr()));
			}
			else if(expr instanceof SqlValueExpression){
				constValues.add(new SqlConstantColumn((SqlValueExpression)expr));
			}
			else if(expr instanceof SqlSubQueryExpression && SubQueryBase.outerNames(((SqlSubQueryExpression) expr).getQuery()).contains((target.hasAlias() ? target.getAlias() : target.getName()).toLowerCase())){
				// A subquery that reads the updated row is selected with each row (see the joined update below).
				constValues.add(new SqlSubQueryColumn(null, (SqlSubQueryExpression)expr));
				readsRow = true;
			}
			else if(expr instanceof SqlSubQueryExpression && ((SqlSubQueryExpression) expr).getQuery() instanceof SqlSelectStatement && !(((SqlSubQueryExpression) expr).getQuery() instanceof SqlSelectIntoStatement)){
				// The SELECT runs once in resolveSetValues. Its null placeholder in constValues is
				// then replaced by the resolved constant.
				columns[i] = (SqlSelectStatement)((SqlSubQueryExpression)expr).getQuery();
				constValues.add(null);//will be updated on resolve stage below
			}
			else throw new Exception("Expression cannot be assigned in UPDATE statement");
		}

		IDataAccess child = getDataAccess();

		// After this call, constValues has no null placeholders left for the uncorrelated
		// subqueries, so both paths below can read every entry.
		constValues = resolveSetValues(constValues, columns, parameters);

		// A correlated subquery needs the target's rows, so when there is no FROM clause the
		// target itself becomes the FROM. The joined path below is then taken.
		if(readsRow && (from==null || from.size()==0)){
			from = new SqlCollection();
			from.add(target);
		}

		// Without a FROM clause, a single UPDATE is pushed. Each SET entry whose resolved value is
		// not the original column object is rebuilt to carry the resolved expression.
		if(from==null || from.size()==0){
			SqlUpdateStatement updateStmt = (SqlUpdateStatement)statement.clone();
			SqlCollection clms = updateStmt.getColumns();
			for(int i=0; i<set.size(); i++){
				SqlColumn updClmn = (SqlColumn)set.get(i);
				if(set.get(i)!= constValues.get(i))
					clms.set(i,new SqlGeneralColumn(updClmn.getTable(), updClmn.getColumnName(), updClmn.getAlias(), ((SqlColumn)constValues.get(i)).getExpr()));
			}
			updateStmt.setColumns(clms);

			IDataStatement newQuery = createStatement(new SQLQuery(new SqlParser(updateStmt), 1));
			return executePushed(newQuery, parameters, maxRecs);
		}
		else{ 

			//joined update: select the new values together with all columns of the target table,
			//then update the target table row by row

			//add all source columns into selectColumnList
			constValues.add(new SqlWildcardColumn(target));

			SqlSelectStatement makeUpdataable = new SqlSelectStatement(statement.getDialectProcessor());
			makeUpdataable.setColumns(constValues); 
			// The UPDATE's WHERE criteria and parameter list are reused, so only the rows the
			// UPDATE would touch are selected.
			makeUpdataable.setCriteria(statement.getCriteria()); 
			makeUpdataable.setTables(from);
			makeUpdataable.setParameterList(statement.getParameterList());
			SqlParser parser = new SqlParser(makeUpdataable);

			// Names are normalized against the connection's naming and dialect options before
			// execution.
			SqlParser.normalize(parser,
					getConnection(),
					new NameNormalizer(getConnection().getNamingOptions()),
					getConnection().getDialectOptions());

			ExecStatement sel = wrapStatement(stmt, parser, parameters, null);

			IResultSet modifiableRows = child.executeQuery(sel,parameters,0);

			StringBuilder sb = new StringBuilder("UPDATE ");
			sb.append(SqlBuilder.createBuilder().buildTable(target)).append(" SET ");
			QueryParameterCollection upWherePars = new QueryParameterCollection();
			
			ColumnInfo[] posMap = modifiableRows.getMetadata(); 
			//prepare UPDATE cycle to be reused for every iteration:
			for(int i = 0; i< posMap.length; i++)
			{
				// Parameters are named by 1-based position, "1", "2" and so on, one for each
				// select column.
				String parameterName = Integer.valueOf(i+1).toString(); 
				QueryParameter parameter = new QueryParameter(parameterName, posMap[i].getDataType(), null);
				upWherePars.add(parameter);
				// For example, with two SET entries and a three-column target, the select has five
				// columns. SET becomes "[a]=@1, [b]=@2", and columns 3–5 go to WHERE.
				if(i<set.size()) //only the leading columns are assigned in SET, the rest go to WHERE
				{
					if(i>0)sb.append(", ");
					sb.append("[").append(((SqlColumn)set.get(i)).getColumnName()).append("]");
					sb.append("=@").append(parameterName);//Set values
				}
			}//for

			int affectedRows = 0;
			while(modifiableRows.next())
			{
				// Every row starts from the same SET prefix and gets its own WHERE built from that
				// row's target-column values.
				StringBuilder builder2 = new StringBuilder(sb).append(" WHERE ");
				for(int j=0; j<posMap.length; j++)
				{
					QueryParameter p = upWherePars.get(j);
					Object val = modifiableRows.getValue(j); 
					// Every parameter, SET and WHERE alike, gets this row's value before its
					// clause text is written.
					p.setValue(val);
					if(j<set.size())continue;
					// The first WHERE column, at index set.size(), gets no AND. Each later one is
					// joined with AND.
					if(j>set.size())builder2.append(" AND "); 
					builder2.append("[").append(posMap[j].getColumnName()).append("]");
					// A NULL value is matched with IS NULL, because "= @p" never matches NULL in
					// SQL.
					if(val==null)
						builder2.append(" IS NULL");
					else
						builder2.append("=@").append(p.getName());
				}//where

				IDataStatement increaseStmt = wrapStatement(stmt, SqlParser.Parse(builder2.toString()),parameters, null);
				IResultSet res = executePushed(increaseStmt, upWherePars, maxRecs);
				// The affected rows of each per-row UPDATE are added up, so the returned
				// UpdateResult holds the total over all selected rows.
				affectedRows+=res.getRowsAffected();
			}//while
			return new UpdateResult(affectedRows);
		}
	}//executeUpdate


	/**
	 **Substitutes subqueries in scalar SELECTs (which are correspond to 'set' values in UPDATE statement)
	 ** into scalar values before using them in UPDATE 'set' statement. */
	private SqlCollection<SqlColumn> resolveSetValues(SqlCollection<SqlColumn> setList,	SqlSelectStatement[] scalars, QueryParameterCollection parameters) throws Exception
	{
		// Slots with a null SELECT are left untouched. Each resolved slot is replaced in place,
		// and the same collection is returned.
		for(int i=0; i<scalars.length; i++){
			SqlSelectStatement select = scalars[i];
			if(select==null)continue;
			// A SET value must come from exactly one column. Multi-column selects are rejected
			// before anything runs.
			if(select.getColumns().size()!= 1) throw new Exception("Multiple values cannot be assigned in the SET clause");
			SqlParser parser= new SqlParser(select);
			IDataStatement scalar=createStatement(new SQLQuery(parser, 1));
			// The scalar query goes to the top data access with the UPDATE's parameters.
			IResultSet rs = getDataAccess().executeQuery(scalar,parameters,0);
			rs.absolute(-1);
			// The query must return exactly one row. No row throws here, and a second row throws
			// after the value is read.
			if(!rs.next()){
				throw new Exception("Result of the SELECT query in the SET clause is empty.");
			}
			// The constant takes its type from the first column's metadata and its value from the
			// current row.
			SqlConstantColumn value = new SqlConstantColumn(new SqlValueExpression(new SqlValue(rs.getMetadata()[0].getDataType(), rs.getValue(0), null)));
			if(rs.next())throw new Exception("Result of the SELECT query is not scalar value in the SET clause.");
			setList.set(i, value);
		}
		return setList;
	}

//Public methods

	/**
	 * Executes the specified statement: decomposed when recursive,
	 * otherwise pushed to the top data access.
	 */
	@Override
	public IResultSet executeStatement( ExecStatement stmt, int maxRecs, boolean recursive) throws Exception
	{
		// With recursive set, the statement runs locally. Otherwise it must be a SELECT, and it is
		// pushed to the top data access.
		if(recursive)
		{
			SQLQuery sql = stmt.getQuery();
			QueryRewriter2 rw = new QueryRewriter2(
					sql.getQuery().getStatement(),
					getConnection(),
					pageConfig);
			// Statements re-evaluate by default. Only a DerivedSelect can turn this off, through
			// isReevaluationRequired.
			boolean isReevaluation=true;//the derived select may bypass re-evaluation

			if(sql.getQuery().getSelect() instanceof DerivedSelect)
				isReevaluation=((DerivedSelect)sql.getQuery().getSelect()).isReevaluationRequired();

			if(isReevaluation){
				IQueryEvaluationResult result = evaluateQuery(sql);
				// The evaluation decides what the rewriter may push down before decomposed
				// execution starts.
				rw.applyEvaluation(result, true);
				tracePush(result, rw.getPushedRank());
			}
	
			// The context message is built only when tracing is on. Otherwise null is passed.
			return executeDecomposed(stmt, maxRecs, rw, tracing? 
					traceHeader()+"Direct recursion"+
					(isReevaluation? "" : " (re-evaluation bypassed)") : null);
			
		}
		
		// The non-recursive path accepts only SELECT. Anything else throws, with the statement
		// rebuilt as SQL text in the message.
		if( !SelectQueryChecker.isSelectQuery(stmt.getQuery()))
			throw new Exception( "Provider doesn't support query: "+
					SqlBuilder.createBuilder().build(stmt.getQuery().getQuery().getStatement()) );
		
		if(tracing) traceMessage("*** Executing via IDataAccess chain top entry *** -> \n\t"+stmt.getQuery().getQuery().getStatement().toString()); //debug - about statement
		
		logStatement(stmt);
		IDataAccess child = getDataAccess();
		IResultSet result = null;
		
		traceParameters(stmt.getQueryParameters(), "Pushed parameters: ");
		// The statement's own parameters are used, not parameters from the caller.
		result = child.executeQuery(stmt, stmt.getQueryParameters(), maxRecs);
		return result;
	}

	/*--------------------------------------------------------------------------------
	public void connect()
		
	Connects the underlying data access
	--------------------------------------------------------------------------------*/
	@Override
	public void connect() throws Exception
	{
		dataAccess.connect();
	}
	
	@Override
	public void disconnect() throws Exception
	{
		dataAccess.disconnect();
	}
	
	@Override
	public IDataAccess getNext() throws Exception{return dataAccess;}
	/*--------------------------------------------------------------------------------
	public IResultSet executeQuery( IDataStatement stmt, QueryParameterCollection params, int maxRecords )

	Executes the query
	--------------------------------------------------------------------------------*/
	@Override
	public IResultSet executeQuery( IDataStatement stmt, QueryParameterCollection params, int maxRecords ) throws Exception
	{
		IResultSet result = null;
		SQLQuery query = stmt.getQuery();
		boolean passthrough;

		// A ConnectionContext2 reports passthrough directly. Otherwise the "QueryPassthrough"
		// property is parsed, with false as the default.
		if( connection instanceof ConnectionContext2 )
			passthrough = ((ConnectionContext2)connection).isQueryPassthrough();
		else passthrough = StringUtils2.parseBoolean(connection.getConnectionProperty("QueryPassthrough"),false);
			
		// Passthrough skips evaluation, decomposition and UPDATE rewriting entirely.
		if(passthrough)//passthrough is set to true
			return dataAccess.executeQuery( stmt, params, maxRecords);
					
		//SELECTs not handled by a chained ExecModel are evaluated and decomposed here
		if(SelectQueryChecker.isSelectQuery(query) && !usesSqlEngine(query.getQuery().getStatement())){
			
			result = null;
			if(tracing){
				String msg = traceHeader()+query.getQuery().getStatement().toString();
				System.out.println(msg);//for-each-ctx				
			}
			SqlQueryStatement sel = query.getQuery().getSelect();
			if(sel==null){
				// A missing select part means parsing failed, so the stored parse exception is
				// thrown. A generic one is used when none was recorded.
				Exception ex= query.getQuery().failedParseException;
				if(ex==null)ex=new Exception("Wrong query object");
				throw ex;
			}
			
			getCancelToken().reset();
			QueryRewriter2 rw = new QueryRewriter2(sel, getConnection(), pageConfig);
			// Forced decomposition, or a missing data access, skips evaluation. The statement is
			// then always decomposed locally.
			boolean isDecompositionForced= (stmt instanceof ExecStatement) && ((ExecStatement)stmt).isDecompositionForced();
			ExecStatement nodeStmt = null;
			if(!isDecompositionForced && dataAccess!=null)
			{//evaluate the query against the data access to decide what can be pushed
	
				IQueryEvaluationResult evaluation= evaluateQuery(query); 
				ResultInfo resultInfo = evaluation.getResultInfo(); 
			
				switch(resultInfo)
				{
				// The source supports the whole query, so it runs there unchanged and the rewriter
				// is not used.
				case Complete://full support - bypass the processor
					Exception exc = null;
					try{
						enterContext("Execmodel bypassed ->\n\t"+sel);
						result= dataAccess.executeQuery(stmt, params, maxRecords);
					}catch(Exception ex){exc=ex; throw ex;}
					finally{
						traceExit(exc, result);
					}
					return result;
					
				// For Partial, applyEvaluation gets false. For any other ResultInfo it gets true,
				// as in executeStatement.
				case Partial:
					rw.applyEvaluation(evaluation, false);
					break;
				default: //None 
					rw.applyEvaluation(evaluation, true);
					break;
				}
				tracePush(evaluation, rw.getPushedRank());
				nodeStmt= (stmt instanceof ExecStatement) ? (ExecStatement)stmt : wrapStatement(stmt, stmt.getQuery().getQuery(), params, null);
				// A non-null result means the rewriter obtained the full answer. Null falls
				// through to decomposed execution below.
				result = rw.execute(nodeStmt, maxRecords, this, connection);
				if(result!=null)return result;//result was obtained in full
				
			}else{//decomposition forced or no data access: execute without evaluation
				// Plain data statements are wrapped so that the decomposition path always gets an
				// ExecStatement.
				nodeStmt= (stmt instanceof ExecStatement) ? (ExecStatement)stmt : wrapStatement(stmt, stmt.getQuery().getQuery(), params, null);
			}
			
			result = executeDecomposed(nodeStmt, maxRecords, rw, tracing? "Decompose and execute evaluated query ->\n\t"+sel : null);
			return result;//decomposed result
		}
		
		// Without a data access, nothing other than the local SELECT path above can run.
		if(dataAccess==null)
			throw new Exception("Provider doesn't support query: "+query.getQuery().getOriginal());
				
		SqlStatement supportedSql = query.getQuery().getStatement();
		if(supportedSql instanceof SqlUpdateStatement)
		{
			SqlUpdateStatement updateStatement = (SqlUpdateStatement)supportedSql;
			SqlCollection tbls = updateStatement.getFromClause();
			// A non-empty FROM clause, or a subquery SELECT in SET, sends the UPDATE through
			// executeUpdate. Plain UPDATEs reach the last line unchanged.
			boolean joined = tbls!=null && tbls.size()>0;
			if(joined || hasSubQuerySet(updateStatement)){

				Exception exc = null;
				try{
					enterContext("Joined UPDATE or UPDATE with SELECT queries in the SET is being executed ->\n\t"+updateStatement+"\n");
					result= executeUpdate(stmt, updateStatement, params, maxRecords);
				}catch(Exception ex){exc=ex; throw ex;}
				finally{
					traceExit(exc, result);
				}
				return result;
			}//if joined or subquery in SET
		}//if

		// Every remaining statement goes to the wrapped source as is. This includes chained
		// SELECTs, unions handled by a chained model, and plain DML.
		return dataAccess.executeQuery(stmt, params, maxRecords);
	}

	/**
	 * Uses the same test as the uncorrelated-subquery case in executeUpdate: a SELECT subquery
	 * that is not SELECT INTO.
	 */
	private boolean hasSubQuerySet(SqlUpdateStatement updateStatement) {
		for(SqlColumn updClmn : updateStatement.getColumns())
			if(updClmn.getValueExpr() instanceof SqlSubQueryExpression && ((SqlSubQueryExpression) updClmn.getValueExpr()).getQuery() instanceof SqlSelectStatement && !(((SqlSubQueryExpression) updClmn.getValueExpr()).getQuery() instanceof SqlSelectIntoStatement))
				return true;
		return false;
	}
	
	public static void tracePush(IQueryEvaluationResult evaluation, OperationRank pushedLevelId) throws Exception{
		if(!tracing) return;
		
		System.out.println("Pushing level -> "+pushedLevelId);//debug - about pushing
		Hashtable<OperationRank,List<Object>> decomposedList =evaluation.getUnsupportedOperations();
		// Without a per-rank table, the flat list of unsupported elements is printed instead.
		if(decomposedList==null){
			System.out.print("Unsupported");
			traceElements(evaluation.getUnsupportedElements());
		}
		else 
			traceUnsupported(decomposedList);
	}

	private static void traceElements(List<Object> elements) throws Exception{
		if(elements==null || elements.size()==0) return;
		StringBuilder res = new StringBuilder("\telements:\n");
		SqlBuilder bld = SqlBuilder.createBuilder();
		// Repeated elements are printed only once, even if the evaluator lists them several times.
		HashSet<Object> addedSet = new HashSet<Object>();
		for(Object element:elements){
			if(addedSet.contains(element))continue;     
			addedSet.add(element);

			if(element instanceof SqlCriteria){
				res.append("\t\tSqlCriteria: ").append(bld.buildExpr((SqlCriteria)element));
			}else if(element instanceof SqlCondition){
				res.append("\t\tSqlCondition: ").append(bld.buildExpr((SqlCondition)element));
			}else if(element instanceof SqlColumn){
				res.append("\t\tSqlColumn: ").append(bld.buildExpr((SqlColumn)element));
			}else if(element instanceof SqlTable){
				res.append("\t\tSqlTable: ").append(bld.buildTable((SqlTable)element));
			}else if(element==PartialClauses.WHERE_PARTIAL){
				res.append("\t\tWHERE (partial only)");
			}else if(element==PartialClauses.GROUP_BY_PARTIAL){
				res.append("\t\tGROUP BY (partial)");
			}else if(element instanceof SqlJoin){
				res.append("\t\tSqlJoin: ").append(bld.buildExpr(((SqlJoin)element).getCondition()));
			}else res.append("\t\t ").append(element);
			res.append("\n");
		}//for
		System.out.print(res.toString());
	}//traceElements

	private static void traceUnsupported(Hashtable<OperationRank, List<Object>> decomposedList) throws Exception{
		if(decomposedList==null || decomposedList.size()==0) return;
		// Prints one block per rank. The order follows the Hashtable's key enumeration.
		for(OperationRank rank : decomposedList.keySet()){
			System.out.println("Unsupported '"+rank+"'");
			traceElements(decomposedList.get(rank));
		}
	}//traceUnsupported

//-------------------------------------------------------------------------------------------------------------------
//Private helpers

	/*--------------------------------------------------------------------------------
	private boolean usesSqlEngine(SqlStatement query)
	
	Returns whether specified query is handled by the chained data access
	--------------------------------------------------------------------------------*/
	private boolean usesSqlEngine(SqlStatement query)
	{
		// Unions are always built locally, even when a chained ExecModel exists.
		return chainedAccess && !(query instanceof SqlSelectUnionStatement); 
	}

	/*--------------------------------------------------------------------------------
	private void registerFunctions()

	Registers all functions supported by sql
	--------------------------------------------------------------------------------*/
	private void registerFunctions()
	{
		// Without a metadata provider there is nowhere to register functions, so the constructor
		// still succeeds.
		if( connection==null )
			return;
		
		connection.registerFunction(new AbsFunction());
		connection.registerFunction(new CeilingFunction());
		connection.registerFunction(new AbsValueFunction());
		connection.registerFunction(new FloorFunction());
		connection.registerFunction(new LowerFunction());
		connection.registerFunction(new ModFunction2());
		connection.registerFunction(new PowerFunction());
		connection.registerFunction(new RoundFunction());
		connection.registerFunction(new PiFunction2());
		connection.registerFunction(new LengthFunction());
		connection.registerFunction(new ConcatFunction());
		connection.registerFunction(new SubstringFunction());
		connection.registerFunction(new LeftFunction());
		connection.registerFunction(new DegreesFunction());
		connection.registerFunction(new RightFunction());		
		connection.registerFunction(new IfNullFunction());
		connection.registerFunction(new TrimFunction());
	}

	@Override
	public IDataStatement createStatement( SQLQuery query) throws Exception
	{
		// The data access may decline by returning null. A PassthroughStatement over the
		// connection is then used, and it is also used when there is no data access at all.
		IDataStatement stmt = dataAccess==null ? null : dataAccess.createStatement(query);
		
		if( stmt!=null )
			return stmt;
		return new PassthroughStatement( getConnection(), query );
	}
		
    @Override
    public PreparedResult prepareQuery( IDataStatement stmt ) throws Exception{return null;};


	/**
	* Returns catalog information.
	* @return array of <code>CatalogInfo</code> objects.
	* @see CatalogInfo
	*/
	@Override
	public CatalogInfo[] getCatalogs() throws Exception{ return fetchCatalogs();}
	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception{ return fetchSchemas(catalog);}

	/**
	* Tests connection to the data source.
	* @throws Exception
	*/
	@Override
	public void testConnection() throws Exception{checkConnection();}

	/**
	* Gets auto commit mode of the component. 
	* @return true if auto commit enabled
	* @throws Exception
	*/
	@Override
	public boolean getAutoCommit() throws Exception{return fetchAutoCommit();};

	/**
	 * Sets the auto commit mode of the component. 
	 * @param autoCommit true to set auto commit ON
	 * @throws Exception
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception{applyAutoCommit(autoCommit);};

	/**
	* Initiates a database transaction. 
	* @throws Exception
	*/
	@Override
	public void beginTransaction() throws Exception{startTransaction();};

	/**
	* Commits the changes made within single database transaction. 
	* @throws Exception
	*/
	@Override
	public void commitTransaction() throws Exception{commitChanges();};

	/**
	* Rolls back the changes made within single database transaction. 
	* @throws Exception
	*/
	@Override
	public void rollbackTransaction() throws Exception{rollbackChanges();};

	/**
	* Gets the transaction isolation level for the component. 
	* @return one of TransactionIsolationLevel levels
	* @throws Exception
	*/
	@Override
	public int getIsolationLevel() throws Exception{return fetchIsolationLevel();};

	/**
	 * Sets the transaction isolation level for the component. 
	 * @param isolationLevel one of TransactionIsolationLevel enum values to set
	 * @throws Exception
	 */
	@Override
	public void setIsolationLevel(int isolationLevel) throws Exception{applyIsolationLevel(isolationLevel);};
	
	/**
	* Resets the connection to original state. Does nothing here.
	* @throws Exception
	*/
	@Override
	public void reset() throws Exception{};
	
	@Override
	public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception{ return fetchTables(catalog, schema, table, types);}
	
	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception
	{ 
		// A cache hit returns the cached result's metadata whatever the catalog, schema or column
		// filter is.
		if (MetadataCache.isCached(table)) 
		{
			return MetadataCache.getCachedResult().getMetadata();
		}
		return fetchColumns(catalog, schema, table, column);
	}
	
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception{ return fetchPrimaryKeys(catalog, schema, table);}
	
	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int mode) throws Exception{ return fetchForeignKeys(catalog, schema, table, mode);}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception{ return fetchIndexes(catalog, schema, table);}

	@Override
	public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception{ return fetchProcedures(catalog, schema, procedure);}
	
	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception{return fetchProcedureParameters(catalog, schema, procedure);}

	/**
	* Cancels the statement execution. 
	* @param stmt a statement to cancel
	* @throws Exception
	*/
	@Override
	public void cancelQuery(IDataStatement stmt) throws Exception
	{
		// Cancellation is forwarded only when the page config supports it. Otherwise the shared
		// token is set, and the local exec nodes that hold it observe it.
		if(dataAccess!=null && pageConfig.isCancelSupported()){
			dataAccess.cancelQuery(stmt);//pass cancelQuery into underlying data access if it is supported (based on page config)
		}
		else getCancelToken().cancel();
	}
	
	/**
	* Returns the CancelState object that can be used for statement cancellation
	* @return cancellation object
	*/
	protected CancelState getCancelToken(){return cancelToken;}
	
	protected boolean fetchAutoCommit() throws Exception
	{
		// Each protected hook below forwards to dataAccess after a Check. Inheritors built without
		// a data access must override the hooks they use.
		Check.require(dataAccess!=null, "You should override the method: onGetAutoCommit");
		return dataAccess.getAutoCommit();
	};
	
	protected void applyAutoCommit(boolean autoCommit) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onSetAutoCommit");
		dataAccess.setAutoCommit(autoCommit);
	}
	protected void startTransaction() throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onBeginTransaction");
		dataAccess.beginTransaction();
	}
	
	protected void commitChanges() throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onCommitTransaction");
		dataAccess.commitTransaction();
	}
	
	protected void rollbackChanges() throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onRollbackTransaction");
		dataAccess.rollbackTransaction();
	}
	
	protected int fetchIsolationLevel() throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onGetIsolationLevel");
		return dataAccess.getIsolationLevel();
	}

	protected void applyIsolationLevel(int isolationLevel) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onSetIsolationLevel");
		dataAccess.setIsolationLevel(isolationLevel);
	}
	
	protected TableInfo[] fetchTables(String catalog, String schema, String table, String[] types) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onGetTables");
		return dataAccess.getTables(catalog, schema, table, types);
	};
	
	protected ColumnInfo[] fetchColumns(String catalog, String schema, String table, String column) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onGetColumns");
		return dataAccess.getColumns(catalog, schema, table, column);
	};
	
	protected PrimaryKeyInfo[] fetchPrimaryKeys(String catalog, String schema, String table) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: getPrimaryKeys");
		return dataAccess.getPrimaryKeys(catalog, schema, table);
	};

	protected ForeignKeyInfo[] fetchForeignKeys(String catalog, String schema, String table, int mode) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: getForeignKeys");
		return dataAccess.getForeignKeys(catalog, schema, table, mode);
	};
	
	protected IndexInfo[] fetchIndexes(String catalog, String schema, String table) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onGetIndexes");
		return dataAccess.getIndexes(catalog, schema, table);
	};
	
	protected SpInfo[] fetchProcedures(String catalog, String schema, String procedure) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onGetProcedures");
		return dataAccess.getProcedures(catalog, schema, procedure);
	};

	
	protected SpParameterInfo[] fetchProcedureParameters(String catalog, String schema, String procedure) throws Exception
	{
		Check.require(dataAccess!=null, "You should override the method: onGetProcedureParameters");
		return dataAccess.getProcedureParameters(catalog, schema, procedure);
	};
	
	/**
	 * Unlike the protected hooks, these three public methods forward without a Check.
	 */
	public CatalogInfo[] fetchCatalogs() throws Exception{ return dataAccess.getCatalogs();}
	public SchemaInfo[] fetchSchemas(String catalog) throws Exception{ return dataAccess.getSchemas(catalog);}
	public void checkConnection() throws Exception{dataAccess.testConnection();}
}//ExecModel
