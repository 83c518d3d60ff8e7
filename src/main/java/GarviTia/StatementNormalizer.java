package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlXsertStatement;

import java.util.List;

/**
 * Base for statement rules. normalize runs applyRule only when appliesTo accepts the statement.
 * The errors list is supplied by the caller and shared.
 */
class StatementNormalizer {
    protected final NormalizationOptions options;
    protected final IDataMetadata metadata;
    protected final List<Exception> errors;

    protected StatementNormalizer(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors) {
        this.options = options;
        this.metadata = metadata;
        this.errors = errors;
    }

    public void normalize(SqlStatement statement) {
        if (!this.appliesTo(statement)) {
            return;
        }
        this.applyRule(statement);
    }

    protected void applyRule(SqlStatement statement) {
    }

    protected boolean appliesTo(SqlStatement statement) {
        return isWriteWithTable(statement);
    }

    /**
     * True only for a query statement that has at least one column and a table.
     */
    protected static boolean isQueryWithColumnsAndTable(SqlStatement statement) {
        boolean justifiedRetCond = true;
        if (!(statement instanceof SqlQueryStatement)) {
            return false;
        }
        if (statement.getColumns().size() == 0) {
            justifiedRetCond = false;
        }
        if (statement.getTable() == null) {
            justifiedRetCond = false;
        }
        return justifiedRetCond;
    }

    /**
     * True for INSERT, UPDATE or DELETE with a table. DELETE is accepted with no columns; the
     * others need at least one column.
     */
    protected static boolean isWriteWithTable(SqlStatement statement) {
        if (statement instanceof SqlXsertStatement || statement instanceof SqlUpdateStatement || statement instanceof SqlDeleteStatement) {
            return (statement.getColumns().size() != 0 || statement instanceof SqlDeleteStatement) && statement.getTable() != null;
        }
        return false;
    }

    public NormalizationOptions getOptions() {
        return this.options;
    }
}
