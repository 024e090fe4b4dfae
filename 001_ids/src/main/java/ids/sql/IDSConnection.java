package ids.sql;

import ids.ssl.SSLContext;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import netscape.security.PrivilegeManager;

/**
 * The socket, the open flag, sid, bom, version and the send/read helpers come from IDSSocket; this
 * class adds the cached session values below.
 */
public class IDSConnection extends IDSSocket implements Connection
{
	/**
	 * Set to true only when the handshake completes, and afterwards changed only after the server
	 * accepts a setAutoCommit request.
	 */
	protected boolean autoCommit ;
	protected boolean readOnly ;

	/**
	 * Set to 1 during the handshake when a Server header reports a version at or above minimum,
	 * then overwritten by the low byte of the first int the server sends.
	 */
	protected byte dbms ;
	/**
	 * Holds the low 4 bits of the second handshake int, later the level last accepted by
	 * setTransactionIsolation.
	 */
	protected byte tisol ;
	/**
	 * Holds bits 4 to 11 of the second handshake int (the byte cast drops the rest), later the
	 * value last accepted by setHoldability.
	 */
	protected byte hold ;

	protected int   tid ;
	protected int   rsc ;

	protected String catalog ;

	protected String url ;

	/**
	 * The path between the host and "/conn?", which is cleared after a redirect, for named pipes,
	 * or when sid is 0 or the socket type is HTTP.
	 */
	protected String cgi ;

	/**
	 * Built on the first getMetaData call and reused after that.
	 */
	protected IDSDBMetaData meta ;

	/**
	 * The request path is spliced between the two spaces: bytes 0 to 3 are "GET " and the 39 bytes
	 * from offset 4 run from " HTTP/1.0" through the User-Agent prefix, with the driver version
	 * sent straight after.
	 */
	private static byte[] GET_CONN = newBytes(
		"GET  HTTP/1.0\r\nUser-Agent: IDS-JDBC-Driver/" );

	private static final String InvalidURL = "Invalid connection URL";

