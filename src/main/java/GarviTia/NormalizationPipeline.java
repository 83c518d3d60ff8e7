/*
 * Turns a parsed SQL statement into a normalized form by running a chosen series of rewrite steps
 * over it. The option flags decide which steps run, and the fixed order of checks in addStepsFor
 * decides their order. Each step is a normalizer built with the shared metadata and the caller's
 * error list, and each rewrites the same SqlStatement in place. Every step therefore works on the
 * result of the step before it. When Debugging.enabled is set, the statement text is printed
 * before the first step and after each step.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOption;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one option set and one statement-independent context, and builds its step list only when
 * normalize is called rather than in the constructor.
 */
final class NormalizationPipeline {

  /**
   * Read only by normalize, which passes it to addStepsFor; the flags it reports are not checked
   * until then.
   */
  private final NormalizationOption option;
  /**
   * Every step is built with this same list, so whatever any normalizer adds to it ends up in the
   * caller's list.
   */
  private final List<Exception> errors;

  /**
   * Passed to every step except the DummyTableProcessor, which is built with the error list alone.
   */
  private final IDataMetadata metadata;

  /**
   * Filled by addStep in the order addStepsFor calls it, and run in that same order; the list's
   * order is the order of the rewrites.
   */
  private ArrayList<StatementNormalizer> steps = new ArrayList<StatementNormalizer>();

  public NormalizationPipeline(NormalizationOption option, IDataMetadata metadata, List<Exception> errors) {
    this.option = option;
    this.errors = errors;
    this.metadata = metadata;
  }

  /**
   * Steps are built first and then applied one after another to the given statement, which is
   * changed in place. Nothing is returned; the caller reads the rewritten statement afterwards.
   */
  public void normalize(SqlStatement statement) {
    addStepsFor(option);
    // Debug output shows the statement before any rewrite, so each later dump can be compared with
    // it.
    if (Debugging.enabled) {
      System.out.println("***** Entering normalization *****");
      System.out.println(statement.toString());
    }
    // Example: if only the comma-join and expand-asterisk flags are set, steps holds an
    // ImplicitJoinNormalizer for ImplicitCommaJoin and then an ExpandAsteriskNormalizer, and the
    // asterisk expansion sees the statement after its joins have been rewritten.
    for (StatementNormalizer step : steps) {
      step.normalize(statement);
      if (Debugging.enabled) {
        // Labels each dump with the step's own getOptions value, so the output shows which rewrite
        // produced which statement text.
        System.out.println("*****After <" + step.getOptions() + "> *****");
        System.out.println(statement.toString());
      }
    }
  }

