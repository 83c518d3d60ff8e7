/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package GarviTia;

public interface CryptoMarker
{
}
