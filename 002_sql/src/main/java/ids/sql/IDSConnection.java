package ids.sql;

import ids.net.Socket;
import ids.ssl.SSLContext;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import netscape.security.PrivilegeManager;

public class IDSConnection extends IDSSocket implements Connection
{
	protected boolean autoCommit;
	protected boolean readOnly;
	protected byte dbms;
	protected byte tisol;
	protected int tid;
	protected int rsc;
	protected String catalog;
	protected String url;
	protected String cgi;
	protected IDSDBMetaData meta;

	private static byte[] GET_CONN =
		Socket.newBytes("GET  HTTP/1.0\r\nUser-Agent: IDS-JDBC-Driver/");

	private static final String InvalidURL = "Invalid connection URL";

	public IDSConnection(String url, Properties props) throws SQLException
	{
		super(1024);

		if (!url.startsWith("jdbc:ids://"))
			throw new SQLException(InvalidURL);

		this.url = url;

		String hashURL = makeURL(url.substring(11), props);

		int port = 80;

		int k1 = hashURL.indexOf('/');
		int k2 = hashURL.indexOf("/conn?");

		if (k1 == -1 || k2 == -1)
			throw new SQLException(InvalidURL);

		String host = hashURL.substring(0, k1);
		String query = hashURL.substring(k2);

		cgi = hashURL.substring(k1, k2);
		String file = hashURL.substring(k1);

		// A host of "." selects a named pipe. The first path segment, if present, becomes the pipe
		// host, and the cgi prefix is dropped. For example, "./srv/conn?..." gives
		// \\srv\pipe\jdbc_ids.
		if (host.equals("."))
		{
			if (cgi.length() > 0)
			{
				host = cgi.substring(1);
				file = query;
				cgi = "";
			}

			host = "\\\\" + host + "\\pipe\\jdbc_ids";

			// Named pipe
			setSocketType(16);
		}
		else
		{
			k1 = host.indexOf(':');
			if (k1 != -1)
			{
				port = Integer.parseInt(host.substring(k1 + 1));
				host = host.substring(0, k1);
			}
		}

		// The properties are copied so that URL parameters parsed below never change the caller's
		// object.
		props = (props != null) ? (Properties) props.clone() : new Properties();

		try
		{
			String SSL_CGI = "/conn?ssl=1";

			boolean onSSL = false;

			SSLContext ssl = null;

			StringBuffer sb = null;
			int kk = 0;

			// 6 is the length of "/conn?".
			String rest = query.substring(6); // Skip "/conn?"
			int eq;

			while ((eq = rest.indexOf('=')) >= 0)
			{
				String name = rest.substring(0, eq);

				String p = rest.substring(eq + 1);

				// An empty value after '=' ends parameter parsing.
				if (p.length() == 0)
					break;

				k2 = 0;
				char c1 = p.charAt(0);

				// Quoted value: k2 is the closing quote
				if (c1 == '\'' || c1 == '"')
					k2 = p.indexOf(c1, 1);

				String value;

				k1 = k2;

				if (k2 >= 0)
				{
					k1 = p.indexOf('&', k2);

					int offset = p.indexOf(';', k2);

					// A ';' separator is rewritten to '&' in the request file
					if (offset >= 0 && (k1 < 0 || k1 > offset))
					{
						k1 = offset;

						if (sb == null)
						{
							sb = new StringBuffer(file);
							kk = file.length();
						}

						// p is always a suffix of file, and rewriting one char keeps the length,
						// so kk - p.length() + offset maps the ';' inside p to its place in file.
						// For example, with a file of length 40, a p of length 10 and a ';' at
						// offset 3, the '&' goes at index 33.
						sb.setCharAt(kk - p.length() + offset, '&');
					}
				}

				if (k2 > 0)
					value = p.substring(1, k2);
				else if (k1 > 0)
					value = p.substring(0, k1);
				else
					value = p;

				props.put(name, value);

				if (k1 < 0)
					break;

				rest = p.substring(k1 + 1);
			}

			if (sb != null)
			{
				file = sb.toString();
				// query is rebuilt from the rewritten file, so later requests use '&' separators.
				query = file.substring(cgi.length());
			}

			String param = getProp(props, "ssl");

			if (param != null)
			{
				switch (param.charAt(0))
				{
					case 'i':
					case '1':
						ssl = makeContext(props);

						String keyClass = getProp(props, "keyClass");

						if (keyClass == null)
							keyClass = "IDSServerPublicKey";

						ssl.setKeyClass(keyClass);
						break;
					case 'j':
						ssl = makeContext(props);
						// This turns "/conn?ssl=1" into "/conn?ssl=j".
						SSL_CGI = SSL_CGI.replace('1', 'j');
						break;
					case 'k':
						if (jdk == 1)
							try
							{
								PrivilegeManager.enablePrivilege("DatabaseAccess");
							}
							catch (Throwable ex) {}

						ssl = SSLContext.getStaticContext();
						break;
					case '0':
						break;
					default:
						throw new SQLException("Unknown switch ssl=" + param);
				}

				onSSL = (ssl != null);

				if (onSSL) file = cgi + SSL_CGI;
			}

			param = getProp(props, "bufSize");

			if (param != null)
			{
				int size = Integer.parseInt(param);
				// Only 1..32 is accepted, in kilobytes (8 gives 8192). The field is static, so it
				// affects every statement in the process.
				if (size > 0 && size <= 32)
					IDSStatement.bufSize = size * 1024;
			}

			param = getProp(props, "charSet");

			if (param != null)
				setCharacterEncoder(param);

			param = getProp(props, "rsc");

			if (param != null)
				rsc = Integer.parseInt(param);

			param = getProp(props, "mts");

			// mts=1 sets sid to -1 before connecting.
			if (param != null)
				if (param.charAt(0) == '1')
					sid = -1;

			param = getProp(props, "http");

			if (param != null && param.charAt(0) == '1')
			{
				setSocketType(8);
			}
			else
			{
				setProxy(props);

				k1 = cgi.lastIndexOf('/');

				// The lookup request is made only when the last path segment contains "idsa" or
				// "idsc". An "idss-server" reply header of the form host:port redirects the
				// connection to that server.
				if (k1 < cgi.lastIndexOf("idsa") || k1 < cgi.lastIndexOf("idsc"))
				{
					URLConnection conn = new URL("http", host, port, file).openConnection();

					conn.setAllowUserInteraction(true);
					conn.connect();

					String server = conn.getHeaderField("idss-server");

					if (server != null)
					{
						k1 = server.indexOf(':');
						port = Integer.parseInt(server.substring(k1 + 1));
						host = server.substring(0, k1);

						file = (onSSL) ? SSL_CGI : query;
						cgi = "";
					}
				}
			}

			do
			{
				int type;

				if (onSSL())
				{
					type = getSocketType();
				}
				else
				{
					type = newSocket(host, port, cgi);

					if (type == 8)
						file = (onSSL) ? SSL_CGI : query;

					if (sock != null && (param = getProp(props, "rto")) != null)
						sock.setSoTimeout(Integer.parseInt(param) * 1000);
				}

				// GET_CONN is split so the file is inserted after "GET " (4 bytes). The trailing
				// 39 bytes run from " HTTP/1.0" through "IDS-JDBC-Driver/", and the version string
				// follows them.
				send(GET_CONN, 0, 4);
				send(Socket.encode(file));
				send(GET_CONN, 4, 39);

				send("4.1.4");

				send(Socket.TWO_CRLF, 0, 4);

				// The result of the 202 check must differ from onSSL. Otherwise the peer is
				// refused as not an IDS server.
				if (verify(202) == onSSL)
					throw NotIDSS;

				String line;

				while ((line = readLn()).length() != 0)
				{
					if (line.startsWith("Via:") && type != 8)
						setSocketType(8);
					else
					{
						if (line.startsWith("Server:"))
						{
							k1 = line.indexOf("IDS-Server/");
							if (k1 >= 0)
							{
								k2 = line.indexOf(' ', k1);
								if (k2 < 0) k2 = line.length();

								// 11 skips "IDS-Server/". The versions are compared as strings, so
								// "4.1.4" >= "4.0.1" holds, but a two-digit part would compare by
								// character.
								if (line.substring(k1 + 11, k2).
									compareTo("4.0.1") >= 0)
									dbms = 1;
							}
						}
					}
				}

				// If a "Via:" header switched the socket to type 8, the handshake is incomplete.
				// The socket is closed and the loop reconnects with the new type.
				if (type == getSocketType())
				{
					// Switch to SSL and repeat the handshake over it
					if (onSSL)
					{
						enableSSL(ssl);
						file = query;
						onSSL = false;
						continue;
					}

					if (dbms == 0)
						throw new SQLException("Requires IDS Server 4.0.1 or higher");

					// Without a session id, or over HTTP tunnelling, later requests carry no cgi
					// prefix.
					if (sid == 0 || getSocketType() == 8)
						cgi = "";

					k1 = readInt();

					// The low byte is the dbms code and the higher bits are the byte-order mark.
					// For example, 0x0102 gives dbms 2 and bom 1. A nonzero bom resets the
					// character encoder.
					dbms = (byte) k1;
					bom = (short) (k1 >> 8);

					if (bom != 0)
						setCharacterEncoder(null);

					k1 = readInt();

					// The low 4 bits hold the isolation level, and bit 0x1000 is the read-only
					// flag.
					tisol = (byte) (k1 & 0xf);
					readOnly = (k1 & 0x1000) != 0;

					catalog = readString();

					tid = readInt();

					// open is set only after every handshake field is read. A failure before this
					// leaves the connection closed.
					open = true;

					autoCommit = true;
					return;
				}

				closeSocket();
			}
			while (true);
		}
		catch (Exception ex)
		{
			closeSocket();
			onException(ex);
		}
	}

