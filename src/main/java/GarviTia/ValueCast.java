/*
 * A single method converts a value for a write, guided by its options.
 */
package GarviTia;

/**
 * Casts a value for a write into a destination.
 */
interface ValueCast {
  Object cast(Object value, WriteOptions options) throws Exception;
}
