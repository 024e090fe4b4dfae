package j102.sql;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Interface for Callable Statements: parameterized stored procedures.
  */

public interface CallableStatement extends PreparedStatement
{
  /** Set output parameter type.
    * @param index  Parameter index (1, 2, ...).
    * @param type   Type (see java.sql.Types).
    */
  public void registerOutParameter(int index, int type)
    throws SQLException;

  /** Set output parameter type.
    * @param index  Parameter index (1, 2, ...).
    * @param type   Type (see java.sql.Types).
    * @param scale  Number of digits after decimal point.
    */
  public void registerOutParameter(int index, int type, int scale)
    throws SQLException;

  /** Did last getXXX return null?
    */
  public boolean wasNull()
    throws SQLException;

  /** Get String value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public String getString(int index)
    throws SQLException;

  /** Get boolean value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public boolean getBoolean(int index)
    throws SQLException;

  /** Get byte value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public byte getByte(int index)
    throws SQLException;

  /** Get short value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public short getShort(int index)
    throws SQLException;

  /** Get int value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public int getInt(int index)
    throws SQLException;

  /** Get long value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public long getLong(int index)
    throws SQLException;

  /** Get float value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public float getFloat(int index)
    throws SQLException;

  /** Get double value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public double getDouble(int index)
    throws SQLException;

  /** Get BigDecimal value.
    * @param index  Parameter index within procedure (1, 2, ...).
    * @param scale  Number of digits after decimal point.
    */
  public BigDecimal getBigDecimal(int index, int scale)
    throws SQLException;

  /** Get binary value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public byte[] getBytes(int index)
    throws SQLException;

  /** Get Date value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public Date getDate(int index)
    throws SQLException;

  /** Get Time value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public Time getTime(int index)
    throws SQLException;

  /** Get Timestamp value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public Timestamp getTimestamp(int index)
    throws SQLException;

  /** Get Object value.
    * @param index  Parameter index within procedure (1, 2, ...).
    */
  public Object getObject(int index)
    throws SQLException;
}
