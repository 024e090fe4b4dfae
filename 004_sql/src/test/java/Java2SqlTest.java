import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import java2.sql.Blob;
import java2.sql.CallableStatement;
import java2.sql.Connection;
import java2.sql.DatabaseMetaData;
import java2.sql.DriverManager;
import java2.sql.IDSDriver;
import java2.sql.PreparedStatement;
import java2.sql.ResultSet;
import java2.sql.Statement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

public class Java2SqlTest {

    static Server server;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is only settled by start, so the URL is built from getPort afterwards.
        server = new Server(0);
        server.start();
        url = "jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'";
        // Loading the class runs its static initialization before any test asks DriverManager for
        // a connection.
        Class.forName("java2.sql.IDSDriver");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void examplePrintsTheFourResults() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush pushes every printed line into buf, and the finally block restores System.out
        // even when main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Java2Test.main(new String[] { url });
        } finally {
            System.setOut(out);
        }
        // The limit of -1 keeps trailing empty strings, so the final blank line is compared as
        // well.
        String[] got = buf.toString().split("\r?\n", -1);
        // The third query fails on the server; its line is the exception's text.
        assertTrue(got[17], got[17].startsWith("java.sql.SQLException: ["));
        // The server's message text is not fixed, so the line is blanked and only its prefix is
        // checked.
        got[17] = "";
        assertEquals(String.join("\n", "", "<sql name=departments>", "DEPT_ID NAME ", "------- ---- ",
            "100 Mathematics ", "200 Physics ", "300 Computer Science ", "", "select * from courses",
            "COURSE_ID DEPT_ID TITLE ", "--------- ------- ----- ", "1 100 Algebra ", "2 200 Mechanics ",
            "3 300 Compilers ", "4 300 Databases ", "", "drop table course", "", "", "<sql name=my_courses>",
            "COURSE_ID DEPT_ID TITLE ", "--------- ------- ----- ", "3 300 Compilers ", "4 300 Databases ", ""),
            String.join("\n", got));
    }

    @Test
    public void preparedStatementBindsAndReadsBack() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            PreparedStatement ps = c.prepareStatement("select name, cast(? as timestamp) from departments where dept_id = ?");
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // 981173106789 ms is 2001-02-03 04:05:06.789 UTC.
            Timestamp ts = new Timestamp(981173106789L);
            ps.setTimestamp(1, ts, utc);
            ps.setInt(2, 200);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("Physics", rs.getString(1));
            // The milliseconds go over once
            assertEquals(ts, rs.getTimestamp(2, utc));
            assertTrue(!rs.next());
        } finally {
            c.close();
        }
    }

    @Test
    public void timestampFractionsReadWithACalendar() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            PreparedStatement ps = c.prepareStatement("select cast(? as timestamp(9)) from departments where dept_id = ?");
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            ps.setInt(2, 100);
            ps.setString(1, "2001-02-03 04:05:06.25");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // The fraction .25 is 250 ms, giving 981173106 s × 1000 + 250.
            assertEquals(981173106250L, rs.getTimestamp(1, utc).getTime());
            ps.setString(1, "2001-02-03 04:05:06.123456789");
            rs = ps.executeQuery();
            assertTrue(rs.next());
            // The nanoseconds 123456789 contribute only their whole milliseconds, 123, to getTime.
            assertEquals(981173106123L, rs.getTimestamp(1, utc).getTime());
        } finally {
            c.close();
        }
    }

    @Test
    public void streamsBindTheirDeclaredText() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            c.createStatement().executeUpdate("create table j2_streams(d decimal(10, 0), v varchar(10))");
            PreparedStatement ps = c.prepareStatement("insert into j2_streams values (?, ?)");
            // The length of 2 binds only "12" out of "12345", and that is what reads back.
            ps.setCharacterStream(1, new StringReader("12345"), 2);
            byte[] utf16 = "\u0141\u00f3d\u017a".getBytes("UTF-16BE");
            // The length passed here is in bytes: 4 characters in UTF-16BE take 8.
            ps.setUnicodeStream(2, new ByteArrayInputStream(utf16), utf16.length);
            ps.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery("select d, v from j2_streams");
            assertTrue(rs.next());
            assertEquals("12", rs.getString(1));
            assertEquals("\u0141\u00f3d\u017a", rs.getString(2));
        } finally {
            c.close();
        }
    }

    @Test
    public void batchCountsTheRowsAfterAFailedOne() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            Statement st = c.createStatement();
            st.executeUpdate("create table j2_batch(id integer primary key)");
            st.addBatch("insert into j2_batch values (1)");
            st.addBatch("insert into j2_batch values (1)");
            st.addBatch("insert into j2_batch values (2)");
            try {
                st.executeBatch();
                fail();
            } catch (BatchUpdateException e) {
                // The duplicate key fails and is marked -3, and the third insert still runs and
                // counts 1.
                assertArrayEquals(new int[] { 1, -3, 1 }, e.getUpdateCounts());
            }
            // A prepared batch runs in passes when a set carries a stream: every pass is counted
            st.executeUpdate("create table j2_notes(id integer primary key, body varchar(10))");
            PreparedStatement ps = c.prepareStatement("insert into j2_notes values (?, ?)");
            ps.setInt(1, 1);
            ps.setString(2, "a");
            ps.addBatch();
            // This repeats the set (1, "a"), so the second row hits the primary key.
            ps.addBatch();
            ps.setInt(1, 2);
            ps.setAsciiStream(2, new ByteArrayInputStream("later".getBytes()), 5);
            ps.addBatch();
            try {
                ps.executeBatch();
                fail();
            } catch (BatchUpdateException e) {
                assertArrayEquals(new int[] { 1, -3, 1 }, e.getUpdateCounts());
            }
        } finally {
            c.close();
        }
    }

    @Test
    public void reverseCacheScrollsBackFromAfterLast() throws Exception {
        // The courses query gives four rows, more than the 2 passed as rsc.
        Connection c = DriverManager.getConnection(url + "&rsc=2");
        try {
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            st.setFetchDirection(ResultSet.FETCH_REVERSE);
            ResultSet rs = st.executeQuery("select course_id from courses order by course_id");
            // Starting from the middle of the set checks that afterLast still finds the real end.
            assertTrue(rs.absolute(2));
            rs.afterLast();
            assertTrue(rs.previous());
            // Row 4 is the highest course_id in ascending order.
            assertEquals(4, rs.getInt(1));
        } finally {
            c.close();
        }
    }

    @Test
    public void callableStatementReturnsOutParameter() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            c.createStatement().executeUpdate("create procedure j2_dept(in id integer, out n varchar(40))"
                + " reads sql data begin atomic select name into n from departments where dept_id = id; end");
            CallableStatement cs = c.prepareCall("{call j2_dept(?, ?)}");
            cs.setInt(1, 300);
            // The out parameter must be registered before execute.
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.execute();
            assertEquals("Computer Science", cs.getString(2));
        } finally {
            c.close();
        }
    }

    @Test
    public void callableOutParametersConvert() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            c.createStatement().executeUpdate("create procedure j2_outs(out v varchar(10), out b bigint)"
                + " begin atomic set v = '200'; set b = 5000000000; end");
            CallableStatement cs = c.prepareCall("{call j2_outs(?, ?)}");
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.registerOutParameter(2, Types.BIGINT);
            cs.execute();
            // The VARCHAR value '200' is converted to the int 200.
            assertEquals(200, cs.getInt(1));
            // 5000000000 is above the int maximum of 2147483647, which is why the column is
            // BIGINT. It is 9765625 × 2^9 and fits a float's 24-bit mantissa, so a delta of 0
            // holds.
            assertEquals(5e9, cs.getDouble(2), 0);
            assertEquals(5e9f, cs.getFloat(2), 0);
        } finally {
            c.close();
        }
    }

    @Test
    public void blobReadsAndBindsAgain() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            PreparedStatement ps = c.prepareStatement("select cast(? as blob) from departments where dept_id = ?");
            ps.setBytes(1, new byte[] { 1, 2, 3 });
            ps.setInt(2, 100);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            Blob b = rs.getBlob(1);
            assertEquals(3, b.length());
            // Positions are 1-based: offset 2, length 2 gives {2, 3}.
            assertArrayEquals(new byte[] { 2, 3 }, b.getBytes(2, 2));
            // Skipping past the end empties the stream
            InputStream in = b.getBinaryStream();
            assertEquals(1, in.read());
            // Only two bytes remain after the first read, so skip reports 2 rather than 1000.
            assertEquals(2, in.skip(1000));
            assertEquals(-1, in.read());
            // A skip past the buffered 64 KB goes on from the right offset
            byte[] big = new byte[70000];
            big[65540] = 9;
            ps.setBytes(1, big);
            ps.setInt(2, 100);
            rs = ps.executeQuery();
            assertTrue(rs.next());
            in = rs.getBlob(1).getBinaryStream();
            in.read();
            // One byte has already been read, so skipping 65539 lands on index 65540, past the
            // first 65536 bytes.
            assertEquals(65539, in.skip(65539));
            assertEquals(9, in.read());
            // Bound as a BLOB, the driver's own LOB goes back as its locator
            ps.setObject(1, b, Types.BLOB);
            ps.setInt(2, 200);
            rs = ps.executeQuery();
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBlob(1).getBytes(1, 3));
            // Truncated to length 0, it is empty
            b.truncate(0);
            assertEquals(0, b.length());
            // Asking for 3 bytes from an empty blob yields a zero-length array.
            assertEquals(0, b.getBytes(1, 3).length);
        } finally {
            c.close();
        }
    }

    @Test
    public void resultSetGivesLobValuesAndRefusesBadCalls() throws Exception {
        Connection c = DriverManager.getConnection(url + "&rsc=2");
        try {
            PreparedStatement ps = c.prepareStatement("select cast(? as blob), cast(? as clob) from courses");
            ps.setBytes(1, new byte[] { 1, 2, 3 });
            ps.setString(2, "κόσμε");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
            assertEquals("κόσμε", rs.getString(2));
            // Column 3 does not exist in a two-column result, and 07009 is the SQL state for a bad
            // descriptor index.
            assertEquals("07009", assertThrows(SQLException.class, () -> rs.getString(3)).getSQLState());
            rs.close();
            // After close, both cursor movement and column reads throw.
            assertThrows(SQLException.class, rs::next);
            assertThrows(SQLException.class, () -> rs.getInt(1));
            ResultSet all = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("select course_id from courses");
            // The scrollable cursor can jump to the last row, which is row 4 of the courses table.
            assertTrue(all.last());
            assertEquals(4, all.getRow());
        } finally {
            c.close();
        }
    }

    @Test
    public void theRowCacheThreadLetsTheProgramEnd() throws Exception {
        Connection c = DriverManager.getConnection(url + "&rsc=2");
        try {
            assertTrue(c.createStatement().executeQuery("select course_id from courses").next());
            // The result set is still open here, so its cache thread exists. It must be a daemon
            // so that it does not keep the JVM alive.
            assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof java2.sql.IDSRSCache && t.isDaemon()));
        } finally {
            c.close();
        }
    }

    @Test
    public void clobAsciiStreamHasAByteACharacter() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            PreparedStatement ps = c.prepareStatement("select cast(? as clob) from departments where dept_id = 100");
            ps.setString(1, "plain ascii");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // "plain ascii" has 11 characters and so 11 bytes.
            assertArrayEquals("plain ascii".getBytes(), rs.getClob(1).getAsciiStream().readAllBytes());
        } finally {
            c.close();
        }
    }

    @Test
    public void aPasswordWithAQuoteLogsIn() throws Exception {
        Connection c = DriverManager.getConnection(url);
        // The doubled quote is SQL's escape for one quote, so the password is it's.
        c.createStatement().executeUpdate("create user j2quote password 'it''s'");
        c.close();
        Properties p = new Properties();
        // The unquoted user name was stored in upper case, so the login uses J2QUOTE.
        p.put("user", "J2QUOTE");
        p.put("password", "it's");
        // The test passes if connecting directly with these properties does not throw.
        new IDSDriver().connect(url, p).close();
    }

    @Test
    public void databaseMetaDataAnswersFromTheServer() throws Exception {
        Connection c = DriverManager.getConnection(url);
        try {
            DatabaseMetaData md = c.getMetaData();
            assertEquals("HSQL Database Engine", md.getDatabaseProductName());
            assertTrue(md.supportsTransactions());
            // Table names are matched in upper case, and exactly one table is expected.
            ResultSet rs = md.getTables(null, null, "COURSES", new String[] { "TABLE" });
            assertTrue(rs.next());
            assertEquals("COURSES", rs.getString("TABLE_NAME"));
            assertTrue(!rs.next());
        } finally {
            c.close();
        }
    }
}
