/*
 * Opens a statement channel by sending a GET request built from slices of GET_OPEN and numeric
 * parameters, then runs SQL over it and reads back an update count, or a negative column count for
 * a query, which yields an IDSResultSet. resultSet and updateCount hold only the latest outcome of
 * execute or getMoreResults. Requests after construction hold the inherited lock.
 */
package j102.sql;

import ids.net.Socket;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class IDSStatement
extends IDSSocket
implements Statement
{
	protected IDSResultSet resultSet;
	protected int updateCount;
	protected int _maxRows;
	protected int maxWidth;
	protected String cursorName;
	protected int roundMode;
	protected int queryTimeout;
	protected int cacheSize;
	protected int rsType;
	protected int rsConc;


	private static int defCacheSize;

	protected IDSStatement(IDSConnection conn, int type, int conc)
	throws SQLException
	{
		super(conn, 2048, false);
		try {
			synchronized (conn) {
				// The bits above the low ten carry a cache size: (50 << 10) | 1008 gives cache 50
				// and conc 1008.
				int cache = conc >> 10;
				send(GET_OPEN, 0, 4);
				send(Socket.encode(conn.cgi));
				send(GET_OPEN, 4, 6);
				if (type == 0) type = IDSResultSet.defType;
				rsType = type;
				if (type == 0) {
					rsType = 1003;
				} else {
					send(GET_OPEN, 10, 4);
					send(Integer.toString(type - 1003 + 1));
					// From here type is only a flag, 1 once a parameter has gone out, so later
					// slices start a byte earlier and run a byte longer. A type of 1005 sends "3".
					type = 1;
				}
				// Zero falls back to IDSResultSet.defConc; if that is also zero nothing is sent.
				if ((conc &= 0x3ff) == 0) conc = IDSResultSet.defConc;
				rsConc = conc;
				if (conc == 0) {
					rsConc = 1007;
				} else {
					send(GET_OPEN, 15 - type, 4 + type);
					send(Integer.toString(conc - 1007 + 1));
					type = 1;
				}
				if (cache > 0) {
					send(GET_OPEN, 20 - type, 3 + type);
					send(Integer.toString(cache));
					type = 1;
				}
				send(GET_OPEN, 24 - type, 5 + type);
				send(Integer.toString(conn.tid));
				send(Socket.HTTP_2CRLF);
				// A 201 reply is followed by an int read into sid. A 200 reply, to a statement on its
				// own socket, leads to SSL when the connection is on SSL (the session is resumed).
				if (!verify(201)) {
					sid = readInt();
				} else {
					if (conn.onSSL()) enableSSL(conn.getContext());
				}
			}
		} catch (IOException e) {
			conn.onException(e);
		}
		// Connection values below 1 fall back to the class-wide default.
		if ((cacheSize = conn.rsc) < 1) cacheSize = defCacheSize;
		roundMode = 6;
	}

	/**
	 * Called by execute under lock. The reply's second int overwrites maxWidth, replacing any
	 * setMaxFieldSize value.
	 */
	protected int submit(String sql, int flags)
	throws SQLException
	{
		try {
			request(flags | 0xa0);
			sendContent(sql);
			verify(200);
			updateCount = readInt();
			maxWidth = readInt();
			resultSet = null;
		} catch (IOException e) {
			onException(e);
		}
		return updateCount;
	}

	protected int getColumnCount()
	{
		// -3 gives 3 columns; an update count such as 7 gives 0.
		return (updateCount < 0) ? -updateCount : 0;
	}

	protected static String ERROR_NOT_QUERY = "Non-query submitted through executeQuery().";
	protected static String ERROR_NOT_UPDATE = "Query submitted through executeUpdate().";

	/**
	 * Negative values are refused before any request; the value is returned so the setters can
	 * store it.
	 */
	protected int postInfo(int opcode, int value)
	throws SQLException
	{
		if (value < 0) {
			throw new SQLException("value < 0");
		}
		try {
			synchronized (lock) {
				request(opcode | 0x90);
				sendInt(value);
				verify(0);
			}
		} catch (IOException e) {
			onException(e);
		}
		return value;
	}

	public void setRoundingMode(int mode)
	{
		roundMode = mode;
	}

	public int getCacheSize()
	{
		return cacheSize;
	}

	public void setCacheSize(int cache)
	{
		// Negative sizes are ignored; the size is kept only locally.
		if (cache >= 0) cacheSize = cache;
	}

	public static int getDefaultCacheSize()
	{
		return defCacheSize;
	}

	public static void setDefaultCacheSize(int cache)
	{
		if (cache >= 0) defCacheSize = cache;
	}

	public ResultSet executeQuery(String sql)
	throws SQLException
	{
		if (!execute(sql)) {
			throw new SQLException(ERROR_NOT_QUERY);
		}
		return resultSet;
	}

	public int executeUpdate(String sql)
	throws SQLException
	{
		if (execute(sql)) {
			throw new SQLException(ERROR_NOT_UPDATE);
		}
		return updateCount;
	}

	public void close()
	throws SQLException
	{
		// The closed check keeps a repeated close from notifying the watcher again.
		if (watcher != null && !closed) {
			watcher.update(null, this);
		}
		super.close();
	}

	public int getMaxFieldSize()
	throws SQLException
	{
		return maxWidth;
	}

	public void setMaxFieldSize(int max)
	throws SQLException
	{
		maxWidth = postInfo(MAX, max);
	}

	public int getMaxRows()
	throws SQLException
	{
		return _maxRows;
	}

	public void setMaxRows(int max)
	throws SQLException
	{
		_maxRows = postInfo(ROWS, max);
	}

	public void setEscapeProcessing(boolean enable)
	throws SQLException
	{
		postInfo(ESC, enable ? 1 : 0);
	}

	public int getQueryTimeout()
	throws SQLException
	{
		return queryTimeout;
	}

	public void setQueryTimeout(int seconds)
	throws SQLException
	{
		queryTimeout = postInfo(QTO, seconds);
	}

	public void cancel()
	throws SQLException
	{
		try {
			synchronized (lock) {
				// Shares the lock execute holds through submit, so from another thread it goes out
				// only after execute has its reply.
				request(0x99);
				verify(0);
			}
		} catch (IOException e) {
			onException(e);
		}
	}

	public SQLWarning getWarnings()
	throws SQLException
	{
		return getError();
	}

	public void clearWarnings()
	throws SQLException
	{
		// Calls getError as getWarnings does and drops the result.
		getError();
	}

	public void setCursorName(String name)
	throws SQLException
	{
		try {
			synchronized (lock) {
				request(0xa3);
				sendContent(name);
				verify(0);
			}
		} catch (IOException e) {
			onException(e);
		}
		cursorName = name;
	}

	public boolean execute(String sql)
	throws SQLException
	{
		synchronized (lock) {
			if (submit(sql, QUERY) >= 0) return false;
			resultSet = new IDSResultSet(this);
			return true;
		}
	}

	public ResultSet getResultSet()
	throws SQLException
	{
		return resultSet;
	}

	public int getUpdateCount()
	throws SQLException
	{
		// A query stores its column count negated, reported here as -1.
		return (updateCount < 0) ? -1 : updateCount;
	}

	public boolean getMoreResults()
	throws SQLException
	{
		// Resetting updateCount to -1 first makes a no-more reply leave getUpdateCount at -1 and
		// return false.
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
		updateCount = -1;
		try {
			synchronized (lock) {
				request(MORE);
				if (!verify(404)) {
					flushInput();
					return false;
				}
				updateCount = readInt();
				if (updateCount < 0) {
					resultSet = new IDSResultSet(this);
				}
			}
		} catch (IOException e) {
			onException(e);
		}
		return (updateCount < 0);
	}

	public int getResultSetType()
	throws SQLException
	{
		// A zero type with no IDSResultSet default is recorded as 1003.
		return rsType;
	}

	public int getResultSetConcurrency()
	throws SQLException
	{
		return rsConc;
	}

	// "GET /conn?cur=&con=&st=&open=" in ASCII
	private static byte[] GET_OPEN = {
		71, 69, 84, 32, 47, 99, 111, 110, 110, 63, 99, 117, 114, 61, 38,
		99, 111, 110, 61, 38, 115, 116, 61, 38, 111, 112, 101, 110, 61
	};
}
