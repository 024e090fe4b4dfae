package ids.sql;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Observable;
import java.util.Vector;

/**
 * Statement implementation.
 *
 */
public class IDSStatement extends IDSSocket implements Statement {

  protected IDSResultSet resultSet; // Returned ResultSet from execute()

  protected int updateCount;        // Returned update count from execute()

  protected int _maxRows;           // Maximum rows setting

  protected int maxWidth;           // Maximum field size setting

  protected String cursorName;      // Cursor name set by setCursorName()

  protected int roundMode;          // RoundingMode for BigDecimal

  protected int queryTimeout;       // Query timeout setting

  protected int cacheSize;          /* Number of rows to fetch from cursor */

  protected int rsType;             // ResultSet type
  protected int rsConc;             // ResultSet concurrency

  protected int rsHint;             // Fetch direction
  protected Vector batch;           // Active statement batch

  protected IDSConnection conn;     // Creating Connection

  protected IDSColumn params[];     // Returned Meta-data on parameters

  protected int hold;               // ResultSet holdability

  protected Object keys;            // Columns requested as generated keys

  protected static int bufSize = 4096;

  // Dummy array used as flag to return all auto-increment columns
  protected static int defKey[] = {};

  // Default cache size for newly created statements
  private static int defCacheSize;

  // Open request template, sent in pieces by offset and length
  private static byte GET_OPEN[] = newBytes("GET /conn?cur=&con=&st=&hd=&open=");

  /**
   * Creates a Statement.
   *
   * @param conn
   *            Parent Connection
   * @param rsType
   *            ResultSet option: type (low 10 bits), holdability (upper bits)
   * @param rsConc
   *            ResultSet option: concurrency (low 10 bits), st option (upper bits)
   */
  protected IDSStatement(IDSConnection conn, int rsType, int rsConc) throws SQLException {
    super(conn, bufSize, false);

    try {
      int sep, hold, st;

      synchronized (conn) {
        // The upper bits of rsType carry holdability and those of rsConc carry the st option; both
        // are read before the low 10 bits are masked off.
        hold = (rsType >> 10);
        st = (rsConc >> 10);
        // Sends "GET " first. The connection's encoded cgi path goes between it and "/conn?",
        // which is sent at offset 4, length 6.
        send(GET_OPEN, 0, 4);

        send(encode(conn.cgi));
        send(GET_OPEN, 4, 6);

        // Only the low 10 bits hold the ResultSet type.
        rsType &= 0x3ff;

        // Zero means unspecified, so the class-wide default applies. If that default is also zero,
        // the type stays forward-only and no cur parameter is sent.
        if (rsType == 0)
          rsType = IDSResultSet.defType;
        this.rsType = rsType;

        // sep becomes 1 once a parameter is sent, so the next one includes its '&'
        if (rsType == 0) {
          this.rsType = ResultSet.TYPE_FORWARD_ONLY;
          sep = 0;
        }

        else {
          // Offset 10, length 4 is "cur=". No '&' is needed because it is the first parameter.
          send(GET_OPEN, 10, 4);
          // The value is sent relative to TYPE_FORWARD_ONLY, so forward-only itself is sent as 1.
          send(Integer.toString(rsType - ResultSet.TYPE_FORWARD_ONLY + 1));
          sep = 1;
        }

        rsConc &= 0x3ff;

        if (rsConc == 0)
          rsConc = IDSResultSet.defConc;
        this.rsConc = rsConc;

        if (rsConc == 0)
          this.rsConc = ResultSet.CONCUR_READ_ONLY;

        else {
          // With sep 0 this sends "con=" from offset 15, and with sep 1 it sends "&con=" from
          // offset 14. Every later parameter shifts back one byte in the same way to pick up its
          // '&'.
          send(GET_OPEN, 15 - sep, 4 + sep);
          send(Integer.toString(rsConc - ResultSet.CONCUR_READ_ONLY + 1));
          sep = 1;
        }

        // The st parameter is only sent when the caller packed a positive option into the upper
        // bits of rsConc.
        if (st > 0) {
          send(GET_OPEN, 20 - sep, 3 + sep);
          send(Integer.toString(st));
          sep = 1;
        }

        // A holdability of zero or less falls back to the connection's setting and is not sent.
        if (hold <= 0)
          this.hold = conn.hold;

        else {
          send(GET_OPEN, 24 - sep, 3 + sep);
          this.hold = hold;
          send(Integer.toString(hold));
          sep = 1;
        }

        // The open parameter is always last. With sep 1, offset 27, length 6 gives "&open=". It
        // carries the connection's tid.
        send(GET_OPEN, 28 - sep, 5 + sep);
        send(Integer.toString(conn.tid));
        send(HTTP_2CRLF);

        // The sid is read only when the answer is not 201. A 201 answer instead switches this
        // socket to SSL when the connection uses SSL.
        if (!verify(201))
          sid = readInt();

        else if (conn.onSSL())
          enableSSL(conn.getContext());
      }
    }

    catch (IOException e) {
      // IO failures go to the connection's handler, and construction then continues with the local
      // settings.
      conn.onException(e);
    }

    // A connection cache size below 1 means "not set", so the static default is used.
    if ((cacheSize = conn.rsc) < 1)
      cacheSize = defCacheSize;

    // The value 6 is the BigDecimal ROUND_HALF_EVEN constant.
    roundMode = 6; // BigDecimal.ROUND_HALF_EVEN

    this.conn = conn;
    rsHint = ResultSet.FETCH_FORWARD;
    open = true;
  }

