/*
 * Declares what a caller can ask about the shape of a result set: names, labels, types, sizes and
 * the table, schema and catalog a column comes from. It also covers whether a column can be null,
 * searched or written, and whether it is signed. Each method takes a column number from 1 to
 * getColumnCount().
 */
package j102.sql;

import java.sql.SQLException;

/**
 * Column information of a ResultSet, implemented by IDSRSMetaData. Columns are numbered from 1.
 */
public interface ResultSetMetaData {

    int getColumnCount()
            throws SQLException;

    boolean isAutoIncrement(int column)
            throws SQLException;

    boolean isCaseSensitive(int column)
            throws SQLException;

    boolean isSearchable(int column)
            throws SQLException;

    boolean isCurrency(int column)
            throws SQLException;

    /**
     * Returns an int rather than a boolean, so the answer can be more than yes or no.
     */
    int isNullable(int column)
            throws SQLException;

    boolean isSigned(int column)
            throws SQLException;

    int getColumnDisplaySize(int column)
            throws SQLException;

    String getColumnLabel(int column)
            throws SQLException;

    String getColumnName(int column)
            throws SQLException;

    String getSchemaName(int column)
            throws SQLException;

    int getPrecision(int column)
            throws SQLException;

    int getScale(int column)
            throws SQLException;

    String getTableName(int column)
            throws SQLException;

    String getCatalogName(int column)
            throws SQLException;

    int getColumnType(int column)
            throws SQLException;

    String getColumnTypeName(int column)
            throws SQLException;

    /**
     * Three methods cover writing: read-only, possibly writable and definitely writable.
     */
    boolean isReadOnly(int column)
            throws SQLException;

    boolean isWritable(int column)
            throws SQLException;

    boolean isDefinitelyWritable(int column)
            throws SQLException;
}
