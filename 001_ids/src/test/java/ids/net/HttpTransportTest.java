/*
 * Tests the driver's Socket in HTTP mode and the StreamBuf encoder. The first test runs an
 * in-process JDK HttpServer whose handler records method, URI and cookie of each request, answers
 * with the body upper-cased and sets a cookie only when none was sent. It then checks that sends
 * wait for flushOutput, that each flush posts one request whose reply readLn returns, and that the
 * cookie from the first reply goes with the next request. The second test reads a Reader through
 * StreamBuf in pieces and checks each piece's bytes with hex.
 */
package ids.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class HttpTransportTest {

    @Test
    public void exchangesOverHttp() throws Exception {
        // A server that answers each request with its body upper-cased, and keeps count per session.
        List<String> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ids/", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + cookie);
            byte[] body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1").toUpperCase().getBytes("ISO-8859-1");
            if (cookie == null) {
                ex.getResponseHeaders().add("Set-Cookie", "s1");
            }
            // For HttpExchange a length of 0 means a chunked body of any length, so an empty reply
            // is sent as -1, no body.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Socket s = new Socket(64);
            s.setSocketType(Socket.HTTP);
            // newSocket returns the socket type it ended up with; the recorded requests show the
            // path /ids arriving as POST /ids/.
            assertEquals(Socket.HTTP, s.newSocket("localhost", server.getAddress().getPort(), "/ids"));
            s.flushOutput();                    // nothing pending: no request
            s.send("hello\n");
            s.flushOutput();
            assertEquals("HELLO", s.readLn());
            s.send("a");
            s.send("b\n");
            s.flushOutput();
            assertEquals("AB", s.readLn());
            assertEquals(List.of("POST /ids/ null", "POST /ids/ s1"), seen);
            try {
                // Both replies have been read and no request is pending, so a further read must
                // end with EOFException.
                s.read();
                assertTrue("read past the answers", false);
            } catch (EOFException e) {
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamBufEncodesReaderInPieces() throws Exception {
        StreamBuf b = new StreamBuf(new StringReader("x\u00e9yz"), "UTF8");
        // read(n) takes up to n characters and returns how many it took: x and é give three UTF-8
        // bytes, the next call gets only yz, and the end gives -1 with nothing buffered.
        assertEquals(2, b.read(2));
        assertEquals("78 C3 A9", hex(b));
        assertEquals(2, b.read(5));
        assertEquals("79 7A", hex(b));
        assertEquals(-1, b.read(5));
        assertEquals(0, b.size());
    }

    private static String hex(StreamBuf b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.size(); i++) {
            sb.append(String.format(i == 0 ? "%02X" : " %02X", b.data()[i]));
        }
        return sb.toString();
    }
}
