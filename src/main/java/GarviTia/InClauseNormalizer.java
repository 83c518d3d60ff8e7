/*
 * Registers under the ReplaceOrLogicalOperatorWithInClause option and handles only queries with
 * columns and a table. It runs the rewriter over a parser built on the statement and records any
 * exception in the shared errors list rather than throwing.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

final class InClauseNormalizer extends StatementNormalizer
{
	public InClauseNormalizer(IDataMetadata metadata, List<Exception> errors)
	{
		super(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause, metadata, errors);
	}

	@Override
	protected void applyRule(SqlStatement statement)
	{
		try
		{
			new InClauseRewriter().modify(new SqlParser(statement));
		}
		catch (Exception ex)
		{
			super.errors.add(ex);
		}
	}

	@Override
	protected boolean appliesTo(SqlStatement statement)
	{
		return isQueryWithColumnsAndTable(statement);
	}
}
