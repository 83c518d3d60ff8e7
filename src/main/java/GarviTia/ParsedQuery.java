package GarviTia;

/** The pushed SELECTs of a table as QueryResolver builds them (QueryPlanner.PlanResult). */
public interface ParsedQuery extends QueryExtractor {
  /** Whether the engine must still check the rows against criteria that were not pushed. */
  boolean isReparse();
}
