/*
 * Wraps one physical connection, opened through the pool's data source, so it can be lent out
 * again and again. getConnection gives a fresh handle and closes any earlier one first; each call
 * on a handle goes straight to the shared physical connection. Statements made through a handle
 * are recorded in stmts, those from prepare calls followed by a text key, and update, the Observer
 * callback, either moves a closed keyed statement into the sPool cache or drops it. find lets a
 * later prepare call with the same key reuse a cached statement. When the current handle closes,
 * or update receives an Exception, update tells every registered listener.
 */
package ids.jdbc;

import ids.sql.IDSConnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Each object is either a pooled physical connection or a handle returned by getConnection. A
 * pooled connection has list set and shadow pointing to the current handle. A handle has list null
 * and shadow pointing to its parent. A handle shares its parent's conn, stmts and statement cache,
 * so both lock the same vector, and takes its parent's inxa, which IDSXConnection keeps up.
 */
public class IDSPConnection implements PooledConnection, Observer, Connection {
  /**
   * Set to null by close, which then treats later calls as already done; isClosed reports exactly
   * this.
   */
  protected Connection conn;
  protected boolean inxa;

  protected IDSPConnection shadow;
  private Vector list; // ConnectionListeners
  /**
   * Kept only so qualify can match a later request against the credentials this connection was
   * opened with.
   */
  private String uid, pwd;
  private Vector stmts;
  /**
   * Exists only when xStmt is above zero; find and update both test xStmt before touching it.
   */
  private Vector sPool;
  /**
   * Counts vector slots, not statements, since each cached entry takes two slots: the statement
   * and its key.
   */
  private int  xStmt;
  /**
   * Made once with this pooled connection as source and reused for every notice, so listeners
   * always see the pooled connection, never a handle.
   */
  private ConnectionEvent event;

  protected IDSPConnection(IDSCPDataSource p, String u, String v)
	throws SQLException
  {
	// connect lays uid and pwd over the data source's own settings; if it throws, no other field
	// has been set.
	conn = p.connect(u, v);
	list = new Vector(4);
	uid = u; pwd = v;
	event = new ConnectionEvent(this);
	stmts = new Vector(8);
	// Only an IDSConnection gets this object as its watcher; any other Connection type is wrapped
	// without one.
	if (conn instanceof IDSConnection)
		((IDSConnection)conn).watcher = this;
	// Doubled because sPool stores pairs: a limit of 10 statements allows 20 slots, and update
	// stops adding once sPool holds that many.
	xStmt = p.getMaxStatements() << 1;
	if (xStmt > 0) sPool = new Vector(16);
  }

  /**
   * A handle keeps list null, which is how getConnection, close and the listener methods tell it
   * apart from a pooled connection.
   */
  protected IDSPConnection(IDSPConnection p) {shadow = p; conn = p.conn; stmts = p.stmts; sPool = p.sPool; xStmt = p.xStmt; inxa = p.inxa;}

  /**
   * On collection a handle closes its statements and notifies its parent, while a pooled
   * connection closes its physical link.
   */
  protected void finalize() throws Throwable {close();}

  /**
   * Both values must match exactly, and null matches only null, so a connection opened with the
   * default user never serves a request that names one.
   */
  protected boolean qualify(String u, String v) {
	return (uid != null && uid.equals(u) || uid == null && u == null) &&
	       (pwd != null && pwd.equals(v) || pwd == null && v == null);
  }

  /**
   * createStatement passes no key, so those statements are never cached; a key always sits
   * directly after its statement, which update relies on.
   */
  private Statement setWatch(Statement stmt, String key) {
	synchronized (stmts) {
		stmts.addElement(stmt);
		if (key != null) stmts.addElement(key);
	}
	return stmt;
  }

