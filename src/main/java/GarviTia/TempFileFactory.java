/*
 * Wraps File.createTempFile with the fixed prefix "mime" and suffix ".tmp", and resolves an empty
 * dir to the default temporary folder.
 */
package GarviTia;

import java.io.File;
import java.io.IOException;

/**
 * Makes temporary files.
 */
public class TempFileFactory {
  /** A new empty temporary file in the folder; in the system's temporary folder when dir is empty. */
  public static File create(String dir) throws IOException {
    return File.createTempFile("mime", ".tmp", StringUtil.isEmpty(dir) ? null : new File(dir));
  }
}
