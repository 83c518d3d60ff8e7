package GarviTia;

/**
 * The second name of AbsFunction.
 */
public class AbsValueFunction extends AbsFunction {
}
