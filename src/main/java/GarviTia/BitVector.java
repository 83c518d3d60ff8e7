/*
 * Keeps 7z header flags as a list of Booleans.
 */
package GarviTia;

import java.util.ArrayList;

/**
 * A growable list of flags (the bit vectors of a 7z header).
 */
class BitVector extends ArrayList<Boolean>
{
	/**
	 * True when at least one flag is set.
	 */
	public boolean any()
	{
		return contains(Boolean.TRUE);
	}
}
