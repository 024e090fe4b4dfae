package java2.sql;

import ids.net.Socket;
import ids.ssl.SSLContext;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

import netscape.security.PrivilegeManager;

public
class IDSConnection extends IDSSocket implements Connection
{
	protected boolean		autoCommit, readOnly;
	/**
	 * dbms is first a flag that the Server header sets to 1; once the handshake passes it is
	 * overwritten with the value the server sends.
	 */
	protected byte			dbms, tisol;
	protected int			tid, rsc;
	protected String		catalog, url, cgi;
	protected IDSDBMetaData	meta;

	/**
	 * The bytes go out in two slices: 0–4 is "GET " and 4–43 is the rest, so the encoded path sits
	 * between the two spaces.
	 */
	private static byte[] GET_CONN = Socket.newBytes( "GET  HTTP/1.0\r\nUser-Agent: IDS-JDBC-Driver/" );
	private static final String InvalidURL = "Invalid connection URL";

	public
	IDSConnection( String u, Properties p ) throws SQLException {
		super( 1024 );
		if( !u.startsWith( "jdbc:ids://" ) ) throw new SQLException( InvalidURL );
		url = u;
		u = makeURL( u.substring( 11 ), p );
		// Port 80 is used unless the host part carries ":port".
		int pn = 80;
		int bi = u.indexOf( '/' );
		// Example: "h:12/cgi/x/conn?dsn=a" gives hn "h:12", cgi "/cgi/x", ui "/conn?dsn=a" and u
		// "/cgi/x/conn?dsn=a"; the colon split below then makes hn "h" and pn 12.
		int ii = u.indexOf( "/conn?" );
		if( bi == -1 || ii == -1 ) throw new SQLException( InvalidURL );

		String hn = u.substring( 0, bi );
		String ui = u.substring( ii );
		cgi = u.substring( bi, ii );
		u = u.substring( bi );
		if( ( bi = hn.indexOf( ':' ) ) != -1 ) {
			pn = Integer.parseInt( hn.substring( bi+1 ) );
			hn = hn.substring( 0, bi );
		}
		// Hashtable.clone is a shallow copy, so the p.put calls below leave the caller's
		// Properties unchanged.
		p = p != null ? (Properties) p.clone() : new Properties();
		try {
			int	si, ei, nsi;
			String	s, v;
			String	ss = "/conn?ssl=1";
			boolean onsl = false;
			SSLContext ctx = null;
			StringBuffer mur = null;
			int 	mo = 0   ;
			// Parse key=value pairs; quoted values may hold separators, ';' separators become '&'
			for( s=ui.substring( 6 ); (bi=s.indexOf('=')) >= 0; s=v.substring(nsi+1) ) {
				String k = s	.substring( 0	  , bi );
				v = s	.substring( bi+1 );
				if( v.length() == 0 ) break;

				// For "'a;b';uid=x" the closing quote gives ei 4 and the ';' at 5 becomes nsi, so
				// the value is "a;b". An unclosed quote gives ei -1, which stores the rest of v
				// and ends the loop.
				switch( v.charAt( 0 ) ) { case '\'' : case '"' : ei = v.indexOf( v.charAt( 0 ), 1 ); break; default : ei = 0; }
				nsi = ei;
				if( ei >= 0 ) {
					nsi = v.indexOf( '&', ei );
					if( (si = v.indexOf( ';', ei )) >= 0 &&	(nsi < 0 || nsi > si) ) {
						nsi = si;
						if( mur == null ) {
							mur = new StringBuffer( u  );
							mo  = mur.toString().length();
						}
						// v is a suffix of u, so mo-v.length() is where v starts in u, and adding
						// si marks this ';' for replacement with '&' in the copy.
						mur.setCharAt( mo-v.length()+si, '&' );
					}
				}

				// Later pairs overwrite earlier ones with the same key, so properties that makeURL
				// appends win over the same keys already in the URL.
				p.put( k, ei > 0 ? v.substring( 1, ei ) : nsi > 0 ? v.substring( 0, nsi ) : v );
				if( nsi < 0 ) break;
			}
			// u begins with cgi, so cutting cgi.length() characters again leaves ui starting at
			// "/conn?".
			if( mur != null ) {
				u = mur.toString();
				ui = u.substring( cgi.length() );
			}
			if( ( s = getProp( p, "ssl" ) ) != null ) { switch( s.charAt( 0 ) ) {
				case '1' : case 'i' : // SSL with a server key class
					ctx = makeContext( p );
					if( (s = getProp( p, "keyClass" )) == null ) s = "IDSServerPublicKey";
					ctx.setKeyClass( s );
					break;
				case 'j' :
					ctx = makeContext( p );
					ss = ss.replace( '1', 'j' );
					break;
				case 'k' : // static SSL context
					if( jdk == 1 ) try {
						PrivilegeManager.enablePrivilege("DatabaseAccess");
					} catch( Throwable e ) { }
					ctx = SSLContext.getStaticContext();
					break;
				case '0' : // No SSL Security
					break;
				default  : throw new SQLException( "Unknown switch ssl="+s );
			}
			// With SSL, the first request carries only the ssl switch; the full query is sent once
			// enableSSL has run.
			if( onsl = ( (ctx) != null ) ) u = cgi+ss;
			}
			if( ( s = getProp( p, "bufSize" ) ) != null ) {
				int buf = Integer.parseInt( s );
				// bufSize is a static field, so this setting reaches statements on every
				// connection; only 1 to 32 KB is accepted.
				if( 0 < buf && buf <= 32 ) IDSStatement.bufSize = buf * 1024;
			} if( ( s = getProp( p, "charSet" ) ) != null ) setCharacterEncoder(s);
			if( ( s = getProp( p, "rsc" ) ) != null )
				rsc = Integer.parseInt( s ) ;
			if ( ( (s = getProp( p, "mts" ))	    != null	 )
			  && (  s.charAt(0)=='1') ) sid	= -1;
			if ( ( (s = getProp( p, "http" ))	    != null	 )
			 && (  s.charAt(0)=='1') )					setSocketType(8); // HTTP socket
			else {		   setProxy( p );

				int lsiCgi;
				// The redirect probe runs only when "idsa" or "idsc" appears after the last '/' of
				// cgi; an idss-server header of "host:port" then replaces the target and clears
				// cgi.
				if(((lsiCgi = cgi.lastIndexOf( '/' )) < cgi.lastIndexOf("idsa"))||
				   (lsiCgi < cgi.lastIndexOf("idsc"))) {
					URL sURL = new URL
											  ("http",hn,pn,u);
					URLConnection sCon = sURL.openConnection();
					sCon.setAllowUserInteraction(true);  sCon.connect();
					if ((s = sCon.getHeaderField("idss-server")) != null) {
						int bi1 = s.indexOf(':');
						pn = Integer.parseInt(s.substring(bi1+1));
						hn = s   .substring(   0, bi1 );
						u = onsl ? ss : ui;
						cgi = "";
					}
			}	}

			// The loop repeats when a Via header changes the socket type (new HTTP socket) or
			// after SSL is enabled (same socket, full query).
			for(; ;) {
				int socketType;
				if( onSSL() ) socketType = getSocketType(); else {
					// Open the Connection..................................
					socketType = newSocket(hn, pn, cgi);
					if (socketType == 8) u = onsl ? ss : ui;
					// rto is given in seconds; setSoTimeout takes milliseconds.
					if ((sock != null) && ( (s = getProp( p, "rto" )) != null ) )
					sock.setSoTimeout( Integer.parseInt( s )*1000 );
				}

				// Send the request.....................................
				send(GET_CONN, 0, 4);
				// The request is "GET <u> HTTP/1.0", a User-Agent line ending in the driver
				// version, then a blank line.
				send( Socket.encode( u ) );
				send(GET_CONN,       4, 39);
				send(version);	  // Driver Version
				send(Socket.TWO_CRLF, 0, 4);

				if (verify(202) == onsl) throw NotIDSS;
				// Headers are read up to the empty line: Via switches to socket type 8, and Server
				// decides whether dbms becomes 1.
				while( (s=readLn()).length() != 0 ) {
					if ( s.startsWith( "Via:" ) ) {
						if (socketType != 8) setSocketType(8);
					} else if ( s.startsWith( "Server:" ) )
					if ( (bi=s.indexOf("IDS-Server/")) >= 0 ) {
						if( ( ei=s.indexOf(' ',bi) ) <0 ) ei=s.length();
						// The versions are compared as strings, character by character.
						if(s.substring(bi+11,ei).compareTo(minimum)>=0)
							dbms = 1;
				}	}
				// An unchanged type means no Via header appeared; otherwise the socket is closed
				// and the next pass opens an HTTP one.
				if (socketType == getSocketType()) {
					if( onsl ) {
						enableSSL(ctx);
						onsl = false;
						u = ui;
						continue;
					}
					if( dbms == 0 ) throw new SQLException( "Requires IDS Server 4.0.1 or higher" );

					if ((sid == 0) || (socketType == 8)) cgi = "";
					dbms = (byte) (bi = readInt());
					if ( (bom=(short)(bi>>8)) != 0 )
						setCharacterEncoder( null );
					// The low four bits hold the isolation level and bit 0x1000 the read-only
					// state; the top part of the first int, if nonzero, sets bom and resets the
					// encoder.
					tisol = (byte) ( (bi = readInt()) & 0x0F			  );
					readOnly = ( (bi & 0x1000) != 0		  );
					catalog  = readString(		  );
					tid	     = readInt(				  );
					open = true;
					autoCommit = true;
					return;
				}
				closeSocket();
			}
		} catch( Exception e ) { closeSocket();	onException(e); }
	}

