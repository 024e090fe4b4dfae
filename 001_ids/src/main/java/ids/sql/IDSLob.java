/*
 * Wraps a server-side large object, held as the opaque handle raw, as both a JDBC Blob and Clob
 * over the connection socket inherited from IDSSocket. Reads, searches, writes and freeing each
 * send a request code with the handle under the shared lock and check the reply with verify before
 * using any result. The length is decoded from the handle when built and kept in step by put, so
 * length() needs no round trip. Text goes as platform-default bytes when bom is negative and info
 * bit 0x200 is clear, otherwise through the encoder and decoder charsets when set.
 */
package ids.sql;

import ids.net.StreamBuf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class IDSLob extends IDSSocket implements Blob, Clob {
	protected byte[] raw;
	protected long size;
	protected int xLOB;
	protected int info;

	protected IDSLob(IDSStatement s, byte[] p, int xLOB, int info)
		throws SQLException
	{
		super(s.conn, 4096, true);

		raw = p;
		int i = p != null ? p.length : 0;
		// The handle must be longer than 4 bytes and end in a marker of at least 4. Example: a
		// handle ending 00 00 01 00 04 yields size 256.
		if (i <= 4 || p[i - 1] < 4)
			throw new SQLException("Foreign LOB data");
		
		// Size is stored big-endian in the bytes before the trailing marker
		size = (p[i-2] & 0xFF) + ((p[i-3] & 0xFF) << 8)
			+ ((p[i-4] & 0xFF) << 16) + ((long) (p[i-5] & 0xFF) << 24);

		this.xLOB = xLOB;
		this.info = info;
		open = true;
	}

	protected void close() throws SQLException {
		try {
			synchronized (lock) {
				// The request goes only while both this object and the shared connection are open;
				// open is cleared before verify, so a failed reply still leaves the handle marked
				// freed.
				if (open && lock.open) {
					request(192);	// Close & Free
					sendArray(raw);
					open = false;
					verify(0);
				}
			}
		} 
		catch (IOException e) {
			onException(e);
		}
	}

	protected void badIndex(String s) throws SQLException {
		throw new SQLException(s + " parameter < 1");
	}

	protected Object read(long from, int length, int type)
		throws SQLException
	{
		Object d = null;

		if (from < 1)
			badIndex("1st");

		try {
			synchronized (lock) {
				// type | 3 forms the read request for the BLOB or CLOB kind; the server gets the
				// handle, the 1-based start and the length, and answers with one array.
				request(type | 3);
				sendArray(raw);
				sendInt((int) from);
				sendInt(length);
				verify(200);
				d = readArray();
				if (type == CLOB)
					d = bom < 0 && (info & 0x200) == 0
						? new String((byte[]) d)
						: getString((byte[]) d, decoder);
			}
		}
		catch (IOException e) {
			onException(e);
		}
		return d;
	}

	protected void put(long to, Object d, int off, int len)
		throws SQLException, IOException
	{
		// truncate's empty write may also cut the LOB to nothing, at 0.
		if (to < (d == empty ? 0 : 1))
			badIndex("1st");
		// A zero-length write of anything but empty sends nothing, so flushing an empty Stream
		// costs no round trip.
		if (len < 1 && d != empty)
			return;
		synchronized (lock) {
			request(xLOB | 6);
			sendArray(raw);
			sendInt((int) to);
			if(d instanceof byte[])
				sendArray((byte[]) d, off, len);
			else if ((bom < 0 && (info & 0x200) == 0) || encoder == null)
				sendArray(((String) d).substring(off, off + len).getBytes());
			else
				sendArray(((String) d).substring(off, off + len)
						  .getBytes(encoder));
			verify(200);
			// to becomes the last position written. Example: 10 units at 5 give to = 14, and if
			// size was 12 it grows to 14; truncate's empty write instead sets size to its position
			// outright, so truncate(3) leaves size 3.
			if (len > 0)
				to += (len - 1);
			if (size < to || len < 1) {	// Resize?
				size = to;
				// The new size is written back into the handle's four size bytes, the same ones
				// the constructor decoded.
				int p = raw.length;
				raw[p-5] = (byte) (to >> 24);
				raw[p-4] = (byte) (to >> 16);
				raw[p-3] = (byte) (to >> 8);
				raw[p-2] = (byte) to;
			}
		}
	}

	protected long find(Object d, long from, int code)
		throws SQLException
	{
		long pos = -1;

		if (from < 1)
			badIndex("2nd");
		try {
			synchronized (lock) {
				request(code);
				sendArray(raw);
				sendInt((int) from);
				if (d instanceof IDSLob)
					d = ((IDSLob) d).raw;
				else if (d instanceof String)
					d = bom < 0 && (info & 0x200) == 0
							|| encoder == null
						? ((String) d).getBytes()
						: ((String) d).getBytes(encoder);
				sendArray((byte[]) d);
				verify(200);
				int i = readInt();	// Position if found
				// A zero reply means no match and becomes -1.
				pos = i != 0 ? i : -1;
			}
		}
		catch (IOException e) {
			onException(e);
		}
		return pos;
	}

	public long length() throws SQLException {
		return size;
	}

	public byte[] getBytes(long pos, int len) throws SQLException {
		return (byte[]) read(pos, len, BLOB);
	}

	public InputStream getBinaryStream() throws SQLException {
		return new IDSStream(this, BLOB);
	}

	public long position(byte[] pattern, long start) throws SQLException {
		return find(pattern, start, 193);
	}

	public long position(Blob pattern, long start) throws SQLException {
		// Another driver's Blob goes as its bytes.
		return pattern instanceof IDSLob ? find(pattern, start, 194)
			: find(pattern.getBytes(1, (int) pattern.length()), start, 193);
	}

	public String getSubString(long pos, int len) throws SQLException {
		return (String)
			read(pos, len, CLOB);
	}

	public Reader getCharacterStream() throws SQLException {
		InputStream a = new IDSStream(this, CLOB);
		if (decoder != null) {
			try {
				return new InputStreamReader(a, decoder);
			} catch (IOException e) {
				onException(e);
			}
		}
		return new InputStreamReader(a);
	}

	public InputStream getAsciiStream() throws SQLException {
		// Unicode text goes one byte a character.
		return bom < 0 && (info & 0x200) == 0 ? new IDSStream(this, CLOB)
			: new IDSStream(null, getCharacterStream(), "ISO-8859-1", 0);
	}

	public long position(String pattern, long start) throws SQLException {
		return find(pattern, start, 201);
	}

	public long position(Clob pattern, long start) throws SQLException {
		// Another driver's Clob goes as its text.
		return pattern instanceof IDSLob ? find(pattern, start, 202)
			: find(pattern.getSubString(1, (int) pattern.length()), start, 201);
	}

	public int setBytes(long pos, byte[] bytes)	throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len)
		throws SQLException 
	{
		try {
			put(pos, bytes, offset, len);
		} catch (IOException e) {
			onException(e);
		}
		// Returns len as given, not a count reported by the server.
		return len;
	}

	public OutputStream setBinaryStream(long pos) throws SQLException { 
		return new Stream(this, pos, null);
	}

	public void truncate(long len) throws SQLException {
		// empty is the only value put accepts at position 0, so truncate(0) can cut the LOB to
		// nothing.
		setBytes(len, empty);
	}

	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	public int setString(long pos, String str, int offset, int len)
		throws SQLException
	{
		try {
			put(pos, str, offset, len);
		} catch (IOException e) {
			onException(e);
		}
		return len;
	}

	public OutputStream setAsciiStream(long pos) throws SQLException { 
		return new Stream(this, pos, bom < 0 && (info & 0x200) == 0 ? null : "ISO-8859-1");
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		// For Unicode text the Stream gets the encoder charset so flush can turn the writer's
		// bytes back into characters before put re-encodes them.
		OutputStream a = new Stream(this, pos, bom < 0 && (info & 0x200) == 0 ? null : encoder);
		if (encoder != null) {
			try {
				return new OutputStreamWriter(a, encoder);
			} catch (IOException e) {
				onException(e);
			}
		}
		return new OutputStreamWriter(a);
	}

	/**
	 * Collects written bytes in a 64 KB buffer and hands them to put whenever it fills and on
	 * flush or close, advancing pos by bytes sent or, when cs is set, by characters decoded.
	 */
	static class Stream extends OutputStream {
		private StreamBuf buf;
		private long pos;
		private final IDSLob lob;
		private final String cs;	// Charset of Unicode text, else null

		public Stream(IDSLob lob, long offset, String charset) {
			this.lob = lob;
			buf = new StreamBuf(64 * 1024);
			pos = offset;
			cs = charset;
		}

		public synchronized void write(byte[] b, int off, int len)
			throws IOException
		{
			buf.write(b, off, len);
			if (buf.size() >= 64 * 1024)
				flush();
		}

		public synchronized void write(int b) throws IOException {
			buf.write(b);
			if (buf.size() >= 64 * 1024)
				flush();
		}

		public synchronized void flush() throws IOException {
			try {
				int i = buf.size();
				// Unicode text goes as characters, and pos counts them.
				String t = cs == null ? null : buf.toString(cs);
				lob.put(pos, t == null ? buf.data() : t, 0, t == null ? i : (i = t.length()));
				buf.reset();
				pos += i;
			} catch (SQLException e) {
				throw new IOException(e.toString());
			}
		}

		public void close() throws IOException {
			flush();
		}
	}

	// JDBC 4 members
	public void free() throws SQLException { close(); }
	/**
	 * Both read the whole range in one request before wrapping it as a stream.
	 */
	public InputStream getBinaryStream(long pos, long length) throws SQLException { return new ByteArrayInputStream(getBytes(pos, (int) length)); }
	public Reader getCharacterStream(long pos, long length) throws SQLException { return new StringReader(getSubString(pos, (int) length)); }
}
