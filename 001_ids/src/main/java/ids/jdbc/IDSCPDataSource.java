package ids.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * <B>IDSCPDataSource</B> implements a javax.sql.ConnectionPoolDataSource object which
 * provides connection pooling. Connections are pooled after statements
 * have completed and autocommit is on or rollback has been called. JDBC
 * properties which are applicable to this class are:
 *
 *	initialPoolSize	= number of connections initial available in pool
 *	maxIdleTime	= number of minutes before idle connect is closed
 *	maxPoolSize	= max number of idle connections kept in pool
 *	maxStatements	= max number of pooled statements per connection
 *	minPoolSize	= min number of pooled connections
 *	propertyCycle	= frequency in seconds at which conns are tested
 *
 * This class does not currently implement timeout logic.
 * The implementation of this functionality may not be complete.
 */

public class IDSCPDataSource extends IDSDataSource implements
			ConnectionPoolDataSource, ConnectionEventListener
{
  private Vector pool = new Vector(); // available connections in pool
  private Vector busy = new Vector(); // connections in use

  /**
   * used is 0 until a connection is handed out, then 1 if the last one was newly made or 2 if it
   * came from the pool. getConnection reads it right after getPooledConnection returns.
   */
  private int used, iSize, nSize, xSize, xStmt, tmout, cycle;

  /**
   * Once any connection has been handed out, properties are locked. Pooled connections are matched
   * only on user and password, so a property change would leave them with the older settings.
   */
  protected synchronized void setProp(String key, Object value) {
	if (used > 0) throw new RuntimeException("Connection pool is active");
	super.setProp(key, value);
  }

  /**
   * Closes and removes all pooled connections.
   */

  synchronized public void flush() {
	// Closes from the end; a failing close is ignored so the rest still get closed.
	for (int i = pool.size(); i > 0; ) {
		try {((PooledConnection)pool.elementAt(--i)).close();}
		catch (Throwable ignore) {}
	}
	pool.removeAllElements();
	// Busy connections are dropped from tracking but not closed. Their later close events find
	// nothing in busy, so they are not pooled.
	busy.removeAllElements();
  }

  /**
   * Same as setMaxPoolSize.
   */

  public void  setPoolSize(int i) {xSize = i;}

  /**
   * Same as getMaxPoolSize.
   */

  public int getPoolSize() {return xSize;}

  public PooledConnection getPooledConnection()
			throws SQLException {
	return getPooledConnection(null, null);
  }

  /**
   * A matching entry is removed before getWarnings probes it. If the probe fails, the entry is
   * closed and the scan goes on at the same index, because the vector has shifted.
   */
  synchronized public PooledConnection
		getPooledConnection(String uid, String pwd) throws SQLException {
	int index = 0;
	while (index < pool.size()) {
		IDSPConnection next = (IDSPConnection)pool.elementAt(index);
		if (next.qualify(uid, pwd)) {
			pool.removeElementAt(index);
			try {
				next.getWarnings();
				used = 2;
				return next;
			}
			catch (Throwable ignore) {
				try {next.close();}
				catch (Throwable err) {}
			}
		}
		else {index++;}
	}
	IDSPConnection next = new IDSPConnection(this, uid, pwd);
	used = 1;
	return next;
  }

  /**
   * The base class's getConnection() reaches this through getConnection(null, null), so every
   * connection goes through the pool.
   */
  synchronized public Connection getConnection(String uid, String pwd)
	throws SQLException {
	PooledConnection next = getPooledConnection(uid, pwd);
	// Only a new connection needs the listener; a reused one kept the registration it got when it
	// was made.
	if (used == 1) next.addConnectionEventListener(this);
	busy.addElement(next);
	return next.getConnection();
  }

  /**
   * The event source is the pooled connection itself. Any open transaction is rolled back and
   * autocommit restored before reuse. If that fails, or the connection was not in busy, it is not
   * pooled. A max pool size of zero or less means no limit, and a connection from busy that is
   * turned away is closed here.
   */
  synchronized public void connectionClosed(ConnectionEvent e) {
	Connection next = (Connection)e.getSource();
	boolean okay = busy.removeElement(next), was = okay;
	try {
		if (!next.getAutoCommit()) {next.rollback(); next.setAutoCommit(true);}
	}
	catch (SQLException ignore) {okay = false;}
	if (okay && (xSize <= 0 || pool.size() < xSize)) pool.addElement(next);
	else if (was) try {((PooledConnection)next).close();} catch (SQLException ignore) {}
  }

  synchronized public void connectionErrorOccurred(ConnectionEvent e) {
	Object next = e.getSource();
	pool.removeElement(next);
	busy.removeElement(next);
  }

/**
  @return the maximum number of pooled statements in a connection
*/
  public int getMaxStatements() {return xStmt;}

/**
  @return the number of connections created in the pool initially
*/
  public int getInitialPoolSize() {return iSize;}

/**
  @return the number of connections that should be retained in the pool
*/
  public int getMinPoolSize() {return nSize;}

/**
  The <B>IDSCPDataSource.getPoolSize()</B> or <B>getMaxPoolSize</B> function
  returns the maximum number of connections allowed in the pool.
  Zero or less implies an infinite limit.
  @return the maximum number of idle connections kept in the pool
*/
  public int getMaxPoolSize() {return xSize;}

/**
  @return the number of minutes a connection may be idle before closing
  Default: 0
*/
  public int getMaxIdleTime() {return tmout;}

/**
  @return the number of seconds between checks to see if connection is active
  Default: 0
*/
  public int getPropertyCycle() {return cycle;}

/**
  Sets the maximum number of pooled statements in a connection.
*/
  public void setMaxStatements(int i) {xStmt = i;}

/**
  Sets the number of connections created in the pool initially.
*/
  public void setInitialPoolSize(int i) {iSize = i;}

/**
  Sets the number of connections that should be retained in the pool.
*/
  public void setMinPoolSize(int i) {nSize = i;}

/**
  The <B>IDSCPDataSource.setPoolSize()</B> or <B>setMaxPoolSize</B> function
  sets the maximum number of connections allowed in the pool.
  Zero or less implies an infinite limit.
*/
  public void setMaxPoolSize(int i) {xSize = i;}

/**
  Sets the number of minutes a connection may be idle before closing.
*/
  public void setMaxIdleTime(int i) {tmout = i;}

/**
  Sets the number of seconds between checks to see if connection is active.
*/
  public void setPropertyCycle(int i) {cycle = i;}
}