	public IDSConnection( String url,
                         Properties properties )
                  throws SQLException
	{
		super(1024) ;
		// The prefix is 11 characters long, which is why the next step takes substring(11).
		if (url.startsWith("jdbc:ids://"))
			 this.url = url ;
		else throw new SQLException( InvalidURL ) ;

		url = makeURL(url.substring(11), properties) ;

		int    port = 80 ;
		int    i = url.indexOf('/') ;
		int    j = url.indexOf("/conn?") ;

		// Both a first '/' and a "/conn?" are required; since "/conn?" starts with '/', i is never
		// past j.
		if  (  i== -1 || j== -1)
			 throw new SQLException( InvalidURL ) ;

		String   server  = url.substring(0,i) ;         // host[:port] or "."
		String   parms   = url.substring(j) ;           // "/conn?..." part
		cgi     = url    .substring(i,  j) ;            // path in front of "/conn?"
		         // Tracing "db:12/cgi/conn?a=1" gives server "db:12", cgi "/cgi", parms
		         // "/conn?a=1" and url "/cgi/conn?a=1".
		         url    = url    .substring(i) ;        // request path sent to the server

		int n ;

		// A host of "." selects a named pipe. "./srv/conn?..." names the pipe host srv and gives
		// "\\srv\pipe\jdbc_ids", while "./conn?..." gives "\\.\pipe\jdbc_ids".
		if (server.equals("."))
		{
			if (cgi.length() > 0   )
			{                                       // alternate  server?
				server = cgi.substring(1) ;         // set alternate
				url    = parms ;
				cgi    = "" ;
			}

			server =  "\\\\" + server + "\\pipe\\jdbc_ids" ;

			setSocketType(PIPE) ;                   // named pipe
		}
		else
		if ((n = server.indexOf(':')) != -1)       // :nn ?
		{
			// This runs before the try block, so a non-numeric port leaves the constructor as a
			// NumberFormatException without going through onException.
			port = Integer.parseInt( server.substring(n+1) );
			server   =               server.substring(0,n) ;
		}

		// The parsed URL keys are added to a copy, so the caller's Properties stay unchanged.
		Properties prop = properties == null ?
						  new Properties() : (Properties)properties.clone() ;

		try
		{
			SSLContext sslctx = null ;
			String     prefix = "/conn?ssl=1" ;            // Adjusted by SSL-Property
			boolean    enssl  = false ;                     // do we really do SSL?

			// parse the key=value pairs following "/conn?"
			StringBuffer sb = null ;
			int    len = 0 ;
			String val ;
			// Skips the six characters of "/conn?".
			String rest = parms.substring(6) ;
			// Each pass takes the key before '='. A value opened by a quote runs to the matching
			// quote, and an unclosed quote takes the whole remainder and ends the loop. An empty
			// value stops parsing.
			while ((n = rest.indexOf('=')) >= 0)
			{
				String key = rest.substring(0, n) ;
				val = rest.substring(n+1) ;
				if (val.length() == 0) break ;
				int x = 0 ;
				char d = val.charAt(0) ;
				if (d == '\''
				||  d == '"' )
					x = val.indexOf(d, 1) ;             // closing quote
				int end = x ;
				if (x >= 0)
				{
					end = val.indexOf('&', x) ;
					int semi = val.indexOf(';', x) ;
					// A ';' is the separator only when it comes before any '&'; it is then
					// rewritten to '&' in a copy of url. Since val is always a suffix of url, its
					// offset there is len - val.length(): in "/conn?a=1;b=2", val "1;b=2" gives 13
					// - 5 + 1 = 9, the ';'.
					if (semi >= 0 && (end < 0 || end > semi))
					{
						end = semi ;
						if (sb == null)
						{
							sb  = new StringBuffer(url) ;
							len = url.length() ;
						}
						sb.setCharAt(len - val.length() + semi, '&') ;  // ';' separator becomes '&'
					}
				}
				// Quoted values lose their quotes, unquoted ones stop at the separator, and the
				// last pair keeps everything.
				prop.put(key, x > 0 ? val.substring(1, x)
				            : end > 0 ? val.substring(0, end) : val) ;

				if (end < 0) break ;
				rest = val.substring(end + 1) ;
			}
			if  (sb != null)
			{
				url   = sb.toString() ;                 // use corrected URL
				// The request path still begins with cgi, so dropping cgi.length() characters
				// yields the "/conn?" part again.
				parms = url.substring(cgi.length()) ;
			}
			//
			// Set SSL
			//
			if ((val = getProp(prop, "ssl")) != null)
			{
				// Only the first character counts: 'j' changes the prefix to "/conn?ssl=j", '1'
				// and 'i' build a context whose key class defaults to IDSServerPublicKey, 'k' uses
				// the static context, and '0' turns SSL off.
				switch  (val.charAt(0))
				{
			case 'j':
					prefix =  prefix.replace('1','j') ;
					sslctx =        makeContext (prop) ;
					break ;

			case '1':
			case 'i':
					sslctx =        makeContext (prop) ;
					String klas = getProp(prop,"keyClass") ;
					if  ( klas  == null   )
						  klas   =  "IDSServerPublicKey" ;
					sslctx.setKeyClass(klas) ;
					break ;

			case 'k':
					// When jdk is 1, a privilege request is tried and any Throwable from it is
					// ignored.
					if  (jdk==1)
					{
						try
						{
							PrivilegeManager.enablePrivilege("DatabaseAccess") ;
						}
						catch (Throwable t)
						{
						}
					}
					sslctx =        SSLContext.getStaticContext() ;
					break ;

			case '0':
					break ;

			default:
					throw new SQLException ("Unknown switch ssl=" + val);
				}
				// While SSL is pending, the first request carries only the ssl prefix; the user's
				// parameters are sent later, once SSL is on, when url becomes parms.
				if (    enssl =  sslctx  != null )
				{
					 url   = cgi + prefix ;
				}
			}
			if ((val = getProp(prop,"bufSize")) != null)
			{
				// Accepts 1 to 32, so "8" sets 8192 bytes. Other numbers are ignored, and the
				// value lands in a static field shared by every connection.
				if (0 < (n = Integer.parseInt(val))
				&& n <= 32)
					 IDSStatement.bufSize  = n * 1024 ;
			}
			if ((val = getProp(prop,"charSet")) != null)
			{
				setCharacterEncoder (val) ;
			}
			if ((val = getProp(prop,"rsc"   )) != null)
			{
				rsc    =
				Integer.parseInt(val) ;
			}
			if ((val = getProp(prop,"mts"   )) != null
			&&  val.charAt(0) == '1')
			{
				sid   =	   -1 ;
			}
			// With http=1 the proxy settings and the idss-server lookup below are skipped.
			if ((val = getProp(prop,"http"  )) != null
			&&  val.charAt(0) == '1')
			{
				setSocketType(HTTP) ;
			}
			else
			{
				setProxy    (prop) ;

				n =
				cgi.lastIndexOf('/') ;

				// Queries the web server first only when the last path segment of cgi contains
				// "idsa" or "idsc". For "/bin/idsc.exe" the last '/' is at 4 and "idsc" at 5; an
				// empty cgi gives -1 for all three, which fails the test.
				if (n < cgi.lastIndexOf("idsa")
				||  n < cgi.lastIndexOf("idsc")  )
				{
					URL     conUrl = new URL (  "http",
											  server,
					                          port,
					                              url );
					URLConnection conn =
					conUrl.openConnection() ;
					conn.setAllowUserInteraction(true) ;
					conn.connect() ;
					// An "idss-server" header of the form host:port redirects the connection to
					// that address with no cgi path.
					if  ((val =
						  conn.getHeaderField("idss-server")) != null)
					{
						n    =  val.indexOf(':') ;
						port =  Integer.parseInt(
								val.substring(n+1)) ;
						server= val.substring(  0,n) ;
						url   = enssl ? prefix : parms ;
						cgi   = "" ;
					}
				}
			}
			// Loops until the socket type the server implies matches the one opened, and until any
			// pending SSL upgrade has been resent over SSL.
			while (true)
			{
				// Once SSL is on, the socket is kept and only its type is read again.
				if (  onSSL( )  )
					 i  =  getSocketType( ) ;
				else
				{
					i = newSocket( server, port, cgi ) ;

					if (i == HTTP)   url = enssl ? prefix : parms ;

					if  (sock != null
					&&  (val=
					     getProp(prop, "rto")) != null)
					{
						// "rto" is given in seconds, so "30" becomes a 30000 ms read timeout.
						sock.setSoTimeout (
						Integer.parseInt (val) * 1000 ) ;
					}
					// Through a tunnel, SSL starts before the first request, so the plain
					// parameters go out at once and no second pass is needed.
					if  (enssl && i == TUNNEL)
					{
						enableSSL( sslctx ) ;
						enssl = false ;
						url   = parms ;
					}
				}
				send(GET_CONN, 0, 4) ;
				send(encode  ( url ) ) ;

				send(GET_CONN, 4,39) ;
				send(version) ;      				// driver version

				send(TWO_CRLF, 0, 4);

				// Throws NotIDSS when the boolean from verify(202) equals enssl, so the expected
				// answer depends on whether an SSL upgrade is still pending.
				if (verify (202)== enssl)
					throw NotIDSS ;
				String line ;
				while ((line = readLn( )).length() != 0)
				{
					// A Via header on a non-HTTP socket switches the type to HTTP, which forces
					// the reconnect below.
					if (line.startsWith("Via:")
					&&				 i != HTTP)
					{
						setSocketType(HTTP) ;
					}
					else
					if (line.startsWith("Server:")
					&&  ( n =
					      line.indexOf("IDS-Server/"))          >= 0)
					{
						j =  line.indexOf(' ',n) ;
						if (j<0) j = line.length() ;
						// 11 is the length of "IDS-Server/". The version is compared as a string,
						// so the check is character by character, not numeric.
						val = line.substring    ( n+11, j) ;
						if (val.compareTo(minimum) >= 0)
							dbms= 1 ;
					}
				}
				// A changed socket type means the reply came through something else, so the socket
				// is closed and the request is sent again on a new one.
				if  (  i != getSocketType () )
				{
					closeSocket( ) ;
					continue ;
				}
				if  (  !enssl )
					break ;
				// With SSL pending, the same socket is upgraded and the loop resends the request
				// with the real parameters.
				enableSSL (sslctx) ;
				enssl  = false ;
				url    = parms ;
			}
			// dbms is still 0 only when no Server header passed the version check.
			if (dbms == 0)
			  throw new SQLException("Requires IDS Server 4.0.1 or higher") ;
			if (sid == 0
			||  i   == HTTP)
			{
				cgi =		"" ;
			}

			// The low byte of the first int is dbms and the bits above it go to bom; a non-zero
			// bom resets the character encoder with null.
			dbms = (byte)(i = readInt( )) ;

			if ((bom = (short)(i >> 8)) != 0)
			setCharacterEncoder (null) ;
			// For example 0x1012 gives tisol 2, hold (byte)0x101 = 1 and readOnly true from bit
			// 12.
			tisol= (byte)(( i  =          readInt( )) & 0xf);
			hold = (byte)(    i  >> 4);
		 readOnly=            ( i  & 0x1000)
					!= 0 ;

			catalog			= readString( ) ;
			tid =                readInt( ) ;
			// open and autoCommit are set only after every handshake read has succeeded.
			open =          true ;
			autoCommit =    true ;
			return ;
		}
		catch    ( Exception e)
		{
			// The socket is closed before the exception is handed to onException.
			closeSocket(      ) ;
			 onException ( e ) ;
		}
	}

