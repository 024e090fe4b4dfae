/*
 * Stand-in for the IDS Server's cursor work on a statement's result set, as the driver's IDSResultSet
 * (its top comment) asks for it: moves of a scrollable set, the updater's writes, the row status,
 * long columns sent deferred (66) and server streams (3, 0). The cursor is HSQLDB's own scrollable,
 * updatable result set of the statement (Stmt.rs).
 *
 * A long column is one that HSQLDB holds as a VARCHAR or VARBINARY of 16M (its LONGVARCHAR and
 * LONGVARBINARY): it goes as LONGVARCHAR or LONGVARBINARY with ibScale -1, and its value in a row as
 * NULL, to be asked for with 66 (not to the j102 driver).
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

class Cursor
{
	static final int LONG = 16777216;                           // HSQLDB's length of its long types

	/**
	 * Column c of a result set is long, so its values are deferred.
	 */
	static boolean deferred(Server.Session se, ResultSetMetaData md, int c) throws SQLException
	{
		int t = md.getColumnType(c);
		return !se.old && (t == Types.VARCHAR || t == Types.VARBINARY) && md.getPrecision(c) >= LONG;
	}

	/**
	 * The type that the column descriptor gives column c; BOOLEAN, which the driver knows not, as BIT.
	 */
	static int type(Server.Session se, ResultSetMetaData md, int c) throws SQLException
	{
		if (!deferred(se, md, c))
			return md.getColumnType(c) == Types.BOOLEAN ? Types.BIT : md.getColumnType(c);
		return md.getColumnType(c) == Types.VARCHAR ? Types.LONGVARCHAR : Types.LONGVARBINARY;
	}

	/**
	 * A row's count of values: an updatable set's rows start with the row status (ODBC's: 1 deleted,
	 * 2 updated, 4 inserted, 0 none of these).
	 */
	static void count(Server.Link l, Server.Stmt s, int cols) throws SQLException
	{
		ResultSet rs = s.rs;
		if (s.conc != ResultSet.CONCUR_UPDATABLE)
			l.writeInt(cols);
		else
		{
			l.writeInt(cols + 1);
			l.writeInt(rs.rowDeleted() ? 1 : rs.rowUpdated() ? 2 : rs.rowInserted() ? 4 : 0);
		}
	}

	/**
	 * The open result set of s; after its close (or with none) the request is refused.
	 */
	static ResultSet open(Server.Stmt s) throws SQLException
	{
		if (s.rs == null)
			throw new SQLException("Invalid cursor state", "24000");
		return s.rs;
	}

	/**
	 * A request of the cursor on s.
	 */
	static void request(Server.Link l, Server.Stmt s, int code) throws IOException, SQLException
	{
		ResultSet rs = s.rs;
		int n;

		switch (code)
		{
		case 0:         // drop the server stream; no reply
			s.stream = null;
			break;

		case 3:         // the server stream's next chunk: 200 more follows, 204 the last; int len, raw bytes
			byte[] b = s.stream.readNBytes(65536);
			l.reply(s.stream.available() > 0 ? 200 : 204, null);
			l.writeInt(b.length);
			l.rep.write(b, 0, b.length);
			break;

		case 0x36:      // updateRow: the records' columns of the current row
		case 0x37:      // deleteRow
		case 0x38:      // insertRow: a row of the records' values
			// The driver drops its records either way
			Object[][] recs = s.params.toArray(new Object[0][]);
			s.params.clear();
			rs = open(s);
			if (code == 0x38)
				rs.moveToInsertRow();
			for (Object[] p : recs)
			{
				int t = ((Integer)p[1]).intValue();
				boolean flag = t >= 0 ? (t & 0x4000) != 0 : (t & 0x4000) == 0;
				t = flag ? t ^ 0x4000 : t;
				Lob lob = p[2] == null ? null : Lob.get(l.se, t, (byte[])p[2]);       // a locator
				rs.updateObject(((Integer)p[0]).intValue(), p[2] == null ? null
					: lob != null ? lob.value() : Server.decode(t, flag, (byte[])p[2]));
			}
			if (code == 0x36)
				rs.updateRow();
			else if (code == 0x37)
				rs.deleteRow();
			else
			{
				rs.insertRow();
				rs.moveToCurrentRow();
			}
			l.reply(200, null);
			l.writeInt(1);
			break;

		case 0x41:      // anchor: move int k rows; no reply
			rs.relative(l.readInt());
			break;

		// A long value: int n, answered int -1 and the value; with -n its server stream, answered int 0
		// (int -1 and the value when it is NULL)
		case 0x42:
			n = l.readInt();
			Object o = rs.getObject(Math.abs(n));
			byte[] v = o == null ? null : l.value(o, rs.getMetaData().getColumnType(Math.abs(n)));
			l.reply(200, null);
			if (n > 0 || v == null)
			{
				l.writeInt(-1);
				l.writeArray(v);
			}
			else
			{
				s.stream = new ByteArrayInputStream(v);
				l.writeInt(0);
			}
			break;

		// Moves, answered with the row and its number from the front, or -1: absolute int k (from the end
		// when negative, 0 before the first, MIN_VALUE after the last), relative int k
		case 0x43:
		case 0x44:
			n = l.readInt();
			rs = open(s);
			if (code == 0x44)
				rs.relative(n);
			else if (n == Integer.MIN_VALUE)
				rs.afterLast();
			else
				rs.absolute(n);
			l.reply(200, null);
			if (rs.getRow() > 0)
			{
				row(l, s);
				l.writeInt(rs.getRow());
			}
			else
				l.writeInt(-1);
			break;
		}
	}

	/**
	 * The current row, as 69 sends each.
	 */
	static void row(Server.Link l, Server.Stmt s) throws IOException, SQLException
	{
		ResultSetMetaData md = s.rs.getMetaData();
		count(l, s, md.getColumnCount());
		for (int c = 1; c <= md.getColumnCount(); c++)
		{
			Object o = s.rs.getObject(c);
			if (o instanceof Blob || o instanceof Clob)
				o = l.se.locator(o);
			l.writeArray(o == null || deferred(l.se, md, c) ? null : l.value(o, md.getColumnType(c)));
		}
	}
}
