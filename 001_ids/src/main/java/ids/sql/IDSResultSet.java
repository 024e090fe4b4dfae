package ids.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.Map;

//  **************************************************************  
//  IDSResultSet		 Result Set (implements interface)		*
//  **************************************************************  

/**
*
*  This class implements the ResultSet interface over the cursor that
*  the server opens for a statement.  Wire use (sid = the statement's):
*
*  Descriptor: straight after the count -ncols, in the same reply, for
*  each column 1..ncols: int fSqlType (java.sql.Types), int ibScale,
*  int cbColDef, int fNullable (bits 0-1 nullability, 0x200 Unicode
*  text, 0x4 LOB segment prefix), string szColName, string szColType.
*
*  Rows: request 69 int n, reply 200, then at most |n| rows, each:
*  int cnt (ncols, or ncols+1 when a row status comes first),
*  [int rowStat], ncols arrays (A8 = NULL); a negative int ends the rows
*  early.  Values by fSqlType as out-parameters: BIT, BOOLEAN, TINYINT,
*  SMALLINT, INTEGER, BIGINT big-endian two's complement; REAL, FLOAT,
*  DOUBLE IEEE bits; binary types raw; CHAR, VARCHAR, LONGVARCHAR text
*  (the session decoder when bom >= 0 or fNullable & 0x200); BLOB and
*  CLOB locators; any other type ISO-8859-1 text.  A long column with
*  ibScale < 0 may come as NULL and is then asked for with 66 int n
*  (IDSColumn), answered 200, int -1 and the value.  Its stream getters
*  send 66 int -n: 200, int -1 and the value when the server sends it
*  whole (NULL), else another int, and the value's bytes wait as a
*  server stream (IDSStream): 3 for each chunk, answered 200 (more
*  follows) or 204 (the last), int len and len raw bytes; 0 (no reply)
*  drops it when it is closed before its end.  Both read at the server
*  cursor, so a set with such columns has no cache.  The server
*  cursor is at a position 0 (before the first row), 1..n (a row) or
*  n+1 (after the last); 69 steps it once per row sent and leaves it
*  at 0 or n+1 when the rows run out.
*  rowStat takes the ODBC row status: 0 unchanged, 1 deleted,
*  2 updated, 4 inserted (other values: none of these).
*
*  Moves: a relative move of 1 or -1 (next(), previous()) sends 69 with
*  1 or -1.  absolute(k) sends FETCH|ABS (0x43) int k: rows 1..n from
*  the start, -1..-n from the end, 0 before the first,
*  Integer.MIN_VALUE after the last (first() 1, last() -1,
*  beforeFirst() 0, afterLast() MIN_VALUE); relative(k) sends
*  FETCH|REL (0x44) int k, moving k rows from the server cursor
*  (refreshRow() sends 0).  Both answer 200 and the row at the new
*  position as above, then int its number 1..n, or a negative int when
*  the move leaves the rows (then the cursor is at 0 or n+1).
*  currentRow is signed: negative rows count from the end, and until
*  that number gives the count n, a move to such a row is sent as one
*  of these.  A forward-only set has next() alone.
*
*  With a cache size above 0, rows come through an IDSRSCache (69 with
*  its free slots, in the fetch direction); on a miss a relative move
*  first sends 65 int -k (IDSRSCache.anchor, no reply) so that the
*  server cursor is on the current row, and after any move the server
*  answered the cache starts again from there.  A forward-only
*  updatable set fetches its own rows, since it cannot anchor.
*
*  Updates go through IDSPrepared(stmt, columns), which shares the sid:
*  updateXxx(n) adds a 146 record (n = column, fCType and value as 144).
*  updateRow(), deleteRow() and insertRow() send [65 anchor,] 154, the
*  records, EXEC|UPD (0x36), EXEC|DEL (0x37) or EXEC|INS (0x38), 26 (the
*  code alone when there are no records), answered as an execute
*  (204 stream requests, then 200 int count >= 0): UPD sets the records'
*  columns of the row at the server cursor, DEL deletes that row, INS
*  inserts a row of the records' values.  The current row's values stay
*  as they were until refreshRow().  moveToInsertRow, moveToCurrentRow
*  and cancelRowUpdates drop the records and send nothing.
*/
public class IDSResultSet implements ResultSet
{

  public static int defType;          // Default ResultSet type
  public static int defConc;          // Default ResultSet concurrency

  protected IDSStatement stmt;        // parent Statement
  protected IDSColumn[] columns;      // Columns (1 origin)
  protected int rowStat;              // Row status from the server
  protected int currentRow;           // Signed absolute row, 0 none
  protected boolean dbmq;             // Meta data query result

  private IDSRSCache cache;           // Row cache
  private IDSPrepared upd;            // Row updater
  private int rows;                   // Row count, 0 until a move tells it
  private boolean scrl;               // Scrollable ResultSet flag
  private boolean after;              // No row: after the last one
  private boolean isNull;             // Last value was NULL
  private boolean closed;             // close() was called


