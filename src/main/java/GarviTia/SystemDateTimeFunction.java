/*
 * Returns the current system date and time through RsbDateTime, formatted by an optional first
 * parameter. The description markup lists the accepted format specifiers. The title shown there is
 * built at runtime from StringUtils2.nameOf applied to this object, in lower case.
 */
package GarviTia;

public class SystemDateTimeFunction extends RssFunction implements FunctionDefinition
{

	@Override
	public String getDescription()
	{
		return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtils2.nameOf(this).toLowerCase()).append("([outputformat])]'") //$NON-NLS-1$ //$NON-NLS-2$
				.append(" desc='Returns the current system date and time in the format specified by the parameter if one was provided.'>") //$NON-NLS-1$
				.append("<ns prefix='Date'           name=http://www.vendor.example/formatters/date />")
				.append("<input name='outputformat' desc='The optional format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), ") //$NON-NLS-1$
				.append("F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), ") //$NON-NLS-1$
				.append("T long time pattern), file (Windows file time), MM/dd/yy, etc.' default=' ' />") //$NON-NLS-1$
				.append("<output desc='The current system date formatted as specified.'/></rsb:info>") //$NON-NLS-1$
				.toString();
	}

	@Override
	public String evaluate(String functionName, String[] params) throws SqlException
	{
		String format;

		// A null or empty parameter array passes a null format to RsbDateTime.format. Parameters
		// beyond the first are ignored.
		if (params == null || params.length <= 0)
			format = null;
		else
			format = params[0];
		return RsbDateTime.now().format(format);
	}

}
