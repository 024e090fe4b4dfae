package ids.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
* <p>
* The MD5 message digest, computed by the JDK's MD5.
* A clone carries its own copy of the running digest.
*/
public class MD5 extends MessageDigest implements Cloneable {

   private MessageDigest md;

   public MD5() {
      // "MD5" is the name getAlgorithm reports; the work is done by the JDK digest.
      super("MD5");
      try {
         md = MessageDigest.getInstance("MD5");
      } catch(NoSuchAlgorithmException ex) {
         throw new RuntimeException(ex.toString());
      }
   }

   protected void engineUpdate(byte b) {
      md.update(b);
   }

   protected void engineUpdate(byte b[], int off, int len) {
      md.update(b,off,len);
   }

   protected byte[] engineDigest() {
      // digest() also resets md, so the next update starts a new digest.
      return md.digest();
   }

   protected void engineReset() {
      md.reset();
   }

   public Object clone() throws CloneNotSupportedException {
      MD5 md5 = (MD5)super.clone();
      // super.clone() copies only the reference to md. Without this clone both copies would feed
      // one digest.
      md5.md = (MessageDigest)md.clone();
      return md5;
   }
}
