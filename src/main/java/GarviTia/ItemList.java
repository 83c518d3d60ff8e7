/*
 * Wraps an ArrayList of Objects, which subclasses reach through the protected items field.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items; typed lists such as FileEntryList cast them on the way out.
 */
class ItemList
{
	protected List<Object> items = new ArrayList<>();

	public void add(Object item)
	{
		items.add(item);
	}

	public int size()
	{
		return items.size();
	}

	public void clear()
	{
		items.clear();
	}
}
