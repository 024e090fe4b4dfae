/*
 * Checks the SHA and MD5 digests from IDS.getInstance against the JDK's SHA-1 and MD5, including a
 * clone taken after the first update, which must keep its own state.
 */
package ids.security;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;
import org.junit.Test;

public class DigestTest {

    @Test
    public void digestsMatchJdkAndClonesAreIndependent() throws Exception {
        byte[] head = "handshake so far".getBytes("ASCII"), tail = " and more".getBytes("ASCII");
        String[][] algs = { { "SHA", "SHA-1" }, { "MD5", "MD5" } };
        for (String[] a : algs) {
            MessageDigest jdk = MessageDigest.getInstance(a[1]);
            MessageDigest md = (MessageDigest) IDS.getInstance("MessageDigest." + a[0]);
            md.update(head);
            MessageDigest copy = (MessageDigest) md.clone();    // as for the Finished hash
            md.update(tail);
            jdk.update(head);
            // jdk.digest(tail) adds the tail, returns the hash and resets jdk, so the next
            // assertion hashes head alone.
            assertArrayEquals(a[0], jdk.digest(tail), md.digest());
            assertArrayEquals(a[0], jdk.digest(head), copy.digest());
            // digest() resets
            copy.update(tail);
            assertArrayEquals(a[0], jdk.digest(tail), copy.digest());
        }
    }
}
