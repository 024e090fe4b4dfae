/*
 * An applet that finds or creates a java.security properties file and lets the user set two
 * session-file entries in it: a default one keyed by prop, and a per-user one keyed by prop, a dot
 * and the user name. start launches run on its own thread. run loads the file, or the built-in
 * template when the file is absent, into the lines vector, records which line holds each entry and
 * fills the fields. action handles Browse, which picks a path and reserves a line if needed, and
 * OK, which rewrites the whole file with those two lines replaced.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public class ClientInstaller extends Applet implements Runnable {

  private Thread                theThread;
  private Panel                 mainPanel = new Panel();
  private Panel                 buttonPanel = new Panel();
  private TextField             defSess = new TextField();
  private TextField             usrSess = new TextField();
  private TextField             secFile = new TextField();
  private Button                defBrws = new Button(" Browse... ");
  private Button                usrBrws = new Button(" Browse... ");
  private Button                okButton = new Button(" OK ");
  private TextField             status;
  private String                prop = "ids.ssl.staticSession";
  /**
   * Every line of the file, trimmed and in order; defIndex and usrIndex point into it, with -1
   * meaning the entry has no line yet.
   */
  private Vector                lines = new Vector(60, 10);
  private int                   defIndex = -1;
  private int                   usrIndex = -1;
  private String                sFile;
  private String                uProp;
  private String                defFile;
  private String                usrFile;
  /**
   * Set by Browse, or by isModified when a field differs from the loaded or last written value;
   * cleared only after a successful write.
   */
  private boolean               modified;
  /**
   * Recomputed by isModified: true when either session field has text.
   */
  private boolean               selected;
  /**
   * Non-null only while a file dialog is open; action swallows every event during that time.
   */
  private FileDialog            modalDlg;

  public void stop() {
    // Clearing theThread lets a later start launch a fresh load.
    if (theThread != null && theThread.isAlive()) theThread.stop();
    theThread = null;
  }

  /**
   * Only on backslash systems: b true turns "C:\a\b" into "C:/a/b" for storing in the file, and
   * false turns it back for display.
   */
  private String flip(String path, boolean b) {
    if (File.separatorChar == '\\') {
      if (b) return path.replace('\\', '/');
      else   return path.replace('/', '\\');
    }
    return path;
  }

  public void start() {
    if (theThread == null) {
      theThread = new Thread(this);
      theThread.start();
    }
  }

  public boolean action(Event event, Object what) {
    if (modalDlg == null) {
      if (event.target == okButton) {
        if (isModified()) {
          try {
            // A failure to get the privilege is ignored; the write below then fails and its
            // message is shown.
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
          }
          catch(Throwable t) {}
          DataOutputStream out;
          // A file typed in without Browse gets its line as Browse gives it one.
          if(defIndex == -1 && defSess.getText().length() > 0) {
            defIndex = lines.size();
            lines.addElement(new String());
          }
          if(usrIndex == -1 && usrSess.getText().length() > 0) {
            usrIndex = lines.size();
            lines.addElement(new String());
          }
          // Taken after the reservations above, so the appended placeholder lines are written too.
          int max = lines.size();
          String ln;
          String newline = System.getProperty("line.separator");
          defFile = defSess.getText();
          usrFile = usrSess.getText();
          try {
            // The file is truncated and every line rewritten, with defIndex and usrIndex replaced:
            // on Windows, a default path C:\s\d.ses becomes prop=C:/s/d.ses.
            out = new DataOutputStream(
              new FileOutputStream(sFile));
            for(int i = 0; i < max; i++) {
              ln = (String)lines.elementAt(i);
              if(i == defIndex)
                ln = prop + '=' + flip(defFile, true);
              if(i == usrIndex)
                ln = uProp + '=' + flip(usrFile, true);
              // writeBytes keeps only the low byte of each char.
              out.writeBytes(ln);
              out.writeBytes(newline);
            }
            out.close();
            prompt("Client installation was successful.");
            modified = false;
            return true;
          }
          catch(Throwable t) {
            // modified stays true here, so OK can be pressed again.
            prompt(t.toString());
          }
        }
        else if (!selected) 
          prompt("No static session file is selected. Cannot complete installation.");
        else prompt("Ready");
      }
      else if(event.target == defBrws || event.target == usrBrws) {
        Frame       frm = new Frame();
        modalDlg = new FileDialog(frm, "", FileDialog.LOAD);
        boolean     def = (event.target == defBrws);
        TextField   ses = (def ? defSess : usrSess);
        String      name = ses.getText();
        // With an empty field, the default Browse opens in the security file's folder, and the
        // user Browse opens in the default session file's folder.
        if(name.length() == 0)
          name = (def ? sFile : defSess.getText());
        File f = new File(name);
        modalDlg.setDirectory(f.getParent());
        modalDlg.show();
        String      sep = File.separator;
        String      path = modalDlg.getDirectory();
        name = modalDlg.getFile();
        // A null directory or file name means the dialog was cancelled, and nothing changes.
        if(path != null && name != null) {
          // A separator is added only when the directory lacks a trailing one: "/x/" plus "a.ses"
          // gives "/x/a.ses", and "/x" plus "a.ses" gives the same.
          if(path.charAt(path.length()-1) == sep.charAt(0))
              path = path + name;
          else
              path = path + sep + name;
          // Reserves a blank line at the end; OK later fills it with the entry.
          if(def && defIndex == -1) {
            defIndex = lines.size();
            lines.addElement(new String());
          }
          else if(!def && usrIndex == -1) {
            usrIndex = lines.size();
            lines.addElement(new String());
          }
          ses.setText(path);
          modified = true;
        }
        modalDlg.dispose();
        modalDlg = null;
        frm.dispose();
        prompt("Ready");
      }
      else return super.action(event, what);
    }
    return true;
  }

  public void run() {
    try {
      try {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }
      catch(Throwable t) {}
      prompt("Reading Java system properties...");
      String sep = File.separator;
      String path = System.getProperty("java.home");
      String name = System.getProperty("user.name");
      // With java.home, the file goes in java.home/lib/security; without it, directly in
      // user.home.
      boolean javaHome = path != null && path.length() != 0;
      if(!javaHome)
        path = System.getProperty("user.home");
      // Dropping a trailing separator keeps the later joins from doubling it.
      if(path.charAt(path.length()-1) == sep.charAt(0))
        path = path.substring(0, path.length() - 1);
      if(javaHome)
        path = path + sep + "lib" + sep + "security";
      // The per-user entry needs java.home and a user name not starting with '?'; otherwise its
      // field and Browse are disabled and uProp stays null.
      if(!javaHome || name == null || name.charAt(0) == '?') {
        usrSess.setEditable(false);
        usrBrws.disable();
      }
      else {
        // User "ann" gives uProp "ids.ssl.staticSession.ann".
        uProp = prop + '.' + name;
      }
      File dir = new File(path);
      if(!dir.exists() || !dir.isDirectory()) {
        prompt("Creating directory: " + path);
        dir.mkdirs();
      }
      sFile = path + sep + "java.security";
      secFile.setText(sFile);
      File file = new File(sFile);
      int i = 0;
      String s;
      // Clearing the vector and both indexes makes a repeated load start fresh.
      lines.removeAllElements();
      usrIndex = defIndex = -1;
      if(!file.exists()) {
        // The template ends with a null sentinel; its lines hold neither entry, so both indexes
        // stay -1 and OK appends them.
        while (template[i] != null) {
          lines.addElement(template[i++]);
        }
      }
      else {
        RandomAccessFile reader =
          new RandomAccessFile(file, "r");
        try {
          while ((s = reader.readLine()) != null) {
            String ln = s.trim();
            lines.addElement(ln);
            // The tests use startsWith and overwrite the index, so the last matching line wins.
            if(uProp != null && ln.startsWith(uProp))
              usrIndex = i;
            // This excludes lines for per-user entries, which also begin with prop.
            if(ln.startsWith(prop) && !ln.startsWith(prop + '.'))
              defIndex = i;
            i++;
          }
        }
        catch(EOFException e) {}
        reader.close();
      }
      String ln;
      if(defIndex != -1) {
        ln = (String)lines.elementAt(defIndex);
        // The value is the text after the first '='; with no '=', indexOf returns -1 and the whole
        // line is taken.
        ln = ln.substring(ln.indexOf('=') + 1).trim();
        defSess.setText(defFile = flip(ln, false));
      }
      if(usrIndex != -1) {
        ln = (String)lines.elementAt(usrIndex);
        ln = ln.substring(ln.indexOf('=') + 1).trim();
        usrSess.setText(usrFile = flip(ln, false));
      }
      prompt("Ready");
      return;
    }
    catch(SecurityException e) {
      prompt("System access denied. Cannot complete installation.");
    }
    catch(Throwable t) {
      prompt(t.toString());
    }
    // Reached only through an exception, since success returns above; OK stays disabled so a
    // partly loaded vector is never written.
    okButton.disable();
  }

  public void init() {
    super.init();

    // status is created only here, so the layout is built once even if init is called again.
    if(status == null) {
      status = new TextField("Please wait...");
      status.setEditable(false);
      secFile.setEditable(false);
      // Both panels use eight rows so the buttons line up with the fields: the Browse buttons sit
      // beside the two session fields and OK beside the status field.
      mainPanel.setLayout(new GridLayout(8, 1));
      mainPanel.add(new Label("Security File:"));
      mainPanel.add(secFile);
      mainPanel.add(new Label("Default Static Session File:"));
      mainPanel.add(defSess);
      mainPanel.add(new Label("User Static Session File:"));
      mainPanel.add(usrSess);
      mainPanel.add(new Label("Status:"));
      mainPanel.add(status);
      buttonPanel.setLayout(new GridLayout(8, 1));
      buttonPanel.add(new Label());
      buttonPanel.add(new Label());
      buttonPanel.add(new Label());
      buttonPanel.add(defBrws);
      buttonPanel.add(new Label());
      buttonPanel.add(usrBrws);
      buttonPanel.add(new Label());
      buttonPanel.add(okButton);
      setLayout(new BorderLayout());
      add("Center", mainPanel);
      add("East", buttonPanel);
    }
  }

  /**
   * Returns false when both fields are empty. Otherwise each non-empty field is compared with the
   * value loaded or last written. Once true, the result stays true until a write succeeds.
   */
  private boolean isModified() {
    String def = defSess.getText();
    String usr = usrSess.getText();
    boolean d = def != null && def.length() > 0;
    boolean u = usr != null && usr.length() > 0;
    selected = d || u;
    if(!selected) return false;

    if(!modified) {
      if(d && !def.equals(defFile)) modified = true;
      if(u && !usr.equals(usrFile)) modified = true;
    }
    return modified;
  }

  /**
   * Called from both the loader thread and the event handler.
   */
  public void prompt(String msg) {
    status.setText(msg);
  }

  // Default contents for java.security, used only when that file
  // does not exist yet.

  static String[] template = {
    "#",
    "# This is the \"master security properties file\".",
    "#",
    "# In this file, various security properties are set for use by",
    "# java.security classes. This is where users can statically register ",
    "# Cryptography Package Providers (\"providers\" for short). The term ",
    "# \"provider\" refers to a package or set of packages that supply a ",
    "# concrete implementation of a subset of the cryptography aspects of ",
    "# the Java Security API. A provider may, for example, implement one or ",
    "# more digital signature algorithms or message digest algorithms.",
    "#",
    "# Each provider must implement a subclass of the Provider class.",
    "# To register a provider in this master security properties file, ",
    "# specify the Provider subclass name and priority in the format",
    "#",
    "#    security.provider.<n>=<className> ",
    "#",
    "# This declares a provider, and specifies its preference ",
    "# order n. The preference order is the order in which providers are ",
    "# searched for requested algorithms (when no specific provider is ",
    "# requested). The order is 1-based; 1 is the most preferred, followed ",
    "# by 2, and so on.",
    "#",
    "# <className> must specify the subclass of the Provider class whose ",
    "# constructor sets the values of various properties that are required",
    "# for the Java Security API to look up the algorithms or other ",
    "# facilities implemented by the provider.",
    "# ",
    "# There must be at least one provider specification in java.security. ",
    "# There is a default provider that comes standard with the JDK. It",
    "# is called the \"SUN\" provider, and its Provider subclass",
    "# named Sun appears in the sun.security.provider package. Thus, the",
    "# \"SUN\" provider is registered via the following:",
    "#",
    "#    security.provider.1=sun.security.provider.Sun ",
    "#",
    "# (The number 1 is used for the default provider.) ",
    "#",
    "# Note: Statically registered Provider subclasses are instantiated ",
    "# when the system is initialized. Providers can be dynamically ",
    "# registered instead by calls to either the addProvider or ",
    "# insertProviderAt method in the Security class.",
    "",
    "#",
    "# List of providers and their preference orders (see above):",
    "#",
    "security.provider.1=sun.security.provider.Sun",
    "",
    "#",
    "# Class to instantiate as the system scope:",
    "#",
    "system.scope=sun.security.provider.IdentityDatabase",
    "",
    "#",
    "# Custom security properties:",
    "#",
    null
  };
}
