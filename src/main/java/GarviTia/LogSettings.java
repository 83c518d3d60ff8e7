package GarviTia;

import java.util.Vector;

/**
 * Schema node named "_log" whose child lookups all return itself. It exposes info, error and
 * warning, with names matched ignoring case.
 */
class LogSettings extends SchemaNode {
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
		return this;
	}

	@Override
	public String getProperty(String property,boolean caseSensitive)
	{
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
	public void setProperty(String property0,String values){
		// The sink is taken from the context on first set, so a log writer attached after
		// construction is still used.
		if (this.sink == null) {
			this.sink = this.context.logWriter;
		}
		// With no sink the value is not stored either, so getProperty keeps the old message.
		// Unknown names are ignored here and give null on get.
		if (sink != null) {
			if (property0.toLowerCase().equals("info")) {
				this.infoMessage = values;
				this.sink.write(this.context.source.name, "info", values);
			} else if (property0.toLowerCase().equals("error")) {
				this.errorMessage = values;
				this.sink.write(this.context.source.name, "error", values);
			} else if (property0.toLowerCase().equals("warning")) {
				this.warningMessage = values;
				this.sink.write(this.context.source.name, "warning", values);
			}
		}
	}

	@Override
	public Vector getPropertyNames(String childSchema,boolean caseSensitive){
		Vector results = new Vector();
		results.add("error");
		results.add("info");
		results.add("warning");
		return results;
	}
}
