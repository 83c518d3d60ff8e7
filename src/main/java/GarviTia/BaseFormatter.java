package GarviTia;

/**
 * Base of formatters that may encode their result with StringUtil.encode.
 */
abstract class BaseFormatter {
  /** The StringUtil.encode mode, or -1 for no encoding. */
  protected int encodingMode = -1;
}
