/*
 * Checks the ids.security ciphers against the JDK. Each CBC cipher, made from the IDS registry and
 * given a raw key and IV by newCipher, must encrypt like javax.crypto with NoPadding and decrypt
 * back, with the data fed in two calls that CBC has to chain across. The NULL cipher must copy
 * data unchanged, and DES must refuse a length that is not a whole number of blocks.
 */
package ids.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Random;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class CipherTest {

    // Set up as SSLContext.newCipher does: registry name, RAW key, then the IV.
    private static Cipher newCipher(String alg, byte[] key, byte[] iv, boolean encrypt) throws Exception {
        // The IV is set after init, through the FeedbackCipher cast.
        Cipher c = (Cipher) IDS.getInstance("Cipher." + alg);
        if (encrypt)
            c.initEncrypt(new RawKey(key, null));
        else
            c.initDecrypt(new RawKey(key, null));
        ((FeedbackCipher) c).setInitializationVector(iv);
        return c;
    }

    // Runs the data through c in two calls, as two SSL records.
    private static byte[] twoCalls(Cipher c, byte[] data) {
        byte[] out = new byte[data.length];
        // The split falls after 8 bytes, one block for every cipher here, so the second call must
        // continue from the first call's last ciphertext block to match the JDK's single call.
        c.crypt(data, 0, 8, out, 0);
        c.crypt(data, 8, data.length - 8, out, 8);
        return out;
    }

    @Test
    public void cbcMatchesJdkWithChainingAcrossCalls() throws Exception {
        // Each row gives the IDS name, the JDK name and the key length in bytes; DES40 is compared
        // with the JDK's plain DES under the same 8-byte key, and the 32-byte message is four
        // 8-byte blocks.
        String[][] algs = { { "DES/CBC/NONE", "DES", "8" }, { "DES40/CBC/NONE", "DES", "8" },
            { "3DES/CBC/NONE", "DESede", "24" }, { "BLOWFISH/CBC/NONE", "Blowfish", "16" } };
        // The fixed seed gives the same key, IV and data on every run.
        Random r = new Random(1);
        for (String[] a : algs) {
            byte[] key = new byte[Integer.parseInt(a[2])], iv = new byte[8], plain = new byte[32];
            r.nextBytes(key);
            r.nextBytes(iv);
            r.nextBytes(plain);
            javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance(a[1] + "/CBC/NoPadding");
            jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, a[1]), new IvParameterSpec(iv));
            byte[] expected = jdk.doFinal(plain);

            byte[] encrypted = twoCalls(newCipher(a[0], key, iv, true), plain);
            assertArrayEquals(a[0], expected, encrypted);
            assertArrayEquals(a[0], plain, twoCalls(newCipher(a[0], key, iv, false), encrypted));
        }
    }

    @Test
    public void nullPassesDataAndPartialBlocksAreRefused() throws Exception {
        Cipher nul = (Cipher) IDS.getInstance("Cipher.NULL/ECB/NONE");
        nul.initEncrypt(new RawKey(new byte[4], null));
        byte[] out = new byte[5];
        // Five bytes, not a multiple of any block size used above, pass through unchanged.
        nul.crypt(new byte[] { 1, 2, 3, 4, 5 }, 0, 5, out, 0);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, out);

        Cipher des = newCipher("DES/CBC/NONE", new byte[8], new byte[8], true);
        try {
            // 12 bytes is one 8-byte DES block and half of another.
            des.crypt(new byte[12], 0, 12, new byte[12], 0);
            fail();
        } catch (IllegalBlockSizeException expected) {
        }
    }
}
