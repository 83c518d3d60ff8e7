package GarviTia;

/**
 * The session a script runs in: the user a restrict keyword signed in.
 */
public class SessionEntry {
  public String user;
}
