/*
 * A key-value pair whose size is set to 1 when it is constructed.
 */
package GarviTia;

public class SizedPair extends KeyValuePair {
	public SizedPair(Object key, Object value) {
		super(key, value);
		setSize(1);
	}
}
