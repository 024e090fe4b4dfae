package ids.net;

import java.io.ByteArrayInputStream;

/**
 * Input half of the HTTP transport (socket type 8): holds what the server
 * answered to the requests of the paired ids.net.OutputStream, which
 * appends each answer here. Reading past the answers gives end of stream.
 */
public class InputStream extends ByteArrayInputStream
{
    public InputStream() {
        super(new byte[0]);
    }

    /**
     * Open a named pipe and pair it with its output (pipe classes only)
     * @param host pipe name
     * @param out output half of the pipe
     * @return true if the pipe is open
     */
    public boolean connect(String host, java.io.OutputStream out) {
        return false;
    }

    /**
     * Append an answer of the server
     * @param data bytes received
     * @param len number of bytes
     */
    synchronized void append(byte[] data, int len) {
        // Unread bytes are kept ahead of the new answer, and the buffer is cut to what is still to
        // read. With count 10, pos 4 and len 5, the new buffer holds 6 + 5 = 11 bytes.
        byte[] b = new byte[count - pos + len];

        System.arraycopy(buf, pos, b, 0, count - pos);
        System.arraycopy(data, 0, b, count - pos, len);
        buf = b;
        pos = 0;
        count = b.length;
    }
}
