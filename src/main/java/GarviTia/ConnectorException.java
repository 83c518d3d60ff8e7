/*
 * Checked exception that carries only a message, with no cause attached.
 */
package GarviTia;

public class ConnectorException extends Exception {
  public ConnectorException( String message ) {
    super( message );
  }
}
