package j102.sql;

import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The start of the j102 driver: connect opens an IDSConnection. encoder and jdk are read by
 * IDSSocket, as 001_ids keeps def_enc and jdk in its IDSSocket.
 */
public class IDSDriver
{
	protected static int jdk;
	protected static String encoder;

	static {
		String tmp = System.getProperty("java.version");
		// "1.0.2" gives 0, "1.1.8" gives 1, anything else, such as "1.8.0" or "17", gives 2.
		jdk = tmp.startsWith("1.0") ? 0 : (tmp.startsWith("1.1") ? 1 : 2);
		// Encoders exist from JDK 1.1 on. A platform default ending in 8859_1, or ASCII, leaves
		// encoder null, so strings go as their low bytes.
		if (jdk > 0) {
			// A writer over System.out reports the platform's default encoding.
			tmp = new OutputStreamWriter(System.out).getEncoding();
			if (!tmp.endsWith("8859_1") && !tmp.equals("ASCII")) encoder = tmp;
		}
	}

	public IDSConnection connect(String url, Properties info)
	throws SQLException
	{
		// A URL for another driver gives null rather than an exception.
		if (!url.startsWith("jdbc:ids://")) return null;
		return new IDSConnection(url, info);
	}
}
