package ids.security;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Random;

/** 
  * The ElGamal class signs and verifies the SHA digest of the data
  * written to it. Signatures are an ASN.1 sequence of the two
  * integers r and s.
  *
  *
  *
  * try { 
  *     ElGamal el = new ElGamal(y, p, q, g); 
  *     el.update(data.getBytes()); 
  *     return el.verify(message); 
  *  } catch (IOException e) {
  *      e.printStackTrace();
  *  }
  */
public class ElGamal extends SHA {

  private BigInteger p, q, g, y;

  /** 
    * Construct an ElGamal object from the key parameters. The named
    * class is instantiated as an InputStream that delivers an ASN.1
    * sequence of the integers <b>y</b>, <b>p</b>, <b>q</b> and <b>g</b>.
    *
    * @param key Class name of the stream holding the key parameters.
    */
  public ElGamal(String key) throws IOException {
     // The named class needs a public no-argument constructor. Any failure to create it is
     // reported as an IOException carrying the name.
     InputStream in;
     try {
       in = (InputStream)Class.forName(key).newInstance();
     } catch(Exception ex) {
        throw new IOException(key + " not found");
     }

     ASN1InputStream asn1 = new ASN1InputStream(in);
     asn1.getSequence();
     // The fields are read in the order y, p, q, g.
     y = new BigInteger(asn1.getIntBytes(true));
     p = new BigInteger(asn1.getIntBytes(true));
     q = new BigInteger(asn1.getIntBytes(true));
     g = new BigInteger(asn1.getIntBytes(true));
  }
  
  public ElGamal(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
     this.y = y;
     this.p = p;
     this.q = q;
     this.g = g;
  }

  /**
   * Prefixes a zero byte when the top bit is set, so BigInteger(digest) is never negative.
   */
  public byte[] digest() {
      byte digest[] = super.digest();
      if(digest[0] < 0) {
         byte tmp[] = new byte[digest.length + 1];
         System.arraycopy(digest,0,tmp,1,digest.length);
         digest = tmp;
       }
     return digest;
  }

    
  public boolean verify(byte[] sigBytes) throws IOException {

    byte[] digest = digest();

    ASN1InputStream asn1 = new ASN1InputStream(sigBytes);
    asn1.getSequence();
    BigInteger r = new BigInteger(asn1.getIntBytes(true));
    BigInteger s = new BigInteger(asn1.getIntBytes(true));

    // A zero r is always rejected.
    if (r.signum() == 0) return false;

    // g^s mod p
    BigInteger sp = g.modPow(s, p);
    // y^r * g^s mod p
    BigInteger rp = (y.modPow(r, p).multiply(sp)).mod(p);
    // digest as BigInteger
    BigInteger hash = new BigInteger(digest);

    // (hash + y^r * g^s) mod q == r
    return ((hash.add(rp)).mod(q)).equals(r);
  }

    
  public byte[] sign(Random random) throws IOException {

    byte digest[] = digest();
    BigInteger hash = new BigInteger(digest);
    // One byte longer than q, so clearing the first byte for a positive sign still leaves enough
    // bits.
    byte[] randBytes = new byte[(q.bitLength() + 7) / 8 + 1];
    BigInteger k;

    do {
      do {
        // limit range of k to bit length of BigInteger q
        random.nextBytes(randBytes);
        // Make sure k is positive
        randBytes[0] = 0;
        k = new BigInteger(randBytes);
        if (k.compareTo(q) >= 0) k = k.subtract(q);
      } while (k.signum() == 0);
      // rp == r
      BigInteger rp = g.modPow(k, p).add(hash).mod(q);
      // A zero r is retried with a new k.
      if (rp.signum() == 0) continue;
      // sp == s
      BigInteger sp = (k.subtract(y.multiply(rp).mod(q))).mod(q);
      if (sp.signum() < 0) {
        sp = sp.add(q);
      }

      ASN1OutputStream asn1 = new ASN1OutputStream();
      // toByteArray gives minimal two's complement, adding a sign byte when needed.
      byte r[] = rp.toByteArray();
      byte s[] = sp.toByteArray();
      // The DER sequence length comes before its content, so the two integer sizes are summed
      // first.
      int size = ASN1OutputStream.getIntSize(r) +
                 ASN1OutputStream.getIntSize(s);

      asn1.putSequence(size);
      asn1.putIntBytes(r);
      asn1.putIntBytes(s);
      return asn1.toByteArray();
    } while (true);
  }
}
