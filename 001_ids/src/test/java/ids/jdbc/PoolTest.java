/*
 * Tests the pooling data source IDSCPDataSource and its pooled connections against a stub server
 * on a free port. source builds a new data source on each call, and session reads a per-connection
 * server id, so two handles with the same id share one physical connection. The tests check that
 * closing a handle rolls back and resets the connection before reuse, that reuse is matched by
 * user, that the pool keeps at most maxPoolSize idle connections and drops broken ones, and that
 * closed prepared statements are kept for reuse up to maxStatements.
 */
package ids.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ids.sql.IDSConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.sql.PooledConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

public class PoolTest {

    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.start();
        Connection c = source().getConnection();
        // pool_test must stay empty: the rollback test and the statement cache test both expect a
        // count of 0 from it.
        c.createStatement().execute("create table pool_test (n integer)");
        c.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    static IDSCPDataSource source() {
        IDSCPDataSource ds = new IDSCPDataSource();
        ds.setURL("jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'");
        return ds;
    }

    // The stand-in's HSQLDB session, which tells one physical connection from another.
    static long session(Connection c) throws SQLException {
        // The caller's connection stays open, since the tests go on using it after reading the id.
        ResultSet rs = c.createStatement().executeQuery("values session_id()");
        rs.next();
        return rs.getLong(1);
    }

    @Test
    public void closingTheHandleRollsBackAndPoolsTheConnection() throws Exception {
        PooledConnection pc = source().getPooledConnection();
        Connection c = pc.getConnection();
        long id = session(c);
        // A second handle closes the first.
        Connection d = pc.getConnection();
        assertTrue(c.isClosed());
        assertEquals(id, session(d));

        // The handle is closed with an uncommitted insert: the next handle gets the same session
        // back in auto-commit mode, and the count of 0 shows the insert was rolled back rather
        // than committed.
        IDSCPDataSource ds = source();
        c = ds.getConnection();
        id = session(c);
        c.setAutoCommit(false);
        c.createStatement().executeUpdate("insert into pool_test values (1)");
        c.close();
        c = ds.getConnection();
        assertEquals(id, session(c));
        assertTrue(c.getAutoCommit());
        ResultSet rs = c.createStatement().executeQuery("select count(*) from pool_test");
        rs.next();
        assertEquals(0, rs.getInt(1));
        c.close();
    }

    @Test
    public void reusesOnlyTheSameUsersConnection() throws Exception {
        IDSCPDataSource ds = source();
        Connection c = ds.getConnection("SA", "");
        long sa = session(c);
        c.close();
        Connection d = ds.getConnection();
        // After SA's connection is pooled, a request with the data source's default user gets a
        // different session, while the next SA request gets SA's pooled one back.
        assertNotEquals(sa, session(d));
        c = ds.getConnection("SA", "");
        assertEquals(sa, session(c));
        // The settings lock once a connection is handed out.
        try {
            // The lock is reported as a RuntimeException, not an SQLException, which is why the
            // catch names that type.
            ds.setDSN("other");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Connection pool is active", e.getMessage());
        }
    }

    @Test
    public void keepsAtMostMaxPoolSizeAndDropsBrokenConnections() throws Exception {
        IDSCPDataSource ds = source();
        // maxPoolSize limits how many idle connections are kept, not how many are handed out: a
        // and b are open at once.
        ds.setMaxPoolSize(1);
        Connection a = ds.getConnection();
        Connection b = ds.getConnection();
        long ib = session(b);
        ((IDSConnection) ((IDSPConnection) a).conn).getSocket().close();
        // The socket under a was closed just above, so its first use must fail.
        try {
            a.createStatement();
            fail();
        } catch (SQLException e) {
        }
        // The broken one leaves the pool's reach, so b fills the one place.
        a.close();
        b.close();
        // c gets b's session, which shows b and not the broken a took the pool's single place.
        Connection c = ds.getConnection();
        assertEquals(ib, session(c));
        Connection d = ds.getConnection();
        long id = session(d);
        Connection pd = ((IDSPConnection) d).conn;
        c.close();
        // The pool is full: d is turned away and closed.
        d.close();
        assertTrue(pd.isClosed());
        // b's connection is still pooled, and the next request must open a new one because d's
        // physical connection was closed instead of kept.
        assertEquals(ib, session(ds.getConnection()));
        assertNotEquals(id, session(ds.getConnection()));
    }

    @Test
    public void cachesUpToMaxStatementsClosedStatements() throws Exception {
        IDSCPDataSource ds = source();
        // With room for one statement, p is closed first and fills the cache, so q, closed after
        // it, is not kept.
        ds.setMaxStatements(1);
        Connection c = ds.getConnection();
        PreparedStatement p = c.prepareStatement("select count(*) from pool_test");
        PreparedStatement q = c.prepareStatement("select count(*) from departments");
        p.close();
        q.close();
        c.close();
        c = ds.getConnection();
        // The cached statement is the same object, and it still executes after reuse and sees the
        // empty table.
        assertSame(p, c.prepareStatement("select count(*) from pool_test"));
        assertNotSame(q, c.prepareStatement("select count(*) from departments"));
        ResultSet rs = p.executeQuery();
        rs.next();
        assertEquals(0, rs.getInt(1));
        // Only a statement with the same options is handed back.
        p.close();
        // The same SQL with a scrollable type must not match the cached p, which was prepared with
        // the default forward-only type; last only succeeds on a scrollable result.
        PreparedStatement s = c.prepareStatement("select count(*) from pool_test",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        assertNotSame(p, s);
        assertTrue(s.executeQuery().last());
    }
}
