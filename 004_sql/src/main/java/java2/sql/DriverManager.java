package java2.sql;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps the registered drivers and opens a connection through the first that accepts the URL.
 */
public
class DriverManager
{
	/**
	 * Drivers are kept in registration order; registering one twice makes it asked twice.
	 */
	private static Vector drivers = new Vector();

	public static synchronized void registerDriver(Driver driver) throws SQLException {
		drivers.addElement(driver);
	}

	public static synchronized Connection getConnection(String url) throws SQLException {
		for ( int i = 0; i < drivers.size(); i++ ) {
			// A driver that throws ends the search with its exception; each driver gets a new
			// empty Properties.
			Connection c = ((Driver )drivers.elementAt(i)).connect(url, new Properties());
			if ( c != null ) return c;
		}
		// Also thrown when no driver is registered at all.
		throw new SQLException("No suitable driver");
	}
}
