package ids.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Output half of the HTTP transport (socket type 8). What is written is kept
 * until flush(). Each flush with bytes pending sends them as the body of one
 * request "POST <cgi>/ HTTP/1.1" (Content-Type: application/octet-stream) to
 * http://host:port, and appends the body of the answer to the paired
 * ids.net.InputStream; a flush with nothing pending sends nothing. The first
 * answer names the connection in a "Set-Cookie" header, which every later
 * request sends back as "Cookie", so that the server sees one ordered byte
 * stream per connection, as on a direct socket. The server answers a request
 * once it has consumed its body, with everything it wrote in reply to it
 * (possibly nothing).
 */
public class OutputStream extends ByteArrayOutputStream
{
    private URL url;
    private InputStream in;
    private String cookie;

    /**
     * Create the output half of an HTTP connection
     * @param host server host
     * @param port server port
     * @param cgi path of the server on the host
     * @param in input half receiving the answers
     */
    public OutputStream(String host, int port, String cgi, InputStream in) throws IOException {
        url = new URL("http", host, port, cgi + "/");
        this.in = in;
    }

    /**
     * Synchronized so that two flushes never interleave their requests and answers, and the server
     * keeps one ordered stream.
     */
    public synchronized void flush() throws IOException {
        // With nothing pending no request goes out, so no answer is appended.
        if (count == 0) {
            return;
        }
        HttpURLConnection http = (HttpURLConnection)url.openConnection();
        http.setDoOutput(true);
        http.setUseCaches(false);
        http.setRequestProperty("Content-Type", "application/octet-stream");
        if (cookie != null) {
            http.setRequestProperty("Cookie", cookie);
        }
        // The body is sent with a fixed length of count bytes. count must be read here, before
        // reset() clears it.
        http.setFixedLengthStreamingMode(count);
        java.io.OutputStream out = http.getOutputStream();
        out.write(buf, 0, count);
        out.close();
        // The pending bytes are dropped before the status is checked, so a failed request is never
        // sent again by the next flush.
        reset();
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(http.getResponseMessage());
        }
        // Only the first answer's cookie is kept; a later Set-Cookie is not read.
        if (cookie == null) {
            cookie = http.getHeaderField("Set-Cookie");
        }
        java.io.InputStream answer = http.getInputStream();
        byte[] b = answer.readAllBytes();
        answer.close();
        // An empty answer is appended too, which adds nothing to read.
        in.append(b, b.length);
    }
}
