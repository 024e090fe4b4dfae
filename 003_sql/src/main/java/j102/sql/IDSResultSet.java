/*
 * Builds a forward-only result set from the column descriptions in a statement's reply, and leaves
 * the fetching of rows to an IDSRSCache thread started by the first next(). Each column keeps its
 * value as received in binary. getString decodes it once into szValue, and the numeric, date and
 * time getters parse that text. isNull follows the last getter called, for wasNull. Columns are
 * numbered from 1, as callers and findColumn use them.
 */
package j102.sql;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A forward-only result set. The reply that announces it holds, for each column, int fSqlType,
 * int ibScale, int cbColDef, int fNullable, string szColName and string szColType; IDSRSCache
 * then fetches the rows. Values come as text, binary ones as raw bytes that read as hex text.
 */
public class IDSResultSet
implements ResultSet
{
	protected static int defType;
	protected static int defConc;

	protected IDSStatement stmt;
	protected IDSColumn[] columns;
	protected int currentRow;

	private IDSRSCache cache;
	/**
	 * Set by getString, getBytes, the stream getters and getObject, each from whether the column's
	 * binary is null.
	 */
	private boolean isNull;

	protected IDSResultSet(IDSStatement st)
	throws SQLException
	{
		stmt = st;
		int n = st.getColumnCount();
		// One extra slot, so columns[i] is column i for i from 1 to n, and slot 0 stays null.
		columns = new IDSColumn[n + 1];
		try {
			for (int i = 1; i <= n; i++) {
				IDSColumn c = columns[i] = new IDSColumn();
				// The four ints and two strings are read in the reply's order; fSqlType, ibScale
				// and fNullable are narrowed to short to fit IDSColumn.
				c.fSqlType = (short) st.readInt();
				c.ibScale = (short) st.readInt();
				c.cbColDef = st.readInt();
				c.fNullable = (short) st.readInt();
				c.szColName = st.readString();
				c.szColType = st.readString();
			}
		} catch (IOException e) {
			st.onException(e);
		}
		// IDSRSCache needs at least one row slot.
		if (st.getCacheSize() < 1) st.setCacheSize(1);
	}

	protected static String hexString(byte[] b)
	{
		if (b == null) return null;
		// Two hex digits per byte, high half first. The & 15 after the shift drops the sign bits
		// of a negative byte: 0xAB is -85, -85 >> 4 is -6, and -6 & 15 is 10, giving A; then -85 &
		// 15 is 11, giving B. So {1, 0xAB} becomes "01AB".
		StringBuffer s = new StringBuffer(b.length << 1);
		for (int i = 0; i < b.length; i++) {
			s.append(HEX.charAt((b[i] >> 4) & 15)).append(HEX.charAt(b[i] & 15));
		}
		return s.toString();
	}

	private static boolean isBinary(IDSColumn c)
	{
		return c.fSqlType == Types.BINARY || c.fSqlType == Types.VARBINARY
			|| c.fSqlType == Types.LONGVARBINARY;
	}

	public boolean next()
	throws SQLException
	{
		// The first call starts the thread that fetches the rows.
		if (cache == null) {
			cache = new IDSRSCache(this);
			// A daemon thread does not keep the JVM running when the result set is neither read to
			// its end nor closed.
			cache.setDaemon(true);
			cache.start();
		}
		return cache.next(this);
	}

	public void close()
	throws SQLException
	{
		if (cache != null) cache.close();
		try {
			// The request and its verify run as one pair under the statement's lock, so no other
			// exchange on the same statement can come between them.
			synchronized (stmt.lock) {
				stmt.request(25);
				stmt.verify(0);
			}
		} catch (IOException e) {
			stmt.onException(e);
		}
	}

	public boolean wasNull()
	throws SQLException
	{
		return isNull;
	}

	public String getString(int column)
	throws SQLException
	{
		IDSColumn c = columns[column];
		byte[] b = c.binary;
		isNull = (b == null);
		// Decoding happens only on the first call for a value; later calls return the cached
		// szValue.
		if (c.szValue == null && b != null) {
			if (isBinary(c)) {
				c.szValue = hexString(b);
			} else {
				// Decoded as IDSSocket.readString decodes.
				try {
					if (stmt.encoder != null && b.length > 0) c.szValue = new String(b, stmt.encoder);
				} catch (IOException e) {
					stmt.onException(e);
				}
				// A null or empty decode falls back to IDSSocket.newString, which also covers an
				// empty byte array and the case with no encoder.
				if (c.szValue == null || c.szValue.length() == 0) c.szValue = IDSSocket.newString(b);
			}
		}
		return c.szValue;
	}

	public boolean getBoolean(int column)
	throws SQLException
	{
		return getLong(column) != 0;
	}

	public byte getByte(int column)
	throws SQLException
	{
		return (byte) getLong(column);
	}

	public short getShort(int column)
	throws SQLException
	{
		return (short) getLong(column);
	}

	public int getInt(int column)
	throws SQLException
	{
		return (int) getLong(column);
	}

	public long getLong(int column)
	throws SQLException
	{
		String s = getString(column);
		// NULL and empty text both read as 0; wasNull tells them apart.
		if (s == null || s.length() == 0) return 0;
		// Decimal text is truncated toward zero, as in IDSCallable.
		if (s.indexOf('.') >= 0) return Double.valueOf(s).longValue();
		return Long.parseLong(s);
	}

	public float getFloat(int column)
	throws SQLException
	{
		return (float) getDouble(column);
	}

	public double getDouble(int column)
	throws SQLException
	{
		String s = getString(column);
		return (s == null) ? 0 : Double.valueOf(s).doubleValue();
	}

	public BigDecimal getBigDecimal(int column, int scale)
	throws SQLException
	{
		String s = getString(column);
		if (s == null) return null;
		// A negative scale keeps the scale of the text as sent, which is what getObject asks for
		// with -1; otherwise the value is rescaled using the statement's roundMode.
		if (scale < 0) return new BigDecimal(s);
		return new BigDecimal(s).setScale(scale, stmt.roundMode);
	}

	public byte[] getBytes(int column)
	throws SQLException
	{
		// The column's own array is returned, not a copy.
		byte[] b = columns[column].binary;
		isNull = (b == null);
		return b;
	}

	public Date getDate(int column)
	throws SQLException
	{
		String s = getString(column);
		return (s == null) ? null : Date.valueOf(s);
	}

	public Time getTime(int column)
	throws SQLException
	{
		String s = getString(column);
		return (s == null) ? null : Time.valueOf(s);
	}

	public Timestamp getTimestamp(int column)
	throws SQLException
	{
		String s = getString(column);
		return (s == null) ? null : Timestamp.valueOf(s);
	}

	public InputStream getAsciiStream(int column)
	throws SQLException
	{
		return stream(column, 1);
	}

	public InputStream getUnicodeStream(int column)
	throws SQLException
	{
		return stream(column, 2);
	}

	public InputStream getBinaryStream(int column)
	throws SQLException
	{
		return stream(column, 0);
	}

	// The value is all here, so the stream has no statement to ask for more. Text of a binary
	// column streams as hex, as getString gives it.
	private InputStream stream(int column, int type)
	{
		IDSColumn c = columns[column];
		isNull = (c.binary == null);
		if (isNull) return null;
		// getAsciiStream passes 1, getUnicodeStream 2 and getBinaryStream 0; bit 4 is added only
		// for text read from a binary column.
		if (type != 0 && isBinary(c)) type |= 4;
		return new IDSStream(null, c.binary, 0, type);
	}

	public String getString(String name)
	throws SQLException
	{
		// The by-name getters resolve through findColumn, so they share its case-insensitive,
		// first-match lookup.
		return getString(findColumn(name));
	}

	public boolean getBoolean(String name)
	throws SQLException
	{
		return getBoolean(findColumn(name));
	}

	public byte getByte(String name)
	throws SQLException
	{
		return getByte(findColumn(name));
	}

	public short getShort(String name)
	throws SQLException
	{
		return getShort(findColumn(name));
	}

	public int getInt(String name)
	throws SQLException
	{
		return getInt(findColumn(name));
	}

	public long getLong(String name)
	throws SQLException
	{
		return getLong(findColumn(name));
	}

	public float getFloat(String name)
	throws SQLException
	{
		return getFloat(findColumn(name));
	}

	public double getDouble(String name)
	throws SQLException
	{
		return getDouble(findColumn(name));
	}

	public BigDecimal getBigDecimal(String name, int scale)
	throws SQLException
	{
		return getBigDecimal(findColumn(name), scale);
	}

	public byte[] getBytes(String name)
	throws SQLException
	{
		return getBytes(findColumn(name));
	}

	public Date getDate(String name)
	throws SQLException
	{
		return getDate(findColumn(name));
	}

	public Time getTime(String name)
	throws SQLException
	{
		return getTime(findColumn(name));
	}

	public Timestamp getTimestamp(String name)
	throws SQLException
	{
		return getTimestamp(findColumn(name));
	}

	public InputStream getAsciiStream(String name)
	throws SQLException
	{
		return getAsciiStream(findColumn(name));
	}

	public InputStream getUnicodeStream(String name)
	throws SQLException
	{
		return getUnicodeStream(findColumn(name));
	}

	public InputStream getBinaryStream(String name)
	throws SQLException
	{
		return getBinaryStream(findColumn(name));
	}

	public SQLWarning getWarnings()
	throws SQLException
	{
		return stmt.getError();
	}

	public void clearWarnings()
	throws SQLException
	{
		// Calls the same getError whose result getWarnings returns, and drops that result.
		stmt.getError();
	}

	public String getCursorName()
	throws SQLException
	{
		return stmt.cursorName;
	}

	public ResultSetMetaData getMetaData()
	throws SQLException
	{
		// A new metadata object is made on each call.
		return new IDSRSMetaData(this);
	}

	public Object getObject(int column)
	throws SQLException
	{
		// A NULL returns before the switch, so no type-specific parser sees a null value.
		if (columns[column].binary == null) {
			isNull = true;
			return null;
		}
		switch (columns[column].fSqlType) {
		case Types.BIT:
			return new Boolean(getBoolean(column));
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			// TINYINT and SMALLINT are widened to Integer as well.
			return new Integer(getInt(column));
		case Types.BIGINT:
			return new Long(getLong(column));
		case Types.REAL:
			return new Float(getFloat(column));
		case Types.FLOAT:
		case Types.DOUBLE:
			return new Double(getDouble(column));
		case Types.DECIMAL:
		case Types.NUMERIC:
			return getBigDecimal(column, -1);
		case Types.DATE:
			return getDate(column);
		case Types.TIME:
			return getTime(column);
		case Types.TIMESTAMP:
			return getTimestamp(column);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return getBytes(column);
		default:
			// Types not listed, such as CHAR and VARCHAR, come back as their text.
			return getString(column);
		}
	}

	public Object getObject(String name)
	throws SQLException
	{
		return getObject(findColumn(name));
	}

	public int findColumn(String name)
	throws SQLException
	{
		// A linear search from slot 1 that ignores case. With duplicate names the lowest index
		// wins, and an unknown name throws SQLException.
		for (int i = 1; i < columns.length; i++) {
			if (name.equalsIgnoreCase(columns[i].szColName)) return i;
		}
		throw new SQLException("Column not found: " + name);
	}

	private static final String HEX = "0123456789ABCDEF";
}
