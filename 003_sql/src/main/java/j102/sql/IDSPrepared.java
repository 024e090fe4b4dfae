/*
 * Implements a prepared statement that records each parameter as integer entries in a growable
 * register, plus one queued value per parameter, then replays both to the server when executed.
 * The setters funnel into regCommon, which writes an opcode, column and SQL type, while the value
 * (string, byte array, null or IDSStream) is appended to batch. execute walks the register and
 * calls sendParam for each record. sendParam consumes values from the front of batch in the same
 * order and parks streams by column so they can be sent when the server asks for them. The
 * register and queue are emptied at the end of every execute, so parameters are set again before
 * each run.
 */
package j102.sql;

import java.math.BigDecimal;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 *   Prepared statement
 *
 * @see    IDSStatement
 * @see    PreparedStatement
 */
public class IDSPrepared extends IDSStatement implements PreparedStatement {

   /**
    * Stream parameters indexed by column minus one; sendParam fills it, and execute reads it when
    * the server requests stream data by parameter number.
    */
   protected Vector streams;
   /**
    * Values queued in the same order as their register records; sendParam removes from the front,
    * so every record must add exactly one value here.
    */
   protected Vector batch;
   /**
    * Flat list of ints: per parameter 144, column and SQL type, plus one length or scale entry
    * when the column is stored negated.
    */
   protected int[] reg;
   /**
    * Count of used entries in reg, not of parameters; zero means nothing is registered and execute
    * sends only EXEC.
    */
   protected int size;

   protected IDSPrepared(String sql, IDSConnection cn, int rsType, int conc)
      throws SQLException {
      // The statement is prepared on the server at once, under the shared lock so its request and
      // reply are not interleaved with other users of the connection.
      super(cn, rsType, conc | 0x400);
      synchronized (lock) {
         submit(sql, IDSSocket.PREP);
      }
      streams = new Vector();
      batch = new Vector();
      reg = new int[32];
   }

   /*
    * Appends a value to the parameter register, doubling it when full.
    */
   protected void regInt(int dat) {
      // The array grows right after the write that fills it, so the next call always has a free
      // slot; e.g., the 32nd entry triggers a 64-slot copy.
      reg[size++] = dat;
      if (size == reg.length) {
         int[] grow = new int[size << 1];
         System.arraycopy(reg, 0, grow, 0, size);
         reg = grow;
      }
   }

   protected void regCommon(int column, int sType) {
      // Every parameter record starts with these three entries, which execute and sendParam read
      // back in this order.
      regInt(144);
      regInt(column);
      regInt(sType);
   }

   protected void setStream(int column, InputStream i, int length,
      int setType, int dType) throws SQLException {
      // A null stream is sent as an SQL NULL of the requested type instead of a stream record.
      if (i == null) {
         setNull(column, setType);
         return;
      }
      // Negating the column tells sendParam that one more entry, the length, follows the type.
      regCommon(-column, setType);
      // For dType 2, as used by setUnicodeStream, the length is halved before it is registered,
      // e.g., 100 becomes 50.
      regInt((dType == 2) ? (length >> 1) : length);
      batch.addElement(new IDSStream(this, i, length, dType));
   }

   public void setString(int column, Object o, int sType) throws SQLException {
      // A non-null value is sent as its toString text; null stays null and later goes out as a
      // null object.
      if (o != null) {
         o = o.toString();
      }
      regCommon(column, sType);
      batch.addElement(o);
   }

   public ResultSet executeQuery() throws SQLException {
      // execute returns true only when the reply gave a negative update count and a result set was
      // built.
      if (!execute()) {
         throw new SQLException(ERROR_NOT_QUERY);
      }
      return resultSet;
   }

   public int executeUpdate() throws SQLException {
      if (execute()) {
         throw new SQLException(ERROR_NOT_UPDATE);
      }
      return updateCount;
   }

   public void setNull(int column, int sType) throws SQLException {
      regCommon(column, sType);
      // A null entry in batch makes sendParam send a null object for this parameter.
      batch.addElement(null);
   }

   public void setBoolean(int column, boolean x) throws SQLException {
      setString(column, (x) ? "1" : "0", Types.BIT);
   }

