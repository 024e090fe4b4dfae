import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stub.Browser;

// Needs a display (CI runs the tests under xvfb-run).
public class ClientInstallerTest {

    /**
     * The shared property name; the user's own line uses this name plus "." plus user.name.
     */
    static final String PROP = "ids.ssl.staticSession";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    // Starts the applet with java.home at the temporary folder and waits until it has read
    // lib/security/java.security there.
    Applet open() throws Exception {
        // The toolkit's fonts are loaded from the real java.home first.
        Toolkit.getDefaultToolkit().getFontMetrics(new Font(Font.DIALOG, Font.PLAIN, 12));
        String javaHome = System.getProperty("java.home");
        // java.home points at the temporary folder only while the applet starts, so it reads the
        // security file from there; the finally restores it even if the wait fails.
        System.setProperty("java.home", home.getRoot().getPath());
        try {
            Applet applet = Browser.open("ClientInstaller", new URL("http://localhost/"));
            // Field 7 reads "Ready" only after the security file has been read, so restoring
            // java.home afterwards does not change what the applet loaded.
            SecureJDBCTest.await(field(applet, 7), "Ready");
            return applet;
        } finally {
            System.setProperty("java.home", javaHome);
        }
    }

    // The fields: 1 the security file, 3 the default and 5 the user's static session file, 7 the status.
    static TextComponent field(Applet applet, int i) {
        return (TextComponent) ((Container) applet.getComponent(0)).getComponent(i);
    }

    static void pressOK(Applet applet) {
        // The OK button is component 7 of the second panel. The event is posted to the event
        // thread so the handler runs as on a real click, and the test thread does not block on it.
        Button ok = (Button) ((Container) applet.getComponent(1)).getComponent(7);
        EventQueue.invokeLater(() -> ok.dispatchEvent(
            new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel())));
    }

    @Test
    public void okWritesBothStaticSessionFiles() throws Exception {
        // The fields show the files the security file names; changed (as Browse changes them), OK
        // writes them back in their lines.
        File security = new File(home.getRoot(), "lib/security/java.security");
        security.getParentFile().mkdirs();
        String user = PROP + "." + System.getProperty("user.name");
        Files.write(security.toPath(), Arrays.asList("security.provider.1=SUN", PROP + "=/old/all.sts",
            user + "=/old/user.sts"));
        Applet applet = open();
        assertEquals("/old/all.sts", field(applet, 3).getText());
        field(applet, 3).setText("/new/all.sts");
        field(applet, 5).setText("/new/user.sts");
        pressOK(applet);
        SecureJDBCTest.await(field(applet, 7), "Client installation was successful.");
        List<String> lines = Arrays.asList("security.provider.1=SUN", PROP + "=/new/all.sts",
            user + "=/new/user.sts");
        // Existing lines keep their order and only their values change; no line is added or
        // dropped.
        assertEquals(lines, Files.readAllLines(security.toPath()));
    }

    @Test
    public void okWritesAFileTypedInWithoutBrowse() throws Exception {
        // The security file has no line for the static session yet; OK adds it for the file typed in.
        File security = new File(home.getRoot(), "lib/security/java.security");
        security.getParentFile().mkdirs();
        Files.write(security.toPath(), Arrays.asList("security.provider.1=SUN"));
        Applet applet = open();
        field(applet, 3).setText("/new/all.sts");
        pressOK(applet);
        SecureJDBCTest.await(field(applet, 7), "Client installation was successful.");
        // The missing line is appended after the lines already in the file.
        assertEquals(Arrays.asList("security.provider.1=SUN", PROP + "=/new/all.sts"),
            Files.readAllLines(security.toPath()));
    }

    @Test
    public void okWithoutAStaticSessionFileWritesNothing() throws Exception {
        // No security file yet: the applet starts from its template, and both fields are empty.
        Applet applet = open();
        File security = new File(home.getRoot(), "lib/security/java.security");
        // With no security file yet, field 1 still shows where the file would be, under the
        // temporary java.home.
        assertEquals(security.getPath(), field(applet, 1).getText());
        pressOK(applet);
        SecureJDBCTest.await(field(applet, 7), "No static session file is selected. Cannot complete installation.");
        // Pressing OK with neither field set must not create the security file.
        assertFalse(security.exists());
    }
}
