/*
 * Walks SQL condition trees and folds away the parts that can be evaluated now. AND and OR nodes
 * with a constant side are cut down, a NOT of a constant is resolved, and a comparison whose
 * operands turn constant is replaced by its value. A null result stands for a condition that
 * always holds and can be dropped, while FALSE_CONDITION stands for one that never holds. simplify
 * passes comparison operands back through modifyExpression, and modifyColumn does the same for
 * formula parameters, so conditions nested inside them are simplified too.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValueExpression;

public class ConditionSimplifier extends SqlModifier
{
	/**
	 * A FALSE comparison with no operands, returned wherever a branch is known never to hold.
	 */
	private static final SqlConditionNode FALSE_CONDITION = new SqlCriteria(null, ComparisonType.FALSE, null);
	
	@Override
	public SqlExpression modifyExpression(SqlExpression expression) throws Exception
	{
		if (expression instanceof SqlConditionNode)
		{
			expression = simplify(expression);	
		}
		else
		{
			expression = super.modifyExpression(expression);
		}
		
		return expression;
	}

	@Override
	public SqlColumn modifyColumn(SqlColumn column) throws Exception {
		
		if (column instanceof SqlFormulaColumn)
		{
			SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;
			boolean modified = false;
			
			// Each parameter is rewritten. A new formula column is built only when some parameter
			// came back as a different non-null object; otherwise the original instance is
			// returned.
			SqlCollection<SqlExpression> parameters = formulaColumn.getParameters();
			SqlCollection<SqlExpression> newParams = new SqlCollection<SqlExpression>();
			for (SqlExpression param : parameters)
			{
				SqlExpression newParam = modifyExpression(param);
				if (newParam != param && newParam != null) modified = true;
				newParams.add(newParam);
			}
			if (modified)
			{
				return new SqlFormulaColumn(formulaColumn.getColumnName(), 
											formulaColumn.getAlias(),
											newParams,
											formulaColumn.hasAlias(),
											formulaColumn.getOverClause());
			}
			
			return column;
		}
		
		return super.modifyColumn(column);
	}
	
	@Override
	public SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
		
		// simplify may return a condition, a SqlValueExpression from a folded comparison, or null.
		// A value that reads as false becomes FALSE_CONDITION. True values and null both return
		// null, meaning no filter is applied.
		SqlExpression exp = this.simplify(condition);
		
		if (exp instanceof SqlConditionNode) return (SqlConditionNode) exp;
		if (exp != null && !exp.evaluate().getValueAsBool(true)) return FALSE_CONDITION;
		
		return null;
	}
	
	
	
	private SqlExpression simplify(SqlExpression expr) throws Exception
	{
		SqlExpression result = expr;
		
		if (expr instanceof SqlCondition) 
		{
			SqlCondition cond = (SqlCondition) expr;
			SqlExpression left = cond.getLeft();
			SqlExpression right = cond.getRight();
			
			// Example: for `1 = 1 AND x > 5` the left side evaluates true, so the result is the
			// simplified `x > 5`. A false constant on either side makes the whole AND false.
			if (SqlLogicalOperator.And == cond.getLogicOp()) 
			{	
				if (left.isEvaluatable()) 
				{
					if (left.evaluate().getValueAsBool(true)) result = this.simplify(right);
					else result = FALSE_CONDITION;
				}
				else if (right.isEvaluatable()) 
				{
					if (right.evaluate().getValueAsBool(true)) result = this.simplify(left);
					else result = FALSE_CONDITION;
				}
				else
				{
					SqlExpression lexpr = this.simplify(left);
					SqlExpression rexpr = this.simplify(right);
					
					// A null side always holds, so it is dropped and the other side is kept. If
					// both sides are null, the result is null.
					if (lexpr == null || rexpr == null)
					{
						if (lexpr != null) result = lexpr;
						else result = rexpr;
					}
					else
					{
						result = new SqlCondition(lexpr, SqlLogicalOperator.And, rexpr);
					}
				}
				
			} 
			else if (SqlLogicalOperator.Or == cond.getLogicOp()) 
			{
				
				// A true constant on either side makes the OR always hold, so the result is null.
				// For example, `x > 5 OR 1 = 1` yields null. A false side is dropped.
				if (left.isEvaluatable()) 
				{
					if (left.evaluate().getValueAsBool(false)) result = null;
					else result = this.simplify(right);
				}
				else if (right.isEvaluatable()) 
				{
					if (right.evaluate().getValueAsBool(false)) result = null;
					else result = this.simplify(left);
				}
				else
				{
					SqlExpression lexpr = this.simplify(left);
					SqlExpression rexpr = this.simplify(right);
					
					// If either simplified side always holds, the whole OR does too.
					if (lexpr == null || rexpr == null)
					{
						result = null;
					}
					else
					{
						result =  new SqlCondition(lexpr, SqlLogicalOperator.Or, rexpr);
					}
				}
			}
			
		}	
		else if (expr instanceof SqlConditionNot) 
		{		
			SqlExpression cond = ((SqlConditionNot)expr).getCondition();
			
			// NOT of a true constant becomes FALSE_CONDITION, and NOT of a false constant becomes
			// null.
			if (cond.isEvaluatable()) 
			{
				if (cond.evaluate().getValueAsBool(true)) result = FALSE_CONDITION; 
				else result = null;
			}
			else
			{
				SqlExpression newCond = this.simplify(cond);
				
				// A new NOT is built only when the inner condition was replaced by a non-null one;
				// otherwise the original expression is kept.
				if ((newCond != cond) && (newCond != null)) result = new SqlConditionNot(newCond);
			}
				
		}
		else if (expr instanceof SqlCriteria) 
		{
			SqlCriteria crit = (SqlCriteria) expr;
			SqlExpression left = crit.getLeft();
			SqlExpression right = crit.getRight();
			
			// Operands go through modifyExpression, so formula columns inside them are rewritten
			// first. The comparison is rebuilt only when an operand changed.
			SqlExpression newLeft = this.modifyExpression(left);
			SqlExpression newRight = this.modifyExpression(right);
	
			if ((left != newLeft) || (right != newRight)) 
			{
				crit = new SqlCriteria(newLeft, crit.getOperator(), newRight);	
				result = crit;
			}
			
			// Once the comparison can be evaluated, it collapses to its value. For example, `2 >
			// 1` becomes a true value, which modifyCondition turns into null.
			if (crit.isEvaluatable())
			{
				result = new SqlValueExpression(crit.evaluate());	
			}	
		}
		
		return result;
	}
	
}
