/*
 * Declares how query results are read: next moves through rows, and each value getter comes in two
 * forms, one taking a column index and one taking a column name, while findColumn turns a column
 * name into an int. IDSStatement hands out IDSResultSet objects through this type from
 * executeQuery and getResultSet.
 */
package j102.sql;

import java.math.BigDecimal;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;

public interface ResultSet {

    boolean next()
            throws SQLException;

    /**
     * Called by IDSStatement.getMoreResults before it requests the next result.
     */
    void close()
            throws SQLException;

    boolean wasNull()
            throws SQLException;

    String getString(int columnIndex)
            throws SQLException;

    boolean getBoolean(int columnIndex)
            throws SQLException;

    byte getByte(int columnIndex)
            throws SQLException;

    short getShort(int columnIndex)
            throws SQLException;

    int getInt(int columnIndex)
            throws SQLException;

    long getLong(int columnIndex)
            throws SQLException;

    float getFloat(int columnIndex)
            throws SQLException;

    double getDouble(int columnIndex)
            throws SQLException;

    /**
     * Takes a scale argument besides the column.
     */
    BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException;

    byte[] getBytes(int columnIndex)
            throws SQLException;

    /**
     * Date here resolves to j102.sql.Date, since java.util.Date is not imported; Time is the
     * package's own class, whose date getters throw.
     */
    Date getDate(int columnIndex)
            throws SQLException;

    Time getTime(int columnIndex)
            throws SQLException;

    /**
     * Timestamp, unlike Date and Time, comes from java.sql.
     */
    Timestamp getTimestamp(int columnIndex)
            throws SQLException;

    /**
     * Three stream forms, ascii, unicode and binary, each return a plain InputStream.
     */
    InputStream getAsciiStream(int columnIndex)
            throws SQLException;

    InputStream getUnicodeStream(int columnIndex)
            throws SQLException;

    InputStream getBinaryStream(int columnIndex)
            throws SQLException;

    String getString(String columnName)
            throws SQLException;

    boolean getBoolean(String columnName)
            throws SQLException;

    byte getByte(String columnName)
            throws SQLException;

    short getShort(String columnName)
            throws SQLException;

    int getInt(String columnName)
            throws SQLException;

    long getLong(String columnName)
            throws SQLException;

    float getFloat(String columnName)
            throws SQLException;

    double getDouble(String columnName)
            throws SQLException;

    BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException;

    byte[] getBytes(String columnName)
            throws SQLException;

    Date getDate(String columnName)
            throws SQLException;

    Time getTime(String columnName)
            throws SQLException;

    Timestamp getTimestamp(String columnName)
            throws SQLException;

    InputStream getAsciiStream(String columnName)
            throws SQLException;

    InputStream getUnicodeStream(String columnName)
            throws SQLException;

    InputStream getBinaryStream(String columnName)
            throws SQLException;

    SQLWarning getWarnings()
            throws SQLException;

    void clearWarnings()
            throws SQLException;

    String getCursorName()
            throws SQLException;

    /**
     * ResultSetMetaData is resolved in this package.
     */
    ResultSetMetaData getMetaData()
            throws SQLException;

    /**
     * getObject returns Object, leaving the Java type to the implementation.
     */
    Object getObject(int columnIndex)
            throws SQLException;

    Object getObject(String columnName)
            throws SQLException;

    int findColumn(String columnName)
            throws SQLException;
}