  /**
   * Values from user, password and dsn are wrapped in single quotes, or in double quotes when they
   * hold a single one, so the parser above keeps any '&' or ';' in them.
   */
  protected String makeURL
	(  String     url,  Properties p )
	{
		// user and password go out as uid and pwd. dbtype, dbms and share are appended unquoted,
		// so the parser splits them at any '&' or ';' they contain.
		String value ;

		if (         p != null)
		{
			if ( (value= p.getProperty("dsn"   ) ) != null)
				 url   +=
		                   	   "&dsn=" +  quote(value) ;
			if ( (value= p.getProperty("user"  ) ) != null)
				 url   +=
		                   	   "&uid=" +  quote(value) ;
			if ( (value= p.getProperty("password"))!=null)
				 url   +=
		                   	   "&pwd=" +  quote(value) ;
			if ( (value= p.getProperty("dbtype") ) != null)
				 url   +=
		                   	   "&dbtype="+ value  ;
			if ( (value= p.getProperty("dbms"  ) ) != null)
				 url   +=
		                   	   "&dbms=" + value  ;
			if ( (value= p.getProperty("share" ) ) != null)
				 url   +=
		                   	   "&share="+ value  ;
		}
		return
		   url ;
	}

  static String quote( String value )
	{
		// "o'neil" becomes "o'neil" in double quotes, while values without a single quote get
		// single quotes.
		char q = value.indexOf('\'') < 0 ? '\'' : '"' ;
		return q + value + q ;
	}



