/*
 * Declares the operations on a binary large object: its length, reading bytes or a stream,
 * searching for a byte pattern from a start position, writing bytes and truncating. IDSCallable
 * and IDSResultSet return IDSLob objects as Blob values.
 */
package java2.sql;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Binary large object reached through a locator; positions count from 1.
 */
public
interface Blob
{
	public long length() throws SQLException;
	public byte[] getBytes(long pos, int length) throws SQLException;
	public InputStream getBinaryStream() throws SQLException;
	public long position(byte pattern[], long start) throws SQLException;
	public long position(Blob pattern, long start) throws SQLException;
	public int setBytes(long pos, byte[] bytes) throws SQLException;
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException;
	public void truncate(long len) throws SQLException;
};
