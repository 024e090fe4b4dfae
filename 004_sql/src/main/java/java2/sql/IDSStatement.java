/*
 * Implements this package's Statement over a request/reply socket protocol: the constructor opens
 * a server-side statement with an HTTP-style GET, and later calls send numbered requests under
 * lock and read the reply. SQL runs through submit, which stores either an update count or, as a
 * negative number, the column count of a new IDSResultSet. Settings are posted by postInfo and
 * stored from its return value. Batched SQL is queued in a Vector, sent in one exchange, and
 * unpacked by the multi-reply verify, which chains per-statement failures.
 */
package java2.sql;

import ids.net.Socket;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Observable;
import java.util.Vector;

public
class IDSStatement extends IDSSocket
implements
	Statement
{
	protected IDSResultSet	resultSet;

	/**
	 * Row count of the last update or, when negative, the column count of the current result; -3
	 * means 3 columns, which getUpdateCount reports as -1 and getColumnCount as 3.
	 */
	protected int			updateCount;

	protected int			_maxRows;

	protected int			maxWidth;

	protected String		cursorName;

	protected int			roundMode;

	protected int			queryTimeout;

	protected int			cacheSize;

	protected int			rsType;

	protected int			rsConc;

	protected int			rsHint;

	protected Vector		batch;

	protected IDSConnection	conn;

	protected IDSColumn[]	params;

	protected static int	bufSize = 4096;

	protected static int[]	defKey = new int[0];

	private static int		defCacheSize;

	/**
	 * Request-line template sent in slices, so each optional query parameter appears only when
	 * set, with '&' only after an earlier one.
	 */
	private static byte[]	GET_OPEN = Socket.newBytes( "GET /conn?cur=&con=&st=&open=" );

	protected
	IDSStatement(
		IDSConnection	conn,
		int				type,
		int				conc)
		throws
			SQLException
	{
		super( conn, bufSize, false );
		try
		{
			synchronized ( conn )
			{
				// Bits above the low ten of conc carry a fetch size; the low ten hold the
				// concurrency mode.
				int	fetchSize = conc >> 10;
				send( GET_OPEN, 0, 4 );
				send( Socket.encode( conn.cgi ) );
				send( GET_OPEN, 4, 6 );
				// n is 1 once a parameter has been written, so the next one needs a separator
				int	n = 0;
				// A zero type takes IDSResultSet's default, and a zero default means forward-only
				// and sends no cur parameter.
				if ( ( type &= 0x03FF ) == 0 )
					type = IDSResultSet.defType;
				rsType = type;
				if ( type == 0 )
					rsType = ResultSet.TYPE_FORWARD_ONLY;
				else
				{
					send( GET_OPEN, 10, 4 );
					// Sent as an offset from TYPE_FORWARD_ONLY, so forward-only goes out as 1;
					// rsType keeps the unshifted value because it was assigned first.
					send( Integer.toString( type -= ResultSet.TYPE_FORWARD_ONLY - 1 ) );
					n = 1;
				}
				if ( ( conc &= 0x03FF ) == 0 )
					conc = IDSResultSet.defConc;
				rsConc = conc;
				if ( conc == 0 )
					rsConc = ResultSet.CONCUR_READ_ONLY;
				else
				{
					// With n at 0 this slices "con="; with n at 1 it starts one byte earlier to
					// take "&con=", giving for example "cur=1&con=1&open=" plus the tid.
					send( GET_OPEN, 15 - n, 4 + n );
					send( Integer.toString( conc -= ResultSet.CONCUR_READ_ONLY - 1 ) );
					n = 1;
				}
				if ( fetchSize > 0 )
				{
					send( GET_OPEN, 20 - n, 3 + n );
					send( Integer.toString( fetchSize ) );
					n = 1;
				}
				send( GET_OPEN, 24 - n, 5 + n );
				send( Integer.toString( conn.tid ) );
				send( Socket.HTTP_2CRLF );
				// When verify(201) returns true the socket switches to SSL if the connection uses
				// it; otherwise the reply carries the statement id kept in sid.
				if ( verify( 201 ) )
				{
					if ( conn.onSSL() )
						enableSSL( conn.getContext() );
				}
				else
					sid = readInt();
			}
		}
		catch ( IOException e )
			{ conn.onException( e ); }
		if ( ( cacheSize = conn.rsc ) < 1 )
			cacheSize = defCacheSize;
		roundMode = 6;
		this.conn = conn;
		rsHint = ResultSet.FETCH_FORWARD;
		open = true;
	}

	protected
	IDSStatement(
		IDSStatement	stmt,
		int				request )
		throws
			SQLException
	{
		// conn is never assigned here, so close() on a statement built this way skips
		// super.close().
		super( stmt, request, true );
		open = true;
	}

	protected
	boolean
	submit(
		String	sql,
		int		request )
		throws
			SQLException
	{
		int	n = 0;
		try
		{
			synchronized ( lock )
			{
				request( POST | SQL | request );
				sendString( sql );
				verify( 200 );
				// With request 0, n is an update count or a negated column count; otherwise it is
				// the number of parameter descriptions that follow.
				n = readInt();
				maxWidth = readInt();
				if ( request == 0 )
				{
					updateCount = n;
					resultSet = n < 0 ? new IDSResultSet( this ) : null;
				}
				else
				if ( n > 0 )
					params = readColumns( n );
			}
		}
		catch ( IOException e )
			{ onException( e ); }
		return n < 0;
	}

	/**
	 * Reads the descriptions of n parameters or columns, as the prepare reply and a result set
	 * carry them.
	 */
	protected
	IDSColumn[]
	readColumns( int n )
		throws IOException
	{
		IDSColumn	col;
		// Slot 0 is left empty so the array is indexed from 1, as JDBC parameters are.
		IDSColumn[]	cols = new IDSColumn[ n+1 ];
		for ( int i = 1; i <= n; i++ )
		{
			cols[ i ] = col = new IDSColumn();
			col.fSqlType = (short)readInt();
			col.ibScale = (short)readInt();
			col.cbColDef = readInt();
			col.fNullable = (short)readInt();
			col.szColName = readString();
			col.szColType = readString();
		}
		return cols;
	}

	protected
	int
	getColumnCount()
	{
		return ( updateCount < 0 ? -updateCount : 0 );
	}

	protected static String	NOT_QUERY = "Non-query submitted through executeQuery().";
	protected static String	NOT_UPDATE = "Query submitted through executeUpdate().";
	protected static String	FORWARD_ONLY = "ResultSet is TYPE_FORWARD_ONLY";

	protected
	int
	postInfo(
		int	request,
		int	value )
		throws
			SQLException
	{
		// Negative values are refused before anything is sent, so a setter such as setMaxRows
		// throws and keeps its old value.
		if ( value < 0 )
			throw new SQLException( "value < 0" );
		try
		{
			synchronized ( lock )
			{
				request( POST | INFO | request );
				sendInt( value );
				verify( 0 );
			}
		}
		catch ( IOException e )
			{ onException( e ); }
		return value;
	}

	protected
	void
	close(
		ResultSet	rs )
	{
		try
		{
			synchronized ( lock )
			{
				// Only the current result set is closed on the server; a stale one is ignored, and
				// any failure is swallowed so this never throws.
				if ( open && rs == resultSet )
				{
					resultSet = null;
					request( 25 );
					verify( 0 );
				}
			}
		}
		catch ( Throwable e ) {}
	}

	public
	void
	setRoundingMode(
		int	roundingMode)
	{
		roundMode = roundingMode;
	}

	public
	int
	getCacheSize()
	{
		return cacheSize;
	}

	public
	void
	setCacheSize(
		int	cacheSize )
	{
		if ( cacheSize >= 0 )
			this.cacheSize = cacheSize;
	}

	public static
	int
	getDefaultCacheSize()
	{
		return defCacheSize;
	}

	public static
	void
	setDefaultCacheSize(
		int	defCacheSize		)
	{
		if ( defCacheSize >= 0 )
			IDSStatement.defCacheSize = defCacheSize;
	}

	public
	ResultSet
	executeQuery(
		String	sql )
		throws
			SQLException
	{
		if ( !execute( sql ) )
			throw new SQLException( NOT_QUERY );
		return resultSet;
	}

	public
	int
	executeUpdate(
		String	sql )
		throws
			SQLException
	{
		if ( execute( sql ) )
			throw new SQLException( NOT_UPDATE );
		return updateCount;
	}

	public
	void
	close()
		throws
			SQLException
	{
		// A watcher can keep the statement open: it gets a fresh Observable and, if it adds an
		// observer to it, close returns without closing.
		if ( watcher != null  &&  open )
		{
			Observable	obs = new Observable();
			watcher.update( obs, this );
			if ( obs.countObservers() > 0 )
				return;
		}
		if ( conn != null )
			super.close();
	}

	public
	int
	getMaxFieldSize()
		throws
			SQLException
	{
		return maxWidth;
	}

	public
	void
	setMaxFieldSize(
		int	max )
		throws
			SQLException
	{
		maxWidth = postInfo( MAX, max );
	}

	public
	int
	getMaxRows()
		throws
			SQLException
	{
		return _maxRows;
	}

	public
	void
	setMaxRows(
		int	max )
		throws
			SQLException
	{
		_maxRows = postInfo( ROWS, max );
	}

	public
	void
	setEscapeProcessing(
		boolean	enable )
		throws
			SQLException
	{
		postInfo( ESC, enable ? 1 : 0 );
	}

	public
	int
	getQueryTimeout()
		throws
			SQLException
	{
		return queryTimeout;
	}

	public
	void
	setQueryTimeout(
		int	seconds )
		throws
			SQLException
	{
		queryTimeout = postInfo( QTO, seconds );
	}

	public
	void
	cancel()
		throws
			SQLException
	{
		try
		{
			synchronized ( lock )
			{
				request( 153 );
				verify( 0 );
			}
		}
		catch ( IOException e )
			{ onException( e ); }
	}

	public
	SQLWarning
	getWarnings()
		throws
			SQLException
	{
		return getError();
	}

	public
	void
	clearWarnings()
		throws
			SQLException
	{
		getError();
	}

	public
	void
	setCursorName(
		String	cursorName )
		throws
			SQLException
	{
		try
		{
			synchronized ( lock )
			{
				request( 163 );
				sendString( cursorName );
				verify( 0 );
			}
		}
		catch ( IOException e )
			{ onException( e ); }
		this.cursorName = cursorName;
	}

	public
	boolean
	execute(
		String	sql )
		throws
			SQLException
	{
		return submit( sql, 0 );
	}

	public
	ResultSet
	getResultSet()
		throws
			SQLException
	{
		return resultSet;
	}

	public
	int
	getUpdateCount()
		throws
			SQLException
	{
		return ( updateCount < 0 ? -1 : updateCount );
	}

	public
	boolean
	getMoreResults()
		throws
			SQLException
	{
		// Reset first so a final or failed call leaves getUpdateCount at -1.
		updateCount = -1;
		try
		{
			synchronized ( lock )
			{
				resultSet = null;
				request( MORE );
				// When verify(404) returns false there is no further result, and leftover input is
				// drained before returning.
				if ( verify( 404 ) )
				{
					updateCount = readInt();
					if ( updateCount < 0 )
						resultSet = new IDSResultSet( this );
				}
				else
				{
					flushInput();
					return false;
				}
			}
		}
		catch ( IOException e )
			{ onException( e ); }
		return updateCount < 0;
	}

	public
	void
	setFetchDirection(
		int	direction )
		throws
			SQLException
	{
		if ( direction != ResultSet.FETCH_FORWARD )
		{
			if ( rsType <= ResultSet.TYPE_FORWARD_ONLY )
				throw new SQLException( FORWARD_ONLY );
		}
		rsHint = direction;
	}

	public
	int
	getFetchDirection()
		throws
			SQLException
	{
		return rsHint;
	}

	public
	void
	setFetchSize(
		int	rows )
		throws
			SQLException
	{
		// A negative size reaches postInfo, which throws; cacheSize stays unchanged.
		if ( rows >= 0 )
			this.cacheSize = rows;
		else
			postInfo( 0, -1 );
	}

	public
	int
	getFetchSize()
		throws
			SQLException
	{
		return cacheSize;
	}

	public
	int
	getResultSetConcurrency()
		throws
			SQLException
	{
		return rsConc;
	}

	public
	int
	getResultSetType()
		throws
			SQLException
	{
		return rsType;
	}

	public
	void
	addBatch(
		String	sql )
		throws
			SQLException
	{
		if ( batch == null )
			batch = new Vector();
		batch.addElement( sql );
	}

	public
	void
	clearBatch()
		throws
			SQLException
	{
		if ( batch != null )
			batch.removeAllElements();
	}

	public
	int[]
	executeBatch()
		throws
			SQLException
	{
		int[]	rc = new int[ batch == null ? 0 : batch.size() ];
		if ( rc.length == 0 )
			return rc;
		try
		{
			synchronized ( lock )
			{
				int	n;
				// One exchange: an opening request, one request per queued SQL string, a closing
				// request, then one reply per statement read into rc.
				request( 154 );
				for ( n = 0; n < rc.length; n++ )
				{
					request( 160 );
					sendString( (String)batch.elementAt( n ) );
				}
				request( 26 );
				verify( rc, 0, n, null );
				return rc;
			}
		}
		catch ( IOException e )
			{ onException( e ); }
		finally
			{ clearBatch(); }
		return rc;
	}

	/**
	 * Reads up to m replies into rc from index n: 200 stores a count, 204 stops early, 600 stores
	 * -3 and chains its error, other states throw at once. Returns the replies left unread.
	 * Example: m = 3 with replies 200 (5), 600, 200 (2) gives rc {5, -3, 2}, then a thrown
	 * BatchUpdateException.
	 */
	protected
	int
	verify(
		int[]			rc,
		int				n,
		int				m,
		SQLException	e2 )
		throws
			IOException,
			SQLException
	{
		SQLException	e1 = null;
		flushOutput();
		resultSet = null;
		for ( ; m > 0; m-- )
		{
			if ( read() != SERVER_REPLY )
				throw new IOException( "Fatal network error" );

			int		state = readInt();
			byte[]	buf = readArray();
			if ( state != 200 )
			{
				if ( state == 204 )
					break;
				SQLException	e0 = error( buf, state );
				if ( state != 600 )
					throw e0;
				rc[ n++ ] = -3;
				if ( e1 != null )
					e1.setNextException( e0 );
				else
					e1 = e0;
				continue;
			}
			rc[ n++ ] = readInt();
		}
		if ( e1 != null )
		{
			// The head becomes a BatchUpdateException only once all replies are read, since it
			// keeps a copy of the counts.
			if ( jdk >= 2 )
			{
				SQLException	e0 = new BatchUpdateException( e1.getMessage(), e1.getSQLState(), e1.getErrorCode(), rc );
				e0.setNextException( e1.getNextException() );
				e1 = e0;
			}
			// Given e2, the batch errors are chained onto it and not thrown here.
			if ( e2 == null )
				throw e1;
			e2.setNextException( e1 );
		}
		return m;
	}

	public
	Connection
	getConnection()
		throws
			SQLException
	{
		return conn;
	}

}