	/**
	 * dsn, uid and pwd are wrapped in single quotes so that '&' or ';' inside them survives the
	 * parser in the constructor.
	 */
	protected String makeURL(String url, Properties props)
	{
		if (props != null)
		{
			String str;

			if ((str = props.getProperty("dsn")) != null)
				url += "&dsn='" + str + '\'';

			if ((str = props.getProperty("user")) != null)
				url += "&uid='" + str + '\'';

			if ((str = props.getProperty("password")) != null)
				url += "&pwd='" + str + '\'';

			if ((str = props.getProperty("dbtype")) != null)
				url += "&dbtype=" + str;

			if ((str = props.getProperty("dbms")) != null)
				url += "&dbms=" + str;

			if ((str = props.getProperty("share")) != null)
				url += "&share=" + str;
		}

		return url;
	}

	/**
	 * Properties CipherSuite_1, CipherSuite_2, ... are read in order until the first gap. If none
	 * are set, the default context is returned.
	 */
	protected SSLContext makeContext(Properties props) throws IOException
	{
		int k = 1;

		SSLContext ssl = null;

		while (props != null)
		{
			String str = props.getProperty("CipherSuite_" + k++);

			if (str == null)
				break;

			if (ssl == null)
				ssl = new SSLContext();

			ssl.addCipherSuite(str);
		}

		if (ssl == null)
			return SSLContext.getDefaultContext();
		else
			return ssl;
	}