  protected SSLContext makeContext(Properties p) throws IOException
	{
		// Reads CipherSuite_1, CipherSuite_2 and so on until the first missing number, so with
		// only _1 and _3 set, only _1 is added. With none, the default context is returned.
		int    x =  1 ;
		SSLContext
			  ct = null ;

		while ( p  != null)
		{
			String cp=  p.getProperty(
				"CipherSuite_" + x++) ;

			if (cp  ==  null            ) break ;

			if (             ct == null)
			     ct =
			new SSLContext( ) ;

			ct.addCipherSuite ( cp ) ;
		}
		if (   ct  == null)
			ct  = SSLContext.getDefaultContext() ;

		return ct ;
	}

  protected void setProxy
	(  Properties  p  )
	{
		String proxyHost ;
		// "h:8080" sets host h and port 8080. Without a colon the port is taken from proxy_port,
		// and failing that it is 80 when the type has the TUNNEL bit or 1080 when it has the SOCKS
		// bit. TUNNEL is checked first, and with neither bit the port stays -1.
		if( p          !=        null
		&& (proxyHost=  getProp(p, "proxy_host")) != null)
		{
			int  i=
			proxyHost.indexOf(':')  ;
			if  (i != -1)
			{
				 host = proxyHost.substring(0,   i) ;
				 port =
				Integer.parseInt (proxyHost.substring(i + 1));
			}
			else
			{
			     host  = proxyHost ;
			     port  = -   1 ;
			}
				 uid = getProp(p,"proxy_uid") ;
			     pwd = getProp(p,"proxy_pwd") ;
			String proxy =
			       getProp(p,"proxy_type") ;

			i = ( proxy != null) ?
		 Integer.parseInt (proxy) : 7 ;

			setSocketType(   i )  ;

			if (port == -  1)
			{
			String ports=
			    getProp(p,"proxy_port") ;
			    if (   ports   != null)
		         port = Integer.parseInt (ports) ;
			else
			    if (( i & TUNNEL) != 0)
					        port =  80  ;
				else
				if (( i & SOCKS) != 0)
							port =1080  ;
			}
		}
	}
  /**
   * Treats an empty value like a missing one. p must not be null, because getProperty is called on
   * it.
   */
  static String getProp(Properties p,
  					    String      v){ return (v = p.getProperty(v))
  											  != null 
  											  &&  v.length() != 0 ? v : null; }

