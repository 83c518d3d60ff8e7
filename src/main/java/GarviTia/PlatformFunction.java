/*
 * Script function platform([detail]) that reports facts about the runtime taken from Java system
 * properties.
 */
package GarviTia;

import java.util.Properties;

public class PlatformFunction
extends RssFunction
implements FunctionDefinition {
    @Override
    public String getInfo() {
        return "<rsb:info title='platform([detail])' desc='Returns various aspects of the current runtime.'><input name='detail' desc='The optional information sought about the platform. If detail is not specified, Java or .NET is returned. The allowed values are osname, osversion, version, username.' values='osname, osversion, version, username'/><output desc='The platform information.'/></rsb:info>";
    }

    @Override
    public String apply(String doc, String[] args) throws SqlException {
        String retVal = "";
        // No argument, or an empty first argument, returns java.
        if (args.length < 1) {
            return "java";
        }
        String arg0 = args[0];
        if (StringUtils2.isNullOrEmpty(arg0)) {
            return "java";
        }
        Properties props = System.getProperties();
        arg0 = arg0.toLowerCase();
        // The detail is matched case-insensitively: version, osversion, osname, username and
        // majorversion map to java.version, os.version, os.name, user.name and
        // java.specification.version. Anything else returns java, and an unset property returns
        // null.
        return arg0.equals("version") ? props.getProperty("java.version") : (arg0.equals("osversion") ? props.getProperty("os.version") : (arg0.equals("osname") ? props.getProperty("os.name") : (arg0.equals("username") ? props.getProperty("user.name") : (arg0.equals("majorversion") ? props.getProperty("java.specification.version") : "java"))));
    }
}
