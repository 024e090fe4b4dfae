/*
 * Declares the per-column description of a result set that a driver implements. A caller first
 * gets the column count, then asks for any index from 1 to that count: name and label, owning
 * table, schema and catalog, type code and type name, display size, precision and scale, and flags
 * for searching, signing and writing. Every method can fail with java.sql.SQLException.
 */
package java2.sql;

import java.sql.SQLException;

/**
 * Describes the columns of a result set, numbered from 1.
 */
public
interface ResultSetMetaData
{
	/**
	 * Upper bound for the column argument of every other method here.
	 */
	public int getColumnCount() throws SQLException;
	public boolean isAutoIncrement(int column) throws SQLException;
	public boolean isCaseSensitive(int column) throws SQLException;
	public boolean isSearchable(int column) throws SQLException;
	public boolean isCurrency(int column) throws SQLException;
	/**
	 * Nullability comes back as an int rather than a boolean, so more than a yes or no answer can
	 * be given.
	 */
	public int isNullable(int column) throws SQLException;
	public boolean isSigned(int column) throws SQLException;
	public int getColumnDisplaySize(int column) throws SQLException;
	public String getColumnLabel(int column) throws SQLException;
	public String getColumnName(int column) throws SQLException;
	public String getSchemaName(int column) throws SQLException;
	public int getPrecision(int column) throws SQLException;
	public int getScale(int column) throws SQLException;
	public String getTableName(int column) throws SQLException;
	public String getCatalogName(int column) throws SQLException;
	public int getColumnType(int column) throws SQLException;
	public String getColumnTypeName(int column) throws SQLException;
	public boolean isReadOnly(int column) throws SQLException;
	public boolean isWritable(int column) throws SQLException;
	public boolean isDefinitelyWritable(int column) throws SQLException;
	public String getColumnClassName(int column) throws SQLException;
};
