/*
 * Holds a server's major and minor version numbers in final fields set once at construction.
 */
package GarviTia;

/**
 * The version of a destination database server.
 */
public class DatabaseVersion {
  public final int major;
  public final int minor;

  public DatabaseVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }
}
