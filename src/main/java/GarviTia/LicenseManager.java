/*
 * Holds only static checks and cannot be instantiated. The OEM check answers false for any key,
 * and the runtime-key check throws before it ever writes to out.
 */
package GarviTia;

/**
 * The licence check of the connection. No key is made or known here: an OEM key is never
 * accepted, and the runtime-key check refuses every key, so a caller that is checked does not go
 * on. The refusal is unchecked because its callers declare no exception.
 */
public class LicenseManager {
  private LicenseManager() {}

  /** Whether the OEM key is accepted: never. */
  public static boolean checkOEMStack(String oemKey) {
    return false;
  }

  /**
   * Checks the runtime key of the product for the caller's class; out receives what a valid key
   * would grant. Every key, null included, is refused.
   */
  public static void checkRuntimeKey(int product, Class<?> caller, String runtimeKey, int[] out) {
    // The message is built from caller.getName(), so a null caller gives a NullPointerException
    // instead of this exception.
    throw new IllegalStateException("No valid runtime key (RTK) was found for " + caller.getName()
        + ": statements cannot be created without a licence.");
  }
}