	/**
	 * user and password are sent as uid and pwd; only dsn, uid and pwd are quoted, and dbtype,
	 * dbms and share are appended as they are.
	 */
	protected String makeURL( String u, Properties p ) {
		String s;
		if( p != null ) {
			if( ( s = p.getProperty( "dsn"      ) ) != null )
									u += "&dsn=" + quote( s )	   ;
			if( ( s = p.getProperty( "user"     ) ) != null )
									u += "&uid=" + quote( s )	   ;
			if( ( s = p.getProperty( "password" ) ) != null )
									u += "&pwd=" + quote( s )	   ;
			if( ( s = p.getProperty( "dbtype"   ) ) != null )
									u += "&dbtype="   + s		   ;
			if( ( s = p.getProperty( "dbms"     ) ) != null )
									u += "&dbms="	 + s		   ;
			if( ( s = p.getProperty( "share"    ) ) != null )
									u += "&share="	 + s		   ;
		}
		return u;
	}

	// A value goes in single quotes, or in double quotes when it holds a single one, so the
	// parser above keeps it whole.
	protected static String quote( String s ) {
		char q = s.indexOf( '\'' ) < 0 ? '\'' : '"';
		return q + s + q;
	}

	/**
	 * CipherSuite_1, CipherSuite_2 and so on are read until the first missing number; if none is
	 * found, the default context is used.
	 */
	protected SSLContext makeContext( Properties p ) throws IOException {
		int nCipher = 1;
		String cs;
		SSLContext ssl = null;
		while( p!=null && (cs=p.getProperty("CipherSuite_"+nCipher++))!=null ) {
			if( ssl == null ) ssl = new SSLContext();
			ssl.addCipherSuite( cs );
		}
		if( ssl == null ) ssl = SSLContext.getDefaultContext();
		return ssl;
	}

