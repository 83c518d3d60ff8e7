/*
 * Opens and reads one source table of a join, choosing how its rows are produced: a pivot or
 * unpivot query built over an extracted select, a nested join, a table-valued function, a
 * sub-query or CTE, or a query pushed to the provider. openResultSet picks a statement; select,
 * union and slice statements run through openStatement and the execution model, and everything
 * else goes through resolveTable. The base-class hooks at the end cast the opaque source object to
 * IResultSet and delegate to the protected helpers. The positioned flag is shared state: rewinding
 * or a successful page advance sets it, and readRow returns rows only while it is set, clearing it
 * once the set runs out.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.JoinType;
import cdata.sql.PIVOTType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SubQueryResultSet extends JoinedTableSource {

	/**
	 * Used for pushed single queries of non-left-semi joins, for derived selects pushed directly,
	 * and for every slice of a sliced query, including left-semi ones.
	 */
	private IDataAccess dataAccess;
	private ExecModelContract model;

	/**
	 * Passed to every query extraction; it also makes resolveTable run pushed single queries
	 * through the model's direct access.
	 */
	private boolean leftSemi;
	
	/**
	 * Set only by moveToStart and by a successful nextPageRowCount; readRow yields no row while it
	 * is false.
	 */
	private boolean positioned = false;

	/**
	 * Read once from the config (default false) and handed to each TypedValue that readRow builds.
	 */
	private boolean useRsbTime;
	
	SubQueryResultSet(IDataAccess dataAccess, ExecModelContract model, SqlTable table, JoinType jointype, 
		CancelState cstate, boolean hookNext, ConnectionContext ctxt) 
	{
		super(table, jointype, cstate, hookNext, ctxt);
		this.dataAccess = dataAccess;
		this.model = model;
		
		leftSemi = (jointype == JoinType.LEFT_SEMI);
		useRsbTime = model.getConfig().getBoolean(DbOptions.UseRSBTime, false);
	}

	protected ColumnInfo[] readMetadata(IResultSet resultSet, QueryOptions queryOptions) throws Exception {
		return resultSet.getMetadata();
	}

	protected void closeResultSet(IResultSet resultSet) throws Exception {
		if (resultSet != null) {
			resultSet.close();
		}
	}
	
	/**
	 * schemaOnly 2 asks for metadata only; a sub-query that analysis shows must be empty is raised
	 * to 2 here before it runs.
	 */
	protected IResultSet openResultSet(QueryOptions queryOptions, SqlTable table, ColumnInfo[] metadata, 
			DataRow prevRowForDependent, int schemaOnly) throws Exception 
	{
		boolean executeSubstitutedNestedTable = false;
		SqlQueryStatement statement = null;
		// When tracing is off the message stays empty; the branches below replace it only when
		// tracing.
		String traceMsg = (ExecModel.tracing) ? "Composing query to push into '" + dataAccess + "'" : "";
		
		if (table.getPivot() != null) {
			//build the pivot/unpivot query on top of the extracted select
			
			QueryExtractor extractor = queryOptions.extract(leftSemi, table, model.getConfig()); 
			//only the first extracted select is used
			SqlQueryStatement pivotQuery = extractor.getParsers()[0].getSelect();
			// Returns null for an unpivot whose projection has no wildcard.
			String[] pivotColumnNames = pivotColumnNames(pivotQuery.getColumns(), table, queryOptions, metadata, prevRowForDependent);
			statement = queryOptions.buildPivotQuery(pivotQuery, table, pivotColumnNames);
			if (statement != null && ExecModel.tracing) {
				traceMsg = "*** Construct and execute internal " + (table.getPivot().getType() == PIVOTType.PIVOT ? "pivot" : "unpivot") + 
						" query ***\n\t" + statement;
			}
		} else {
			// A nested join whose alias has the prefix leaves statement null, so it is opened
			// through resolveTable; any other nested join runs the first extracted select.
			if (table.getNestedJoin() != null) {
				String alias = table.getName();
				if (!StringUtils.isNullOrEmpty(alias) && alias.startsWith("mj1234567890")) {
					//the nested join was already pushed
					executeSubstitutedNestedTable = true;
				} else {
					QueryExtractor extractor = queryOptions.extract(leftSemi, table, model.getConfig()); 
					statement = extractor.getParsers()[0].getSelect();
				}
				if (ExecModel.tracing) {
					traceMsg = (executeSubstitutedNestedTable) ? "*** Pushing join ***"
							: "*** Executing nested join ***"; 
				}
			} else {
				// A table-valued function leaves statement null, so resolveTable executes it.
				if (table.isFunctionValueTable()) {
					if (ExecModel.tracing) {
						traceMsg = "*** Executing TVF-query ***";
					}
				} else {
					// A table with no query also leaves statement null and falls through to
					// resolveTable.
					statement = table.getQuery();
					if (statement != null) {
						if (ExecModel.tracing) {
							if (statement instanceof NamedUnionStatement) {
								boolean isUnionSource = ((NamedUnionStatement) statement).isDistinct();
								String alias = ((NamedUnionStatement) statement).getLabel();
								traceMsg = "*** Executing " + (isUnionSource ? "recursive " : "union ") + "CTE query of name '" +
										alias + "' ***\n\t" + statement;
							} else {
								traceMsg = "*** Executing sub-query ***\n\t" + statement;
							}
						}
						//behavior 2 requests the schema only
						if (schemaOnly != 2) {
							queryOptions.analyze(table);
							// The sub-query still runs, but as 2, so only its metadata comes back.
							if (queryOptions.expectsEmptyResult(table)) {
								schemaOnly = 2;
								if (ExecModel.tracing) {
									traceMsg = "*** Executing sub-query (schema-only detected) ***\n\t" + statement;
								}
							}
						}
					}
				}
			}
		}

		IResultSet result = null;
		Exception traceEx = null;
		// The context is entered before anything executes, and traceExit runs in finally with the
		// exception (or null) and the result, so the context is left even when opening fails; the
		// exception is rethrown unchanged.
		try {
			ExecModel.enterContext(traceMsg);
			if (statement != null && (statement instanceof SqlSelectStatement
					|| statement instanceof SqlSelectUnionStatement
					|| statement instanceof SliceStatement) ) {
				result = openStatement(statement, prevRowForDependent, schemaOnly, queryOptions);
			} else {
				result = resolveTable(table, queryOptions, schemaOnly);
			}
		} catch (Exception e) {
			traceEx = e;
			throw e;
		} finally {
			ExecModel.traceExit(traceEx, result);
		}
		
		return result;
	}
	
	/**
	 * Gathers the source column names (alias preferred over name) that the pivot query is built
	 * from. A PIVOT always needs them; an UNPIVOT needs them only when its projection has a
	 * wildcard, and otherwise gets null.
	 */
	private String[] pivotColumnNames(SqlCollection<SqlColumn> projection, 
			SqlTable table, QueryOptions queryOptions, ColumnInfo[] metadata, DataRow prevRowForDependent)
					throws Exception 
	{
		ColumnInfo[] pivotSchema = null;
		
		//the source columns are needed for a pivot or a wildcard projection
		boolean forceIdentifiers = (table.getPivot().getType() == PIVOTType.PIVOT);
		
		if (!forceIdentifiers) {
			for (SqlColumn col : projection) {
				// A wildcard is recognised either by its column class or by a plain "*" column
				// name.
				if ((col instanceof SqlWildcardColumn) || StringUtils.isEqual(col.getColumnName(), "*")) {
					forceIdentifiers = true;
					break;
				}
			}
		}
		
		if (forceIdentifiers) {
			if (table.isSourceTable()) {
				// A source table takes its columns from the provider config without running any
				// query.
				pivotSchema = model.getConfig().getColumns(table.getCatalog(), table.getSchema(), table.getName());
			} else {
				//only the schema of the source is requested
				IResultSet schemaResult = openResultSet(queryOptions, new SqlTable(table.getCatalog(), table.getSchema(), 
						table.getName(), table.getAlias(), table.getJoin(), table.getNestedJoin(), table.getQuery(), table.getTableValueFunction(), 
						table.getCrossApply(), 
						null), metadata, prevRowForDependent, 2);
				// Only the schema is needed, so the set is closed as soon as its metadata has been
				// read.
				pivotSchema = schemaResult.getMetadata();
				closeResultSet(schemaResult);
			}
		}
		
		if (pivotSchema == null) {
			return null;
		}
		
		String[] pivotColumns = new String[pivotSchema.length];
		HashSet<String> checkDupes = new HashSet<String>();
		// Duplicates are compared case-insensitively: with "Id" and "ID", both lower-case to "id",
		// so the second triggers checkDuplicateColumn against a table named after the pivot alias;
		// the name is still stored if that check returns.
		for (int i = 0; i < pivotSchema.length; i++) {
			ColumnInfo ci = pivotSchema[i];
			String name = (StringUtils.isNullOrEmpty(ci.getColumnAlias())) ? ci.getColumnName() : ci.getColumnAlias();
			String lowerName = name.toLowerCase();
			if (checkDupes.contains(lowerName)) {
				//a column name occurs more than once in the pivot source
				SqlUtils.checkDuplicateColumn(name, new SqlTable(table.getPivot().getAlias()));
			}
			checkDupes.add(lowerName);
			pivotColumns[i] = name;
		}
		return pivotColumns;
	}
	
	/**
	 * The first source that matches wins: the metadata cache, a system table function, a result
	 * the current statement holds under the table name, and only then extraction and execution of
	 * the pushed query.
	 */
	private IResultSet resolveTable(SqlTable table, QueryOptions queryOptions, int schemaOnly) throws Exception {

		if (MetadataCache.isCached(table)) {
			return MetadataCache.getResultSet();
		}
		
		if (SystemTableFunctions.isSystemFunction(table)) {
			return SystemTableFunctions.execute(table.getTableValueFunction());
		}
		
		ProviderConfig prov = model.getConfig();
		
		ExecStatement exec = queryOptions.getContext().getStatement();
		// The instanceof test also rejects a null statement, so a context without one skips this
		// lookup.
		if (exec instanceof ExecStatement) {
			CachedResultSet tableSet = exec.getTableResult(table.getName());
			if (tableSet != null) {
				return tableSet;
			}
		}

		QueryExtractor extractor = queryOptions.extract(leftSemi, table, prov);
		SqlParser[] queries = extractor.getParsers();
	
		// For a source table the pushed query is not run at all; its config columns are wrapped in
		// a row-less result set. Other tables still run, but as schema-only (2).
		if (queryOptions.expectsEmptyResult(table)) {
			//an empty resultset is expected, so only the metadata is needed
			if (table.isSourceTable()) {
				if (ExecModel.tracing) {
					ExecModel.traceMessage(queries.length > 1
							? "!!! Sliced pushed query suppressed because the empty resultset is expected. Metadata request only !!!"
							: "!!! Pushed query suppressed because the empty resultset is expected. Metadata request only !!! -> \n\t" + 
							queries[0].getSelect());
				}
				ColumnInfo[] columns = prov.getColumns(table.getCatalog(), table.getSchema(), table.getName());
				return wrapMetadata(InfoUtilities.convertToMetaInfos(columns));
			}

			schemaOnly = 2;
			if (ExecModel.tracing) {
				ExecModel.traceMessage("!!! Pushed query assigned with CCmdBehavior.SCHEMA_ONLY because the empty resultset is expected !!! -> \n\t" + 
						queries[0].getSelect());
			}
		}
		
		// Decides below whether a single pushed query goes straight through model.executeQuery or
		// takes the data-access path with its function checks.
		boolean streamedAlways = (queryOptions.isStreamed(table) || extractor.isStreamed());

		// More than one parser means the query was sliced; each slice's select is added in order
		// to a UnionSliceStatement and read through one SlicedResultSet, so vertical slicing and
		// the single-query path below are skipped.
		if (queries.length > 1) {
			//sliced query: collect the selects of all slices
			SliceStatement unionSet = new UnionSliceStatement();
			
        	if (ExecModel.tracing) {
        		ExecModel.traceMessage("*** Sliced! Composing united resultset with ");
        	}
        	
			for (int i = 0; i < queries.length; i++) {
				SqlParser parser = queries[i];
        		if (ExecModel.tracing) {
        			System.out.println("\t\tslice (" + i + ") >>> " + parser.getStatement());
        		}
				unionSet.addSelect(parser.getSelect());
			}
        			        	
			//combine the slices into one union resultset
			return unionResultSet(unionSet, schemaOnly, queryOptions, streamedAlways);
		}
		
		// Vertical slicing is tried only when rows are wanted and the slice manager holds a
		// SliceHandle that allows it. The table mapping is copied onto the pushed select's table
		// so the slice is mapped like the original; a null result falls back to the plain pushed
		// query.
		if (schemaOnly != 2) {
			Object handleOrSlice = queryOptions.getContext().getSliceManager().lookup(table);
			if (handleOrSlice instanceof SliceHandle && ((SliceHandle)handleOrSlice).canSliceVertically()) {
				SliceStatement verticalSet = new VerticalSliceStatement(((SliceHandle)handleOrSlice).getSliceColumns());
				verticalSet.addSelect(queries[0].getSelect());
				queryOptions.getContext().getStatement().setTableMapping(queries[0].getSelect().getTable(), 
					queryOptions.getContext().getStatement().getTableMapping(table));
				if (ExecModel.tracing) {
					ExecModel.traceMessage("*** Slicing the pushed query vertically *** -> \n\t" + queries[0].getSelect());
				}
				IResultSet vset = sliceResultSet(verticalSet, schemaOnly, queryOptions, streamedAlways);
				if (vset != null) {
					return vset;
				}
				ExecModel.traceMessage("*** (Warning!) Slicing the pushed query vertically did not succeed *** -> \n\t" + queries[0].getSelect());
			}
	     }
		 
		// The statement is built from the first parser and registered with the model before either
		// execution path below runs it.
		ExecStatement query = model.createStatement(queryOptions.getContext().getStatement(), queries[0], 
				null, queryOptions.getContext().getExecOptions());
		if (ExecModel.tracing) {
			SqlQueryStatement sqs = queries[0].getSelect();
			String querySql = (sqs == null) ? queries[0].getOriginal() : sqs.toString();
			ExecModel.traceMessage("*** Pushed query " + 			
					(schemaOnly == 2 ? "(schema only) " : "") + 
					"*** -> \n\t" + querySql);
		}
		
		model.registerStatement(query);
		
		// Streamed queries skip the connection choice, the parameter trace and the table-valued
		// function checks.
		if (streamedAlways) {
			return model.executeQuery(query, query.getQueryParameters(), schemaOnly);
		}
		
		// Left-semi joins use the model's direct access instead of the data access given to
		// the constructor.
		IDataAccess conn = (leftSemi) ? model.getDirectAccess() : this.dataAccess;

		ExecModel.traceParameters(query.getQueryParameters(), "Pushed parameters: ");
		
		//table valued functions are only executed when passed through, handled locally or listed as server side functions
		if (table.isFunctionValueTable()) {
			boolean passedThroughFunction = prov.getBoolean("QueryPassthrough", false) || query.getQueryPassThrough();
			if (SqlUtils.requiresPassThrough(table)) {
				query.setQueryPassThrough(true);
			} else if (!passedThroughFunction) {
				if (LocalTableFunctionAccess.supports(table)) {
		        	return new LocalTableFunctionAccess(prov, prov.getConnection()).executeQuery(query, query.getQueryParameters(), schemaOnly);
				}
				String[] serverFunctions = prov.getStringArray(DbOptions.ServerSideFunctions, (String[]) null);
				boolean found = false;
				// The loop stops at the first match; a missing list matches nothing, so the
				// function is rejected.
				for (int i = 0; serverFunctions != null && i < serverFunctions.length && !found; i++) {
					found = StringUtils.isEqual(table.getName(), serverFunctions[i]);
				}
				if (!found) {
					throw new Exception("Table value function [" + table.getName() + "] is not supported");
				}
			}
		}

		return conn.executeQuery(query, query.getQueryParameters(), schemaOnly);
	}

	private IResultSet wrapMetadata(ColumnInfo[] metaInfos) {
		return new EmptyMetadataResultSet(metaInfos);
	}
	
	
	/**
	 * Slices always use the data access given to the constructor, even for left-semi joins;
	 * previousSlice is called on the new set before it is returned.
	 */
	private IResultSet unionResultSet(SliceStatement query, int schemaOnly, QueryOptions queryOptions, 
			boolean streamedAlways) throws Exception 
	{
		SlicedResultSet  union = new SlicedResultSet(query.getSelects(), dataAccess, model, schemaOnly, queryOptions, 
			streamedAlways);
		
		union.previousSlice();
		
		return union;
	}
	
	/**
	 * The slice statement gets no exec options; the slice manager may return null, which the
	 * caller treats as a failed vertical slice.
	 */
	private IResultSet sliceResultSet(SliceStatement query, int schemaOnly, QueryOptions queryOptions, boolean streamedAlways) throws Exception {
		ProviderConfig cfg = model.getConfig();
		ExecStatement execSt = model.createStatement(queryOptions.getContext().getStatement(), 
				  new SqlParser(query), 
				  null, null);
		
		return queryOptions.getContext().getSliceManager().execute(execSt, schemaOnly, 
				model, cfg);
	}

	/**
	 * A null parameter source is returned as it is; a non-null one is bound to the query context.
	 */
	private ParamSource createStatementHandle(SqlQueryStatement statement, QueryOptions queryOptions) throws Exception {
		ParamSource paramSource = queryOptions.getParamSource(statement);
		if (paramSource != null) {
			paramSource.bindContext(queryOptions.getContext());
		}
		return paramSource;
	}

	/**
	 * Same as createStatementHandle, but binds the parameter source to the outer row instead of
	 * the context.
	 */
	private ParamSource createStatementHandleWithRow(SqlQueryStatement statement, QueryOptions queryOptions, 
			DataRow row) throws Exception {
		ParamSource paramSource = queryOptions.getParamSource(statement);
		if (paramSource != null) {
			paramSource.bindRow(row);
		}
		return paramSource;
	}
	
	protected boolean isRsbTimeUsed() {
		return useRsbTime;
	}
	
	/**
	 * Dependent statements always stream and take parameters from the previous outer row if given,
	 * else from the context. A derived select marked as pushed directly bypasses the model
	 * and runs with behavior 0 whatever schemaOnly asks. Other derived selects stream unless the
	 * driver resolves them.
	 */
	protected IResultSet openStatement(SqlQueryStatement statement, DataRow prevRowForDependent, 
			int schemaOnly, QueryOptions queryOptions) throws Exception 
	{
		boolean streamedAlways = false;
		ExecStatement execSt = model.createStatement(queryOptions.getContext().getStatement(), 
				  new SqlParser(statement), 
				  null, null);
		
		if (isDependent()) {
			//dependent query: bind the parameters from the context or from the previous row
			ParamSource paramSource = (prevRowForDependent == null) ? createStatementHandle(statement, queryOptions) 
				: createStatementHandleWithRow(statement, queryOptions, prevRowForDependent);
			if (paramSource == null) {
				//NOT dependent after all
			} else {
				execSt.setParamSource(paramSource);
			}
			// Streaming is forced even when no parameter source was found.
			streamedAlways = true;
		} else {
			if (statement instanceof DerivedSelect) {
				if (((DerivedSelect)statement).isPushedDirectly()) {
					if (ExecModel.tracing) {
						ExecModel.traceMessage("*** Part of the mocked query pushed directly to provider  -> \n\t" + statement);
					}
					
					ExecModel.traceParameters(execSt.getQueryParameters(), "Pushed parameters: ");
					
					return dataAccess.executeQuery(execSt, execSt.getQueryParameters(), 0);
				} 
				if (((DerivedSelect)statement).isDriverResolved()) {
					streamedAlways = false;
				} else {
					streamedAlways = true;
				}
			}
		}
		
		return model.execute(execSt, schemaOnly, streamedAlways);
	}

	/**
	 * Rewinds to the start and re-arms positioned, which readRow needs before it returns any row.
	 */
	protected void moveToStart(IResultSet set) throws Exception {
		set.absolute(ScrollableCursor.START);
		positioned = true;
	}
	
	/**
	 * Fills the caller's nextRow with one TypedValue per metadata column, in column order, and
	 * returns it. A null or unpositioned set yields null without being read; at the end of the set
	 * positioned is cleared, so later calls return null until a rewind or page advance.
	 */
	protected DataRow readRow(IResultSet set, DataRow nextRow) throws Exception {
		DataRow row = null;
		if (set == null || !positioned) {
			positioned = false;
			row = null;
		} else if (set.next()) {
			row = nextRow;
			ColumnInfo[] metaInfos = set.getMetadata();
			for (int i = 0; i < metaInfos.length; i++) {
				row.addValue(new TypedValue(set.getValue(i), 
	                                metaInfos[i].getDataType(), 
	                                useRsbTime));
			}
		} else {
			//no further rows
			positioned = false;
		}
	 
		return row;
	}

	/**
	 * Returns the current page's row count when setIndexWithinPage(-1) succeeds, else -1; unlike
	 * nextPageRowCount it leaves positioned untouched. The set must be an IPageResult or the cast
	 * throws.
	 */
	protected int getPageRowCount(IResultSet set) throws Exception {
		return (((IPageResult)set).setIndexWithinPage(-1))
			? ((IPageResult)set).getRowsInPage() : -1;
	}

	/**
	 * Returns -1 when there is no next page or its index cannot be set; on success it re-arms
	 * positioned so readRow reads the new page.
	 */
	protected int nextPageRowCount(IResultSet set) throws Exception {
		if (((IPageResult)set).nextPage()) {
			if (((IPageResult)set).setIndexWithinPage(-1)) {
				positioned = true;
				return ((IPageResult)set).getRowsInPage();
			}
		}
		return -1;
	}

	protected void addPageWatcher(IResultSet set, INextPageWatcher watcher) {
		set.addNextPageWatcher(watcher);
	}
	
	/**
	 * A result set with columns but no rows: navigation returns false, values are null and no rows
	 * are affected.
	 */
	class EmptyMetadataResultSet implements IResultSet {

		private ColumnInfo[] metaInfos;
		
		public EmptyMetadataResultSet(ColumnInfo[] metaInfos) { 
			this.metaInfos = metaInfos;
			// Null metadata becomes zero columns.
			if (metaInfos == null) {
				this.metaInfos = new ColumnInfo[0];
				return;
			}
			
			//pseudo columns are left out
			List<ColumnInfo> validColumns = new ArrayList<ColumnInfo>();
			for (ColumnInfo colInfo : metaInfos) {
				// Columns whose IsPseudoColumn extra info is "true" are dropped, so five columns
				// with one pseudo column leave four; the original array is kept when nothing was
				// removed.
				if (!StringUtils.isEqual(colInfo.getExtraInfo("IsPseudoColumn"), "true")) {
					validColumns.add(colInfo);
				}
			}
			if (validColumns.size() < this.metaInfos.length) {
				this.metaInfos = validColumns.toArray(new ColumnInfo[validColumns.size()]);
			}
		}
		
		@Override
		public boolean previous() throws Exception {
			return false;
		}
		
		@Override
		public boolean next() throws Exception {
			return false;
		}
		
		@Override
		public boolean absolute(int row) throws Exception {
			return false;
		}
		
		@Override
		public void close() throws Exception {}

		@Override
		public void addNextPageWatcher(INextPageWatcher watcher) {
			//not relevant
		}
		
		@Override
		public ColumnInfo[] getMetadata() throws Exception {
			return metaInfos;
		}

		@Override
		public Object getValue(int idx) throws Exception {
			return null;
		}
		
		@Override
		public Object getValue(int idx, int type) throws Exception {
			return null;
		}

		@Override
		public int getColumnCount() {
			return metaInfos.length;
		}

		@Override
		public int getRowsAffected() throws Exception {
			return 0;
		}
	}
	
	/**
	 * Each hook below casts its Object to IResultSet, so only objects returned by open may be
	 * passed in.
	 */
	@Override
	protected void watchNextPage(Object set, INextPageWatcher watcher) {
		addPageWatcher((IResultSet) set, watcher);
	}
	
	@Override
	protected int fetchNextPage(Object set) throws Exception {
		return nextPageRowCount(	(IResultSet) set);
	}
	
	@Override
	protected int fetchCurrentPage(Object set) throws Exception {
		return getPageRowCount((IResultSet) set);
	}
	
	@Override
	protected DataRow fetchRow(Object set, DataRow nextRow) throws Exception {
		return readRow((IResultSet) set, nextRow);
	}
	
	@Override
	protected void rewind(Object set) throws Exception {
		moveToStart((IResultSet) set);
	}
	
	@Override
	protected Object open(QueryOptions queryOptions, SqlTable table, 
			ColumnInfo[] metadata, DataRow prevRowForDependent, int schemaOnly) throws Exception 
	{
		return openResultSet(queryOptions, table, metadata, prevRowForDependent, schemaOnly);
	}
	
	@Override
	protected void closeSource(Object set) throws Exception {
		closeResultSet((IResultSet)set);
	}
	
	@Override
	protected ColumnInfo[] getSourceMetadata(Object set, QueryOptions queryOptions) throws Exception {
		return readMetadata((IResultSet) set, queryOptions);
	}	
}
