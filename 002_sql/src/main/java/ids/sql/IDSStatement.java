package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Observable;

/**
 * Statement implementation.
 */
public class IDSStatement extends IDSSocket implements Statement {

  protected IDSResultSet resultSet;
  protected int updateCount;
  protected int _maxRows, maxWidth;
  protected String cursorName;
  protected int roundMode, queryTimeout, cacheSize;
  protected int rsType, rsConc;
  protected IDSConnection conn;
  protected IDSColumn params[]; // one-based

  protected static int bufSize = 4096;
  private static int defCacheSize;

  private static byte GET_OPEN[] = Socket.newBytes("GET /conn?cur=&con=&st=&open=");

  protected IDSStatement(IDSConnection conn, int type, int conc) throws SQLException {
    super(conn, bufSize, false);
    try {
      synchronized (conn) {
        int len = 0, i, j;

        // Bits above the low ten of conc carry the st parameter. The low ten bits of type and conc
        // carry the result set type and concurrency.
        j = conc >> 10;

        // len records whether a query parameter has already been written. Later slices of GET_OPEN
        // start one byte earlier when it is 1, so the leading '&' is included: "&con=" instead of
        // "con=".
        send(GET_OPEN, 0, 4);
        send(Socket.encode(conn.cgi));
        send(GET_OPEN, 4, 6);

        if ((i = type & 0x03FF) == 0)
          i = IDSResultSet.defType;

        rsType = i;

        // A zero type, even after the default is applied, leaves the cur parameter out and is
        // recorded as forward-only.
        if (i == 0)
          rsType = ResultSet.TYPE_FORWARD_ONLY;
        else {
          send(GET_OPEN, 10, 4);
          // The type is sent relative to TYPE_FORWARD_ONLY, plus one. For example,
          // TYPE_SCROLL_INSENSITIVE (1004) is sent as 2.
          send(Integer.toString(i - ResultSet.TYPE_FORWARD_ONLY + 1));
         len = 1;
         }

        if ((i = conc & 0x03FF) == 0)
          i = IDSResultSet.defConc;

        rsConc = i;

        if (i == 0)
          rsConc = ResultSet.CONCUR_READ_ONLY;
        else {
          send(GET_OPEN, 15 - len, 4 + len);
          // The concurrency is sent relative to CONCUR_READ_ONLY, plus one. For example,
          // CONCUR_UPDATABLE (1008) is sent as 2.
          send(Integer.toString(i - ResultSet.CONCUR_READ_ONLY + 1));
          len = 1;
          }

        // st is sent only when it is positive.
        if (j > 0) {
          send(GET_OPEN, 20 - len, 3 + len);
          send(Integer.toString(j));
          len = 1;
          }

        send(GET_OPEN, 24 - len, 5 + len);
        send(Integer.toString(conn.tid));
        send(Socket.HTTP_2CRLF);

        // When verify(201) is false, the server id is read from the reply. Otherwise the socket
        // switches to SSL if the connection uses it.
        if (!verify(201)) {
          sid = readInt();
          }
        else if (conn.onSSL())
          enableSSL(conn.getContext());
        }
      }
    catch (IOException e) {
      conn.onException(e);
      }

    roundMode = 6;

    // A connection cache size below 1 falls back to the class-wide default.
    if ((cacheSize = conn.rsc) < 1)
      cacheSize = defCacheSize;

    this.conn = conn;
    open = true;
    }

  protected boolean submit(String sql, int mode) throws SQLException {
    int count = 0;
    try {
      synchronized (lock) {
        // send to server: mode, statement
        request(0xA0 | mode);
        sendString(sql);
        verify(200);
        // receive from server
        count = readInt();   // updateCount
        maxWidth = readInt();
        if (mode == 0) {
          resultSet = null;
          // The result set must be created after updateCount is stored, since getColumnCount reads
          // it.
          if ((updateCount = count) < 0)
            resultSet = new IDSResultSet(this);
          }
        else if (count > 0) {
          IDSColumn noOne[];
          int i;

          // params is one-based, so index 0 stays null and the array holds count + 1 slots.
          noOne = (params = new IDSColumn[count + 1]);
          for (i = 1; i <= count; i += 1) {
            params[i] = new IDSColumn();
            noOne = params;
            // The fields must be read in exactly this order to stay in step with the server's
            // reply.
            noOne[i].fSqlType = (short) readInt();
            noOne[i].ibScale = (short) readInt();
            noOne[i].cbColDef = readInt();
            noOne[i].fNullable = (short) readInt();
            noOne[i].szColName = readString();
            noOne[i].szColType = readString();
            }
          }
        }
      }
    catch (IOException e) {
      onException(e);
      }
    return (count < 0);  // true if Results available
    }

