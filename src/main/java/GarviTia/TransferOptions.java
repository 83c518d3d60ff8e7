/*
 * Adds two alias methods: isEnabled forwards to hasMode, and hasFlag forwards to
 * allowsSchemaChange, each with the same argument.
 */
package GarviTia;

/**
 * WriteOptions under the name the destinations use.
 */
public class TransferOptions extends WriteOptions {
  public boolean isEnabled(int mode) {
    return hasMode(mode);
  }

  public boolean hasFlag(int flag) {
    return allowsSchemaChange(flag);
  }
}
