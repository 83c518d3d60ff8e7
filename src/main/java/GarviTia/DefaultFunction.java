package GarviTia;

/**
 * Adds nothing to DefaultFunctionBase; all behavior is inherited.
 */
public class DefaultFunction extends DefaultFunctionBase{
    
}
