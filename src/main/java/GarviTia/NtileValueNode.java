/*
 * Works out a row's NTILE tile number from its position in the partition.
 */
package GarviTia;

/**
 * NTILE: the partition's offset rows are dealt into total tiles in order; when they do not divide
 * evenly, the first tiles take one row more.
 */
public class NtileValueNode extends ValueNode {
    public NtileValueNode(long value) {
        super(Long.valueOf(value));
    }

    public void computeTile(long total, int offset, boolean ignoreNull) {
        // Each call counts one more row, so the row's 0-based position is the count minus one.
        increment();
        long row = getCount() - 1;
        long size = offset / total;
        long larger = offset % total;
        long inLarger = larger * (size + 1);
        // For example, offset 10 and total 3 give size 3, larger 1 and inLarger 4, so rows 0–3
        // fall in tile 1, rows 4–6 in tile 2 and rows 7–9 in tile 3.
        setValue(Long.valueOf(row < inLarger ? row / (size + 1) + 1 : larger + (row - inLarger) / size + 1));
    }
}
