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
    /**
     * As a destination type: its name again, the type code it was asked for (132183: a local
     * date-time), and whether its size or precision has no bound.
     */
    public String typeName;
    public int typeCode;
    public boolean unboundedSize;
    public boolean unboundedPrecision;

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

    /**
     * As a destination type, the java.sql.Types code it is read back as.
     */
    public int getSqlType() {
        return this.getPrecision();
    }
}