  /**
   *  Read the column descriptors that follow the column count.
   *
   */
  protected IDSResultSet(IDSStatement stmt) throws SQLException
  {
    // Without a statement the set has no columns and no rows, and move answers false.
    int cnt = stmt == null ? 0 : stmt.getColumnCount();
    boolean defer = false;

    this.stmt = stmt;
    // Index 0 is never used, so columns run 1..cnt and columns.length is ncols + 1.
    columns = new IDSColumn[cnt + 1];

    try
    {
      // The descriptors must be read now, since they follow the count in the same reply.
      if (cnt > 0)
        columns = stmt.readColumns(cnt);
    }
    catch (IOException e) { stmt.onException(e); }

    // One column whose value can be deferred is enough to keep the cache off.
    for (int idx = 1; idx <= cnt; idx++)
      defer |= columns[idx].ibScale < 0;

    if (cnt > 0)
    {
      // Any type above forward-only can scroll.
      scrl = stmt.rsType > TYPE_FORWARD_ONLY;
      // Deferred values are read at the server cursor: no cache then.
      if (!defer && stmt.getCacheSize() > 0 && (scrl || stmt.rsConc == CONCUR_READ_ONLY))
        (cache = new IDSRSCache(this)).start();
    }
  }


  /**
   *  Big-endian two's complement of 1, 2, 4 or 8 bytes.
   *
   */
  public static int getInt(byte[] data)
  {
    // Only the low 32 bits are kept: an 8-byte value is cut.
    return (int) getLong(data);
  }

  public static long getLong(byte[] data)
  {
    // The first byte keeps its sign, the others are added below it.
    long val = data[0];
    // Bytes FF 00 give -256 and 01 00 give 256. An empty array throws; bytes beyond 8 push the
    // first ones out.
    for (int idx = 1; idx < data.length; idx++)
      val = val << 8 | data[idx] & 0xFF;
    return val;
  }

  public static String hexString(byte[] data)
  {
    // Two upper-case digits per byte: bytes 0A FF give "0AFF".
    return HexFormat.of().withUpperCase().formatHex(data);
  }


  /**
   *  Move to the row at offset, absolute (ABS) or relative (REL): from
   *  the cache where it holds the row, else with a request of its own.
   *
   * @return     true when on a row.
   */
  protected boolean move(int orient, int offset) throws SQLException
  {
    check();
    // A set without a statement never has a row.
    if (stmt == null) return false;
    // Forward-only allows only a relative move of 1, which is next().
    if (!scrl && (orient == IDSSocket.ABS || offset != 1))
      throw new SQLException(IDSStatement.FORWARD_ONLY);

    // The target is signed, as currentRow is: from row -3, a relative 1 aims at -2.
    int to = orient == IDSSocket.ABS ? offset : currentRow + offset;
    // Until the row count is known, a row counted from the end comes by a
    // scroll request, whose reply numbers it.
    boolean scroll = orient == IDSSocket.ABS || offset != 1 && offset != -1 || rows == 0 && to < 0;
    // After the move, got > 0 means a row, 0 no row, and a negative value from the cache means a
    // miss.
    int got = -1;
    // No cache, or a row from the end whose number the cache cannot know yet.
    boolean miss = cache == null || rows == 0 && to < 0;

    try
    {
      // A negative answer from the cache is a miss, and the server is asked instead.
      if (!miss) miss = (got = cache.fetch(this, orient, offset)) < 0;
      // Else the cache's read-ahead parks before the request, as for a miss:
      // it is asked for no row.
      else if (cache != null) cache.fetch(this, IDSSocket.ABS, Integer.MIN_VALUE);

      if (miss)
      {
        // A relative move starts from the current row, where the
        // cache's read-ahead left the server cursor further on.
        if (cache != null && orient == IDSSocket.REL) cache.anchor(stmt);

        // The lock covers the request and its whole reply, so no other request on the connection
        // can come between them.
        synchronized (stmt.lock)
        {
          // A relative 1 or -1 with no scroll goes as 69 (ROWS) with the offset as its count.
          stmt.request(scroll ? IDSSocket.FETCH | orient : IDSSocket.FETCH | IDSSocket.ROWS);
          stmt.sendInt(offset);
          stmt.verify(200);

          // An extra leading value carries the row status
          if ((got = stmt.readInt()) >= 0)
          {
            // A count of ncols + 1 puts a row status first: with 3 columns, columns.length is 4
            // and a count of 4 has one.
            rowStat = got >= columns.length ? stmt.readInt() : 0;
            // The loop leaves got at columns.length, which is at least 1, so got > 0 below means a
            // row was read.
            for (got = 1; got < columns.length; got++)
            {
              columns[got].binary = stmt.readArray();
              // Values converted from the previous row are dropped.
              columns[got].szValue = null;
              columns[got].lob = null;
            }
            // The row's number from the front gives the count to a row from the end.
            int num = scroll ? stmt.readInt() : 0;
            // last() with 10 rows: to -1, num 10, rows = 10 + 1 - 1 = 10. Row -3 numbered 8 also
            // gives 10.
            if (to < 0 && num > 0) rows = num - to - 1;
          }
        }
      }
    }
    catch (Exception e) { stmt.onException(e); }

    // A relative move from a row counted from the end stays counted from the end.
    if (got > 0)
      currentRow = to;
    else
    {
      // Off the rows, on the side the move went to; a relative 0 stays.
      after = offset > 0 || (orient == IDSSocket.ABS ?
          offset == Integer.MIN_VALUE : offset == 0 && after);
      // Off the rows, currentRow is 0 on both sides and after tells which side.
      currentRow = 0;
    }

    // The cache starts again from wherever the server cursor is now.
    if (scrl && cache != null && (miss || got == 0)) cache.flush(this, false);
    return got > 0;
  }


