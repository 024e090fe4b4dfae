package ids.security;

/**
*   <p>
*   This exception is thrown either when a stream is padded or
*   when a stream is required to be a multiple of a block size.
*   Block ciphers like DES or Blowfish need to be exactly a multiple
*   of 8 bytes.
*/
public class IllegalBlockSizeException extends RuntimeException {

   /**
    * blen is the block size and dlen the data size; the message lists data first.
    */
   public IllegalBlockSizeException(int blen,int dlen) {
      super("Input size "+dlen+", block size "+blen);
   }

   public IllegalBlockSizeException(String msg) {
      super(msg);
   }
}