	/**
	 * Locks on lock, not on this like the other requests. xid[0] is sent and, when what is 6 and
	 * the reply int is 0, replaced by the array the server returns. For what above 6 no reply is
	 * awaited and 0 is returned.
	 */
	public int  xa(                    		 int  what,
							 byte[][] xid, int  more)
											  throws IOException, SQLException
	{
		synchronized (     lock )
		{
		request( 169 ) ;
	sendArray(xid[0]  ) ;
	sendInt(  more  ) ;
	sendInt(  what  ) ;

		if (        what     > 6)	return 0 ;

		verify ( 200 ) ;
	     more =readInt  (     )  ;
		if ( what  == 6
		&&  more ==  0)
		xid[0] =readArray( )  ;
		}
	     return more  ;
	}

	public Statement          createStatement()
	                  throws SQLException
	{
		return new IDSStatement(   this, 0         , 0         ) ;
	}
	public PreparedStatement prepareStatement(String  sql)
	                  throws SQLException
	{
		return new IDSPrepared (sql, this, 0         , 0         ) ;
	}
	public CallableStatement prepareCall(        String  sql)
	                  throws SQLException
	{
		return new IDSCallable (sql, this, 0         , 0         ) ;
	}

	public String nativeSQL     (        String  sql)
	                  throws SQLException
	{
		try
		{
		synchronized (     this )
		{
			request ( 162 ) ;
			sendString(sql) ;
			verify ( 200)   ;

			return
		    readString( )   ;
		}
		}
		catch(IOException e)
		{
			 onException(   e) ;
		}
		// Reached only when onException returns normally, in which case the caller gets its own
		// SQL unchanged.
		return sql ;
	}

