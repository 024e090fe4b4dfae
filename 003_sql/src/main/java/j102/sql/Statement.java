/*
 * Declares what a statement offers: executing SQL text, limits such as maximum rows and field
 * size, query timeout, cursor naming, warnings and walking through several results. IDSStatement
 * implements it, returning true from execute only when a result set was made.
 */
package j102.sql;

import java.sql.SQLException;
import java.sql.SQLWarning;

public interface Statement {

    ResultSet executeQuery(String sql)
            throws SQLException;

    int executeUpdate(String sql)
            throws SQLException;

    void close()
            throws SQLException;

    int getMaxFieldSize()
            throws SQLException;

    void setMaxFieldSize(int max)
            throws SQLException;

    int getMaxRows()
            throws SQLException;

    void setMaxRows(int max)
            throws SQLException;

    void setEscapeProcessing(boolean enable)
            throws SQLException;

    int getQueryTimeout()
            throws SQLException;

    void setQueryTimeout(int seconds)
            throws SQLException;

    void cancel()
            throws SQLException;

    SQLWarning getWarnings()
            throws SQLException;

    void clearWarnings()
            throws SQLException;

    void setCursorName(String name)
            throws SQLException;

    boolean execute(String sql)
            throws SQLException;

    ResultSet getResultSet()
            throws SQLException;

    int getUpdateCount()
            throws SQLException;

    /**
     * IDSStatement closes any open result set here and returns true when the next result is a
     * result set.
     */
    boolean getMoreResults()
            throws SQLException;
}
