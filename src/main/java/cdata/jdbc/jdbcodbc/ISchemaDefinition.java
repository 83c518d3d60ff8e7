package cdata.jdbc.jdbcodbc;

/**
 * A schema definition supplied by the application through JDBCODBCConnection.setSchemaDefinition.
 */
public interface ISchemaDefinition {
}
