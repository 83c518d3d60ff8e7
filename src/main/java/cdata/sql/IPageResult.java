/*
 * Paged cursor. A caller steps through the rows of the current page by index, from -1 up to
 * getRowsInPage() - 1, then calls nextPage and starts again until nextPage returns false.
 */
package cdata.sql;

/**
 * A result read from its source one page at a time.
 */
public interface IPageResult {
    /**
     * Positions the cursor within the current page; -1 is before its first row.
     */
    boolean setIndexWithinPage(int index) throws Exception;

    int getRowsInPage() throws Exception;

    /**
     * Fetches the next page; false when there is none.
     */
    boolean nextPage() throws Exception;
}
