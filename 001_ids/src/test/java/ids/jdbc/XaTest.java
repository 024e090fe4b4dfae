/*
 * Tests the XA data source: an XAConnection gives an XAResource and a connection handle, and the
 * tests drive branches through start, end, prepare, commit, rollback and recover. Results are
 * checked with count on a separate plain connection from the same data source. ds is one static
 * instance shared by all tests and gets its URL in the class setup, which must run before any test
 * uses it. Each test uses its own Xids and values of n, so rows and branches of different tests do
 * not mix in the shared tables.
 */
package ids.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ids.sql.IDSConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

public class XaTest {

    static Server server;
    static IDSXADataSource ds = new IDSXADataSource();

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.start();
        ds.setURL("jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'");
        Connection c = ds.getConnection();
        c.createStatement().execute("create table xa_test (n integer)");
        c.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * Counts through a new ordinary connection rather than the branch's handle, and closes it
     * before returning.
     */
    static int count(int n) throws SQLException {
        Connection c = ds.getConnection();
        ResultSet rs = c.createStatement().executeQuery("select count(*) from xa_test where n = " + n);
        rs.next();
        int count = rs.getInt(1);
        c.close();
        return count;
    }

    @Test
    public void branchPreparedAndCommitted() throws Exception {
        XAConnection xc = ds.getXAConnection();
        XAResource xr = xc.getXAResource();
        Connection c = xc.getConnection();
        Xid xid = new IDSXid(1, 1, 1);
        // While the branch is active the handle is under the XAResource's control, so a local
        // commit is refused with "Bad method call".
        xr.start(xid, XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("insert into xa_test values (1)");
        try {
            c.commit();
            fail();
        } catch (SQLException e) {
            assertEquals("Bad method call", e.getMessage());
        }
        xr.end(xid, XAResource.TMSUCCESS);
        // A branch that inserted a row prepares with XA_OK and stays prepared, so recover reports
        // exactly that one Xid; equals and hashCode must both match the IDSXid that started it.
        assertEquals(XAResource.XA_OK, xr.prepare(xid));
        Xid[] found = xr.recover(XAResource.TMSTARTRSCAN);
        assertEquals(1, found.length);
        assertTrue(xid.equals(found[0]));
        xr.commit(xid, false);
        assertEquals(1, count(1));
        assertEquals(xid.hashCode(), found[0].hashCode());

        // A branch that changes nothing is read-only, over at its prepare.
        xid = new IDSXid(1, 2, 1);
        xr.start(xid, XAResource.TMNOFLAGS);
        c.createStatement().executeQuery("select count(*) from xa_test");
        xr.end(xid, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_RDONLY, xr.prepare(xid));
        // Once the read-only branch ended at its prepare, a plain commit on the handle no longer
        // fails.
        c.commit();
        xc.close();
    }

    @Test
    public void recoveredBranchCompletedFromAFreshConnection() throws Exception {
        Connection c = ds.getConnection();
        c.createStatement().execute("create table xa_fresh (n integer)");
        // Two rounds: for n 3 the prepared branch is committed, for n 4 rolled back, each time
        // through another XAConnection's resource; the final sum of 3 shows only the first insert
        // was kept.
        for (int n = 3; n <= 4; n++) {
            XAConnection xc = ds.getXAConnection();
            XAResource xr = xc.getXAResource();
            Xid xid = new IDSXid(n, 1, 1);
            xr.start(xid, XAResource.TMNOFLAGS);
            xc.getConnection().createStatement().executeUpdate("insert into xa_fresh values (" + n + ")");
            xr.end(xid, XAResource.TMSUCCESS);
            xr.prepare(xid);
            // This resource never took part in the branch, so it can only reach it through
            // recover; finding exactly one also shows no other test left a branch prepared.
            XAResource fresh = ds.getXAConnection().getXAResource();
            Xid[] found = fresh.recover(XAResource.TMSTARTRSCAN);
            assertEquals(1, found.length);
            try {
                if (n == 3)
                    fresh.commit(found[0], false);
                else
                    fresh.rollback(found[0]);
            } catch (XAException e) {
                xr.rollback(xid);   // a branch left prepared would lock xa_test for the other tests
                throw e;
            }
            // The original resource sees no prepared branch once the other one completed it.
            assertEquals(0, xr.recover(XAResource.TMSTARTRSCAN).length);
            xc.close();
        }
        ResultSet rs = c.createStatement().executeQuery("select sum(n) from xa_fresh");
        rs.next();
        assertEquals(3, rs.getInt(1));
        c.close();
    }

    @Test
    public void branchRolledBack() throws Exception {
        XAConnection xc = ds.getXAConnection();
        XAResource xr = xc.getXAResource();
        Connection c = xc.getConnection();
        Xid xid = new IDSXid(2, 1, 1);
        xr.start(xid, XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("insert into xa_test values (2)");
        xr.end(xid, XAResource.TMSUCCESS);
        // Rollback right after end, without prepare, removes the branch, so a later commit of the
        // same Xid reports XAER_NOTA.
        xr.rollback(xid);
        assertEquals(0, count(2));
        try {
            xr.commit(xid, true);
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
        // One phase, without a prepare.
        xr.start(xid, XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("insert into xa_test values (2)");
        xr.end(xid, XAResource.TMSUCCESS);
        // onePhase true commits an ended branch that was never prepared, and its row becomes
        // visible to count.
        xr.commit(xid, true);
        assertEquals(1, count(2));
        xc.close();
        // A call that fails in the driver is a resource manager error.
        xc = ds.getXAConnection();
        ((IDSConnection) ((IDSPConnection) xc).conn).getSocket().close();
        try {
            // The socket under this XAConnection was closed just above, so start fails inside the
            // driver.
            xc.getXAResource().start(new IDSXid(2, 2, 1), XAResource.TMNOFLAGS);
            fail();
        } catch (XAException e) {
            assertEquals(XAException.XAER_RMERR, e.errorCode);
        }
    }
}
