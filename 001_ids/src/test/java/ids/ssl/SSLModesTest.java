package ids.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.SSLServer;
import stub.Server;

// The SSL modes against the stand-in: each connects and runs a query. And the record layer alone.
public class SSLModesTest {

    /**
     * Started once for the class on a free port (0); each test builds its URL from getPort().
     */
    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.start();
        // Loads the driver class so DriverManager can find it for the jdbc:ids URLs.
        Class.forName("ids.sql.IDSDriver");
        // Before the JDK's SSL first starts (ssl=j): trust the stand-in's key store.
        System.setProperty("javax.net.ssl.trustStore", SSLServer.keyStore());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    // Connects with the URL keys and properties, checks a query and returns the suite in use.
    static int suite(String keys, Properties props) throws Exception {
        Connection connection = DriverManager.getConnection(
            "jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'&" + keys, props);
        try {
            ResultSet rs = connection.createStatement().executeQuery("select * from courses");
            assertTrue(rs.next());
            assertEquals("Algebra", rs.getString(3));
            // The suite code is the low 16 bits of the context's code.
            return ((ids.net.Socket) connection).getContext().getCode() & 0xFFFF;
        } finally {
            connection.close();
        }
    }

    @Test
    public void defaultContextTakesTheFirstSuiteWithRSA() throws Exception {
        // The default context offers RSA_WITH_BLOWFISH_CBC_SHA first; the key is IDSServerPublicKey.
        assertEquals(0xFF07, suite("ssl=1", new Properties()));
    }

    @Test
    public void namedElGamalSuiteWithItsKeyClass() throws Exception {
        Properties props = new Properties();
        props.put("CipherSuite_1", "DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA");
        props.put("keyClass", "IDSServerElGamalKey");
        assertEquals(0xFF06, suite("ssl=1", props));
    }

    @Test
    public void dhRsaSuitesAndNullCipherWithTheRSAKey() throws Exception {
        // DH parameters signed with the server's RSA key (RSA.verify), and records with no cipher
        int[] codes = {0x0014, 0x0015, 0x0016, 0xFF08, 0x0002};
        String[] names = {"DH_RSA_WITH_DES40_CBC_SHA", "DH_RSA_WITH_DES_CBC_SHA", "DH_RSA_WITH_3DES_EDE_CBC_SHA",
            "DH_RSA_WITH_BLOWFISH_CBC_SHA", "RSA_WITH_NULL_SHA"};
        for (int i = 0; i < codes.length; i++)
            assertEquals(names[i], codes[i], suite("ssl=1&CipherSuite_1=" + names[i], new Properties()));
    }

    @Test
    public void certificateRequestIsAnsweredWithoutACertificate() throws Exception {
        // A server that asks for a client certificate gets the alert no_certificate; the handshake goes on.
        System.setProperty("certificateRequest", "true");
        try {
            assertEquals(0xFF07, suite("ssl=1", new Properties()));
        } finally {
            System.clearProperty("certificateRequest");
        }
    }

    @Test
    public void jdkSSLTrustsTheStandInsKeyStore() throws Exception {
        Connection connection = DriverManager.getConnection(
            "jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'&ssl=j");
        ResultSet rs = connection.createStatement().executeQuery("select * from courses");
        assertTrue(rs.next());
        // ssl=j still answers the query, and the socket reports that it runs on SSL.
        assertTrue(((ids.net.Socket) connection).onSSL());
        connection.close();
    }

    @Test
    public void staticSessionResumesOrExpires() throws Exception {
        // The stand-in's static session file, named by the security property, is resumed; a file
        // with a session id the stand-in doesn't know gets a fresh session, which the driver refuses.
        File file = File.createTempFile("ids", ".sts");
        file.deleteOnExit();
        SSLServer.staticSession(file.getPath());
        // Set after the server has written the file, so the driver resumes the session stored
        // there.
        Security.setProperty("ids.ssl.staticSession", file.getPath());
        // ssl=k gives suite 0x001B when the session resumes.
        assertEquals(0x001B, suite("ssl=k", new Properties()));
        byte[] b = Files.readAllBytes(file.toPath());
        b[20] ^= 1;     // a byte of the session id
        Files.write(file.toPath(), b);
        try {
            suite("ssl=k", new Properties());
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Static session expired"));
        }
    }

    @Test
    public void handshakeMessageOverTwoRecordsIsHashedAsSent() throws Exception {
        // A server may split a handshake message over records; the Finished hashes take each record once.
        byte[] records = {22, 3, 0, 0, 3, 2, 0, 0, 22, 3, 0, 0, 2, 38, 7};
        MessageDigest md5 = SSLContext.newMD5(), sha = SSLContext.newSHA();
        SSLInputStream in = new SSLInputStream(new ByteArrayInputStream(records), md5, sha);
        assertEquals(2, in.read());
        // Reads 0,0 from the first record and 38 from the second as one three-byte number.
        assertEquals(38, in.read(3));
        // Each body byte once, without the record headers.
        byte[] sent = {2, 0, 0, 38, 7};
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(sent), md5.digest());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(sent), sha.digest());
    }

    @Test
    public void closeSendsTheRecordStillBuffered() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        SSLOutputStream out = new SSLOutputStream(sent, SSLContext.newMD5(), SSLContext.newSHA());
        out.setContentType(SSLSocket.APP_DATA);
        out.write(new byte[] {1, 2});
        out.close();
        // The two bytes are written only on close, as one record: type 23, version 3.0, length 0
        // 2, then 1, 2.
        assertArrayEquals(new byte[] {23, 3, 0, 0, 2, 1, 2}, sent.toByteArray());
    }
}
