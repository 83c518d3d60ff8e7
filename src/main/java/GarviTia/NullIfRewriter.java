package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;

/**
 * This class provides a mechanism for rewriting formula columns representing NULLIF functions.
 * The column formula is re-written as a CASE statement.
 */
final class NullIfRewriter implements ColumnRewriteRule {

	private static final String NULL_IF_FUNCTION = "NULLIF";
	
	/**
	* Given a formula column representing a NULLIF formula, rewrites it using SqlExpression instances representing a case statement.
	* @param column The formula column to be rewritten.
	* @return The new SqlExpression instance.
	* @exception Exception Thrown by condition creation.
	*/
	@Override
	public SqlExpression rewrite(SqlColumn column) throws Exception
	{
		// NULLIF(a, b) becomes CASE WHEN a = b THEN NULL ELSE a END. E.g. NULLIF(x, 0) gives NULL
		// when x is 0 and x otherwise.
		SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
		// extract out first two parameters in from list
		SqlExpression leftParameter = formulaColumn.getParameters().get(0);
		SqlExpression rightParameter = formulaColumn.getParameters().get(1);
		// create a new case statement
		SqlCollection parameters = new SqlCollection();
		// The CASE parameters are laid out as a leading null, then the condition, then the THEN
		// value, then the ELSE value.
		parameters.add(null);
		parameters.add(new SqlCriteria(leftParameter, ComparisonType.EQUAL, rightParameter));
		parameters.add(SqlValueExpression.getNullValueInstance());
		// The same left expression instance is used both in the condition and as the ELSE value.
		parameters.add(leftParameter);
		// The alias is kept so the output column name does not change.
		if (formulaColumn.hasAlias())
		{
			return new SqlFormulaColumn("CASE", formulaColumn.getAlias(), parameters);
		}
		else
		{
			return new SqlFormulaColumn("CASE", parameters);
		}
	}
	/**
	* Indicates whether the given SqlColumn matches this rewrite rule.
	* The rewrite rule will handle any formula columns with a function name of NULLIF and 2 parameters.
	* @param columnCandidate The column to be identified.
	* @return True if the column matches the formula to be rewritten.
	*/
	@Override
	public boolean isMatch(SqlColumn columnCandidate)
	{
		if (!(columnCandidate instanceof SqlFormulaColumn))
 {
  return false;
 }

		SqlFormulaColumn formulaColumn = (SqlFormulaColumn)columnCandidate;
		return StringUtils2.namesEqual(
			NULL_IF_FUNCTION, formulaColumn.getColumnName())
			&& 2 == formulaColumn.getParameters().size();
	}
}
