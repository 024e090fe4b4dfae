package ids.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IDSResultSetTest {

    @Test
    public void decodesBigEndianTwosComplement() {
        // The first byte alone carries the sign, at every width an out-parameter comes in.
        assertEquals(-1, IDSResultSet.getInt(new byte[] {(byte) 0xFF}));
        // 0x00C8 is 200; the zero in front keeps it positive.
        assertEquals(200, IDSResultSet.getInt(new byte[] {0, (byte) 0xC8}));
        // 0xFED4 is 65236, and 65236 - 65536 gives -300.
        assertEquals(-300, IDSResultSet.getInt(new byte[] {(byte) 0xFE, (byte) 0xD4}));
        assertEquals(Integer.MIN_VALUE, IDSResultSet.getInt(new byte[] {(byte) 0x80, 0, 0, 0}));
        assertEquals(0x0102030405060708L, IDSResultSet.getLong(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        // DOUBLE comes as its IEEE bits, here with the sign bit set.
        assertEquals(-2.25, Double.longBitsToDouble(
            IDSResultSet.getLong(new byte[] {(byte) 0xC0, 2, 0, 0, 0, 0, 0, 0})), 0);
    }

    @Test
    public void hexStringKeepsLeadingZeros() {
        // Each byte becomes two digits, so 0 gives "00".
        assertEquals("00AB7F", IDSResultSet.hexString(new byte[] {0, (byte) 0xAB, 0x7F}));
    }
}
