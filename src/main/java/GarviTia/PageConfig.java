/*
 * Carries one page-size setting and reports that cancels are not supported by the data access.
 */
package GarviTia;

/**
 * How the engine reads its sources: the page size (-1 for the source's own) and where a cancel
 * goes. A cancel sets the engine's CancelState, which the table sources check at each row; it is
 * not handed to the data access.
 */
public class PageConfig {
  /**
   * One shared instance: setPageSize on it changes it for every user.
   */
  public static final PageConfig DEFAULT = new PageConfig();

  private int pageSize = -1;

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public boolean isCancelSupported() {
    return false;
  }
}
