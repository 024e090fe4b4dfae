/*
 * Declares a statement for calling stored procedures. OUT parameters are registered with their SQL
 * type, the call runs through the inherited PreparedStatement methods, and typed getters then read
 * each OUT value by its parameter number. IDSCallable is the implementation in this driver.
 */
package java2.sql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Prepared call of a stored procedure; OUT parameters are registered before execute and read
 * after it.
 */
public
interface CallableStatement extends PreparedStatement
{
	/**
	 * In IDSCallable the two-argument form registers with scale -1, and the registered type code
	 * is what the getters later decode by.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException;
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException;
	/**
	 * Tells whether the last OUT value read was SQL NULL.
	 */
	public boolean wasNull() throws SQLException;
	public String getString(int parameterIndex) throws SQLException;
	public boolean getBoolean(int parameterIndex) throws SQLException;
	public byte getByte(int parameterIndex) throws SQLException;
	public short getShort(int parameterIndex) throws SQLException;
	public int getInt(int parameterIndex) throws SQLException;
	public long getLong(int parameterIndex) throws SQLException;
	public float getFloat(int parameterIndex) throws SQLException;
	public double getDouble(int parameterIndex) throws SQLException;
	/**
	 * This form rounds to the given scale; in IDSCallable a negative scale keeps the value's own
	 * scale.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException;
	public byte[] getBytes(int parameterIndex) throws SQLException;
	public Date getDate(int parameterIndex) throws SQLException;
	public Time getTime(int parameterIndex) throws SQLException;
	public Timestamp getTimestamp(int parameterIndex) throws SQLException;
	public Object getObject(int parameterIndex) throws SQLException;
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException;
	/**
	 * IDSCallable refuses type maps, REF and ARRAY values, and registration by type name, all
	 * through noSupport.
	 */
	public Object getObject(int i, Map map) throws SQLException;
	public Ref getRef (int i) throws SQLException;
	public Blob getBlob (int i) throws SQLException;
	public Clob getClob (int i) throws SQLException;
	public Array getArray (int i) throws SQLException;
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException;
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException;
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException;
	public void registerOutParameter (int paramIndex, int sqlType, String typeName) throws SQLException;
};
