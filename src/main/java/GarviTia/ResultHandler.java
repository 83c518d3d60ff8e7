package GarviTia;

/**
 * Receives the results of a script that ExpressionContext.execute ran.
 */
public interface ResultHandler {
  void loadProfiles(ExpressionContext context, ConfigMap results) throws SqlException;
}
