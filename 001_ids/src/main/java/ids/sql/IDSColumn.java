/*
 * Carries the metadata and the fetched value state of one result column, and the same class also
 * acts as a JDBC Savepoint. dwFlags packs boolean attribute bits together with two 2-bit fields,
 * which writability and searchability extract. getBytes fetches long column data from an IDSSocket
 * on first use and splits an optional segment-info prefix from the value into lob. className maps
 * fSqlType to the Java class a getter returns.
 */
package ids.sql;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;

public class IDSColumn implements Savepoint {
  public short fSqlType; // SQL type of column
  public short ibScale; // max number of decimal digits (decimal types)
  public int cbColDef; // column length or accuracy

  /**
   * When bit value 4 is set, the value held in binary starts with a segment-info prefix that
   * getBytes splits off.
   */
  public short fNullable; // nullability and segment flags
  public String szColName; // name of column
  public String szValue; // place holder for partial results
  public byte[] binary; // place holder for partial data
  public byte[] lob; // place holder for segment info
  public int dwFlags; // attribute package
  public int fDispSize; // preferable size for display
  public String szLabel; // usually long name of column
  public String szTable; // table name
  public String szSchema; // schema name to which szTable belongs
  public String szCatalog; // catalog name to which szTable belongs
  public String szColType; // data source-dependent data type name

  /**
   * The first four constants are single-bit masks within dwFlags. The two triples that follow are
   * values of 2-bit fields, not masks.
   */
  public static final int autoIncrement = 0x0001;
  public static final int caseSensitive = 0x0002;
  public static final int currency = 0x0004;
  public static final int signed = 0x0008;
  public static final int readOnly = 0;
  public static final int definitelyWritable = 1;
  public static final int writable = 2;
  public static final int unsearchable = 0;
  public static final int likeOnly = 1;
  public static final int allExceptLike = 2;

  protected static final int shiftReadWrite = 4;
  protected static final int shiftSearch = 6;
  protected static final int maskReadWrite = 3;
  protected static final int maskSearch = 3;

  /**
   * Example: dwFlags 0x25 gives (0x25 >> 4) & 3 = 2, which is writable.
   */
  protected int writability () {
    return dwFlags >> shiftReadWrite & maskReadWrite;
  }

  /**
   * Example: dwFlags 0x80 gives (0x80 >> 6) & 3 = 2, which is allExceptLike.
   */
  protected int searchability () {
    return dwFlags >> shiftSearch & maskSearch;
  }

  protected boolean isBinary () {
    switch (fSqlType) {
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
      return true;
    }
    return false;
  }

  protected byte[] getBytes (IDSSocket con, int num, boolean cached)
      throws SQLException {
    if (binary == null &&
        !cached &&
        ibScale < 0) {
      // A fetch happens only for long types, and only when nothing is held, the value is not
      // cached and ibScale is negative.
      if (fSqlType == Types.LONGVARCHAR || fSqlType == Types.LONGVARBINARY) {
        try {
          synchronized (con.lock) {
            con.request(IDSSocket.FETCH | IDSSocket.COL);
            con.sendInt(num);
            con.verify(200);

            // The array follows only when the status int is -1; any other status leaves binary
            // null.
            if (con.readInt() == -1) {
              binary = con.readArray();
            }
          }
        }
        catch (IOException e) {
          con.onException(e);
        }
      }
    }

    // unpack segment info
    if (binary != null && (fNullable & 4) != 0 && lob == null) {
      byte[] data = binary;
      // The first two bytes give the prefix length, high byte first. For a value starting 0x00
      // 0x03, lob gets bytes 2 to 4 and binary is replaced by the rest. The lob == null check
      // prevents splitting the shortened array a second time.
      int size = (data[0] & 0xFF) << 8
                 | (data[1] & 0xFF);
      System.arraycopy(data, 2, lob = new byte[size], 0, size);
      binary = new byte[data.length - size - 2];
      System.arraycopy(data, size + 2, binary, 0, binary.length);
    }
    return binary;
  }

  protected String className () {
    String name;
    switch (fSqlType) {
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
      name = "java.lang.Integer";
      break;
    case Types.BIT:
      name = "java.lang.Boolean";
      break;
    case Types.BIGINT:
      name = "java.lang.Long";
      break;
    case Types.DECIMAL:
    case Types.NUMERIC:
      name = "java.math.BigDecimal";
      break;
    case Types.REAL:
      name = "java.lang.Float";
      break;
    case Types.FLOAT:
    case Types.DOUBLE:
      name = "java.lang.Double";
      break;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
      name = "byte[]";
      break;
    case Types.DATE:
      name = "java.sql.Date";
      break;
    case Types.TIME:
      name = "java.sql.Time";
      break;
    case Types.TIMESTAMP:
      name = "java.sql.Timestamp";
      break;
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.LONGVARCHAR:
      name = "java.lang.String";
      break;
    case Types.BLOB:
      name = "java.sql.Blob";
      break;
    case Types.CLOB:
      name = "java.sql.Clob";
      break;
    case Types.REF:
      name = "java.sql.Ref";
      break;
    case Types.ARRAY:
      name = "java.sql.Array";
      break;
    default:
      name = "java.lang.Object";
      break;
    }
    return name;
  }

  // class IDSColumn also serves as Savepoint

  public int getSavepointId () throws SQLException {
    if (szColName != null) {
      throw new SQLException("Named savepoint");
    }
    return cbColDef;
  }

  public String getSavepointName () throws SQLException {
    if (szColName == null) {
      throw new SQLException("Un-named savepoint");
    }
    return szColName;
  }
}
