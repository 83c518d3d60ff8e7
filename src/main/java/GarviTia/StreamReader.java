/*
 * Abstract reader over a set of indexed outputs, each with a name and a value. The index-based
 * lookups, readInto and close may throw SqlException, while isOpen, getNames, getValues and
 * findIndex do not.
 */
package GarviTia;

public abstract class StreamReader
{

	/**
	 * Returns whether the stream has been opened.
	 * 
	 * @return <code>true</code> if the stream is open otherwise <code>false</code>
	 */
	public abstract boolean isOpen();

	/**
	 * Returns the names of this stream.
	 * 
	 * @return the string array for the names of this stream.
	 */
	public abstract String[] getNames();

	/**
	 * Returns the values of this stream.
	 * 
	 * @return the string array for the values of this stream.
	 */
	public abstract String[] getValues();

	/**
	 * Takes an output name and returns an int; how an unknown name is reported is left to each
	 * subclass.
	 */
	public abstract int findIndex(String name);

	/**
	 * Returns the number of the <code>Outputs</code>.
	 * 
	 * @return the <code>Outputs</code> count of this stream.
	 */
	public abstract int getCount() throws SqlException;

	/**
	 * Tests if the <code>Output</code> at the specified index is <code>null</code>.
	 * 
	 * @param i
	 *            The <code>Output</code> index.
	 */
	public abstract boolean isNullAt(int i) throws SqlException;

	/**
	 * Returns the <code>String</code> value of the <code>Output</code> at the specified index.
	 * 
	 * @param i
	 *            The <code>Output</code> index.
	 * @return The <code>String</code> value of that index.
	 */
	public abstract String getStringAt(int i) throws SqlException;
	
	/**
	 * Takes an output index, a destination buffer with a starting offset, and an upper length
	 * bound; each subclass defines what the returned int means.
	 */
	public abstract int readInto(int outIndex, byte[] outBuf, int outOff, int maxLength)
			throws SqlException;


	/**
	 * Closes this stream.
	 */
	public abstract void close() throws SqlException;
}
