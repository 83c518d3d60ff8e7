/*
 * Result of a pushdown check: the verdict, the form of the query sent to the source, and what the
 * source cannot do. The unsupported operations are grouped by OperationRank; the execution tips
 * take keys of any type.
 */
package cdata.sql;

import java.util.Hashtable;
import java.util.List;

/**
 * The answer of an IQueryEvaluation: the verdict, the query to run, and what the source cannot do.
 */
public interface IQueryEvaluationResult {
    ResultInfo getResultInfo();

    SQLQuery getExecutableQuery();

    List<Object> getUnsupportedElements();

    Hashtable<OperationRank, List<Object>> getUnsupportedOperations();

    Hashtable<Object, Object> getExecutionTips();
}
