/*
 * Wraps one web request for a script: its method, URL, base path and session, a mutable response
 * status, and the signed-in user with roles. The host builds it with the constructor and reads
 * back the response's status and ended flag. Parameters and path values are parsed on each call,
 * not cached.
 */
package GarviTia;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The web request a script runs for, as its host gives it: the request, the response status and
 * the signed-in user with its roles. No web server is part of the driver; a host fills this in
 * and sets it with ContextHolder.set.
 */
public class RequestContext {
  private final Request request;
  private final Response response = new Response();
  private final String user;
  private final List<String> roles;

  public static class Request {
    private final String method;
    private final URI url;
    private final String basePath;
    private final String sessionId;

    Request(String method, String url, String basePath, String sessionId) {
      this.method = method;
      // URI.create throws IllegalArgumentException on a malformed URL, so the whole context fails
      // to build.
      this.url = URI.create(url);
      this.basePath = basePath;
      this.sessionId = sessionId;
    }

    public String getMethod() {
      return method;
    }

    /** The value of a query parameter, decoded; null when absent. */
    public String getParameter(String name) {
      if (url.getRawQuery() != null) {
        // The raw query is split on & and then on the first =, with both sides decoded. In
        // "?a=1&b&a=2", a gives "1" (first wins) and b gives "". Names compare case-sensitively.
        for (String pair : url.getRawQuery().split("&")) {
          String[] nv = pair.split("=", 2);
          if (decode(nv[0]).equals(name)) {
            return nv.length > 1 ? decode(nv[1]) : "";
          }
        }
      }
      return null;
    }

    /** The value of a path segment "name=value"; null when there is none. */
    public String getPathValue(String name) {
      // getPath is already decoded and the value is not decoded again. For path "/items/id=5",
      // getPathValue("id") gives "5", from the first matching segment.
      for (String segment : getPath().split("/")) {
        if (segment.startsWith(name + "=")) {
          return segment.substring(name.length() + 1);
        }
      }
      return null;
    }

    private static String decode(String s) {
      // URLDecoder also turns + into a space.
      return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public String getUrl() {
      return url.toString();
    }

    public String getSessionId() {
      return sessionId;
    }

    public String getPath() {
      return url.getPath();
    }

    /** The part of the path the script folder is published under. */
    public String getBasePath() {
      return basePath;
    }
  }

  public static class Response {
    /**
     * A response nobody changes reports 200.
     */
    private int status = 200;
    private boolean ended;

    /** The description is the status line's text, which no host here writes. */
    public void setStatus(int status, String description) {
      this.status = status;
    }

    public int getStatus() {
      return status;
    }

    /** No more is written to the response. */
    public void end() {
      ended = true;
    }

    public boolean isEnded() {
      return ended;
    }
  }

  /** A request; user is null when nobody signed in. */
  public RequestContext(String method, String url, String basePath, String sessionId, String user, String... roles) {
    this.request = new Request(method, url, basePath, sessionId);
    this.user = user;
    // With no roles passed the list is empty, so hasRole is false; matching is exact and
    // case-sensitive.
    this.roles = Arrays.asList(roles);
  }

  public Request getRequest() {
    return request;
  }

  public Response getResponse() {
    return response;
  }

  public String getUser() {
    return user;
  }

  public boolean hasRole(String role) {
    return roles.contains(role);
  }
}
