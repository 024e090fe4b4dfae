/*
 * Collects outgoing bytes into one record buffer, with a five-byte header (type, version bytes 3
 * and 0, length) ahead of the payload, and sends the record on flush or when the buffer fills.
 * Handshake payloads are fed into the md5 and sha digests passed in by the caller. After
 * setCipher, each record gets a MAC, optional block padding and encryption before it is written.
 */
package ids.ssl;

import ids.security.Cipher;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

public class SSLOutputStream extends OutputStream {

  private OutputStream sout;
  /**
   * The header occupies indexes 0 to 4, and oPos is the next free index; flush resets oPos to 5
   * after each record.
   */
  private byte[] oBuf;
  private int oPos;
  private Cipher cipher;
  private MessageDigest md, md5, sha;
  private byte[] seq_num, key, eBuf;
  private int pad, mac_pad_size, hash_size;
  private static final int LIMIT = 16384;

  public SSLOutputStream(OutputStream o, MessageDigest m5, MessageDigest s) {
    sout = o;
    // The 128 bytes beyond LIMIT leave room for the MAC and padding that flush appends.
    oBuf = new byte[LIMIT + 128];
    oPos = 5;
    oBuf[1] = 3;
    oBuf[2] = 0;
    md5 = m5;
    sha = s;
  }

  public void setCipher(SSLContext sc) throws SSLException {
    // Only the first call takes effect; later calls keep the existing cipher and sequence counter.
    if (cipher == null) {
      cipher = sc.newCipher(true);
      key = sc.clientMacKey();
      md = sc.newMAC();
      pad = sc.blockCipher() ? cipher.blockSize() : 0;
      eBuf = new byte[LIMIT + 128];
      seq_num = new byte[8];
      mac_pad_size = sc.isMD5() ? 48 : 40;
      hash_size = sc.hash_size;
    }
  }

  public void setContentType(int value) {
    // Once the type is APP_DATA it is never changed again.
    if (oBuf[0] != SSLSocket.APP_DATA)
      oBuf[0] = (byte) value;
  }

  /**
   * Writes the low len bytes of data big-endian, flushing first if they would not fit; for
   * example, data 0x0300 with len 2 stores 03 and then 00.
   */
  public void write(int data, int len) throws IOException {
    byte[] oTmp = oBuf;

    if (LIMIT - oPos < len)
      flush();
    oTmp[(oPos += len) - 1] = (byte) data;
    if (len > 1)
      oTmp[oPos - 2] = (byte) (data >> 8);
    if (len > 2)
      oTmp[oPos - 3] = (byte) (data >> 16);
    if (len > 3)
      oTmp[oPos - 4] = (byte) (data >> 24);
  }

  public void write(byte[] data, int len) throws IOException {
    write(data.length, len);
    write(data, 0, data.length);
  }

  public void write(int i) throws IOException {
    byte[] oTmp = oBuf;

    if (LIMIT - oPos < 1)
      flush();
    oTmp[oPos++] = (byte) i;
  }

  public void write(byte[] data, int offset, int len) throws IOException {
    int temp;
    byte[] oTmp = oBuf;

    // Fills the buffer up to LIMIT, flushes, and repeats, so a long array is split across several
    // records.
    for (; (temp = LIMIT - oPos) < len; len -= temp) {
      System.arraycopy(data, offset, oTmp, oPos, temp);
      oPos += temp;
      offset += temp;
      flush();
    }

    System.arraycopy(data, offset, oTmp, oPos, len);
    oPos += len;
  }

  public void write(byte[] array) throws IOException {
    write(array, 0, array.length);
  }

  public void flush() throws IOException {
    int len = oPos - 5;

    if (len == 0)
      return;
    oBuf[3] = (byte) (len >> 8);
    oBuf[4] = (byte) len;
    if (oBuf[0] == SSLSocket.HANDSHAKE) {
      md5.update(oBuf, 5, len);
      sha.update(oBuf, 5, len);
    }

    if (cipher == null) {
      sout.write(oBuf, 0, oPos);
    } else {
      // The inner hash covers key, pad, sequence number, type, and the length bytes plus payload;
      // the outer hash covers key, pad and the inner result.
      md.update(key);
      md.update(SSLSocket.pad_1, 0, mac_pad_size);
      md.update(seq_num);
      SSLInputStream.increment(seq_num);
      md.update(oBuf[0]);
      md.update(oBuf, 3, oPos - 3);
      byte[] temp = md.digest();
      md.update(key);
      md.update(SSLSocket.pad_2, 0, mac_pad_size);
      byte[] temp2 = md.digest(temp);
      System.arraycopy(temp2, 0, oBuf, oPos, temp2.length);
      len = oPos + temp2.length - 5;
      // With pad 8 and len 26 after the MAC, padLen is 6, len becomes 32 and index 36 gets 5; a
      // len that is already a multiple of pad gains a whole block.
      if (pad > 0) {
        // last padding byte holds the padding length minus one
        int padLen = pad - len % pad;
        len += padLen;
        oBuf[len + 5 - 1] = (byte) (padLen - 1);
      }
      int outLen = cipher.outBufferSize(len);
      if (outLen + 5 > eBuf.length)
        eBuf = new byte[outLen + 5];
      // The encrypted record keeps the type and version bytes but uses outLen as its length.
      System.arraycopy(oBuf, 0, eBuf, 0, 3);
      eBuf[3] = (byte) (outLen >> 8);
      eBuf[4] = (byte) outLen;
      cipher.crypt(oBuf, 5, len, eBuf, 5);
      sout.write(eBuf, 0, outLen + 5);
    }
    oPos = 5;
    sout.flush();
  }

  public void close() throws IOException {
    try {
      flush();
    } finally {
      // sout is closed even if the final flush throws.
      sout.close();
    }
  }
}