	public void setAutoCommit(        boolean autoCommit)
	                  throws SQLException
	{
		try
		{
		synchronized (   this )
		{
		request( 177 ) ;
	// true is sent as 0 and false as 1. The cached field changes only after verify passes.
	sendInt(
		autoCommit ? 0 : 1) ;
		verify ( 0   )   ;

		 this.autoCommit =
		autoCommit  ;
		}
		return  ;
		}
		catch(IOException e  )
		{
			 onException(      e) ;
		}
	}
	public boolean getAutoCommit(    )
	                  throws SQLException
	{
		return
		      autoCommit  ;
	}
	public void commit     (    )
	                  throws SQLException
	{
		try
		{
		synchronized (   this )
		{
		request     ( 179 )  ;
		verify      (   0 )  ;
		return  ;
		}
		}
		catch(IOException e)
		{
			  onException    (e) ;
		}
	}
	public void rollback   (    )
	                  throws SQLException
	{
		try
		{
		synchronized (   this )
		{
		request     ( 178 )  ;
		verify      (   0 )  ;
		return ;
		}
		}
		catch(IOException e)
		{
			  onException    (e) ;
		}
	}
	public void close      (    )
	                  throws SQLException
	{
		super.close( ) ;
	}
	public boolean isClosed(    )
	                  throws SQLException
	{
		return
		      (  !  open)   ;
	}
	public DatabaseMetaData
	              getMetaData()
	                  throws SQLException
	{
		// Not synchronized; the first call creates the instance and later calls return it.
		return  meta !=  null
				? meta : (meta =     new IDSDBMetaData(this));
	}
	public void setReadOnly(        boolean readOnly)
	                  throws SQLException
	{
		try
		{
		synchronized (   this )
		{
		request(  180 )  ;
	// Uses the same inverted encoding as setAutoCommit: 0 for true and 1 for false.
	sendInt( readOnly ? 0 : 1 ) ;

		verify(   0 ) ; this.readOnly =    readOnly ;
		}
		return  ;
		}
		catch(IOException e)
		{
			  onException    (             e) ;
		}
	}
	public boolean isReadOnly(    )
	                  throws SQLException
	{
		return             readOnly;
	}
	public void
	       setCatalog(        String  catalog)
	                  throws SQLException
	{
		try
		{
		synchronized (this)
		{
		request  (    168   ) ;
	sendString     ( catalog) ;

		verify   (    0     ) ;
 this.catalog	 =     catalog   ;
		}
		return ;
		}
		catch(IOException  e)
		{
			  onException   (e) ;
		}
	}
	public String getCatalog(    )
	                  throws SQLException
	{
		return             catalog;
	}
	public void setTransactionIsolation(int level)
	                  throws SQLException
	{
		try
		{
		synchronized (this)
		{
		request (     181    ) ;
	sendInt   (     level   )  ;

		verify  (     0      )  ;
		tisol = ( byte )level  ;
		return ;
		}
		}
		catch(IOException e)
		{
			  onException   (e);
		}
	}
	public int  getTransactionIsolation(    )
	                  throws SQLException
	{
		return tisol ;
	}
	public SQLWarning getWarnings(    )
	                  throws SQLException
	{
		return
		      getError ( ) ;
	}
	public void clearWarnings(    )
	                  throws SQLException
	{
		// Calls the same getError as getWarnings and throws its result away.
		getError( ) ;
	}

	public Statement          createStatement(int scroll, int upd)
	                  throws SQLException
	{
		// Only the low 10 bits of upd are passed on; JDBC concurrency constants such as 1007 fit
		// unchanged.
		return   new IDSStatement(
					 this, scroll, upd & 0x3FF);
	}
	public PreparedStatement prepareStatement(String  sql,
											  int scroll, int upd)
								throws SQLException
	{
		return   new IDSPrepared( sql, this, scroll, upd & 0x3FF);
	}
	public CallableStatement prepareCall
	                           ( String  sql,
	                             int scroll, int upd)
	                  throws SQLException
	{
		return    new IDSCallable(sql, this, scroll, upd & 0x3FF);
	}

	public Map		    	     getTypeMap(		    ) throws SQLException
	{
		// Returns a new empty map on every call, so changes to it are not kept.
		return new  HashMap( ) ;
	}
	public void      setTypeMap(Map       map) throws SQLException
	{
		throw        noSupport(         0) ;
	}

	public void   setHoldability(int cursrHold  )throws SQLException
	{
		try
		{
		synchronized (this)
		{
		request(            183   )	 ;
	sendInt(         cursrHold    )  ;
		verify(                0  )  ;
		hold = ( byte )cursrHold  ;
		return ;
		}
		}
		catch(IOException e)
		{
			  onException   (e);
		}
	}


	public int    getHoldability(              )throws SQLException
	{
		return hold ;
	}


