/*
 * Ranks rows as ROW_NUMBER does by always passing order 1 to the base rank, whatever order is
 * given.
 */
package GarviTia;

/**
 * ROW_NUMBER: every row takes its row number, peers too.
 */
public class AlternateRankValueNode extends RankValueNode {
    @Override
    public void rank(int order, boolean ignoreNull, ConnectionContext context) {
        super.rank(1, ignoreNull, context);
    }
}