	/**
	 * A proxy_host without ":port" falls back to proxy_port. Failing that, types with bit 4 use
	 * port 80 and types with bits 1 or 2 use 1080. The default type is 7.
	 */
	protected void setProxy(Properties props)
	{
		if (props != null)
		{
			String str = getProp(props, "proxy_host");

			if (str != null)
			{
				int k = str.indexOf(':');

				if (k != -1)
				{
					host = str.substring(0, k);
					port = Integer.parseInt(str.substring(k + 1));
				}
				else
				{
					host = str;
					port = -1;
				}

				uid = getProp(props, "proxy_uid");
				pwd = getProp(props, "proxy_pwd");

				int type = 7;

				str = getProp(props, "proxy_type");
				if (str != null)
					type = Integer.parseInt(str);
				setSocketType(type);

				if (port == -1)
				{
					str = getProp(props, "proxy_port");

					if (str != null)
						port = Integer.parseInt(str);
					else if ((type & 4) != 0)
						port = 80;
					else if ((type & 3) != 0)
						port = 1080;
				}
			}
		}
	}

	/**
	 * An empty value is treated the same as an absent one.
	 */
	static String getProp(Properties props, String name)
	{
		String str = props.getProperty(name);

		return (str == null || str.length() == 0) ? null : str;
	}

	/**
	 * An rmid of 7 or more sends the request without reading a reply and returns 0. For rmid 6
	 * with code 0, the server's xid replaces xid[0].
	 */
	public int xa(int rmid, byte[][] xid, int flags) throws IOException, SQLException
	{
		int code;

		synchronized (lock)
		{
			request(169);

			sendArray(xid[0]);

			sendInt(flags);
			sendInt(rmid);

			code = 0;

			if (rmid < 7)
			{
				verify(200);

				code = readInt();

				if (code == 0 && rmid == 6)
					xid[0] = readArray();
			}
		}

		return code;
	}

	public Statement createStatement()
		throws SQLException
	{
		return new IDSStatement(this, 0, 0);
	}

	public PreparedStatement prepareStatement(String sql)
		throws SQLException
	{
		return new IDSPrepared(sql, this, 0, 0);
	}

	public CallableStatement prepareCall(String sql)
		throws SQLException
	{
		return new IDSCallable(sql, this, 0, 0);
	}

	public String nativeSQL(String sql)
		throws SQLException
	{
		try
		{
			synchronized (this)
			{
				request(162);
				sendString(sql);
				verify(200);
				sql = readString();
			}
		}
		catch (IOException ex)
		{
			onException(ex);
		}

		return sql;
	}

