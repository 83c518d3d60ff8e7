/*
 * Evaluates a SQL window function as a column of the query tree, keeping its first argument and
 * any further arguments as child nodes. bind binds those children and then picks an accumulator
 * from the function name. The accumulator must exist before any frame, evaluation or metadata
 * call. apply hands the accumulator a frame row and a position, where it reuses the value node
 * already stored or starts a fresh one. evaluateWindow feeds the evaluated argument through the
 * accumulator's step, and evaluateRow finishes the node held at the stored position, for example
 * by dividing a sum by its count for averages.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class WindowFunctionColumn extends FormulaColumnNode implements ValueSource {
    /**
     * Suffix for the alias generated when a '*' argument carries no alias of its own.
     */
    private static int aliasCounter = 1;
    /**
     * Set by setArgument when the first argument is a '*' column; evaluateValue then yields
     * STAR_VALUE, and every function other than COUNT and LONG_COUNT rejects it.
     */
    private boolean starArgument = false;
    /**
     * Created in bind and null before that, so checkArguments, apply, the evaluate methods and
     * createMetaInfo all need bind to have run.
     */
    private WindowFunctionColumn.Accumulator accumulator;
    private SqlFormulaColumn formulaColumn;
    /**
     * The first child; the generated NamedColumn replaces it for a '*' argument.
     */
    private TreeNode argument;
    /**
     * Children after the first, in the order they were added; null rather than empty when there
     * are none.
     */
    private List<TreeNode> extraArguments;
    private int rowPosition;
    private int peerPosition;
    /**
     * Built on the first createMetaInfo call and returned as-is afterwards.
     */
    private ColumnInfo metaInfo;
    /**
     * The last frame row passed to apply, exposed through getOwner.
     */
    private DataRow windowScope;
    /**
     * When false, evaluateWindow feeds no element, so the accumulator returns its current node
     * unchanged.
     */
    private boolean inFrame;

    public WindowFunctionColumn(SqlFormulaColumn c, QueryNode parent) {
        super(c.getColumnName(), parent);
        this.formulaColumn = c;
        this.initFormula(c);
        this.enableFrame();
    }

    protected void enableFrame() {
        this.inFrame = true;
    }

    protected void disableFrame() {
        this.inFrame = false;
    }

    /**
     * The two nodes reach the accumulator as partitionBy and orderBy; RANK, ROW_NUMBER,
     * DENSE_RANK, NTILE and PERCENT_RANK throw when the second is null.
     */
    protected void checkArguments(QueryNode first, QueryNode second) throws Exception {
        this.accumulator.checkArguments(this.getFunctionName(), this.argument, first, second);
    }

    @Override
    public void apply(DataRow parent, int position, boolean isPeer) {
        this.accumulator.bindFrame(parent, position, isPeer);
        this.windowScope = parent;
    }

    protected ValueHolder evaluateValue(DataRow e) throws Exception {
        return this.starArgument ? ValueConstants.STAR_VALUE : this.argument.evaluate(e);
    }

    /**
     * Hooks for subclasses that feed step's order, ignoreNull and offset parameters; here order 0,
     * no null skipping and offset -1.
     */
    protected int needsOrder() throws Exception {
        return 0;
    }

    protected boolean isIgnoreNulls() throws Exception {
        return false;
    }

    protected int getOffset() throws Exception {
        return -1;
    }

    /**
     * Returns null, not an empty list, when there are no extra arguments; otherwise their values
     * are in child order.
     */
    protected List<ValueHolder> evaluateArguments(DataRow e) throws Exception {
        ArrayList values = null;
        if (this.extraArguments != null) {
            values = new ArrayList();

            TreeNode arg;
            // The update clause adds each value after the loop body has fetched the next node.
            for (Iterator it = this.extraArguments.iterator(); it.hasNext(); values.add(arg.evaluate(e))) {
                arg = (TreeNode) it.next();
            }
        }

        return values;
    }

    /**
     * Chooses the accumulator by case-insensitive function name. COUNT and LONG_COUNT are tested
     * before the '*' check, so only they accept '*'. SAMPLE_VARIANCE and SAMPLE_STD_DEV get a
     * count-1 divisor, POPULATION_VARIANCE and POPULATION_STD_DEV a count divisor. An unknown name
     * falls back to PassThroughAccumulator.
     */
    protected WindowFunctionColumn.Accumulator createAccumulator(TreeNode arg, ConnectionContext context) throws Exception {
        ColumnInfo md = arg.getMetaInfo(-1, 0);
        if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.COUNT)) {
            return new WindowFunctionColumn.CountAccumulator(context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.LONG_COUNT)) {
            return new WindowFunctionColumn.LongCountAccumulator(context);
        } else if (this.starArgument) {
            throw new Exception("Aggregate function " + this.getFunctionName().toUpperCase() + " cannot contain '*' argument");
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.AVERAGE)) {
            return new WindowFunctionColumn.AverageAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.SAMPLE_VARIANCE)) {
            return new WindowFunctionColumn.PopulationVarianceAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.POPULATION_VARIANCE)) {
            return new WindowFunctionColumn.VarianceAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.SAMPLE_STD_DEV)) {
            return new WindowFunctionColumn.StdDevAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.POPULATION_STD_DEV)) {
            return new WindowFunctionColumn.SampleStdDevAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.MAX)) {
            return new WindowFunctionColumn.MaxAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.MIN)) {
            return new WindowFunctionColumn.MinAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.SUM)) {
            return new WindowFunctionColumn.SumAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.BOOL)) {
            return new WindowFunctionColumn.BoolAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.COLLECT)) {
            return new WindowFunctionColumn.CollectAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.RANK)) {
            return new WindowFunctionColumn.RankAccumulator(md, context, false);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.ROW_NUMBER)) {
            // ROW_NUMBER shares RankAccumulator with RANK; the flag only changes which node type
            // selectFrame creates.
            return new WindowFunctionColumn.RankAccumulator(md, context, true);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.DENSE_RANK)) {
            return new WindowFunctionColumn.DenseRankAccumulator(md, context);
        } else if (StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.NTILE)) {
            return new WindowFunctionColumn.NtileAccumulator(md, context);
        } else {
            return StringUtils.equalsIgnoreCase(this.getFunctionName(), WindowFunctionNames.PERCENT_RANK) ? new WindowFunctionColumn.PercentAccumulator(md, context) : new WindowFunctionColumn.PassThroughAccumulator(md, context);
        }
    }

    /**
     * Returns the accumulator's isNullable: true for the SUM, AVG, variance, deviation and BOOL
     * family, MIN, MAX, COUNT, LONG_COUNT and PERCENT_RANK, and false for the rest.
     */
    protected boolean isDistinctFlag() {
        return this.accumulator.isNullable();
    }

    @Override
    public void bind(ConnectionContext context) throws Exception {
        Check.isTrue(this.argument != null);
        this.argument.bind(context);
        if (this.extraArguments != null) {
            Iterator it = this.extraArguments.iterator();

            while (it.hasNext()) {
                TreeNode node = (TreeNode) it.next();
                node.bind(context);
            }
        }

        this.accumulator = this.createAccumulator(this.argument, context);
    }

    @Override
    protected ValueHolder evaluateWindow(DataRow eval) throws Exception {
        if (!this.inFrame) {
            return this.accumulator.accumulate((ValueHolder) null, (List) null, 0, false, -1);
        } else {
            // Extra arguments are evaluated before the main value, and both go to step with the
            // hook values; a null or null-valued main value skips the step.
            List values = this.evaluateArguments(eval);
            ValueHolder value = this.evaluateValue(eval);
            return this.accumulator.accumulate(value, values, this.needsOrder(), this.isIgnoreNulls(), this.getOffset());
        }
    }

    @Override
    public ValueHolder evaluateRow(DataRow eval) throws Exception {
        TreeNode arg;
        if (this.extraArguments != null) {
            for (Iterator it = this.extraArguments.iterator(); it.hasNext(); arg.evaluateRow(eval)) {
                arg = (TreeNode) it.next();
            }
        }

        return this.accumulator.accumulateRow(eval);
    }

    /**
     * A '*' column is swapped for a NamedColumn of the constant number 1, and the flag is set. Its
     * alias is kept if present; otherwise, with the counter at 1, a COUNT function gets "COUNT_1".
     */
    private void setArgument(TreeNode arg) {
        if (arg != null && arg instanceof ColumnNode) {
            ColumnNode cn = (ColumnNode) arg;
            if (StringUtils.equalsIgnoreCase(cn.getColumnName(), "*")) {
                this.starArgument = true;
                String alias = cn.getAliasName();
                if (StringUtils.isNullOrEmpty(alias)) {
                    alias = this.getFunctionName() + "_" + aliasCounter;
                }

                arg = new NamedColumn(new SqlValueExpression(SqlValueType.NUMBER, "1"), this, alias);
            }
        }

        this.argument = arg;
    }

    private void addExtraArgument(TreeNode arg) {
        if (this.extraArguments == null) {
            this.extraArguments = new ArrayList();
        }

        this.extraArguments.add(arg);
    }

    /**
     * Matches by identity and acts only on the first match: a null replacement removes the entry,
     * any other value overwrites it. An emptied list is reset to null so that the other methods
     * see no extras.
     */
    private void replaceExtraArgument(TreeNode old, TreeNode replace) {
        if (this.extraArguments != null) {
            int i = 0;

            while (i < this.extraArguments.size()) {
                if (old == this.extraArguments.get(i)) {
                    if (replace == null) {
                        this.extraArguments.remove(i);
                    } else {
                        this.extraArguments.set(i, replace);
                    }
                    break;
                }

                ++i;
            }

            if (this.extraArguments.size() == 0) {
                this.extraArguments = null;
            }
        }
    }

    protected List<TreeNode> getExtraArguments() {
        return this.extraArguments;
    }

    @Override
    public void replaceChild(TreeNode old, TreeNode replace) {
        if (!this.starArgument || this instanceof WindowAggregateColumn) {
            if (old == null) {
                if (this.argument == null) {
                    this.setArgument(replace);
                } else {
                    this.addExtraArgument(replace);
                }
            } else if (old == this.argument) {
                this.setArgument(replace);
            } else {
                this.replaceExtraArgument(old, replace);
            }

        }
    }

    @Override
    public List<TreeNode> getChildren() {
        if (this.argument == null) {
            return null;
        } else {
            ArrayList list = new ArrayList();
            list.add(this.argument);
            if (this.extraArguments != null) {
                list.addAll(this.extraArguments);
            }

            return list;
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean isConstantValue() {
        return this.argument != null && this.argument.isConstantValue();
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public boolean isWindowed() {
        return true;
    }

    @Override
    public String getName() {
        return this.argument.getName();
    }

    @Override
    public boolean isOpen() {
        return this.accumulator != null && this.accumulator instanceof WindowFunctionColumn.AverageAccumulator;
    }

    @Override
    public boolean isClosed() {
        return StringUtils.equalsIgnoreCase(this.getFunctionName(), "COUNT");
    }

    @Override
    public String getAliasName() {
        String alias = this.formulaColumn.getAlias();
        return StringUtils.isNullOrEmpty(alias) ? SqlUtils2.getDefaultAlias(this.formulaColumn) : alias;
    }

    @Override
    public int getRowPosition() {
        return this.rowPosition;
    }

    @Override
    public void setRowPosition(int pos) {
        this.rowPosition = pos;
    }

    @Override
    public int getPeerPosition() {
        return this.peerPosition;
    }

    @Override
    public void setPeerPosition(int pos) {
        this.peerPosition = pos;
    }

    @Override
    public QueryNode[] getSubExpressions() {
        return new QueryNode[]{this};
    }

    @Override
    protected ColumnInfo createMetaInfo(int iSchemaType, int iTableType) {
        if (this.metaInfo != null) {
            return this.metaInfo;
        } else {
            int dataType = this.accumulator.getDataType();
            int precision = SqlTypeInfo.getPrecision(dataType);
            int scale = SqlTypeInfo.getScale(dataType);
            int displaySize = SqlTypeInfo.getDisplaySize(dataType, precision);
            this.metaInfo = new MetaInfo(iSchemaType, "", "", "", "", this.getFunctionName(), this.getAliasName(), dataType, 0, precision, displaySize, scale, false, false, false, true, true, false, false, (String) null, (String) null, (String) null);
            return this.metaInfo;
        }
    }

    @Override
    public DataRow getOwner() {
        return this.windowScope;
    }

    /**
     * Gathers each non-null element, together with the extra argument values, into a
     * CollectValueNode.
     */
    class CollectAccumulator extends WindowFunctionColumn.Accumulator {
        public CollectAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            // Reuses the node stored at this position, or starts an empty collection when the
            // frame row has none there.
            return frame.size() <= position ? new CollectValueNode() : (ValueNode) frame.getNode(position);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            if (element.isNull()) {
                return e;
            } else {
                ((CollectValueNode) e).add(element, extra, this.getSource());
                return e;
            }
        }
    }

    class DenseRankAccumulator extends WindowFunctionColumn.RankAccumulator {
        public DenseRankAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context, true);
        }

        @Override
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            return frame.size() <= position ? new DenseRankValueNode() : (ValueNode) frame.getNode(position);
        }
    }

    /**
     * NTILE needs ORDER BY and a constant NamedColumn argument giving a positive tile count of
     * type 4 or -5.
     */
    class NtileAccumulator extends WindowFunctionColumn.Accumulator {
        public NtileAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            // A fresh node starts from 1.
            return frame.size() <= position ? new NtileValueNode(1L) : (ValueNode) frame.getNode(position);
        }

        @Override
        public void checkArguments(String name, QueryNode arg, QueryNode partitionBy, QueryNode orderBy) throws Exception {
            if (orderBy == null) {
                throwOrderByRequired(name);
            }

            if (!(arg instanceof NamedColumn) || !arg.isConstantValue()) {
                throw new Exception("Only an outer scope or standalone expressions and sub-queries are allowed in the function 'NTILE'");
            }
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            int dataType = element.getSqlType();
            if (dataType != 4 && dataType != -5) {
                throw new Exception("Only constant integer value is allowed in the 'NTILE' argument.");
            } else {
                // Both integer widths are read as a long, so NTILE(4) passes 4 to computeTile with
                // the offset and ignoreNull hook values.
                long total = dataType == 4 ? (long) ((Integer) element.getValue()).intValue() : ((Long) element.getValue()).longValue();
                if (total <= 0L) {
                    throw new Exception("Function 'NTILE' takes only positive integer values");
                } else {
                    ((NtileValueNode) e).computeTile(total, offset, ignoreNull);
                    return e;
                }
            }
        }
    }

    /**
     * Square root of the variance with the count-1 divisor; used for SAMPLE_STD_DEV.
     */
    class StdDevAccumulator extends WindowFunctionColumn.PopulationVarianceAccumulator {
        public StdDevAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        protected Object getValue(ValueHolder value) {
            return this.squareRoot(value);
        }
    }

    /**
     * Square root of the variance with the count divisor; used for POPULATION_STD_DEV.
     */
    class SampleStdDevAccumulator extends WindowFunctionColumn.VarianceAccumulator {
        public SampleStdDevAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        protected Object getValue(ValueHolder value) {
            return this.squareRoot(value);
        }
    }

    /**
     * Divides the sum of squared deviations by count-1; for the values 2 and 4 that is 2/1 = 2,
     * while the count divisor gives 1.
     */
    class PopulationVarianceAccumulator extends WindowFunctionColumn.VarianceAccumulator {
        public PopulationVarianceAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        protected long getDivisor(ValueNode e) {
            return e.getCount() - 1L;
        }
    }

    /**
     * The node tracks the count, a running mean and a running sum of squared deviations; the
     * inherited finishValue divides that sum by getDivisor.
     */
    class VarianceAccumulator extends WindowFunctionColumn.AverageAccumulator {
        public VarianceAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            return frame.size() <= position ? new VarianceValueNode() : (ValueNode) frame.getNode(position);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            // Online update of the running mean and the sum of squared deviations
            VarianceValueNode item = (VarianceValueNode) e;
            // Example: with count 1, mean 2 and sum 0, adding 4 gives delta 2, new mean 2 + 2/2 =
            // 3, new delta 1, and product 2, so the sum becomes 2.
            long count = item.getCount();
            ValueHolder oldMean = item.getMean();
            ValueHolder delta = ValueArithmetic.subtract(element, oldMean, this.getSource());
            ValueHolder newMean = ValueArithmetic.add(oldMean, ValueArithmetic.divide(delta, count + 1L), this.getSource());
            item.setValue(newMean);
            ValueHolder newDelta = ValueArithmetic.subtract(element, newMean, this.getSource());
            Object deltaValue = delta.getValue();
            Object newDeltaValue = newDelta.getValue();
            ValueHolder extraValue;
            // The product stays exact when both deltas are BigDecimal; any other mix is multiplied
            // as doubles.
            if (deltaValue instanceof BigDecimal && newDeltaValue instanceof BigDecimal) {
                extraValue = new ResultValue(((BigDecimal) deltaValue).multiply((BigDecimal) newDeltaValue));
            } else {
                double d1 = deltaValue instanceof BigDecimal ? ((BigDecimal) deltaValue).doubleValue() : ((Double) deltaValue).doubleValue();
                double d2 = newDeltaValue instanceof BigDecimal ? ((BigDecimal) newDeltaValue).doubleValue() : ((Double) newDeltaValue).doubleValue();
                extraValue = new ResultValue(Double.valueOf(d1 * d2));
            }

            // The first product becomes the value of a null node; later ones are added to it.
            e.setValue(e.isNull() ? extraValue.getValue() : ValueArithmetic.add(e, extraValue, this.getSource()).getValue());
            // The count rises on every step, so the next mean update divides by the new count plus
            // one.
            e.increment();
            return e;
        }

        @Override
        protected Object getValue(ValueHolder value) {
            return value.getValue();
        }

        /**
         * A null value stays null. A BigDecimal goes through a double square root, so the result
         * carries only double precision.
         */
        protected Object squareRoot(ValueHolder value) {
            if (value.isNull()) {
                return null;
            } else {
                Object val = value.getValue();
                return val instanceof BigDecimal ? new BigDecimal(Math.sqrt(((BigDecimal) val).doubleValue())) : Math.sqrt(((Double) val).doubleValue());
            }
        }
    }

    /**
     * Accumulates a sum and count as SumAccumulator does, then finishValue divides by getDivisor
     * and passes the result through the getValue hook.
     */
    class AverageAccumulator extends WindowFunctionColumn.SumAccumulator {
        /**
         * -99 marks the type as not yet computed.
         */
        private int cachedType = -99;

        public AverageAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        protected long getDivisor(ValueNode e) {
            return e.getCount();
        }

        protected Object getValue(ValueHolder value) {
            return value.getValue();
        }

        @Override
        public ValueHolder finishValue(ValueNode e) throws Exception {
            // A null node, or one that received no non-null element, is returned unchanged instead
            // of being divided.
            if (e != null && !e.isNull()) {
                e.setValue(this.getValue(ValueArithmetic.divide(e, this.getDivisor(e))));
                return e;
            } else {
                return e;
            }
        }

        @Override
        public int getDataType() {
            if (this.cachedType != -99) {
                return this.cachedType;
            } else {
                int type = super.getDataType();
                // The inherited sum type is mapped: 3 stays 3 and all others become 8, so AVG over
                // type 4 (summed as -5) reports 8.
                this.cachedType = type == 3 ? 3 : 8;
                return this.cachedType;
            }
        }
    }

    /**
     * Adds the non-null elements and counts them; the count is what AverageAccumulator later
     * divides by.
     */
    class SumAccumulator extends WindowFunctionColumn.Accumulator {
        public SumAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            // The first element seeds the node, with Integer and Short widened to Long and Byte to
            // Integer; for example, ints 3 and 5 give 3L, then 8 with count 2.
            if (e.isNull()) {
                Object dataValue = element.getValue();
                if (element.getValueTypeId() == ValueArithmetic.ValueType.INTEGER.getId()) {
                    dataValue = ((Integer) dataValue).longValue();
                } else if (element.getValueTypeId() == ValueArithmetic.ValueType.SHORT.getId()) {
                    dataValue = ((Short) dataValue).longValue();
                } else if (element.getValueTypeId() == ValueArithmetic.ValueType.BYTE.getId()) {
                    dataValue = ((Byte) dataValue).intValue();
                }

                e.setValue(dataValue);
            } else {
                e.setValue(ValueArithmetic.add(e, element, this.getSource()).getValue());
            }

            e.increment();
            return e;
        }

        /**
         * Reports the widened type: -6 becomes 4, 4 and 5 become -5, and other types pass through.
         */
        @Override
        public int getDataType() {
            int dataType = super.getDataType();
            switch (dataType) {
                case -6:
                    return 4;
                case 4:
                case 5:
                    return -5;
                default:
                    return dataType;
            }
        }

        @Override
        public boolean isNullable() {
            return true;
        }
    }

    /**
     * Base of all accumulators: bindFrame picks the node for a position, accumulate steps it, and
     * accumulateRow finishes it. bindFrame must come first, because both later calls use the node
     * and position it stored.
     */
    public abstract static class Accumulator {
        private ConnectionContext source;
        private ColumnInfo metadata;
        private ValueNode value;
        private int position;

        /**
         * Shared by the accumulators that require an ORDER BY clause.
         */
        protected static void throwOrderByRequired(String functionName) throws Exception {
            throw new Exception("ORDER BY is mandated in the OVER clause for the function " + functionName + ".");
        }

        protected Accumulator(ColumnInfo md, ConnectionContext context) {
            this.metadata = md;
            this.source = context;
        }

        public void checkArguments(String functionName, QueryNode arg, QueryNode partitionBy, QueryNode orderBy) throws Exception {
        }

        protected ConnectionContext getSource() {
            return this.source;
        }

        public abstract ValueHolder step(ValueNode current, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception;

        public ValueHolder finishValue(ValueNode e) throws Exception {
            return e;
        }

        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            // Reuses the node at this position, or returns a fresh null node that this method does
            // not insert into the frame.
            return frame.size() <= position ? new SimpleValueNode((Object) null) : (ValueNode) frame.getNode(position);
        }

        public ValueHolder accumulate(ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            // A missing or null element leaves the current node untouched, so nulls are never
            // counted or summed.
            return element != null && !element.isNull() ? this.step(this.value, element, extra, order, ignoreNull, offset) : this.value;
        }

        public ValueHolder accumulateRow(DataRow row) throws Exception {
            // Reads the node at the position stored by the last bindFrame, which may differ from
            // the node that step updated.
            ValueNode element = (ValueNode) row.getNode(this.position);
            return this.finishValue(element);
        }

        public int getDataType() {
            // -99 stands in when no metadata was supplied; CountAccumulator passes none but
            // overrides this method.
            return this.metadata == null ? -99 : this.metadata.getDataType();
        }

        public void bindFrame(DataRow frame, int position, boolean isPeer) {
            this.position = position;
            this.value = this.selectFrame(frame, position, isPeer);
        }

        public boolean isNullable() {
            return false;
        }
    }

    /**
     * Used for unrecognised function names: step never changes the node, so the result is whatever
     * selectFrame supplied.
     */
    class PassThroughAccumulator extends WindowFunctionColumn.Accumulator {
        public PassThroughAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            return e;
        }
    }

    /**
     * Inherits Average's type mapping, but its own step and finishValue mean that no sum is kept
     * and no division happens.
     */
    class BoolAccumulator extends WindowFunctionColumn.AverageAccumulator {
        private boolean boolType = false;
        private boolean checkType = true;

        public BoolAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            return frame.size() <= position ? new BoolValueNode() : (ValueNode) frame.getNode(position);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            // The first non-null element decides once whether the type counts as boolean or
            // integer; every later element is judged by that same answer.
            if (this.checkType && !element.isNull()) {
                int dbType = element.getValueTypeId();
                this.boolType = dbType == ValueArithmetic.ValueType.BOOLEAN.getId() || dbType == ValueArithmetic.ValueType.UNSIGNED_LONG.getId() || dbType == ValueArithmetic.ValueType.UNSIGNED_INTEGER.getId() || dbType == ValueArithmetic.ValueType.INTEGER.getId() || dbType == ValueArithmetic.ValueType.LONG.getId() || dbType == ValueArithmetic.ValueType.BYTE.getId() || dbType == ValueArithmetic.ValueType.SHORT.getId();
                this.checkType = false;
            }

            // When the first element was of another type, nothing is ever stored and the node
            // keeps its initial state.
            if (this.boolType) {
                e.setValue(element);
            }

            return e;
        }

        @Override
        public ValueHolder finishValue(ValueNode e) throws Exception {
            if (e != null && !e.isNull()) {
                ((BoolValueNode) e).applyResultType(this.getDataType(), this.getSource());
                return e;
            } else {
                return e;
            }
        }
    }

    class MinAccumulator extends WindowFunctionColumn.Accumulator {
        public MinAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            // The first non-null value seeds the node; after that, the element replaces it only
            // when e.compare(element) is negative.
            e.setValue((e.isNull() ? element : (e.compare(element, this.getSource()) < 0 ? element : e)).getValue());
            return e;
        }

        @Override
        public boolean isNullable() {
            return true;
        }
    }

    class MaxAccumulator extends WindowFunctionColumn.Accumulator {
        public MaxAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            // Mirror of MinAccumulator: the element replaces the stored value only when the
            // comparison is positive.
            e.setValue((e.isNull() ? element : (e.compare(element, this.getSource()) > 0 ? element : e)).getValue());
            return e;
        }

        @Override
        public boolean isNullable() {
            return true;
        }
    }

    /**
     * The same counting as COUNT, but the value is a long and the type is -5.
     */
    class LongCountAccumulator extends WindowFunctionColumn.CountAccumulator {
        public LongCountAccumulator(ConnectionContext context) {
            super(context);
        }

        @Override
        protected Object getCountValue(ValueNode e) {
            return e.getCount();
        }

        @Override
        public int getDataType() {
            return -5;
        }
    }

    /**
     * Counts the non-null elements fed into the node at this position; it takes no metadata and
     * reports type 4.
     */
    class CountAccumulator extends WindowFunctionColumn.Accumulator {
        private boolean skipCount;

        public CountAccumulator(ConnectionContext context) {
            super((ColumnInfo) null, context);
        }

        protected Object getCountValue(ValueNode e) {
            // The count is narrowed to int for COUNT.
            return (int) e.getCount();
        }

        @Override
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            // The peer flag from the latest bindFrame stops step from counting, so a peer row
            // leaves the node's count as it stands.
            this.skipCount = isPeer;
            // A fresh node starts at 0, so three counted steps give 1, 2 and then 3.
            return frame.size() <= position ? new SimpleValueNode(Integer.valueOf(0)) : (ValueNode) frame.getNode(position);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            if (this.skipCount) {
                return e;
            } else {
                e.increment();
                e.setValue(this.getCountValue(e));
                return e;
            }
        }

        @Override
        public boolean isNullable() {
            return true;
        }

        @Override
        public int getDataType() {
            return 4;
        }
    }

    /**
     * PERCENT_RANK: requires ORDER BY, starts a fresh node at 0.0 and reports type 8.
     */
    class PercentAccumulator extends WindowFunctionColumn.Accumulator {
        public PercentAccumulator(ColumnInfo md, ConnectionContext context) {
            super(md, context);
        }

        @Override
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            return frame.size() <= position ? new PercentValueNode(0.0D) : (ValueNode) frame.getNode(position);
        }

        @Override
        public void checkArguments(String functionName, QueryNode arg, QueryNode partitionBy, QueryNode orderBy) throws Exception {
            if (orderBy == null) {
                throwOrderByRequired(functionName);
            }

        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            ((PercentValueNode) e).computePercent(offset, ignoreNull, order != 0);
            return e;
        }

        @Override
        public boolean isNullable() {
            return true;
        }

        @Override
        public int getDataType() {
            return 8;
        }
    }

    /**
     * Shared by RANK and ROW_NUMBER, with DENSE_RANK built on it: all require ORDER BY, delegate
     * to the rank node's rank method and report type -5.
     */
    class RankAccumulator extends WindowFunctionColumn.Accumulator {
        private boolean rowNumber;

        public RankAccumulator(ColumnInfo md, ConnectionContext context, boolean rowNumber) {
            super(md, context);
            this.rowNumber = rowNumber;
        }

        @Override
        public void checkArguments(String functionName, QueryNode arg, QueryNode partitionBy, QueryNode orderBy) throws Exception {
            if (orderBy == null) {
                throwOrderByRequired(functionName);
            }

        }

        @Override
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
            // The rowNumber flag only chooses the node type; the step is the same for both.
            return frame.size() <= position ? (this.rowNumber ? new AlternateRankValueNode() : new RankValueNode()) : (ValueNode) frame.getNode(position);
        }

        @Override
        public ValueHolder step(ValueNode e, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) throws Exception {
            ((RankValueNode) e).rank(order, ignoreNull, this.getSource());
            return e;
        }

        @Override
        public int getDataType() {
            return -5;
        }
    }
}
