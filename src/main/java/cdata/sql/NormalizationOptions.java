/*
 * The constant names are the text buildNormalizationOption accepts through valueOf, so renaming a
 * constant breaks every configured name. Some NormalizationOption getters use names that differ
 * from their constants, for example normalizeResolveSingleTableNames tests AnnotateTableName.
 */
package cdata.sql;

/** The statement normalizations; a NormalizationOption holds the set that is on. */
public enum NormalizationOptions {
    /**
     * Listed alphabetically; the order affects only ordinal() and EnumSet iteration, never which
     * options are on.
     */
    AnnotateTableName, AnonymousAlias, AppendNestedQueryTableName, ConcatFlatten, ConstantColumn,
    CoreFunctionSubstitute, Count_Distinct, Criteria, CriteriaInJoin, CriteriaWithNot, CriteriaWithSubQuery,
    Distinct, DummyTable, EmptyGroupBy, EquiInnerJoin, ExpandAsterisk, FixUniqueAlias, FormulaAlias,
    FullOuterJoin, FunctionSubstitute, ImplicitCommaJoin, ImplicitCrossJoin, ImplicitInnerJoin,
    ImplicitNaturalJoin, MinimizeCriteria, NestedJoin, OperationExpression, PredictTrue,
    RemoveDistinctIfColumnUnique, ReplaceAliasInGroupBy, ReplaceAliasInOrderBy, ReplaceAliasInProjection,
    ReplaceByAliasInGroupBy, ReplaceByAliasInOrderBy, ReplaceOrLogicalOperatorWithInClause, ResolveObjectNames,
    ResolveTableAlias, RightJoin, SemiAntiJoinEXISTS, SemiAntiJoinIN, StrExprOrderBy, TableExprWithQuery,
    UniqueAlias, WrapSubExpr
}
