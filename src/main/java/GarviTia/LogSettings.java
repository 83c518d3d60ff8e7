/*
 * A schema node named after logName that turns writes to the info, error or warning properties
 * into log entries via the context's log writer. It keeps the last message of each kind so reads
 * return it.
 */
package GarviTia;

import java.util.Vector;

class LogSettings extends SchemaNode {
	/**
	 * Static and not final: the constructor copies it, so a change affects only nodes created
	 * later.
	 */
	public static String logName = "_log";
	LogWriter sink = null;
	ExpressionContext context = null;
	String infoMessage = "";
	String errorMessage = "";
	String warningMessage = "";

	public LogSettings(ExpressionContext context) {
		super();
		this.name = logName;
		this.context = context;
	}

	@Override
	public SchemaElement getChild(String childSchema,boolean caseSensitive){
		// Every child lookup returns this node, so any path below it reaches the same three
		// properties.
		return this;
	}

	@Override
	public String getProperty(String property,boolean caseSensitive)
	{
		// Names are compared case-insensitively whatever caseSensitive says; any other name gives
		// null.
		if (property.toLowerCase().equals("info")) {
			return this.infoMessage;
		} else if (property.toLowerCase().equals("error")) {
			return this.errorMessage;
		} else if (property.toLowerCase().equals("warning")) {
			return this.warningMessage;
		}
		return null;
	}

	@Override
	public void setProperty(String property,String value){
		// The writer is taken from the context on first use and kept. If the context has none yet,
		// the next write tries again.
		if (this.sink == null) {
			this.sink = this.context.logWriter;
		}
		// Without a writer the value is not stored either, so a later read still returns the
		// earlier message. Unknown names are ignored. Each entry is tagged with the context
		// source's name.
		if (sink != null) {
			if (property.toLowerCase().equals("info")) {
				this.infoMessage = value;
				this.sink.write(this.context.source.name, "info", value);
			} else if (property.toLowerCase().equals("error")) {
				this.errorMessage = value;
				this.sink.write(this.context.source.name, "error", value);
			} else if (property.toLowerCase().equals("warning")) {
				this.warningMessage = value;
				this.sink.write(this.context.source.name, "warning", value);
			}
		}
	}

	@Override
	public Vector getPropertyNames(String childSchema,boolean caseSensitive){
		// The list is fixed and does not depend on the arguments.
		Vector results = new Vector();
		results.add("error");
		results.add("info");
		results.add("warning");
		return results;
	}
}
