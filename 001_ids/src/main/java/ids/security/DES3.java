/*
 * Triple DES in CBC mode on whole 8-byte blocks. A key is split into three equal RAW parts, and
 * two internal DES instances plus this object as the third stage are set up in opposite directions
 * for encryption and decryption. engineUpdate chains each block through the IV words ivL and ivR,
 * which keep their values between calls so a message can be fed in pieces.
 */
package ids.security;

import java.security.InvalidKeyException;
import java.security.Key;

/**
* <p>
* This is an implementation of the Triple-DES(3DES) algorithm.  It
* uses the DES algorithm three times on clear text, with the key
* split into three equal parts.
* @see DES
* @see Key
*/
public class DES3 extends DES implements FeedbackCipher {

   /**
    * First and second stages; this object's inherited DES state performs the third.
    */
   private DES des_1 = new DES();
   private DES des_2 = new DES();

   protected int engineUpdate(byte i[], int in_off,int i_len,byte o[], int out_off) {

      int left = ivL;
      int right = ivR;

      // Only whole blocks are processed: i_len 20 gives 16 output bytes and leaves 4 input bytes
      // unread, and fewer than 8 bytes returns 0.
      int out_limit = out_off + ((i_len/8) * 8);      
      int out_len = out_limit - out_off;
      if (out_len <= 0) return 0;
      
      if (encrypting) {
         do {
            in[0] = (i[in_off+3]<<24) + ((i[in_off+2]&0xff)<<16) + ((i[in_off+1]&0xff)<<8) + (i[in_off]&0xff);
            in[1] = (i[in_off+7]<<24) + ((i[in_off+6]&0xff)<<16) + ((i[in_off+5]&0xff)<<8) + (i[in_off+4]&0xff);
            // Each plaintext block is XORed with the previous ciphertext block, or with the IV for
            // the first block, before the three DES passes.
            in[0] = left ^ in[0];
            in[1] = right ^ in[1];

            des_1.des_encrypt(in,33);
            des_2.des_encrypt(in,48);
            des_encrypt(in,17);

            left = in[0];
            right = in[1];

            o[out_off+3] = (byte)(left >> 24);
            o[out_off+2] = (byte)(left >> 16);
            o[out_off+1] = (byte)(left >> 8);
            o[out_off] = (byte)left;
            o[out_off+7] = (byte)(right >> 24);
            o[out_off+6] = (byte)(right >> 16);
            o[out_off+5] = (byte)(right >> 8);
            o[out_off+4] = (byte)right;
            in_off += 8;
            out_off += 8;
         } while(out_off < out_limit);
      } else {
         do {
            in[0] = (i[in_off+3]<<24) + ((i[in_off+2]&0xff)<<16) + ((i[in_off+1]&0xff)<<8) + (i[in_off]&0xff);
            in[1] = (i[in_off+7]<<24) + ((i[in_off+6]&0xff)<<16) + ((i[in_off+5]&0xff)<<8) + (i[in_off+4]&0xff);
            // The ciphertext is saved before decryption overwrites in, because it becomes the
            // chaining value for the next block.
            int left1 = in[0];
            int right1 = in[1];

            des_1.des_encrypt(in,32);
            des_2.des_encrypt(in,49);
            des_encrypt(in,16);

            int outL = left^in[0];
            int outR = right^in[1];

            o[out_off+3] = (byte)(outL >> 24);
            o[out_off+2] = (byte)(outL >> 16);
            o[out_off+1] = (byte)(outL >> 8);
            o[out_off] = (byte)outL;
            o[out_off+7] = (byte)(outR >> 24);
            o[out_off+6] = (byte)(outR >> 16);
            o[out_off+5] = (byte)(outR >> 8);
            o[out_off+4] = (byte)outR;

            left = left1;
            right = right1;
            in_off += 8;
            out_off += 8;

         } while(out_off < out_limit);
      }

      // Stores the last ciphertext block so that the next call continues the chain.
      ivL = left;
      ivR = right;
      return(out_len);
   }

   private Key[] splitKey(Key k) throws InvalidKeyException {
      byte raw[] = IDS.getRawKey(k);
      int ks = raw.length;
      // A 24-byte key splits into three 8-byte keys.
      if(ks%3 != 0) throw new InvalidKeyException("Not a Triple DES key.");
      int key_len = ks/3;
      // Installs a zero IV of the required length if none is set or the one set has the wrong
      // size.
      IDS.checkIV(this);
      byte k1[];
      System.arraycopy(raw,0,k1 = new byte[key_len],0,key_len);
      byte k2[];
      System.arraycopy(raw,key_len,k2 = new byte[key_len],0,key_len);
      byte k3[];
      System.arraycopy(raw,key_len*2,k3 = new byte[key_len],0,key_len);
      Key keys[] = new Key[3];
      keys[0] = new RawKey(k1,null);
      keys[1] = new RawKey(k2,null);
      keys[2] = new RawKey(k3,null);
      return keys;
   }

   protected void  engineInitEncrypt(Key k) throws InvalidKeyException {
      Key keys[] = splitKey(k);
      des_1.engineInitEncrypt(keys[0]);
      des_2.engineInitDecrypt(keys[1]);
      super.engineInitEncrypt(keys[2]);
   }

   protected void  engineInitDecrypt(Key k)  throws InvalidKeyException {
      Key keys[] = splitKey(k);
      // Decryption runs the stages in reverse, so the third key is used first and the first key
      // last.
      des_1.engineInitDecrypt(keys[2]);
      des_2.engineInitEncrypt(keys[1]);
      super.engineInitDecrypt(keys[0]);
   }
}
