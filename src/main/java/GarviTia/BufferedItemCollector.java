/*
 * Row sink that sets the flag on each incoming entry and buffers it in a list; callers read the
 * live list with getItems or take it over with drainItems, which installs a fresh empty list.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.List;

class BufferedItemCollector implements RowSink {
	private List<MimeEntry> items = new ArrayList<>();

	private int count = 0;

	@Override
	public void addEntry(MimeEntry row) throws SqlException {
		((MutableEntry) row).setFlag(true);
		this.items.add(row);
		this.count++;
	}

	List<MimeEntry> getItems() {
		return this.items;
	}

	List<MimeEntry> drainItems() {
		List<MimeEntry> oldItems = this.items;
		this.items = new ArrayList<>();
		return oldItems;
	}
}