  /**
   * indexOf finds the SQL string, and one less gives its statement. For sPool [s0,"A",s1,"B"],
   * looking up "B" gives 3, so n is 2 and s1 is taken. A statement of the wrong kind moves n past
   * its pair. A hit moves the pair from sPool back to stmts. Returns null when caching is off or
   * nothing fits. A statement made with options is kept under its SQL, a NUL and its options, so
   * only a call with the same options finds it.
   */
  private Object find(String key, boolean callable) {
	Object r = null;
	if (xStmt > 0) { // cache searches
		synchronized (stmts) {
			int n = 0;
			// sPool holds statement/SQL pairs; the statement precedes its SQL
			while ((n = sPool.indexOf(key, n) - 1) >= 0) {
				r = sPool.elementAt(n);
				if (callable == (r instanceof CallableStatement)) {
					sPool.removeElementAt(n);
					sPool.removeElementAt(n);
					stmts.addElement(r);
					stmts.addElement(key);
					break;
				}
				else {
					r = null;
					n += 2;
				}
			}
		}
	}
	return r;
  }

  /**
   * p is the Observable that sent the notice, and is null when a handle reports its own close. A
   * closed statement leaves stmts together with the key after it; with caching on and room left,
   * the pair goes to sPool and this adds itself again as an observer of p. A statement already in
   * sPool is re-observed without being added twice. A handle that is not the current shadow
   * changes nothing.
   */
  public void update(Observable p, Object q) {
	int s = 0;
	if (q instanceof Statement) {
		synchronized (stmts) {
			Object r = null;
			int n = stmts.indexOf(q);
			if (n >= 0) {
				stmts.removeElementAt(n);
				if (stmts.size() > n) {
					r = stmts.elementAt(n);
					if (r instanceof String)
						stmts.removeElementAt(n);
					else r = null;
				}
			}
			if (xStmt > 0 && p != null) { // cache statement
				if (r != null && sPool.size() < xStmt) {
					sPool.addElement(q);
					sPool.addElement(r);
					p.addObserver(this);
				}
				else if (sPool.contains(q)) { // save prev cache
					p.addObserver(this);
				}
			}
		}
	}
	else if (q instanceof Exception) s = 1;
	else if (shadow == q) {s = 2; shadow = null;}
	// Listeners are walked from the end, so the last one added hears first, and the list stays
	// locked for every callback.
	if (s > 0) {
		synchronized (list) {
			for (int i = list.size(); i > 0; ) {
				ConnectionEventListener listener =
				(ConnectionEventListener)list.elementAt(--i);
				if (s == 1) listener.connectionErrorOccurred(event);
				else listener.connectionClosed(event);
			}
		}
	}
  }

  public Connection getConnection() throws SQLException {
	synchronized (stmts) {
		// A handle cannot lend further handles, so it returns null.
		if (list == null) return null;
		// Closing the old handle closes its statements and fires connectionClosed, so at most one
		// handle is live at a time.
		if (shadow != null) shadow.close();
		return shadow = new IDSPConnection(this);
	}
  }

  public void close() throws SQLException {
	synchronized (stmts) {
	  if (conn == null) return;
	  if (list == null) {
		// Walks down from the end, skipping key strings; an error from one statement is ignored so
		// the rest still close. Statements already in sPool stay open for the next handle.
		for (int i = stmts.size(); i > 0; ) {
			try {
				Object p = stmts.elementAt(--i);
				if (p instanceof Statement) {
				  ((Statement)p).close();
				}
			}
			catch (Throwable ignore) {}
		}
		stmts.removeAllElements();
		// Tells the parent this handle closed, which fires connectionClosed only while it is still
		// the parent's current handle.
		shadow.update(null, this);
		shadow = null;
	  }
	  else {
		// Closes the physical link only; statements cached in sPool are not closed here.
		conn.close();
	  }
	  conn = null;
	}
  }

  /**
   * A handle adds to its parent's list, so a listener added through either one hears the same
   * events.
   */
  public void addConnectionEventListener(ConnectionEventListener p) {
	(list != null? list: shadow.list).addElement(p);
  }

