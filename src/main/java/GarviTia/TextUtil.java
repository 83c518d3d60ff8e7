package GarviTia;

/**
 * Another name of StringUtils2.
 */
public class TextUtil extends StringUtils2 {
}
