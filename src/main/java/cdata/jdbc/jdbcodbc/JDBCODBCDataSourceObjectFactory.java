/*
 * Rebuilds data sources from the JNDI references made by JDBCODBCDataSource.getReference. It reads
 * and validates the class and _url address entries, then returns a plain or a pooled data source
 * depending on the stored class name.
 */
package cdata.jdbc.jdbcodbc;

import GarviTia.DriverException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class JDBCODBCDataSourceObjectFactory implements ObjectFactory {
  public static final String DATA_SOURCE = JDBCODBCDataSource.class.getName();

  public static final String POOLED_DATA_SOURCE = JDBCODBCConnectionPoolDataSource.class.getName();

  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
    // Any object that is not a Reference raises a ClassCastException here.
    Reference reference = (Reference)obj;
    RefAddr classAddr = reference.get("class");
    if (null == classAddr || null == classAddr.getContent())
      throw DriverException.create("Invalid class name of the DataSource Reference."); 
    RefAddr urlAddr = reference.get("_url");
    // An empty URL is rejected just like a missing one.
    if (null == urlAddr || null == urlAddr.getContent() || ((String)urlAddr.getContent()).length() == 0)
      throw DriverException.create("Invalid url connection string of DataSource Reference."); 
    String cName = (String)classAddr.getContent();
    // Class names must match exactly, so any other name, including a further subclass, falls
    // through to the final error.
    if (DATA_SOURCE.equals(cName))
      return new JDBCODBCDataSource((String)urlAddr.getContent()); 
    if (POOLED_DATA_SOURCE.equals(cName))
      return new JDBCODBCConnectionPoolDataSource((String)urlAddr.getContent()); 
    throw DriverException.create("Invalid JDBCODBCDataSource Reference.");
  }
}
