/*
 * Decodes ASN.1 elements from a buffered byte stream. next() reads an identifier and a length into
 * shared fields, and each get method checks the expected tag and then consumes the content using
 * that stored length. Calls must follow the element order of the encoded data. getSequence reads
 * only the header, leaving the members for later calls.
 */
package ids.security;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
*  ASN1InputStream - Abstract Syntax Notation to represent the
*  companion format of the Distinguished Encoding Rules.
*
* @see ASN1OutputStream
*/
public class ASN1InputStream extends BufferedInputStream {

   /**
    * Identifier byte, class bits and content length of the last header read by next().
    */
   private int tbyte;
   private int tclass;
   private int length;

   public static final int CONTEXT_SPECIFIC = 0x80;
   public static final int PRIVATE          = 0xc0;
   public static final int CONSTRUCTED      = 0x20;

   public static final int PRIMATIVE_TAG    = 0x1f;

   public static final int INTEGER          = 0x2;
   public static final int OCTET_STRING     = 0x4;

   public static final int SEQUENCE         = 0x10;

   public ASN1InputStream(InputStream is) {
      super(is);
   }

   public ASN1InputStream(byte buf[]) {
      super(new ByteArrayInputStream(buf));
   }

   /**
   *  Reads an unsigned integer of up to four bytes.
   */
   public int read(int l) throws IOException {
      int i = 0;
      while(l-- > 0) {
         int b;
         if((b = read()) < 0)
            throw new EOFException();
         // Bytes are combined big-endian, so 0x01 0x2C with l = 2 gives 300.
         i = (i << 8) | (b & 0xff);
      }
      return i;
   }

   public void readBytes(byte buf[],int off,int l) throws IOException {
      while(l > 0) {
         // A read may return fewer bytes than asked, so this loops until all l bytes have arrived.
         int n = read(buf,off,l);
         if(n <= 0)
            throw new EOFException();
         off += n;
         l -= n;
      }
   }

   public byte[] readBytes(int l) throws IOException {
      byte b[] = new byte[l];
      readBytes(b,0,l);
      return b;
   }

   public int peek() throws IOException {
      // Relies on mark and reset so that the peeked byte is read again by the next call; returns
      // -1 at end of stream.
      mark(1);
      int i = read();
      reset();
      return i;
   }

   private int next() throws IOException {
      tbyte = read(1);
      tclass = tbyte & 0xc0;
      int tag = tbyte & 0x1f;
      // In the high-tag form, each following byte gives seven bits until one has its top bit
      // clear.
      if (tag == 0x1f) {
         tag = 0;
         int b;
         do {
            tag = (tag << 7) | (((b = read(1)) & 0x7f));
         } while (b  >= 0x80);
      }
      length = getLength();
      return tag;
   }

   protected void next(int tag) throws IOException {
      if(next() != tag)
         throw new IOException("Unexpected tag in ASN.1 file.");
   }

   private int getLength() throws IOException {
      // A length byte of 0x05 gives 5; 0x82 0x01 0x2C reads two more bytes and gives 300.
      int l = read(1);
      /* Unhandled indefinite length, otherwise short form len. */
      if(l== 0x80) return 0;
      int i = l & 0x7f;
      /* If MSB bit set, get/use long form len. */
      if(l >= 0x80)
         i = read(i);
      return i;
   }

   public int getSequence()  throws IOException {
      next(SEQUENCE);
      return length;
   }

   public int getInteger()  throws IOException {
      next(INTEGER);
      return integer(0);
   }

   protected int integer(int off) throws IOException {
      if(length < off)
         throw new IOException("Data size out of range.");
      // For length 1 and byte 0xFF, intl is 0xFF until the sign extension below makes it -1.
      int intl = read(length);
      /* If MSB bit set, sign-extend (four bytes fill the int). */
      if(length < 4 && (intl & (1 << ((length * 8) - 1))) != 0)
         intl |= -1 << (length * 8);
      return intl;
   }

   public byte[] getIntBytes(boolean pad) throws IOException {
      next(INTEGER);
      byte b[] = readBytes(length);
      // Pads 0x80 0x01 to 0x00 0x80 0x01 so that BigInteger reads the value as positive.
      if(pad && b[0] < 0) {
         byte b1[] = new byte[length + 1];
         System.arraycopy(b,0,b1,1,length);
         b = b1;
      }
      return b;
   }

   public byte[] getOctetString() throws IOException {
      next(OCTET_STRING);
      return octetString();
   }

   private static byte empty[] = new byte[0];

   protected byte[] octetString() throws IOException {
      byte b[] = empty;
      if((tbyte & CONSTRUCTED) == 0)
         b = readBytes(length);
      else throw new IOException("Not implemented.");
      return b;
   }

   public byte[] imp_OctetString() throws IOException {
      byte b[] = empty;
      // Matches only 0x80 or 0xA0, context-specific tag 0. Otherwise, or at end of stream, nothing
      // is consumed and an empty array is returned.
      if((peek() & ~CONSTRUCTED) == CONTEXT_SPECIFIC) {
         next();
         b = octetString();
      }
      return b;
   }

}
