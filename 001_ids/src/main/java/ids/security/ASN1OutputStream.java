/*
 * Builds ASN.1 encodings in memory: callers write a header with put and putLength, then the
 * content bytes, and collect the result with toByteArray. A sequence header needs its content size
 * up front, which getLSize and getIntSize compute before the members are written.
 */
package ids.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
*  ASN1OutputStream - Abstract Syntax Notation to represent the
*  companion format of the Distinguished Encoding Rules.
* @see ASN1InputStream
*/
public class ASN1OutputStream extends ByteArrayOutputStream {

   public static final int CONTEXT_SPECIFIC = 0x80;
   public static final int PRIVATE          = 0xc0;
   public static final int CONSTRUCTED      = 0x20;

   public static final int PRIMATIVE_TAG    = 0x1f;

   public static final int INTEGER          = 0x2;
   public static final int OCTET_STRING     = 0x4;

   public static final int SEQUENCE         = 0x10;

   public ASN1OutputStream() {
      super(1024);
   }

   protected void put(int d) throws IOException {
      int c = d & 0xe0;
      // Bits 5 to 7 keep the class and constructed flags; tag numbers below 0x1f fit in the
      // identifier byte itself.
      if((d &= ~0xe0) < 0x1f)
         write(c | (d & 0x1f));
      else {
         write(c | 0x1f);
         while(d > 0x7f) {
            write((d & 0x7f) | 0x80);
            d >>>= 7;
         }
         write(d & 0x7f);
      }
   }

   private void putLength(int ld) throws IOException {
      // In the long form, 300 = 0x12C needs two bytes and is written as 0x82 0x01 0x2C.
      if(ld > 0x7f) {
        int lc = 0;
        int l0;
         for(l0 = ld; l0 != 0; l0 >>>= 8, lc++);
         write(lc | 0x80);
         while(lc-- > 0) {
            write((ld >>> (lc * 8)) & 0xff);
         }
      } else write(ld);
   }

   public void putSequence(int ds) throws IOException {
      put(SEQUENCE | CONSTRUCTED);
      putLength(ds);

   }

   public void putIntBytes(byte b[]) throws IOException {
      put(INTEGER);
      putLength(b.length);
      write(b);
   }

   public static int getLSize(int l) {
      if(l <= 0x7f) return 1;
      int lc;
      for(lc = 0; l != 0; lc++, l >>>= 8);
      // Counts the 0x8n prefix byte plus the length bytes, so 300 gives 3.
      return ++lc;
   }

   public static int getIntSize(byte b[]) throws IOException {
      int l = b.length;
      return 1 + getLSize(l) + l;
   }
}
