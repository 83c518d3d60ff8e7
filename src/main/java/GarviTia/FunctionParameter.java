package GarviTia;

public class FunctionParameter {
    /**
     * This marks the override as unset. A real override of 65535 cannot be told apart from no
     * override.
     */
    private static final int UNSET_PRECISION = 65535;
    public String name;
    public String defaultValue;
    public String description;
    public String format;
    public String category;
    public String example;
    public boolean nullable;
    public int precision;
    public int precisionOverride;
    public int scale;
    public String[] values;
    public boolean searchable;

    public FunctionParameter() {
        this.nullable = true;
        this.searchable = true;
        this.precisionOverride = UNSET_PRECISION;
    }

    /**
     * With precision 10 and no override this returns 10; after an override of 20 it returns 20.
     */
    public int getPrecision() {
        if (this.precisionOverride == UNSET_PRECISION) {
            return this.precision;
        }
        return this.precisionOverride;
    }
}
