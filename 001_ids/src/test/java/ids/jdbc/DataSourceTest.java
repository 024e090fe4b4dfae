/*
 * Checks IDSDataSource against a stub server that the class setup starts on a free port and seeds
 * with two users. Each test configures its own data source, turns it into a JNDI Reference and
 * back through getObjectInstance, and learns which user a connection runs as from the user helper,
 * which also closes that connection. The last test checks that getConnection refuses when no URL
 * has been set.
 */
package ids.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.naming.Reference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

public class DataSourceTest {

    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server choose a free port, and getPort gives the one it bound, so every
        // URL in the class is built from it.
        server = new Server(0);
        server.start();
        IDSDataSource ds = new IDSDataSource();
        ds.setURL("jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'");
        Connection c = ds.getConnection();
        c.createStatement().execute("create user dstest password 'pw'");
        // The doubled quote in the literal stores the password it's, and the delimited name keeps
        // its quote and lower case, which the reference test expects back from current_user.
        c.createStatement().execute("create user \"it's\" password 'it''s'");
        c.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * Reads the session user from the first row of values current_user, then closes c, so each
     * call both checks one connection and releases it.
     */
    static String user(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("values current_user");
        rs.next();
        String u = rs.getString(1);
        c.close();
        return u;
    }

    @Test
    public void itsReferenceRebuildsItAndItsSettingsMakeTheUrl() throws Exception {
        IDSDataSource ds = new IDSDataSource();
        // The dsn, user and password settings go into the connection URL.
        ds.setURL("jdbc:ids://localhost:" + server.getPort() + "/conn?");
        ds.setDSN("IDSExamples");
        ds.setUser("DSTEST");
        ds.setPassword("pw");
        // getReference records the settings and getObjectInstance rebuilds a new data source from
        // them, so the copy connects as DSTEST only if user and password came through the round
        // trip.
        Reference ref = ds.getReference();
        assertEquals(IDSDataSource.class.getName(), ref.getFactoryClassName());
        IDSDataSource copy = (IDSDataSource) ds.getObjectInstance(ref, null, null, null);
        assertEquals("DSTEST", user(copy.getConnection()));
        // User and password given to getConnection override the data source's.
        assertEquals("SA", user(copy.getConnection("SA", "")));
        // The per-call SA login left the copy's own stored user unchanged.
        assertEquals("DSTEST", user(copy.getConnection()));
        assertEquals("it's", user(copy.getConnection("it's", "it's")));
        try {
            // A wrong password for a valid user must fail with the server's authorization error.
            copy.getConnection("DSTEST", "wrong");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("invalid authorization"));
        }
        // Anything other than a Reference gives null, not an exception.
        assertEquals(null, ds.getObjectInstance("not a reference", null, null, null));
        // A null clears a setting.
        copy.setUser(null);
        copy.setPassword(null);
        copy.setLogWriter(null);
        assertEquals("SA", user(copy.getConnection()));
    }

    @Test
    public void itsReferenceCarriesTheKeyClassAndLoginTimeout() throws Exception {
        IDSDataSource ds = new IDSDataSource();
        ds.setURL("jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'");
        ds.setSSL("1");
        ds.setCipherSuite_1("DH_ELGAMAL_WITH_DES_CBC_SHA");
        ds.setKeyClass("IDSServerElGamalKey");
        ds.setLoginTimeout(7);
        IDSDataSource copy = (IDSDataSource) ds.getObjectInstance(ds.getReference(), null, null, null);
        assertEquals("IDSServerElGamalKey", copy.getKeyClass());
        assertEquals(7, copy.getLoginTimeout());
        assertEquals("SA", user(copy.getConnection()));
    }

    @Test
    public void refusesToConnectWithoutUrl() throws Exception {
        // Only a dsn is set, with no host or port to go to.
        IDSDataSource ds = new IDSDataSource();
        ds.setDSN("IDSExamples");
        try {
            ds.getConnection();
            fail();
        } catch (SQLException e) {
            assertEquals("URL not found", e.getMessage());
        }
    }
}
