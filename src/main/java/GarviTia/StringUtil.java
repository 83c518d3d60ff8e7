package GarviTia;

/**
 * Another name of StringUtils2.
 */
public class StringUtil extends StringUtils2 {
}
