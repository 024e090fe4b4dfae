/*
 * Stand-in for the IDS Server's handling of a statement's parameters and batches (shared/PROTOCOL.md 3.2
 * to 3.4): the parameter records of a 154 ... 26 block, the streams the server asks for (204 k, chunks
 * 131), the batch replies (200 count, or 600 and the error, per item), the execute with generated keys,
 * getMoreResults, the statement options and the parameter names of a procedure call.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Params
{
	static Pattern CALL = Pattern.compile("(?i)\\bcall\\s+(\\w+)\\s*(?:\\((.*)\\))?");

	/**
	 * A parameter record (144) or an out-parameter record (145): int n, [string name], int fCType, then
	 * int scale (145), or for n < 0 an extra int (stream length or scale) and a value only for a scaled
	 * decimal, or else the value. A named parameter (n = pos<<16 | col) goes by the column col that the
	 * driver matched; its pos is what the getters send and what pull asks a stream by. A stream's value
	 * is an empty buffer until pull.
	 */
	static void record(Server.Link l, Server.Stmt s, boolean out) throws IOException
	{
		int n = l.readInt(), k = Math.abs(n);
		if (Math.abs(n) > 0xFFFF)
		{
			l.readString();
			s.names.put(k >>= 16, Math.abs(n) & 0xFFFF);
			n = n < 0 ? -(-n & 0xFFFF) : n & 0xFFFF;
		}
		int t = l.readInt();
		Object v;
		if (out)
			v = Integer.valueOf(l.readInt());
		else if (n >= 0)
			v = l.readArray();
		else
		{
			l.readInt();
			n = -n;
			v = t == Types.DECIMAL || t == Types.NUMERIC ? l.readArray() : new ByteArrayOutputStream();
		}
		s.params.add(new Object[] {Integer.valueOf(n), Integer.valueOf(t), v, Integer.valueOf(k)});
	}

	/**
	 * Ask for each stream among the records (204 and its parameter number) and read its chunks: 131,
	 * int more, the bytes as an array; a chunk with more = 1 is acknowledged, the last one is not. The
	 * 26 that ends a batch's block comes before the chunks of its last set; any other request means the
	 * driver gave up the stream, and nothing is stored.
	 */
	static void pull(Server.Link l, Server.Stmt s, Vector<Object[]> params) throws IOException
	{
		for (Object[] p : params)
			if (p[2] instanceof ByteArrayOutputStream)
			{
				ByteArrayOutputStream b = (ByteArrayOutputStream)p[2];
				l.reply(204, null);
				l.writeInt(((Integer)p[3]).intValue());
				for (int more = 1; more != 0; )
				{
					flush(l);
					// A5 [04 sid] 131
					for (int code = 0; code != 0x83; )
					{
						l.read();
						if ((code = l.read()) == 4)
						{
							l.readInt();
							code = l.read();
						}
						if (code == 0x1A)
							s.block = false;
						else if (code != 0x83)      // out of step (the user's stream failed): end the connection
							throw new IOException("Out of step");
					}
					more = l.readInt();
					b.write(l.readArray());
					if (more != 0)
						l.reply(200, null);
				}
				p[2] = b.toByteArray();
			}
	}

	static void flush(Server.Link l) throws IOException
	{
		l.rep.writeTo(l.out);
		l.out.flush();
		l.rep.reset();
	}

	/**
	 * An item of a batch, answered at once: a statement's SQL (160 inside a block), or with sql null the
	 * parameter set that a 58 ends. 200 and the count, or 600 and the error; the batch goes on.
	 */
	static void batch(Server.Link l, Server.Stmt s, String sql) throws IOException
	{
		try
		{
			if (sql == null)
				l.execute(s);
			else
			{
				int n = s.st.executeUpdate(sql);
				l.reply(200, null);
				l.writeInt(n);
			}
		}
		catch (SQLException e)
		{
			l.rep.reset();
			l.reply(600, Server.text(e).getBytes("UTF-8"));
		}
	}

	/**
	 * Statement.execute with generated keys (164): the key columns are "" (all), indexes "2,5" or names.
	 */
	static boolean execute(Statement st, String sql, String keys) throws SQLException
	{
		if (keys.length() == 0)
			return st.execute(sql, Statement.RETURN_GENERATED_KEYS);
		String[] k = keys.split(",");
		if (!k[0].matches("\\d+"))
			return st.execute(sql, k);
		int[] c = new int[k.length];
		for (int i = 0; i < k.length; i++)
			c[i] = Integer.parseInt(k[i]);
		return st.execute(sql, c);
	}

	/**
	 * getMoreResults (2): the next result as an execute's reply, or 404 when there is none.
	 */
	static void more(Server.Link l, Server.Stmt s) throws IOException, SQLException
	{
		boolean query = s.st.getMoreResults();
		if (query || s.st.getUpdateCount() >= 0)
			l.result(s, query, false);
		else
			l.reply(404, null);
	}

	/**
	 * setMaxFieldSize (148), setMaxRows (149), setEscapeProcessing (150, 1 or 0), setQueryTimeout (151).
	 */
	static void option(Statement st, int code, int v) throws SQLException
	{
		switch (code)
		{
		case 0x94:
			st.setMaxFieldSize(v);
			break;
		case 0x95:
			st.setMaxRows(v);
			break;
		case 0x96:
			st.setEscapeProcessing(v != 0);
			break;
		default:
			st.setQueryTimeout(v);
		}
	}

	/**
	 * The parameter names of a procedure call "call NAME(...)", in order, from the database's catalog:
	 * an argument that is a ? takes its name, a ? inside another argument none; none for other SQL.
	 */
	static Vector<String> names(Connection db, String sql) throws SQLException
	{
		Vector<String> v = new Vector<>();
		Matcher m = CALL.matcher(sql);
		if (m.find())
		{
			ResultSet rs = db.getMetaData().getProcedureColumns(null, null, m.group(1).toUpperCase(), null);
			String[] args = m.group(2) == null ? null : m.group(2).split(",");
			for (int i = 0; rs.next(); i++)
				if (args == null || i < args.length && args[i].trim().equals("?"))
					v.add(rs.getString("COLUMN_NAME"));
				else if (i < args.length)
					for (int q = args[i].indexOf('?'); q >= 0; q = args[i].indexOf('?', q + 1))
						v.add(null);
			rs.close();
		}
		return v;
	}
}
