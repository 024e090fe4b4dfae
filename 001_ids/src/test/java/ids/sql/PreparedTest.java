/*
 * Checks PreparedStatement through the IDS driver against a stub.Server. It covers every setter
 * and setObject form into the wide table prep_t, stream lengths and parameter metadata. It also
 * covers parameters kept between executions, and batches whose sets carry streams or fail. One
 * connection from start serves every test. prep_t, created there, is never dropped, so ids must
 * not collide across tests: 1 and 2, 5, then 3, 4 and 10.
 */
package ids.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

/**
 * Prepared statements through the driver against the stand-in.
 */
public class PreparedTest {

    static Server server;
    static Connection conn;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.start();
        Class.forName("ids.sql.IDSDriver");
        conn = DriverManager.getConnection("jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'");
        conn.createStatement().execute("create table prep_t (id integer primary key, b boolean, t tinyint,"
            + " s smallint, i integer, l bigint, r real, d double, n decimal(10,3), v varchar(20), y varbinary(8),"
            + " dt date, tm time, ts timestamp, a varchar(20), bin varbinary(20), u varchar(20), c varchar(20))");
    }

    @AfterClass
    public static void stop() throws Exception {
        conn.close();
        server.close();
    }

    /**
     * Encodes s in the named charset for the stream setters that take bytes.
     */
    static ByteArrayInputStream bytes(String s, String charset) throws Exception {
        return new ByteArrayInputStream(s.getBytes(charset));
    }

    @Test
    public void bindsEverySetter() throws Exception {
        // With the calendar in GMT+02:00, date, time and stamp are instants in that zone; reading
        // them back with the same calendar must give equal values.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
        // clear() zeroes every field, milliseconds included, so the instants carry no leftover
        // time.
        cal.clear();
        cal.set(2024, Calendar.FEBRUARY, 29);
        Date date = new Date(cal.getTimeInMillis());
        cal.set(1970, Calendar.JANUARY, 1, 13, 14, 15);
        Time time = new Time(cal.getTimeInMillis());
        // Setting only the date here keeps 13:14:15 in the calendar, so the stamp carries both the
        // date and that time.
        cal.set(2024, Calendar.FEBRUARY, 29);
        Timestamp stamp = new Timestamp(cal.getTimeInMillis());
        stamp.setNanos(500000000);

        PreparedStatement ps = conn.prepareStatement("insert into prep_t values (?, ?, ?, ?, ?, ?, ?, ?, ?,"
            + " ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ps.setInt(1, 1);
        ps.setBoolean(2, true);
        ps.setByte(3, (byte) -5);
        ps.setShort(4, (short) 300);
        ps.setInt(5, -70000);
        ps.setLong(6, 1L << 40);
        ps.setFloat(7, 1.5f);
        ps.setDouble(8, -2.25);
        ps.setBigDecimal(9, new BigDecimal("12.345"));
        ps.setString(10, "na\u00efve");
        ps.setBytes(11, new byte[] {1, 2, -1});
        ps.setDate(12, Date.valueOf("2024-02-29"));
        ps.setTime(13, Time.valueOf("13:14:15"));
        ps.setTimestamp(14, Timestamp.valueOf("2024-02-29 13:14:15.5"));
        ps.setAsciiStream(15, bytes("ascii", "US-ASCII"), 5);
        ps.setBinaryStream(16, new ByteArrayInputStream(new byte[] {10, 11, 12}), 3);
        // setUnicodeStream takes UTF-16BE bytes: 14 bytes are the 7 characters of unicode.
        ps.setUnicodeStream(17, bytes("unicode", "UTF-16BE"), 14);
        ps.setCharacterStream(18, new StringReader("\u00e7hars"), 5);
        assertEquals(1, ps.executeUpdate());

        ps.setObject(1, 2, Types.INTEGER);
        ps.setObject(2, Boolean.TRUE);
        ps.setObject(3, Byte.valueOf((byte) -5));
        ps.setObject(4, 300, Types.SMALLINT);
        // A string given with type INTEGER is converted, so -70000 is stored as a number.
        ps.setObject(5, "-70000", Types.INTEGER);
        ps.setObject(6, 1L << 40);
        ps.setObject(7, 1.5f, Types.REAL);
        ps.setObject(8, -2.25);
        // Scale 3 turns 12.3454 into 12.345, so row 2 matches row 1.
        ps.setObject(9, new BigDecimal("12.3454"), Types.DECIMAL, 3);
        ps.setObject(10, "na\u00efve", Types.VARCHAR);
        ps.setObject(11, new byte[] {1, 2, -1}, Types.VARBINARY);
        ps.setDate(12, date, cal);
        ps.setTime(13, time, cal);
        ps.setTimestamp(14, stamp, cal);
        ps.setAsciiStream(15, bytes("ascii", "US-ASCII"));
        ps.setBinaryStream(16, new ByteArrayInputStream(new byte[] {10, 11, 12}));
        ps.setNull(17, Types.VARCHAR);
        ps.setCharacterStream(18, new StringReader("\u00e7hars"));
        assertEquals(1, ps.executeUpdate());

        // Expected text for columns 2 to 18, so row[c - 2] is column c. The boolean reads as 1 and
        // the bytes as uppercase hex.
        String[] row = {"1", "-5", "300", "-70000", "1099511627776", "1.5", "-2.25", "12.345", "na\u00efve", "0102FF",
            "2024-02-29", "13:14:15", "2024-02-29 13:14:15.5", "ascii", "0A0B0C", "unicode", "\u00e7hars"};
        ResultSet rs = conn.createStatement().executeQuery("select * from prep_t order by id");
        for (int id = 1; id <= 2; id++) {
            assertTrue(rs.next());
            for (int c = 2; c <= 18; c++)
                assertEquals(id + ":" + c, id == 2 && c == 17 ? null : row[c - 2], rs.getString(c));
        }
        // After the loop rs is on row 2, whose date, time and stamp were bound with cal.
        assertEquals(date, rs.getDate(12, cal));
        assertEquals(time, rs.getTime(13, cal));
        assertEquals(stamp, rs.getTimestamp(14, cal));
    }

    @Test
    public void sendsTheTextOfReaderAndUnicodeStreamsUpToTheirLength() throws Exception {
        PreparedStatement ps = conn.prepareStatement("insert into prep_t (id, n, u) values (?, ?, ?)");
        ps.setInt(1, 5);
        // Only the first 2 characters of the reader are sent, so decimal(10,3) stores 12.000.
        ps.setCharacterStream(2, new StringReader("12345"), 2);
        // 8 bytes of UTF-16BE are the four characters at two bytes each.
        ps.setUnicodeStream(3, bytes("\u0141\u00f3d\u017a", "UTF-16BE"), 8);
        assertEquals(1, ps.executeUpdate());
        ResultSet rs = conn.createStatement().executeQuery("select n, u from prep_t where id = 5");
        assertTrue(rs.next());
        assertEquals(new BigDecimal("12.000"), rs.getBigDecimal(1));
        assertEquals("\u0141\u00f3d\u017a", rs.getString(2));
    }

    @Test
    public void keepsClearsAndBatchesParameters() throws Exception {
        PreparedStatement ps = conn.prepareStatement("select title from courses where dept_id = ? order by 1");
        ParameterMetaData pm = ps.getParameterMetaData();
        assertEquals(1, pm.getParameterCount());
        assertEquals(Types.INTEGER, pm.getParameterType(1));
        ps.setInt(1, 300);
        ResultSet rs = ps.executeQuery();
        assertEquals("TITLE", ps.getMetaData().getColumnName(1));
        assertTrue(rs.next());
        assertEquals("Compilers", rs.getString(1));
        // The server keeps the value for the next execute, until clearParameters
        rs = ps.executeQuery();
        assertTrue(rs.next());
        ps.clearParameters();
        try {
            ps.executeQuery();
            fail("ran without a parameter");
        } catch (SQLException e) {
            assertEquals("[S1000] Parameter not set", e.getMessage());
        }

        // A batch whose sets carry streams: the server asks for each before it answers the set
        ps = conn.prepareStatement("insert into prep_t (id, a, c) values (?, ?, ?)");
        for (int id = 3; id <= 4; id++) {
            ps.setInt(1, id);
            // Length 7 covers batch 3 and batch 4 exactly, while the reader is sent without a
            // length.
            ps.setAsciiStream(2, bytes("batch " + id, "US-ASCII"), 7);
            ps.setCharacterStream(3, new StringReader("set " + id));
            ps.addBatch();
        }
        // Each set inserts one row, so executeBatch returns one count per set, in order.
        assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
        rs = conn.createStatement().executeQuery("select a, c from prep_t where id = 4");
        assertTrue(rs.next());
        assertEquals("batch 4", rs.getString(1));
        assertEquals("set 4", rs.getString(2));
        assertFalse(rs.next());

        // A set of the first pass fails: the exception still carries the count of the pass after it
        ps.setInt(1, 4);
        ps.setString(2, "dup");
        ps.addBatch();
        ps.setInt(1, 10);
        ps.setAsciiStream(2, bytes("later", "US-ASCII"), 5);
        ps.addBatch();
        try {
            ps.executeBatch();
            fail("stored a duplicate");
        } catch (BatchUpdateException e) {
            // -3 is Statement.EXECUTE_FAILED for the failed set, followed by 1 for the set that
            // ran.
            assertArrayEquals(new int[] {-3, 1}, e.getUpdateCounts());
        }
    }
}
