/*
 * An ItemList whose getItem casts the stored item to FileEntry.
 */
package GarviTia;

/**
 * File Entry List
 */
class FileEntryList extends ItemList {


	
	public FileEntry getItem(int index)
	{
		return (FileEntry) items.get(index);
	}

}
