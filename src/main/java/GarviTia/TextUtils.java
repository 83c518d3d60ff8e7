package GarviTia;

/**
 * Another name of StringUtils2.
 */
public class TextUtils extends StringUtils2 {
}
