/*
 * nextRank adds one to the held rank, or gives 1 when no rank is held yet.
 */
package GarviTia;

/**
 * DENSE_RANK: the rank grows by one for each new value, whatever the number of peers before.
 */
public class DenseRankValueNode extends RankValueNode {
    @Override
    protected Long nextRank() {
        return isNull() ? Long.valueOf(1) : Long.valueOf((Long) getValue() + 1);
    }
}
