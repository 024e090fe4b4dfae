/*
 * Checks the j102 driver end to end against the stub Server, which is started once on a free port
 * for the whole class and shared by every test through url. Each test takes its connections
 * straight from j102.sql.IDSDriver. The tests cover J102Test's printed output, the same run over
 * SSL through a recording relay, and a quoted password. They also cover parameters of several
 * kinds, binary and NULL values, stream parameters and results, date and time trimming, an out
 * parameter and BOOLEAN values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import j102.sql.CallableStatement;
import j102.sql.Date;
import j102.sql.IDSConnection;
import j102.sql.IDSDriver;
import j102.sql.PreparedStatement;
import j102.sql.ResultSet;
import j102.sql.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.Server;

/**
 * The j102 driver (j102.sql) against the server stand-in, which answers it in the older forms.
 */
public class J102SqlTest {

    static Server server;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server take any free port; getPort then gives that port for the URL.
        server = new Server(0);
        server.start();
        url = "jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void examplePrintsTheFourResults() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture what main prints, and it is put back in
        // finally even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            J102Test.main(new String[] {url});
        } finally {
            System.setOut(out);
        }
        // The expected text follows main's pattern: an empty line, the query text, the header, the
        // dashes and then the rows. The failed drop shows as the exception's toString.
        assertEquals(String.join(System.lineSeparator(),
            "",
            "<sql name=departments>",
            "DEPT_ID NAME ",
            "------- ---- ",
            "100 Mathematics ",
            "200 Physics ",
            "300 Computer Science ",
            "",
            "select * from courses",
            "COURSE_ID DEPT_ID TITLE ",
            "--------- ------- ----- ",
            "1 100 Algebra ",
            "2 200 Mechanics ",
            "3 300 Compilers ",
            "4 300 Databases ",
            "",
            "drop table course",
            "java.sql.SQLException: [42501] user lacks privilege or object not found: COURSE in statement [drop table course]",
            "",
            "<sql name=my_courses>",
            "COURSE_ID DEPT_ID TITLE ",
            "--------- ------- ----- ",
            "3 300 Compilers ",
            "4 300 Databases ",
            ""), buf.toString());
    }

    // ssl=1: J102Test's queries over the driver's SSL, each statement on its own socket resuming
    // the session; a relay records each direction of each socket, and none shows the data
    // source's name or a row in the clear.
    @Test(timeout = 20000)
    public void exampleOverSsl() throws Exception {
        // A Vector is used because the relay thread adds recorders while this thread reads them
        // later.
        Vector<ByteArrayOutputStream> wire = new Vector<>();
        ServerSocket relay = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    // Each client socket is paired with a fresh socket to the server and two copy
                    // threads, one for each direction. relay.close() makes accept throw, which
                    // ends the loop.
                    Socket a = relay.accept(), b = new Socket("localhost", server.getPort());
                    copy(a.getInputStream(), b.getOutputStream(), wire);
                    copy(b.getInputStream(), a.getOutputStream(), wire);
                }
            } catch (IOException e) { }
        }).start();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            J102Test.main(new String[] {"jdbc:ids://localhost:" + relay.getLocalPort()
                + "/conn?dsn='IDSExamples'&ssl=1"});
        } finally {
            System.setOut(out);
            relay.close();
        }
        assertTrue(buf.toString().contains("300 Computer Science") && buf.toString().contains("4 300 Databases"));
        // Each connection adds two recorders, so a count above two shows that more than one socket
        // was opened.
        assertTrue(wire.size() > 2);
        for (ByteArrayOutputStream w : wire)
            for (String s : new String[] {"IDSExamples", "Computer Science", "Databases"})
                assertFalse(s, w.toString("ISO-8859-1").contains(s));
    }

    static void copy(InputStream in, OutputStream out, Vector<ByteArrayOutputStream> wire) {
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        wire.add(w);
        new Thread(() -> {
            try {
                byte[] b = new byte[4096];
                // Each chunk is recorded and then forwarded. The thread ends when read returns -1
                // at end of stream, or on an IOException, which is ignored.
                for (int n; (n = in.read(b)) > 0; out.write(b, 0, n))
                    w.write(b, 0, n);
            } catch (IOException e) { }
        }).start();
    }

    // A password holding a single quote reaches the server whole.
    @Test
    public void quoteInPassword() throws Exception {
        IDSConnection c = new IDSDriver().connect(url, null);
        // The doubled quote in SQL gives the password it's. The unquoted user name is stored in
        // upper case, hence J102_QUOTE below.
        c.createStatement().executeUpdate("create user j102_quote password 'it''s'");
        Properties p = new Properties();
        p.put("user", "J102_QUOTE");
        p.put("password", "it's");
        try {
            // Connecting without an exception is the check; the connection is closed at once.
            new IDSDriver().connect(url, p).close();
        } finally {
            // The user is dropped in finally so it does not outlive a failed run.
            c.createStatement().executeUpdate("drop user j102_quote");
            c.close();
        }
    }

    // Values go as text with plain type codes, the empty string as A9; an empty string that
    // arrived as NULL would match no row.
    @Test
    public void preparedStatementWithParameters() throws Exception {
        IDSConnection c = new IDSDriver().connect(url, null);
        PreparedStatement p = c.prepareStatement("select title from courses where dept_id = ? and title > ?");
        p.setInt(1, 300);
        // title > '' matches every non-empty title, so both department 300 courses come back:
        // Compilers and Databases.
        p.setString(2, "");
        ResultSet r = p.executeQuery();
        assertTrue(r.next());
        assertEquals("Compilers", r.getString(1));
        assertTrue(r.next());
        assertEquals("Databases", r.getString("TITLE"));
        assertFalse(r.next());
        c.close();
    }

    // A binary value reads as hex text, a NULL as null.
    @Test
    public void binaryAndNullValues() throws Exception {
        IDSConnection c = new IDSDriver().connect(url, null);
        PreparedStatement p = c.prepareStatement("select cast(? as varbinary(2)), cast(? as varchar(5))"
            + " from departments where dept_id = ?");
        p.setBytes(1, new byte[] {1, (byte)0xAB});
        p.setNull(2, Types.VARCHAR);
        p.setInt(3, 100);
        ResultSet r = p.executeQuery();
        assertTrue(r.next());
        // The bytes 0x01 and 0xAB read back as 01AB.
        assertEquals("01AB", r.getString(1));
        assertFalse(r.wasNull());
        // wasNull follows the last getter, so it is checked right after each one.
        assertNull(r.getString(2));
        assertTrue(r.wasNull());
        c.close();
    }

    // A character split between two reads of a Unicode stream stays whole; a failed read of a
    // user's stream is an SQLException, not an early end; the connection is then lost, and close()
    // returns.
    @Test(timeout = 20000)
    public void streamParameters() throws Exception {
        IDSConnection c = new IDSDriver().connect(url, null);
        PreparedStatement p = c.prepareStatement("select cast(? as varchar(10)) from departments where dept_id = 100");
        p.setUnicodeStream(1, new ByteArrayInputStream(new byte[] {0, 'A', 0, 'B'}) {
            public int read(byte[] b, int off, int len) {
                // The first read asks for only 3 bytes, so it ends between the two bytes of B.
                // Later reads take one byte each, because pos is no longer 0.
                return super.read(b, off, pos == 0 ? 3 : 1);
            }
        }, 4);
        ResultSet r = p.executeQuery();
        assertTrue(r.next());
        assertEquals("AB", r.getString(1));
        // The stream gives "hello" and then throws. The stated length of 11 is more than the 5
        // good bytes, so the driver reads into the failing part.
        p.setAsciiStream(1, new SequenceInputStream(new ByteArrayInputStream("hello".getBytes()), new InputStream() {
            public int read() throws IOException {
                throw new IOException("broken");
            }
        }), 11);
        try {
            p.executeQuery();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("broken"));
        }
        // With the connection lost, the next execution fails as well.
        assertThrows(SQLException.class, () -> p.executeQuery());
        try {
            c.close();
        } catch (SQLException e) {      // the lost connection is reported
        }
    }

    // A Unicode stream read one byte at a time gives each character's zero half, then its byte.
    @Test(timeout = 20000)
    public void unicodeStreamByOneByte() throws Exception {
        IDSConnection c = new IDSDriver().connect(url, null);
        ResultSet r = c.createStatement().executeQuery("select title from courses where course_id = 1");
        assertTrue(r.next());
        InputStream in = r.getUnicodeStream(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1];
        for (int n; (n = in.read(b, 0, 1)) > 0; out.write(b, 0, n));
        // Decoding as UTF-16BE gives Algebra only if each character came as a zero byte followed
        // by its own byte.
        assertEquals("Algebra", out.toString("UTF-16BE"));
        c.close();
    }

    // A Date is rebuilt from local midnight, a Time on 1 January 1970 local, west and east of
    // Greenwich.
    @Test
    public void dateAndTimeDropTheOtherPart() {
        TimeZone tz = TimeZone.getDefault();
        try {
            for (String z : new String[] {"America/New_York", "Asia/Tokyo"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(z));
                // The deprecated constructor counts years from 1900 and months from 0, so 121, 2,
                // 4 is 4 March 2021, at 15:00 local time.
                long m = new java.util.Date(121, 2, 4, 15, 0).getTime();
                long day = Date.valueOf("2021-03-04").getTime();
                // Building a Date from m drops the 15:00 part, leaving local midnight of 4 March.
                assertEquals(day, new Date(m).getTime());
                Date d = Date.valueOf("2000-01-01");
                // setTime drops the time part just as the constructor does, whatever date d held
                // before.
                d.setTime(m);
                assertEquals(day, d.getTime());
                // Equality with a Time built from hours alone shows that the 2021 date was
                // dropped.
                assertEquals(new Time(15, 0, 0), new Time(m));
                Time t = new Time(1, 2, 3);
                t.setTime(m);
                assertEquals(new Time(15, 0, 0), t);
            }
        } finally {
            // The default zone is put back so other tests see the JVM's own zone.
            TimeZone.setDefault(tz);
        }
    }

    // The out value comes as text without a type word.
    @Test
    public void callableStatementWithOutParameter() throws Exception {
        IDSConnection c = new IDSDriver().connect(url, null);
        // The procedure counts the courses of department id; for 300 those are Compilers and
        // Databases, so the count is 2.
        c.createStatement().executeUpdate("create procedure j102_count(in id integer, out n integer)"
            + " reads sql data begin atomic select count(*) into n from courses where dept_id = id; end");
        CallableStatement cs = c.prepareCall("{call j102_count(?, ?)}");
        cs.setInt(1, 300);
        // The out parameter is registered before execute.
        cs.registerOutParameter(2, Types.INTEGER);
        cs.execute();
        assertEquals(2, cs.getInt(2));
        assertFalse(cs.wasNull());
        c.close();
    }

    // A BOOLEAN goes as BIT both ways: j102's BIT text binds to it, and it reads as a Boolean.
    @Test
    public void booleanAsBit() throws Exception {
        IDSConnection c = new IDSDriver().connect(url, null);
        c.createStatement().executeUpdate("create table j102_flags (f boolean)");
        PreparedStatement p = c.prepareStatement("insert into j102_flags values (?)");
        p.setBoolean(1, false);
        p.executeUpdate();
        ResultSet r = c.createStatement().executeQuery("select f from j102_flags");
        assertTrue(r.next());
        // getObject on a BIT column gives a Boolean, and false compares equal to Boolean.FALSE.
        assertEquals(Boolean.FALSE, r.getObject(1));
        c.createStatement().executeUpdate("drop table j102_flags");
        c.close();
    }
}
