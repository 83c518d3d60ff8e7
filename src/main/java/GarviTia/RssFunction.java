package GarviTia;

/**
 * Base of the script functions.
 */
public abstract class RssFunction implements FunctionDefinition {
}
