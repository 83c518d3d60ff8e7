package GarviTia;

/**
 * The second name of Formatter.
 */
public interface FunctionDefinition extends Formatter {
}
