package GarviTia;

/**
 * A session with a remote host that a RemoteSessionFactory makes.
 */
public interface RemoteSession {
}
