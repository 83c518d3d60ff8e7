/*
 * Holds an ISchemaDefinition, fixed at construction, that a schema provider draws its schemas
 * from.
 */
package GarviTia;

import cdata.jdbc.jdbcodbc.ISchemaDefinition;

/** Schemas from an ISchemaDefinition. */
public class SchemaDefinitionProvider extends SchemaProvider {
  protected final ISchemaDefinition definition;

  public SchemaDefinitionProvider(ISchemaDefinition definition) {
    this.definition = definition;
  }
}