  /**
   * Creates a statement derived from the given statement.
   *
   * @param stmt
   *            the originating statement
   * @param size
   *            size of the I/O buffers
   */
  protected IDSStatement(IDSStatement stmt, int size) throws SQLException {
    // This shares the originating statement's socket state rather than opening a new request. Only
    // the open flag is set here.
    super(stmt, size, true);
    open = true;
  }

  /**
   * Sends a command to the server.
   *
   * @param cmd
   *            SQL statement
   * @param fmsg
   *            0 for direct execution, otherwise the prepare flags
   * @return true if the processed command returns a ResultSet
   */
  protected boolean submit(String cmd, int fmsg) throws SQLException {
    String buf = null;
    int optr, rec = 0;

    // Request code 160 sends the command alone. Code 164 means a comma-separated key column list
    // follows the command.
    if (keys == null)
      optr = 160;

    else {
      // defKey is an empty int[], so "all auto-increment columns" is sent as an empty list. For
      // example, columns {2,5} are sent as "2,5".
      if (keys instanceof int[]) {
        int rgh[] = (int[]) keys;
        StringBuffer str = new StringBuffer();

        for (int ndx = 0; ndx < rgh.length; ndx++) {
          if (ndx > 0)
            str.append(',');
          str.append(rgh[ndx]);
        }

        buf = str.toString();
      }

      else {
        String rgs[] = (String[]) keys;
        StringBuffer str = new StringBuffer();

        for (int ndx = 0; ndx < rgs.length; ndx++) {
          if (ndx > 0)
            str.append(',');
          str.append(rgs[ndx]);
        }

        buf = str.toString();
      }

      // Request followed by the list of key columns
      optr = 164;
    }

    try {
      synchronized (lock) {
        request(optr | fmsg);
        sendString(cmd);

        if (buf != null)
          sendString(buf);

        verify(200);

        // For direct execution, rec is the update count, or a negative column count when a
        // ResultSet is returned. For a prepare, rec is the parameter count.
        rec = readInt();
        maxWidth = readInt();

        if (fmsg == 0) {
          updateCount = rec;
          resultSet = (rec < 0) ? new IDSResultSet(this) : null;
          // Generated-key columns apply to one execution only and are cleared afterwards.
          keys = null;
        }

        else if (rec > 0)
          params = readColumns(rec);
      }
    }

    catch (IOException e) {
      onException(e);
    }

    // A negative rec means a ResultSet was produced.
    return rec < 0;
  }

  /**
   * Returns the column count for result affecting statements
   *
   * @return number of columns
   */
  protected int getColumnCount() {
    // A negative updateCount encodes the column count of a ResultSet. For example, -3 means 3
    // columns.
    return (updateCount < 0) ? -updateCount : 0;
  }

  // Standard error output capsules
  protected static String NOT_QUERY = "Non-query submitted through executeQuery().";

