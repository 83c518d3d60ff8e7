/*
 * Reserves one pointer-sized native slot for a native call to write a handle into.
 */
package cdata.jdbc.jdbcodbc;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * Output slot for an ODBC handle. The value reads as a long, which is how handles are kept in
 * Java; it stays 0 until a call writes it.
 */
public class PointerRef extends ByReference {
  public PointerRef() {
    super(Native.POINTER_SIZE);
    getPointer().setPointer(0, null);
  }

  public long getValue() {
    // nativeValue gives the stored address as a number, and a null pointer reads as 0.
    return Pointer.nativeValue(getPointer().getPointer(0));
  }
}
