/*
 * Reads the output parameters of a stored procedure call from the server. registerOutParameter
 * records each parameter's type locally in outType and sends the registration through regInt; it
 * must run before that parameter is read, since every getter picks its decoding from outType. Each
 * getter builds on getString, which fetches the value under the shared lock as text, or on
 * getBytes, which fetches raw bytes. Both set isNull, which wasNull reports.
 */
package j102.sql;

import java.math.BigDecimal;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/** Informix implementation of CallableStatement.
  */

public class IDSCallable extends IDSPrepared implements CallableStatement
{
  protected IDSCallable(String sql, IDSConnection connection,
    int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    super(sql, connection, resultSetType, resultSetConcurrency | 0x800);
  }

  /**
   * One char per parameter, at slot index-1; setLength pads unregistered slots with char 0, so
   * they read as type 0.
   */
  protected StringBuffer outType = new StringBuffer(8);

  // Registered types are stored as chars; the short cast restores negative type codes.
  protected int getParamType(int index)
  {
    // An index past the last registered slot, or index 0, makes charAt throw
    // StringIndexOutOfBoundsException.
    return((short) outType.charAt(index-1));
  }

  protected String getDateTime(int index, boolean justDate)
    throws SQLException
  {
    String s = getString(index);
    if (s != null && getParamType(index) == Types.TIMESTAMP)
    {
      // Finds the char before the hour field. For "2001-02-03 04:05:06" the first ':' is at 13, so
      // offset is 10; the date part is substring(0,10) = "2001-02-03" and the time part is
      // substring(11,19) = "04:05:06".
      int offset = s.indexOf(':') - 3;
      // No ':' gives offset -4, and a string too short to hold hh:mm:ss after offset also fails,
      // so both throw.
      if (offset < 8 || offset+9 > s.length())
      {
        throw new SQLException("Unknown TIMESTAMP format: " + s);
      }
      else
      {
        if (justDate)
        {
          s = s.substring(0, offset);
        }
        else
        {
          s = s.substring(offset+1, offset+9);
        }
      }
    }
    return(s);
  }

  // Must supply scale, so supply -1: signify to ignore.

  public void registerOutParameter(int index, int type)
    throws SQLException
  {
    // Passes scale -1 to mark that no scale was given.
    registerOutParameter(index, type, -1);
  }

  public void registerOutParameter(int index, int type, int scale)
    throws SQLException
  {
    if (outType.length() < index)
    {
      outType.setLength(index);
    }
    outType.setCharAt(index-1, (char)type);
    // Sends request code 145 followed by index, type and scale, in that order.
    regInt(145);
    regInt(index);
    regInt(type);
    regInt(scale);
  }

  protected boolean isNull;

  public boolean wasNull()
    throws SQLException
  {
    return(isNull);
  }

  public String getString(int index)
    throws SQLException
  {
    String s = null;

    try
    {
      synchronized (lock)
      {
        // Fetch the output parameter value from the server.
        request(17);
        sendInt(index);
        verify(200);

        // Binary types are converted to a hex string so that callers of getString still get text.
        switch (getParamType(index))
        {
          case Types.BINARY:
          case Types.VARBINARY:
          case Types.LONGVARBINARY:
            s = IDSResultSet.hexString(readArray());
            break;
          default:
            s = readString();
            break;
        }
      }
    }
    catch (IOException e)
    {
      // If onException returns instead of throwing, s stays null and the value is reported as
      // null.
      onException(e);
    }

    isNull = (s == null);
    return(s);
  }

  public boolean getBoolean(int index)
    throws SQLException
  {
    // Any nonzero integer is true, so "2" and "-1" both give true.
    return(getInt(index) != 0);
  }

  public byte getByte(int index)
    throws SQLException
  {
    // Narrowing keeps the low 8 bits: 300 becomes 44.
    return((byte) getInt(index));
  }

  public short getShort(int index)
    throws SQLException
  {
    return((short) getInt(index));
  }

