package j102.sql;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * An InputStream over one value read from or sent to the server. The low two bits of type pick the
 * mode, and mode 2 carries two-byte characters. Bit 4 asks for hex text.
 */
public class IDSStream
extends InputStream
{
	protected IDSSocket stmt;
	protected InputStream in;
	protected int type;
	protected boolean hex;

	private byte iBuf[];
	private int iPos;
	private int iEnd;
	private boolean iOdd;
	private int iMax;

	protected IDSStream(IDSStatement stmt, InputStream in, int max, int type)
	{
		this.stmt = stmt;
		this.in = in;
		this.type = type & 3;
		// A max of zero or less means no limit.
		iMax = (max > 0) ? max : Integer.MAX_VALUE;
	}

	protected IDSStream(IDSStatement stmt, byte[] iBuf, int max, int type)
	{
		this.stmt = stmt;
		this.type = type & 3;
		// The default limit is the raw length, taken before any hex expansion.
		iMax = (max > 0) ? max : iBuf.length;
		if (hex = ((type & 4) != 0)) {
			int olen = iBuf.length;
			int hlen = olen << 1;
			byte hBuf[] = new byte[hlen];
			// Fills from the end backwards, two digits per byte, high nibble first, so 0x3C
			// becomes '3','C'.
			while (hlen > 0) {
				int b = iBuf[--olen] & 0xff;
				hBuf[--hlen] = hex_table[b & 0xf];
				hBuf[--hlen] = hex_table[b >> 4];
			}
			iBuf = hBuf;
		}
		this.iBuf = iBuf;
		iEnd = (iPos = 0) + iBuf.length;
		iOdd = false;
	}

	protected void sendData()
	throws IOException, SQLException
	{
		// Chunks are at most 64 KiB and never more than the remaining limit.
		int bufSize = (iMax < 0x10000) ? iMax : 0x10000;
		iBuf = new byte[bufSize];
		int max;
		do {
			int n, c;
			try {
				max = (bufSize > iMax) ? iMax : bufSize;
				n = in.read(iBuf, 0, max);
			} catch (EOFException e) {
				// An end of file is taken as end of data, so an empty final chunk is still sent. Any
				// other failed read is reported.
				n = 0;
			}
			if (n > 0) {
				// A character split between two reads is made whole with the next byte.
				if (type == 2 && (n & 1) != 0 && n < iMax && (c = in.read()) >= 0) iBuf[n++] = (byte)c;
				max = 0;
				// max now flags whether more chunks follow. The limit counts raw bytes, before any
				// halving below.
				if ((iMax -= n) > 0) max = 1;
				if (type == 2) {
					// keep only the low byte of each two-byte character
					byte buf[] = iBuf;
					// 00 41 00 42 becomes 41 42. An odd last byte of the declared length is dropped.
					n >>= 1;
					for (int k = 0; k < n; ++k) {
						buf[k] = buf[(k << 1) + 1];
					}
				}
			} else {
				n = max = 0;
			}
			stmt.request(0x83);
			stmt.sendInt((max != 0) ? 1 : 0);
			stmt.sendObj(IDSSocket.OCTET_STRING, n);
			stmt.send(iBuf, 0, n);
			stmt.flushOutput();
			// Only chunks that announce more wait for a reply. The last chunk is sent without one.
			if (max != 0) stmt.verify(0);
		} while (max != 0);
	}

	protected int fill()
	throws IOException
	{
		int iLen = iEnd - iPos;
		if (iLen == 0) {
			if (stmt == null) return -1;
			// Moves the limit on by the bytes consumed from the buffer just emptied.
			iMax -= iPos;
			iPos = iEnd = 0;
			try {
				synchronized(stmt.lock) {
					stmt.request(IDSSocket.DATA);
					// A false here marks the final chunk. stmt is cleared below, so the next empty
					// fill returns -1.
					boolean more = stmt.verify(204);
					iLen = stmt.readInt();
					if (0 < iLen) {
						int raw = iLen;
						if (hex) iLen <<= 1;
						if (iLen > iBuf.length) iBuf = new byte[iLen];
						stmt.readBytes(iBuf, 0, raw);
						iEnd = iLen;
						// Expanding in place from the end works because each write index is twice
						// its read index, so 2 raw bytes fill 4 places.
						if (hex) {
							do {
								int b = iBuf[--raw] & 0xff;
								iBuf[--iLen] = hex_table[b & 0xf];
								iBuf[--iLen] = hex_table[b >> 4];
							} while (iLen > 0);
							iLen = iEnd;
						}
					}
					if (more == false) stmt = null;
				}
			} catch (SQLException e) {
				// Only the message of the SQLException survives.
				throw new IOException(e.getMessage());
			}
			if (iLen <= 0) return -1;
		}
		return iLen;
	}

	public int read()
	throws IOException
	{
		if (fill() == -1) return -1;
		// Mode 2 yields a zero high byte before each stored byte, so 'A' reads as 0x00 then 0x41.
		if (type == 2) return ((iOdd = !iOdd) ? 0 : iBuf[iPos++] & 0xff);
		return (iBuf[iPos++] & 0xff);
	}

	public int read(byte b[], int off, int len)
	throws IOException
	{
		int iLen = fill();
		if (iLen == -1) return -1;
		if (type == 2) {
			if (len <= 0) return 0;

			// Two output bytes per stored byte, one less if the zero half was already returned.
			// With 3 stored and len 5, tLen is 5, two pairs are copied and 4 is returned, leaving
			// the last byte.
			int tLen = (iLen << 1) - (iOdd ? 1 : 0);
			if (tLen > len) tLen = len;
			byte buf[] = iBuf;
			int pos = iPos;
			int begin = off;

			if (iOdd) {
				iOdd = false;
				b[off++] = buf[pos++];
				--tLen;
			}

			for (iLen = tLen >> 1; iLen-- > 0; ) {
				b[off++] = 0;
				b[off++] = buf[pos++];
			}
			// Room for one byte only: the zero half goes now and its stored byte on the next read.
			if (off == begin) {
				iOdd = true;
				b[off++] = 0;
			}

			iPos = pos;
			return (off - begin);
		}
		if (iLen > len) iLen = len;
		System.arraycopy(iBuf, iPos, b, off, iLen);
		iPos += iLen;
		return iLen;
	}

	public int read(byte b[])
	throws IOException
	{
		return read(b, 0, b.length);
	}

	public void close()
	throws IOException
	{
		if (stmt != null) {
			synchronized(stmt.lock) {
				// Tells the server to stop sending this value, unless a fill ended it meanwhile. No
				// reply is awaited.
				if (stmt != null) stmt.request(0);
				stmt = null;
			}
		}
	}

	public int available()
	{
		int len = (iMax > iEnd) ? iMax : iEnd;
		return (len - iPos);
	}

	private static byte[] hex_table = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
	};
}
