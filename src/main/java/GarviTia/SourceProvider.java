/*
 * Marker interface adding nothing to BaseProvider.
 */
package GarviTia;

public interface SourceProvider extends BaseProvider {

}
