package GarviTia;

/**
 * The ODBC bridge driver (JdbcOdbcDriver). Callers use the bridge class itself, so the type
 * declares no members of its own.
 */
public interface Driver {
}