  public int getInt(int index)
    throws SQLException
  {
    String s = getString(index);

    // A null or empty value gives 0; wasNull tells the two apart from a real zero.
    if (s == null || s.length() == 0)
    {
      return(0);
    }
    else if (s.indexOf('.') >= 0)
    {
      // Decimal text is truncated toward zero: "12.7" gives 12, "-12.7" gives -12.
      return(Double.valueOf(s).intValue());
    }
    else
    {
      return(Integer.parseInt(s));
    }
  }

  public long getLong(int index)
    throws SQLException
  {
    String s = getString(index);

    if (s == null || s.length() == 0)
    {
      return(0);
    }
    else if (s.indexOf('.') >= 0)
    {
      return(Double.valueOf(s).longValue());
    }
    else
    {
      return(Long.parseLong(s));
    }
  }

  public float getFloat(int index)
    throws SQLException
  {
    String s = getString(index);
    if (s == null)
    {
      // Only a null value maps to 0; any other text goes to Float.valueOf.
      return(0);
    }
    else
    {
      return(Float.valueOf(s).floatValue());
    }
  }

  public double getDouble(int index)
    throws SQLException
  {
    String s = getString(index);
    if (s == null)
    {
      return(0);
    }
    else
    {
      return(Double.valueOf(s).doubleValue());
    }
  }

  public BigDecimal getBigDecimal(int index, int scale)
    throws SQLException
  {
    String s = getString(index);
    if (s == null)
    {
      return(null);
    }
    else if (scale < 0)
    {
      // A negative scale, as passed by getObject, keeps the scale of the server's text.
      return(new BigDecimal(s));
    }
    else
    {
      // roundMode decides how extra digits are dropped when scale is below the text's own scale.
      return(new BigDecimal(s).setScale(scale, roundMode));
    }
  }

  public byte[] getBytes(int index)
    throws SQLException
  {
    byte[] b = null;

    try
    {
      synchronized (lock)
      {
        request(17);
        sendInt(index);
        verify(200);
        // Unlike getString, the bytes are returned raw whatever type was registered.
        b = readArray();
        isNull = (b == null);
      }
    }
    catch (IOException e)
    {
      onException(e);
    }

    return(b);
  }

  public Date getDate(int index)
    throws SQLException
  {
    String s = getDateTime(index, true);
    if (s == null)
    {
      return(null);
    }
    else
    {
      // The date part must follow yyyy-mm-dd for Date.valueOf to parse it.
      return(Date.valueOf(s));
    }
  }

  public Time getTime(int index)
    throws SQLException
  {
    String s = getDateTime(index, false);
    if (s == null)
    {
      return(null);
    }
    else
    {
      return(Time.valueOf(s));
    }
  }

  public Timestamp getTimestamp(int index)
    throws SQLException
  {
    String s = getString(index);
    if (s == null)
    {
      return(null);
    }
    else
    {
      // The whole server string is handed to java.sql.Timestamp.valueOf, which expects yyyy-mm-dd
      // hh:mm:ss[.f...].
      return(Timestamp.valueOf(s));
    }
  }

  public Object getObject(int index)
    throws SQLException
  {
    // Each branch does its own fetch from the server. An unregistered type (0) falls to the
    // default and is returned as a String.
    switch (getParamType(index))
    {
      case Types.BIT:
        return(new Boolean(getBoolean(index)));
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        return(new Integer(getInt(index)));
      case Types.BIGINT:
        return(new Long(getLong(index)));
      case Types.REAL:
        return(new Float(getFloat(index)));
      case Types.FLOAT:
      case Types.DOUBLE:
        return(new Double(getDouble(index)));
      case Types.DECIMAL:
      case Types.NUMERIC:
        return(getBigDecimal(index, -1));
      case Types.DATE:
        return(getDate(index));
      case Types.TIME:
        return(getTime(index));
      case Types.TIMESTAMP:
        return(getTimestamp(index));
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return(getBytes(index));
      default:
        return(getString(index));
    }
  }
}
