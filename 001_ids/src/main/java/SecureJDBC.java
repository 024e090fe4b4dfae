import ids.sql.IDSDriver;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

// This is an Applet that shows an encrypted JDBC session
// through IDS over SSL.

public class SecureJDBC extends Applet implements Runnable, ActionListener {

    // The URL is split into prefix, actual server-name and suffix.
    // The actual server-name is what the user can set.

  static String prefix = "jdbc:ids://";

    // etc. is the rest of the URL. The ssl=1 flag turns on IDS
    // ssl - over which jdbc can work.

  static String conn_etc = "/conn?dsn=IDSExamples&ssl=1";
  /**
   * The same queries as in IDSTest: three plain statements, then one stored procedure run as a
   * prepared statement.
   */
  static String[] query = {
    "<sql name=departments>",
    "select * from courses",
    "drop table course",
    "<sql name=my_courses>"
  };

  private TextArea    textWin;
  private Thread      theThread;
  private TextField   status = new TextField("Please wait...");
  private Panel       top = new Panel();
  private TextField   host = new TextField();
  private Label       prompt = new Label("Enter IDS Server address: ");
  private Button      runButton = new Button(" Run ");
  /**
   * Ensures the host field is filled with a suggestion only once.
   */
  private boolean     firstRun = true;

  public void init() {
    super.init();
    if (textWin == null) {
      Font f = new Font("Courier", Font.PLAIN, 12);
      textWin = new TextArea();
      textWin.setFont(f);
      top.setLayout(new BorderLayout());
      top.add("West", prompt);
      top.add("Center", host);
      top.add("East", runButton);
      setLayout(new BorderLayout());
      add("North", top);
      add("Center", textWin);
      add("South", status);
      runButton.addActionListener(this);
    }
  }

  /**
   * Each start clears the output. The first run finds the host field empty, so it only fills in a
   * suggested address.
   */
  public void start() {
    textWin.setText("");
    if (theThread == null) {
      theThread = new Thread(this);
      theThread.start();
    }
  }

  public void stop() {
    if (theThread != null && theThread.isAlive()) {
      theThread.stop();
    }
    theThread = null;
  }

  /**
   * Called both from the start() thread and from each Run click.
   */
  public void run() {
    Connection  connection = null;
    try {

      // Without a server address, only suggest one (on the first run).

      String      text = host.getText();
      // Without an address, nothing connects.
      if (text.length() == 0) {
        status.setText("Ready");
        if (firstRun) {
          host.setText(getHost());
          firstRun = false;
        }
        return;
      }

      // First create a jdbc:ids connection string with sufficient information
      // ie. IP, port, URL-etc.

      String      url = prefix + text + conn_etc;

      // We load the IDS driver.

      status.setText("Initializing IDS JDBC Driver...");

      // The driver is created directly and its connect is called, so DriverManager is not used.
      Driver d = new IDSDriver();
      Properties  props = new Properties();

      // Set the CipherSuite to RSA, which authenticates the server by its key
      // (the key class IDSServerPublicKey).

      props.put("CipherSuite_1", "RSA_WITH_3DES_EDE_CBC_SHA");
      status.setText("Connecting to IDS Server...");

      // We create a connection with the server.

      connection = d.connect(url, props);

      // For this transaction, I am just trying to show some examples.
      // Obviously there can be other statements as well, but that is boring.

      status.setText("Creating SQL statement object...");

      Statement   statement = connection.createStatement();
      status.setText("Executing SQL statements...");

      for(int i = 0; i < 3; i++) {
        try { 
            println();
            println(query[i]);
            printQuery(statement.executeQuery(query[i]));
        }
        catch(SQLException e) { println(e.toString()); }
      }

      statement.close();

      // We show a prepared stmt example, which is used for stored 
      // procedures.

      println();
      println(query[3]);

      PreparedStatement statement1 = connection.prepareStatement(query[3]);
      statement1.setShort(1, (short)300);
      printQuery(statement1.executeQuery());
      statement1.close();

      // Surprise! We are done! Close the connection!

      connection.close();
      status.setText("Done.");
    }

    catch(Throwable t) {
      // A failed connect or prepared statement ends the run. The connection is closed here if it
      // was opened.
      status.setText(t.toString());
      try { if (connection != null) connection.close(); }
      catch(SQLException e) {}
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == runButton) {
      // The queries run off the event thread, one Run after the other.
      new Thread(() -> {
        // Inside the lambda, this is the applet, so every Run thread takes the same lock and runs
        // wait their turn.
        synchronized (this) {
          textWin.setText("");
          run();
        }
      }).start();
    }
  }

    private static String line = "------------------------------";

    void printQuery(ResultSet resultSet) throws SQLException {

        // These methods shows how to manipulate the metadata of a 
    // ResultSet.

        ResultSetMetaData rsmd = resultSet.getMetaData();
        int cols = rsmd.getColumnCount();
        String str;
        for (int i = 1; i <= cols; i++) {
            str = rsmd.getColumnName(i);
            print(str + " ");
    }

    println();
    for (int i = 1; i <= cols; i++) {
        str = rsmd.getColumnName(i);

        // Underline each column name, as far as the dash line reaches.

        print(line.substring(0, Math.min(str.length(), line.length())) + " ");
    }

    // Here we iterate through the resultset and print it.

    println();
    while (resultSet.next()) {
        for (int i = 1; i <= cols; i++) {
        str = resultSet.getString(i);
        if (str == null) str = "<null>";
            print(str.trim() + " ");
        }
        println();
    }

        // There is not much we can do about closing the ResultSet
        // I mean, the parent Statement, closes it for us.
    }

  /**
   * Suggests the host the applet was loaded from. URL.getPort gives -1 when no port is given, so
   * server/ becomes server:80.
   */
  String getHost() {
    URL  cb = getCodeBase();
    int    port = cb.getPort();
    return cb.getHost() + ':' + (port > 0 ? port : 80);
  }

  public void print(String msg) { textWin.append(msg); }

  public void println(String msg) { textWin.append(msg + '\n'); }

  public void println() { textWin.append("\n"); }
}