  /**
   * The order of these checks is the order the steps run. To make one rewrite see another's
   * output, its check must come later here.
   */
  private void addStepsFor(NormalizationOption option) {

    // At most one implicit join form is applied.
    if (option.normalizeImplicitCommaJoin()) {
      addStep(NormalizationOptions.ImplicitCommaJoin);
    }
    else if (option.normalizeImplicitNaturalJoin()) {
      addStep(NormalizationOptions.ImplicitNaturalJoin);
    }
    else if (option.normalizeImplicitCrossJoin()) {
      addStep(NormalizationOptions.ImplicitCrossJoin);
    }
    else if (option.normalizeImplicitInnerJoin()) {
      addStep(NormalizationOptions.ImplicitInnerJoin);
    }

    // From here on each check is independent: every flag that is set appends one step, so any mix
    // of them can be active at once.
    if (option.normalizeConcatFlatten()) {
      addStep(NormalizationOptions.ConcatFlatten);
    }
    if (option.normalizeOperationExpression()) {
      addStep(NormalizationOptions.OperationExpression);
    }

    if (option.normalizeAnonymousAlias()) {
      addStep(NormalizationOptions.AnonymousAlias);
    }
    if (option.normalizeExpandAsterisk()) {
      addStep(NormalizationOptions.ExpandAsterisk);
    }
    if (option.normalizeNestedQueryTableName()) {
      addStep(NormalizationOptions.AppendNestedQueryTableName);
    }
    if (option.normalizeRightJoin()) {
      addStep(NormalizationOptions.RightJoin);
    }
    if (option.normalizeNestedJoin()) {
      addStep(NormalizationOptions.NestedJoin);
    }
    if (option.normalizeEquiInnerJoin()) {
      addStep(NormalizationOptions.EquiInnerJoin);
    }
    if (option.normalizeRemoveDistinctIfColumnUnique()) {
      addStep(NormalizationOptions.RemoveDistinctIfColumnUnique);
    }

    if (option.normalizeStrExprOrderBy()) {
      addStep(NormalizationOptions.StrExprOrderBy);
    }
    if (option.normalizeCriteriaWithSubQuery()) {
      addStep(NormalizationOptions.CriteriaWithSubQuery);
    }
    if (option.normalizedSemiAntiJoinEXISTS()) {
      addStep(NormalizationOptions.SemiAntiJoinEXISTS);
    }
    if (option.normalizedSemiAntiJoinIN()) {
      addStep(NormalizationOptions.SemiAntiJoinIN);
    }
    if (option.normalizeFormulaAlias()) {
      addStep(NormalizationOptions.FormulaAlias);
    }
    if (option.normalizeTableExprWithQuery()) {
      addStep(NormalizationOptions.TableExprWithQuery);
    }
    if (option.normalizeRemoveDistinctIfColumnUnique()) {
      addStep(NormalizationOptions.RemoveDistinctIfColumnUnique);
    }
    if (option.normalizeConstantColumn()) {
      addStep(NormalizationOptions.ConstantColumn);
    }

    if (option.normalizeDistinct()) {
      addStep(NormalizationOptions.Distinct);
    }
    if (option.normalizeReplaceAliasInGroupBy()) {
      addStep(NormalizationOptions.ReplaceAliasInGroupBy);
    }
    if (option.normalizeReplaceAliasInOrderBy()) {
      addStep(NormalizationOptions.ReplaceAliasInOrderBy);
    }
    if (option.normalizeReplaceByAliasInGroupBy()) {
      addStep(NormalizationOptions.ReplaceByAliasInGroupBy);
    }
    if (option.normalizeReplaceByAliasInOrderBy()) {
      addStep(NormalizationOptions.ReplaceByAliasInOrderBy);
    }
    if (option.normalizeCountDistinct()) {
      addStep(NormalizationOptions.Count_Distinct);
    }
    if (option.normalizeCriteriaInJoin()) {
      addStep(NormalizationOptions.CriteriaInJoin);
    }
    if (option.normalizePredictTrue()) {
      addStep(NormalizationOptions.PredictTrue);
    }
    if (option.normalizeCriteriaWithNot()) {
      addStep(NormalizationOptions.CriteriaWithNot);
    }
    if (option.normalizeCriteria()) {
      addStep(NormalizationOptions.Criteria);
    }
    if (option.normalizeMinimizeCriteria()) {
      addStep(NormalizationOptions.MinimizeCriteria);
    }

    if (option.normalizeWrapSubExpr()) {
      addStep(NormalizationOptions.WrapSubExpr);
    }
    if (option.normalizeFixUniqueAlias()) {
      addStep(NormalizationOptions.FixUniqueAlias);
    }
    if (option.normalizeUniqueAlias()) {
      addStep(NormalizationOptions.UniqueAlias);
    }
    // Both substitution steps use FunctionSubstitutionNormalizer; the standard map runs before the
    // core map when both flags are set.
    if (option.normalizedFunctionSubstitute()) {
      addStep(NormalizationOptions.FunctionSubstitute);
    }
    if (option.normalizedCoreFunctionSubstitute()) {
      addStep(NormalizationOptions.CoreFunctionSubstitute);
    }
    if (option.normalizeResolveTableAlias()) {
      addStep(NormalizationOptions.ResolveTableAlias);
    }
    if (option.normalizeDummyTable()) {
      addStep(NormalizationOptions.DummyTable);
    }
    if (option.normalizeResolveObjectNames()) {
      addStep(NormalizationOptions.ResolveObjectNames);
    }
    // This flag's name differs from the step it adds: resolving single table names is done by the
    // AnnotateTableName step.
    if (option.normalizeResolveSingleTableNames()) {
      addStep(NormalizationOptions.AnnotateTableName);
    }
    if (option.normalizeEmptyGroupBy()) {
      addStep(NormalizationOptions.EmptyGroupBy);
    }
    if (option.normalizeFullOuterJoin()) {
      addStep(NormalizationOptions.FullOuterJoin);
    }
    if (option.normalizeReplaceAliasInProjection()) {
      addStep(NormalizationOptions.ReplaceAliasInProjection);
    }
    if (option.normalizeReplaceOrLogicalOperatorWithInClause()) {
      addStep(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause);
    }

  }

