/*
 * Declares the operations on a character large object: its length, reading a substring or a
 * character or ASCII stream, searching for text from a start position, writing text and
 * truncating. IDSCallable and IDSResultSet return IDSLob objects as Clob values.
 */
package java2.sql;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Character large object reached through a locator; positions count from 1.
 */
public
interface Clob
{
	public long length() throws SQLException;
	public String getSubString(long pos, int length) throws SQLException;
	public Reader getCharacterStream() throws SQLException;
	public InputStream getAsciiStream() throws SQLException;
	public long position(String searchstr, long start) throws SQLException;
	public long position(Clob searchstr, long start) throws SQLException;
	public int setString(long pos, String str) throws SQLException;
	public int setString(long pos, String str, int offset, int len) throws SQLException;
	public void truncate(long len) throws SQLException;
};
