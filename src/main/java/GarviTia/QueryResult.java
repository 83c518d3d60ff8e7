/*
 * Holds the outcome of evaluating a query: a ResultInfo level plus the unsupported elements, the
 * unsupported operations grouped by OperationRank, and the execution tips. Callers fill these
 * through the setters, and the getters hand back the same references unchanged. The level starts
 * from the constructor and can only change through updateResultInfo, which refuses some upgrades.
 * No executable query is ever produced.
 */
package GarviTia;

import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;

import java.util.Hashtable;
import java.util.List;

public class QueryResult implements IQueryEvaluationResult {
    private ResultInfo resultInfo;
    private List<Object> unsupportedElements;
    private Hashtable<OperationRank, List<Object>> unsupportedOperations;
    private Hashtable<Object, Object> executionTips;

    public QueryResult(ResultInfo resultInfo) {
        this.resultInfo = resultInfo;
    }

    /**
     * A new level replaces the stored one except in two cases: Partial never replaces None, and
     * Complete never replaces None or Partial. So with Partial stored, updating to Complete leaves
     * Partial, while updating to None always takes effect.
     */
    public void updateResultInfo(ResultInfo resultInfo) {
        if (resultInfo == ResultInfo.Partial) {
            if (this.resultInfo == ResultInfo.None) {
                return;
            }
        } else if (resultInfo == ResultInfo.Complete && (this.resultInfo == ResultInfo.None || this.resultInfo == ResultInfo.Partial)) {
            return;
        }

        this.resultInfo = resultInfo;
    }

    public void setUnsupportedElements(List<Object> unsupportedElements) {
        this.unsupportedElements = unsupportedElements;
    }

    public void setUnsupportedOperations(Hashtable<OperationRank, List<Object>> unsupportedOperations) {
        this.unsupportedOperations = unsupportedOperations;
    }

    public void setExecutionTips(Hashtable<Object, Object> executionTips) {
        this.executionTips = executionTips;
    }

    @Override
    public ResultInfo getResultInfo() {
        return this.resultInfo;
    }

    @Override
    public SQLQuery getExecutableQuery() {
        return null;
    }

    @Override
    public List<Object> getUnsupportedElements() {
        return this.unsupportedElements;
    }

    @Override
    public Hashtable<OperationRank, List<Object>> getUnsupportedOperations() {
        return this.unsupportedOperations;
    }

    @Override
    public Hashtable<Object, Object> getExecutionTips() {
        return this.executionTips;
    }
}
