package GarviTia;

/**
 * The second name of PiFunction.
 */
public class PiFunction2 extends PiFunction {
}
