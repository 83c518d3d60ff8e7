/*
 * Plain holder of five public switches: batch, catalog and schema support start true, while
 * ignoreCase and strictMode start false.
 */
package GarviTia;

class ValidationFlags {
    public boolean supportsBatch = true;
    public boolean supportsCatalog = true;
    public boolean supportsSchema = true;
    public boolean ignoreCase = false;
    public boolean strictMode = false;

    ValidationFlags() {
    }
}
