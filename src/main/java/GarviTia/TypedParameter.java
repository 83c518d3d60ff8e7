/*
 * Named, typed parameter that also keeps an ordered list of name/value entries with a cursor.
 * addEntry appends entries, setPosition moves the cursor, and currentName and currentValue read
 * the entry under it.
 */
package GarviTia;

import java.util.Vector;

public class TypedParameter
extends ParameterBase {
    /**
     * names and values run in parallel; addEntry appends to both together, so index i always pairs
     * a name with its value.
     */
    private Vector names = new Vector();
    private Vector values = new Vector();
    private String name;
    private String typeName;
    private String dataType;
    private int position;
    private String alias;
    private String baseType;

    public TypedParameter() {
    }

    public TypedParameter(String name, String type, String datatype, String alias, String baseType) {
        this.name = name;
        this.typeName = type;
        this.dataType = datatype;
        this.alias = alias;
        this.position = 0;
        // An empty data type defaults to the XML Schema string type URI, while the no-argument
        // constructor leaves it null.
        if (StringUtil.isNullOrEmpty(this.dataType)) {
            this.dataType = "http://www.w3.org/2001/XMLSchema#string";
        }
        this.baseType = baseType;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getBaseType() {
        return this.baseType;
    }

    public int size() {
        return this.names.size();
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when position is not below size(), for instance on a
     * parameter that has no entries.
     */
    public String currentName() {
        return (String)this.names.elementAt(this.position);
    }

    public String currentValue() {
        return (String)this.values.elementAt(this.position);
    }

    public String getName() {
        return this.name;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public String getDataType() {
        return this.dataType;
    }

    @Override
    public Object clone() {
        TypedParameter p = new TypedParameter();
        p.typeName = this.typeName;
        p.dataType = this.dataType;
        p.name = this.name;
        p.alias = this.alias;
        // The entry vectors are copied, so entries added to the clone do not appear in the
        // original.
        p.values = (Vector)this.values.clone();
        p.names = (Vector)this.names.clone();
        p.position = this.position;
        p.baseType = this.baseType;
        return p;
    }

    public void addEntry(String name, String value) {
        this.names.add(name);
        this.values.add(value);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
