/*
 * Implements a JDBC driver on top of the native ODBC API. The constructor loads the native library
 * and allocates one ODBC 3 environment handle that uses UTF-16 as its application Unicode type.
 * Later calls allocate connection handles from that handle, and finalize frees it. doConnect
 * configures logging, allocates a connection handle and hands it to the ConnectionWrapper to open.
 * getPropertyInfo builds an ODBC connection string from the context set by setCDataConnection,
 * runs SQLBrowseConnect on it and turns the reply into DriverPropertyInfo entries. Return codes
 * pass through checkError, which gives this object to OdbcSql.checkSQLError as the callback.
 */
package GarviTia;

import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.PointerRef;
import cdata.jdbc.jdbcodbc.StringRef;

import java.nio.charset.Charset;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver, wCallCallback {
  /**
   * Supplies properties to buildConnectionString and getConnectionPropertyInfos.
   * setCDataConnection must therefore be called before getPropertyInfo, which dereferences this
   * field through both.
   */
  private ConnectionContext2 cdataConnection;
  /**
   * ODBC environment handle from SQLAllocEnv, reported through getHandle. It is zero once finalize
   * has freed it.
   */
  protected long envHandle;

  static final int LOG_ERROR = 0;
  static final int LOG_INFO = 1;
  private static final String LOGGER_CLASS_PROPERTY = "cdata.odbcjdbc.logger.class";
  private static final String LOGGER_MEASURE_TIME_PROPERTY = "cdata.odbcjdbc.logger.measure_time";

  /**
   * When set, this takes priority over logFile in writeLog.
   */
  protected LogHandler loggingHandler;
  /**
   * Read from the logfile connection property on each doConnect; a null or empty value turns file
   * logging off.
   */
  protected String logFile;
  protected boolean loggerMeasureTime;

  public JdbcOdbcDriver() throws SQLException {
    // Mac is rejected before any native code is loaded.
    if (Utils.getPlatform().equals("Mac")) {
      throw DriverException.create(
          "The Mac version is not supported");
    }
    try {
      NativeLibraryLoader.load();
    } catch (Throwable e) {
      throw DriverException.create(e.getMessage());
    }
    // SQLAllocEnv writes the new handle into ref, and the handle is read only after checkError has
    // processed the allocation's return code.
    PointerRef ref = new PointerRef();
    checkError(OdbcSql.SQLAllocEnv(ref), "Unable to allocate ODBC environment handle");

    envHandle = ref.getValue();
    // Both attributes are set on the environment before any connection handle is allocated from
    // it.
    OdbcSql.SQLSetEnvAttr(envHandle, OdbcSql.SQL_ATTR_APP_UNICODE_TYPE, OdbcSql.SQL_DD_CP_UTF16, 0);
    OdbcSql.SQLSetEnvAttr(envHandle, OdbcSql.SQL_ATTR_ODBC_VERSION, OdbcSql.SQL_OV_ODBC3, 0);
  }
  
  /**
   * Returns the given connection string unchanged.
   * @param jdbcUrlOrString The JDBC URL.
   * @return The ODBC connection string.
   */
  public static String convertJDBCUrlToConnectionString(String jdbcUrlOrString) throws Exception {
    return jdbcUrlOrString;
  }
  
  public LogHandler getLoggingHandler() {
    return loggingHandler;
  }
  
  public void setLoggingHandler(LogHandler logHandler) {
    loggingHandler = logHandler;
  }
  
  public String getAsyncLogFile() {
    return logFile;
  }
  
  public boolean isLoggerMeasureTime() {
    return loggerMeasureTime;
  }
  
  public void setLoggerMeasureTime(boolean loggerMeasureTime) {
    this.loggerMeasureTime = loggerMeasureTime;
  }
  
  public void setCDataConnection(ConnectionContext2 connectionContext) {
    cdataConnection = connectionContext;
  }
  
  @Override
  public void doLog(int level, String message) {
    // Prefixes the environment handle, for example "[Driver: 1234] message", so lines from
    // different driver instances can be told apart.
    writeLog(level, "[Driver: " + envHandle + "] " + message);
  }
  
  void writeLog(int level, String message) {
    // A custom handler wins; otherwise a non-empty logFile routes the message to FileLogger; with
    // neither, the message is dropped.
    if (loggingHandler != null)
      loggingHandler.log(level, message);
    else if (logFile != null && logFile.length() > 0) {
      FileLogger.getLogger(logFile).log(level, message);
    }
  }

  /**
   * Keeps only the last colon-separated part of the key, so "jdbc:jdbcodbc:DSN=x" gives "DSN=x". A
   * key with no ':' or a string with no '=' yields an empty string.
   */
  static String normalizeProperty(String connectString) {
    String[] data = connectString.split("=", 2);
    String[] keys = data[0].split(":");
    if ((keys.length < 2) || (data.length <= 1))
      return "";
    return keys[(keys.length - 1)] + "=" + data[1];
  }
  
  /**
   * Tokenizes "key=value;..." text. A value opened by '"' or '{' runs to the closing '"' or '}',
   * so a ';' inside it is kept. With trim false the quotes or braces stay in the value:
   * "UID={a;b}" gives "{a;b}", and with trim true it gives "a;b". A bare token such as "foo;" has
   * an empty value and becomes DSN=foo. elevate upper-cases only the keys of entries that have a
   * value.
   */
  static ArrayList<DriverPropertyInfo> parseConnectionString(String connectString, boolean trim, boolean elevate) {
    ArrayList result = new ArrayList();
    char terminator = '\000';
    int indexBegin = 0;
    while (indexBegin < connectString.length()) {
      // skip separators and a closing terminator left over from the previous value
      for (; indexBegin < connectString.length(); indexBegin++) {
        char c = connectString.charAt(indexBegin);
        if ((c != ' ') && (c != ';') && (c != terminator))
          break;
      }
      int keyBegin = indexBegin;
      if ((keyBegin >= 0) && (keyBegin < connectString.length())) {
        for (; indexBegin < connectString.length(); indexBegin++) {
          char c = connectString.charAt(indexBegin);
          if ((c == '=') || (c == ';'))
            break;
        }
        String key = connectString.substring(keyBegin, indexBegin);
        // Reset for each entry so that an unquoted value is ended only by ';'.
        terminator = 0;
        while (indexBegin < connectString.length()) {
          char c = connectString.charAt(indexBegin);
          if ((c == ' ') || (c == '=')) {
            indexBegin++;
            continue;
          }
          if (c == '"') {
            indexBegin++;
            terminator = '"';
          }
          else if (c == '{') {
            indexBegin++;
            terminator = '}';
          }
          break;
        }
        int indexEnd = indexBegin;
        // Without trim, step back so the opening quote or brace becomes part of the value.
        if ((terminator != 0) && (!trim)) {
          indexEnd--;
        }
        while (indexBegin < connectString.length()) {
          char c = connectString.charAt(indexBegin);
          if (terminator != 0) {
            if (c != terminator) {
              indexBegin++;
              continue;
            }
            // Without trim the closing terminator is included in the value. With trim it is left
            // in place and skipped as a separator at the top of the next round.
            if (!trim)
              indexBegin++;
          }
          else if (c != ';') {
            indexBegin++;
            continue;
          }
          break;
        }

        String value = connectString.substring(indexEnd, indexBegin);
        if (value.isEmpty()) {
          value = key;
          key = "DSN";
        } else if (elevate) {
          key = key.toUpperCase();
        }

        result.add(new DriverPropertyInfo(key, value));
      }
    }

    return result;
  }
  
  /**
   * Names are compared through Utils.namesEqual; the first match wins, and null means no match.
   */
  private static DriverPropertyInfo findProperty(ArrayList<DriverPropertyInfo> parameters, String name) {
    for (DriverPropertyInfo param : parameters) {
      if (Utils.namesEqual(param.name, name))
        return param;
    }
    return null;
  }
  
  private ArrayList<DriverPropertyInfo> getConnectionPropertyInfos() {
    ArrayList propInfos = new ArrayList();
    for (String prop : cdataConnection.listConnectionPropertyNames()) {
      propInfos.add(new DriverPropertyInfo(prop, cdataConnection.getConnectionProperty(prop)));
    }
    return propInfos;
  }
  
  /**
   * Emits DSN, PWD and UID first, taken from databasename, password and user only when the
   * ODBC-style key is absent. Then come dsn and driver, then the remaining properties in listing
   * order. Logging settings and rtk are left out. When dsn is set, databasename stays in the list
   * and is appended under its own name.
   */
  protected String buildConnectionString() {
    StringBuilder connectString = new StringBuilder();

    List<String> connectionProperties = cdataConnection.listConnectionPropertyNames();
    
    if (cdataConnection.getConnectionProperty("dsn") == null) {
      appendProperty(connectString, "DSN", cdataConnection.getConnectionProperty("databasename"), false);
      connectionProperties.remove("databasename");
    }

    if (cdataConnection.getConnectionProperty("pwd") == null) {
      appendProperty(connectString, "PWD", cdataConnection.getConnectionProperty("password"), false);
      connectionProperties.remove("password");
    }

    if (cdataConnection.getConnectionProperty("uid") == null) {
      appendProperty(connectString, "UID", cdataConnection.getConnectionProperty("user"), false);
      connectionProperties.remove("user");
    }

    // With dsn absent this appends nothing, so the DSN taken from databasename is not doubled.
    appendProperty(connectString, "DSN", cdataConnection.getConnectionProperty("dsn"), false);
    connectionProperties.remove("dsn");
    appendProperty(connectString, "DRIVER", cdataConnection.getConnectionProperty("driver"), false);
    connectionProperties.remove("driver");

    connectionProperties.remove("logfile");
    connectionProperties.remove("verbosity");
    connectionProperties.remove("maxlogfilesize");
    connectionProperties.remove("rtk");

    for (String prop : connectionProperties) {
      appendProperty(connectString, prop, cdataConnection.getConnectionProperty(prop), false);
    }

    return connectString.toString();
  }
  
  /**
   * With escape set, the value is wrapped in braces unless it already starts with '{', so "a;b"
   * gives "name={a;b};". Every call in this class passes false. Without escape, a value holding
   * ';' that does not start with '{' or '"' is still wrapped in braces, with any '}' doubled.
   */
  private static void appendProperty(StringBuilder builder, String name, String value, boolean escape) {
    // Null or empty values append nothing, which lets buildConnectionString pass absent properties
    // without checking them.
    if (!Utils.isNullOrEmpty(value)) {
      builder.append(name);
      builder.append('=');
      if ((!escape) && (value.indexOf('{') != 0) && (value.indexOf('"') != 0) && (value.indexOf(';') >= 0)) {
        builder.append('{').append(value.replace("}", "}}")).append("};");
        return;
      }
      if ((escape) && (value.indexOf('{') != 0)) {
        builder.append('{');
      }
      builder.append(value);
      if ((escape) && (value.indexOf('{') != 0)) {
        builder.append('}');
      }
      builder.append(';');
    }
  }
  
  /**
   * Logging comes either from a LogHandler class named in info, created through its no-argument
   * constructor, or from the logfile property through FileLogger with verbosity defaulting to 1.
   * The measure-time flag is read only when a logger class is given.
   */
  public boolean doConnect(ConnectionWrapper wrapper, String connectString, Properties info) throws SQLException
  {
    String loggerClassProperty = info.getProperty(LOGGER_CLASS_PROPERTY);
    String loggerMeasureTimeProperty = info.getProperty(LOGGER_MEASURE_TIME_PROPERTY);
    logFile = wrapper.connectionSettings.getConnectionProperty("logfile");
    
    if (loggerClassProperty != null) {
      try {
        setLoggingHandler((LogHandler)Class.forName(loggerClassProperty).newInstance());
        loggerMeasureTime = Boolean.parseBoolean(loggerMeasureTimeProperty);
      } catch (ClassNotFoundException e) {
        throw new SQLException(e);
      } catch (InstantiationException e) {
        throw new SQLException(e);
      } catch (IllegalAccessException e) {
        throw new SQLException(e);
      }
    } else if (logFile != null) {
      int verbosity = wrapper.connectionSettings.getIntProperty("verbosity", 1);
      FileLogger.configure(logFile, verbosity, wrapper.connectionSettings.getConnectionProperty("maxlogfilesize"));
    }
    
    DriverLogger.log(this, LOG_INFO, "Creating connection",
                   Utils.formatForLog(connectString), info);
    PointerRef connectionHandle = new PointerRef();
    // The connection handle is allocated from this driver's environment handle.
    checkError(OdbcSql.SQLAllocConnect(envHandle, connectionHandle));

    try
    {
      wrapper.setHandle(connectionHandle.getValue());

      wrapper.open();
      DriverLogger.log(this, LOG_INFO, "Created connection successfully.", new Object[0]);
      return true;
    } catch (Throwable e) {
      DriverLogger.log(this, LOG_ERROR, e.toString(), new Object[0]);
      // On any failure the wrapper drops the handle before it is freed, and the cause is rethrown
      // wrapped in SQLException.
      wrapper.setHandle(0L);
      OdbcSql.SQLFreeConnect(connectionHandle.getValue());
      throw new SQLException(e);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // Zeroing the handle after freeing it keeps a repeated finalize from freeing it twice.
      if (envHandle != 0L) {
        OdbcSql.SQLFreeEnv(envHandle);
        envHandle = 0L;
      }
    } finally {
      super.finalize();
    }
  }

  public boolean acceptsURL(String connectString) throws SQLException {
    // Requires at least three colon-separated parts beginning jdbc:jdbcodbc, case-insensitively.
    // "jdbc:jdbcodbc:DSN=x" passes, while "jdbc:jdbcodbc:" fails because split drops the trailing
    // empty part.
    String[] urlComponents = connectString.split(":");
    return (urlComponents.length > 2) && 
      ("jdbc".equalsIgnoreCase(urlComponents[0])) && 
      ("jdbcodbc".equalsIgnoreCase(urlComponents[1]));
  }

  /**
   * Turns one SQLBrowseConnect entry into a DriverPropertyInfo. A leading '*' marks it optional,
   * and text after ':' becomes the description: "*UID:Login ID" gives name UID, description "Login
   * ID", required false. A value of "?" keeps the value already set on the connection. "{a,b}"
   * becomes the choices and clears that value unless it is one of them. Any other value replaces
   * it.
   */
  static DriverPropertyInfo createPropertyInfo(String propertyName, String propertyValue, ArrayList<DriverPropertyInfo> connectionProperties)
  {
    String name = propertyName.replaceFirst("\\*", "");
    String[] nameData = name.split(":", 2);
    if (nameData.length > 0) {
      DriverPropertyInfo propertyInfo = new DriverPropertyInfo(nameData[0], 
        null);
      if (nameData.length > 1) {
        propertyInfo.description = nameData[1];
      }
      propertyInfo.required = (!propertyName.startsWith("*"));
      DriverPropertyInfo existingProperty = 
        findProperty(connectionProperties, propertyInfo.name);
      if (existingProperty != null) {
        propertyInfo.value = existingProperty.value;
      }
      if (!propertyValue.equals("?")) {
        if ((propertyValue.startsWith("{")) && (propertyValue.endsWith("}")))
        {
          propertyInfo.choices = propertyValue.substring(1, propertyValue.length() - 1).split(",");
          if (!Arrays.asList(propertyInfo.choices).contains(propertyInfo.value)) {
            propertyInfo.value = null;
          }
        } else {
          propertyInfo.value = propertyValue;
        }
      }
      return propertyInfo;
    }
    return null;
  }
  
  public DriverPropertyInfo[] getPropertyInfo(String connectString, Properties properties) throws SQLException
  {
    // A temporary connection handle is used only for browsing. The inner finally disconnects once
    // SQLBrowseConnect has been checked, and the outer finally frees the handle in every case.
    PointerRef outputConnectionHandle = new PointerRef();
    checkError(OdbcSql.SQLAllocConnect(envHandle, outputConnectionHandle));
    try
    {
      DriverPropertyInfo[] info;
      StringRef outputString = new StringRef();
      checkError(OdbcSql.SQLBrowseConnect(outputConnectionHandle.getValue(), buildConnectionString(), outputString, 
        getCharset()));
      try { ArrayList result = new ArrayList();
        ArrayList connectionProperties = getConnectionPropertyInfos();
        // trim false keeps the braces around choice lists so that createPropertyInfo can recognise
        // them.
        ArrayList<DriverPropertyInfo> browseProperties = parseConnectionString(outputString.getValue(), 
          false, false);
        for (DriverPropertyInfo browseProperty : browseProperties) {
          DriverPropertyInfo newProperty = createPropertyInfo(browseProperty.name, 
            browseProperty.value, connectionProperties);
          if (newProperty != null) {
            result.add(newProperty);
          }
        }
        info = (DriverPropertyInfo[])result.toArray(new DriverPropertyInfo[result.size()]); } finally { OdbcSql.SQLDisconnect(outputConnectionHandle.getValue()); } return info;
    } finally {
      OdbcSql.SQLFreeConnect(outputConnectionHandle.getValue());
    }
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return true;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void addWarning(SQLWarning warning)
  {
  }

  @Override
  public short checkError(short returnCode) throws SQLException {
    // Passes this object as the callback, so errors are reported against the environment handle
    // and SQL_HANDLE_ENV. Negative results are also logged.
    returnCode = OdbcSql.checkSQLError(returnCode, this, "", 3L);
    if (returnCode < 0) {
      DriverLogger.log(this, LOG_ERROR, "ODBC error: " + returnCode, new Object[0]);
    }
    return returnCode;
  }

  @Override
  public short checkError(short returnCode, String messageFormat) throws SQLException {
    returnCode = OdbcSql.checkSQLError(returnCode, this, messageFormat, 3L);
    if (returnCode < 0) {
      DriverLogger.log(this, LOG_ERROR, "ODBC error: " + returnCode, new Object[0]);
    }
    return returnCode;
  }

  @Override
  public long getHandle() {
    return envHandle;
  }

  @Override
  public short getHandleType() {
    return OdbcSql.SQL_HANDLE_ENV;
  }

  @Override
  public Charset getCharset() {
    return null;
  }
  
  public void collectSettings(HashSet settings, String section) throws ConfigurationException {}
}
