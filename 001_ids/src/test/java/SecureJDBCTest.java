import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.Browser;
import stub.Server;

// Needs a display (CI runs the tests under xvfb-run).
public class SecureJDBCTest {

    static Server server;
    static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server(0);
        server.start();
        address = "localhost:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    // Opens the applet with the code base at host:port, waits for it to suggest that address, and presses Run.
    static Applet openAndRun(String at) throws Exception {
        Applet applet = Browser.open("SecureJDBC", new URL("http://" + at + "/"));
        Container top = (Container) applet.getComponent(0);
        Button run = (Button) top.getComponent(2);
        // Run is pressed only after field 1 holds the suggested address, so the run goes to that
        // address and not to an empty field.
        await((TextComponent) top.getComponent(1), at);
        // This calls the first listener on the event thread, as a click would.
        EventQueue.invokeLater(() -> run.getActionListeners()[0].actionPerformed(
            new ActionEvent(run, ActionEvent.ACTION_PERFORMED, run.getLabel())));
        return applet;
    }

    @Test
    public void appletRunsOverSSLInTheBrowser() throws Exception {
        // Started with an empty address field, the applet suggests the code base's host:port; Run
        // then prints what IDSTest prints, over RSA_WITH_3DES_EDE_CBC_SHA.
        Applet applet = openAndRun(address);
        // Component 2 is the status line and component 1 the output area.
        await((TextComponent) applet.getComponent(2), "Done.");
        assertEquals(idsTest("jdbc:ids://" + address + "/conn?dsn=IDSExamples"),
            ((TextComponent) applet.getComponent(1)).getText());
    }

    @Test
    public void runLeavesTheEventThreadFree() throws Exception {
        // While the server has not answered yet, the window goes on handling events and shows the status.
        try (ServerSocket silent = new ServerSocket(0)) {
            String at = "localhost:" + silent.getLocalPort();
            Applet applet = openAndRun(at);
            try (Socket s = silent.accept()) {
                CountDownLatch free = new CountDownLatch(1);
                // If Run blocked the event thread, this task could not run within the 10 seconds.
                EventQueue.invokeLater(free::countDown);
                assertTrue(free.await(10, TimeUnit.SECONDS));
                assertEquals("Connecting to IDS Server...", ((TextComponent) applet.getComponent(2)).getText());
            }
        }
    }

    @Test
    public void tripleDESWithResumedStatementSocket() throws Exception {
        // A second suite; with mts=1 the statement opens its own socket, which resumes the session.
        Class.forName("ids.sql.IDSDriver");
        Properties props = new Properties();
        props.put("CipherSuite_1", "DH_anon_WITH_3DES_EDE_CBC_SHA");
        Connection connection = DriverManager.getConnection(
            "jdbc:ids://" + address + "/conn?dsn=IDSExamples&ssl=1&mts=1", props);
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery("select * from courses");
        // With mts=1 the statement is itself an ids.net.Socket.
        assertTrue(((ids.net.Socket) statement).onSSL());
        assertTrue(rs.next());
        assertEquals("Algebra", rs.getString(3));
        connection.close();
    }

    static void await(TextComponent field, String text) throws InterruptedException {
        // This polls up to 300 times at 100 ms, about 30 seconds. The final assert then reports
        // the last text seen.
        for (int i = 0; i < 300 && !field.getText().equals(text); i++) {
            Thread.sleep(100);
        }
        assertEquals(text, field.getText());
    }

    static String idsTest(String url) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(b, true, "UTF-8"));
        try {
            IDSTest.main(new String[] {url});
        } finally {
            System.setOut(out);
        }
        return b.toString("UTF-8");
    }
}
