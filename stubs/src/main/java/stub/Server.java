/*
 * Stand-in for the IDS Server, the middle tier that the IDS JDBC driver (ids.sql) talks to. It listens on
 * 127.0.0.1, speaks the driver's protocol as the driver's code shows it (shared/PROTOCOL.md) and hands the
 * SQL on to an embedded HSQLDB: a data source name (dsn) is an in-memory database built from the script
 * dsn/<dsn>.sql among the resources, and dsn/<dsn>.properties beside it resolves the named SQL that the
 * driver sends as "<sql name=NAME>" (name=SQL, with ? for parameters).
 *
 * Text goes as UTF-16BE (bom FEFF; character columns and parameters are marked Unicode with 0x200).
 * The j102 driver (003_sql, User-Agent version 1.0.2) gets the older forms (Session.old): bom 0 and text
 * in UTF-8, a prepare reply of only the count and width, values as text (binary raw), an out-parameter
 * reply without its type word, and fNullable with nullability alone.
 * Each TCP connection has its own thread; a session (tid) holds its statements by sid.
 * A GET with ssl=1 gets 202 and the server half of the driver's SSL (SSLServer), ssl=j the JDK's TLS
 * from a key store; the real GET follows over it. The setting staticSession names the file of the
 * static session (ssl=k) written at start (SSLServer.setUp).
 *
 * Start: java [-DstaticSession=FILE] [-DkeyStore=FILE] -cp <classes>:hsqldb-2.7.4.jar stub.Server PORT
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server implements Runnable
{
	static final int FAULT = 500;                               // Reply code of an error

	static Hashtable<Integer, Session> sessions = new Hashtable<>();   // Sessions by tid
	static HashSet<String> built = new HashSet<>();            // Data sources whose database is built
	static int tids;

	static Pattern PAIR = Pattern.compile("(\\w+)=('[^']*'|\"[^\"]*\"|[^&]*)");

	ServerSocket listener;

	/**
	 * Listen on 127.0.0.1; port 0 picks a free port (see getPort).
	 */
	public Server(int port) throws IOException
	{
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	/**
	 * Serve in the background (tests); close() stops taking connections.
	 */
	public void start()
	{
		daemon(this);
	}

	public void close() throws IOException
	{
		listener.close();
	}

	public void run()
	{
		try
		{
			for (;;)
				daemon(new Link(listener.accept()));
		}
		catch (IOException e)
		{
		}
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException
	{
		SSLServer.setUp();
		new Server(Integer.parseInt(args[0])).run();
	}

	/**
	 * Open a connection to the dsn's database, building the database from its script on first use.
	 * uid and pwd go on to the database; without them HSQLDB takes its default user.
	 */
	static synchronized Connection database(String dsn, URL script, String uid, String pwd)
		throws IOException, SQLException
	{
		String url = "jdbc:hsqldb:mem:" + dsn;
		if (built.add(dsn))
		{
			Connection db = DriverManager.getConnection(url, "SA", "");
			Statement st = db.createStatement();
			InputStream in = script.openStream();
			// One statement per ';' that ends a line
			for (String sql : new String(in.readAllBytes(), "UTF-8").split("(?m);\\s*$"))
				if (sql.trim().length() > 0)
					st.execute(sql);
			in.close();
			db.close();
		}
		Properties p = new Properties();
		if (uid != null)
			p.put("user", uid);
		if (pwd != null)
			p.put("password", pwd);
		return DriverManager.getConnection(url, p);
	}

	/**
	 * Error or warning text as the driver parses it: "[STATE] text (code)", one line per chained entry.
	 */
	static String text(SQLException e)
	{
		String t = "";
		for (; e != null; e = e.getNextException())
			t += (t.length() > 0 ? "\n[" : "[") + e.getSQLState() + "] " + e.getMessage()
				+ " (" + e.getErrorCode() + ")";
		return t;
	}

	static boolean isText(int type)         // CLOB too: its text is marked Unicode
	{
		return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB;
	}

	static boolean isBinary(int type)       // BLOB too: setObject(byte[], BLOB) sends it raw
	{
		return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
	}

	/**
	 * n bytes of v, big-endian.
	 */
	static byte[] bytes(long v, int n)
	{
		byte[] b = new byte[n];
		while (n-- > 0)
		{
			b[n] = (byte)v;
			v >>= 8;
		}
		return b;
	}

	/**
	 * A column or out-parameter value in the bytes the driver decodes by its type.
	 */
	static byte[] encode(Object o, int type) throws IOException
	{
		switch (type)
		{
		case Types.BIT:
		case Types.BOOLEAN:
			return bytes(((Boolean)o).booleanValue() ? 1 : 0, 1);
		case Types.TINYINT:
			return bytes(((Number)o).longValue(), 1);
		case Types.SMALLINT:
			return bytes(((Number)o).longValue(), 2);
		case Types.INTEGER:
			return bytes(((Number)o).longValue(), 4);
		case Types.BIGINT:
			return bytes(((Number)o).longValue(), 8);
		case Types.REAL:
			return bytes(Float.floatToIntBits(((Number)o).floatValue()), 4);
		case Types.FLOAT:
		case Types.DOUBLE:
			return bytes(Double.doubleToLongBits(((Number)o).doubleValue()), 8);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:                // its locator
			return (byte[])o;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return ((String)o).getBytes("UTF-16BE");
		case Types.NUMERIC:
		case Types.DECIMAL:
			return ((BigDecimal)o).toPlainString().getBytes("ISO-8859-1");
		}
		// Date, time and timestamp print as yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss.f
		return o.toString().getBytes("ISO-8859-1");
	}

	/**
	 * A parameter value as the driver sent it: the 0x4000 flag marks the binary forms and Unicode text.
	 */
	static Object decode(int type, boolean flag, byte[] v) throws IOException
	{
		if (!flag)
			return isBinary(type) ? v : new String(v, "ISO-8859-1");
		switch (type)
		{
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.valueOf(v[0] != 0);
		case Types.REAL:
			return Float.valueOf(Float.intBitsToFloat(new BigInteger(v).intValue()));
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.valueOf(Double.longBitsToDouble(new BigInteger(v).longValue()));
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return new String(v, "UTF-16BE");
		}
		return Long.valueOf(new BigInteger(v).longValue());
	}

	static class Session
	{
		int tid;
		Connection db;
		Properties names = new Properties();                    // Named SQL of the data source
		Hashtable<Integer, Stmt> stmts = new Hashtable<>();     // Statements by sid
		int sids;
		boolean ssl;                    // Opened over SSL
		boolean tls;                    // ssl=j: over the JDK's TLS
		boolean old;                    // The j102 driver: the older forms
		javax.transaction.xa.XAResource xa;                     // Its XA branches (Xa)
		Vector<Lob> lobs = new Vector<>();                      // Copies of BLOBs and CLOBs by locator id
		Hashtable<String, Savepoint> savepoints = new Hashtable<>();    // Savepoints by name

		/**
		 * A Blob's or Clob's locator (Lob).
		 */
		byte[] locator(Object lob) throws IOException, SQLException
		{
			return Lob.locator(this, lob);
		}

		/**
		 * The SQL that "<sql name=NAME>" names; other SQL as it is.
		 */
		String resolve(String sql)
		{
			String s = null;
			if (sql.startsWith("<sql name=") && sql.endsWith(">"))
				s = names.getProperty(sql.substring(10, sql.length() - 1));
			return s != null ? s : sql;
		}

		void end() throws SQLException
		{
			if (sessions.remove(tid) != null)
				db.close();
		}
	}

	static class Stmt
	{
		Statement st;                   // null until a PreparedStatement's prepare
		ResultSet rs;                   // The current result set
		int type;
		int conc;
		int hold;
		boolean call;                   // A CallableStatement (st=3)
		Hashtable<Integer, Integer> outs = new Hashtable<>();  // Registered out-parameter types by n
		boolean block;                  // Inside a 154 ... 26 block
		boolean pending;                // An execute waits for the block's end
		Vector<Object[]> params = new Vector<>();   // Parameter records: n, fCType, value (out: scale), pull's number
		Hashtable<Integer, Integer> names = new Hashtable<>();  // Named parameters: column by position
		InputStream stream;             // The open server stream (Cursor)
	}

	/**
	 * One TCP connection. The driver protocol runs over the stream pair in and out, which a secured
	 * connection may replace with wrapped streams.
	 */
	static class Link implements Runnable
	{
		Socket sock;
		InputStream in;
		OutputStream out;
		ByteArrayOutputStream rep = new ByteArrayOutputStream();    // The reply being built
		Session se;
		boolean main;                   // This connection opened the session
		boolean ssl;                    // Secured by SSL
		boolean tls;                    // ssl=j: by the JDK's TLS
		int own;                        // The sid of the statement this connection is for (mts over SSL)
		String agent = "";              // User-Agent of the last GET

		Link(Socket sock)
		{
			this.sock = sock;
		}

		public void run()
		{
			try
			{
				in = new BufferedInputStream(sock.getInputStream());
				out = sock.getOutputStream();
				while (serve());
			}
			catch (Exception e)
			{
			}
			try
			{
				sock.close();
				if (main)
					se.end();
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Read one request or GET and send its reply, if it has one. False ends the connection.
		 */
		boolean serve() throws IOException
		{
			in.mark(1);
			int b = in.read();
			if (b < 0)
				return false;
			boolean more = true;
			try
			{
				if (b == 'G')
					get();
				else if (b == 'P')
					Http.post(this);
				else if (b == 0x16 && !ssl)
				{
					// SSL straight away (right after a proxy tunnel): the handshake, then the GET over it
					in.reset();
					secure();
				}
				else
				{
					// A5 code, or A5 04 sid code
					int sid = own;
					int code = read();
					if (code == 4)
					{
						sid = readInt();
						code = read();
					}
					more = request(sid, code);
				}
			}
			catch (SQLException e)
			{
				rep.reset();
				reply(FAULT, text(e).getBytes("UTF-8"));
				// A refused connection ends here
				more = se != null;
			}
			rep.writeTo(out);
			out.flush();
			rep.reset();
			return more;
		}

		/**
		 * A GET: a new session, or (open=tid) a new statement of a session.
		 */
		void get() throws IOException, SQLException
		{
			String line = readLine();
			for (String h; (h = readLine()).length() > 0; )
				if (h.startsWith("User-Agent:"))
					agent = h;
			if (Http.redirect(this, line))
				return;
			String q = URLDecoder.decode(line.substring(line.indexOf('?') + 1, line.lastIndexOf(" HTTP/")),
				"ISO-8859-1");
			Properties p = new Properties();
			for (Matcher m = PAIR.matcher(q); m.find(); )
			{
				String v = m.group(2);
				if (v.startsWith("'") || v.startsWith("\""))
					v = v.substring(1, v.length() - 1);
				p.put(m.group(1), v);
			}
			if (p.getProperty("open") != null)
				open(p);
			else if (!ssl && p.getProperty("ssl", "").matches("[1j]"))
			{
				// SSL first: 202, the handshake, then the real GET over it
				rep.write("HTTP/1.0 202 OK\r\nServer: IDS-Server/4.1.4\r\n\r\n".getBytes("ISO-8859-1"));
				tls = p.getProperty("ssl").equals("j");
				secure();
			}
			else
				connect(p);
		}

		void connect(Properties q) throws IOException, SQLException
		{
			String dsn = q.getProperty("dsn");
			URL script = Server.class.getResource("/dsn/" + dsn + ".sql");
			if (script == null)
				throw new SQLException("Data source name not found", "IM002");
			Session se = new Session();
			se.db = database(dsn, script, q.getProperty("uid"), q.getProperty("pwd"));
			InputStream in = Server.class.getResourceAsStream("/dsn/" + dsn + ".properties");
			if (in != null)         // else it has no named SQL
			{
				se.names.load(in);
				in.close();
			}
			synchronized (sessions)
			{
				se.tid = ++tids;
				sessions.put(se.tid, se);
			}
			this.se = se;
			se.ssl = ssl;
			se.tls = tls;
			main = true;
			se.old = agent.endsWith("/1.0.2");

			Connection db = se.db;
			rep.write("HTTP/1.0 200 OK\r\nServer: IDS-Server/4.1.4\r\n\r\n".getBytes("ISO-8859-1"));
			writeInt((se.old ? 0 : 0xFEFF << 8) | 1);
			writeInt(db.getTransactionIsolation() | db.getHoldability() << 4 | (db.isReadOnly() ? 0x1000 : 0));
			writeString(db.getCatalog());
			writeInt(se.tid);
		}

		/**
		 * A new statement (cur, con, st, hd as the driver sends them); answered 201 with its sid.
		 */
		void open(Properties q) throws IOException, SQLException
		{
			se = sessions.get(Integer.valueOf(q.getProperty("open")));
			Stmt s = new Stmt();
			s.type = ResultSet.TYPE_FORWARD_ONLY - 1 + Integer.parseInt(q.getProperty("cur", "1"));
			s.conc = ResultSet.CONCUR_READ_ONLY - 1 + Integer.parseInt(q.getProperty("con", "1"));
			s.hold = q.getProperty("hd") != null ? Integer.parseInt(q.getProperty("hd")) : se.db.getHoldability();
			if (q.getProperty("st") == null)
				s.st = se.db.createStatement(s.type, s.conc, s.hold);
			s.call = "3".equals(q.getProperty("st"));
			int sid;
			synchronized (se)
			{
				sid = ++se.sids;
			}
			se.stmts.put(sid, s);
			// A statement's own connection (mts) in a session over SSL: 200, then SSL (the driver resumes
			// the session), and the requests without a sid are the statement's.
			if (!main && se.ssl)
			{
				reply(200, null);
				own = sid;
				tls = se.tls;
				secure();
				return;
			}
			reply(201, null);
			writeInt(sid);
		}

		/**
		 * One request on sid (0 is the connection). Its arguments are read before anything can fail.
		 */
		boolean request(int sid, int code) throws IOException, SQLException
		{
			Connection db = se.db;
			Stmt s = se.stmts.get(sid);
			ResultSetMetaData md;
			String sql;
			int n;

			switch (code)
			{
			case 1:         // get/clearWarnings: reading clears them
				SQLWarning w = s == null ? db.getWarnings() : s.st.getWarnings();
				if (s == null)
					db.clearWarnings();
				else
					s.st.clearWarnings();
				reply(200, null);
				writeArray(w == null ? null : text(w).getBytes("UTF-8"));
				break;

			case 2:         // getMoreResults
				Params.more(this, s);
				break;

			case 0x11:      // out-parameter value: int n; reply int typeInfo (not to j102), the value
				n = readInt();
				n = s.names.getOrDefault(n, n);     // by name: the column of the position
				if (s.outs.get(n) == null)
					throw new SQLException("Invalid descriptor index: not registered as OUT", "07009");
				Object v = ((CallableStatement)s.st).getObject(n);
				reply(200, null);
				if (!se.old)
					writeInt(isText(s.outs.get(n)) ? 0x200 : 0);
				try
				{
					// Registered as BOOLEAN, which the driver reads as text: as BIT's 1 or 0
					writeArray(v == null ? null : s.outs.get(n) == Types.BOOLEAN
						? ((Boolean)v ? "1" : "0").getBytes("UTF-8") : value(v, s.outs.get(n)));
				}
				catch (ClassCastException e)        // registered as a type its value has not
				{
					throw new SQLException("Invalid descriptor index: registered as another type", "07009");
				}
				break;

			case 0x12:      // result-set metadata
				readInt();
				md = Cursor.open(s).getMetaData();
				reply(200, null);
				writeInt(-md.getColumnCount());
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					raw4((md.isAutoIncrement(i) ? 1 : 0) | (md.isCaseSensitive(i) ? 2 : 0)
						| (md.isCurrency(i) ? 4 : 0) | (md.isSigned(i) ? 8 : 0)
						| (md.isReadOnly(i) ? 0 : md.isDefinitelyWritable(i) ? 1 : 2) << 4
						| (md.isSearchable(i) ? 3 : 0) << 6);
					raw4(md.getColumnDisplaySize(i));
					writeString(md.getColumnLabel(i));
					writeString(md.getTableName(i));
					writeString(md.getSchemaName(i));
					writeString(md.getCatalogName(i));
					writeString(md.getColumnTypeName(i));
				}
				break;

			case 0x19:      // close the current result set
				if (s.rs != null)
					s.rs.close();
				s.rs = null;
				reply(200, null);
				break;

			case 0x1A:      // end of a parameter block
				s.block = false;
				if (s.pending)
				{
					s.pending = false;
					execute(s);
				}
				break;

			case 0x30:      // PreparedStatement.execute
				if (s.block)
					s.pending = true;
				else
					execute(s);
				break;

			case 0x34:      // getGeneratedKeys
				s.rs = s.st.getGeneratedKeys();
				md = s.rs.getMetaData();
				reply(200, null);
				writeInt(-md.getColumnCount());
				columns(md);
				break;

			case 0x3A:      // end of a batch's parameter set: executed at once
				Params.batch(this, s, null);
				break;

			case 0x45:      // rows: up to |n|, backwards when n < 0, a negative int if fewer
				n = readInt();
				reply(200, null);
				int i = 0;
				if (s.rs != null && !s.rs.isClosed())
				{
					md = s.rs.getMetaData();
					int cols = md.getColumnCount();
					for (; i < Math.abs(n) && (n < 0 ? s.rs.previous() : s.rs.next()); i++)
					{
						Cursor.count(this, s, cols);
						for (int c = 1; c <= cols; c++)
						{
							Object o = s.rs.getObject(c);
							writeArray(o == null || Cursor.deferred(se, md, c) ? null : value(o, md.getColumnType(c)));
						}
					}
				}
				if (i < Math.abs(n))
					writeInt(-1);
				break;

			case 0x80:      // close the statement, or on sid 0 the session
				if (s == null)
				{
					se.end();
					reply(200, null);
					return false;
				}
				if (s.st != null)
					s.st.close();
				se.stmts.remove(sid);
				reply(200, null);
				break;

			case 0x90:      // parameter record: int n, [name], int fCType, [extra], value (Params.record)
			case 0x92:      // the same for a result set's updater
			case 0x91:      // registerOutParameter record: int n, [name], int sqlType, int scale
				Params.record(this, s, code == 0x91);
				break;

			case 0x93:      // clearParameters
				((PreparedStatement)s.st).clearParameters();
				s.names.clear();
				reply(200, null);
				break;

			case 0x94:      // setMaxFieldSize, setMaxRows, setEscapeProcessing, setQueryTimeout: int value
			case 0x95:
			case 0x96:
			case 0x97:
				Params.option(s.st, code, readInt());
				reply(200, null);
				break;

			case 0x99:      // cancel
				s.st.cancel();
				reply(200, null);
				break;

			case 0x9A:      // start of a parameter block
				s.block = true;
				break;

			case 0xA0:      // Statement.execute; inside a 154 ... 26 block an item of a batch
				sql = se.resolve(readString());
				if (s.block)
					Params.batch(this, s, sql);
				else
					result(s, s.st.execute(sql), true);
				break;

			case 0xA4:      // Statement.execute with generated keys: string sql, string key columns
				sql = se.resolve(readString());
				result(s, Params.execute(s.st, sql, readString()), true);
				break;

			case 0xA1:      // prepare
				sql = se.resolve(readString());
				s.st = s.call ? db.prepareCall(sql, s.type, s.conc, s.hold)
					: db.prepareStatement(sql, s.type, s.conc, s.hold);
				ParameterMetaData pm = ((PreparedStatement)s.st).getParameterMetaData();
				Vector<String> names = Params.names(db, sql);
				reply(200, null);
				writeInt(pm.getParameterCount());
				writeInt(s.st.getMaxFieldSize());
				for (int p = 1; !se.old && p <= pm.getParameterCount(); p++)
				{
					writeInt(pm.getParameterType(p) == Types.BOOLEAN ? Types.BIT : pm.getParameterType(p));
					writeInt(pm.getScale(p));
					writeInt(pm.getPrecision(p));
					writeInt(pm.isNullable(p) | pm.getParameterMode(p) << 4
						| (isText(pm.getParameterType(p)) ? 0x200 : 0));
					writeString(p <= names.size() ? names.get(p - 1) : null);
					writeString(pm.getParameterTypeName(p));
				}
				break;

			case 0xB1:      // setAutoCommit: 0 on, 1 off
				n = readInt();
				db.setAutoCommit(n == 0);
				reply(200, null);
				break;

			case 0xB2:
				db.rollback();
				reply(200, null);
				break;

			case 0xB3:
				db.commit();
				reply(200, null);
				break;

			case 0xB4:      // setReadOnly: 0 read-only, 1 read-write
				db.setReadOnly(readInt() == 0);
				reply(200, null);
				break;

			case 0xB5:
				db.setTransactionIsolation(readInt());
				reply(200, null);
				break;

			case 0xB6:      // rollback to a savepoint: string name
				db.rollback(se.savepoints.get(readString()));
				reply(200, null);
				break;

			case 0xB7:
				db.setHoldability(readInt());
				reply(200, null);
				break;

			case 0xA2:      // nativeSQL
				sql = db.nativeSQL(readString());
				reply(200, null);
				writeString(sql);
				break;

			case 0xA3:      // setCursorName
				s.st.setCursorName(readString());
				reply(200, null);
				break;

			case 0xA6:      // setSavepoint: string name
				sql = readString();
				se.savepoints.put(sql, db.setSavepoint(sql));
				reply(200, null);
				break;

			case 0xA8:      // setCatalog
				db.setCatalog(readString());
				reply(200, null);
				break;

			case 0xA9:      // XA
				Xa.request(this);
				break;

			case 0xC0:      // LOBs by their locators (BLOB 0xC0 |, CLOB 0xC8 | sub-code)
			case 0xC1:
			case 0xC2:
			case 0xC3:
			case 0xC4:
			case 0xC6:
			case 0xC9:
			case 0xCA:
			case 0xCB:
			case 0xCC:
			case 0xCE:
				try
				{
					Lob.request(this, code);
				}
				catch (StringIndexOutOfBoundsException e)   // a position past the end
				{
					throw new SQLException("Substring error", "22011");
				}
				break;

			case 0x60:      // DatabaseMetaData: catalog queries, function lists, the words, supportsConvert
			case 0x61:
			case 0x62:
			case 0x63:
			case 0x64:
			case 0x65:
			case 0x66:
			case 0x67:
			case 0x68:
			case 0x69:
			case 0x6A:
			case 0x6B:
			case 0x6C:
			case 0x6D:
			case 0x6E:
			case 0x6F:
			case 0x70:
			case 0x71:
			case 0x72:
			case 0x73:
			case 0x74:
			case 0x75:
			case 0x76:
			case 0x77:
			case 0x78:
			case 0x79:
			case 0x7A:
			case 0x7B:
			case 0x7C:
			case 0x7D:
				Meta.request(this, s, code);
				break;

			case 0:         // the cursor's server stream, updates, moves and long values
			case 3:
			case 0x36:
			case 0x37:
			case 0x38:
			case 0x41:
			case 0x42:
			case 0x43:
			case 0x44:
				Cursor.request(this, s, code);
				break;

			default:
				throw new SQLException("Driver does not support this function", "IM001");
			}
			return true;
		}

		/**
		 * Bind the block's parameter records and execute; the driver drops its records either way.
		 */
		void execute(Stmt s) throws IOException, SQLException
		{
			PreparedStatement ps = (PreparedStatement)s.st;
			Vector<Object[]> params = s.params;
			s.params = new Vector<>();
			Params.pull(this, s, params);
			for (Object[] p : params)
			{
				int n = ((Integer)p[0]).intValue();
				int t = ((Integer)p[1]).intValue();
				boolean flag = t >= 0 ? (t & 0x4000) != 0 : (t & 0x4000) == 0;
				if (flag)
					t ^= 0x4000;
				if (p[2] instanceof Integer)    // an out parameter (scale ignored)
				{
					s.outs.put(n, t);
					((CallableStatement)ps).registerOutParameter(n, t);
				}
				else if (p[2] == null)
					ps.setNull(n, t);
				else if (Lob.get(se, t, (byte[])p[2]) != null)     // a locator
					ps.setObject(n, Lob.get(se, t, (byte[])p[2]).value());
				else if (se.old && t == Types.BIT
					&& ps.getParameterMetaData().getParameterType(n) == Types.BOOLEAN)   // j102's BIT text
					ps.setBoolean(n, !new String((byte[])p[2], "UTF-8").equals("0"));
				else
					ps.setObject(n, se.old && !isBinary(t) ? new String((byte[])p[2], "UTF-8")
						: decode(t, flag, (byte[])p[2]));
			}
			result(s, ps.execute(), false);
		}

		/**
		 * The execute reply: update count, or -ncols and the column descriptors of the new result set.
		 * Statement.execute also sends the maximum field size after the count.
		 */
		void result(Stmt s, boolean query, boolean width) throws IOException, SQLException
		{
			s.rs = query ? s.st.getResultSet() : null;
			ResultSetMetaData md = query ? s.rs.getMetaData() : null;
			reply(200, null);
			writeInt(query ? -md.getColumnCount() : s.st.getUpdateCount());
			if (width)
				writeInt(s.st.getMaxFieldSize());
			if (query)
				columns(md);
		}

		/**
		 * The column descriptors of a result set.
		 */
		void columns(ResultSetMetaData md) throws IOException, SQLException
		{
			for (int i = 1; i <= md.getColumnCount(); i++)
			{
				writeInt(Cursor.type(se, md, i));
				writeInt(Cursor.deferred(se, md, i) ? -1 : md.getScale(i));
				writeInt(md.getPrecision(i));
				writeInt(md.isNullable(i) | (se.old ? 0
					: (md.isSigned(i) ? 0 : 8) | (isText(md.getColumnType(i)) ? 0x200 : 0)));
				writeString(md.getColumnLabel(i));
				writeString(md.getColumnTypeName(i));
			}
		}

		/**
		 * A column or out-parameter value as encode gives it, a LOB as its locator; to the j102 driver as
		 * text in UTF-8 (BIT as 1 or 0), binary raw.
		 */
		byte[] value(Object o, int type) throws IOException, SQLException
		{
			if (o instanceof Blob || o instanceof Clob)
				return se.locator(o);
			if (!se.old || isBinary(type))
				return encode(o, type);
			if (o instanceof Boolean)
				o = ((Boolean)o).booleanValue() ? "1" : "0";
			if (o instanceof BigDecimal)
				o = ((BigDecimal)o).toPlainString();
			return o.toString().getBytes("UTF-8");
		}

		String charset()
		{
			return se != null && se.old ? "UTF-8" : "UTF-16BE";
		}

		/**
		 * Send the reply so far, then run the server half of the SSL handshake and carry on over it.
		 */
		void secure() throws IOException
		{
			rep.writeTo(out);
			out.flush();
			rep.reset();
			SSLServer s = tls ? new SSLServer(sock) : new SSLServer(in, out);
			in = s.getInputStream();
			out = s.getOutputStream();
			ssl = true;
		}

		// Reading

		int read() throws IOException
		{
			int b = in.read();
			if (b < 0)
				throw new EOFException();
			return b;
		}

		int read(int n) throws IOException
		{
			int v = 0;
			while (n-- > 0)
				v = v << 8 | read();
			return v;
		}

		int readInt() throws IOException
		{
			int b = read();
			if (b <= 127)
				return b;
			if (b >= 0xC0)
				return b - 256;
			int v = read(b & 15);
			return (b & 0x10) == 0 ? v : -v;
		}

		byte[] readArray() throws IOException
		{
			int b = read();
			if (b == 0xA8)
				return null;
			byte[] a = new byte[b == 0xA9 ? 0 : read(b & 7)];
			for (int i = 0; i < a.length; i++)
				a[i] = (byte)read();
			return a;
		}

		String readString() throws IOException
		{
			byte[] a = readArray();
			return a == null ? null : new String(a, charset());
		}

		String readLine() throws IOException
		{
			StringBuilder sb = new StringBuilder();
			for (int b; (b = read()) != '\n'; )
				sb.append((char)b);
			return sb.toString().trim();
		}

		// Writing, into the reply

		void reply(int code, byte[] msg) throws IOException
		{
			rep.write(0xA6);
			writeInt(code);
			writeArray(msg);
		}

		void writeObj(int tag, int v)
		{
			int dim = v >>> 24 > 0 ? 4 : v < 256 ? 1 : v < 65536 ? 2 : 3;
			rep.write(tag | dim);
			rep.write(bytes(v, dim), 0, dim);
		}

		void writeInt(int v)
		{
			if (v >= -64 && v <= 127)
				rep.write(v);
			else if (v > 0)
				writeObj(0x80, v);
			else
				writeObj(0x90, -v);
		}

		void writeArray(byte[] a)
		{
			if (a == null)
				rep.write(0xA8);
			else
			{
				writeObj(0xA0, a.length);
				rep.write(a, 0, a.length);
			}
		}

		void writeString(String s) throws IOException
		{
			writeArray(s == null ? null : s.getBytes(charset()));
		}

		void raw4(int v)
		{
			rep.write(bytes(v, 4), 0, 4);
		}
	}
}
