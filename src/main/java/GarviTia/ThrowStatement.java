/*
 * Script throw keyword: each instance holds code, message and details attributes, taken from a
 * script element or from plain strings. execute evaluates them against the context and throws a
 * ConfigException carrying all three, reporting it through context.onError inside an entered
 * scope. generate emits a call to RSBThrowKeyWord.Exec for a CodeWriter and only the keyword name
 * for any other CodeBuilder.
 */
package GarviTia;

import java.util.Enumeration;

public class ThrowStatement implements Handler {

	static final KeywordDefinition THROW_TYPE = new KeywordDefinition("throw",
			"rsb:throw", "api:throw", "arc:throw");
	private String errorName = null;
	private AttributeValue codeAttr;
	private AttributeValue detailsAttr;
	private AttributeValue messageAttr;
	private ConfigSource element;

	/**
	 * Constructs a throw keyword from the specified script element.
	 * 
	 * @param el
	 *            The element holding the code, message and details attributes.
	 */
	public ThrowStatement(ConfigSource el) throws ConfigException {
		element = el;
		// The name is resolved before the attribute loop so that errors raised in the loop can
		// report it through getName.
		errorName = THROW_TYPE.resolveName(element);
		int count = 0;

		Enumeration e = element.attributes.elements();
		while (e.hasMoreElements()) {
			ScriptAttribute attr = (ScriptAttribute) e.nextElement();
			String key = attr.getName();
			String value = attr.getValue();

			if (key.equals("code")) {
				codeAttr = new AttributeValue(value, element);
			} else if (key.startsWith("desc") || key.startsWith("mes")) {
				messageAttr = new AttributeValue(value, element);
			} else if (key.startsWith("details")) {
				detailsAttr = new AttributeValue(value, element);
			} else {
				throw new ConfigException(getName(), "Unknown attribute " + key
						+ ".", element);
			}
			count++;
		}

		// Only code is mandatory; message and details fall back to empty-string attributes below.
		if (codeAttr == null) {
			throw new ConfigException(getName(),
					"Attribute code must be specified.", element);
		}
		if (messageAttr == null) {
			messageAttr = new AttributeValue("", element);
		}
		if (detailsAttr == null) {
			detailsAttr = new AttributeValue("", element);
		}
	}

	/**
	 * Execute this scope element.
	 */
	@Override
	public void execute(ExpressionContext context) throws SqlException {

		if (element != null) {
			// With no element, as when the string constructor was used, no position is recorded.
			context.setPosition(element.line);
		}
		context.enterScope(this);
		try {
			throwError(this, context);
		} catch (SqlException ex) {
			// An error from throwError is reported to the context before it is rethrown, and
			// exitScope runs in the finally block on every path.
			context.onError(this, ex);

			throw ex;
		} finally {
			context.exitScope(this);
		}
	}

	public static void throwError(ThrowStatement statement, ExpressionContext context)
			throws SqlException {
		
		// Attributes are evaluated at execution time, so each run reflects the current context
		// values.
		ConfigException ce = new ConfigException(
				statement.codeAttr.evaluate(context),
				statement.messageAttr.evaluate(context), 
				statement.element);
		
		ce.setDetails(statement.detailsAttr.evaluate(context));
		throw ce;
	}
	/**
	 * Returns the name of this throw type.
	 * 
	 * @return the name of this type.
	 */
	@Override
	public String getName() {
		return errorName;
	}

	/**
	 * Constructs a RSB Throw Keyword.
	 * 
	 * @param name
	 *            The name of this error or WARNING.
	 * @param code
	 *            The error code for this error or WARNING.
	 * @param desc
	 *            The description for this error or WARNING.
	 * @param details
	 *            The details for this error or WARNING.
	 */
	public ThrowStatement(String name, String code, String desc,
			String details ) throws ConfigException {
		errorName = name;

		// Unlike the element constructor, this one does not reject a null code, which leaves
		// codeAttr null; element also stays null here.
		if (code != null) {
			codeAttr = new AttributeValue(code, null);
		}
		if (desc != null) {
			messageAttr = new AttributeValue(desc, null);
		} else {
			messageAttr = new AttributeValue("", null);
		}
		if (details != null) {
			detailsAttr = new AttributeValue(details, null);
		} else {
			detailsAttr = new AttributeValue("", null);
		}
	}

	/**
	 * Translates a throw statement.
	 * 
	 */
	@Override
	public void generate(CodeBuilder translator) throws SqlException {

		if (translator instanceof CodeWriter) {
			writeRsbThrow((CodeWriter) translator);
		} else {
			translator.emit(getName());
		}
	}

	private void writeRsbThrow(CodeWriter translator) throws SqlException {

		// markStart is emitted only when a source element exists, so throws built from strings get
		// no start marker.
		if (element != null) {
			// Mark the element start for debugging.
			translator.markStart(element).newLine();
		}

		translator.append("RSBThrowKeyWord.Exec(");
		translator.appendNew("RSBThrowKeyWord", getName(), codeAttr, messageAttr,
				detailsAttr).append(", ");
		// The generated line reads RSBThrowKeyWord.Exec with a new instance built from the name
		// and the three attributes, followed by the context, and endLine closes it.
		translator.appendContext().append(")").endLine();
	}

}
