package j102.sql;

import java.math.BigDecimal;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A PreparedStatement represents a single SQL instruction
 */
public interface PreparedStatement extends Statement {

    /**
     * Executes the SQL statement.
     * @return the ResultSet.
     */
    ResultSet executeQuery()
            throws SQLException;

    /**
     * Executes the SQL statement.
     * @return the update count.
     */
    int executeUpdate()
            throws SQLException;

    /**
     * Sets an input parameter to SQL NULL.
     * @param paramIndex The parameter index.
     * @param sqlType The SQL type.
     */
    void setNull(int paramIndex, int sqlType)
            throws SQLException;

    /**
     * Each setter below binds one input parameter, numbered by paramIndex as in setNull. Because
     * this interface extends Statement, the execute methods that take SQL remain beside the
     * parameterless ones.
     */
    void setBoolean(int paramIndex, boolean x)
            throws SQLException;

    void setByte(int paramIndex, byte x)
            throws SQLException;

    void setShort(int paramIndex, short x)
            throws SQLException;

    void setInt(int paramIndex, int x)
            throws SQLException;

    void setLong(int paramIndex, long x)
            throws SQLException;

    void setFloat(int paramIndex, float x)
            throws SQLException;

    void setDouble(int paramIndex, double x)
            throws SQLException;

    void setBigDecimal(int paramIndex, BigDecimal x)
            throws SQLException;

    void setString(int paramIndex, String x)
            throws SQLException;

    void setBytes(int paramIndex, byte[] x)
            throws SQLException;

    void setDate(int paramIndex, Date x)
            throws SQLException;

    void setTime(int paramIndex, Time x)
            throws SQLException;

    void setTimestamp(int paramIndex, Timestamp x)
            throws SQLException;

    void setAsciiStream(int paramIndex, InputStream x, int length)
            throws SQLException;

    void setUnicodeStream(int paramIndex, InputStream x, int length)
            throws SQLException;

    void setBinaryStream(int paramIndex, InputStream x, int length)
            throws SQLException;

    void clearParameters()
            throws SQLException;

    void setObject(int paramIndex, Object x, int targetSqlType, int scale)
            throws SQLException;

    void setObject(int paramIndex, Object x, int targetSqlType)
            throws SQLException;

    void setObject(int paramIndex, Object x)
            throws SQLException;


    /**
     * Executes any SQL statement.
     * @return true if a ResultSet is available.
     */
    boolean execute()
            throws SQLException;
}
