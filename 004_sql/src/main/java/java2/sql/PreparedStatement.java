/*
 * Declares the prepared-statement contract of this package's JDBC-style API on top of its own
 * Statement: execute methods without SQL text, typed parameter setters, batching of parameter sets
 * and result metadata. Date, Time, Timestamp and SQLException come from java.sql, while Ref, Blob,
 * Clob, Array, ResultSet and ResultSetMetaData resolve to this package's own types because none is
 * imported.
 */
package java2.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public
interface PreparedStatement extends Statement
{
	/**
	 * These run the SQL fixed when the statement was prepared, unlike the forms taking SQL text.
	 */
	public ResultSet executeQuery() throws SQLException;
	public int executeUpdate() throws SQLException;
	/**
	 * Under the JDBC contract, parameter indexes count from 1.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException;
	public void setBoolean(int parameterIndex, boolean x) throws SQLException;
	public void setByte(int parameterIndex, byte x) throws SQLException;
	public void setShort(int parameterIndex, short x) throws SQLException;
	public void setInt(int parameterIndex, int x) throws SQLException;
	public void setLong(int parameterIndex, long x) throws SQLException;
	public void setFloat(int parameterIndex, float x) throws SQLException;
	public void setDouble(int parameterIndex, double x) throws SQLException;
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException;
	public void setString(int parameterIndex, String x) throws SQLException;
	public void setBytes(int parameterIndex, byte x[]) throws SQLException;
	public void setDate(int parameterIndex, Date x) throws SQLException;
	public void setTime(int parameterIndex, Time x) throws SQLException;
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException;
	/**
	 * The length gives how many bytes of the stream make up the value.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException;
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException;
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException;
	public void clearParameters() throws SQLException;
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException;
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException;
	public void setObject(int parameterIndex, Object x) throws SQLException;
	public boolean execute() throws SQLException;
	/**
	 * Queues the current parameter values as one batch entry instead of a SQL string.
	 */
	public void addBatch() throws SQLException;
	public void setCharacterStream(int parameterIndex, Reader reader,int length) throws SQLException;
	public void setRef (int i, Ref x) throws SQLException;
	public void setBlob (int i, Blob x) throws SQLException;
	public void setClob (int i, Clob x) throws SQLException;
	public void setArray (int i, Array x) throws SQLException;
	public ResultSetMetaData getMetaData() throws SQLException;
	/**
	 * The Calendar supplies the time zone used to build the value, as in JDBC.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal)throws SQLException;
	public void setTime(int parameterIndex, Time x, Calendar cal)throws SQLException;
	public void setTimestamp(int parameterIndex, Timestamp x,Calendar cal)	throws SQLException;
	/**
	 * The type name identifies user-defined and REF parameters being set to NULL.
	 */
	public void setNull (int paramIndex, int sqlType, String typeName)			throws SQLException;
};
