/*
 * Immutable holder of one catalog name; the constructor takes any value, null included.
 */
package cdata.sql;

/**
 * One catalog of a source.
 */
public class CatalogInfo {
    private final String catalogName;

    public CatalogInfo(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getCatalogName() { return this.catalogName; }
}
