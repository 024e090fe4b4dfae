/*
 * Exercises Blob and Clob through the IDS driver against a stub.Server. It covers reading ranges,
 * streams and positions; writing through a locator; binding a changed locator back; LOB out
 * parameters; range errors; and updatable result sets. start creates table lobtest_t, and stop
 * drops it along with procedure lobtest_p. Each test inserts its own id, so tests do not see each
 * other's rows. Positions are 1-based throughout, as in JDBC.
 */
package ids.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

public class LobTest {

    static Server server;
    static Connection conn;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.start();
        Class.forName("ids.sql.IDSDriver");
        conn = DriverManager.getConnection("jdbc:ids://localhost:" + server.getPort() + "/conn?dsn='IDSExamples'");
        conn.createStatement().execute("create table lobtest_t (id integer primary key, b blob, c clob)");
    }

    @AfterClass
    public static void stop() throws Exception {
        conn.createStatement().execute("drop table lobtest_t");
        conn.createStatement().execute("drop procedure lobtest_p");
        conn.close();
        server.close();
    }

    /**
     * rs.next's result is not checked, so the id must already exist or the caller's getter fails.
     */
    static ResultSet row(int id) throws Exception {
        PreparedStatement ps = conn.prepareStatement("select b, c from lobtest_t where id = ?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs;
    }

    /**
     * setObject with the BLOB and CLOB types lets null, a byte array or a string be passed alike.
     */
    static void insert(int id, Object b, Object c) throws Exception {
        PreparedStatement ps = conn.prepareStatement("insert into lobtest_t values (?, ?, ?)");
        ps.setInt(1, id);
        ps.setObject(2, b, Types.BLOB);
        ps.setObject(3, c, Types.CLOB);
        ps.executeUpdate();
    }

    @Test
    public void blobLocator() throws Exception {
        // More than one stream chunk (64 KB), raw bytes with setObject(n, byte[], BLOB)
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        insert(1, data, null);
        Blob b = row(1).getBlob(1);
        assertEquals(70000, b.length());
        // Position 100 is array index 99, hence copyOfRange(99, 104).
        assertArrayEquals(Arrays.copyOfRange(data, 99, 104), b.getBytes(100, 5));
        InputStream in = b.getBinaryStream();
        assertArrayEquals(data, in.readAllBytes());
        // The pattern is data[10..12], found at position 11 when searching from position 2.
        assertEquals(11, b.position(Arrays.copyOfRange(data, 10, 13), 2));
        assertEquals(-1, b.position(new byte[] {1, 2, 3}, 1));
        // A blob searched for itself matches at 1. From 2 there is no room for all 70000 bytes, so
        // the result is -1.
        assertEquals(1, b.position(row(1).getBlob(1), 1));
        assertEquals(-1, b.position(row(1).getBlob(1), 2));

        // Writes go to the locator's value until it is bound as a parameter
        assertTrue(conn.getMetaData().locatorsUpdateCopy());
        // Truncating to 4 keeps data[0..3]. setBytes at 3 overwrites bytes 3 and 4 and adds a
        // fifth, and the stream at 6 appends two more, giving 7.
        b.truncate(4);
        b.setBytes(3, new byte[] {9, 9, 9});
        OutputStream out = b.setBinaryStream(6);
        out.write(new byte[] {5, 5});
        out.close();
        assertEquals(7, b.length());
        byte[] now = {data[0], data[1], 9, 9, 9, 5, 5};
        assertArrayEquals(now, b.getBytes(1, 100));
        // The table still holds 70000 bytes, since the writes changed only the locator's value.
        assertEquals(70000, row(1).getBlob(1).length());
        PreparedStatement ps = conn.prepareStatement("update lobtest_t set b = ? where id = 1");
        ps.setBlob(1, b);
        ps.executeUpdate();
        assertArrayEquals(now, row(1).getBlob(1).getBytes(1, 100));
        b.truncate(0);
        assertEquals(0, b.length());
        // After truncate(0), position 1 is one past the end, so the write extends the empty value.
        b.setBytes(1, new byte[] {7});
        assertArrayEquals(new byte[] {7}, b.getBytes(1, 10));
        b.free();
    }

    @Test
    public void clobLocator() throws Exception {
        String text = "Grüße, κόσμε: ";
        insert(2, null, text + text);
        Clob c = row(2).getClob(2);
        // text is 14 characters, so the doubled string is 28. Length counts characters, not the
        // bytes of ü, ß or the Greek letters.
        assertEquals(28, c.length());
        assertEquals("κόσμε", c.getSubString(8, 5));
        Reader r = c.getCharacterStream();
        char[] all = new char[40];
        assertEquals(28, r.read(all));
        assertEquals(text + text, new String(all, 0, 28));
        // Searching from 9 skips the first κόσμε at 8 and finds the second at 14 + 8 = 22.
        assertEquals(22, c.position("κόσμε", 9));
        assertEquals(1, c.position(row(2).getClob(2), 1));

        // Six characters at 27 overwrite the trailing colon and space and extend the value to 32
        // characters.
        c.setString(27, "μεγάλε");
        assertEquals("Grüße, κόσμε: Grüße, κόσμεμεγάλε", c.getSubString(1, 100));
        c.truncate(5);
        Writer w = c.setCharacterStream(6);
        w.write("!");
        w.close();
        assertEquals("Grüße!", c.getSubString(1, 100));
        PreparedStatement ps = conn.prepareStatement("insert into lobtest_t (id, c) values (3, ?)");
        // Binding the locator inserts its changed value, Grüße!, not the row 2 value it was read
        // from.
        ps.setClob(1, c);
        ps.executeUpdate();
        assertEquals("Grüße!", row(3).getClob(2).getSubString(1, 100));
    }

    @Test
    public void clobStreamsGoByCharacters() throws Exception {
        // The stand-in's session is Unicode: CLOB text goes in UTF-16
        insert(4, null, "Grüße, κόσμε: ");
        Clob c = row(4).getClob(2);
        Writer w = c.setCharacterStream(15);
        // Position 15 is one past the 14 characters, so the writer appends, and the length becomes
        // 17.
        w.write(" +Ω");
        w.close();
        assertEquals(17, c.length());
        OutputStream out = c.setAsciiStream(1);
        out.write("ab".getBytes(StandardCharsets.ISO_8859_1));
        out.close();
        assertEquals("abüße, κόσμε:  +Ω", c.getSubString(1, 100));
        // getAsciiStream gives ? for each character outside ISO-8859-1, so the Greek letters and Ω
        // come back as ? while ü and ß survive.
        assertEquals("abüße, ?????:  +?", new String(c.getAsciiStream().readAllBytes(), StandardCharsets.ISO_8859_1));
        // More than one piece of 64 KB
        char[] many = new char[40000];
        Arrays.fill(many, 'x');
        // 40000 characters in UTF-16 take 80000 bytes. getSubString(1, 50000) returns only the
        // 40000 that exist.
        w = c.setCharacterStream(1);
        w.write(many);
        w.close();
        assertEquals(new String(many), c.getSubString(1, 50000));
    }

    @Test
    public void outParametersAreLocators() throws Exception {
        conn.createStatement().execute("create procedure lobtest_p(in t varchar(10), in x varbinary(10),"
            + " out c clob, out b blob) begin atomic set c = t; set b = x; end");
        CallableStatement cs = conn.prepareCall("call lobtest_p(?, ?, ?, ?)");
        cs.setString(1, "Grüße");
        cs.setBytes(2, new byte[] {1, 2});
        cs.registerOutParameter(3, Types.CLOB);
        cs.registerOutParameter(4, Types.BLOB);
        cs.execute();
        assertEquals("Grüße", cs.getClob(3).getSubString(1, 10));
        assertArrayEquals(new byte[] {1, 2}, cs.getBlob(4).getBytes(1, 10));
    }

    @Test
    public void refusesPositionsPastTheEndAndGoesOn() throws Exception {
        insert(6, new byte[] {1, 2}, "ab");
        Blob b = row(6).getBlob(1);
        Clob c = row(6).getClob(2);
        // 22011 is the SQL substring error. Position 4 is two past the end of a 2-element value,
        // and setBytes there is refused too.
        assertEquals("22011", assertThrows(SQLException.class, () -> b.getBytes(4, 1)).getSQLState());
        assertEquals("22011", assertThrows(SQLException.class, () -> c.getSubString(4, 1)).getSQLState());
        assertEquals("22011", assertThrows(SQLException.class, () -> b.setBytes(4, new byte[] {3})).getSQLState());
        assertArrayEquals(new byte[] {1, 2}, b.getBytes(1, 9));
    }

    @Test
    public void updatesRowsByLocatorsAndTakesOtherBytesAsTheyAre() throws Exception {
        insert(5, new byte[] {1}, "a");
        ResultSet rs = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
            .executeQuery("select id, b, c from lobtest_t where id = 5");
        rs.next();
        Blob b = rs.getBlob(2);
        b.setBytes(2, new byte[] {2});
        Clob c = rs.getClob(3);
        c.setString(2, "b");
        rs.updateBlob(2, b);
        rs.updateClob(3, c);
        rs.updateRow();
        assertArrayEquals(new byte[] {1, 2}, row(5).getBlob(1).getBytes(1, 20));
        assertEquals("ab", row(5).getClob(2).getSubString(1, 20));
        // Bytes shaped as the locator of LOB 1, bound with setBytes
        byte[] raw = {0, 0, 0, 1, 1, 2, 3, 4, 0};
        PreparedStatement ps = conn.prepareStatement("update lobtest_t set b = ? where id = 5");
        // The column must then hold exactly these nine bytes, not the value of the LOB they
        // resemble.
        ps.setBytes(1, raw);
        ps.executeUpdate();
        assertArrayEquals(raw, row(5).getBlob(1).getBytes(1, 20));
    }
}
