package GarviTia;

/**
 * Another name of StringUtils2.
 */
public class StringUtils extends StringUtils2 {
}
