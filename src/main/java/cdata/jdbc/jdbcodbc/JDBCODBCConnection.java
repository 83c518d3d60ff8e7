/*
 * Wraps a connection context so that each createStatement, prepareStatement and prepareCall
 * overload here runs the license check before delegating to ConnectionWrapper. The prepare calls
 * also log the SQL at level 5 and hand the statement to trackStatement. The class doubles as a
 * privileged action: its run method builds a GSS-API context for the service named by the
 * kerberosspn property and stores the encoded first token back into the shared context as
 * kerberostoken. Schema providers and connection properties go through the same context, while SQL
 * functions go to a global registry.
 */
package cdata.jdbc.jdbcodbc;

import GarviTia.DriverException;
import GarviTia.Messages2;
import GarviTia.SchemaDefinitionProvider;
import GarviTia.ObjectSchemaProvider;
import GarviTia.SchemaProvider;
import GarviTia.StringUtils2;
import GarviTia.ConnectionWrapper;
import GarviTia.JDBCClassFactory;
import GarviTia.LicenseManager;
import GarviTia.ConnectionContext2;
import GarviTia.DecodeException;
import GarviTia.FunctionRegistry;

import cdata.sql.IFunction;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executor;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class JDBCODBCConnection extends ConnectionWrapper implements PrivilegedExceptionAction<Boolean>, Connection {

  public JDBCODBCConnection(ConnectionContext2 p) {
    super(p);
  }

  /**
   * Returns a new JDBCODBCJDBCClassFactory on every call.
   */
  @Override
  public JDBCClassFactory createClassFactory() {
    return new JDBCODBCJDBCClassFactory();
  }

  /**
   * Static because registration goes to the global FunctionRegistry rather than to one connection;
   * any failure is converted by DecodeException.convert and rethrown through
   * DriverException.create.
   */
  public static void registerFunction(IFunction function) throws SQLException {
    try {
      FunctionRegistry.registerGlobal(function);
    } catch (Exception x) {
      throw DriverException.create(DecodeException.convert(x));
    }
  }

  public java.sql.Statement createStatement() throws SQLException {
    // The license check runs before delegation in every statement factory below, so no statement
    // is created when it throws.
    checkLicense();
    java.sql.Statement res = super.createStatement();
    return res;
  }

  public java.sql.Statement createStatement(int arg1, int arg2) throws SQLException {
    checkLicense();
    java.sql.Statement res = super.createStatement(arg1, arg2);
    return res;
  }

  public java.sql.Statement createStatement(int arg1, int arg2, int arg3) throws SQLException {
    checkLicense();
    java.sql.Statement res = super.createStatement(arg1, arg2, arg3);
    return res;
  }

  public java.sql.PreparedStatement prepareStatement(String s) throws SQLException {
    checkLicense();
    // The SQL is logged before preparing, so it appears in the log even when preparation throws.
    this.context.log("PrepareStatement: [" + s + "]", 5);
    java.sql.PreparedStatement pstmt = super.prepareStatement(s);
    trackStatement(pstmt);
    return pstmt;
  }

  public java.sql.PreparedStatement prepareStatement(String s, int gk) throws SQLException {
    checkLicense();
    this.context.log("PrepareStatement: [" + s + "]", 5);
    java.sql.PreparedStatement pstmt = super.prepareStatement(s, gk);
    trackStatement(pstmt);
    return pstmt;
  }

  public java.sql.PreparedStatement prepareStatement(String s, int[] array) throws SQLException {
    checkLicense();
    this.context.log("PrepareStatement: [" + s + "]", 5);
    java.sql.PreparedStatement pstmt = super.prepareStatement(s, array);
    trackStatement(pstmt);
    return pstmt;
  }

  public java.sql.PreparedStatement prepareStatement(String s, String[] array) throws SQLException {
    checkLicense();
    this.context.log("PrepareStatement: [" + s + "]", 5);
    java.sql.PreparedStatement pstmt = super.prepareStatement(s, array);
    trackStatement(pstmt);
    return pstmt;
  }

  public java.sql.PreparedStatement prepareStatement(String s, int arg2, int arg3) throws SQLException {
    checkLicense();
    this.context.log("PrepareStatement: [" + s + "]", 5);
    java.sql.PreparedStatement pstmt = super.prepareStatement(s, arg2, arg3);
    trackStatement(pstmt);
    return pstmt;
  }

  public java.sql.PreparedStatement prepareStatement(String s, int arg2, int arg3, int arg4) throws SQLException {
    checkLicense();
    this.context.log("PrepareStatement: [" + s + "]", 5);
    java.sql.PreparedStatement pstmt = super.prepareStatement(s, arg2, arg3, arg4);
    trackStatement(pstmt);
    return pstmt;
  }

  public java.sql.CallableStatement prepareCall(String s) throws SQLException {
    checkLicense();
    // Uses the PrepareCall label so callable statements can be told apart from prepared ones in
    // the log.
    this.context.log("PrepareCall: [" + s + "]", 5);
    java.sql.CallableStatement cstmt = super.prepareCall(s);
    trackStatement(cstmt);
    return cstmt;
  }

  public java.sql.CallableStatement prepareCall(String s, int arg2, int arg3) throws SQLException {
    checkLicense();
    this.context.log("PrepareCall: [" + s + "]", 5);
    java.sql.CallableStatement cstmt = super.prepareCall(s, arg2, arg3);
    trackStatement(cstmt);
    return cstmt;
  }

  public java.sql.CallableStatement prepareCall(String s, int arg2, int arg3, int arg4) throws SQLException {
    checkLicense();
    this.context.log("PrepareCall: [" + s + "]", 5);
    java.sql.CallableStatement cstmt = super.prepareCall(s, arg2, arg3, arg4);
    trackStatement(cstmt);
    return cstmt;
  }

  /**
   * Returns true once a token is stored; any failure is logged at level 3 when a logger exists and
   * then rethrown unchanged.
   */
  public Boolean run() throws Exception {

    Exception lastException = null;

    try {
      // A missing kerberosspn becomes an empty string, which gives the service name "HTTP@".
      String kerberosSPN = StringUtils2.orDefault(this.context.getConnectionProperty("kerberosspn"), "");
      GSSManager manager = GSSManager.getInstance();
      GSSName serverName = manager.createName("HTTP@" + kerberosSPN, GSSName.NT_HOSTBASED_SERVICE, new Oid("1.3.6.1.5.5.2"));
      // A null credential makes GSS-API use the default credentials of the calling context.
      GSSContext gssContext = manager.createContext(serverName, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
      gssContext.requestMutualAuth(true);
      gssContext.requestConf(true);
      gssContext.requestInteg(true);
      gssContext.requestReplayDet(true);
      gssContext.requestSequenceDet(true);
      // An empty input token asks for the first context-establishment token; no server reply is
      // processed here.
      byte[] token = gssContext.initSecContext(new byte[0], 0, 0);

      this.context.setConnectionProperty("kerberostoken", StringUtils2.encode(token));

      if (this.context.getLogger() != null)
      this.context.getLogger().log(3, Messages2.LOG_SOURCE, "Successfully obtained Kerberos Token. KerberosSPN={0}", kerberosSPN);

      return true;
    } catch(Exception ex){
      if (this.context.getLogger() != null)
      this.context.getLogger().log(3, Messages2.LOG_SOURCE, ex);
      lastException = ex;
    }

    // Reached only from the catch block, so lastException is never null at this point.
    throw lastException;
  }

  public void testConnection() throws Exception {}
  
  
  /**
   * Writes straight into the context's property map via putProperty.
   */
  public void setConnectionProperty(String prop, Object value) { this.context.putProperty(prop, value); }
  
  /**
   * A null definition clears the schema provider; otherwise the definition is wrapped in a
   * SchemaDefinitionProvider.
   */
  public void setSchemaDefinition(ISchemaDefinition p) {
    if (p == null) {
      this.context.setSchemaProvider((SchemaProvider)null);
    } else {
      SchemaDefinitionProvider cfp = new SchemaDefinitionProvider(p);
      this.context.setSchemaProvider(cfp);
    } 
  }

  /**
   * Same rule for any other object, wrapped in an ObjectSchemaProvider; callers whose static type
   * is ISchemaDefinition get the overload above.
   */
  public void setSchemaDefinition(Object p) {
    if (p == null) {
      this.context.setSchemaProvider((SchemaProvider)null);
    } else {
      ObjectSchemaProvider cfp = new ObjectSchemaProvider(p);
      this.context.setSchemaProvider(cfp);
    } 
  }

  public void close() throws SQLException {
    super.close();
  }

  public void abort(Executor executor) throws SQLException {
    super.abort(executor);
  }

  // An accepted OEM key takes precedence; otherwise the runtime key is checked.
  private void checkLicense() {
    // One-element array handed to checkRuntimeKey together with the rtk property.
    int[] exprs = new int[1];
    String expiration = this.context.getConnectionProperty("rtk");

    // The OEM key is looked up in order: client info under the normalized OEMKey name, then the
    // OEMKey connection property, then PLI. A SQLException from getClientInfo is swallowed so the
    // lookup falls through.
    String oemKey = null;
    try {
      oemKey = getClientInfo(StringUtils2.normalizeKey("OEMKey"));
    } catch(SQLException se) {}
    if (StringUtils2.isNullOrEmpty(oemKey))
      oemKey = this.context.getConnectionProperty("OEMKey");
    if (StringUtils2.isNullOrEmpty(oemKey))
      oemKey = this.context.getConnectionProperty("PLI");
    if (!StringUtils2.isNullOrEmpty(oemKey) && LicenseManager.checkOEMStack(oemKey)) {
      // For keys starting with DataSync_, trialRowsLimit takes the TrialVersionRowsLimit setting,
      // with the current value as the default.
      if(StringUtils2.startsWith(oemKey, "DataSync_", false))
        this.context.trialRowsLimit = this.context.getSetting("TrialVersionRowsLimit", this.context.trialRowsLimit);

      return;
    }
    
    // Reached only when no OEM key is present or accepted; the rtk value is checked along with
    // this class and the fixed 91.
    LicenseManager.checkRuntimeKey(91, getClass(), expiration, exprs);
  }

  private void trackStatement(Statement statement) {}
}
