package ids.security;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.spec.SecretKeySpec;

/**
* <p>
* This is the DES algorithm in CBC mode without padding.  The block
* operation is done by the JDK's DES; the chaining value is kept in
* ivL and ivR across calls.
* @see DES3
*/
public class DES extends Cipher implements FeedbackCipher {

   /**
    * Scratch block reused for every block, so one instance serves one caller at a time.
    */
   int in[] = new int[2];
   int ivL, ivR;
   boolean encrypting;
   private byte iv[];
   private javax.crypto.Cipher des;

/**
*  Runs one DES block, held as two little-endian words, in place.
*  The direction is the one the key was initialized for; the
*  permutation flags of the argument are not needed, as the final
*  permutation undoes the initial one.
*/
   void des_encrypt(int b[], int flags) {
      byte blk[] = new byte[8];
      put(blk,0,b[0]);
      put(blk,4,b[1]);
      // ECB keeps no state between blocks, so all the chaining lives in ivL and ivR.
      blk = des.update(blk);
      b[0] = word(blk,0);
      b[1] = word(blk,4);
   }

   protected int engineUpdate(byte i[], int in_off, int i_len, byte o[], int out_off) {
      // The length is rounded down to whole blocks: 20 gives 16. crypt has already refused such
      // lengths.
      int out_len = (i_len/8) * 8;
      for(int n = 0; n < out_len; n += 8) {
         int left = word(i,in_off + n);
         int right = word(i,in_off + n + 4);
         if(encrypting) {
            // CBC encryption XORs the plain block with the previous cipher block, or the IV for
            // the first; the result becomes the next chaining value.
            in[0] = left ^ ivL;
            in[1] = right ^ ivR;
            des_encrypt(in,1);
            ivL = in[0];
            ivR = in[1];
            put(o,out_off + n,ivL);
            put(o,out_off + n + 4,ivR);
         } else {
            in[0] = left;
            in[1] = right;
            des_encrypt(in,0);
            // Decryption XORs with the previous cipher block. left and right were read before the
            // output is written, so i and o may be the same buffer.
            put(o,out_off + n,in[0] ^ ivL);
            put(o,out_off + n + 4,in[1] ^ ivR);
            ivL = left;
            ivR = right;
         }
      }
      return out_len;
   }

   private static int word(byte b[], int off) {
      // Little-endian: byte off is the lowest, so bytes 01 02 03 04 give 0x04030201. The top byte
      // keeps its sign.
      return (b[off+3]<<24) + ((b[off+2]&0xff)<<16) + ((b[off+1]&0xff)<<8) + (b[off]&0xff);
   }

   private static void put(byte b[], int off, int w) {
      b[off+3] = (byte)(w >> 24);
      b[off+2] = (byte)(w >> 16);
      b[off+1] = (byte)(w >> 8);
      b[off] = (byte)w;
   }

   protected int engineBlockSize() {
      return 8;
   }

   protected void engineInitEncrypt(Key k) throws InvalidKeyException {
      init(k,javax.crypto.Cipher.ENCRYPT_MODE);
      encrypting = true;
   }

   protected void engineInitDecrypt(Key k) throws InvalidKeyException {
      init(k,javax.crypto.Cipher.DECRYPT_MODE);
      encrypting = false;
   }

   private void init(Key k, int mode) throws InvalidKeyException {
      try {
         des = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
         des.init(mode,new SecretKeySpec(IDS.getRawKey(k),"DES"));
      } catch(GeneralSecurityException ex) {
         throw new InvalidKeyException(ex.toString());
      }
   }

   public void setInitializationVector(byte iv[]) {
      this.iv = iv;
      // Until this is called the chaining value is 0, the same as a zero IV.
      ivL = word(iv,0);
      ivR = word(iv,4);
   }

   public byte[] getInitializationVector() {
      return iv;
   }

   public int getInitializationVectorLength() {
      return 8;
   }
}
