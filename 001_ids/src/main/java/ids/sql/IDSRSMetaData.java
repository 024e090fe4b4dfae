/*
 * Builds and answers column metadata for a result set or a parameter list, both held in one
 * IDSColumn array that is indexed from 1. One constructor asks the server over the statement's
 * socket for details on each column and stores them in the result set's own columns. The other
 * constructor wraps a given array. Every getter indexes the array with the caller's number, so
 * slot 0 is never reached by a valid column number, and a number past the count raises
 * ArrayIndexOutOfBoundsException. The ParameterMetaData methods reuse the column getters.
 */
package ids.sql;

import java.io.IOException;
import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

//  **************************************************************  
//  IDSRSMetaData     Result Set Meta Data (implements interface)	*
//  **************************************************************  

/**
*
*  This class implements the ResultSetMetaData interface.  Methods
*  in this class retrieve meta data for Result Sets opened by
*  this driver.
*/
public class IDSRSMetaData implements ResultSetMetaData, ParameterMetaData
{

  protected IDSRSMetaData(IDSResultSet rs) throws SQLException
  {
    IDSStatement ss = rs.stmt;
    IDSColumn[] col = rs.columns;

    try
    {
      // Holding the statement's lock keeps the request, the verify and all the reads together, so
      // another thread sharing the socket cannot interleave its own exchange.
      synchronized (ss.lock)
      {
        ss.request(IDSSocket.INFO | IDSSocket.COL);
        ss.sendInt(0);
        ss.verify(200);

        // The count arrives negated. For example, -3 gives cnt 3 and fills columns 1 to 3, while a
        // zero or positive value leaves the loop empty.
        int cnt = -ss.readInt();
        for (int idx = 1; idx <= cnt; idx++)
        {
          // These reads must follow the server's field order for each column: two 4-byte values,
          // then five strings.
          col[idx].dwFlags = ss.read(4);
          col[idx].fDispSize = ss.read(4);
          col[idx].szLabel = ss.readString();
          col[idx].szTable = ss.readString();
          col[idx].szSchema = ss.readString();
          col[idx].szCatalog = ss.readString();
          col[idx].szColType = ss.readString();
        }
      }
    }
    catch (IOException e) { ss.onException(e); }

    // The result set's own array is kept rather than a new one, so the fields just read are
    // visible through both objects.
    columns = col;
  }

  protected IDSRSMetaData(IDSColumn[] cols)
  {
    // A null array becomes a single unused slot, so getColumnCount reports 0.
    columns = cols != null ? cols  : new IDSColumn[1];
  }

  protected IDSColumn[] columns;

  public int getColumnCount() throws SQLException
  {
    // Index 0 is not a column, so the count is one less than the array length.
    return columns.length - 1;
  }

  public boolean isAutoIncrement(int column) throws SQLException
  {
    return ((columns[column].dwFlags & IDSColumn.autoIncrement) != 0);
  }

  public boolean isCaseSensitive(int column) throws SQLException
  {
    return ((columns[column].dwFlags & IDSColumn.caseSensitive) != 0);
  }

  public boolean isSearchable(int column) throws SQLException
  {
    return columns[column].searchability() != IDSColumn.unsearchable;
  }

  public boolean isCurrency(int column) throws SQLException
  {
    return ((columns[column].dwFlags & IDSColumn.currency) != 0);
  }

  public int isNullable(int column) throws SQLException
  {
    // Only the low two bits of fNullable are returned here.
    return getParamInfo(column) & 0x03;
  }

  public boolean isSigned(int column) throws SQLException
  {
    IDSColumn col = columns[column];
    // When bits 4 to 6 of fNullable equal 3, the value getParameterMode would return, the signed
    // flag decides. Otherwise the column is signed unless bit 0x08 is set. For example, 0x31 uses
    // dwFlags, while 0x08 gives false.
    return (col.fNullable & 0x70) == 0x30 ?
        (col.dwFlags & IDSColumn.signed) != 0 : (col.fNullable & 0x08) == 0;
  }

  public int getColumnDisplaySize(int column) throws SQLException
  {
    return columns[column].fDispSize;
  }

  public String getColumnLabel(int column) throws SQLException
  {
    return columns[column].szLabel;
  }

  public String getColumnName(int column) throws SQLException
  {
    return columns[column].szColName;
  }

  public String getSchemaName(int column) throws SQLException
  {
    return columns[column].szSchema;
  }

  public int getPrecision(int column) throws SQLException
  {
    return columns[column].cbColDef;
  }

  public int getScale(int column) throws SQLException
  {
    return columns[column].ibScale;
  }

  public String getTableName(int column) throws SQLException
  {
    return columns[column].szTable;
  }

  public String getCatalogName(int column) throws SQLException
  {
    return columns[column].szCatalog;
  }

  public int getColumnType(int column) throws SQLException
  {
    return columns[column].fSqlType;
  }

  public String getColumnTypeName(int column) throws SQLException
  {
    return columns[column].szColType;
  }

  public boolean isReadOnly(int column) throws SQLException
  {
    return columns[column].writability() == IDSColumn.readOnly;
  }

  public boolean isWritable(int column) throws SQLException
  {
    // Any column that is not read-only counts as writable, including a definitely writable one.
    return columns[column].writability() != IDSColumn.readOnly;
  }

  public boolean isDefinitelyWritable(int column) throws SQLException
  {
    return columns[column].writability() == IDSColumn.definitelyWritable;
  }

  public String getColumnClassName(int column) throws SQLException
  {
    return columns[column].className();
  }

  public short getParamInfo(int column)
  {
    return columns[column].fNullable;
  }

  /**
   * Each parameter number is a column index into the same 1-based array.
   */
  public String getParameterName(int param) throws SQLException
  {
    return getColumnName(param);
  }

  public int getParameterCount() throws SQLException
  {
    return getColumnCount();
  }

  public int getParameterType(int param) throws SQLException
  {
    return getColumnType(param);
  }

  public String getParameterTypeName(int param) throws SQLException
  {
    return getColumnTypeName(param);
  }

  public String getParameterClassName(int param) throws SQLException
  {
    return getColumnClassName(param);
  }

  public int getParameterMode(int param) throws SQLException
  {
    // This takes bits 4 to 6 of fNullable. For example, 0x31 shifted right by 4 is 3, and 3 masked
    // with 0x07 gives 3.
    return (getParamInfo(param) >> 4) & 0x07;
  }

  // JDBC 4 members
  public <T> T unwrap(Class<T> iface) throws SQLException { return null; }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
}

/* IDSRSMetaData.java (End) */