  /**
   *  Step one row away and back.
   *
   * @return     true when the step found no row.
   */
  private boolean edge(int way) throws SQLException
  {
    if (!scrl) throw new SQLException(IDSStatement.FORWARD_ONLY);
    // The step back also works when the first step left the rows, since the server cursor is then
    // just past them. The current row's values are read again, and the cache is restarted.
    boolean out = !relative(way);
    relative(-way);
    return out;
  }


  /**
   *  Refuse a call on a closed set.
   *
   */
  private void check() throws SQLException
  {
    // SQLState 24000 is an invalid cursor state.
    if (closed) throw new SQLException("[IDS JDBC Driver]ResultSet is closed", "24000");
  }


  /**
   *  Column n, refused when the set is closed or has no column n.
   *
   */
  private IDSColumn column(int n) throws SQLException
  {
    check();
    // Valid numbers run 1..ncols; SQLState 07009 is an invalid descriptor index.
    if (n < 1 || n >= columns.length)
      throw new SQLException("[IDS JDBC Driver]Invalid column number " + n, "07009");
    return columns[n];
  }


  /**
   *  The value of column n as the row brought it (a LOB's locator).
   *
   */
  private byte[] getValue(int n) throws SQLException
  {
    byte[] data = column(n).getBytes(stmt, n, false);
    // Every read sets isNull, so wasNull() always refers to the last value read.
    isNull = data == null;
    return data;
  }


  /**
   *  Return the updater, created on first use.
   *
   */
  private IDSPrepared updater() throws SQLException
  {
    check();
    // One updater per set. Its records pile up until they are run or cancelRowUpdates() clears
    // them.
    if (upd == null) upd = new IDSPrepared(stmt, columns);
    return upd;
  }


  /**
   *  Run the updater's records with execute code mode (UPD, DEL, INS).
   *
   */
  private void write(int mode) throws SQLException
  {
    // Without a cache the server cursor is already on the current row, so no anchor is sent.
    IDSPrepared upd = updater();
    // The anchor goes through the updater so it reaches the server first.
    if (scrl && cache != null) cache.anchor(upd);
    upd.execute(mode);
  }


  private InputStream getStream(byte[] data, int flags)
  {
    // A NULL value gives a null stream.
    return data == null ? null : new IDSStream(null, data, 0, flags);
  }


  /**
   *  Open the server stream of long column n when its value is
   *  deferred.
   *
   * @return     the stream, or null when the value is at hand.
   */
  private InputStream getStream(int n, int flags) throws SQLException
  {
    IDSColumn col = column(n);
    // The server is asked only for a long column whose value can be deferred and has not arrived
    // yet.
    if (col.binary != null || col.ibScale >= 0 ||
        col.fSqlType != Types.LONGVARCHAR && col.fSqlType != Types.LONGVARBINARY) return null;

    try
    {
      synchronized (stmt.lock)
      {
        stmt.request(IDSSocket.FETCH | IDSSocket.COL);
        // The negative column number asks for a stream instead of the whole value.
        stmt.sendInt(-n);
        stmt.verify(200);
        // A server stream always holds a value, never NULL.
        isNull = false;
        // The value waits at the server, and the stream fetches it in chunks.
        if (stmt.readInt() != -1) return new IDSStream(stmt, new byte[0], 0, flags);
        // The value came whole. It is kept in the column, and null is returned so the caller reads
        // it from there.
        col.binary = stmt.readArray();
      }
    }
    catch (IOException e) { stmt.onException(e); }
    return null;
  }


