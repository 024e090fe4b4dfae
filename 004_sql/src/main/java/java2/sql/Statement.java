/*
 * Declares a statement that takes its SQL text with each call rather than up front. A query
 * returns this package's ResultSet and an update returns an int count. Row and field-size limits,
 * timeout, fetch hints, cursor name and warnings are set and read on the statement itself, and
 * getConnection leads back to this package's Connection. Every method can fail with
 * java.sql.SQLException.
 */
package java2.sql;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Statement that runs SQL text; at most one result set is open on it at a time.
 */
public
interface Statement
{
	public ResultSet executeQuery(String sql) throws SQLException;
	public int executeUpdate(String sql) throws SQLException;
	public void close() throws SQLException;
	public int getMaxFieldSize() throws SQLException;
	public void setMaxFieldSize(int max) throws SQLException;
	public int getMaxRows() throws SQLException;
	public void setMaxRows(int max) throws SQLException;
	public void setEscapeProcessing(boolean enable) throws SQLException;
	public int getQueryTimeout() throws SQLException;
	public void setQueryTimeout(int seconds) throws SQLException;
	public void cancel() throws SQLException;
	public SQLWarning getWarnings() throws SQLException;
	public void clearWarnings() throws SQLException;
	public void setCursorName(String name) throws SQLException;
	/**
	 * Unlike executeQuery and executeUpdate, execute returns only a boolean, so a caller that
	 * needs the rows or the count reads them afterwards through getResultSet or getUpdateCount.
	 */
	public boolean execute(String sql) throws SQLException;
	public ResultSet getResultSet() throws SQLException;
	public int getUpdateCount() throws SQLException;
	public boolean getMoreResults() throws SQLException;
	public void setFetchDirection(int direction) throws SQLException;
	public int getFetchDirection() throws SQLException;
	public void setFetchSize(int rows) throws SQLException;
	public int getFetchSize() throws SQLException;
	public int getResultSetConcurrency() throws SQLException;
	public int getResultSetType() throws SQLException;
	/**
	 * SQL text gathered here is run together by executeBatch, which answers with an int array, and
	 * clearBatch empties what was gathered.
	 */
	public void addBatch(String sql) throws SQLException;
	public void clearBatch() throws SQLException;
	public int[] executeBatch() throws SQLException;
	public Connection getConnection() throws SQLException;
};
