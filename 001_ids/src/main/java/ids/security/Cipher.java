package ids.security;

import java.security.InvalidKeyException;
import java.security.Key;

/**
* <p>
* This is the abstract base of the ciphers of this provider.
* A cipher is initialized for one direction and then processes
* whole blocks; the feedback state is kept from one call to the
* next, so the blocks of successive calls form one stream.
* @see FeedbackCipher
*/
public abstract class Cipher {

   public final void initEncrypt(Key key) throws InvalidKeyException {
      engineInitEncrypt(key);
   }

   public final void initDecrypt(Key key) throws InvalidKeyException {
      engineInitDecrypt(key);
   }

   public final int blockSize() {
      return engineBlockSize();
   }

/**
*  Returns the number of bytes crypt writes for i_len input bytes.
*/
   public int outBufferSize(int i_len) {
      // There is no padding, so the output is exactly as long as the input.
      return i_len;
   }

/**
*  Encrypts or decrypts the whole buffer, which must be a multiple
*  of the block size.
*/
   public final int crypt(byte i[], int in_off, int i_len, byte o[], int out_off) {
      // Null has a block size of 1 and so takes any length; the 8-byte ciphers refuse, for
      // example, 12 bytes.
      if(i_len % blockSize() != 0)
         throw new IllegalBlockSizeException(blockSize(),i_len);
      // The result is the number of bytes written to o.
      return engineUpdate(i,in_off,i_len,o,out_off);
   }

   protected abstract int engineBlockSize();

   protected abstract void engineInitEncrypt(Key key) throws InvalidKeyException;

   protected abstract void engineInitDecrypt(Key key) throws InvalidKeyException;

   protected abstract int engineUpdate(byte i[], int in_off, int i_len, byte o[], int out_off);
}