	public Savepoint     setSavepoint(         )throws SQLException
	{
		return this.setSavepoint(null);
	}
	public Savepoint     setSavepoint(String name)
					throws SQLException
	{
		// A named savepoint stores its name in szColName. An unnamed one gets "spt" plus its hash
		// code in hex (hash 255 gives "sptff"), with the hash also stored in cbColDef.
		IDSColumn sp =   new IDSColumn( ) ;

		if   (  name!=   null)
                sp.szColName =   name   ;
		else   name = "spt"  +
        Integer.toHexString(sp.cbColDef= sp.hashCode());
		try
		{
		synchronized (this)
		{
		request(              166)	 ;
		// szValue is set before the request, so the returned object carries the name even when
		// onException returns after a failure.
		sp.szValue =   name     ; // savepoint name kept as the column value
	sendString    (		   name)   ;
		verify(                0  )  ;

		return sp ;
		}
		}
		catch(IOException e)
		{
			  onException   (e);
		}
		return  sp ;
	}
	public void             rollback
	              (          Savepoint sp)
				throws SQLException
	{
		// Any Savepoint not created by setSavepoint fails this cast with a ClassCastException.
		String name =  ((IDSColumn)sp).szValue ;

		if      (name ==    null)
			     throw new   SQLException("Invalid savepoint") ;
		try
		{
		synchronized (this )
		{
		request  (    182  )  ;
	sendString (      name ) ;

		verify   (	    0  ) ;

		return;
		}
		}
		catch(IOException e)
		{
			  onException   (e);
		}
	}
	public void  releaseSavepoint
	              (          Savepoint sp)
				throws SQLException
	{
		((IDSColumn)sp).szValue = null ;
	}
	public Statement          createStatement(int scroll, int upd, int held)
	                  throws SQLException
	{
		// Holdability is packed above the 10 bits of scroll: scroll 1003 with held 1 gives 1003 |
		// 1024 = 2027.
		return    new IDSStatement(this,
                                    scroll
                                    |held<<10,upd & 0x03ff) ;
	}

	public PreparedStatement prepareStatement (String sql,
											   int scroll, int upd, int held)
								throws SQLException
	{
		return   new IDSPrepared(sql,   this,
                                    scroll
                                    |held<<10,upd & 0x03ff) ;
	}

	public CallableStatement prepareCall
	                           ( String sql,
	                             int scroll, int upd, int held)
	                  throws SQLException
	{
		return   new IDSCallable(sql,   this,
                                    scroll
                                    |held<<10,upd & 0x03ff)  ;
	}

	public PreparedStatement prepareStatement (String sql, int autogen)
								throws SQLException
	{
		// Only 1, the value of Statement.RETURN_GENERATED_KEYS, asks for defKey; any other value
		// passes null.
		return   new IDSPrepared(sql,   this,autogen == 1
											 ? IDSStatement.defKey
											 : null ) ;
	}
	public PreparedStatement prepareStatement (String sql, int[]autogen)
								throws SQLException
	{
		return   new IDSPrepared(sql,   this, autogen)  ;
	}
	public PreparedStatement prepareStatement (String sql, String[]autogen)
								throws SQLException
	{
		return   new IDSPrepared(sql,   this, autogen)  ;
	}

	// JDBC 4 members
	public boolean isValid(int timeout) throws SQLException { return !isClosed(); }
	/**
	 * These JDBC 4 members return null, false, "" or 0, or do nothing. The isValid above ignores
	 * its timeout and reports only the open flag.
	 */
	public String getClientInfo(String name) throws SQLException { return null; }
	public Properties getClientInfo() throws SQLException { return null; }
	public void setClientInfo(String name, String value) {}
	public void setClientInfo(Properties properties) {}
	public Clob createClob() throws SQLException { return null; }
	public Blob createBlob() throws SQLException { return null; }
	public NClob createNClob() throws SQLException { return null; }
	public SQLXML createSQLXML() throws SQLException { return null; }
	public <T> T unwrap(Class<T> iface) throws SQLException { return null; }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return null; }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return null; }
	public String getSchema() throws SQLException { return ""; }
	public void setSchema(String schema) throws SQLException {}
	public void abort(Executor executor) {}
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {}
	public int getNetworkTimeout() throws SQLException { return 0; }
}