  public void removeConnectionEventListener(ConnectionEventListener p) {
	(list != null? list: shadow.list).removeElement(p);
  }
  /**
   * One shared instance is thrown for every refused call.
   */
  private static SQLException BadCall = new SQLException("Bad method call");
  public void clearWarnings() throws SQLException {conn.clearWarnings();}
  public void commit() throws SQLException {
	// While inxa is set, commit, both rollbacks and the savepoint calls throw BadCall instead of
	// reaching the physical connection.
	if (inxa) throw BadCall; else conn.commit();
  }
  public Statement createStatement(int i, int j) throws SQLException {
	return setWatch(conn.createStatement(i, j), null);
  }
  public Statement createStatement() throws SQLException {
	return setWatch(conn.createStatement(), null);
  }
  public boolean getAutoCommit() throws SQLException {
	return conn.getAutoCommit();
  }
  public String getCatalog() throws SQLException {return conn.getCatalog();}
  public DatabaseMetaData getMetaData() throws SQLException {
	return conn.getMetaData();
  }
  public int getTransactionIsolation() throws SQLException {
	return conn.getTransactionIsolation();
  }
  public Map getTypeMap() throws SQLException {return conn.getTypeMap();}
  public SQLWarning getWarnings() throws SQLException {
	return conn.getWarnings();
  }
  public boolean isClosed() throws SQLException {return conn == null;}
  public boolean isReadOnly() throws SQLException {return conn.isReadOnly();}
  public String nativeSQL(String p) throws SQLException {
	return conn.nativeSQL(p);
  }
  public CallableStatement prepareCall(String p) throws SQLException {
	// The plain SQL is the key for both prepareCall and prepareStatement; find's kind check keeps
	// a cached PreparedStatement from being returned here.
	Object stmt = find(p, true);
	if (stmt == null) stmt = setWatch(conn.prepareCall(p), p);
	return (CallableStatement)stmt;
  }
  public CallableStatement prepareCall(String p, int i, int j)
	throws SQLException
  {
	// Options follow a NUL in the key, so prepareCall with 1003 and 1007 is kept under the SQL, a
	// NUL and "1003 1007", apart from the same call made without options.
	String k = p + "\0" + i + " " + j;
	Object stmt = find(k, true);
	if (stmt == null) stmt = setWatch(conn.prepareCall(p, i, j), k);
	return (CallableStatement)stmt;
  }
  public PreparedStatement prepareStatement(String p) throws SQLException {
	Object stmt = find(p, false);
	if (stmt == null) stmt = setWatch(conn.prepareStatement(p), p);
	return (PreparedStatement)stmt;
  }
  public PreparedStatement prepareStatement(String p, int i, int j)
	throws SQLException {
	String k = p + "\0" + i + " " + j;
	Object stmt = find(k, false);
	if (stmt == null) stmt = setWatch(conn.prepareStatement(p, i, j), k);
	return (PreparedStatement)stmt;
  }
  public void rollback() throws SQLException {
	if (inxa) throw BadCall; else conn.rollback();
  }
  public void setAutoCommit(boolean p) throws SQLException {
	// Turning autocommit off stays allowed while inxa is set; only turning it on is refused.
	if (inxa && p) throw BadCall; else conn.setAutoCommit(p);
  }
  public void setCatalog(String p) throws SQLException {conn.setCatalog(p);}
  public void setReadOnly(boolean p) throws SQLException {
	conn.setReadOnly(p);
  }
  public void setTransactionIsolation(int p) throws SQLException {
	conn.setTransactionIsolation(p);
  }
  public void setTypeMap(Map p) throws SQLException {conn.setTypeMap(p);}

  public void setHoldability(int h) throws SQLException {
	conn.setHoldability(h);
  }
  public int getHoldability() throws SQLException {
	return conn.getHoldability();
  }

