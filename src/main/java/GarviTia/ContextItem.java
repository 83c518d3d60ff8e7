package GarviTia;

/**
 * Another name of ScriptScope: the items an ExpressionContext holds by name ("_input",
 * "_httpheaders", "_response").
 */
public class ContextItem extends HeaderBag {
}
