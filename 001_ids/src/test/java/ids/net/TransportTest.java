/*
 * Most tests connect through DriverManager with URL keys appended to url, run the parameter query
 * through query, and return the socket type the connection used, read by casting the connection to
 * ids.net.Socket. Proxies started by proxy are recorded in proxies and stopped after each test,
 * while the server is started and the driver loaded once for the class.
 * relaysTheInputThatTheOtherSocketHasBuffered instead works on two Socket objects over loopback
 * socket pairs, and honoursTheOptions checks the buffer size, charset and read timeout keys.
 */
package ids.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Server;

/**
 * The driver's transports against the stand-in: through real proxies (tinyproxy for CONNECT, dante for
 * SOCKS; started here from the configurations in proxy/ of the test data, see .ci/run), HTTP mode,
 * mts, the redirect, and the connection options.
 */
public class TransportTest {

    static Server server;
    /**
     * Kept as a string so it can be pasted into URLs, and passed to connect as the default target.
     */
    static String at;               // The stand-in's port
    /**
     * Extra URL keys that turn on SSL with one fixed cipher suite, appended after the other keys.
     */
    static final String SSL = "&ssl=1&CipherSuite_1=DH_anon_WITH_3DES_EDE_CBC_SHA";
    /**
     * Proxy processes started during the current test; stopProxies ends them after it.
     */
    List<Process> proxies = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.start();
        at = "" + server.getPort();
        // Loading the driver class lets DriverManager find it for jdbc:ids URLs, since a JDBC
        // driver registers itself when its class loads.
        Class.forName("ids.sql.IDSDriver");
    }

    @AfterClass
    public static void close() throws Exception {
        server.close();
    }

    @After
    public void stopProxies() throws Exception {
        for (Process p : proxies) {
            p.destroy();
            // Waiting for exit ensures the proxy has stopped and released its port before the next
            // test.
            p.waitFor();
        }
    }

    /**
     * Start a proxy with the kept configuration conf on a free port, and return the port once it listens.
     */
    int proxy(String conf, String... cmd) throws Exception {
        int port;
        // A free port is borrowed by binding port 0 on loopback and closing the socket, and its
        // number is handed to the proxy.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File f = File.createTempFile("proxy", ".conf");
        f.deleteOnExit();
        // The configuration is read from the class path under /proxy/, its @PORT@ and @SERVER@
        // markers replaced by the proxy's port and the server's port, and written to a temporary
        // file.
        Files.writeString(f.toPath(), new String(getClass().getResourceAsStream("/proxy/" + conf).readAllBytes(), "UTF-8")
                .replace("@PORT@", "" + port).replace("@SERVER@", "" + server.getPort()));
        List<String> c = new ArrayList<>(List.of(cmd));
        // The file path goes last, after the command's own arguments, which is why both wrappers
        // end with the configuration flag.
        c.add(f.getPath());
        // Output goes to DISCARD, so no pipe is left for the proxy to fill.
        proxies.add(new ProcessBuilder(c).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start());
        // Polls by connecting until the proxy listens: up to 101 tries, 50 ms apart, about five
        // seconds, after which the last connect error is thrown.
        for (int i = 0; ; i++) {
            try {
                new java.net.Socket("127.0.0.1", port).close();
                return port;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    int tinyproxy(String conf) throws Exception {
        return proxy(conf, "tinyproxy", "-d", "-c");
    }

    int dante(String conf) throws Exception {
        return proxy(conf, "danted", "-f");
    }

    /**
     * A parameter query on the connection: the name of department 200.
     */
    static String query(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("select name from departments where dept_id = ?")) {
            ps.setInt(1, 200);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    static String url(String at) {
        // The dsn already follows the ?, so every key string passed in starts with &.
        return "jdbc:ids://localhost:" + at + "/conn?dsn='IDSExamples'";
    }

    static int connect(String keys) throws SQLException {
        return connect(at, keys);
    }

    /**
     * Connect to localhost:at with the URL keys, run the query and give the socket type the connection used.
     */
    static int connect(String at, String keys) throws SQLException {
        // The cast works because the driver's connection class is a subclass of ids.net.Socket;
        // try-with-resources closes the connection even when the query's assertion fails.
        try (Connection c = DriverManager.getConnection(url(at) + keys)) {
            assertEquals("Physics", query(c));
            return ((Socket)c).getSocketType();
        }
    }

    /**
     * proxy_type=4 must give a CONNECT tunnel; the second proxy requires credentials, and a wrong
     * password has to surface the proxy's 401 status in the SQLException.
     */
    @Test
    public void tunnelsThroughHttpConnect() throws Exception {
        int p = tinyproxy("tinyproxy.conf");
        assertEquals(Socket.TUNNEL, connect("&proxy_host=127.0.0.1&proxy_port=" + p + "&proxy_type=4"));
        // SSL right after the tunnel, before the request
        assertEquals(Socket.TUNNEL, connect("&proxy_host=127.0.0.1&proxy_port=" + p + "&proxy_type=4" + SSL));
        int a = tinyproxy("tinyproxy-auth.conf");
        // proxy_host can carry the port after a colon instead of a separate proxy_port.
        assertEquals(Socket.TUNNEL, connect("&proxy_host=127.0.0.1:" + a + "&proxy_type=4&proxy_uid=ids&proxy_pwd=secret"));
        try {
            connect("&proxy_host=127.0.0.1:" + a + "&proxy_type=4&proxy_uid=ids&proxy_pwd=wrong");
            fail("wrong proxy password");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(" 401 "));
        }
    }

    @Test
    public void connectsThroughSocks5() throws Exception {
        // The default type 7 tries the tunnel first, which a SOCKS proxy refuses
        assertEquals(Socket.SOCKS_V5, connect("&proxy_host=127.0.0.1&proxy_port=" + dante("danted.conf")));
        int a = dante("danted-auth.conf");
        // proxy_type=2 with proxy_uid and proxy_pwd must still end as SOCKS_V5, and a wrong
        // password must give the driver's SOCKS v5 failure message.
        assertEquals(Socket.SOCKS_V5, connect("&proxy_host=127.0.0.1:" + a + "&proxy_type=2&proxy_uid=idsproxy&proxy_pwd=idsproxy"));
        try {
            connect("&proxy_host=127.0.0.1:" + a + "&proxy_type=2&proxy_uid=idsproxy&proxy_pwd=wrong");
            fail("wrong proxy password");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SOCKS v5 proxy authentication failed"));
        }
    }

    @Test
    public void connectsThroughSocks4() throws Exception {
        // dante refuses the 4a request (a host name for the proxy to resolve); the driver then sends the address
        assertEquals(Socket.SOCKS_V4, connect("&proxy_host=127.0.0.1:" + dante("danted.conf") + "&proxy_type=1"));
    }

    /**
     * The last check passes the proxy's port as the server's and no keys, so the driver talks to
     * the proxy as if it were the server.
     */
    @Test
    public void runsOverHttp() throws Exception {
        assertEquals(Socket.HTTP, connect("&http=1"));
        assertEquals(Socket.HTTP, connect("&http=1" + SSL));
        // A Via: header from a proxy on the way (tinyproxy passing / on to the stand-in) turns to HTTP mode
        assertEquals(Socket.HTTP, connect("" + tinyproxy("tinyproxy.conf"), ""));
    }

    @Test
    public void opensAConnectionPerStatement() throws Exception {
        // mts=1 gives each prepared statement its own network socket: statements also cast to
        // Socket, and the three sockets differ. Both queries run before either result is read, so
        // each socket must keep its own answer; 4 and 3 are the row counts of courses and
        // departments.
        try (Connection c = DriverManager.getConnection(url(at) + "&mts=1")) {
            assertEquals("Physics", query(c));
            try (PreparedStatement a = c.prepareStatement("select count(*) from courses");
                    PreparedStatement b = c.prepareStatement("select count(*) from departments")) {
                java.net.Socket s = ((Socket)a).getSocket();
                assertNotNull(s);
                assertNotEquals(s, ((Socket)b).getSocket());
                assertNotEquals(s, ((Socket)c).getSocket());
                ResultSet ra = a.executeQuery();
                ResultSet rb = b.executeQuery();
                assertTrue(ra.next() && rb.next());
                assertEquals(4, ra.getInt(1));
                assertEquals(3, rb.getInt(1));
            }
        }
    }

    @Test
    public void followsTheRedirect() throws Exception {
        // The path /x/idsc replaces /conn, with no keys, and the connection must still end as
        // DIRECT and answer the query.
        assertEquals(Socket.DIRECT, connect(at + "/x/idsc", ""));
    }

    @Test(timeout = 20000)
    public void relaysTheInputThatTheOtherSocketHasBuffered() throws Exception {
        // Two loopback pairs: a wraps sa, whose peer is pa, and b wraps sb, whose peer is pb, so
        // bytes written to pb reach b and bytes sent through a arrive at pa.
        try (ServerSocket ss = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
                java.net.Socket pa = new java.net.Socket(ss.getInetAddress(), ss.getLocalPort());
                java.net.Socket sa = ss.accept();
                java.net.Socket pb = new java.net.Socket(ss.getInetAddress(), ss.getLocalPort());
                java.net.Socket sb = ss.accept()) {
            Socket a = new Socket(64), b = new Socket(64);
            a.setSocket(sa);
            b.setSocket(sb);
            pb.getOutputStream().write("hello".getBytes());
            // fill(5) and one read leave ello only in b's buffer, not in the socket, so the relay
            // has to pass that buffered input on before the later !.
            b.fill(5);
            assertEquals('h', b.read());
            a.setRelay(b);
            // The relay runs on its own thread because it blocks reading b; the test's timeout and
            // pa's five-second read timeout turn a hang into a failure.
            new Thread(() -> { try { b.relay(); } catch (IOException e) {} }).start();
            pb.getOutputStream().write('!');
            pa.setSoTimeout(5000);
            assertEquals("ello!", new String(pa.getInputStream().readNBytes(5)));
        }
    }

    @Test(timeout = 20000)
    public void honoursTheOptions() throws Exception {
        // bufSize=1: a 1 KB statement buffer, which the parameter overflows; charSet gives way to the
        // server's Unicode mark
        String text = "\u03a9".repeat(1500);
        try (Connection c = DriverManager.getConnection(url(at) + "&bufSize=1&charSet=ISO8859_1");
                PreparedStatement ps = c.prepareStatement("select cast(? as varchar(2000)) from departments where dept_id = 100")) {
            // 1500 characters exceed the 1 KB buffer in any encoding, and Ω has no ISO 8859-1
            // byte, so only an unchanged round trip passes.
            ps.setString(1, text);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
        } finally {
            DriverManager.getConnection(url(at) + "&bufSize=4").close();
        }
        // rto: a server that never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The listening socket completes the TCP connect through its backlog but never sends
            // anything, so only the read timeout can end the wait; the five-second bound keeps a
            // much longer wait from passing.
            long t = System.currentTimeMillis();
            try {
                DriverManager.getConnection(url("" + silent.getLocalPort()) + "&rto=1");
                fail("no answer");
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("timed out"));
            }
            assertTrue(System.currentTimeMillis() - t < 5000);
        }
    }
}
