/*
 * Immutable set of enabled statement normalizations, queried through one boolean getter per
 * option. Instances come from NormalizationOptionBuilder, either directly or through
 * buildNormalizationOption with option names. Each getter is a single membership test on the set,
 * so reading options never changes them. Several getter names differ from their enum constants, so
 * check the constant a getter tests before relying on the name.
 */
package cdata.sql;

import java.util.EnumSet;

/**
 * The set of statement normalizations that are on; each getter tells whether its normalization
 * is applied. Made by NormalizationOptionBuilder or from option names.
 */
public class NormalizationOption {
    /** The normalizations applied to write statements when the connection names none. */
    public static final String[] DEFAULT_NORMALIZATIONS = { NormalizationOptions.ResolveObjectNames.name() };

    /**
     * Never modified after construction; the builder hands over its own copy, so later config
     * calls on the builder do not reach it.
     */
    private final EnumSet<NormalizationOptions> options;

    /**
     * Package-private, so outside code builds through NormalizationOptionBuilder. The set is
     * stored as given, not copied again.
     */
    NormalizationOption(EnumSet<NormalizationOptions> options) {
        this.options = options;
    }

    /** The option with the named normalizations on (names of NormalizationOptions constants). */
    public static NormalizationOption buildNormalizationOption(String[] names) {
        // Each name must match a constant exactly, case included: valueOf throws
        // IllegalArgumentException for an unknown name, and a null array or name throws
        // NullPointerException. Duplicate names are harmless. An empty array gives every option
        // off. For example, DEFAULT_NORMALIZATIONS turns on only ResolveObjectNames, so only
        // normalizeResolveObjectNames returns true.
        NormalizationOptionBuilder builder = new NormalizationOptionBuilder();
        for (String name : names)
            builder.config(NormalizationOptions.valueOf(name), true);
        return builder.build();
    }

    public boolean normalizeImplicitCommaJoin() {
        return options.contains(NormalizationOptions.ImplicitCommaJoin);
    }

    public boolean normalizeImplicitNaturalJoin() {
        return options.contains(NormalizationOptions.ImplicitNaturalJoin);
    }

    public boolean normalizeImplicitCrossJoin() {
        return options.contains(NormalizationOptions.ImplicitCrossJoin);
    }

    public boolean normalizeImplicitInnerJoin() {
        return options.contains(NormalizationOptions.ImplicitInnerJoin);
    }

    public boolean normalizeConcatFlatten() {
        return options.contains(NormalizationOptions.ConcatFlatten);
    }

    public boolean normalizeOperationExpression() {
        return options.contains(NormalizationOptions.OperationExpression);
    }

    public boolean normalizeAnonymousAlias() {
        return options.contains(NormalizationOptions.AnonymousAlias);
    }

    public boolean normalizeExpandAsterisk() {
        return options.contains(NormalizationOptions.ExpandAsterisk);
    }

    /**
     * Tests AppendNestedQueryTableName, whose name differs from the getter's.
     */
    public boolean normalizeNestedQueryTableName() {
        return options.contains(NormalizationOptions.AppendNestedQueryTableName);
    }

    public boolean normalizeRightJoin() {
        return options.contains(NormalizationOptions.RightJoin);
    }

    public boolean normalizeNestedJoin() {
        return options.contains(NormalizationOptions.NestedJoin);
    }

    public boolean normalizeEquiInnerJoin() {
        return options.contains(NormalizationOptions.EquiInnerJoin);
    }

    public boolean normalizeRemoveDistinctIfColumnUnique() {
        return options.contains(NormalizationOptions.RemoveDistinctIfColumnUnique);
    }

    public boolean normalizeStrExprOrderBy() {
        return options.contains(NormalizationOptions.StrExprOrderBy);
    }

    public boolean normalizeCriteriaWithSubQuery() {
        return options.contains(NormalizationOptions.CriteriaWithSubQuery);
    }

    /**
     * Spelled normalized rather than normalize, like the other semi/anti-join getter and the two
     * function-substitute getters.
     */
    public boolean normalizedSemiAntiJoinEXISTS() {
        return options.contains(NormalizationOptions.SemiAntiJoinEXISTS);
    }

