package GarviTia;

/**
 * The second name of ModFunction.
 */
public class ModFunction2 extends ModFunction {
}
