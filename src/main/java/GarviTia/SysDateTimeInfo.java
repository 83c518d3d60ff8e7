/*
 * Describes the SYSDATETIME() SQL function through an info XML string: its title, a description
 * equating it with GETDATE and CURRENT_TIMESTAMP, and a datetime output.
 */
package GarviTia;

public class SysDateTimeInfo extends SqlFunctionBase implements Formatter {
	
	@Override
	public String getInfoXml() {
		return	"<rsb:info title='SYSDATETIME()' desc='Returns the current time stamp as a datetime value of the database system. " +
				"It is equal to GETDATE and CURRENT_TIMESTAMP.'>" +
				"<ns prefix=SqlDate         name=http://www.rssbus.com/formatters/string /><output desc='Returns the current time stamp of the database system." +
				"' xs:type='datetime'/></rsb:info>";		
	}
	
}
