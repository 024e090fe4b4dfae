package ids.security;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

/**
* <p>
* The RSA class verifies a signature over the data written to it:
* a PKCS#1 block type 1 holding the MD5 and the SHA digest of the
* data.  It also encrypts data in a PKCS#1 block type 2 with the
* public key.  The RSA operations are done by the JDK.
*/
public class RSA extends SHA {

   private BigInteger n, e;
   /**
    * MD5 runs alongside the inherited SHA-1, and every update feeds both.
    */
   private MessageDigest md5 = new MD5();

/**
*  Construct an RSA object from the public key. The named class is
*  instantiated as an InputStream that delivers an ASN.1 sequence
*  of the integers <b>modulus</b> and <b>public exponent</b>.
*
*  @param key Class name of the stream holding the key.
*/
   public RSA(String key) throws IOException {
      InputStream in;
      try {
         in = (InputStream)Class.forName(key).newInstance();
      } catch(Exception ex) {
         throw new IOException(key + " not found");
      }

      ASN1InputStream asn1 = new ASN1InputStream(in);
      asn1.getSequence();
      // BigInteger(byte[]) reads two's complement, so a value with its top bit set needs a leading
      // zero byte to stay positive.
      n = new BigInteger(asn1.getIntBytes(true));
      e = new BigInteger(asn1.getIntBytes(true));
   }

   public RSA(BigInteger n, BigInteger e) {
      this.n = n;
      this.e = e;
   }

   protected void engineUpdate(byte b) {
      super.engineUpdate(b);
      md5.update(b);
   }

   protected void engineUpdate(byte b[], int off, int len) {
      super.engineUpdate(b,off,len);
      md5.update(b,off,len);
   }

   protected void engineReset() {
      super.engineReset();
      md5.reset();
   }

   public boolean verify(byte sig[]) throws IOException {
      try {
         Signature rsa = Signature.getInstance("NONEwithRSA");
         rsa.initVerify(publicKey());
         // The MD5 digest comes first, then SHA-1: 16 + 20 = 36 bytes. NONEwithRSA pads them as
         // block type 1 with no DigestInfo.
         rsa.update(md5.digest());
         // Both digests are reset by this, so the next data starts a new signature.
         rsa.update(digest());
         return rsa.verify(sig);
      } catch(GeneralSecurityException ex) {
         throw new IOException(ex.toString());
      }
   }

/**
*  Encrypts the data with the public key.
*
*  @param type The PKCS#1 block type; with a public key it is 2.
*/
   public BigInteger pkcs1enc(byte data[], int type) throws IOException {
      try {
         // PKCS1Padding takes at most the modulus length minus 11 bytes: 117 for a 1024-bit key.
         javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
         rsa.init(javax.crypto.Cipher.ENCRYPT_MODE,publicKey());
         // The sign argument 1 reads the result as unsigned.
         return new BigInteger(1,rsa.doFinal(data));
      } catch(GeneralSecurityException ex) {
         throw new IOException(ex.toString());
      }
   }

   private PublicKey publicKey() throws GeneralSecurityException {
      return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n,e));
   }
}
