/*
 * Holds the session's user, set directly on the public field, and a status string with its
 * accessors.
 */
package GarviTia;

/**
 * The session a script runs in: the user a restrict keyword signed in, and the status a server
 * connection serving it reports.
 */
public class SessionEntry {
  public String user;
  private String status;

  public void setStatus(String status) {
    this.status = status;
  }

  public String getStatus() {
    return status;
  }
}