	public void setAutoCommit(boolean autoCommit)
		throws SQLException
	{
		try
		{
			synchronized (this)
			{
				request(177);
				// The wire value is inverted: 0 means auto-commit on.
				sendInt(autoCommit ? 0 : 1);
				verify(0);

				// The cached flag changes only after the server accepts the request.
				this.autoCommit = autoCommit;
			}
		}
		catch (IOException ex)
		{
			onException(ex);
		}
	}

	public boolean getAutoCommit()
		throws SQLException
	{
		return autoCommit;
	}

	public void commit()
		throws SQLException
	{
		try
		{
			synchronized (this)
			{
				request(179);
				verify(0);
			}
		}
		catch (IOException ex)
		{
			onException(ex);
		}
	}

	public void rollback()
		throws SQLException
	{
		try
		{
			synchronized (this)
			{
				request(178);
				verify(0);
			}
		}
		catch (IOException ex)
		{
			onException(ex);
		}
	}

	public void close()
		throws SQLException
	{
		super.close();
	}

	public boolean isClosed()
		throws SQLException
	{
		return !open;
	}

	public DatabaseMetaData getMetaData()
		throws SQLException
	{
		// The metadata object is created on first use and reused after that.
		if (meta != null)
			return meta;

		meta = new IDSDBMetaData(this);

		return meta;
	}

	public void setReadOnly(boolean readOnly)
		throws SQLException
	{
		try
		{
			synchronized (this)
			{
				request(180);
				// The wire value is inverted: 0 means read-only.
				sendInt(readOnly ? 0 : 1);
				verify(0);

				this.readOnly = readOnly;
			}
		}
		catch (IOException ex)
		{
			onException(ex);
		}
	}

	public boolean isReadOnly()
		throws SQLException
	{
		return readOnly;
	}

	public void setCatalog(String catalog)
		throws SQLException
	{
		try
		{
			synchronized (this)
			{
				request(168);
				sendString(catalog);
				verify(0);

				this.catalog = catalog;
			}
		}
		catch (IOException ex)
		{
			onException(ex);
		}
	}

	public String getCatalog()
		throws SQLException
	{
		return catalog;
	}

	public void setTransactionIsolation(int level)
		throws SQLException
	{
		try
		{
			synchronized (this)
			{
				request(181);
				sendInt(level);
				verify(0);

				tisol = (byte) level;
			}
		}
		catch (IOException ex)
		{
			onException(ex);
		}
	}

	public int getTransactionIsolation()
		throws SQLException
	{
		return tisol;
	}

	public SQLWarning getWarnings()
		throws SQLException
	{
		return getError();
	}

	public void clearWarnings()
		throws SQLException
	{
		// Reading the error also clears it, so the result is discarded.
		getError();
	}

	public Statement createStatement(int rsType, int rsConcur)
		throws SQLException
	{
		// Only the low 10 bits of the concurrency value are passed on.
		return new IDSStatement(this, rsType, rsConcur & 0x3ff);
	}

	public PreparedStatement prepareStatement(String sql, int rsType, int rsConcur)
		throws SQLException
	{
		return new IDSPrepared(sql, this, rsType, rsConcur & 0x3ff);
	}

	public CallableStatement prepareCall(String sql, int rsType, int rsConcur)
		throws SQLException
	{
		return new IDSCallable(sql, this, rsType, rsConcur & 0x3ff);
	}

	public Map getTypeMap(){return null;}
	public void setTypeMap(Map<String, Class<?>> map){}

	public Savepoint setSavepoint() throws SQLException { return null; }

	public Savepoint setSavepoint(String name) throws SQLException { return null; }

	public void rollback(Savepoint savepoint) throws SQLException {}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException { return null; }

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException { return null; }

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException { return null; }

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
		throws SQLException { return null; }

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
		throws SQLException { return null; }

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
		throws SQLException { return null; }

	public boolean isValid(int timeout) throws SQLException
	{
		return !isClosed();
	}

	public String getClientInfo(String name) throws SQLException
	{
		return null;
	}

	public Properties getClientInfo() throws SQLException
	{
		return null;
	}

	public void setClientInfo(String name, String value)
	{
	}

	public void setClientInfo(Properties properties)
	{
	}

	public Clob createClob() throws SQLException
	{
		return null;
	}

	public Blob createBlob() throws SQLException
	{
		return null;
	}

	public NClob createNClob() throws SQLException
	{
		return null;
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return null;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return false;
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return null;
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return null;
	}

	public String getSchema() throws SQLException
	{
		return "";
	}

	public void setSchema(String schema) throws SQLException
	{
	}

	public void abort(Executor executor)
	{
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
	}

	public int getNetworkTimeout() throws SQLException
	{
		return 0;
	}
}
