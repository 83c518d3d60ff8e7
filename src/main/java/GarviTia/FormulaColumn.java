/*
 * Computes a query column by evaluating a formula over its argument columns. buildColumnInfo
 * prepares the arguments, asks the formula for its result type through a metadata context that
 * first looks up referenced columns among the arguments' sources, and stores the resulting data
 * type; evaluateValue and evaluateNullable then gather argument values for each row and call the
 * formula's function, wrapping the result with that stored type. A NullColumn placeholder keeps
 * the argument list non-empty but is skipped whenever values are gathered.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFormula;
import cdata.sql.IFunction;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.MetaInfo;
import cdata.sql.ResultDataType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class FormulaColumn extends ComputedColumn
{
    private IFormula			formula;
    /**
     * Unlimited until setWidth is called on a column that has no parent.
     */
    private int					width			= Integer.MAX_VALUE;
    private String			    alias			= null;
    /**
     * Overwritten by buildColumnInfo with the formula's resolved type; results from evaluation
     * carry whatever value this holds at the time.
     */
    private int					dataType		= -99;
    private FormulaEvaluationContext	evalContext	= null;
    /**
     * Shared across evaluations; evaluateValue sets its result type per call and clears it
     * afterwards.
     */
    private FunctionEvaluationContext	functionContext	= null;
    
    public FormulaColumn(SqlFormulaColumn column, IFormula formula, String name, QueryNode table, FormulaEvaluationContext evalContext)
    {
        super(column, name, table);

        alias	= column.getAlias();
        
        // Without an explicit alias the column name is used, e.g. name TOTAL and no alias gives
        // alias TOTAL.
        if (StringUtils.isEmpty(alias))
            alias	= name;
        
        this.evalContext	= evalContext;
        this.functionContext	= new FunctionContextAdapter(evalContext);

        this.formula	= formula;
        
        // A formula without parameters still gets one placeholder argument.
        if (column.getParameters().size() == 0)
            addArgument(null, new NullColumn(table));
    }

    @Override
    protected ColumnInfo buildColumnInfo(ConnectionContext context)
        throws Exception
    {
        // Arguments must be prepared before the metadata context inspects their sources.
        for (TreeNode arg : getArguments())
            arg.prepare(context);
        
        FormulaMetadataContext	mc	= new FormulaMetadataContext(this.evalContext, getArguments());
        
        // Type, size, precision and scale of the new column come from this result; the remaining
        // MetaInfo arguments are fixed.
        ResultDataType	resultType	= formula.getResultDataType(mc);
        
        ColumnInfo	c	= new MetaInfo(
        							-1,
	                                "",
	                                "",
	                                "",
	                                "",
	                                getColumnName(),
	                                alias,
	                                resultType.DataType,
	                                0,
	                                resultType.ColumnSize,
	                                resultType.Precision,
	                                resultType.Scale,
	                                false,
	                                false,
	                                false,
	                                true,
	                                true,
	                                false,
	                                false,
	                                null,
	                                null,
	                                null);

        // Cached so each row evaluation can tag its result without asking the formula again.
        this.dataType	= c.getDataType();

        return c;
    }

    @Override
    public void setWidth(int width)
    {
        // Only a column without a parent accepts a width; otherwise the call is ignored.
        if (getParent() == null)
            this.width = width;
    }

    @Override
    public int getWidth()
    {
        return this.width;
    }

    @Override
    protected RowValueItem evaluateValue(DataRow row)
            throws Exception
    {
        List		args	= new ArrayList();
        
        for (TreeNode arg : getArguments())
        {
            // Skipping the placeholder means a parameterless formula's function receives an empty
            // array, not a single null.
            if (arg instanceof NullColumn)
                continue;
            
            args.add(arg.evaluateLiteral(row).getValue());
        }

        IFunction	function	= formula.getFunction(evalContext);
        
        // The context is shared, so the result type is set just for this call and cleared in the
        // finally block even when evaluation throws.
        functionContext.setFunctionResultDataType(formula.getResultDataType(evalContext));
        
        try
        {
            return new ResultValue(function.evaluate(functionContext, args.toArray()), dataType, getOwner().usesRsbTime());
        }
        finally
        {
            functionContext.setFunctionResultDataType(null);
        }
    }

    @Override
    protected RowValueItem evaluateNullable(DataRow row)
            throws Exception
    {
        List		args	= new ArrayList();
        
        for (TreeNode arg : getArguments())
        {
            if (arg instanceof NullColumn)
                continue;
            
            // Null-aware evaluation may return null; it is passed to the function as a null
            // argument so argument positions stay aligned.
            RowValueItem	value	= arg.evaluateNullLiteral(row);
            
            if (value != null)
                args.add(value.getValue());
            else
                args.add(null);
        }
        
        IFunction	function	= formula.getFunction(evalContext);
        
        // Unlike evaluateValue, this path does not set a result type on the function context.
        return new ResultValue(function.evaluate(functionContext, args.toArray()), dataType, getOwner().usesRsbTime());
    }

    /**
     * Argument that evaluates to the constant NULL_VALUE in both evaluation modes and needs no
     * preparation.
     */
    class NullColumn extends NamedColumn
    {
        public NullColumn(QueryNode parent)
        {
            super(new SqlValueExpression(SqlValueType.NULL, null), parent, null);
        }
        
        @Override
        public void prepare(ConnectionContext context)
                throws Exception
        {
            // empty
        }

        @Override
        public RowValueItem evaluateLiteral(DataRow row)
                throws Exception
        {
            return ConstantValues.NULL_VALUE;
        }
        
        @Override
        public RowValueItem evaluateNullLiteral(DataRow row)
                throws Exception
        {
            return ConstantValues.NULL_VALUE;
        }
        
        @Override
        protected QueryElement copy()
            throws Exception
        {
            // A copy is a fresh NullColumn under the same parent, since the class holds no other
            // state.
            return new NullColumn(getParent());
        }
    }
    
    /**
     * Exposes the formula context's connection, comparers and converters to functions at
     * evaluation time; being static, it holds no reference to the column.
     */
    static class FunctionContextAdapter extends FunctionEvaluationContext
    {
        private FormulaEvaluationContext formulaContext;
        
        public FunctionContextAdapter(FormulaEvaluationContext formulaContext)
        {
            this.formulaContext = formulaContext;
        }
        
        @Override
        public IDataConnection getConnection()
        {
            return formulaContext.getConnection();
        }
        
        @Override
        public IValueComparer getComparer()
        {
            return formulaContext.getComparer();
        }
        
        @Override
        public IValueConverter getConverter()
        {
            return formulaContext.getConverter();
        }
        
        @Override
        public IValueConverter getClientConverter()
        {
            return formulaContext.getClientConverter();
        }
    }
    
    /**
     * Used only while building column info: everything delegates to the base context except column
     * metadata lookup.
     */
    class FormulaMetadataContext extends FormulaEvaluationContext
    {
        private FormulaEvaluationContext    baseContext;
        private List<TreeNode>                columns;
        
        public FormulaMetadataContext(FormulaEvaluationContext baseContext, List<TreeNode> columns)
        {
            this.baseContext    = baseContext;
            this.columns        = columns;
        }
        
        @Override
        public IDataConnection getConnection()
        {
            return baseContext.getConnection();
        }
        
        @Override
        public IValueConverter getConverter()
        {
            return baseContext.getConverter();
        }
        
        @Override
        public IValueConverter getClientConverter()
        {
            return baseContext.getClientConverter();
        }
        
        @Override
        public IValueComparer getComparer()
        {
            return baseContext.getComparer();
        }
        
        @Override
        public ColumnInfo getMetadata(SqlColumn column)
            throws Exception
        {
            // The table alias is passed only when the referenced column names a table, so an
            // unqualified reference matches by column alias alone.
            ColumnInfo      info    = findColumnInfo(
                                        columns, 
                                        column.getAlias(),
                                        column.getTable() == null ? null : column.getTable().getAlias());
            
            // Columns not found among the argument sources fall back to the base context's
            // metadata.
            return info == null ? baseContext.getMetadata(column) : info;
        }
        
        @Override
        public IFunction getFunction(SqlFormulaColumn column)
            throws Exception
        {
            return baseContext.getFunction(column);
        }
        
        @Override
        public boolean getAcceptSourceDateTimeString()
        {
        	return baseContext.getAcceptSourceDateTimeString();
        }
        
        @Override
        public Hashtable<String, Object> getPreEvaluateValues()
        {
            return baseContext.getPreEvaluateValues();
        }
        
        /**
         * Depth-first search: a source with its own column list is searched recursively; otherwise
         * a visible ColumnNode matches when its alias equals columnAlias ignoring case and
         * tableAlias is empty or equals its table alias. The first match in argument order wins,
         * e.g. an unqualified price matches the first visible column aliased PRICE.
         */
        private ColumnInfo findColumnInfo(List<TreeNode> columns, String columnAlias, String tableAlias)
        {
            for (TreeNode node : columns)
            {
                for (QueryNode p : node.getSources())
                {
                    List  list  = p.getColumns();
                    
                    if (list != null)
                    {
                        ColumnInfo      info    = findColumnInfo(list, columnAlias, tableAlias);
                        
                        if (info != null)
                            return info;
                    }
                    else if ((p instanceof ColumnNode) && !p.isHidden()
                            && StringUtils.equalsIgnoreCase(p.getAlias(), columnAlias)
                            && (StringUtils.isEmpty(tableAlias) || StringUtils.equalsIgnoreCase(p.getTableAlias(), tableAlias)))
                        return p.getColumnInfo(-1, 0);
                }
            }
            
            // No match returns null so getMetadata can fall back.
            return null;
        }
    }
}
