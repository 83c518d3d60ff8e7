/*
 * Adds a stateful interface on top of SecureRandomSource2: setLength allocates the buffer,
 * generate fills it through nextBytes, and getBytes returns it.
 */
package GarviTia;

/**
 * Another name of SecureRandomSource2, in the component form: set the length, generate, read the
 * bytes.
 */
public class SecureRandomSource extends SecureRandomSource2 {
  private byte[] bytes = new byte[0];

  public void setLength(int length) {
    // Every call allocates a new zeroed buffer, so bytes generated earlier are lost; before any
    // setLength the buffer is empty and generate fills nothing.
    bytes = new byte[length];
  }

  public void generate() {
    // Fills the existing array in place, so an array obtained earlier from getBytes also sees the
    // new bytes.
    nextBytes(bytes);
  }

  public byte[] getBytes() {
    return bytes;
  }
}
