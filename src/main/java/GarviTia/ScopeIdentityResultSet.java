/*
 * Answers a SCOPE_IDENTITY query. When the dialect marks that function as server-side, the query
 * runs on the server; otherwise an empty result with no columns is built locally.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

import java.util.Vector;

class ScopeIdentityResultSet extends PreparedCommand {

	private boolean serverSideIdentity = false;

	@Override
	protected void prepare() throws Exception {
		// prepare must run before executeQuery: while the flag keeps its default false, the local
		// empty result is always used.
		this.serverSideIdentity = connection.getDialect().getFunction(new SqlFormulaColumn("SCOPE_IDENTITY", new SqlCollection<SqlExpression>()))
				.isServerSideFunction();
	}

	@Override
	protected IResultSet executeQuery() throws Exception {
		if (this.serverSideIdentity) {
			ServerCommand cmd = new ServerCommand();
			cmd.setConnection(connection);
			cmd.setQuery(query);
			// Mode 1 is passed as is, and the server's result set is returned unchanged.
			cmd.setMode(1);
			cmd.execute();

			return cmd.getResultSet();
		} else {
			return new ResultSetBuilder(connection, null)
					.addColumns(new ColumnInfo[0], new Vector())
					.build(new QueryResolver(null), null, this.query.getStatement(), true)
					.getResultSet();
		}
	}
}
