package GarviTia;

/**
 * A script parameter.
 */
public abstract class ParameterBase {
}
