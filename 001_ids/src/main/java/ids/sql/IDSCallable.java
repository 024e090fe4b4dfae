/*
 * Serves stored-procedure output parameters on top of the prepared-statement base.
 * registerOutParameter stores each parameter's JDBC type code in outType and sends the
 * registration to the server. After execution, each typed getter calls getBytes, which makes one
 * round trip that reads a type-info int and the raw value bytes and updates typeInfo and isNull.
 * The getter then decodes those bytes according to the registered type. Name-based overloads turn
 * a name into an index: getters use getIndex, while registration and setters use findParam. A
 * parameter must be registered before it is read, because getParamType calls charAt on outType and
 * throws for an index past its length.
 */
package ids.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class IDSCallable extends IDSPrepared implements CallableStatement {

  /**
   * Set by every successful getBytes call, so wasNull reports only the most recent fetch; for
   * getObject on numeric types, that fetch is the one made inside the typed getter.
   */
  protected boolean isNull;
  /**
   * Read ahead of each value in getBytes. When bit 0x0200 is set, character conversions decode
   * through decoder. It is also handed to IDSLob and returned by getInt(Integer.MIN_VALUE).
   */
  protected int typeInfo;
  /**
   * Holds one char per parameter, at position n-1, with the registered type code cut to 16 bits.
   * Positions that setLength adds but that are never registered hold '\0', which reads back as 0
   * and falls through to the default conversions.
   */
  protected StringBuffer outType = new StringBuffer(8);

  protected IDSCallable (String sql, IDSConnection con,
      int type, int concurrency) throws SQLException {
    // ORs 0x800 into the caller's concurrency and keeps all the caller's other bits.
    super(sql, con, type, concurrency | 0x800);
  }

  /**
   * Used by the numeric getters' text fallback. Character types are decoded through decoder when
   * bom >= 0 or typeInfo bit 0x0200 is set, and with the platform charset otherwise; every result
   * is trimmed, so padded text such as " 42 " still parses. If onException returns, control falls
   * through to the generic conversion.
   */
  protected String newString (byte[] data, int type)
      throws SQLException {
    switch (type) {
    case Types.VARCHAR:
    case Types.CHAR:
    case Types.LONGVARCHAR:
      try {
        String val = (bom >= 0 || (typeInfo & 0x0200) != 0) ?
            getString(data, decoder) : new String(data);
        return val.trim();
      }
      catch (IOException e) {
        onException(e);
      }
    }
    return newString(data).trim();
  }

  /**
   * The cast to short turns stored chars back into the negative Types constants, e.g. Types.BIT
   * (-7) is stored as 0xFFF9 and returns as -7.
   */
  protected int getParamType (int n) {
    return (short) outType.charAt(n - 1);
  }

  /**
   * Splits a date-time text on its first colon. For "YYYY-MM-DD hh:mm:ss.fff" the colon is at
   * index 13, so k=10; the date part is substring(0,10) and the time part is substring(11,19),
   * "hh:mm:ss". Text with fewer than 8 characters before the separator, or too short to hold
   * hh:mm:ss, is returned unchanged; text with no colon gives k=-4 and is also returned unchanged.
   */
  protected String getDateTime (int n, boolean date) throws SQLException {
    String val = getString(n);
    if (val != null) {
      int k = val.indexOf(':') - 3;
      if (k >= 8 && k + 9 <= val.length()) {
        return date ? val.substring(0, k) : val.substring(k + 1, k + 9);
      }
    }
    return val;
  }

  public void registerOutParameter (int n, int type) throws
      SQLException {
    // Sends -1 as the scale when the caller gives none.
    registerOutParameter(n, type, -1);
  }

  public void registerOutParameter (int n, int type, int scale) throws
      SQLException {
    // values above 0xFFFF carry the parameter number in the upper 16 bits
    int k = n;
    // Example: n = 0x30000 gives k = 3, so the type goes to position 2, while regCommon still
    // receives the full n. A k of 0 or less makes setCharAt throw.
    if (k > 0xFFFF) {
      k >>= 16;
    }
    // Grows the buffer, padding it with '\0', so that position k-1 exists.
    if (outType.length() < k) {
      outType.setLength(k);
    }
    outType.setCharAt(k - 1, (char) type);
    // The local type record is written first; the original n with Integer.MIN_VALUE, then the
    // type, then the scale, are sent in that order.
    regCommon(n, Integer.MIN_VALUE);
    regInt(type);
    regInt(scale);
  }

  public boolean wasNull () throws SQLException {
    return isNull;
  }

  /*
   each converter gets byte[] and converts internally to some type
   */

  public String getString (int n) throws SQLException {
    // Returns null for a null value. Numeric types are rendered from their binary form, binary
    // types as hex, and character types are decoded but not trimmed. Every other type, including
    // DATE, TIME and TIMESTAMP, goes through newString(data), which getDateTime and getTimestamp
    // rely on.
    byte[] data = getBytes(n);
    if (data == null) {
      return null;
    }
    switch (getParamType(n)) {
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
      try {
        return (bom >= 0 || (typeInfo & 0x0200) != 0) ?
            getString(data, decoder) : new String(data);
      }
      catch (IOException e) {
        onException(e);
      }
    }
    return newString(data);
  }

  public boolean getBoolean (int n) throws SQLException {
    return getInt(n) != 0;
  }

  public byte getByte (int n) throws SQLException {
    return (byte) getInt(n);
  }

  public short getShort (int n) throws SQLException {
    return (short) getInt(n);
  }

  public int getInt (int n) throws SQLException {
    if (n == Integer.MIN_VALUE) {
      return typeInfo; // hack, returns the type info of the last fetch
    }
    byte[] data = getBytes(n);
    // Null and empty values both give 0, so callers must check wasNull to tell them apart.
    if (data == null || data.length == 0) {
      return 0;
    }
    int type;
    String val;
    switch (type = getParamType(n)) {
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.BIT:
    case Types.BIGINT:
      return IDSResultSet.getInt(data);
    case Types.DOUBLE:
    case Types.FLOAT:
      return (int) Double.longBitsToDouble(IDSResultSet.getLong(data));
    case Types.REAL:
      return (int) Float.intBitsToFloat(IDSResultSet.getInt(data));
    }
    // For the text path, a value with a decimal point is parsed as a double and truncated toward
    // zero, e.g. "12.9" gives 12 and "-3.7" gives -3. Other text goes to parseInt, which throws
    // NumberFormatException for non-numeric text.
    val = newString(data, type);
    return (val.indexOf('.') >= 0) ? (int) Double.valueOf(val).doubleValue() :
        Integer.parseInt(val);
  }

  public long getLong (int n) throws SQLException {
    byte[] data = getBytes(n);
    if (data == null || data.length == 0) {
      return 0;
    }
    int type;
    String val;
    switch (type = getParamType(n)) {
    case Types.DOUBLE:
    case Types.FLOAT:
      return (long) Double.longBitsToDouble(IDSResultSet.getLong(data));
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.BIT:
      return IDSResultSet.getLong(data);
    case Types.BIGINT:
      return IDSResultSet.getLong(data);
    case Types.REAL:
      return (long) Float.intBitsToFloat(IDSResultSet.getInt(data));
    }
    val = newString(data, type);
    // Same text rule as getInt: "7.5" gives 7, and text without a point goes to Long.parseLong.
    return val.indexOf('.') >= 0 ? (long) Double.valueOf(val).doubleValue() :
        Long.parseLong(val);
  }

  public float getFloat (int n) throws SQLException {
    byte[] data = getBytes(n);
    if (data == null || data.length == 0) {
      return 0;
    }
    int type;
    switch (type = getParamType(n)) {
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.BIT:
      return IDSResultSet.getInt(data);
    case Types.BIGINT:
      return IDSResultSet.getLong(data);
    case Types.DOUBLE:
    case Types.FLOAT:
      return (float) Double.longBitsToDouble(IDSResultSet.getLong(data));
    case Types.REAL:
      return Float.intBitsToFloat(IDSResultSet.getInt(data));
    }
    // Text fallback: the trimmed text must parse as a float, or NumberFormatException is thrown.
    return new Float(newString(data, type)).floatValue();
  }

  public double getDouble (int n) throws SQLException {
    byte[] data = getBytes(n);
    if (data == null || data.length == 0) {
      return 0;
    }
    int type;
    switch (type = getParamType(n)) {
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.BIT:
      return IDSResultSet.getInt(data);
    case Types.BIGINT:
      return IDSResultSet.getLong(data);
    case Types.DOUBLE:
    case Types.FLOAT:
      return Double.longBitsToDouble(IDSResultSet.getLong(data));
    case Types.REAL:
      return Float.intBitsToFloat(IDSResultSet.getInt(data));
    }
    // Text fallback: trimmed text is parsed with Double.valueOf and throws NumberFormatException
    // when it is not numeric.
    return Double.valueOf(newString(data, type)).doubleValue();
  }

  /**
   * Works from the getString text, so the binary numeric types pass through their decimal
   * rendering first. A negative scale keeps the scale the text carries; otherwise the value is
   * rescaled with the inherited roundMode.
   */
  public BigDecimal getBigDecimal (int n, int scale)
      throws SQLException {
    String val = getString(n);
    if (val == null) {
      return null;
    }
    if (scale < 0) {
      return new BigDecimal(val);
    }
    else {
      return new BigDecimal(val).setScale(scale, roundMode);
    }
  }

  public BigDecimal getBigDecimal (int n) throws SQLException {
    return getBigDecimal(n, -1);
  }

  /**
   * Each call makes a new round trip. The request, the verify of status 200, and the reads of
   * typeInfo and then the array run under lock so that other threads' traffic on the connection
   * cannot interleave. If onException returns after an IOException, null is returned.
   */
  public byte[] getBytes (int n) throws SQLException {
    byte[] data = null;
    try {
      synchronized (lock) {
        request(17);
        sendInt(n);
        verify(200);

        typeInfo = readInt();
        data = readArray();
        isNull = data == null;
      }
    }
    catch (IOException e) {
      onException(e);
    }
    return data;
  }

  /**
   * Date.valueOf accepts only yyyy-[m]m-[d]d and otherwise throws IllegalArgumentException.
   */
  public Date getDate (int n) throws SQLException {
    String val = getDateTime(n, true);
    if (val == null) {
      return null;
    }
    return Date.valueOf(val);
  }

  public Time getTime (int n) throws SQLException {
    String val = getDateTime(n, false);
    if (val == null) {
      return null;
    }
    return Time.valueOf(val);
  }

  /**
   * The full text is used and must match yyyy-[m]m-[d]d hh:mm:ss[.f...] for Timestamp.valueOf.
   */
  public Timestamp getTimestamp (int n) throws SQLException {
    String val = getString(n);
    if (val == null) {
      return null;
    }
    return Timestamp.valueOf(val);
  }

  /**
   * Each branch triggers exactly one fetch. The primitive getters return 0 for a null value, so
   * their boxed results are replaced with null when wasNull is set afterward. Branches that return
   * reference types pass null through directly, and unregistered or unlisted types fall back to
   * getString.
   */
  public Object getObject (int n) throws SQLException {
    Object val;
    switch (getParamType(n)) {
    case Types.NUMERIC:
    case Types.DECIMAL:
      return getBigDecimal(n, -1);
    case Types.DOUBLE:
    case Types.FLOAT:
      val = new Double(getDouble(n));
      break;
    case Types.REAL:
      val = new Float(getFloat(n));
      break;
    case Types.BIGINT:
      val = new Long(getLong(n));
      break;
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
      val = new Integer(getInt(n));
      break;
    case Types.BIT:
      val = new Boolean(getBoolean(n));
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
    return wasNull() ? null : val;
  }

  public Object getObject (int n, java.util.Map map) throws
      SQLException {
    throw noSupport(0);
  }

  public Ref getRef (int n) throws SQLException {
    throw noSupport(2);
  }

  /**
   * The typeInfo passed to IDSLob comes from the same fetch, because getBytes has just set it.
   */
  public Blob getBlob (int n) throws SQLException {
    byte[] data = getBytes(n);
    return data == null ? null :
        new IDSLob(this, data, BLOB, typeInfo);
  }

  public Clob getClob (int n) throws SQLException {
    byte[] data = getBytes(n);
    return data == null ? null :
        new IDSLob(this, data, CLOB, typeInfo);
  }

  public Array getArray (int n) throws SQLException {
    throw noSupport(1);
  }

  public Date getDate (int n, Calendar cal) throws SQLException {
    String val = getDateTime(n, true);
    if (val == null) {
      return null;
    }
    // convert gets a kind selector as its third argument: 0 here, 1 for times and 2 for
    // timestamps.
    return new Date(convert(val, cal, 0));
  }

  public Time getTime (int n, Calendar cal) throws SQLException {
    String val = getDateTime(n, false);
    if (val == null) {
      return null;
    }
    return new Time(convert(val, cal, 1));
  }

  public Timestamp getTimestamp (int n, Calendar cal) throws
      SQLException {
    String val = getString(n);
    if (val == null) {
      return null;
    }
    return new Timestamp(convert(val, cal, 2));
  }

  public void registerOutParameter (int paramIndex, int sqlType,
      String typeName) throws SQLException {
    throw noSupport(2);
  }

  /**
   * A batch cannot carry output parameters. Nothing in this class shrinks outType, so after any
   * registration this statement's batches are always cleared and rejected with an empty
   * update-count array.
   */
  public int[] executeBatch () throws SQLException {
    if (outType.length() > 0) {
      clearBatch();
      throw new BatchUpdateException("OUT parameters not allowed",
          new int[0]);
    }
    return super.executeBatch();
  }

  /*
   * Out parameters and getters by parameter name.
   */

  public void registerOutParameter (String parameterName, int type) throws
      SQLException {
    registerOutParameter(parameterName, type, -1);
  }

  public void registerOutParameter (String parameterName, int type,
      int scale) throws SQLException {
    // Registration resolves the name with findParam, and the getters below resolve it with
    // getIndex.
    registerOutParameter(findParam(parameterName), type, scale);
  }

  public void registerOutParameter (String parameterName, int type,
      String typeName) throws SQLException {
    registerOutParameter(findParam(parameterName), type, typeName);
  }

  public java.net.URL getURL (int parameterIndex) throws
      SQLException {
    throw noSupport(0);
  }

  public java.lang.String getString (java.lang.String parameterName) throws
      SQLException {
    return getString(getIndex(parameterName));
  }

  public boolean getBoolean (java.lang.String parameterName) throws
      SQLException {
    return getBoolean(getIndex(parameterName));
  }

  public byte getByte (java.lang.String parameterName) throws
      SQLException {
    return getByte(getIndex(parameterName));
  }

  public short getShort (java.lang.String parameterName) throws
      SQLException {
    return getShort(getIndex(parameterName));
  }

  public int getInt (java.lang.String parameterName) throws
      SQLException {
    return getInt(getIndex(parameterName));
  }

  public long getLong (java.lang.String parameterName) throws
      SQLException {
    return getLong(getIndex(parameterName));
  }

  public float getFloat (java.lang.String parameterName) throws
      SQLException {
    return getFloat(getIndex(parameterName));
  }

  public double getDouble (java.lang.String parameterName) throws
      SQLException {
    return getDouble(getIndex(parameterName));
  }

  public byte[] getBytes (java.lang.String parameterName) throws
      SQLException {
    return getBytes(getIndex(parameterName));
  }

  public java.sql.Date getDate (java.lang.String parameterName) throws
      SQLException {
    return getDate(getIndex(parameterName));
  }

  public java.sql.Time getTime (java.lang.String parameterName) throws
      SQLException {
    return getTime(getIndex(parameterName));
  }

  public java.sql.Timestamp getTimestamp (java.lang.String parameterName) throws
      SQLException {
    return getTimestamp(getIndex(parameterName));
  }

  public java.lang.Object getObject (java.lang.String parameterName) throws
      SQLException {
    return getObject(getIndex(parameterName));
  }

  public java.math.BigDecimal getBigDecimal (java.lang.String parameterName) throws
      SQLException {
    return getBigDecimal(getIndex(parameterName));
  }

  public java.lang.Object getObject (java.lang.String parameterName,
      java.util.Map map) throws SQLException {
    return getObject(getIndex(parameterName), map);
  }

  public Ref getRef (java.lang.String parameterName) throws
      SQLException {
    return getRef(getIndex(parameterName));
  }

  public Blob getBlob (java.lang.String parameterName) throws
      SQLException {
    return getBlob(getIndex(parameterName));
  }

  public Clob getClob (java.lang.String parameterName) throws
      SQLException {
    return getClob(getIndex(parameterName));
  }

  public Array getArray (java.lang.String parameterName) throws
      SQLException {
    return getArray(getIndex(parameterName));
  }

  public java.sql.Date getDate (java.lang.String parameterName, Calendar cal)
      throws SQLException {
    return getDate(getIndex(parameterName), cal);
  }

  public java.sql.Time getTime (java.lang.String parameterName, Calendar cal)
      throws SQLException {
    return getTime(getIndex(parameterName), cal);
  }

  public java.sql.Timestamp getTimestamp (java.lang.String parameterName,
      Calendar cal) throws SQLException {
    return getTimestamp(getIndex(parameterName), cal);
  }

  public java.net.URL getURL (java.lang.String parameterName) throws
      SQLException {
    return getURL(getIndex(parameterName));
  }

  // JDBC 4 members
  public RowId getRowId (int n) throws SQLException { throw noSupport(0); }
  public RowId getRowId (String parameterName) throws SQLException { return getRowId(getIndex(parameterName)); }
  public void setRowId (String parameterName, RowId x) throws SQLException { setRowId(findParam(parameterName), x); }
  public void setNString (String parameterName, String x) throws SQLException { setNString(findParam(parameterName), x); }
  public void setNCharacterStream (String parameterName, Reader x, long length) throws SQLException { setNCharacterStream(findParam(parameterName), x, length); }
  public void setNClob (String parameterName, NClob x) throws SQLException { setNClob(findParam(parameterName), x); }
  public void setClob (String parameterName, Reader x, long length) throws SQLException { setClob(findParam(parameterName), x, length); }
  public void setBlob (String parameterName, InputStream x, long length) throws SQLException { setBlob(findParam(parameterName), x, length); }
  public void setNClob (String parameterName, Reader x, long length) throws SQLException { setNClob(findParam(parameterName), x, length); }
  public NClob getNClob (int n) throws SQLException { throw noSupport(0); }
  public NClob getNClob (String parameterName) throws SQLException { return getNClob(getIndex(parameterName)); }
  public void setSQLXML (String parameterName, SQLXML x) throws SQLException { setSQLXML(findParam(parameterName), x); }
  public SQLXML getSQLXML (int n) throws SQLException { throw noSupport(0); }
  public SQLXML getSQLXML (String parameterName) throws SQLException { return getSQLXML(getIndex(parameterName)); }
  /**
   * Returns exactly what getString returns, with no separate national-character handling.
   */
  public String getNString (int n) throws SQLException { return getString(n); }
  public String getNString (String parameterName) throws SQLException { return getNString(getIndex(parameterName)); }
  /**
   * Delegates to getCharacterStream, which is unsupported, so this throws as well.
   */
  public Reader getNCharacterStream (int n) throws SQLException { return getCharacterStream(n); }
  public Reader getNCharacterStream (String parameterName) throws SQLException { return getNCharacterStream(getIndex(parameterName)); }
  public Reader getCharacterStream (int n) throws SQLException { throw noSupport(0); }
  public Reader getCharacterStream (String parameterName) throws SQLException { return getCharacterStream(getIndex(parameterName)); }
  public void setBlob (String parameterName, Blob x) throws SQLException { setBlob(findParam(parameterName), x); }
  public void setClob (String parameterName, Clob x) throws SQLException { setClob(findParam(parameterName), x); }
  public void setAsciiStream (String parameterName, InputStream x, long length) throws SQLException { setAsciiStream(findParam(parameterName), x, length); }
  public void setBinaryStream (String parameterName, InputStream x, long length) throws SQLException { setBinaryStream(findParam(parameterName), x, length); }
  public void setCharacterStream (String parameterName, Reader x, long length) throws SQLException { setCharacterStream(findParam(parameterName), x, length); }
  public void setAsciiStream (String parameterName, InputStream x) throws SQLException { setAsciiStream(findParam(parameterName), x); }
  public void setBinaryStream (String parameterName, InputStream x) throws SQLException { setBinaryStream(findParam(parameterName), x); }
  public void setCharacterStream (String parameterName, Reader x) throws SQLException { setCharacterStream(findParam(parameterName), x); }
  public void setNCharacterStream (String parameterName, Reader x) throws SQLException { setNCharacterStream(findParam(parameterName), x); }
  public void setClob (String parameterName, Reader x) throws SQLException { setClob(findParam(parameterName), x); }
  public void setBlob (String parameterName, InputStream x) throws SQLException { setBlob(findParam(parameterName), x); }
  public void setNClob (String parameterName, Reader x) throws SQLException { setNClob(findParam(parameterName), x); }
  public <T> T getObject (int n, Class<T> type) throws SQLException { throw noSupport(0); }
  /**
   * Resolves the name and then reaches the unsupported index overload, so this throws as well.
   */
  public <T> T getObject (String parameterName, Class<T> type) throws SQLException { return getObject(getIndex(parameterName), type); }
}
