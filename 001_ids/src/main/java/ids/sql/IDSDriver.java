package ids.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class IDSDriver implements Driver {
	static {
		try {
			DriverManager.registerDriver(new IDSDriver());
		}
		catch (Throwable e) {
		}
	}

	public static void setCharacterEncoder(String def_enc) {
		// The new encoding is kept only when IDSSocket.jdk is positive; otherwise the call is
		// silently ignored.
		if (IDSSocket.jdk > 0)
			IDSSocket.def_enc = def_enc;
	}

	public static String getCharacterEncoder() {
		return IDSSocket.def_enc;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for another URL lets DriverManager go on to try its other drivers.
		if (!url.startsWith("jdbc:ids://"))
			return null;
		return new IDSConnection(url, info);
	}

	public boolean acceptsURL(String url) throws SQLException {
		return url.startsWith("jdbc:ids://");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
		throws SQLException
	{
		// High bits flag each missing property, low byte counts them
		int missing = 0;

		if (url.indexOf("dsn=") == -1 && info.getProperty("dsn") == null)
			missing += 0x101;
		if (url.indexOf("uid=") == -1 && info.getProperty("user") == null)
			missing += 0x201;
		if (url.indexOf("pwd=") == -1 && info.getProperty("password") == null)
			missing += 0x401;

		// Example: with dsn and password missing, missing is 0x101 + 0x401 = 0x502, so the array
		// has 2 slots, filled with dsn then password.
		DriverPropertyInfo[] dpi = new DriverPropertyInfo[missing & 0xff];

		int j = -1;
		if ((missing & 0x100) != 0) {
			dpi[++j] = new DriverPropertyInfo("dsn",null);
			dpi[j].description =  "Data Source Name or Database Name"; 
			dpi[j].required = true;
		}
		if ((missing & 0x200) != 0) {
			dpi[++j] = new DriverPropertyInfo("user",null);
			dpi[j].description = "User ID";
		}
		if ((missing & 0x400) != 0) {
			dpi[++j] = new DriverPropertyInfo("password",null);
			dpi[j].description = "Password";
		}
		return dpi;
	}

	public int getMajorVersion() { return 4; }
	public int getMinorVersion() { return 1; }
	public boolean jdbcCompliant() { return true; }

	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
