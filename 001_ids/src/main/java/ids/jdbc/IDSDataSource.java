package ids.jdbc;

import ids.sql.IDSConnection;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * <B>IDSDataSource</B> is a base class which implements
 * a basic javax.sql.DataSource object. The information passed to
 * a JDBC driver implementation is normally done through the use of
 * a JDBC URL. JNDI definitions are issued through a URL but provide
 * support to extract JDBC properties by using an actual name.
 */

public class IDSDataSource
	implements javax.sql.DataSource, Referenceable, Serializable,
		   ObjectFactory
{
  /**
   * Holds every setting as a string except logWriter, which holds the PrintWriter itself.
   */
  private Properties prop = new Properties();

  /**
   * Returns null for an unset key.
   */
  protected String getProp(String key) {return (String)prop.get(key);}

  /**
   * An unset key reads as 0; a non-numeric value throws NumberFormatException.
   */
  protected int    getIntProp(String key) {
	return Integer.parseInt(prop.getProperty(key, "0"));
  }

  /**
   * A null value clears the setting.
   */
  protected void   setProp(String key, Object value) {if (value == null) prop.remove(key); else prop.put(key, value);}

  /**
   * Overrides go into a new Properties that uses prop as its defaults. The data source's own
   * settings never change, and the other keys stay visible through getProperty. The second check
   * reuses the copy when user already made one. With no url, this fails before any connection is
   * attempted.
   */
  protected Connection connect(String uid, String pwd) throws SQLException {
	Properties info = prop;
	if (uid != null) { // user overrides
		info = new Properties(info);
		info.put("user", uid);
	}
	if (pwd != null) { // password overrides
		if (info == prop) info = new Properties(info);
		info.put("password", pwd);
	}
	String url = getURL();
	if (url == null) throw new SQLException("URL not found");
	return new IDSConnection(url, info);
  }

  /**
   * The two-argument form is called virtually, so a subclass that overrides it, such as the
   * pooling one, handles this too.
   */
  public Connection getConnection() throws SQLException {
	return getConnection(null, null);
  }

  public Connection getConnection(String uid, String pwd) throws SQLException {
	return connect(uid, pwd);
  }

  public PrintWriter getLogWriter() throws SQLException {
	return (PrintWriter)prop.get(logWriter);
  }

  public void setLogWriter(PrintWriter i) throws SQLException {
	setProp(logWriter, i);
  }

  /**
   * Stored as a decimal string like the other numeric settings; getLoginTimeout reads it back as 0
   * when unset.
   */
  public void setLoginTimeout(int i) throws SQLException {
	setProp(loginTimeout, Integer.toString(i));
  }

  public int getLoginTimeout() throws SQLException {
	return getIntProp(loginTimeout);
  }

  /**
   * The class name serves as both the object's class and its factory, so getObjectInstance can
   * rebuild the object. Only names in allNames that have a value are stored, password and
   * proxy_pwd included. logWriter, which is no text, is not in the list and is not carried.
   */
  public Reference getReference() throws NamingException {
	String className = getClass().getName();
	Reference ref = new Reference(className, className, null);
	String name;
	for (int i = 0; (name = allNames[i++]) != null; ) {
		String value = getProp(name);
		if (value != null) ref.add(new StringRefAddr(name, value));
	}
	return ref;
  }

  /**
   * Builds the class named in the reference through its no-argument constructor and copies each
   * listed address back through setProp. A fresh pooling instance has handed out nothing, so its
   * setProp check passes. Values from the reference replace those set by the constructor, such as
   * the dataSourceName given by IDSXADataSource. Returns null for anything that is not a Reference
   * or does not yield an IDSDataSource.
   */
  public Object getObjectInstance(Object obj, Name n, Context c, Hashtable h)
	throws Exception
  {
	if (obj instanceof Reference) {
		Reference ref = (Reference)obj;
		Object instance = Class.forName(ref.getClassName()).newInstance();
		if (instance instanceof IDSDataSource) {
			IDSDataSource source = (IDSDataSource)instance;
			String name;
			for (int i = 0; (name = allNames[i++]) != null; ) {
				RefAddr tmp = ref.get(name);
				if (tmp != null) source.setProp(name, tmp.getContent());
			}
			return source;
		}
	}
	return null;
  }

  private final static String description	= "description";
  private final static String dataSourceName	= "dataSourceName";
  private final static String   url		= "url";
  private final static String   dsn		= "dsn";
  private final static String   user		= "user";
  private final static String   password	= "password";
  private final static String   dbms		= "dbms";
  private final static String   share		= "share";
  private final static String   rsc		= "rsc";
  private final static String   mts		= "mts"; // MTS for local MS Windows
  private final static String   ssl		= "ssl"; // SSL Certificate
  private final static String   http		= "http"; // for HTTP tunneling
  private final static String   bufSize		= "bufSize";
  private final static String   charSet		= "charSet";
  private final static String   proxy_host	= "proxy_host";
  private final static String   proxy_port	= "proxy_port";
  private final static String   proxy_uid	= "proxy_uid";
  private final static String   proxy_pwd	= "proxy_pwd";
  private final static String   proxy_type	= "proxy_type";
  private final static String   keyClass		= "keyClass";
  private final static String   cipherSuite_1	= "CipherSuite_1";
  private final static String   cipherSuite_2	= "CipherSuite_2";
  private final static String   cipherSuite_3	= "CipherSuite_3";
  private final static String   cipherSuite_4	= "CipherSuite_4";
  private final static String   cipherSuite_5	= "CipherSuite_5";
  private final static String   cipherSuite_6	= "CipherSuite_6";
  private final static String   cipherSuite_7	= "CipherSuite_7";
  private final static String   cipherSuite_8	= "CipherSuite_8";
  private final static String   loginTimeout	= "loginTimeout";
  private final static String   logWriter		= "logWriter";

  /**
   * The trailing null must stay last, because both loops over this array stop only when they reach
   * it.
   */
  private static String[] allNames = {
		description, dataSourceName, url, dsn, user, password, dbms,
		share, rsc, mts, ssl, http, bufSize, charSet, proxy_host,
		proxy_port, proxy_uid, proxy_pwd, proxy_type, keyClass,
		cipherSuite_1, cipherSuite_2, cipherSuite_3, cipherSuite_4,
		cipherSuite_5, cipherSuite_6, cipherSuite_7, cipherSuite_8,
		loginTimeout, null
  };

  public String getDescription() {return getProp(description);}
  public String getDataSourceName() {return getProp(dataSourceName);}
  public String getURL() {return getProp(url);}
  public String getDSN() {return getProp(dsn);}
  public String getUser() {return getProp(user);}
/**
 * The password getters are protected, unlike the other getters.
 */
protected String getPassword() {return getProp(password);}
  public String getDBMS() {return getProp(dbms);}
  public String getShare() {return getProp(share);}
  public String getRSC() {return getProp(rsc);}
  public String getMTS() {return getProp(mts);}
  public String getSSL() {return getProp(ssl);}
  public String getHTTP() {return getProp(http);}
  /**
   * bufSize and proxy_port read as 0 when unset.
   */
  public int getBufSize() {return getIntProp(bufSize);}
  public String getCharSet() {return getProp(charSet);}
  public String getProxyHost() {return getProp(proxy_host);}
  public int getProxyPort() {return getIntProp(proxy_port);}
  public String getProxyUID() {return getProp(proxy_uid);}
protected String getProxyPWD() {return getProp(proxy_pwd);}
  public String getProxyType() {return getProp(proxy_type);}
  public String getKeyClass() {return getProp(keyClass);}
  public String getCipherSuite_1() {return getProp(cipherSuite_1);}
  public String getCipherSuite_2() {return getProp(cipherSuite_2);}
  public String getCipherSuite_3() {return getProp(cipherSuite_3);}
  public String getCipherSuite_4() {return getProp(cipherSuite_4);}
  public String getCipherSuite_5() {return getProp(cipherSuite_5);}
  public String getCipherSuite_6() {return getProp(cipherSuite_6);}
  public String getCipherSuite_7() {return getProp(cipherSuite_7);}
  public String getCipherSuite_8() {return getProp(cipherSuite_8);}

/**
 * Set the description of this JDBC data source
 * @param p the description string
 */
  public void setDescription(String p) {setProp(description, p);}

/**
 * Set the name of this JDBC data source
 * @param p the name of the data source
 */
  public void setDataSourceName(String p) {setProp(dataSourceName, p);}

/**
 * Set the URL for this JDBC data source
 * @param p the URL to the service
 */
  public void setURL(String p) {setProp(url, p);}

/**
 * Set the DSN for this JDBC data source
 * @param p the name of the data source on the service
 */
  public void setDSN(String p) {setProp(dsn, p);}

/**
 * Set the user id for this JDBC data source
 * @param p the user id for connecting to the service
 */
  public void setUser(String p) {setProp(user, p);}

/**
 * Set the password for this JDBC data source
 * @param p the password for connecting to the service
 */
  public void setPassword(String p) {setProp(password, p);}

/**
 * Set the back-end DBMS type for this JDBC data source
 * @param p the DBMS type
 */
  public void setDBMS(String p) {setProp(dbms, p);}

/**
 * Set the share name for this JDBC data source
 * @param p the share name, not always required
 */
  public void setShare(String p) {setProp(share, p);}

/**
 * Set the specific remote service connection for this JDBC data source
 * Setting the service at the client level can allow multiple services
 * on the same machine at different ports.
 * @param p the service name
 */
  public void setRSC(String p) {setProp(rsc, p);}

/**
 * Set the multithreaded server flag for this JDBC data source
 * <NULL> - don't create the connection using an MTS, inprocess
 * Y - use the local MTS to create the connection, local NT
 * N - don't create the connection using an MTS, out of process
 * @param p the MTS flag
 */
  public void setMTS(String p) {setProp(mts, p);}

/**
 * @setSSL used for turning on secure socket layer
 * @param p for the resolution of the certificate
 */
  public void setSSL(String p) {setProp(ssl, p);}

/**
 * @setHTTP used for turning on HTTP protocol for tunneling
 * @param p the HTTP tunneling setting
 */
  public void setHTTP(String p) {setProp(http, p);}

/**
 * @setBufSize indicates the buffer size for net stream reads
 * @param p for the size of the network read buffer
 */
  public void setBufSize(int p) {setProp(bufSize, Integer.toString(p));}

/**
 * @setCharSet indicates the character encoding for character data
 * @param p for the encoding applied to the character data
 */
  public void setCharSet(String p) {setProp(charSet, p);}

/**
 * Set the proxy host for this JDBC data source
 * @param p the proxy host name or virtual host name
 */
  public void setProxyHost(String p) {setProp(proxy_host, p);}

/**
 * Set the proxy port for this JDBC data source
 * @param p the proxy name's port
 */
  public void setProxyPort(int p) {setProp(proxy_port, Integer.toString(p));}

/**
 * Set the proxy user id for this JDBC data source
 * @param p the user id of the proxy host
 */
  public void setProxyUID(String p) {setProp(proxy_uid, p);}

/**
 * Set the proxy password for this JDBC data source
 * @param p the password used to connect to the proxy host
 */
  public void setProxyPWD(String p) {setProp(proxy_pwd, p);}

/**
 * Set the proxy class type for this JDBC data source
 * @param p the name defining the proxy type.
 */
  public void setProxyType(String p) {setProp(proxy_type, p);}

/**
 * Set the key class used for encryption and signing
 * @param str is the name of the class in the classpath of JVM
 */
  public void setKeyClass(String str) {setProp(keyClass, str);}

/**
 * Set a cipher suite to be used instead of the default cipher suites.
 */
  public void setCipherSuite_1(String str) {setProp(cipherSuite_1, str);}
  public void setCipherSuite_2(String str) {setProp(cipherSuite_2, str);}
  public void setCipherSuite_3(String str) {setProp(cipherSuite_3, str);}
  public void setCipherSuite_4(String str) {setProp(cipherSuite_4, str);}
  public void setCipherSuite_5(String str) {setProp(cipherSuite_5, str);}
  public void setCipherSuite_6(String str) {setProp(cipherSuite_6, str);}
  public void setCipherSuite_7(String str) {setProp(cipherSuite_7, str);}
  public void setCipherSuite_8(String str) {setProp(cipherSuite_8, str);}

  // JDBC 4 members
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {throw new SQLFeatureNotSupportedException();}
  public <T> T unwrap(Class<T> iface) throws SQLException {return null;}
  public boolean isWrapperFor(Class<?> iface) throws SQLException {return false;}
}