  protected int getColumnCount() {
    int i = 0;
    // A non-negative updateCount means there are no result columns, so the method returns 0.
    if (updateCount < 0)
      i = -updateCount;
    return i;
    }

  protected static String 
    NOT_QUERY = "Non-query submitted through executeQuery().",
    NOT_UPDATE = "Query submitted through executeUpdate().";


  protected int postInfo(int start, int value) throws SQLException {

    // Negative values are rejected before anything is sent, so the stored setting is left
    // unchanged.
    if (value < 0)
      throw new SQLException("value < 0");

    try {
      synchronized (lock) {
        // start selects the setting: 4 field size, 5 max rows, 6 escape processing, 7 query
        // timeout.
        request(0x90 | start);
        sendInt(value);
        verify(0);
        }
      }
    catch (IOException e) {
      onException(e);
      }

    return value;
    }

  // closes the current result set on the server if it is the given one;
  // any failure is ignored
  protected void close(ResultSet rs) {
    try {
      synchronized (lock) {
        if (open)
          if (rs == resultSet) {
            resultSet = null;
            request(25);
            verify(0);
            }
        }
      }
    catch (Throwable any) { }
    }

  // ============ IDSStatement public methods ==============

  /*
   * Sets the rounding mode. Default: 6.
   */
  public void setRoundingMode(int mode) {
    roundMode = mode;
    }

  // client cache size
  public int getCacheSize() { return cacheSize; }

  public void setCacheSize(int size) {
    if (size >= 0)
      cacheSize = size;
    }

  public static int getDefaultCacheSize() { return defCacheSize; }

  public static void setDefaultCacheSize(int size) {
    if (size >= 0)
      defCacheSize = size;
    }

  // ================== java.sql.Statement methods =================

  public ResultSet executeQuery(String sql) throws SQLException {
    if (!execute(sql)) throw new SQLException(NOT_QUERY);
    return resultSet;
    }

  public int executeUpdate(String sql) throws SQLException {
    if (execute(sql)) throw new SQLException(NOT_UPDATE);
    return updateCount;
    }

  public void close() throws SQLException {

    // The watcher may claim this close by adding an observer to the passed Observable. In that
    // case the socket stays open.
    if (watcher != null && open) {
      Observable o = new Observable();
      watcher.update(o, this);
      if (o.countObservers() > 0)
        return;
      }

    super.close();

    }

  public int getMaxFieldSize() throws SQLException { return maxWidth; }

  public void setMaxFieldSize(int max) throws SQLException {
    maxWidth = postInfo(4, max);
    }

  public int getMaxRows()  throws SQLException { return _maxRows; }

  public void setMaxRows(int max) throws SQLException {
    _maxRows = postInfo(5, max);
    }

  public void setEscapeProcessing(boolean enable) throws SQLException {
    postInfo(6, (enable) ? 1: 0);
    }

  public int getQueryTimeout() throws SQLException { return queryTimeout; }

  public void setQueryTimeout(int seconds) throws SQLException {
    queryTimeout = postInfo(7, seconds);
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
    getError();    // clear warning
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
    cursorName = name;
    }

  public boolean execute(String sql) throws SQLException {
    return submit(sql, 0);
    }

  public ResultSet getResultSet() throws SQLException { return resultSet; }

  public int getUpdateCount() throws SQLException {
    // Any negative internal count, which marks a result set, is reported as -1.
    if (updateCount < 0) return -1;
    return updateCount;
    }

  public boolean getMoreResults() throws SQLException {
    boolean flag;

    // flag starts true and updateCount starts at -1. Both are replaced once the server answers.
    flag = (updateCount = -1) < 0;

    try {
      synchronized (lock) {
        resultSet = null;
        request(2);
        // When verify(404) is true, another result follows. Otherwise the remaining input is
        // discarded and there are no more results.
        if (verify(404)) {
          updateCount = readInt();
          if (updateCount < 0)
            resultSet = new IDSResultSet(this);
          flag = updateCount < 0;
          }
        else {
          flushInput();
          flag = false;
          }
        }
      }
    catch (IOException e) {
      onException(e);
      }

    return flag;
    }


  // ============ java.sql.Statement result set properties ===========


  public int getResultSetType() throws SQLException { return rsType; }

  public int getResultSetConcurrency() throws SQLException { return rsConc; }

  }
