package GarviTia;

import java.util.Vector;

/**
 * The Cookie class encapsulates an HTTP cookie.
 */
public class Cookie {
  private String domain;
  private String expires;
  private String name;
  private String path;
  private boolean secure;
  private String value;
  private boolean discard;

  /**
   * Builds a cookie from a Set-Cookie style header, or returns null when the header yields no
   * tokens. The first token supplies the name and value. Expires, domain and path come from the
   * named attributes, and "secure" only needs to be present.
   */
  public static Cookie parse(String cookieHeader) throws SqlException {
    Cookie cookie = null;
    Vector<CookieToken> cookieTokens = CookieToken.parse(cookieHeader);
    if (cookieTokens.size() > 0) {
      CookieToken token = cookieTokens.elementAt(0);
      String name = token.getName();
      String value = token.getValue();
      String expires = CookieToken.getAttribute(cookieTokens, "expires");
      String domain = CookieToken.getAttribute(cookieTokens, "domain");
      String path = CookieToken.getAttribute(cookieTokens, "path");
      boolean secure = CookieToken.hasAttribute(cookieTokens, "secure");
      // Parsed cookies are not marked for discard, unlike those made by the short constructors.
      cookie = new Cookie(name, value, expires, domain, path, secure, false);
    }
    return cookie;
  }

  /**
   * Constructs a default cookie. The expires field is empty and the cookie is
   * marked to be discarded.
   */
  public Cookie() {
    this("", "", "", "", "", false, true);
  }

  /**
   * Constructs a cookie with the given name and value. The expires field is
   * empty and the cookie is marked to be discarded.
   * 
   * @param name the name of the cookie
   * @param value the value of the cookie
   */
  public Cookie(String name, String value) {
    this(name, value, "", "", "", false, true);
  }

  /**
   * Constructs a cookie with the given fields.
   * 
   * @param name the name of the cookie
   * @param value the value of the cookie
   * @param expires expiration of the cookie
   * @param domain the server domain to which the cookie is valid
   * @param path the URL path to which the cookie is valid
   * @param secure whether the cookie is secure
   * @param discard whether the cookie is to be discarded
   */
  public Cookie(String name, String value, String expires, String domain, String path, boolean secure, boolean discard) {
    this.name = name;
    this.value = value;
    this.expires = expires;
    this.domain = domain;
    this.path = path;
    this.secure = secure;
    this.discard = discard;
  }

  /**
   * Returns the name of the cookie.
   * 
   * @return the name of the cookie
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the value of the cookie.
   * 
   * @return the value of the cookie
   */
  public String getValue() {
    return value;
  }

  /**
   * Returns the expires of the cookie.
   * 
   * @return the expires of the cookie
   */
  public String getExpires() {
    return expires;
  }

  /**
   * Returns the domain of the cookie.
   * 
   * @return the domain of the cookie
   */
  public String getDomain() {
    return domain;
  }

  /**
   * Returns the path of the cookie.
   * 
   * @return the path of the cookie
   */
  public String getPath() {
    return path;
  }

  /**
   * Returns whether the cookie is secure.
   * 
   * @return whether the cookie is secure
   */
  public boolean isSecure() {
    return secure;
  }

  /**
   * Sets the name of the cookie.
   * 
   * @param name the name the cookie
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Sets the value of the cookie.
   * 
   * @param value the value of the cookie
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   * True for cookies from the no-argument and two-argument constructors, false for parsed ones.
   */
  public boolean isDiscard() {
    return discard;
  }

}
