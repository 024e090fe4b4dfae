package ids.sql;

import ids.net.StreamBuf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Buffered stream for data exchanged with the server in chunks of up to
 * 65536 bytes.
 *
 */
public class IDSStream extends InputStream {

  protected IDSSocket stmt;
  protected InputStream in;

  protected int type;
  protected boolean hex;

  protected StreamBuf sBuf; // Reader source character buffer
  private byte iBuf[]; // Input buffer
  private int iPos; // Read position
  private int iEnd; // Filled amount

  private int iMax; // Remaining stream to read
  private int oMax; // Size of original LOB

  private IDSLob lob; // Source LOB
  private int xLOB; // Request flags for LOB access

  // Conversion table to copy a bi-nary array to its hex character equivalent
  private static byte hexTable[] = IDSSocket.newBytes("0123456789ABCDEF");

  /**
   * Creates a buffered stream over an input stream.
   *
   * @param stmt
   *            the statement owning the stream
   * @param in
   *            my data source
   * @param iMax
   *            up to this number of bytes from source
   * @param flags
   *            stream flags, low two bits give the type
   */
  protected IDSStream(IDSStatement stmt, InputStream in, int iMax, int flags) {
    this.stmt = stmt;
    this.in = in;

    // The low two bits select the type. Type 3 is the character path that uses sBuf.
    type = flags & 3;
    // A non-positive limit means the stream is unbounded.
    this.iMax = (iMax > 0) ? iMax : Integer.MAX_VALUE;
  }

  /**
   * Creates (hex encoding) buffered stream.
   *
   * @param stmt
   *            the statement owning the stream
   * @param buf
   *            byte buffer providing stream data
   * @param iMax
   *            up to this number of bytes from source
   * @param flags
   *            stream flags, low two bits give the type, 4 selects hex encoding
   */
  protected IDSStream(IDSStatement stmt, byte buf[], int iMax, int flags) {
    this.stmt = stmt;
    type = flags & 3;

    this.iMax = (iMax > 0) ? iMax : buf.length;

    // In hex mode the buffer doubles and is filled from the back. For example, byte 0x3A becomes
    // the characters '3','A'. iMax still holds the source limit.
    if (hex = (flags & 4) != 0) {
      int ndx = buf.length, ptr, ch;
      byte hex[] = new byte[ptr = ndx << 1];

      while (ptr > 0) {
        ch = buf[--ndx] & 0xff;
        hex[--ptr] = hexTable[ch & 0x0f];
        hex[--ptr] = hexTable[ch >> 4];
      }

      buf = hex;
    }

    iBuf = buf;
    iPos = 0;
    iEnd = iBuf.length;
  }

  /**
   * Creates a character stream buffered from a reader.
   *
   * @param stmt
   *            the statement owning the stream
   * @param rdr
   *            the character source
   * @param expr
   *            conversion setting passed to the StreamBuf
   * @param iMax
   *            up to this number of bytes from source
   */
  protected IDSStream(IDSStatement stmt, Reader rdr, String expr, int iMax) throws SQLException {
    // Type 3 routes reads and sends through the StreamBuf instead of an InputStream.
    this(stmt, (InputStream) null, iMax, 3);

    try {
      sBuf = new StreamBuf(rdr, expr);
    }

    catch (IOException e) {
      stmt.onException(e);
    }
  }

  /**
   * Creates BLOB/CLOB stream.
   *
   * @param lob
   *            the LOB implementation
   * @param xLOB
   *            request flags for LOB access
   */
  protected IDSStream(IDSLob lob, int xLOB) {
    this.lob = lob;
    stmt = lob;

    oMax = iMax = (int) lob.size;
    // The buffer is capped at 64 KiB. A LOB of 100 bytes gets a 100-byte buffer.
    iBuf = new byte[(iMax < 65536) ? iMax : 65536];
    this.xLOB = xLOB;
  }

  // ************************************************************************
  // * Locals *
  // ************************************************************************

  /**
   * Sends the stream data to the server.
   *
   * @exception SQLException
   *                on write failure.
   */
  protected void sendData() throws IOException, SQLException {
    // Data goes out in chunks of at most 65536 bytes, never more than iMax remains.
    int max = (iMax < 65536) ? iMax : 65536, cnt, len, more;

    // Prepare buffer
    iBuf = new byte[(type == 3) ? 0 : max];

    do {
      try {
        if (max > iMax)
          max = iMax;

        if (type != 3)
          len = cnt = in.read(iBuf, 0, max);

        else {
          cnt = sBuf.read(max);
          len = sBuf.size();
          iBuf = sBuf.data();
        }
      }

      catch (EOFException eof) {
        // EOF ends the stream with an empty final chunk.
        cnt = len = 0;
      }

      if (len <= 0) {
        more = 0;
        len = 0;
      }

      else {
        iMax -= cnt;
        // The more flag tells the server whether another chunk follows. Only non-final chunks wait
        // for an acknowledgement.
        more = (iMax > 0) ? 1 : 0;
      }

      stmt.request(131);
      stmt.sendInt(more);
      stmt.sendObj(IDSSocket.OCTET_STRING, len);
      stmt.send(iBuf, 0, len);
      stmt.flushOutput();

      if (more != 0)
        stmt.verify(0);

    } while (more != 0);
  }

