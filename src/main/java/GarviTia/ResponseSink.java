/*
 * Receives the parts of an HTTP response as it is built: status, content type and charset,
 * cookies, redirect location, server, date, ETag, and single or multi-valued headers. How each
 * part is stored or sent is left to the implementation.
 */
package GarviTia;

public interface ResponseSink {

  public void setContentType(String value);

  public void setCharset(String value);

  public void addCookie(String name, String value, String path, boolean secure);

  public void setLocation(String value);

  public void setStatus(int code, String value);

  public void setHeaderValues(String name, String[] value);

  public void setServer(String value);

  public void setDate(String value);

  public void setEtag(String value);

  public void setHeader(String name, String value);

  public void setCookie(String name, String value, String path, boolean secure);

  public void addHeader(String name, String value);

}
