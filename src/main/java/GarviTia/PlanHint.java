package GarviTia;

/** What a caller may tell the QueryPlanner of a table beyond its query; the engine gives none yet. */
public interface PlanHint {
}