  /**
   * Maps one option value to a new normalizer and appends it to steps. Some classes serve several
   * values and receive the value so they know which variant to apply.
   */
  private void addStep(NormalizationOptions options) {
    switch (options) {

      case ImplicitCommaJoin:
      case ImplicitNaturalJoin:
      case ImplicitCrossJoin:
      case ImplicitInnerJoin:
        // The four implicit join forms share one normalizer, which is told by options which form
        // to handle.
        steps.add(new ImplicitJoinNormalizer(options, metadata, errors));
        break;
      case TableExprWithQuery:
        steps.add(new TableExprWithQueryNormalizer(options, metadata, errors));
        break;
      case CriteriaWithSubQuery:
        steps.add(new CriteriaWithSubQueryNormalizer(metadata, errors));
        break;
      case CriteriaWithNot:
        steps.add(new CriteriaWithNotNormalizer(metadata, errors));
        break;
      case Criteria:
        steps.add(new CriteriaNormalizer(metadata, errors));
        break;
      case ResolveTableAlias:
        steps.add(new ResolveTableAliasNormalizer(metadata, errors));
        break;
      case FixUniqueAlias:
        steps.add(new FixUniqueAliasNormalizer(metadata, errors));
        break;
      case UniqueAlias:
        steps.add(new UniqueAliasNormalizer(metadata, errors));
        break;
      case CriteriaInJoin:
        steps.add(new CriteriaInJoinNormalizer(metadata, errors));
        break;
      case OperationExpression:
        steps.add(new OperationExpressionNormalizer(metadata, errors));
        break;
      case AppendNestedQueryTableName: {
        steps.add(new AppendNestedQueryTableNameNormalizer(metadata, errors));
        break;
      }
      case RightJoin: {
        steps.add(new RightJoinNormalizer(metadata, errors));
        break;
      }
      case MinimizeCriteria: {
        steps.add(new MinimizeCriteriaNormalizer(metadata, errors));
        break;
      }
      case ConstantColumn: {
        steps.add(new ConstantColumnNormalizer(metadata, errors));
        break;
      }
      case EmptyGroupBy:
        steps.add(new EmptyGroupByNormalizer(metadata, errors));
        break;
      case FormulaAlias:
        steps.add(new FormulaAliasNormalizer(metadata, errors));
        break;
      case NestedJoin:
        // NestedJoin is handled by NestedJoinNormalizer2, under that name.
        steps.add(new NestedJoinNormalizer2(metadata, errors));
        break;
      case Distinct:
        steps.add(new DistinctNormalizer(metadata, errors));
        break;
      case Count_Distinct:
        steps.add(new CountDistinctNormalizer(metadata, errors));
        break;
      case PredictTrue:
        steps.add(new PredictTrueNormalizer(metadata, errors));
        break;
      case EquiInnerJoin:
        steps.add(new EquiInnerJoinNormalizer(metadata, errors));
        break;
      case FullOuterJoin:
        steps.add(new FullOuterJoinNormalizer(metadata, errors));
        break;
      case SemiAntiJoinIN:
        steps.add(new SemiAntiJoinInNormalizer(metadata, errors));
        break;
      case SemiAntiJoinEXISTS:
        steps.add(new SemiAntiJoinExistsNormalizer(metadata, errors));
        break;
      case FunctionSubstitute:
        // Here the option value is named directly instead of passing options; the value is the
        // same because this case only matches FunctionSubstitute.
        steps.add(new FunctionSubstitutionNormalizer(NormalizationOptions.FunctionSubstitute, metadata, errors, FunctionSubstitutionMaps.standardMap));
        break;
      case CoreFunctionSubstitute:
        steps.add(new FunctionSubstitutionNormalizer(NormalizationOptions.CoreFunctionSubstitute, metadata, errors, FunctionSubstitutionMaps.coreMap));
        break;
      case RemoveDistinctIfColumnUnique:
        steps.add(new RemoveDistinctNormalizer(metadata, errors));
        break;
      case StrExprOrderBy:
        steps.add(new StrExprOrderByNormalizer(metadata, errors));
        break;
      case WrapSubExpr:
        steps.add(new WrapSubExprNormalizer(metadata, errors));
        break;
      case ConcatFlatten:
        steps.add(new ConcatFlattenNormalizer(metadata, errors));
        break;
      case ExpandAsterisk:
        steps.add(new ExpandAsteriskNormalizer(metadata, errors));
        break;
      case AnonymousAlias:
        steps.add(new AnonymousAliasNormalizer(metadata, errors));
        break;
      case ReplaceAliasInGroupBy:
      case ReplaceAliasInOrderBy:
        // The group-by and order-by variants share one class, and options tells it which clause to
        // rewrite; ReplaceByAliasNormalizer below is split the same way.
        steps.add(new ReplaceAliasNormalizer(metadata, errors, options));
        break;
      case ReplaceByAliasInGroupBy:
      case ReplaceByAliasInOrderBy:
        steps.add(new ReplaceByAliasNormalizer(metadata, errors, options));
        break;
      case DummyTable:
        // Unlike the other steps, this one gets no metadata, only the error list.
        steps.add(new DummyTableProcessor(errors));
        break;
      case ResolveObjectNames:
        steps.add(new ResolveObjectNamesNormalizer(metadata, errors));
        break;
      case AnnotateTableName:
        steps.add(new AnnotateTableNameNormalizer(metadata, errors));
        break;
      case ReplaceAliasInProjection:
        steps.add(new ReplaceAliasInProjectionNormalizer(metadata, errors));
        break;
      case ReplaceOrLogicalOperatorWithInClause:
        steps.add(new ReplaceOrWithInClauseNormalizer(metadata, errors));
        break;
      // Any option value without a case here adds no step, so a flag mapped to such a value would
      // have no effect on the statement.
      default:
        break;
    }
  }

}
