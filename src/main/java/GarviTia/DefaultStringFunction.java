/*
 * Declares a package-private TrailerCodec subclass that adds no members of its own.
 */
package GarviTia;

class DefaultStringFunction extends TrailerCodec {
 
}
