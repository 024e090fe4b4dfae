package ids.ssl;

import ids.security.Cipher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * This class supplies some useful services to the SSLv3 InputStream,
 * particularly arbitrary length byte arrays
 */
public class SSLInputStream extends InputStream {

////////////////////////////////////////////////////////////////////////////////
// Instance Data

	/**
	 * The underlying socket input stream.
	 */
	private InputStream sin;

	/**
	 * The decrypted input buffer.
	 */
	private byte iBuf[];

	/**
	 * The current position in the buffer and the last position read.
	 */
	private int iPos, iEnd;

	/**
	 * The decoded cipher and key.
	 */
	private Cipher cipher;
	/**
	 * This stream reads what the server writes, so the server MAC secret is used.
	 */
	private byte[] key;

	/**
	 * The block padding. If not block cypher, pad == 0.
	 */
	private int pad;

	/**
	 * The message digest incorporated into the MAC.
	 */
	private MessageDigest md;

	/**
	 * The SSL record header, the encrypted input buffer and the sequence
	 * number.
	 */
	private byte head[], eBuf[], seq_num[];

	/**
	 * The mac_pad size and the MAC hash size.
	 */
	private int mac_pad_size, hash_size;


////////////////////////////////////////////////////////////////////////////////
// Private Data

	/**
	 * The SHA and MD5 message digests.
	 */
	private MessageDigest md5, sha;


////////////////////////////////////////////////////////////////////////////////
// Private Constants

	/**
	 * The maximum size of the fragment to be encrypted (bytes).
	 */
	private static final int LIMIT = 1<<14;
	private static final int HEADER = 5;


////////////////////////////////////////////////////////////////////////////////
// Package-Level Methods

	/**
	 * The constructor associates the SSLSocket input stream
	 * with this SSLInputStream.
	 */
	public SSLInputStream(InputStream sin, MessageDigest md5, MessageDigest sha) {
		this.sin = sin;
		// Until a cipher is set, iBuf and eBuf are one array, so plaintext records land straight
		// in the readable buffer.
		iBuf = eBuf = new byte[LIMIT + 128];
		iEnd = iPos = 0;
		head = new byte[HEADER];
		this.md5 = md5;
		this.sha = sha;
	}

	/**
	 * Initialize this stream with the negotiated cipher algorithm.
	 */
	public void setCipher(SSLContext cipherSpec) throws SSLException {
		// Only the first call takes effect. Later calls keep the existing cipher, keys and
		// sequence number.
		if (cipher == null) {
			cipher = cipherSpec.newCipher(false);
			key = cipherSpec.serverMacKey();
			md = cipherSpec.newMAC();
			pad = cipherSpec.blockCipher() ? cipher.blockSize() : 0;
			// A separate buffer now holds ciphertext, which is decrypted into iBuf.
			eBuf = new byte[LIMIT + 128];
			// The sequence number starts at zero when the cipher is set.
			seq_num = new byte[8];
			// The MAC pad is 48 bytes for MD5 and 40 for SHA.
			mac_pad_size = cipherSpec.isMD5() ? 48 : 40;
			hash_size = cipherSpec.hash_size;
		}
	}

	/**
	 * Local method for debugging.
	 */
	public int getInfo(int sel) {
		switch (sel) {
			case 0:	return iPos;
			case 1:	return head[0];
			case 2:
			case 3: return iBuf[sel - 2];
			default:return -1;
		}
	}

	public void update(MessageDigest md, int start) {
		md.update(iBuf, start, iPos - start);
	}

	/**
	 * Read fragment from socket.
	 */
	private int ssl_read() throws IOException {
		// Without a header buffer, bytes are read raw, with no record framing.
		if (head == null)
			return sin.read(iBuf, iEnd, iBuf.length - iEnd);
		int index = 0;
		int need = HEADER;
		int read;

		do {
			// If the stream ends or returns nothing before the full 5-byte header has arrived,
			// this returns -1.
			if ((read = sin.read(head, index, need)) <= 0)
				return -1;
			index += read;
		} while ((need -= read) > 0);

		read = 0;
		// The record length is big-endian in header bytes 3 and 4, e.g. 40 00 gives 16384.
		int length = need = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);

		// Record types 20..23: change_cipher_spec, alert, handshake, application_data
		if (head[0] < 20 || head[0] > 23
			|| head[1] != 3 || head[2] != 0 || need > LIMIT + 2048) {
				throw new IOException("SSL V3.0 record layer error");
		}

