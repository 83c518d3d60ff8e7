/*
 * Declares the callbacks through which result-producing code reports what it finds, each kind of
 * notification going to its own method. An implementer must supply all eleven methods, since none
 * has a default body.
 */
package GarviTia;

public abstract interface ResultListener
{
  public abstract void onMessage(int code, String message);
  
  public abstract void onEvent(String name, int code, String message);
  
  public abstract void onError(int code, String message);
  
  public abstract void onStatus(int code, String message);
  
  public abstract void onCount(String name, int count);
  
  public abstract void onDetail(int code, String name, String value);
  
  public abstract void onTable(String name, int kind, String source, int position, String text, int[] values);
  
  public abstract void onColumn(String name, int kind, String source, int position, String text);
  
  /**
   * Unlike onColumn, it carries a start and end pair after the position.
   */
  public abstract void onIndex(String name, int kind, String source, int position, String text, int start, int end);
  
  public abstract void onBlob(byte[] data, String name, String type, String text, boolean[] flags);
  
  public abstract void onText(String text);
}
