/*
 * Names UTF-8 as the default charset for text files.
 */
package GarviTia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The encodings of text files.
 */
class TextEncodings {
  static final Charset DEFAULT = StandardCharsets.UTF_8;
}
