/*
 * Implements stored-procedure calls on top of the prepared statement. registerOutParameter keeps
 * each OUT parameter's SQL type in outType and sends the registration to the server. After the
 * call runs, every getter asks the server for one parameter's raw bytes through getBytes, which
 * also records typeInfo and isNull. The getter then decodes those bytes by the registered type:
 * big-endian integers, IEEE bits for floating types, hex for binary, and text otherwise. Date and
 * time getters first cut the fetched text to its date or time part, and executeBatch is refused
 * once any OUT parameter has been registered.
 */
package java2.sql;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Callable statement whose OUT values are fetched from the server one parameter at a time, each
 * decoded by the SQL type registered for that parameter.
 */
public class IDSCallable extends IDSPrepared implements CallableStatement {

	/**
	 * Set by every fetch in getBytes, so wasNull and getObject see only the latest parameter read.
	 */
	protected boolean isNull;
	/**
	 * The int the server sends ahead of each OUT value; its 0x200 bit selects decoder-based text,
	 * and it is handed to IDSLob for LOB values.
	 */
	protected int typeInfo;
	/**
	 * The char at n-1 holds parameter n's registered type, cut to 16 bits; parameters never
	 * registered read as 0.
	 */
	protected StringBuffer outType = new StringBuffer(8);

	protected IDSCallable(String sql, IDSConnection conn, int type, int conc)
								throws SQLException {
		// Every callable statement sets the 0x800 bit on the concurrency it passes on.
		super(sql, conn, type, conc|0x800);
	}

	/**
	 * Gives the text form for the numeric getters when the type has no binary case there; the text
	 * is trimmed so that padded CHAR text such as " 42 " still parses.
	 */
	protected String newString(byte[] data, int type) throws SQLException {
		switch ( type ) {
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.LONGVARCHAR:
				// the text decoded as getString does it, trimmed
				try {
					return (bom >= 0 || (typeInfo&0x200) != 0
						? getString(data, decoder) : new String(data)).trim();
				} catch ( IOException e ) {
					onException(e);
				}
		}
		return newString(data).trim();
	}

	/**
	 * n may not exceed the highest registered parameter number, or charAt throws.
	 */
	protected int getParamType(int n) {
		// One char per parameter at n-1; the short cast restores negative codes such as BIT (-7).
		return (short )outType.charAt(n-1);
	}

	/**
	 * A time-only value "hh:mm:ss" gives k = -1 and a date-only value gives k = -4, so both are
	 * returned unchanged for valueOf to parse.
	 */
	protected String getDateTime(int n, boolean date) throws SQLException {
		String s = getString(n);
		if ( s != null ) {
			// "yyyy-mm-dd hh:mm:ss" has its first ':' at 13, so the date is [0,10) and the time
			// [11,19); shorter text is returned whole.
			int k = s.indexOf(':') - 3;
			// k >= 8 asks for a date before the time, and k+9 <= length asks for a full hh:mm:ss
			// after the blank.
			if ( k >= 8 && k+9 <= s.length() )
				return date ? s.substring(0, k) : s.substring(k+1, k+9);
		}
		return s;
	}

	public void registerOutParameter(int n, int type) throws SQLException {
		registerOutParameter(n, type, -1);
	}

	public void registerOutParameter(int n, int type, int scale) throws SQLException {
		// values above 0xFFFF carry the parameter number in the upper 16 bits
		int k = n;
		// For n = 0x30002 this gives k = 3, so the type lands at index 2.
		if ( k > 0xFFFF ) k >>= 16;
		// Growing the buffer pads with char 0, so any gaps below k read as type 0, which no getter
		// case matches.
		if ( outType.length() < k ) outType.setLength(k);
		outType.setCharAt(k-1, (char )type);
		// The local record comes first; regCommon gets the unshifted n with Integer.MIN_VALUE as
		// the value, and the type and scale follow as two ints.
		regCommon(n, Integer.MIN_VALUE);
		regInt(type);
		regInt(scale);
	}

	public boolean wasNull() throws SQLException {
		return isNull;
	}

