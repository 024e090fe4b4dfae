package ids.security;

import java.security.Key;

/**
* <p>
* The null cipher: the data passes unchanged and any key is taken.
*/
public class Null extends Cipher {

   protected int engineUpdate(byte i[], int in_off, int i_len, byte o[], int out_off) {
      // arraycopy also handles i and o being the same overlapping buffer.
      System.arraycopy(i,in_off,o,out_off,i_len);
      return i_len;
   }

   protected int engineBlockSize() {
      // A block size of 1 lets crypt take any length.
      return 1;
   }

   protected void engineInitEncrypt(Key k) {
   }

   protected void engineInitDecrypt(Key k) {
   }
}
