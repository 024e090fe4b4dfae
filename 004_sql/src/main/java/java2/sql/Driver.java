package java2.sql;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Driver that DriverManager asks, in turn, to open a connection for a URL.
 */
public
interface Driver
{
	/**
	 * Returns null when the URL is not for this driver.
	 */
	public Connection connect(String url, Properties info) throws SQLException;
	/**
	 * DriverManager never calls this; it passes a URL on to the next driver only when connect
	 * returns null.
	 */
	public boolean acceptsURL(String url) throws SQLException;
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException;
	public int getMajorVersion();
	public int getMinorVersion();
	public boolean jdbcCompliant();
};
