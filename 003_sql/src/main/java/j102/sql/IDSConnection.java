package j102.sql;

import ids.net.Socket;
import ids.ssl.SSLContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A session with the server; its statements share its stream (on SSL each has its own). The
 * User-Agent line names this driver's own version, by which the server answers in the older forms
 * that j102 reads.
 */
public class IDSConnection
extends IDSSocket
{
	protected String cgi;
	protected int tid;
	protected int rsc;

	protected static final String version = "1.0.2";

	protected IDSConnection(String url, Properties p)
	throws SQLException
	{
		super(1024);
		// After "jdbc:ids://" come host[:port] and the path with its "/conn?" query.
		String u = url.substring(11);
		String s;
		int bi = u.indexOf('/');
		int ii = u.indexOf("/conn?");
		if (bi == -1 || ii == -1) throw new SQLException("Invalid connection URL");
		String hn = u.substring(0, bi);
		cgi = u.substring(bi, ii);
		u = u.substring(bi);
		int pn = 80;
		if ((ii = hn.indexOf(':')) != -1) {
			pn = Integer.parseInt(hn.substring(ii + 1));
			hn = hn.substring(0, ii);
		}
		if (p != null) {
			if ((s = p.getProperty("dsn")) != null) u += "&dsn=" + quote(s);
			if ((s = p.getProperty("user")) != null) u += "&uid=" + quote(s);
			if ((s = p.getProperty("password")) != null) u += "&pwd=" + quote(s);
		}
		// rsc=<n> in the query gives the row cache size of the statements.
		if ((ii = u.indexOf("rsc=")) != -1) {
			s = u.substring(ii + 4);
			rsc = Integer.parseInt(((bi = s.indexOf('&')) == -1) ? s : s.substring(0, bi));
		}
		try {
			newSocket(hn, pn, cgi);
			// ssl=1: this request is answered 202, then the driver's own SSL (the CipherSuite_n of the
			// properties, else the default suites) carries the real one. Each statement then opens a
			// socket of its own (sid -1) and resumes the session on it.
			if (u.indexOf("ssl=1") != -1) {
				SSLContext ctx = SSLContext.getDefaultContext();
				for (ii = 1; p != null && (s = p.getProperty("CipherSuite_" + ii)) != null; ii++) {
					if (ii == 1) ctx = new SSLContext();
					ctx.addCipherSuite(s);
				}
				ctx.setKeyClass("IDSServerPublicKey");
				send("GET " + Socket.encode(cgi + "/conn?ssl=1") + " HTTP/1.0\r\nUser-Agent: IDS-JDBC-Driver/"
					+ version + "\r\n\r\n");
				if (verify(202)) throw NotIDSS;
				while (readLn().length() != 0);
				enableSSL(ctx);
				sid = -1;
			}
			send("GET " + Socket.encode(u) + " HTTP/1.0\r\nUser-Agent: IDS-JDBC-Driver/"
				+ version + "\r\n\r\n");
			verify(200);
			boolean ids = false;
			while ((s = readLn()).length() != 0) {
				if (s.startsWith("Server:") && s.indexOf("IDS-Server/") >= 0) ids = true;
			}
			if (!ids) throw NotIDSS;
			// bom and dbms, the isolation and read-only flags and the catalog are read and
			// dropped: j102 keeps its encoder, whatever the bom.
			readInt();
			readInt();
			readString();
			tid = readInt();
			// Statements that share this stream (sid 0) carry no cgi in their requests.
			if (sid == 0) cgi = "";
		} catch (Exception e) {
			closeSocket();
			onException(e);
		}
	}

	// A value goes in single quotes, or in double quotes when it holds a single one, so the server
	// reads it whole.
	private static String quote(String s)
	{
		char q = (s.indexOf('\'') < 0) ? '\'' : '"';
		return q + s + q;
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

	public void setAutoCommit(boolean enable)
	throws SQLException
	{
		// The wire value is inverted: 0 turns auto-commit on.
		post(0xb1, enable ? 0 : 1);
	}

	public void commit()
	throws SQLException
	{
		post(0xb3, -1);
	}

	public void rollback()
	throws SQLException
	{
		post(0xb2, -1);
	}

	public void close()
	throws SQLException
	{
		super.close();
	}

	// Sends a connection request with an int argument, none if value is -1, and reads the ack.
	private void post(int opcode, int value)
	throws SQLException
	{
		try {
			synchronized (lock) {
				request(opcode);
				if (value != -1) sendInt(value);
				verify(0);
			}
		} catch (IOException e) {
			onException(e);
		}
	}
}