	/**
	 * A proxy_host with no port leaves port at -1, so it is then taken from proxy_port or from the
	 * type bits: type 7 (the default) has bit 4 and gets 80, while type 1 or 2 gets 1080.
	 */
	protected void setProxy( Properties p ) {
		int bi;
		String s;
		if( p != null ) {
			if( ( s=getProp( p, "proxy_host" ) ) != null ) {
				if( ( bi=s.indexOf( ':' ) ) != -1 ) {
					host = s.substring( 0   , bi   );
					port = Integer.parseInt
						 ( s.substring( bi+1 ) );
				} else {
					host = s;
					port = -1;
				}
				uid = getProp( p, "proxy_uid"   );
				pwd = getProp( p, "proxy_pwd"   );
				bi = (s=getProp( p, "proxy_type" ))!=null ? Integer.parseInt( s ) : 7;
				setSocketType( bi );
				if( port == -1 ) {
					if( ( s=getProp( p, "proxy_port" ) ) != null ) port = Integer.parseInt( s );
					else
					if( (bi&4) != 0 ) port = 80;
					else
					if( (bi&3) != 0 ) port = 1080;
			}	}
	}	}

	/**
	 * Empty values count as missing; p must be non-null, which the constructor's copy guarantees.
	 */
	static String getProp
	(Properties p, String k) { String r;
		return 	  ((r=p.getProperty(k)) != null && r.length() != 0) ? r : null;
	}