    public boolean normalizedSemiAntiJoinIN() {
        return options.contains(NormalizationOptions.SemiAntiJoinIN);
    }

    public boolean normalizeFormulaAlias() {
        return options.contains(NormalizationOptions.FormulaAlias);
    }

    public boolean normalizeTableExprWithQuery() {
        return options.contains(NormalizationOptions.TableExprWithQuery);
    }

    public boolean normalizeConstantColumn() {
        return options.contains(NormalizationOptions.ConstantColumn);
    }

    public boolean normalizeDistinct() {
        return options.contains(NormalizationOptions.Distinct);
    }

    /**
     * ReplaceAliasInGroupBy and ReplaceByAliasInGroupBy are separate constants, so both can be on
     * at once; the same holds for the ORDER BY pair.
     */
    public boolean normalizeReplaceAliasInGroupBy() {
        return options.contains(NormalizationOptions.ReplaceAliasInGroupBy);
    }

    public boolean normalizeReplaceAliasInOrderBy() {
        return options.contains(NormalizationOptions.ReplaceAliasInOrderBy);
    }

    public boolean normalizeReplaceByAliasInGroupBy() {
        return options.contains(NormalizationOptions.ReplaceByAliasInGroupBy);
    }

    public boolean normalizeReplaceByAliasInOrderBy() {
        return options.contains(NormalizationOptions.ReplaceByAliasInOrderBy);
    }

    /**
     * Tests Count_Distinct, the one constant with an underscore.
     */
    public boolean normalizeCountDistinct() {
        return options.contains(NormalizationOptions.Count_Distinct);
    }

    public boolean normalizeCriteriaInJoin() {
        return options.contains(NormalizationOptions.CriteriaInJoin);
    }

    public boolean normalizePredictTrue() {
        return options.contains(NormalizationOptions.PredictTrue);
    }

    public boolean normalizeCriteriaWithNot() {
        return options.contains(NormalizationOptions.CriteriaWithNot);
    }

    public boolean normalizeCriteria() {
        return options.contains(NormalizationOptions.Criteria);
    }

    public boolean normalizeMinimizeCriteria() {
        return options.contains(NormalizationOptions.MinimizeCriteria);
    }

    public boolean normalizeWrapSubExpr() {
        return options.contains(NormalizationOptions.WrapSubExpr);
    }

    public boolean normalizeFixUniqueAlias() {
        return options.contains(NormalizationOptions.FixUniqueAlias);
    }

    public boolean normalizeUniqueAlias() {
        return options.contains(NormalizationOptions.UniqueAlias);
    }

    /**
     * Independent of CoreFunctionSubstitute; each getter tests only its own constant.
     */
    public boolean normalizedFunctionSubstitute() {
        return options.contains(NormalizationOptions.FunctionSubstitute);
    }

    public boolean normalizedCoreFunctionSubstitute() {
        return options.contains(NormalizationOptions.CoreFunctionSubstitute);
    }

    public boolean normalizeResolveTableAlias() {
        return options.contains(NormalizationOptions.ResolveTableAlias);
    }

    public boolean normalizeDummyTable() {
        return options.contains(NormalizationOptions.DummyTable);
    }

    public boolean normalizeResolveObjectNames() {
        return options.contains(NormalizationOptions.ResolveObjectNames);
    }

    /**
     * Tests AnnotateTableName even though the getter says ResolveSingleTableNames.
     */
    public boolean normalizeResolveSingleTableNames() {
        return options.contains(NormalizationOptions.AnnotateTableName);
    }

    public boolean normalizeEmptyGroupBy() {
        return options.contains(NormalizationOptions.EmptyGroupBy);
    }

    public boolean normalizeFullOuterJoin() {
        return options.contains(NormalizationOptions.FullOuterJoin);
    }

    public boolean normalizeReplaceAliasInProjection() {
        return options.contains(NormalizationOptions.ReplaceAliasInProjection);
    }

    public boolean normalizeReplaceOrLogicalOperatorWithInClause() {
        return options.contains(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause);
    }
}
