/*
 * Holds raw key bytes and an algorithm name as a Key whose format is always "RAW"; getEncoded
 * returns the stored array itself.
 */
package ids.security;

import java.security.Key;

/**
* <p>
* A key held as its raw bytes.
*/
public class RawKey implements Key {

   private byte key[];
   private String algorithm;

   public RawKey(byte key[], String algorithm) {
      this.key = key;
      this.algorithm = algorithm;
   }

   public String getAlgorithm() {
      return algorithm;
   }

   public String getFormat() {
      return "RAW";
   }

   public byte[] getEncoded() {
      return key;
   }
}
