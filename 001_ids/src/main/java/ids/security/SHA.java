package ids.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
* <p>
* The SHA-1 message digest, computed by the JDK's SHA-1.
* A clone carries its own copy of the running digest.
*/
public class SHA extends MessageDigest implements Cloneable {

   private MessageDigest md;

   public SHA() {
      super("SHA");
      try {
         // "SHA" is the name getAlgorithm reports, while the JDK digest is looked up as "SHA-1".
         md = MessageDigest.getInstance("SHA-1");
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
      SHA sha = (SHA)super.clone();
      // super.clone() copies only the reference to md. Without this clone both copies would feed
      // one digest.
      sha.md = (MessageDigest)md.clone();
      return sha;
   }
}
