/*
 * Wraps the JDK's Blowfish in CBC mode without padding behind the Cipher base: init builds the JDK
 * cipher for one direction, engineUpdate hands blocks to it, and setInitializationVector restarts
 * it with the saved mode and key. The JDK cipher keeps the chaining between update calls, so
 * successive crypt calls form one stream until the IV is set again.
 */
package ids.security;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
* <p>
* This is the Blowfish algorithm in CBC mode without padding, done
* by the JDK's Blowfish.  The chaining carries over from one call
* to the next.
*/
public class Blowfish extends Cipher implements FeedbackCipher {

   private javax.crypto.Cipher bf;
   private int mode;
   private Key key;
   private byte iv[];

   /**
    * Returns the number of bytes the JDK cipher wrote; its checked errors are rethrown unchecked
    * because this signature declares none.
    */
   protected int engineUpdate(byte i[], int in_off, int i_len, byte o[], int out_off) {
      try {
         return bf.update(i,in_off,i_len,o,out_off);
      } catch(GeneralSecurityException ex) {
         throw new RuntimeException(ex.toString());
      }
   }

   protected int engineBlockSize() {
      return 8;
   }

   protected void engineInitEncrypt(Key k) throws InvalidKeyException {
      init(k,javax.crypto.Cipher.ENCRYPT_MODE);
   }

   protected void engineInitDecrypt(Key k) throws InvalidKeyException {
      init(k,javax.crypto.Cipher.DECRYPT_MODE);
   }

   private void init(Key k, int mode) throws InvalidKeyException {
      this.mode = mode;
      key = new SecretKeySpec(IDS.getRawKey(k),"Blowfish");
      try {
         bf = javax.crypto.Cipher.getInstance("Blowfish/CBC/NoPadding");
         bf.init(mode,key,new IvParameterSpec(new byte[8]));
      } catch(GeneralSecurityException ex) {
         throw new InvalidKeyException(ex.toString());
      }
   }

/**
*  Sets the IV; the key must be initialized first.
*/
   public void setInitializationVector(byte iv[]) {
      this.iv = iv;
      try {
         // Reinitializing restarts the chaining from the new IV; this fails if called before
         // initEncrypt or initDecrypt, while bf is still null.
         bf.init(mode,key,new IvParameterSpec(iv));
      } catch(GeneralSecurityException ex) {
         throw new RuntimeException(ex.toString());
      }
   }

   public byte[] getInitializationVector() {
      return iv;
   }

   public int getInitializationVectorLength() {
      return 8;
   }
}
