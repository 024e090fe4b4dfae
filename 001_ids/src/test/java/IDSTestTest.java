/*
 * Tests the IDSTest command-line example and the ids.sql.IDSDriver against one stub Server that is
 * started once for the whole class and closed after it. Each test builds its connection URL with
 * url, which reads the server's port. One test captures what IDSTest.main prints and compares it
 * with a fixed transcript. The others check the driver's error for an unknown data source, a
 * connection to a source without named SQL, and the properties that getPropertyInfo reports as
 * missing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

public class IDSTestTest {

    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is passed here and the real port is read back with getPort, so the server must be
        // started before any test builds a URL.
        server = new Server(0);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    static String url(String dsn) {
        return "jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='" + dsn + "'";
    }

    @Test
    public void printsItsFourResults() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is restored in the finally block, so a failing run does not leave later tests
        // printing into this buffer.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            IDSTest.main(new String[] {url("IDSExamples")});
        } finally {
            System.setOut(out);
        }
        String courses = "COURSE_ID DEPT_ID TITLE \n--------- ------- ----- \n";
        // Line separators are turned into "\n" so the expected text matches on any platform. The
        // SQLException for the missing table course sits between results, so main prints the
        // failure and goes on to the next statement.
        assertEquals("\n<sql name=departments>\n"
                + "DEPT_ID NAME \n------- ---- \n100 Mathematics \n200 Physics \n300 Computer Science \n"
                + "\nselect * from courses\n" + courses
                + "1 100 Algebra \n2 200 Mechanics \n3 300 Compilers \n4 300 Databases \n"
                + "\ndrop table course\njava.sql.SQLException: [42501] user lacks privilege or object not found:"
                + " COURSE in statement [drop table course]\n"
                + "\n<sql name=my_courses>\n" + courses + "3 300 Compilers \n4 300 Databases \n",
                buf.toString("UTF-8").replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void refusesAnUnknownDataSource() throws Exception {
        // The driver class is loaded before DriverManager is asked for a connection to a jdbc:ids
        // URL.
        Class.forName("ids.sql.IDSDriver");
        try {
            DriverManager.getConnection(url("NoSuchSource"));
            fail("connected to an unknown dsn");
        } catch (SQLException e) {
            assertEquals("IM002", e.getSQLState());
            assertEquals("[IM002] Data source name not found", e.getMessage());
        }
    }

    @Test
    public void connectsToADataSourceWithoutNamedSQL() throws Exception {
        Class.forName("ids.sql.IDSDriver");
        Connection c = DriverManager.getConnection(url("NoNames"));
        assertTrue(c.createStatement().execute("select * from nonames"));
        c.close();
    }

    @Test
    public void reportsTheMissingProperties() throws Exception {
        Class.forName("ids.sql.IDSDriver");
        Driver driver = DriverManager.getDriver(url("IDSExamples"));
        Properties info = new Properties();
        // This URL has no dsn and info is empty, so three properties come back, with dsn first and
        // marked required.
        DriverPropertyInfo[] dpi = driver.getPropertyInfo("jdbc:ids://localhost/conn?", info);
        assertEquals(3, dpi.length);
        assertEquals("dsn", dpi[0].name);
        assertTrue(dpi[0].required);
        assertEquals("user", dpi[1].name);
        assertEquals("password", dpi[2].name);
        info.put("password", "x");
        // The dsn now comes from the URL and the password from info, which leaves only user
        // missing.
        dpi = driver.getPropertyInfo(url("IDSExamples"), info);
        assertEquals(1, dpi.length);
        assertEquals("user", dpi[0].name);
    }
}
