/*
 * Wraps one physical connection in dynamic proxies. getConnection builds a Connection proxy whose
 * handler sends each call through call(), which reports connection-class errors to listeners, and
 * wraps returned prepared statements through statement(). Each handle owns a one-element closed
 * flag, and handleClosed points at the latest so the next getConnection can retire it. The
 * listener lists are copy-on-write, so listeners may be added or removed while events are being
 * sent.
 */
package cdata.jdbc.jdbcodbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * A physical connection for a pool. getConnection hands out a logical handle: closing the handle
 * tells the connection listeners instead of closing the physical connection, and closing a
 * prepared statement of the handle tells the statement listeners. A new handle closes the
 * previous one. An SQLException of the connection class (SQLSTATE 08...) is reported as an error.
 */
public class JDBCODBCPooledConnection implements PooledConnection {
  private final Connection physical;
  private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
  private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<>();
  private boolean[] handleClosed;

  public JDBCODBCPooledConnection(Connection physical) {
    this.physical = physical;
  }

  public synchronized Connection getConnection() throws SQLException {
    if (physical.isClosed())
      throw new SQLException("The pooled connection is closed.", "08003");
    // Retires the previous handle: its proxy now reports closed and rejects calls, without firing
    // connectionClosed.
    if (handleClosed != null)
      handleClosed[0] = true;
    // Each handle's lambda captures its own array, so retiring it later needs only this shared
    // reference.
    boolean[] closed = handleClosed = new boolean[1];
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
        (proxy, method, args) -> {
          String name = method.getName();
          // isClosed reflects the handle's flag, not the physical connection.
          if (name.equals("isClosed"))
            return closed[0];
          if (name.equals("close")) {
            // Only the first close of a handle notifies listeners; later closes do nothing.
            if (!closed[0]) {
              closed[0] = true;
              ConnectionEvent e = new ConnectionEvent(this);
              listeners.forEach(l -> l.connectionClosed(e));
            }
            return null;
          }
          if (closed[0])
            throw new SQLException("The connection handle is closed.", "08003");
          Object result = call(physical, method, args);
          // prepareStatement and prepareCall results get a proxy so their close can be reported;
          // plain Statement results pass through.
          return result instanceof PreparedStatement ? statement((PreparedStatement) result) : result;
        });
  }

  private Object call(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException x) {
      Throwable cause = x.getCause();
      // String.valueOf turns a null SQLSTATE into "null", which is not reported; the cause is
      // rethrown either way.
      if (cause instanceof SQLException && String.valueOf(((SQLException) cause).getSQLState()).startsWith("08")) {
        ConnectionEvent e = new ConnectionEvent(this, (SQLException) cause);
        listeners.forEach(l -> l.connectionErrorOccurred(e));
      }
      throw cause;
    }
  }

  private PreparedStatement statement(PreparedStatement st) {
    // The proxy keeps the CallableStatement interface when the real statement has it, so callers
    // can still cast to it.
    Class<?> face = st instanceof java.sql.CallableStatement ? java.sql.CallableStatement.class : PreparedStatement.class;
    InvocationHandler h = (proxy, method, args) -> {
      // A close of an already closed statement passes through to the statement without a second
      // event; the event names the proxy, the object the application holds.
      if (method.getName().equals("close") && !st.isClosed()) {
        st.close();
        StatementEvent e = new StatementEvent(this, (PreparedStatement) proxy);
        statementListeners.forEach(l -> l.statementClosed(e));
        return null;
      }
      return call(st, method, args);
    };
    return (PreparedStatement) Proxy.newProxyInstance(face.getClassLoader(), new Class<?>[] {face}, h);
  }

  public void close() throws SQLException {
    // Closes only the physical connection and fires no events.
    physical.close();
  }

  public void addConnectionEventListener(ConnectionEventListener listener) {
    listeners.add(listener);
  }

  public void removeConnectionEventListener(ConnectionEventListener listener) {
    listeners.remove(listener);
  }

  public void addStatementEventListener(StatementEventListener listener) {
    statementListeners.add(listener);
  }

  public void removeStatementEventListener(StatementEventListener listener) {
    statementListeners.remove(listener);
  }
}