  protected static String NOT_UPDATE = "Query submitted through executeUpdate().";

  protected static String FORWARD_ONLY = "ResultSet is TYPE_FORWARD_ONLY";

  /**
   * Sends a numeric statement setting to the server.
   *
   * @param code
   *            setting code
   * @param value
   *            non-negative integral value for related datum
   * @return the posted value
   */
  protected int postInfo(int code, int value) throws SQLException {
    // The value is checked before anything is sent, so a negative value never reaches the server.
    if (value < 0)
      throw new SQLException("value < 0");

    try {
      synchronized (lock) {
        // Setting codes are ORed into the 0x90 request family. For example, max rows (5) becomes
        // request 0x95.
        request(0x90 | code);
        sendInt(value);
        verify(0);
      }
    }

    catch (IOException e) {
      onException(e);
    }

    return value;
  }

  /**
   * Reads the descriptions of n parameters or columns, as the prepare reply and a result set
   * carry them.
   */
  protected IDSColumn[] readColumns(int n) throws IOException {
    // The array is 1-based to match JDBC parameter indexes, so slot 0 stays null. Three
    // parameters give an array of length 4.
    IDSColumn[] cols = new IDSColumn[n + 1];

    for (int ndx = 1; ndx <= n; ndx++) {
      IDSColumn col = cols[ndx] = new IDSColumn();
      col.fSqlType = (short) readInt(); // Standards-specific type
      col.ibScale = (short) readInt(); // Decimal digits
      col.cbColDef = readInt(); // Precision
      col.fNullable = (short) readInt(); // Null value OK in column
      col.szColName = readString(); // Name
      col.szColType = readString(); // Database dependent type
    }
    return cols;
  }

  /**
   * Transmits a command to close the currently active ResultSet to the server.
   * The current ResultSet pointer, if any, is nullified.
   *
   * @param result
   *            the ResultSet to close
   */
  protected void close(ResultSet result) {
    try {
      synchronized (lock) {
        // The close is only sent for the statement's current ResultSet. A stale or foreign one is
        // ignored.
        if (open && result == resultSet) {
          resultSet = null;
          request(25);
          verify(0);
        }
      }
    }

    catch (Throwable e) {
      // swallow exceptions due to closed statement
    }
  }

  // *************************************************************************
  // * Property methods *
  // *************************************************************************

  /**
   * Sets the RoundingMode for BigDecimal values (not saved on server).
   *
   * @param mode
   *            the rounding mode to set
   */
  public void setRoundingMode(int mode) {
    roundMode = mode;
  }

  /**
   * Reports the cache size setting of this Statemennt.
   *
   * @return the current cache size setting
   */
  public int getCacheSize() {
    return cacheSize;
  }

  /**
   * Sets the cache size of this cursor to the specified number of row groups.
   *
   * @param size
   *            the number of rows to fetch per interaction with the server
   */
  public void setCacheSize(int size) {
    if (size >= 0)
      cacheSize = size;
  }

  /**
   * Reports the default cache size for newly created Statements.
   *
   * @return the default number of cached groups
   */
  public static int getDefaultCacheSize() {
    return defCacheSize;
  }

  /**
   * Sets the default cache size for newly created Statements.
   *
   * @param size
   *            new default size (greater or equal zero)
   */
  public static void setDefaultCacheSize(int size) {
    if (size >= 0)
      defCacheSize = size;
  }

  public ResultSet executeQuery(String query) throws SQLException {
    // Routing through execute() keeps keys handling and state updates in one place in submit().
    if (!execute(query))
      throw new SQLException(NOT_QUERY);

    return resultSet;
  }

  public int executeUpdate(String query) throws SQLException {
    if (execute(query))
      throw new SQLException(NOT_UPDATE);

    return updateCount;
  }

  public void close() throws SQLException {
    // Give observers the chance to veto a close by purging *all* observers.
    // When one or more observers remain, close will not perform any actions.
    // Giving observers the veto means that a close event can not occur until
    // all observers get into a valid state.

    if (watcher != null && open) {
      // Observers that remove themselves from this temporary Observable allow the close to go
      // ahead. Any observer that remains cancels it.
      Observable fsm = new Observable();
      watcher.update(fsm, this);

      if (fsm.countObservers() > 0)
        return;
    }

    if (conn != null)
      super.close();
  }

