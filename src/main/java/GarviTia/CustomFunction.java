package GarviTia;

/**
 * Adds nothing to CustomFunctionBase; all behavior is inherited.
 */
public class CustomFunction extends CustomFunctionBase{
    
}
