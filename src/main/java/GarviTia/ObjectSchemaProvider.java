/*
 * Keeps an object the application hands over as the source of a SchemaProvider, set once and
 * final.
 */
package GarviTia;

/** Schemas from any other object the application hands over. */
public class ObjectSchemaProvider extends SchemaProvider {
  protected final Object source;

  public ObjectSchemaProvider(Object source) {
    this.source = source;
  }
}
