/*
 * Adds two views of the user to RequestContext. getUserName returns getUser as it is, and
 * isAuthenticated is true only for a user that StringUtils2.isEmpty does not call empty.
 */
package GarviTia;

/**
 * Another name of RequestContext; a host makes this one, so that both holders give it.
 */
public class WebContext extends RequestContext {
  public WebContext(String method, String url, String basePath, String sessionId, String user, String... roles) {
    super(method, url, basePath, sessionId, user, roles);
  }

  public String getUserName() {
    return getUser();
  }

  public boolean isAuthenticated() {
    return !StringUtils2.isEmpty(getUser());
  }
}
