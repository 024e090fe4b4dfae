/*
 * Tests the RSA, ElGamal and ASN.1 classes against the JDK's own crypto. One 1024-bit RSA key
 * pair, made in the static block, serves every RSA test. RSA reads its public half either as DER,
 * through a class it loads by name, or as modulus and exponent. The JDK decrypts and signs with
 * the private half. A fresh DSA key pair supplies p, q, g and both keys for the ElGamal round
 * trip.
 */
package ids.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import org.junit.Test;

public class SignatureTest {

    /** A key class as RSA(String) loads it: a stream of the DER key. */
    public static class PublicKeyStream extends ByteArrayInputStream {
        /**
         * Assigned by the test before RSA is built, since each new PublicKeyStream reads whatever
         * array this holds at that moment.
         */
        static byte[] der;

        public PublicKeyStream() {
            super(der);
        }
    }

    private static final KeyPair rsa;
    static {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            rsa = g.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void rsaKeyFromClassEncryptsForJdk() throws Exception {
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        ASN1OutputStream der = new ASN1OutputStream();
        byte[] n = pub.getModulus().toByteArray(), e = pub.getPublicExponent().toByteArray();
        // The SEQUENCE length goes before its contents, so it is summed from the sizes of the two
        // INTEGERs written next.
        der.putSequence(ASN1OutputStream.getIntSize(n) + ASN1OutputStream.getIntSize(e));
        der.putIntBytes(n);
        der.putIntBytes(e);
        PublicKeyStream.der = der.toByteArray();

        byte[] pre = new byte[48];
        pre[0] = 3;
        // The block is 48 zero bytes with a leading 3. pkcs1enc is asked for block type 2, the
        // padding that the JDK's PKCS1Padding decryption removes.
        BigInteger c = new RSA(PublicKeyStream.class.getName()).pkcs1enc(pre, 2);
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(javax.crypto.Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] sent = c.toByteArray();  // sent as SSLSocket.getBytes does: no sign byte
        // BigInteger.toByteArray prepends a zero byte when the top bit is set; it is skipped so
        // only magnitude bytes reach the cipher.
        int off = sent[0] == 0 ? 1 : 0;
        assertArrayEquals(pre, jdk.doFinal(sent, off, sent.length - off));
    }

    @Test
    public void derLongLengthsAndNegativeIntegers() throws Exception {
        // A length over 255 is written high byte first, as it is read; a 4-byte INTEGER keeps its sign bit.
        byte[] big = new byte[300];
        // The top bit of the first byte is clear, so the 300 bytes need no sign byte and should
        // read back unchanged.
        big[0] = 1;
        ASN1OutputStream der = new ASN1OutputStream();
        der.putIntBytes(big);
        assertArrayEquals(big, new ASN1InputStream(der.toByteArray()).getIntBytes(false));
        assertEquals(-2, new ASN1InputStream(new byte[] {2, 4, -1, -1, -1, -2}).getInteger());
    }

    @Test
    public void rsaVerifiesMd5AndShaSignature() throws Exception {
        byte[] data = "c_rand s_rand params".getBytes("ASCII");
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        RSA verifier = new RSA(pub.getModulus(), pub.getPublicExponent());
        verifier.update(data);
        assertTrue(verifier.verify(sign(data)));
        verifier.update(data);
        assertFalse(verifier.verify(sign("other".getBytes("ASCII"))));
    }

    /**
     * NONEwithRSA pads the 36 bytes of the MD5 digest followed by the SHA-1 digest with PKCS#1
     * type 1 and no DigestInfo, the form the RSA verifier accepts.
     */
    private static byte[] sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(rsa.getPrivate());
        s.update(MessageDigest.getInstance("MD5").digest(data));
        s.update(MessageDigest.getInstance("SHA-1").digest(data));
        return s.sign();
    }

    @Test
    public void elGamalSignThenVerify() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        DSAParams p = ((DSAPublicKey) kp.getPublic()).getParams();
        BigInteger x = ((DSAPrivateKey) kp.getPrivate()).getX(), y = ((DSAPublicKey) kp.getPublic()).getY();
        byte[] data = "c_rand s_rand params".getBytes("ASCII");

        ElGamal signer = new ElGamal(x, p.getP(), p.getQ(), p.getG());  // the private x in the y slot
        signer.update(data);
        byte[] sig = signer.sign(new SecureRandom());
        ElGamal verifier = new ElGamal(y, p.getP(), p.getQ(), p.getG());
        verifier.update(data);
        assertTrue(verifier.verify(sig));
        verifier.update("other".getBytes("ASCII"));
        assertFalse(verifier.verify(sig));
    }
}