  /**
   *  Text of a server stream, decoded as getString decodes it.
   *
   */
  private Reader getReader(int n, InputStream in)
  {
    // The same choice as getString: the platform charset, unless there is a byte order mark or the
    // Unicode flag is set; then the decoder, or ISO-8859-1 without one.
    return new InputStreamReader(in, stmt.bom < 0 && (columns[n].fNullable & 0x200) == 0 ?
        Charset.defaultCharset() : Charset.forName(stmt.decoder != null ? stmt.decoder : "ISO-8859-1"));
  }


  /**
   *  Decode column n as a number: binary integers and floats, else text.
   *
   */
  private Number getNumber(int n) throws SQLException
  {
    byte[] data = getBytes(n);
    if (data == null) return null;

    switch (columns[n].fSqlType)
    {
      case Types.BIT:
      case Types.BOOLEAN:
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
        // Every integer type, BIT included, is a Long: bytes 00 00 01 00 give 256.
        return Long.valueOf(getLong(data));
      case Types.REAL:
        // REAL comes as 4 bytes of IEEE single bits.
        return Float.valueOf(Float.intBitsToFloat(getInt(data)));
      case Types.FLOAT:
      case Types.DOUBLE:
        return Double.valueOf(Double.longBitsToDouble(getLong(data)));
    }
    // Any other type is parsed from its text; text that is not a number makes BigDecimal throw
    // NumberFormatException.
    return getBigDecimal(n);
  }


  // **************************************************************
  // ResultSet
  // **************************************************************

  public boolean next() throws SQLException
  {
    return move(IDSSocket.REL, 1);
  }

  public void close() throws SQLException
  {
    // The cache stops first, so it does not read on after the set has gone.
    if (cache != null) cache.close();
    closed = true;
    // A set without a statement holds nothing at the server.
    if (stmt == null) return;

    stmt.close(this);
    // A meta data query's private statement goes with it.
    if (dbmq) stmt.close();
  }

  public boolean wasNull() throws SQLException
  {
    return isNull;
  }

  public byte[] getBytes(int n) throws SQLException
  {
    byte[] data = getValue(n);
    // Every type but a LOB returns its bytes as the row brought them.
    if (data == null || columns[n].fSqlType != Types.BLOB && columns[n].fSqlType != Types.CLOB) return data;
    // A LOB column holds a locator: its value is read through it.
    IDSLob lob = new IDSLob(stmt, data, IDSSocket.BLOB, columns[n].fNullable);
    // The whole LOB value is read into one array.
    return lob.getBytes(1, (int) lob.length());
  }

  public String getString(int n) throws SQLException
  {
    byte[] data = getBytes(n);
    if (data == null) return null;

    switch (columns[n].fSqlType)
    {
      case Types.BIT:
      case Types.BOOLEAN:
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        // Binary numbers become decimal text: INTEGER bytes 00 00 01 00 give "256", and BIT gives
        // "0" or "1".
        return getNumber(n).toString();
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        // Binary values read as hex digits.
        return hexString(data);
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.CLOB:
        try
        {
          return (stmt.bom >= 0 || (columns[n].fNullable & 0x200) != 0) ?
              IDSSocket.getString(data, stmt.decoder) : new String(data);
        }
        catch (IOException e) { stmt.onException(e); }
    }
    // Any other type is taken as ISO-8859-1 text.
    return IDSSocket.newString(data);
  }

  public boolean getBoolean(int n) throws SQLException
  {
    // Any value but zero is true; NULL gives false.
    return getInt(n) != 0;
  }

  public byte getByte(int n) throws SQLException
  {
    // This narrows by cutting bits: 300 gives 44.
    return (byte) getInt(n);
  }

  public short getShort(int n) throws SQLException
  {
    return (short) getInt(n);
  }

  public int getInt(int n) throws SQLException
  {
    Number val = getNumber(n);
    // NULL gives 0 here; only wasNull() tells it apart from a real 0.
    return val == null ? 0 : val.intValue();
  }

  public long getLong(int n) throws SQLException
  {
    Number val = getNumber(n);
    return val == null ? 0 : val.longValue();
  }

  public float getFloat(int n) throws SQLException
  {
    Number val = getNumber(n);
    return val == null ? 0 : val.floatValue();
  }

  public double getDouble(int n) throws SQLException
  {
    Number val = getNumber(n);
    return val == null ? 0 : val.doubleValue();
  }

  public BigDecimal getBigDecimal(int n, int scale) throws SQLException
  {
    // The text is trimmed because a CHAR column may be padded with blanks. A scale below the
    // text's rounds by the statement's rounding mode.
    String val = getString(n);
    if (val == null) return null;
    // A negative scale keeps the scale of the text.
    return scale < 0 ? new BigDecimal(val.trim()) :
        new BigDecimal(val.trim()).setScale(scale, stmt.roundMode);
  }

  public BigDecimal getBigDecimal(int n) throws SQLException
  {
    return getBigDecimal(n, -1);
  }

  public Date getDate(int n) throws SQLException
  {
    return getDate(n, null);
  }