  /**
   * Obtains the next buffer of data from the source. Filling is done so that
   * never more received than declared.
   *
   * @return amount of valid characters in buffer
   * @return 0 if number of bytes from source consumed
   * @exception IOException
   *                on file error
   */
  protected int fill() throws IOException {
    int len;

    if ((len = iEnd - iPos) == 0) {
      // iPos bytes of the buffer have been consumed, so they are subtracted from the remaining
      // count before refilling.
      iMax -= iPos;
      iEnd = iPos = 0;

      if (type == 3) {
        sBuf.read(65536);
        iBuf = sBuf.data();
        iEnd = sBuf.size();
        len = iEnd;
      }

      // Connection control
      else {
        // A null stmt marks the server side as exhausted.
        if (stmt == null)
          return 0;

        boolean ok;

        try {
          synchronized (stmt.lock) {
            if (lob == null)
              stmt.request(IDSSocket.DATA);

            // Part of a LOB
            else {
              stmt.request(xLOB | 4);
              stmt.sendArray(lob.raw);
              // The LOB offset is the count of bytes already taken: oMax minus iMax.
              stmt.sendInt(oMax - iMax);
            }

            // A 204 answer means no more chunks after this one. This is recorded so the next fill
            // ends the stream.
            ok = stmt.verify(204);
            len = stmt.readInt(); // Get chunk size

            if (len <= 0)
              len = 0;

            else {
              int ndx = len, ch;

              // Hex needs twice the space. For example, a 10-byte chunk becomes 20 characters.
              if (hex)
                len <<= 1;

              if (len > iBuf.length)
                iBuf = new byte[len];

              stmt.readBytes(iBuf, 0, ndx);
              iEnd = len;

              if (hex) {
                // Expand the received bytes in place to hex characters, back to front
                do {
                  ch = iBuf[--ndx] & 0xff;
                  iBuf[--len] = hexTable[ch & 0x0f];
                  iBuf[--len] = hexTable[ch >> 4];
                } while (len > 0);

                len = iEnd;
              }
            }

            if (!ok)
              stmt = null;
          }
        }

        // Translates any error into an IOException
        catch (SQLException e) {
          throw new IOException(e.getMessage());
        }
      }
    }

    return len;
  }

  // ************************************************************************
  // * Overrides java.io.InputStream *
  // ************************************************************************

  /**
   * Reads the next byte.
   *
   * @return valid read byte
   * @return -1 on end of input
   */
  public synchronized int read() throws IOException {
    return (fill() > 0) ? iBuf[iPos++] & 0xff : -1;
  }

  /**
   * Reads the next bytes into the specified buffer. The number of copied bytes
   * may be less than the requested len due buffering.
   *
   * @param buf
   *            target buffer
   * @param ptr
   *            start position in buffer
   * @param len
   *            size of buffer
   * @return number of read bytes
   * @return -1 on end of input
   */
  public synchronized int read(byte buf[], int ptr, int len) throws IOException {
    int cnt;

    if ((cnt = fill()) > 0) {
      if (cnt > len)
        cnt = len;

      System.arraycopy(iBuf, iPos, buf, ptr, cnt);
      iPos += cnt;
      return cnt;
    }

    return -1;
  }

  /**
   * Loads bytes to fill the given buffer.
   *
   * @param buf
   *            byte buffer last loaded with image
   * @return loaded byte count
   */
  public int read(byte buf[]) throws IOException {
    return read(buf, 0, buf.length);
  }

  /**
   * Closes the stream.
   */
  public void close() throws IOException {
    // Character and LOB streams hold no open reception, so there is nothing to abort.
    if (stmt == null || type == 3 || lob != null)
      return;

    // Abort the reception, unless a read took the last chunk while this waited for the lock
    synchronized (stmt.lock) {
      if (stmt != null)
        stmt.request(0);
      stmt = null;
    }
  }

  public synchronized int available() {
    // The larger of the remaining limit and the buffered end is used, minus the read position.
    return ((iMax > iEnd) ? iMax : iEnd) - iPos;
  }

  public long skip(long n) throws IOException {
    // Only LOB streams skip by offset. Other streams read through the data.
    if (lob == null)
      return super.skip(n);

    long avail;

    // Truncate to actual length (EOF exhausted)
    if ((avail = available()) <= n) {
      iEnd = iMax = iPos = 0;
      return avail;
    }

    // Buffered skip
    if (iEnd - iPos >= n)
      iPos += (int) n;

    // Lob must skip from outside
    else {
      // Unbuffered bytes are skipped by advancing the LOB offset, so the next fill requests data
      // from the new position.
      iMax -= iPos + (int) n;
      iEnd = iPos = 0;
    }

    return n;
  }
}
