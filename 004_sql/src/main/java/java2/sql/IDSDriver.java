package java2.sql;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/** Implements the standard JDBC driver for IDS server.
 */

public class IDSDriver implements Driver {
    /**  Creates an instance this driver implementation and registering
     *  with the DriverManager.
     */

    static {
        // Registration happens once when the class loads. Any failure, including a Throwable, is
        // dropped, so loading the class does not fail.
        try {
            DriverManager.registerDriver(new IDSDriver());
        } catch (Throwable t) {
        }
    }


    /**  Used to explicitly specify the character encoder/decoder to be used
     *  when reading and writing non-unicode char data.  By default the
     *  default character encoder in JDK is used.
     */
    public static void setCharacterEncoder(String enc) {
        // The encoder name is changed only when IDSSocket.jdk is positive. Otherwise the call is
        // ignored and the previous value stays.
        if (IDSSocket.jdk > 0) IDSSocket.def_enc = enc;
    }


    /**  Returns the character encoder/decoder currently used, which defaults
     *  to the default character encoder/decoder in JDK.
     */
    public static String getCharacterEncoder() {
        return IDSSocket.def_enc;
    }


    public IDSDriver() {
    }


    /**  Tries to create a connection.  If the URL does not match the
     *  required format, it returns null.  This is especially useful
     *  when used in concurrently with other drivers.
     *
     *  @param  url  The URL to the data source to connect.  It must
     *          start with "jdbc:ids://".
     *
     *  @param  info  The properties of the connection to be established.
     *          Because certain properties can be specified in the connect
     *          URL, this parameter may or may not contain any properties,
     *          depending on the URL string.
     *
     *  @return  Connection A JDBC connection.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null rather than throwing lets DriverManager try other drivers. A null url
        // throws NullPointerException here.
        if (!url.startsWith("jdbc:ids://"))
            return null; // Not a URL for this driver

        return new IDSConnection(url, info);
    }


    public boolean acceptsURL(String url) throws SQLException {
        // Uses the same prefix test as connect, so the two must stay identical.
        return url.startsWith("jdbc:ids://");
    }


    /**  Returns the connecting properties that are specified neither in
     *  the connection URL nor in the given properties.
     *
     *  @param  url  The URL to the data source to connect.
     *
     *  @param  info  The properties of the connection to be established.
     *          Because certain properties can be specified in the connect
     *          URL, this parameter may or may not contain any properties,
     *          depending on the URL string.
     *
     *  @return  DriverPropertyInfo[] The missing properties.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        int n = 0;

        // Low byte counts the missing properties, the upper bits flag which ones
        if (url.indexOf("dsn=") == -1 && info.getProperty("dsn") == null)
            n += 0x101;	// Required
        if (url.indexOf("uid=") == -1 && info.getProperty("user") == null)
            n += 0x201;	// Not required
        if (url.indexOf("pwd=") == -1 && info.getProperty("password") == null)
            n += 0x401;	// Not required

        // The low byte of n is the number of missing properties, so the array is sized exactly.
        // Example: dsn and password both missing gives 0x101 + 0x401 = 0x502, which is 2 entries.
        DriverPropertyInfo[] pi = new DriverPropertyInfo[n & 0xff];
        // Starts at -1 so that each pre-increment fills the next free slot, in the fixed order
        // dsn, user, password.
        int i = -1;

        if ((n & 0x100) != 0) {
            // dsn is the only property marked required. user and password keep the default value
            // of required.
            pi[++i] = new DriverPropertyInfo("dsn", null);
            pi[i].description = "Data Source Name or Database Name";
            pi[i].required = true;
        }

        if ((n & 0x200) != 0) {
            pi[++i] = new DriverPropertyInfo("user", null);
            pi[i].description = "User ID";
        }

        if ((n & 0x400) != 0) {
            pi[++i] = new DriverPropertyInfo("password", null);
            pi[i].description = "Password";
        }

        return pi;
    }


    public int getMajorVersion() {
        return 4;
    }


    public int getMinorVersion() {
        return 1;
    }


    public boolean jdbcCompliant() {
        return true;
    }
}