  public int getMaxFieldSize() throws SQLException {
    return maxWidth;
  }

  public void setMaxFieldSize(int max) throws SQLException {
    maxWidth = postInfo(MAX, max);
  }

  public int getMaxRows() throws SQLException {
    return _maxRows;
  }

  public void setMaxRows(int max) throws SQLException {
    _maxRows = postInfo(ROWS, max);
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
    postInfo(ESC, enable ? 1 : 0);
  }

  public int getQueryTimeout() throws SQLException {
    return queryTimeout;
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    queryTimeout = postInfo(QTO, seconds);
  }

  public void cancel() throws SQLException {
    try {
      synchronized (lock) {
        request(153);
        verify(0);
      }
    }

    catch (IOException e) {
      onException(e);
    }
  }

  public SQLWarning getWarnings() throws SQLException {
    return getError();
  }

  public void clearWarnings() throws SQLException {
    // Reading the error consumes it, which is what clears the warnings.
    getError();
  }

  public void setCursorName(String name) throws SQLException {
    try {
      synchronized (lock) {
        request(163);
        sendString(name);
        verify(0);
      }
    }

    catch (IOException e) {
      onException(e);
    }

    // The name is kept locally even if the send failed but onException returned normally.
    cursorName = name;
  }

  public boolean execute(String query) throws SQLException {
    return submit(query, 0);
  }

  public ResultSet getResultSet() throws SQLException {
    return resultSet;
  }

  public int getUpdateCount() throws SQLException {
    // A negative internal count means a ResultSet, which JDBC reports as -1.
    return (updateCount < 0) ? -1 : updateCount;
  }

  public boolean getMoreResults() throws SQLException {
    // Reset first, so a failed request leaves "no ResultSet, no count".
    updateCount = -1;

    try {
      synchronized (lock) {
        resultSet = null;
        request(MORE);

        // A 404 answer means no further results. The remaining input is discarded.
        if (!verify(404)) {
          flushInput();
          return false;
        }

        updateCount = readInt();

        if (updateCount < 0)
          resultSet = new IDSResultSet(this);
      }
    }

    catch (IOException e) {
      onException(e);
    }

    return updateCount < 0;
  }

  public void setFetchDirection(int way) throws SQLException {
    // Only FETCH_FORWARD is allowed on a forward-only statement.
    if (way != ResultSet.FETCH_FORWARD && rsType <= ResultSet.TYPE_FORWARD_ONLY)
      throw new SQLException(FORWARD_ONLY);

    rsHint = way;
  }

  public int getFetchDirection() throws SQLException {
    return rsHint;
  }

  public void setFetchSize(int rows) throws SQLException {
    if (rows >= 0)
      cacheSize = rows;

    else
      // Negative sizes are rejected by postInfo
      postInfo(0, -1);
  }

  public int getFetchSize() throws SQLException {
    return cacheSize;
  }

  public int getResultSetConcurrency() throws SQLException {
    return rsConc;
  }

  public int getResultSetType() throws SQLException {
    return rsType;
  }

  public void addBatch(String query) throws SQLException {
    if (batch == null)
      batch = new Vector();

    batch.addElement(query);
  }

  public void clearBatch() throws SQLException {
    if (batch != null)
      batch.removeAllElements();
  }

  public int[] executeBatch() throws SQLException {
    // A null or empty batch returns an empty array without contacting the server.
    int rgct[] = new int[batch == null ? 0 : batch.size()];

    if (rgct.length == 0)
      return rgct;

    try {
      synchronized (lock) {
        // All statements are queued between the 154 and 26 requests. The answers are then read
        // together, one per statement.
        request(154);
        int ndx;

        for (ndx = 0; ndx < rgct.length; ndx++) {
          request(160);
          sendString((String) batch.elementAt(ndx));
        }

        request(26);
        // ndx equals the batch size here, so one answer is expected per queued statement.
        verify(rgct, 0, ndx, null);
      }

    }

    catch (IOException e) {
      onException(e);
    }

    finally {
      // The batch is emptied even when execution fails.
      clearBatch();
    }

    return rgct;
  }

