package GarviTia;

import cdata.sql.SqlModifier;

/**
 * SqlModifier under the name the destinations use: rewrites a parsed statement (modify) before it
 * is printed for the destination.
 */
public abstract class StatementModifier extends SqlModifier {
}
