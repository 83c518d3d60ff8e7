/*
 * Holds an EdDSA parameter set name, set once in the constructor and read back unchanged.
 */
package GarviTia;

/**
 * The EdDSA parameter set of a key: "Ed25519" or "Ed448".
 */
public class EdDSAParams {
  private final String name;

  public EdDSAParams(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
