/*
 * Runs a parse for a location given as a path string or as a DataSource2, and keeps the parts
 * found. Before the processor runs, run registers a PartsHandler on the record's handlers that
 * feeds a BufferedItemCollector, and getParts later drains that collector.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class MimeParseAction extends ParseActionBase {
	private BufferedItemCollector partCollector = null;

	/**
	 * Constructs the action.
	 */
	public MimeParseAction(ContentProcessor authenticator, Record source, Object location, Hashtable options) {
		super(authenticator, source, location, options);
	}
	
	/**
	 * Start the action.
	 */
	@Override
	public void run() throws Exception {
		ContentSource input = null;
		if (location instanceof String) {
			input = processor.openSource((String) location);
		}
		
		// The collector exists only when there is input to process, so otherwise getParts returns
		// an empty list.
		if (input != null || (location instanceof DataSource2)) {
			partCollector = new BufferedItemCollector();
			((SessionContext) record).getHandlers().addHandler(new PartsHandler(partCollector));
		}
		
		if (location instanceof DataSource2) {
			processor.processDataSource(record, (DataSource2) location, options);
		} else if (input != null) {
			processor.processContentSource(record, input, options);
		}
	}
	
	/**
	 * Returns the collected parts, or an empty list.
	 */
	@Override
	public List<MimeEntry> getParts() throws Exception {
		List list = null;
		if (partCollector != null) {
			list = partCollector.drainItems();
		}
		if (list == null) {
			return new ArrayList<MimeEntry>();
		}
		return list;
	}

}
