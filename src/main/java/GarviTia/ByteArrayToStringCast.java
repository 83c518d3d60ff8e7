package GarviTia;

class ByteArrayToStringCast implements ValueCast {

  /**
   * Casts a byte array to a hexadecimal string prefixed with "0x".
   *
   * @param value The value to cast.
   * @param options The cast options.
   * @return The string, or null for a null value.
   * @exception SqlException if the value is not a byte array or could not be converted.
   */
  @Override
  public Object cast(Object value, WriteOptions options) throws Exception {
    // Null passes through as null.
    if (value == null)
      return null;
    // Only byte arrays are accepted. Conversion failures are rethrown as SqlException carrying the
    // original message.
    if (value instanceof byte[]) {
      try {
        return "0x" + TypeConverter.NumericConverter.toHex(value);
      }
      catch (Exception x) {
        throw new SqlException("NumberValueCast", x.getMessage());
      }
    }
    else {
      throw new SqlException("NumberValueCast", "Could not cast the value to string with \"" + value.getClass().getName() + "\".");
    }
  }
}