  public Time getTime(int n) throws SQLException
  {
    return getTime(n, null);
  }

  public Timestamp getTimestamp(int n) throws SQLException
  {
    return getTimestamp(n, null);
  }

  public Date getDate(int n, Calendar cal) throws SQLException
  {
    // The date pattern reads the date part of a timestamp's text too.
    String val = getString(n);
    return val == null ? null : new Date(IDSPrepared.convert(val, cal, 0));
  }

  public Time getTime(int n, Calendar cal) throws SQLException
  {
    // A timestamp's time is the text after its blank.
    String val = getString(n);
    // Text with no blank is taken whole, since indexOf gives -1 and the substring starts at 0.
    return val == null ? null :
        new Time(IDSPrepared.convert(val.substring(val.indexOf(' ') + 1), cal, 1));
  }

  public Timestamp getTimestamp(int n, Calendar cal) throws SQLException
  {
    String val = getString(n);
    // Without a calendar the text must have the form yyyy-mm-dd hh:mm:ss[.f...], or valueOf throws
    // IllegalArgumentException.
    return val == null ? null : cal == null ? Timestamp.valueOf(val) :
        new Timestamp(IDSPrepared.convert(val, cal, 2));
  }

  public InputStream getAsciiStream(int n) throws SQLException
  {
    // Binary data reads as hex digits (IDSStream flag 4).
    InputStream in = getStream(n, column(n).isBinary() ? 4 : 0);
    // A binary column gives its server stream as hex, or else the bytes at hand as hex digits.
    if (columns[n].isBinary()) return in != null ? in : getStream(getBytes(n), 4);
    // Text from the server is decoded, then encoded again as ISO-8859-1 bytes.
    if (in != null) return new IDSStream(stmt, getReader(n, in), "ISO-8859-1", 0);
    String val = getString(n);
    return getStream(val == null ? null : IDSSocket.newBytes(val), 0);
  }

  public InputStream getUnicodeStream(int n) throws SQLException
  {
    // A binary column never opens the server stream here; its text is the hex from getString.
    InputStream in = column(n).isBinary() ? null : getStream(n, 0);
    if (in != null) return new IDSStream(stmt, getReader(n, in), "UTF-16BE", 0);
    String val = getString(n);
    // Two bytes per character, high byte first.
    return getStream(val == null ? null : val.getBytes(StandardCharsets.UTF_16BE), 0);
  }

  public InputStream getBinaryStream(int n) throws SQLException
  {
    // Bytes come raw for every type, with no decoding.
    InputStream in = getStream(n, 0);
    return in != null ? in : getStream(getBytes(n), 0);
  }

  public Reader getCharacterStream(int n) throws SQLException
  {
    InputStream in = column(n).isBinary() ? null : getStream(n, 0);
    if (in != null) return getReader(n, in);
    String val = getString(n);
    return val == null ? null : new StringReader(val);
  }

  public Object getObject(int n) throws SQLException
  {
    Number val;
    switch (column(n).fSqlType)
    {
      case Types.BIT:
      case Types.BOOLEAN:
        // NULL stays null rather than becoming false.
        return (val = getNumber(n)) == null ? null : Boolean.valueOf(val.intValue() != 0);
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        // TINYINT, SMALLINT and INTEGER become Integer. BIGINT below stays Long, REAL is Float,
        // FLOAT and DOUBLE are Double, and NUMERIC and DECIMAL are BigDecimal.
        return (val = getNumber(n)) == null ? null : Integer.valueOf(val.intValue());
      case Types.BIGINT:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.NUMERIC:
      case Types.DECIMAL:
        return getNumber(n);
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
      case Types.BLOB:
        return getBlob(n);
      case Types.CLOB:
        return getClob(n);
      case Types.ARRAY:
        return getArray(n);
      case Types.REF:
        return getRef(n);
    }
    // Every other type comes back as its text.
    return getString(n);
  }

  public Object getObject(int n, Map map) throws SQLException
  {
    throw IDSSocket.noSupport(0);
  }

  public Ref getRef(int n) throws SQLException
  {
    throw IDSSocket.noSupport(2);
  }

  public Blob getBlob(int n) throws SQLException
  {
    byte[] data = getValue(n);
    return data == null ? null : new IDSLob(stmt, data, IDSSocket.BLOB, columns[n].fNullable);
  }

  public Clob getClob(int n) throws SQLException
  {
    byte[] data = getValue(n);
    return data == null ? null : new IDSLob(stmt, data, IDSSocket.CLOB, columns[n].fNullable);
  }

  public Array getArray(int n) throws SQLException
  {
    throw IDSSocket.noSupport(1);
  }

  public URL getURL(int n) throws SQLException
  {
    throw IDSSocket.noSupport(0);
  }

  public SQLWarning getWarnings() throws SQLException
  {
    return stmt.getWarnings();
  }

