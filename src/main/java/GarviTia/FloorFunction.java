/*
 * FLOOR is CeilingFunction run with RoundingMode.FLOOR under the name FLOOR.
 */
package GarviTia;

import java.math.RoundingMode;

/**
 * FLOOR(x); see CeilingFunction.
 */
public class FloorFunction extends CeilingFunction {
    public FloorFunction() {
        super("FLOOR", RoundingMode.FLOOR);
    }
}