   public void setByte(int column, byte x) throws SQLException {
      setString(column, Integer.toString(x), Types.TINYINT);
   }

   public void setShort(int column, short x) throws SQLException {
      setString(column, Integer.toString(x), Types.SMALLINT);
   }

   public void setInt(int column, int x) throws SQLException {
      setString(column, Integer.toString(x), Types.INTEGER);
   }

   public void setLong(int column, long x) throws SQLException {
      setString(column, Long.toString(x), Types.BIGINT);
   }

   public void setFloat(int column, float x) throws SQLException {
      setString(column, Float.toString(x), Types.FLOAT);
   }

   public void setDouble(int column, double x) throws SQLException {
      setString(column, Double.toString(x), Types.DOUBLE);
   }

   public void setBigDecimal(int column, BigDecimal x) throws SQLException {
      setString(column, x, Types.NUMERIC);
   }

   public void setString(int column, String x) throws SQLException {
      // With an encoder set, the text is sent as encoded bytes, typed by character count: 300
      // characters gives LONGVARCHAR, 255 gives VARCHAR.
      if (encoder != null && x != null) {
         try {
            byte[] dat = x.getBytes(encoder);
            regCommon(column,
               (x.length() >= 256) ? Types.LONGVARCHAR : Types.VARCHAR);
            batch.addElement(dat);
            return;
         }
         catch (IOException i) {
            // getBytes fails before regCommon runs, so nothing is registered for the column when
            // the encoding is rejected.
            onException(i);
            return;
         }
      }
      setString(column, x, Types.VARCHAR);
   }

   public void setBytes(int column, byte[] x) throws SQLException {
      // Null or arrays under 256 bytes are VARBINARY; a 256-byte array is LONGVARBINARY.
      regCommon(column,
         (x == null || x.length < 256) ? Types.VARBINARY : Types.LONGVARBINARY);
      batch.addElement(x);
   }

   public void setDate(int column, Date x) throws SQLException {
      setString(column, x, Types.DATE);
   }

   public void setTime(int column, Time x) throws SQLException {
      setString(column, x, Types.TIME);
   }

   public void setTimestamp(int column, Timestamp x) throws SQLException {
      setString(column, x, Types.TIMESTAMP);
   }

   public void setAsciiStream(int column, InputStream x, int length)
      throws SQLException {
      setStream(column, x, length, Types.LONGVARCHAR, 1);
   }

   public void setUnicodeStream(int column, InputStream x, int length)
      throws SQLException {
      setStream(column, x, length, Types.LONGVARCHAR, 2);
   }

   public void setBinaryStream(int column, InputStream x, int length)
      throws SQLException {
      setStream(column, x, length, Types.LONGVARBINARY, 0);
   }

   public void clearParameters() throws SQLException {
      // Local records are dropped first, then request 147 asks the server to clear its side too,
      // and the reply is awaited.
      batch.removeAllElements();
      size = 0;
      try {
         synchronized (lock) {
            request(147);
            verify(0);
         }
      }
      catch (IOException i) {
         onException(i);
      }
   }

   public void setObject(int column, Object x, int sType, int scale)
      throws SQLException {
      // Only a non-null DECIMAL or NUMERIC value uses the scale; every other case falls through to
      // the three-argument form.
      if (x == null || (sType != Types.DECIMAL && sType != Types.NUMERIC)) {
         setObject(column, x, sType);
         return;
      }
      // The negated column makes sendParam send the scale in the slot streams use for their
      // length.
      regCommon(-column, sType);
      regInt(scale);
      batch.addElement(x.toString());
   }

   public void setObject(int column, Object x, int sType)
      throws SQLException {
      switch (sType) {
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
         if (x instanceof byte[]) {
            regCommon(column, sType);
            batch.addElement(x);
            return;
         }
         else if (x instanceof InputStream) {
            // An InputStream reaching setObject is registered with length 0, since no length is
            // given here.
            setStream(column, (InputStream) x, 0, sType, 0);
            return;
         }
         break;
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
         // With an encoder, strings for character types are sent as encoded bytes under the
         // requested type, not the length-based choice setString(int, String) makes.
         if (encoder != null && x instanceof String) {
            try {
               byte[] dat = ((String) x).getBytes(encoder);
               regCommon(column, sType);
               batch.addElement(dat);
               return;
            }
            catch (IOException i) {
               onException(i);
               return;
            }
         }
         else if (x instanceof InputStream) {
            setStream(column, (InputStream) x, 0, sType, 1);
            return;
         }
         break;
      }
      // Everything else, including null and unmatched types, is sent as text or null under the
      // given type.
      setString(column, x, sType);
   }

