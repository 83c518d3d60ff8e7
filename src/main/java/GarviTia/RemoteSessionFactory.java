/*
 * Subclasses supply createSession, building a RemoteSession from an address, a name and a
 * listener.
 */
package GarviTia;

public abstract class RemoteSessionFactory
{
  public abstract RemoteSession createSession(String address, String name, ConnectionListener listener)
    throws SqlException;
}