	/**
	 * Only ops below 7 wait for a reply; higher ops return 0 without reading. When op 6 succeeds,
	 * xid[0] is replaced with the returned array.
	 */
	public int
	xa( int op, byte[][] xid, int f ) throws IOException, SQLException {
		int r;
		synchronized( lock ) {
			request( 0xA9 );
			sendArray( xid[0] );
			sendInt( f  );
			sendInt( op );
			r = 0;
			if( op < 7 ) {
				verify( 200 ); r = readInt();
				if( r == 0 && op == 6 )
					xid[0] = readArray();
	}	}	return r;
	}

	public Statement createStatement() throws SQLException {
		return new IDSStatement( this, 0, 0 );
	}

	public PreparedStatement prepareStatement(String s) throws SQLException {
		return new IDSPrepared( s, this, 0, 0 );
	}

	public CallableStatement prepareCall(String s) throws SQLException {
		return new IDSCallable( s, this, 0, 0 );
	}

	/**
	 * If onException returns instead of throwing, the caller gets the SQL back unchanged.
	 */
	public String nativeSQL(String s) throws SQLException {
		try { synchronized( this ) {
			request( 0xA2 );
			sendString( s );
			verify( 200 ); return readString( );
		} } catch( IOException e ) { onException(e); }
		return s;
	}

	public void setAutoCommit(boolean b) throws SQLException {
		try { synchronized( this ) {
			request( 0xB1 );
			// The wire value is inverted: 0 turns auto-commit on and 1 turns it off.
			sendInt( b ? 0:1 );
			verify( 0 );
			autoCommit = b;
		} } catch( IOException e ) { onException(e); }
	}

	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

	public void commit() throws SQLException {
		try { synchronized( this ) {
			request( 0xB3 );
			verify( 0 );
		} } catch( IOException e ) { onException(e); }
	}

	public void rollback() throws SQLException {
		try { synchronized( this ) {
			request( 0xB2 );
			verify( 0 );
		} } catch( IOException e ) { onException(e); }
	}

	public void close() throws SQLException {
		super.close();
	}

	public boolean isClosed() throws SQLException {
		return !open;
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return meta == null ? (meta=new IDSDBMetaData(this)) : meta;
	}

	public void setReadOnly(boolean b) throws SQLException {
		try { synchronized( this ) {
			request( 0xB4 );
			sendInt( b ? 0:1 );
			verify( 0 );
			readOnly = b;
		} } catch( IOException e ) { onException(e); }
	}

	public boolean isReadOnly() throws SQLException {
		return readOnly;
	}

	public void setCatalog(String s) throws SQLException {
		try { synchronized( this ) {
			request( 0xA8 );
			sendString( s );
			verify( 0 );
			catalog = s;
		} } catch( IOException e ) { onException(e); }
	}

	public String getCatalog() throws SQLException {
		return catalog;
	}

	public void setTransactionIsolation(int t) throws SQLException {
		try { synchronized( this ) {
			request( 0xB5 );
			sendInt( t );
			verify( 0 );
			tisol = (byte) t;
		} } catch( IOException e ) { onException(e); }
	}

	public int getTransactionIsolation() throws SQLException {
		return tisol;
	}

	public SQLWarning getWarnings() throws SQLException {
		return getError( );
	}

	public void clearWarnings() throws SQLException {
		// The warning is fetched and discarded, which clears it on the server side.
		getError( );
	}

	public
	Statement createStatement( int r, int c )
	throws SQLException {
		// Only the low ten bits of the concurrency argument are passed on.
		return new IDSStatement( this, r, c & 0x3FF );
	}

	public
	PreparedStatement prepareStatement(String s,int r,int c)
	throws SQLException {
		return new IDSPrepared( s, this, r, c & 0x3FF );
	}

	public
	CallableStatement prepareCall(String s,int r,int c)
	throws SQLException {
		return new IDSCallable( s, this, r, c & 0x3FF );
	}

}