   public void setObject(int column, Object x) throws SQLException {
      // The order of checks picks the setter; null or an unknown object reaches setObject with
      // Types.OTHER.
      if (x instanceof String) {
         setString(column, (String) x);
      }
      else if (x instanceof BigDecimal) {
         setBigDecimal(column, (BigDecimal) x);
      }
      else if (x instanceof Boolean) {
         setBoolean(column, ((Boolean) x).booleanValue());
      }
      else if (x instanceof Integer) {
         setInt(column, ((Integer) x).intValue());
      }
      else if (x instanceof Long) {
         setLong(column, ((Long) x).longValue());
      }
      else if (x instanceof Float) {
         setFloat(column, ((Float) x).floatValue());
      }
      else if (x instanceof Double) {
         setDouble(column, ((Double) x).doubleValue());
      }
      else if (x instanceof byte[]) {
         setBytes(column, (byte[]) x);
      }
      else if (x instanceof Date) {
         setDate(column, (Date) x);
      }
      else if (x instanceof Time) {
         setTime(column, (Time) x);
      }
      else if (x instanceof Timestamp) {
         setTimestamp(column, (Timestamp) x);
      }
      else {
         setObject(column, x, Types.OTHER);
      }
   }

   public boolean execute() throws SQLException {
      try {
         synchronized (lock) {
            // With parameters, request 154 opens the list, each record follows, and EXEC then 26
            // close it.
            if (size != 0) {
               request(154);
               // each registered parameter: its opcode, then its fields
               for (int pos = 0; pos < size; ) {
                  int op = reg[pos++];
                  request(op);
                  pos = sendParam(op, pos);
               }
               request(IDSSocket.EXEC);
               request(26);
            }
            else {
               request(IDSSocket.EXEC);
            }
            // the server asks for stream data by parameter number
            while (!verify(204)) {
               // Parameter numbers are 1-based, hence fn-1 into streams; the loop ends once verify
               // sees status 200 instead of 204.
               int fn = readInt();
               ((IDSStream) streams.elementAt(fn-1)).sendData();
            }
            // A negative count means the statement produced rows, so a result set is built over
            // this statement.
            updateCount = readInt();
            if (updateCount < 0) {
               resultSet = new IDSResultSet(this);
            }
         }
      }
      catch (IOException i) {
         onException(i);
      }
      finally {
         // Cleared in finally so a failed run leaves no stale records that would put reg and batch
         // out of step next time.
         batch.removeAllElements();
         size = 0;
      }
      return updateCount < 0;
   }

   private int sendParam(int code, int idx) throws IOException {
      // For setInt(2, 7) the record is 144, 2, INTEGER with "7" queued; for setAsciiStream(3, in,
      // 10) it is 144, -3, LONGVARCHAR, 10 with an IDSStream queued.
      int column = reg[idx++];
      sendInt(column);            // column, negative if a length follows
      sendInt(reg[idx++]);        // sType
      if (column < 0) {
         sendInt(reg[idx++]);     // length or scale
         column = -column;
      }
      else if (code == 145) {
         sendInt(reg[idx++]);
         return idx;
      }
      // The oldest queued value belongs to this record, because setters register and queue in the
      // same order.
      Object obj = batch.elementAt(0);
      batch.removeElementAt(0);
      if (obj instanceof String) {
         sendArray((String) obj);
      }
      else if (obj instanceof byte[] || obj == null) {
         sendArray((byte[]) obj);
      }
      else {
         // Streams are not sent here; they are stored by column, growing the vector as needed,
         // until the server requests them during execute.
         if (streams.size() < column) {
            streams.setSize(column);
         }
         streams.setElementAt(obj, column - 1);
      }
      return idx;
   }

}
