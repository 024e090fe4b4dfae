/*
 * Wraps a server-side LOB locator so that one object serves as both a Blob and a Clob. Each read,
 * write or search is one request on the inherited socket, sent under lock: a code, the locator
 * bytes, a 1-based position, then data or a length, checked with verify. The length is cached from
 * the locator's trailing bytes and rewritten there by writes, so length() never asks the server.
 */
package java2.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;

public class IDSLob extends IDSSocket implements Blob, Clob {

	protected byte[] raw;
	protected long size;
	protected int xLOB;
	protected int info;

	/**
	 * Accepts only a locator longer than 4 bytes whose last byte is at least 4; trailing bytes 0,
	 * 0, 1, 0 before that last byte give size 256.
	 */
	protected IDSLob(IDSStatement stat, byte[] raw, int xLOB, int info) throws SQLException {
		super(stat.conn, 4096, true);
		this.raw = raw;
		int n = raw == null ? 0 : raw.length;
		if ( n > 4 && raw[n-1] >= 4 ) {
			// LOB size is kept big-endian in the trailing bytes of the locator
			size = raw[n-2]&255;
			size += ((long )(raw[n-3]&255))<<8;
			size += ((long )(raw[n-4]&255))<<16;
			size += ((long )(raw[n-5]&255))<<24;
			this.xLOB = xLOB;
			this.info = info;
			open = true;
		} else {
			throw new SQLException("Foreign LOB data");
		}
	}

	/**
	 * Sends the locator back once, while both this LOB and the lock are open; open is cleared
	 * before verify, so a second close sends nothing.
	 */
	protected void close() throws SQLException {
		try {
			synchronized ( lock ) {
				if ( open && lock.open ) {
					request(BLOB);
					sendArray(raw);
					open = false;
					verify(0);
				}
			}
		} catch ( IOException e ) {
			onException(e);
		}
	}

	protected void badIndex(String x) throws SQLException {
		throw new SQLException(x + " parameter < 1");
	}

	/**
	 * Positions are 1-based; code CLOB returns a String, any other code the raw bytes.
	 */
	protected Object read(long p, int len, int code) throws SQLException {
		Object result = null;
		if ( p < 1 ) badIndex("1st");
		try {
			synchronized ( lock ) {
				request(code|3);
				sendArray(raw);
				sendInt((int )p);
				sendInt(len);
				verify(200);
				byte[] bb = readArray();
				result = bb;
				// Text is decoded with decoder only when bom is non-negative or info bit 0x200 is
				// set, and with the default charset otherwise.
				if ( code == CLOB ) {
					result = bom >= 0 || (info&0x200) != 0
						? getString(bb, decoder)
						: new String(bb);
				}
			}
		} catch ( IOException e ) {
			onException(e);
		}
		return result;
	}

	/**
	 * With p=5 and len=3 the last position written is 7, and size becomes 7 if it was smaller.
	 */
	protected void put(long p, Object v, int of, int len)
					throws SQLException, IOException {
		// The empty marker used by truncate may cut the LOB to length 0.
		if ( p < (v == empty ? 0 : 1) ) badIndex("1st");
		if ( len < 1 && v != empty ) return;
		synchronized ( lock ) {
			request(xLOB|6);
			sendArray(raw);
			sendInt((int )p);
			if ( v instanceof byte[] ) {
				sendArray((byte[] )v, of, len);
			} else {
				String s = ((String )v).substring(of, of+len);
				// Strings are encoded by the same rule read uses to decode.
				sendArray( bom < 0 && (info&0x200) == 0 || encoder == null
					? s.getBytes() : s.getBytes(encoder) );
			}
			verify(200);
			if ( len > 0 ) p += len - 1;
			// A write below length 1, reachable only with the empty marker, sets size to p even if
			// that shrinks it; the new size goes big-endian into the bytes the constructor reads.
			if ( size < p || len < 1 ) {
				size = p;
				int n = raw.length;
				raw[n-5] = (byte )(p >> 24);
				raw[n-4] = (byte )(p >> 16);
				raw[n-3] = (byte )(p >> 8);
				raw[n-2] = (byte )p;
			}
		}
	}

	protected long find(Object pattern, long p, int type) throws SQLException {
		long result = -1;
		if ( p < 1 ) badIndex("2nd");
		try {
			synchronized ( lock ) {
				request(type);
				sendArray(raw);
				sendInt((int )p);
				Object o = pattern;
				// A pattern LOB is sent as its locator and a String is encoded as put encodes it;
				// a reply of 0 leaves the result at -1.
				if ( o instanceof IDSLob )
					o = ((IDSLob )o).raw;
				else if ( o instanceof String ) {
					String s = ((String )o);
					o = bom < 0 && (info&0x200) == 0 || encoder == null
						? s.getBytes() : s.getBytes(encoder);
				}
				sendArray((byte[] )o);
				verify(200);
				if ( (p=readInt()) != 0 ) result = p;
			}
		} catch ( IOException e ) {
			onException(e);
		}
		return result;
	}

    public long length() throws SQLException {
		return size;
    }


    public byte[] getBytes(long p, int len) throws SQLException {
		return (byte[] )read(p, len, BLOB);
    }


    public InputStream getBinaryStream() throws SQLException {
		return new IDSStream(this, BLOB);
    }


    public long position(byte[] pattern, long p) throws SQLException {
		return find(pattern, p, 193);
    }


    public long position(Blob pattern, long p) throws SQLException {
		// Another driver's Blob is looked for by its bytes.
		return pattern instanceof IDSLob ? find(pattern, p, 194)
			: position(pattern.getBytes(1, (int )pattern.length()), p);
    }


    public String getSubString(long p, int len) throws SQLException {
		return (String )read(p, len, CLOB);
    }


    /**
     * Without a decoder the reader uses the default charset.
     */
    public Reader getCharacterStream() throws SQLException {
		InputStream in = new IDSStream(this, CLOB);
		if ( decoder != null ) try {
			return new InputStreamReader(in, decoder);
		} catch ( IOException e ) {
			onException(e);
		}
		return new InputStreamReader(in);
    }


    public InputStream getAsciiStream() throws SQLException {
		// Unicode text goes one byte a character.
		return bom < 0 && (info&0x200) == 0 ? new IDSStream(this, CLOB)
			: new IDSStream(null, getCharacterStream(), "ISO-8859-1", 0);
    }


    public long position(String pattern, long p) throws SQLException {
	        return find(pattern, p, 201);
    }


    public long position(Clob pattern, long p) throws SQLException {
		// Another driver's Clob is looked for by its text.
		return pattern instanceof IDSLob ? find(pattern, p, 202)
			: position(pattern.getSubString(1, (int )pattern.length()), p);
    }


    public int setBytes(long p, byte[] v) throws SQLException {
		return setBytes(p, v, 0, v.length);
    }


    /**
     * Returns len even when put sends nothing because len is below 1.
     */
    public int setBytes(long p, byte[] v, int of, int len) throws SQLException {
		try {
			put(p, v, of, len);
		} catch ( IOException e ) {
			onException(e);
		}
		return len;
    }


    /**
     * The new length travels as the position together with the empty marker, which put alone
     * admits at position 0.
     */
    public void truncate(long len) throws SQLException {
		setBytes(len, empty);
    }


    public int setString(long p, String v) throws SQLException {
		return setString(p, v, 0, v.length());
    }


    public int setString(long p, String v, int of, int len)
                                                    throws SQLException {
		try {
			put(p, v, of, len);
		} catch ( IOException e ) {
			onException(e);
		}
		return len;
    }
}