  public void clearWarnings() throws SQLException
  {
    stmt.clearWarnings();
  }

  public String getCursorName() throws SQLException
  {
    return stmt.cursorName;
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    check();
    // Without a statement the metadata is built from the columns alone.
    return stmt == null ? new IDSRSMetaData(columns) : new IDSRSMetaData(this);
  }

  public int findColumn(String name) throws SQLException
  {
    check();
    // The first name that matches, ignoring case, wins. SQLState 42S22 means the column was not
    // found.
    for (int idx = 1; idx < columns.length; idx++)
      if (name.equalsIgnoreCase(columns[idx].szColName)) return idx;

    throw new SQLException
      ("[IDS JDBC Driver]Column not found", "42S22");
  }

  public boolean isBeforeFirst() throws SQLException
  {
    check();
    // currentRow is 0 both before the first row and after the last, so the after flag tells them
    // apart.
    return currentRow == 0 && !after;
  }

  public boolean isAfterLast() throws SQLException
  {
    check();
    return currentRow == 0 && after;
  }

  public boolean isFirst() throws SQLException
  {
    check();
    // A row counted from the end has no number from the front, so one step back shows whether it
    // is the first.
    return currentRow == 1 || currentRow < 0 && edge(-1);
  }

  public boolean isLast() throws SQLException
  {
    check();
    // Found by a step, the last row is then numbered -1.
    return currentRow == -1 || currentRow > 0 && edge(1);
  }

  public void beforeFirst() throws SQLException
  {
    move(IDSSocket.ABS, 0);
  }

  public void afterLast() throws SQLException
  {
    // Integer.MIN_VALUE is the position after the last row.
    move(IDSSocket.ABS, Integer.MIN_VALUE);
  }

  public boolean first() throws SQLException
  {
    return move(IDSSocket.ABS, 1);
  }

  public boolean last() throws SQLException
  {
    // -1 counts from the end; the reply's row number then gives the row count.
    return move(IDSSocket.ABS, -1);
  }

  public int getRow() throws SQLException
  {
    check();
    // A row counted from the end has its number from the front by the count.
    return currentRow < 0 ? rows + 1 + currentRow : currentRow;
  }

  public boolean absolute(int row) throws SQLException
  {
    return move(IDSSocket.ABS, row);
  }

  public boolean relative(int rows) throws SQLException
  {
    return move(IDSSocket.REL, rows);
  }

  public boolean previous() throws SQLException
  {
    return move(IDSSocket.REL, -1);
  }

  public void setFetchDirection(int way) throws SQLException
  {
    stmt.setFetchDirection(way);
  }

  public int getFetchDirection() throws SQLException
  {
    return stmt.getFetchDirection();
  }

  public void setFetchSize(int rows) throws SQLException
  {
    stmt.setFetchSize(rows);
  }

  public int getFetchSize() throws SQLException
  {
    return stmt.getFetchSize();
  }

  public int getType() throws SQLException
  {
    return stmt.rsType;
  }

  public int getConcurrency() throws SQLException
  {
    return stmt.rsConc;
  }

  public int getHoldability() throws SQLException
  {
    return stmt.hold;
  }

  public Statement getStatement() throws SQLException
  {
    return stmt;
  }

  public boolean rowUpdated() throws SQLException
  {
    return rowStat == 2;
  }

  public boolean rowInserted() throws SQLException
  {
    return rowStat == 4;
  }

  public boolean rowDeleted() throws SQLException
  {
    return rowStat == 1;
  }

  public void updateRow() throws SQLException
  {
    write(IDSSocket.UPD);
  }

  public void deleteRow() throws SQLException
  {
    write(IDSSocket.DEL);
  }

  public void insertRow() throws SQLException
  {
    write(IDSSocket.INS);
  }

  public void refreshRow() throws SQLException
  {
    // A relative move of 0 sends the current row again, with its values as they now are at the
    // server.
    move(IDSSocket.REL, 0);
  }

  public void cancelRowUpdates() throws SQLException
  {
    // Only the pending records go; nothing is sent.
    if (upd != null) upd.clearBatch();
  }

  public void moveToInsertRow() throws SQLException
  {
    cancelRowUpdates();
  }

  public void moveToCurrentRow() throws SQLException
  {
    cancelRowUpdates();
  }

  public void updateNull(int n) throws SQLException
  {
    // The NULL carries the column's own SQL type, and column(n) checks n first.
    updater().setNull(n, column(n).fSqlType);
  }

  public void updateBoolean(int n, boolean x) throws SQLException
  {
    updater().setBoolean(n, x);
  }

  public void updateByte(int n, byte x) throws SQLException
  {
    updater().setByte(n, x);
  }

  public void updateShort(int n, short x) throws SQLException
  {
    updater().setShort(n, x);
  }

