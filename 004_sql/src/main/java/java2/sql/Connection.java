/*
 * Declares a database session: it creates plain, prepared and callable statements and controls
 * auto-commit, commit and rollback, read-only mode, catalog, isolation level and warnings.
 * Java2Test gets one from DriverManager.getConnection, creates its statements on it and closes it
 * last.
 */
package java2.sql;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Session with one database; statements are created on it and transactions end through it.
 */
public
interface Connection
{
	public Statement createStatement() throws SQLException;
	public PreparedStatement prepareStatement(String sql) throws SQLException;
	public CallableStatement prepareCall(String sql) throws SQLException;
	public String nativeSQL(String sql) throws SQLException;
	public void setAutoCommit(boolean autoCommit) throws SQLException;
	public boolean getAutoCommit() throws SQLException;
	public void commit() throws SQLException;
	public void rollback() throws SQLException;
	public void close() throws SQLException;
	public boolean isClosed() throws SQLException;
	public DatabaseMetaData getMetaData() throws SQLException;
	public void setReadOnly(boolean readOnly) throws SQLException;
	public boolean isReadOnly() throws SQLException;
	public void setCatalog(String catalog) throws SQLException;
	public String getCatalog() throws SQLException;
	public void setTransactionIsolation(int level) throws SQLException;
	public int getTransactionIsolation() throws SQLException;
	public SQLWarning getWarnings() throws SQLException;
	public void clearWarnings() throws SQLException;
	/**
	 * Same as the one-argument forms, with a result set type and concurrency for the result sets
	 * the statement returns.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;
};