  public Savepoint setSavepoint() throws SQLException {
	if (inxa) throw BadCall; else return conn.setSavepoint();
  }
  public Savepoint setSavepoint(String n) throws SQLException {
	if (inxa) throw BadCall; else return conn.setSavepoint(n);
  }
  public void rollback(Savepoint s) throws SQLException {
	if (inxa) throw BadCall; else conn.rollback(s);
  }
  public void releaseSavepoint(Savepoint s) throws SQLException {
	if (inxa) throw BadCall; else conn.releaseSavepoint(s);
  }
  public Statement createStatement(int i, int j, int k) throws SQLException {
	return setWatch(conn.createStatement(i, j, k), null);
  }
  public PreparedStatement prepareStatement(String q, int i, int j, int k)
	throws SQLException {
	String p = q + "\0" + i + " " + j + " " + k;
	Object stmt = find(p, false);
	if (stmt == null) stmt = setWatch(conn.prepareStatement(q, i, j, k), p);
  	return (PreparedStatement)stmt;
  }
  public CallableStatement prepareCall(String p, int i, int j, int h)
	throws SQLException {
	String k = p + "\0" + i + " " + j + " " + h;
	Object stmt = find(k, true);
	if (stmt == null) stmt = setWatch(conn.prepareCall(p, i, j, h), k);
	return (CallableStatement)stmt;
  }
  public PreparedStatement prepareStatement(String p, int i)
	throws SQLException {
	String k = p + "\0" + i;
	Object stmt = find(k, false);
	if (stmt == null) {
		stmt = setWatch(conn.prepareStatement(p, i), k);
	}
	return (PreparedStatement)stmt;
  }
  public PreparedStatement prepareStatement(String p, int[] i)
	throws SQLException {
	String k = p + "\0" + java.util.Arrays.toString(i);
	Object stmt = find(k, false);
	if (stmt == null) {
		stmt = setWatch(conn.prepareStatement(p, i), k);
	}
	return (PreparedStatement)stmt;
  }
  public PreparedStatement prepareStatement(String p, String[] s)
	throws SQLException {
	// Two NULs keep column-name keys apart from column-index keys: new int[]{1} gives the SQL, a
	// NUL and "[1]", while new String[]{"1"} gives the SQL, two NULs and "[1]".
	String k = p + "\0\0" + java.util.Arrays.toString(s);
	Object stmt = find(k, false);
	if (stmt == null) stmt = setWatch(conn.prepareStatement(p, s),k);
	return (PreparedStatement)stmt;
  }

  // JDBC 4 members
  public Clob createClob() throws SQLException {return conn.createClob();}
  public Blob createBlob() throws SQLException {return conn.createBlob();}
  public NClob createNClob() throws SQLException {return conn.createNClob();}
  public SQLXML createSQLXML() throws SQLException {return conn.createSQLXML();}
  public boolean isValid(int t) throws SQLException {return conn.isValid(t);}
  public void setClientInfo(String n, String v) throws SQLClientInfoException {conn.setClientInfo(n, v);}
  public void setClientInfo(Properties p) throws SQLClientInfoException {conn.setClientInfo(p);}
  public String getClientInfo(String n) throws SQLException {return conn.getClientInfo(n);}
  public Properties getClientInfo() throws SQLException {return conn.getClientInfo();}
  public Array createArrayOf(String t, Object[] e) throws SQLException {return conn.createArrayOf(t, e);}
  public Struct createStruct(String t, Object[] a) throws SQLException {return conn.createStruct(t, a);}
  public void setSchema(String s) throws SQLException {conn.setSchema(s);}
  public String getSchema() throws SQLException {return conn.getSchema();}
  public void abort(Executor e) throws SQLException {conn.abort(e);}
  public void setNetworkTimeout(Executor e, int m) throws SQLException {conn.setNetworkTimeout(e, m);}
  public int getNetworkTimeout() throws SQLException {return conn.getNetworkTimeout();}
  public <T> T unwrap(Class<T> i) throws SQLException {return conn.unwrap(i);}
  public boolean isWrapperFor(Class<?> i) throws SQLException {return conn.isWrapperFor(i);}
  /**
   * Statement events are not delivered; a listener passed here is dropped.
   */
  public void addStatementEventListener(StatementEventListener p) {}
  public void removeStatementEventListener(StatementEventListener p) {}
}