		// In plaintext mode a record is appended after the unread bytes of the shared buffer.
		// Encrypted records start at 0.
		index = (iBuf == eBuf) ? iEnd : 0;
		// The buffer grows to fit, keeping its first index bytes. A shared iBuf follows the new
		// array.
		if (need + index > eBuf.length) {
			byte[] oldeBuf = eBuf;
			eBuf = new byte[need + index];
			System.arraycopy(oldeBuf, 0, eBuf, 0, index);
			if (iBuf == oldeBuf)
				iBuf = eBuf;
		}

		// read starts at 0, so the first pass keeps need at the full record length.
		while ((need -= read) > 0) {
			if ((read = sin.read(eBuf, index, need)) <= 0) {
				throw new EOFException("Unexpected end of socket stream");
			}
			index += read;
		}

		int count;
		if (cipher == null)
			count = length;
		else {
			count = cipher.outBufferSize(length);
			// A record holds at least its MAC (and the padding length), in whole blocks.
			if (count < hash_size + (pad > 0 ? 1 : 0) || pad > 0 && count % pad != 0)
				throw new IOException("SSL V3.0 record layer error");
			// iBuf grows to fit the decrypted record, keeping the bytes up to iEnd.
			if (count + iEnd > iBuf.length) {
				byte[] oldiBuf = iBuf;
				iBuf = new byte[count + iEnd];
				System.arraycopy(oldiBuf, 0, iBuf, 0, iEnd);
			}

			cipher.crypt(eBuf, 0, length, iBuf, iEnd);

			if (pad > 0) {
				// The last decrypted byte is the padding length. For example, with a block of 8, a
				// hash of 20, a count of 32 and p=3, 28 bytes remain, and after the MAC 8 bytes of
				// data.
				int p = iBuf[iEnd + count - 1] & 0xFF;
				// A bad padding is taken as none, so that it fails as a bad MAC.
				if (p >= pad || p + 1 + hash_size > count)
					p = 0;
				count -= p + 1;	
			}
			count -= hash_size;

			// The header length is set to the plaintext length, because the MAC covers the type,
			// the length and the data.
			head[3] = (byte)(count >> 8);
			head[4] = (byte)(count);

			// The SSL V3.0 MAC is hash(key + pad_2 + hash(key + pad_1 + seq_num + type + length +
			// data)).
			md.update(key);
			md.update(SSLSocket.pad_1, 0, mac_pad_size);
			md.update(seq_num);
			// Each record uses the sequence number once; it advances before the next record.
			increment(seq_num);
			md.update(head[0]);
			md.update(head, 3, 2);
			md.update(iBuf, iEnd, count);
			byte[] mac = md.digest();
			md.update(key);
			md.update(SSLSocket.pad_2, 0, mac_pad_size);

			// The received MAC follows the data directly.
			if (!equals(md.digest(mac), iBuf, iEnd + count)) {
				throw new IOException("SSL V3.0 MAC error");
			}
		}

