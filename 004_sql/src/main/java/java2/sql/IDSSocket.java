/*
 * Extends a socket with the framing used to talk to an IDS server: compact integer and
 * octet-string encodings, request headers that can carry a session id, and reply checks that
 * accept both binary replies and HTTP-style status lines. Server error text is parsed into chained
 * SQLException or SQLWarning objects. Callers synchronize on lock, which child sockets may share
 * with their parent, around each request, verify and read sequence. The static block picks the JDK
 * level and default encoding used by every new socket.
 */
package java2.sql;

import ids.net.Socket;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Observer;

//*********************************************************************//
//*** IDS internal socket handler
//*********************************************************************//
public class IDSSocket extends Socket {


// *** Class data ****************************************************
protected String encoder, decoder;
protected int sid;
protected short bom; // byte-order-mark
/**
 * Either this socket or a parent socket whose lock and session are shared.
 */
protected IDSSocket lock;
protected boolean open;

protected static final String version = "4.1.4";
protected static final String minimum = "4.0.1";
protected static String def_enc;
protected static int jdk;
public static final int OCTET_STRING = 0xA0;
public static final int CLIENT_REQUEST = 0xA5;
public static final int SERVER_REPLY = 0xA6;
public static final int FLUSH_STREAM = 0xA7;
public static final int NULL_OBJECT = 0xA8;
public static final int EMPTY_OCTET_STR = 0xA9;
public Observer watcher;
private static String[] nsType;
static {
	String s = System.getProperty("java.version");
	// Only the 1.0 prefix gives level 0, and encoder handling is skipped at that level.
	jdk = (s.startsWith("1.0") ? 0 : (s.startsWith("1.1") ? 1 : 2));
	if (jdk > 0) {
		s = new OutputStreamWriter(System.out).getEncoding();
		// A console encoding ending in 8859_1, or equal to ASCII, leaves the default encoding
		// null.
		def_enc = (s.endsWith("8859_1") || s.equals("ASCII") ? null : s);
	}
	// noSupport indexes this array with dt-1, so dt 1 names ARRAY and dt 2 names REF.
	nsType = new String[] {
		"ARRAY", "REF"
	};
}

// Internal request codes
protected static final int GET = 0x00;
protected static final int POST = 0x80;
protected static final int INFO = 0x10;
protected static final int SQL = 0x20;
protected static final int EXEC = 0x30;
protected static final int FETCH = 0x40;
protected static final int META = 0x60;
protected static final int BLOB = 0xC0;
protected static final int CLOB = 0xC8;
// Status codes
protected static final int CLOSE = 0x00;
protected static final int ERROR = 0x01;
protected static final int MORE = 0x02;
protected static final int DATA = 0x03;
protected static final int SID = 0x04;
// SQL sub-codes
protected static final int IN = 0x00;
protected static final int OUT = 0x01;
protected static final int COL = 0x02;
protected static final int CLRP = 0x03;
protected static final int MAX = 0x04;
protected static final int ROWS = 0x05;
protected static final int ESC = 0x06;
protected static final int QTO = 0x07;
protected static final int CAT = 0x08;
protected static final int CANCL = 0x09;
protected static final int BATCH = 0x0A;
// 'Move' sub-codes
protected static final int POS = 0x01;
protected static final int ABS = 0x03;
protected static final int REL = 0x04;
protected static final int PUT = 0x06;
// Info sub-codes
protected static final int TRANS = 0x01;
protected static final int ROLBK = 0x02;
protected static final int COMMT = 0x03;
protected static final int WRITE = 0x04;
protected static final int TISOL = 0x05;
protected static final int UPD = 0x06;
protected static final int DEL = 0x07;
protected static final int INS = 0x08;
// Statement types
protected static final int QUERY = 0x00;
protected static final int PREP = 0x01;
protected static final int NAT = 0x02;
protected static final int CSR = 0x03;
protected static final int XA = 0x09;

// Common Exceptions
protected static IOException NotIDSS = new IOException("Remote host is not an IDS Server");
protected static IOException BadData = new IOException("Bad data type (possible bad network link)");
protected static byte[] empty = new byte[0];


// Constructors
protected IDSSocket(int id) {
	super(id);
	setCharacterEncoder(def_enc);
	lock = this;
}
protected IDSSocket(IDSSocket s, int id, boolean reuse) throws SQLException {
	super(id);
	try {
		// A negative bom passes null, so setCharacterEncoder rebuilds the Unicode encoding from
		// bom.
		setCharacterEncoder((bom = s.bom) < 0 ? null : s.encoder);
		watcher = s.watcher;
		sid = s.sid;
		// A parent with a session id always shares its lock.
		if (!reuse) reuse = sid != -1;
		lock = (reuse ? s.lock : this);
		newSocket(s.lock, reuse);
	} catch (IOException e) { onException(e); }
}


// *** Encoder handling **********************************************
public void setCharacterEncoder(String enc) {
	if (jdk > 0) {
		if (enc == null || enc.equals(encoder)) {
			// OR-ing in the top two bits makes bom negative, which marks a Unicode encoding
			// derived from it: -2 selects little-endian and any other value big-endian. Naming a
			// different explicit encoding clears those bits instead.
			if (bom != 0) { bom |= 0xC000; enc = (bom == -2 ? "UnicodeLittleUnmarked" : "UnicodeBigUnmarked"); }
		} else bom &= 0x3FFF;
		decoder = enc;
		encoder = enc;
		if (enc != null) {
			int ix = enc.indexOf("Unmarked");
			// The decoder drops the Unmarked suffix, e.g. UnicodeBigUnmarked decodes as
			// UnicodeBig.
			if (ix > 0 && enc.startsWith("Unicode")) decoder = enc.substring(0, ix);
		}
	}
}
public String getCharacterEncoder() {
	return encoder;
}


// *** Data block handling *******************************************
public void sendInt(int n) throws IOException {
	// Values from -64 to 127 take one byte. Others send header 0x80 for positive values or 0x90
	// for negative ones, followed by the magnitude.
	if (-64 <= n && n <= 127) send(n);
	else if (n > 0) sendObj(0x80, n);
	else sendObj(0x90, -n);
}
public void sendArray(String s) throws IOException {
	if (s == null) send(NULL_OBJECT);
	else {
		sendObj(OCTET_STRING, s.length());
		if (s.length() > 0) send(s);
	}
}
public void sendArray(byte[] b) throws IOException {
	if (b == null) send(NULL_OBJECT);
	else {
		sendObj(OCTET_STRING, b.length);
		if (b.length > 0) send(b, 0, b.length);
	}
}
public void sendArray(byte[] b, int ofs, int len) throws IOException {
	if (b == null) send(NULL_OBJECT);
	else {
		sendObj(OCTET_STRING, len);
		if (len != 0) send(b, ofs, len);
	}
}

public int readInt() throws IOException {
	int m, n = read();
	// Bytes up to 127 are the value itself, and bytes from 0xC0 up are sign-extended, so 0xFF
	// reads as -1 and 0xC0 as -64. Headers 0x80 to 0x9F give a byte count of at most 4 in the low
	// nibble, and bit 0x10 negates the value. Anything else is BadData.
	if (n <= 127) m = n;
	else if (n >= 0xC0) m = (n |= 0xFFFFFFC0);
	else if ((n & 0xE0) == 0x80 && (m = (n & 0xF)) <= 4) {
		m = read(m);
		if ((n & 0x10) != 0) m = -m;
	} else throw BadData;
	return m;
}
public byte[] readArray() throws IOException {
	byte[] b;
	int n = read();
	// Tags 0xA1 to 0xA4 carry the width of the length field in their low three bits.
	if (OCTET_STRING < n && n <= 0xA4) {
		int len = read(n & 7);
		if (len < 0) throw BadData;
		b = readBytes(len);
	}
	else if (n == NULL_OBJECT) b = null;
	else if (n == EMPTY_OCTET_STR) b = empty;
	else throw BadData;
	return b;
}
protected void sendString(String s) throws IOException {
	if (encoder == null || s == null) sendArray(s);
	else sendArray(s.getBytes(encoder));
}
/**
 * Falls back to newString when there is no encoding, when the bytes are empty, or when decoding
 * yields an empty string.
 */
protected static String getString(byte[] b, String enc) throws IOException {
	if (enc != null && b.length > 0) {
		String s = new String(b, enc);
		if (s.length() > 0) return s;
	}
	return newString(b);
}
protected String readString() throws IOException {
	byte[] b = readArray();
	return (b == null ? null: getString(b, decoder));
}
protected String readBStr() throws IOException {
	byte[] b = readArray();
	return (b == null ? null: newString(b));
}


// *** IDS frame support *********************************************
protected static SQLException noSupport(int dt) {
	return new SQLException(dt == 0 ? "Unsupported feature" : "Unsupported data type: "+nsType[dt-1]);
}
/**
 * Always throws, after notifying any watcher, and wraps exceptions that are not SQLExceptions.
 */
protected void onException(Exception e) throws SQLException {
	if (watcher != null) watcher.update(null, e);
	if (e instanceof SQLException) throw (SQLException)e;
	else throw new SQLException(e.toString());
}
protected void request(int what) throws IOException {
	if (open) {
		// Without a session the two-byte header carries the request code. With one, the header
		// carries SID, followed by the session id and then the code.
		if (sid == -1) send(CLIENT_REQUEST << 8 | what, 2);
		else {
			send(CLIENT_REQUEST << 8 | SID, 2); // request prefixed with session id
			sendInt(sid);
			send(what);
		}
	} else throw new IOException("Socket closed");
}
/**
 * Returns true on 200, false when the status equals mask, and throws for anything else. Output is
 * flushed first so the request reaches the server before the reply is read.
 */
protected boolean verify(int mask) throws IOException,SQLException {
	int n;
	flushOutput();
	if (peek() == SERVER_REPLY) {
		read(); // consume server reply
		n = readInt();
		byte[] b = readArray();
		if (n == 200) return true;
		if (n == mask) return false;
		throw error(b, n);
	}
	String s = readLn();
	if (!s.startsWith("HTTP/") && !s.startsWith("Status:")) throw NotIDSS;
	// Keeps the text after the first space. For example, "HTTP/1.0 404 Not Found" gives status
	// 404, and substring(4) gives "Not Found".
	s = s.substring(s.indexOf(' ') + 1);
	n = Integer.parseInt(s.substring(0, 3));
	if (n == 200) return true;
	else if (mask != n) {
		if (n == 503 || n == 403) throw new SQLException(s.substring(4));
		while (readLn().length() != 0); // read/ignore header
		throw error(readArray(), n);
	} else return false;
}
/**
 * Splits the UTF-8 text at each "\n[" into entries of the form "[state] message (code)" and chains
 * them. For example, "[S1000] Bad row (42)" yields SQLState S1000, vendor code 42 and the message
 * "[S1000] Bad row". A code of 0 builds warnings instead of exceptions.
 */
protected SQLException error(byte[] b, int code) throws IOException {
	SQLException e = null;
	SQLException p;
	boolean warn = (code == 0);
	int n, x;
	String s = new String(b, "UTF8"), t;
	while (s.length() > 0) {
		n = s.length();
		if ((x = s.indexOf("\n[")) < 1) x = n;
		else n = x + 1;
		t = s.substring(0, x);
		s = s.substring(n);
		if (t.charAt(0) != '[' || (n = t.indexOf(']')) < 1) n = 1;
		String st = t.substring(1, n);
		x = 0;
		n = t.length() - 1;
		int lp = t.lastIndexOf(" (");
		if ((lp > 0) && (t.charAt(n) == ')')) {
			try {
				x = Integer.parseInt(t.substring(lp+2, n));
				t = t.substring(0, lp);
			} catch (NumberFormatException nfe) { }
		}
		// A code of 0 builds warnings, which getError relies on for its cast.
		p = (warn ? new SQLWarning(t, st, x) : new SQLException(t, st, x));
		if (e == null) e = p; else e.setNextException(p);
	}
	if (e == null) e = (warn ? new SQLWarning() : new SQLException());
	return e;
}
protected SQLWarning getError() throws SQLException {
	try {
		synchronized(lock) {
			request(ERROR);
			verify(200);
			byte[] b = readArray();
			if (b != null) return (SQLWarning)error(b, 0);
		}
	} catch (IOException e) { onException(e); }
	return null;
}
protected void close() throws SQLException {
	try {
		synchronized(lock) {
			// Both this socket and the lock owner must still be open. open is cleared before the
			// reply is checked, so a second call does not send another close.
			if (open && lock.open) {
				request(POST);
				open = false;
				verify(CLOSE);
				closeSocket();
			}
		}
	} catch (IOException e) { closeSocket(); onException(e); }
}
protected void finalize() throws Throwable {
	if (open) close();
}


} //IDSSocket
