/*
 * Compares the driver's DatabaseMetaData with that of an in-memory HSQLDB database of the same
 * name, opened directly in this JVM. Reflection calls every no-argument method returning boolean,
 * int or String, except those in LOCAL and locatorsUpdateCopy, and asserts equal answers. The
 * methods that take arguments and the catalog result sets are compared one by one.
 */
package ids.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

public class DBMetaDataTest {

    static Server server;
    static Connection conn;
    static DatabaseMetaData ids;
    static DatabaseMetaData db;         // the stand-in's database itself

    // Answered by the driver itself
    static final List<String> LOCAL = Arrays.asList("getURL", "getDriverName", "getDriverVersion",
        "getDriverMajorVersion", "getDriverMinorVersion", "getJDBCMajorVersion", "getJDBCMinorVersion",
        "supportsANSI92EntryLevelSQL", "supportsANSI92IntermediateSQL", "supportsANSI92FullSQL",
        "supportsBatchUpdates", "supportsStatementPooling", "getResultSetHoldability",
        "supportsStoredFunctionsUsingCallSyntax", "autoCommitFailureClosesAllResultSets",
        "generatedKeyAlwaysReturned", "getMaxLogicalLobSize", "supportsRefCursors", "supportsSharding");

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.start();
        Class.forName("ids.sql.IDSDriver");
        conn = DriverManager.getConnection("jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'");
        ids = conn.getMetaData();
        // HSQLDB shares a mem: database by name within one JVM, so this direct connection gives
        // the reference answers.
        db = DriverManager.getConnection("jdbc:hsqldb:mem:IDSExamples", "SA", "").getMetaData();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The direct connection was never kept in a field, so it is reached through getConnection
        // to close it.
        db.getConnection().close();
        conn.close();
        server.close();
    }

    @Test
    public void answersAsTheDatabase() throws Exception {
        // Every word, limit and string of 0x76-0x78 and the function lists 0x71-0x75
        int n = 0;
        for (Method m : DatabaseMetaData.class.getMethods()) {
            Class<?> r = m.getReturnType();
            // locatorsUpdateCopy is excluded here; LobTest checks it, requiring the driver to
            // return true.
            if (m.getParameterCount() == 0 && (r == boolean.class || r == int.class || r == String.class)
                    && !LOCAL.contains(m.getName()) && !m.getName().equals("locatorsUpdateCopy")) {
                assertEquals(m.getName(), m.invoke(db), m.invoke(ids));
                n++;
            }
        }
        // The floor of 100 shows the filter matched a broad set of methods rather than passing on
        // almost none.
        assertTrue(n > 100);
        assertEquals(db.getDatabaseMajorVersion(), ids.getDatabaseMajorVersion());
        // The words read with an argument
        for (int t = ResultSet.TYPE_FORWARD_ONLY; t <= ResultSet.TYPE_SCROLL_SENSITIVE; t++) {
            assertEquals(db.supportsResultSetType(t), ids.supportsResultSetType(t));
            assertEquals(db.supportsResultSetConcurrency(t, ResultSet.CONCUR_UPDATABLE),
                ids.supportsResultSetConcurrency(t, ResultSet.CONCUR_UPDATABLE));
            assertEquals(db.ownUpdatesAreVisible(t), ids.ownUpdatesAreVisible(t));
            assertEquals(db.othersInsertsAreVisible(t), ids.othersInsertsAreVisible(t));
        }
        // Isolation levels are the powers of two 1, 2, 4 and 8, so shifting left visits each from
        // READ_UNCOMMITTED to SERIALIZABLE.
        for (int l = Connection.TRANSACTION_READ_UNCOMMITTED; l <= Connection.TRANSACTION_SERIALIZABLE; l <<= 1)
            assertEquals(db.supportsTransactionIsolationLevel(l), ids.supportsTransactionIsolationLevel(l));
        assertEquals(db.supportsResultSetHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT),
            ids.supportsResultSetHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT));
        // 0x79: 200 supported, 404 not
        assertEquals(db.supportsConvert(Types.INTEGER, Types.VARCHAR), ids.supportsConvert(Types.INTEGER, Types.VARCHAR));
        // Both must refuse BLOB to INTEGER, so this check cannot pass on mere agreement.
        assertFalse(ids.supportsConvert(Types.BLOB, Types.INTEGER) || db.supportsConvert(Types.BLOB, Types.INTEGER));
    }

    @Test
    public void catalogQueriesAreTheDatabasesResultSets() throws Exception {
        // The types go quoted and joined, as 'VIEW','TABLE'
        assertEquals(rows(db.getTables(null, "PUBLIC", "%", new String[] {"VIEW", "TABLE"})),
            rows(ids.getTables(null, "PUBLIC", "%", new String[] {"VIEW", "TABLE"})));
        assertEquals(rows(db.getColumns(null, null, "COURSES", null)), rows(ids.getColumns(null, null, "COURSES", null)));
        assertEquals(rows(db.getIndexInfo(null, "PUBLIC", "DEPARTMENTS", true, false)),
            rows(ids.getIndexInfo(null, "PUBLIC", "DEPARTMENTS", true, false)));
        assertEquals(rows(db.getTypeInfo()), rows(ids.getTypeInfo()));
    }

    /**
     * Flattens a result set to its column count, followed by one name=value entry per cell in row
     * order, then closes it. Two result sets compare equal only when their columns, names, values
     * and row order match.
     */
    static List<String> rows(ResultSet rs) throws Exception {
        List<String> l = new ArrayList<>();
        int cols = rs.getMetaData().getColumnCount();
        l.add(String.valueOf(cols));
        while (rs.next())
            for (int c = 1; c <= cols; c++)
                l.add(rs.getMetaData().getColumnName(c) + "=" + rs.getObject(c));
        rs.close();
        return l;
    }
}