		// An alert always ends reading with an exception. Handshake bytes are also fed into the
		// running MD5 and SHA hashes of the handshake.
		switch (head[0]) {
			case SSLSocket.ALERT:
				throw new IOException("SSL " + SSLSocket.whatProtocol(SSLSocket.ALERT, iBuf[iEnd + 1]));
			case SSLSocket.HANDSHAKE:
				md5.update(iBuf, iEnd, count);
				sha.update(iBuf, iEnd, count);
				break;
		}
		return count;
   	}

	public static boolean equals(byte[] a, byte[] b, int o) {
		// This returns false if a would run past the end of b from offset o.
		if (a.length > b.length - o)
			return false;
		int i = 0;
		while (i < a.length)
			if (a[i++] != b[o++])
				return false;
		return true;
	}

	/**
	 * Increment the sequence number by one.
	 */
	public static void increment(byte[] d) {
		// This is an 8-byte big-endian counter; a carry moves up one byte at a time, and d[0]
		// wraps without error.
		if (++d[7] == 0)
			if (++d[6] == 0)
				if (++d[5] == 0)
					if (++d[4] == 0)
						if (++d[3] == 0)
							if (++d[2] == 0)
								if (++d[1] == 0)
									++d[0];
	}


	/**
	 * Reads a big-endian integer of <code>count</code> bytes from this input
	 * stream. This method blocks if no input is yet available.
	 * @param	count Number of bytes to read.
	 * @return 	the value read.
	 * @exception 	IOException if an I/O error occurs. 
	 */
	public int read(int count) throws IOException {
		// Up to 4 big-endian bytes are combined, e.g. 01 02 03 with count 3 gives 0x010203. With
		// count 4, a top bit set gives a negative int.
		fill(count);
		byte[] buf = iBuf;
		int col = iPos += count;
		col--;
		int val = buf[col] & 0xFF;
		if (count > 1) {
			col--;
			val |= (buf[col] & 0xFF) << 8;
			if (count > 2) {
				col--;
				val |= (buf[col] & 0xFF) << 16;
				if (count > 3) {
					col--;
					val |= (buf[col] & 0xFF) << 24;
				}
			}
		}
		return val;
	}


	/**
	 * Read the requested number of bytes into the buffer, beginning at
	 * offset <code>col</code>. This is potentially more effieient than
	 * using <code>read()</code>.
	 * @param	dest the destination array of bytes.
	 * @param	col the index in <code>dest</code> to begin reading bytes into.
	 * @param	length the number of bytes to read.
	 * @exception 	IOException if an I/O error occurs. 
	 */
	public void readBytes(byte[] dest, int col, int length) throws IOException {
		int count;
		if (length <= 0)
			return;
		do {
			// fill(1) returns all bytes buffered, at least 1, and at most length of them are
			// copied per pass.
			if ((count = fill(1)) > length)
				count = length;
			System.arraycopy(iBuf, iPos, dest, col, count);
			iPos += count;
			col += count;
		} while ((length -= count) > 0);
	}


	/**
	 * Read the requested number of bytes.
	 * @param	length the number of bytes to read.
	 */
	public byte[] readBytes(int length) throws IOException {
		byte[] buf = new byte[length];
		readBytes(buf, 0, length);
		return buf;
	}


	/**
	 * Read an array next set number of bytes.
	 * @param	size the number of bytes to read bytes into.
	 * @return 	the array input.
	 * @exception 	IOException if an I/O error occurs. 
	 */
	public byte[] readArray(int size) throws IOException {
		// The array is length-prefixed: a size-byte big-endian length followed by that many bytes.
		int length = read(size);
		byte[] buf = new byte[length];
		readBytes(buf, 0, length);
		return buf;
	}


	/**
	 * Ensures that input buffers are filled. Reads from the socket stream
	 * while <code>need</code> bytes are not available.
	 * @param need The number of bytes needed.
	 * @return the number of bytes available.
	 */
	public int fill(int need) throws IOException {
		// need 0 means end of stream is allowed: it then returns -1 instead of throwing.
		boolean eof_ok = (need == 0);
		if (eof_ok)
			need = 1;
		int avail;
		if ((avail = iEnd - iPos) < need) {
			byte[] buf = iBuf;
			// Unread bytes are moved to the buffer start before new records are appended.
			System.arraycopy(buf, iPos, buf, 0, avail);
			avail = iEnd -= iPos;
			iPos = 0;
			while (true) {
				// need counts down by each record's data bytes until it is covered.
				if ((need -= avail) <= 0)
					break;
				if ((avail = ssl_read()) < 0) {
					if (eof_ok)
						return -1;
					throw new EOFException("Unexpected end of socket stream");
				}
				iEnd += avail;
			}
			// The result is all bytes now buffered, which may exceed need.
			avail = iEnd;
		}
		return avail;
	}


	/**
	 * Reads a byte of data from this input stream. Blocks
	 * until data is available.
	 * @return 	the next byte of data, or -1 at the end of the stream.
	 * @exception 	IOException if an I/O error occurs. 
	 */
	public int read() throws IOException {
		return (fill(0) > 0) ? iBuf[iPos++] & 0xFF : -1;
	}

	/**
	 * Reads more than one byte of data from this input stream.
	 * @param	buf the destination array of bytes.
	 * @param	off the index in <code>buf</code> to begin reading bytes into.
	 * @param	length the number of bytes to read.
	 * @return	the number of bytes read, or -1 at the end of the stream.
	 * @exception	IOException if an I/O error occurs. 
	 */
	public int read(byte[] buf, int off, int length) throws IOException {
		int avail;
		if ((avail = fill(0)) <= 0)
			return -1;
		if (avail > length)
			avail = length;
		System.arraycopy(iBuf, iPos, buf, off, avail);
		iPos += avail;
		return avail;
	}


	/**
	 * Reads more than one byte of data from this input stream.
	 * @param	buf the destination array of bytes.
	 * @return 	the number of bytes read, or -1 at the end of the stream.
	 * @exception 	IOException if an I/O error occurs. 
	 */
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}


	public void close() throws IOException {
		sin.close();		
	}


	public int available() {
		// Only bytes already decrypted and buffered are counted, not bytes waiting on the socket.
		return iEnd - iPos;
	}

}
