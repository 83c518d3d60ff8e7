/*
 * Binds OdbcSql's native methods to the ODBC driver manager through JNA, at most once per JVM.
 */
package GarviTia;

import cdata.jdbc.jdbcodbc.OdbcSql;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

/**
 * Loads the ODBC driver manager once and binds OdbcSql's natives to it. Debian ships only the
 * versioned file, so "libodbc.so.2" is tried when "odbc" is not found.
 */
public class NativeLibraryLoader {
  private static NativeLibrary library;

  public static synchronized void load() {
    // Once a library is bound, later calls return at once; synchronized keeps two threads from
    // binding it twice.
    if (library != null)
      return;
    NativeLibrary lib;
    try {
      lib = NativeLibrary.getInstance("odbc");
    } catch (UnsatisfiedLinkError e) {
      // If this fallback also fails, the error propagates and library stays null, so a later call
      // tries again.
      lib = NativeLibrary.getInstance("libodbc.so.2");
    }
    Native.register(OdbcSql.class, lib);
    // Recorded only after registration succeeds.
    library = lib;
  }
}
