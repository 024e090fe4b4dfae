/*
 * Drives CallableStatement through the IDS JDBC driver against a stub.Server, on dept_count and on
 * procedures the tests create. One connection, opened in start and closed in stop, is shared by
 * every test, so a procedure a test creates outlives it unless dropped. The tests cover parameter
 * modes, binding by index and by name, and reading out values through other getters. They also
 * cover refusing batches with out parameters, and errors after which the statement stays usable.
 */
package ids.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

/**
 * Callable statements through the driver against the stand-in, on IDSExamples' procedure dept_count
 * (in dept, out total, inout label).
 */
public class CallableTest {

    static Server server;
    static Connection conn;

    @BeforeClass
    public static void start() throws Exception {
        // The URL takes its port from getPort after start, since the server is created with 0.
        server = new Server(0);
        server.start();
        Class.forName("ids.sql.IDSDriver");
        conn = DriverManager.getConnection("jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'");
    }

    @AfterClass
    public static void stop() throws Exception {
        conn.close();
        server.close();
    }

    @Test
    public void callsAProcedureByIndexAndByName() throws Exception {
        CallableStatement cs = conn.prepareCall("{call dept_count(?, ?, ?)}");
        // Modes come from the metadata of the prepared call, before any value is bound.
        ParameterMetaData pm = cs.getParameterMetaData();
        assertEquals(ParameterMetaData.parameterModeIn, pm.getParameterMode(1));
        assertEquals(ParameterMetaData.parameterModeOut, pm.getParameterMode(2));
        assertEquals(ParameterMetaData.parameterModeInOut, pm.getParameterMode(3));
        cs.setInt(1, 300);
        cs.registerOutParameter(2, Types.INTEGER);
        cs.setString(3, "Dept");
        cs.registerOutParameter(3, Types.VARCHAR);
        cs.execute();
        // Dept 300 gives a total of 2, read both as an int and as the Integer that getObject
        // returns for an INTEGER registration.
        assertEquals(2, cs.getInt(2));
        assertEquals(Integer.valueOf(2), cs.getObject(2));
        // The inout label comes back as the sent text, with the department name appended after a
        // space.
        assertEquals("Dept Computer Science", cs.getString(3));

        cs = conn.prepareCall("{call dept_count(?, ?, ?)}");
        // Names match the procedure's parameter names regardless of case: LABEL and label name the
        // same inout parameter.
        cs.setInt("dept", 100);
        cs.registerOutParameter("total", Types.INTEGER);
        cs.setString("LABEL", "Dept");
        cs.registerOutParameter("label", Types.VARCHAR);
        cs.execute();
        assertEquals("Dept Mathematics", cs.getString("label"));
        assertEquals(1, cs.getInt("total"));
    }

    @Test
    public void readsTextAndBigintOutParametersAsNumbers() throws Exception {
        conn.createStatement().execute("create procedure text_big(out s varchar(10), out b bigint)"
            + " begin atomic set s = '42'; set b = 5000000000; end");
        CallableStatement cs = conn.prepareCall("{call text_big(?, ?)}");
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.registerOutParameter(2, Types.BIGINT);
        cs.execute();
        // The VARCHAR out value '42' is parsed for the numeric getters. The BIGINT 5000000000,
        // beyond int range, is widened to float and double.
        assertEquals(42, cs.getInt(1));
        assertEquals(42L, cs.getLong(1));
        assertEquals(42.0, cs.getDouble(1), 0);
        assertEquals(5e9f, cs.getFloat(2), 0);
        assertEquals(5e9, cs.getDouble(2), 0);
    }

    @Test
    public void sendsANamedStreamAndRefusesANameAfterANumber() throws Exception {
        CallableStatement cs = conn.prepareCall("{call dept_count(?, ?, ?)}");
        cs.setInt("dept", 300);
        cs.registerOutParameter("total", Types.INTEGER);
        // The stated length of 4 covers all of Dept, so the whole text is sent for the named inout
        // parameter.
        cs.setCharacterStream("label", new StringReader("Dept"), 4);
        cs.registerOutParameter("label", Types.VARCHAR);
        cs.execute();
        assertEquals("Dept Computer Science", cs.getString("label"));

        // The refused name leaves the numbered parameters usable.
        cs = conn.prepareCall("{call dept_count(?, ?, ?)}");
        cs.setInt(1, 100);
        try {
            // After setInt(1, ...) the statement binds by number, so a name is refused. The
            // refusal must not drop the value already set for parameter 1.
            cs.setString("label", "Dept");
            fail("mixed a name with numbers");
        } catch (SQLException e) {
            assertEquals("Cannot mix named and numbered parameters", e.getMessage());
        }
        cs.registerOutParameter(2, Types.INTEGER);
        cs.setString(3, "Dept");
        cs.registerOutParameter(3, Types.VARCHAR);
        cs.execute();
        assertEquals("Dept Mathematics", cs.getString(3));
    }

    @Test
    public void refusesABatchWithOutParameters() throws Exception {
        CallableStatement cs = conn.prepareCall("{call dept_count(?, ?, ?)}");
        cs.setInt(1, 300);
        cs.registerOutParameter(2, Types.INTEGER);
        cs.setString(3, "Dept");
        cs.addBatch();
        try {
            cs.executeBatch();
            fail("ran a batch with an out parameter");
        } catch (BatchUpdateException e) {
            assertEquals("OUT parameters not allowed", e.getMessage());
            // No set ran, so the exception carries no update counts.
            assertEquals(0, e.getUpdateCounts().length);
        }
    }

    @Test
    public void refusesAnOutParameterItCannotGiveAndGoesOn() throws Exception {
        // Total never registered as OUT; then registered as VARCHAR for its INTEGER: 07009 each
        CallableStatement cs = conn.prepareCall("{call dept_count(?, ?, ?)}");
        cs.setInt(1, 300);
        cs.setString(3, "Dept");
        cs.registerOutParameter(3, Types.VARCHAR);
        cs.execute();
        assertEquals("07009", assertThrows(SQLException.class, () -> cs.getInt(2)).getSQLState());
        assertEquals("Dept Computer Science", cs.getString(3));
        cs.registerOutParameter(2, Types.VARCHAR);
        cs.execute();
        assertEquals("07009", assertThrows(SQLException.class, () -> cs.getString(2)).getSQLState());
        assertTrue(cs.getString(3).startsWith("Dept"));
    }

    @Test
    public void namesOnlyMarkersAndGivesABooleanAsBit() throws Exception {
        conn.createStatement().execute("create procedure calltest_p(in a integer, out b integer, out f boolean)"
            + " begin atomic set b = a * 2; set f = a > 0; end");
        // The literal 50 fills a, so only b and f are markers. Names still resolve against the
        // procedure, while index 2 means the second marker, f.
        CallableStatement cs = conn.prepareCall("{call calltest_p(50, ?, ?)}");
        cs.registerOutParameter("b", Types.INTEGER);
        cs.registerOutParameter("f", Types.BOOLEAN);
        cs.execute();
        assertEquals(100, cs.getInt("b"));
        // 50 > 0 makes f true; registered as BOOLEAN, it is read back through getBoolean.
        assertTrue(cs.getBoolean(2));
        conn.createStatement().execute("drop procedure calltest_p");
    }
}