  public void updateInt(int n, int x) throws SQLException
  {
    updater().setInt(n, x);
  }

  public void updateLong(int n, long x) throws SQLException
  {
    updater().setLong(n, x);
  }

  public void updateFloat(int n, float x) throws SQLException
  {
    updater().setFloat(n, x);
  }

  public void updateDouble(int n, double x) throws SQLException
  {
    updater().setDouble(n, x);
  }

  public void updateBigDecimal(int n, BigDecimal x) throws SQLException
  {
    updater().setBigDecimal(n, x);
  }

  public void updateString(int n, String x) throws SQLException
  {
    updater().setString(n, x);
  }

  public void updateBytes(int n, byte[] x) throws SQLException
  {
    updater().setBytes(n, x);
  }

  public void updateDate(int n, Date x) throws SQLException
  {
    updater().setDate(n, x);
  }

  public void updateTime(int n, Time x) throws SQLException
  {
    updater().setTime(n, x);
  }

  public void updateTimestamp(int n, Timestamp x) throws SQLException
  {
    updater().setTimestamp(n, x);
  }

  public void updateAsciiStream(int n, InputStream x, int length) throws SQLException
  {
    updater().setAsciiStream(n, x, length);
  }

  public void updateBinaryStream(int n, InputStream x, int length) throws SQLException
  {
    updater().setBinaryStream(n, x, length);
  }

  public void updateCharacterStream(int n, Reader x, int length) throws SQLException
  {
    updater().setCharacterStream(n, x, length);
  }

  public void updateObject(int n, Object x, int scale) throws SQLException
  {
    // The target type is always the column's own.
    updater().setObject(n, x, column(n).fSqlType, scale);
  }

  public void updateObject(int n, Object x) throws SQLException
  {
    updater().setObject(n, x);
  }

  public void updateRef(int n, Ref x) throws SQLException
  {
    updater().setRef(n, x);
  }

  public void updateBlob(int n, Blob x) throws SQLException
  {
    updater().setBlob(n, x);
  }

  public void updateClob(int n, Clob x) throws SQLException
  {
    updater().setClob(n, x);
  }

  public void updateArray(int n, Array x) throws SQLException
  {
    updater().setArray(n, x);
  }

  // Members by column name

  public String getString(String name) throws SQLException { return getString(findColumn(name)); }
  public boolean getBoolean(String name) throws SQLException { return getBoolean(findColumn(name)); }
  public byte getByte(String name) throws SQLException { return getByte(findColumn(name)); }
  public short getShort(String name) throws SQLException { return getShort(findColumn(name)); }
  public int getInt(String name) throws SQLException { return getInt(findColumn(name)); }
  public long getLong(String name) throws SQLException { return getLong(findColumn(name)); }
  public float getFloat(String name) throws SQLException { return getFloat(findColumn(name)); }
  public double getDouble(String name) throws SQLException { return getDouble(findColumn(name)); }
  public BigDecimal getBigDecimal(String name, int scale) throws SQLException { return getBigDecimal(findColumn(name), scale); }
  public BigDecimal getBigDecimal(String name) throws SQLException { return getBigDecimal(findColumn(name)); }
  public byte[] getBytes(String name) throws SQLException { return getBytes(findColumn(name)); }
  public Date getDate(String name) throws SQLException { return getDate(findColumn(name)); }
  public Time getTime(String name) throws SQLException { return getTime(findColumn(name)); }
  public Timestamp getTimestamp(String name) throws SQLException { return getTimestamp(findColumn(name)); }
  public Date getDate(String name, Calendar cal) throws SQLException { return getDate(findColumn(name), cal); }
  public Time getTime(String name, Calendar cal) throws SQLException { return getTime(findColumn(name), cal); }
  public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { return getTimestamp(findColumn(name), cal); }
  public InputStream getAsciiStream(String name) throws SQLException { return getAsciiStream(findColumn(name)); }
  public InputStream getUnicodeStream(String name) throws SQLException { return getUnicodeStream(findColumn(name)); }
  public InputStream getBinaryStream(String name) throws SQLException { return getBinaryStream(findColumn(name)); }
  public Reader getCharacterStream(String name) throws SQLException { return getCharacterStream(findColumn(name)); }
  public Object getObject(String name) throws SQLException { return getObject(findColumn(name)); }
  public Object getObject(String name, Map map) throws SQLException { return getObject(findColumn(name), map); }
  public Ref getRef(String name) throws SQLException { return getRef(findColumn(name)); }
  public Blob getBlob(String name) throws SQLException { return getBlob(findColumn(name)); }
  public Clob getClob(String name) throws SQLException { return getClob(findColumn(name)); }
  public Array getArray(String name) throws SQLException { return getArray(findColumn(name)); }
  public URL getURL(String name) throws SQLException { return getURL(findColumn(name)); }