  /**
   * Updates the counter for a series of SQL requests (batch verification).
   *
   * @param rgct
   *            update count array
   * @param ptr
   *            start position
   * @param rec
   *            number of outstanding answers
   * @param e
   *            optional prior error
   * @return number of outstanding answers
   * @exception IOException
   *                on communication failure
   */
  protected int verify(int rgct[], int ptr, int rec, SQLException e) throws IOException, SQLException {
    SQLException succ = null, curr = null;
    int tok;

    // Queued requests must be flushed before their answers can be read.
    flushOutput();
    resultSet = null;

    while (rec > 0) {
      // Each batch answer must start with the 166 marker. Anything else means the stream is out of
      // step.
      if (read() != SERVER_REPLY)
        throw new IOException("Fatal network error");

      tok = readInt();
      byte rgb[] = readArray();

      // A 200 answer carries the update count for the statement at ptr.
      if (tok == 200)
        rgct[ptr] = readInt();

      // A regular answer indicates premature exhaustion of the post list
      else if (tok == 204)
        break;

      // Any other answer is an error. Only batch errors are collected:
      // the first error is returned, all succeeding errors are chained.
      else {
        curr = error(rgb, tok);

        // Only error 600 is treated as a per-statement batch failure. Any other error aborts at
        // once.
        if (tok != 600)
          throw curr;

        /** Failed inflight request */
        rgct[ptr] = Statement.EXECUTE_FAILED;

        // The first error becomes the head, and the others are chained to it.
        if (succ == null)
          succ = curr;

        else
          succ.setNextException(curr);
      }

      ptr++;
      rec--;
    }

    if (succ != null) {
      // The head becomes a BatchUpdateException (unless jdk is below 2) only now that the answers
      // are read, since it keeps a copy of the counts.
      if (jdk >= 2) {
        curr = new BatchUpdateException(succ.getMessage(), succ.getSQLState(), succ.getErrorCode(), rgct);
        curr.setNextException(succ.getNextException());
        succ = curr;
      }

      // With no prior error the collected chain is thrown. Otherwise it is appended to e and the
      // remaining count is returned.
      if (e == null)
        throw succ;

      e.setNextException(succ);
    }

    return rec;
  }

  public Connection getConnection() throws SQLException {
    return conn;
  }

  public boolean getMoreResults(int current) throws SQLException {
    if (current == CLOSE_CURRENT_RESULT)
      return getMoreResults();

    throw noSupport(0);
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    IDSResultSet result = null;

    try {
      synchronized (lock) {
        request(52);
        verify(200);

        updateCount = readInt();
        // A null owner is passed when the answer carries no column count.
        result = new IDSResultSet(updateCount < 0 ? this : null);
      }
    }

    catch (IOException e) {
      onException(e);
    }

    return result;
  }

  public int executeUpdate(String query, int flag) throws SQLException {
    // Any flag other than RETURN_GENERATED_KEYS clears the key request.
    keys = (flag == Statement.RETURN_GENERATED_KEYS) ? defKey : null;
    return executeUpdate(query);
  }

  public int executeUpdate(String query, int[] columns) throws SQLException {
    keys = columns;
    return executeUpdate(query);
  }

  public int executeUpdate(String query, String[] fields) throws SQLException {
    keys = fields;
    return executeUpdate(query);
  }

  public boolean execute(String query, int flag) throws SQLException {
    keys = (flag == Statement.RETURN_GENERATED_KEYS) ? defKey : null;
    return execute(query);
  }

  public boolean execute(String query, int[] columns) throws SQLException {
    keys = columns;
    return execute(query);
  }

  public boolean execute(String query, String[] fields) throws SQLException {
    keys = fields;
    return execute(query);
  }

  public int getResultSetHoldability() throws SQLException {
    return hold;
  }

  // JDBC 4 members
  public boolean isClosed() throws SQLException { return !open; }
  public void setPoolable(boolean poolable) throws SQLException {}
  public boolean isPoolable() throws SQLException { return false; }
  public void closeOnCompletion() throws SQLException { throw noSupport(0); }
  public boolean isCloseOnCompletion() throws SQLException { return false; }
  public <T> T unwrap(Class<T> iface) throws SQLException { return null; }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
}