	/**
	 * Each call is a server round trip through getBytes. A null array gives null and sets wasNull,
	 * and binary types print as upper-case hex with two digits per byte.
	 */
	public String getString(int n) throws SQLException {
		byte[] data = getBytes(n);
		if ( data == null ) return null;
		switch ( getParamType(n) ) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIT:
				return Integer.toString(IDSResultSet.getInt(data));
			case Types.BIGINT:
				return Long.toString(IDSResultSet.getLong(data));
			case Types.DOUBLE:
			case Types.FLOAT:
				return Double.toString(Double.longBitsToDouble(IDSResultSet.getLong(data)));
			case Types.REAL:
				return Float.toString(Float.intBitsToFloat(IDSResultSet.getInt(data)));
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return IDSResultSet.hexString(data);
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				// Text goes through the connection decoder when bom is non-negative or the last
				// typeInfo flags Unicode (0x200); otherwise the platform charset is used.
				try {
					return bom >= 0 || (typeInfo&0x200) != 0
						? getString(data, decoder) : new String(data);
				} catch ( IOException e ) {
					onException(e);
				}
		}
		// Unlisted types, for example NUMERIC or DATE, come back untrimmed from the inherited
		// newString.
		return newString(data);
	}

	/**
	 * A null value reads as 0 and so gives false; any non-zero number, or text such as "2", gives
	 * true.
	 */
	public boolean getBoolean(int n) throws SQLException {
		return getInt(n) != 0;
	}

	/**
	 * The cast keeps the low byte, so 300 becomes 44.
	 */
	public byte getByte(int n) throws SQLException {
		return (byte )getInt(n);
	}

	public short getShort(int n) throws SQLException {
		return (short )getInt(n);
	}

	public int getInt(int n) throws SQLException {
		// Integer.MIN_VALUE returns the typeInfo of the last fetch without asking the server.
		if ( n == Integer.MIN_VALUE ) return typeInfo;
		byte[] data = getBytes(n);
		// A null value and an empty array both read as 0; wasNull is true only for null.
		if ( data == null || data.length == 0 ) return 0;
		int type;
		switch ( type = getParamType(n) ) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIT:
			case Types.BIGINT:
				// BIGINT keeps only its low 32 bits here.
				return IDSResultSet.getInt(data);
			case Types.DOUBLE:
			case Types.FLOAT:
				// The cast drops the fraction and clamps to the int range.
				return (int )Double.longBitsToDouble(IDSResultSet.getLong(data));
			case Types.REAL:
				return (int )Float.intBitsToFloat(IDSResultSet.getInt(data));
		}
		String s = newString(data, type);
		// Text with a '.' is truncated toward zero: "12.9" gives 12.
		return s.indexOf('.') >= 0 ? (int )Double.valueOf(s).doubleValue() : Integer.parseInt(s);
	}

	public long getLong(int n) throws SQLException {
		byte[] data = getBytes(n);
		if ( data == null || data.length == 0 ) return 0;
		int type;
		switch ( type = getParamType(n) ) {
			case Types.DOUBLE:
			case Types.FLOAT:
				return (long )Double.longBitsToDouble(IDSResultSet.getLong(data));
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIT:
			case Types.BIGINT:
				return IDSResultSet.getLong(data);
			case Types.REAL:
				return (long )Float.intBitsToFloat(IDSResultSet.getInt(data));
		}
		String s = newString(data, type);
		return s.indexOf('.') >= 0 ? (long )Double.valueOf(s).doubleValue() : Long.parseLong(s);
	}

	public float getFloat(int n) throws SQLException {
		byte[] data = getBytes(n);
		if ( data == null || data.length == 0 ) return 0;
		int type;
		switch ( type = getParamType(n) ) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIT:
			case Types.BIGINT:
				// Integer types are read as long, so a BIGINT keeps its full value before widening
				// to float.
				return IDSResultSet.getLong(data);
			case Types.DOUBLE:
			case Types.FLOAT:
				return (float )Double.longBitsToDouble(IDSResultSet.getLong(data));
			case Types.REAL:
				return Float.intBitsToFloat(IDSResultSet.getInt(data));
		}
		// Text goes through Float parsing, which throws NumberFormatException when it is not a
		// number.
		return new Float(newString(data, type)).floatValue();
	}

	public double getDouble(int n) throws SQLException {
		byte[] data = getBytes(n);
		if ( data == null || data.length == 0 ) return 0;
		int type;
		switch ( type = getParamType(n) ) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIT:
			case Types.BIGINT:
				return IDSResultSet.getLong(data);
			case Types.DOUBLE:
			case Types.FLOAT:
				return Double.longBitsToDouble(IDSResultSet.getLong(data));
			case Types.REAL:
				return Float.intBitsToFloat(IDSResultSet.getInt(data));
		}
		return Double.valueOf(newString(data, type)).doubleValue();
	}

	public BigDecimal getBigDecimal(int n, int scale) throws SQLException {
		String s = getString(n);
		if ( s == null ) return null;
		// A negative scale keeps the scale of the text; otherwise it is rounded by roundMode.
		return scale < 0 ? new BigDecimal(s) : new BigDecimal(s).setScale(scale, roundMode);
	}

	public BigDecimal getBigDecimal(int n) throws SQLException {
		return getBigDecimal(n, -1);
	}

	/**
	 * Sends INFO|OUT with the parameter number, checks the reply with verify(200), then reads
	 * typeInfo and the value array. Reading the same parameter twice asks the server twice.
	 */
	public byte[] getBytes(int n) throws SQLException {
		byte[] data = null;
		try {
			// Holding the lock keeps this request and its reply from interleaving with another
			// exchange that uses the same lock.
			synchronized ( lock ) {
				request(INFO | OUT);
				sendInt(n);
				verify(200);
				typeInfo = readInt();
				data = readArray();
				// isNull tells of the most recent fetch only.
				isNull = data == null;
			}
		} catch ( IOException e ) {
			onException(e);
		}
		return data;
	}

	/**
	 * Date.valueOf needs date text only, which getDateTime cuts out of a timestamp's text.
	 */
	public Date getDate(int n) throws SQLException {
		String s = getDateTime(n, true);
		return s == null ? null : Date.valueOf(s);
	}

	public Time getTime(int n) throws SQLException {
		String s = getDateTime(n, false);
		return s == null ? null : Time.valueOf(s);
	}

	public Timestamp getTimestamp(int n) throws SQLException {
		String s = getString(n);
		return s == null ? null : Timestamp.valueOf(s);
	}

	public Object getObject(int n) throws SQLException {
		Object o;
		// Only the wrapper branches check wasNull; the object getters return null themselves.
		switch ( getParamType(n) ) {
			case Types.NUMERIC:
			case Types.DECIMAL:
				return getBigDecimal(n, -1);
			case Types.DOUBLE:
			case Types.FLOAT:
				o = new Double(getDouble(n));
				break;
			case Types.REAL:
				o = new Float(getFloat(n));
				break;
			case Types.BIGINT:
				o = new Long(getLong(n));
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				o = new Integer(getInt(n));
				break;
			case Types.BIT:
				o = new Boolean(getBoolean(n));
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return getBytes(n);
			case Types.DATE:
				return getDate(n);
			case Types.TIME:
				return getTime(n);
			case Types.TIMESTAMP:
				return getTimestamp(n);
			case Types.CLOB:
				return getClob(n);
			case Types.BLOB:
				return getBlob(n);
			case Types.ARRAY:
				return getArray(n);
			case Types.REF:
				return getRef(n);
			default:
				return getString(n);
		}
		return wasNull() ? null : o;
	}

	/**
	 * Type maps, REF and ARRAY values, and registration by type name are all refused through
	 * noSupport.
	 */
	public Object getObject(int n, Map map) throws SQLException {
		throw noSupport(0);
	}

	public Ref getRef(int n) throws SQLException {
		throw noSupport(2);
	}

	/**
	 * The fetched bytes are the locator; the typeInfo read in the same fetch goes with them to
	 * IDSLob.
	 */
	public Blob getBlob(int n) throws SQLException {
		byte[] data = getBytes(n);
		return data == null ? null : new IDSLob(this, data, BLOB, typeInfo);
	}

	public Clob getClob(int n) throws SQLException {
		byte[] data = getBytes(n);
		return data == null ? null : new IDSLob(this, data, CLOB, typeInfo);
	}

	public Array getArray(int n) throws SQLException {
		throw noSupport(1);
	}

	public Date getDate(int n, Calendar u) throws SQLException {
		String s = getDateTime(n, true);
		// The last argument to convert is 0 for a date, 1 for a time and 2 for a timestamp, the
		// same codes IDSResultSet uses.
		return s == null ? null : new Date(convert(s, u, 0));
	}

	public Time getTime(int n, Calendar u) throws SQLException {
		String s = getDateTime(n, false);
		return s == null ? null : new Time(convert(s, u, 1));
	}

	public Timestamp getTimestamp(int n, Calendar u) throws SQLException {
		String s = getString(n);
		return s == null ? null : new Timestamp(convert(s, u, 2));
	}

	public void registerOutParameter(int n, int type, String typeName) throws SQLException {
		throw noSupport(2);
	}

	public int[] executeBatch() throws SQLException {
		// A batch is refused once any OUT parameter is registered; pending entries are dropped.
		if ( outType.length() > 0 ) {
			clearBatch();
			throw new BatchUpdateException("OUT parameters not allowed", new int[0]);
		}
		return super.executeBatch();
	}
}