  public void updateNull(String name) throws SQLException { updateNull(findColumn(name)); }
  public void updateBoolean(String name, boolean x) throws SQLException { updateBoolean(findColumn(name), x); }
  public void updateByte(String name, byte x) throws SQLException { updateByte(findColumn(name), x); }
  public void updateShort(String name, short x) throws SQLException { updateShort(findColumn(name), x); }
  public void updateInt(String name, int x) throws SQLException { updateInt(findColumn(name), x); }
  public void updateLong(String name, long x) throws SQLException { updateLong(findColumn(name), x); }
  public void updateFloat(String name, float x) throws SQLException { updateFloat(findColumn(name), x); }
  public void updateDouble(String name, double x) throws SQLException { updateDouble(findColumn(name), x); }
  public void updateBigDecimal(String name, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(name), x); }
  public void updateString(String name, String x) throws SQLException { updateString(findColumn(name), x); }
  public void updateBytes(String name, byte[] x) throws SQLException { updateBytes(findColumn(name), x); }
  public void updateDate(String name, Date x) throws SQLException { updateDate(findColumn(name), x); }
  public void updateTime(String name, Time x) throws SQLException { updateTime(findColumn(name), x); }
  public void updateTimestamp(String name, Timestamp x) throws SQLException { updateTimestamp(findColumn(name), x); }
  public void updateAsciiStream(String name, InputStream x, int length) throws SQLException { updateAsciiStream(findColumn(name), x, length); }
  public void updateBinaryStream(String name, InputStream x, int length) throws SQLException { updateBinaryStream(findColumn(name), x, length); }
  public void updateCharacterStream(String name, Reader x, int length) throws SQLException { updateCharacterStream(findColumn(name), x, length); }
  public void updateObject(String name, Object x, int scale) throws SQLException { updateObject(findColumn(name), x, scale); }
  public void updateObject(String name, Object x) throws SQLException { updateObject(findColumn(name), x); }
  public void updateRef(String name, Ref x) throws SQLException { updateRef(findColumn(name), x); }
  public void updateBlob(String name, Blob x) throws SQLException { updateBlob(findColumn(name), x); }
  public void updateClob(String name, Clob x) throws SQLException { updateClob(findColumn(name), x); }
  public void updateArray(String name, Array x) throws SQLException { updateArray(findColumn(name), x); }

  // JDBC 4 members

  public boolean isClosed() throws SQLException { return closed; }
  public <T> T unwrap(Class<T> iface) throws SQLException { throw IDSSocket.noSupport(0); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw IDSSocket.noSupport(0); }
  public <T> T getObject(int n, Class<T> type) throws SQLException { throw IDSSocket.noSupport(0); }
  public <T> T getObject(String name, Class<T> type) throws SQLException { throw IDSSocket.noSupport(0); }
  public RowId getRowId(int n) throws SQLException { throw IDSSocket.noSupport(0); }
  public RowId getRowId(String name) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateRowId(int n, RowId x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateRowId(String name, RowId x) throws SQLException { throw IDSSocket.noSupport(0); }
  public String getNString(int n) throws SQLException { throw IDSSocket.noSupport(0); }
  public String getNString(String name) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNString(int n, String x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNString(String name, String x) throws SQLException { throw IDSSocket.noSupport(0); }
  public NClob getNClob(int n) throws SQLException { throw IDSSocket.noSupport(0); }
  public NClob getNClob(String name) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNClob(int n, NClob x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNClob(String name, NClob x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNClob(int n, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNClob(String name, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNClob(int n, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNClob(String name, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
  public SQLXML getSQLXML(int n) throws SQLException { throw IDSSocket.noSupport(0); }
  public SQLXML getSQLXML(String name) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateSQLXML(int n, SQLXML x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateSQLXML(String name, SQLXML x) throws SQLException { throw IDSSocket.noSupport(0); }
  public Reader getNCharacterStream(int n) throws SQLException { throw IDSSocket.noSupport(0); }
  public Reader getNCharacterStream(String name) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNCharacterStream(int n, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNCharacterStream(String name, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNCharacterStream(int n, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateNCharacterStream(String name, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateAsciiStream(int n, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateAsciiStream(String name, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateAsciiStream(int n, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateAsciiStream(String name, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateBinaryStream(int n, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateBinaryStream(String name, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateBinaryStream(int n, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateBinaryStream(String name, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateCharacterStream(int n, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateCharacterStream(String name, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateCharacterStream(int n, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateCharacterStream(String name, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateBlob(int n, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateBlob(String name, InputStream x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateBlob(int n, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateBlob(String name, InputStream x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateClob(int n, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateClob(String name, Reader x, long length) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateClob(int n, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }
  public void updateClob(String name, Reader x) throws SQLException { throw IDSSocket.noSupport(0); }

}

/* IDSResultSet.java (End) */
