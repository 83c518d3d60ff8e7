/*
 * Inherits everything from IsNullFunction and only sets name to IFNULL.
 */
package GarviTia;

/**
 * IFNULL(value, replacement): ISNULL under its ODBC name.
 */
public class IfNullFunction extends IsNullFunction {
    public IfNullFunction() {
        name = "IFNULL";
    }
}
