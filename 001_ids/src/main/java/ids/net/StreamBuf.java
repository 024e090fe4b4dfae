package ids.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Growable byte buffer. Built on a Reader, each read() replaces its content
 * with the next characters of the Reader, encoded in the given character set.
 */
public class StreamBuf extends ByteArrayOutputStream
{
    private Reader rdr;
    private Writer enc;

    /**
     * Create an empty buffer
     * @param size initial capacity
     */
    public StreamBuf(int size) {
        super(size);
    }

    /**
     * Create a buffer filled from a character source
     * @param rdr character source
     * @param encoding character set of the bytes, null for the platform default
     */
    public StreamBuf(Reader rdr, String encoding) throws IOException {
        this.rdr = rdr;
        // One encoder for the whole source, so that a byte order mark is written once.
        enc = (encoding == null) ? new OutputStreamWriter(this) : new OutputStreamWriter(this, encoding);
    }

    /**
     * Replace the content by the next characters of the source
     * @param max most characters to read
     * @return number of characters read, -1 at end of source
     */
    public int read(int max) throws IOException {
        // At most 65536 characters per call, whatever max is. A negative max makes a negative
        // array size and throws.
        char[] cbuf = new char[Math.min(max, 65536)];
        int cnt;

        // The old content goes even at end of source, so size() is 0 after a -1.
        reset();
        if ((cnt = rdr.read(cbuf, 0, cbuf.length)) > 0) {
            enc.write(cbuf, 0, cnt);
            // The flush moves the encoder's bytes into this buffer; without it size() could lag
            // behind the characters read.
            enc.flush();
        }
        return cnt;
    }

    /**
     * Get the buffer itself; its first size() bytes are valid
     * @return buffer
     */
    public byte[] data() {
        // This is the internal array, not a copy. It can be longer than size() and is overwritten
        // by the next read.
        return buf;
    }
}
