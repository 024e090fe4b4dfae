/*
 * Implements the client side of a wire protocol: requests framed with a client tag and optional
 * session id, compact signed integers, octet strings with null and empty markers, and replies that
 * are either binary status frames or HTTP-style status lines. Callers hold lock while issuing
 * request, any send calls and verify, then read reply fields, so sockets sharing a lock do not
 * interleave. Server messages are split into chained SQLException or SQLWarning objects. IO
 * failures are turned into SQLException through onException, which first notifies the watcher.
 */
package j102.sql;

import ids.net.Socket;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Observer;

public class IDSSocket extends ids.net.Socket {

 /**
  * Charset name for strings; null means strings are sent and read without one.
  */
 protected String encoder;
 protected int    sid;          /* session id, -1 if none */
 /**
  * Either this socket or the parent's lock, so sockets sharing a connection serialise on one
  * object.
  */
 protected IDSSocket lock;      /* used as sync lock */
 protected boolean closed;      /* set once the close request is sent */

 public static final int OCTET_STRING = 160;
 public static final int CLIENT_REQUEST = 0xA5;
 public static final int SERVER_REPLY   = 0xA6;
 public static final int FLUSH_STREAM   = 0xA7;
 public static final int NULL_OBJECT    = 0xA8;
 public static final int EMPTY_OCTET_STR= 0xA9;

 public Observer watcher;

 protected static final int  GET = 0x00 ;
 protected static final int POST = 0x80 ;
 protected static final int INFO = 0x10 ;
 protected static final int  SQL = 0x20 ;
 protected static final int EXEC = 0x30 ;
 protected static final int FETCH= 0x40 ;
 protected static final int META = 0x60 ;

 protected static final int CLOSE= 0 ;
 protected static final int ERROR= 1 ;
 protected static final int MORE = 2 ;
 protected static final int DATA = 3 ;
 protected static final int SID  = 4 ;

 protected static final int IN = 0 ;
 protected static final int OUT= 1 ;
 protected static final int COL= 2 ;
 protected static final int CLRP=3 ;
 protected static final int MAX= 4 ;
 protected static final int ROWS=5 ;
 protected static final int ESC= 6 ;
 protected static final int QTO= 7 ;
 protected static final int CAT= 8 ;
 protected static final int CANCL=9;
 protected static final int BATCH=10;

 protected static final int POS= 1 ;
 protected static final int ABS= 3 ;
 protected static final int REL= 4 ;

 protected static final int TRANS = 1;
 protected static final int ROLBK = 2;
 protected static final int COMMT = 3;
 protected static final int WRITE = 4;
 protected static final int TISOL = 5;

 protected static final int UPD = 6;
 protected static final int DEL = 7;
 protected static final int INS = 8;

 protected static final int QUERY= 0;
 protected static final int PREP = 1;
 protected static final int NAT  = 2;
 protected static final int CSR  = 3;

 protected IDSSocket(int size) {
    super (size);
    this.encoder = IDSDriver.encoder;
    this.lock = this;
 }

 protected IDSSocket(IDSSocket c, int size, boolean share)
    throws SQLException {
    super(size);
    try {
       encoder = c.encoder;
       watcher = c.watcher;
       sid = c.sid;
       if (!share) {
          // A socket that has a session id is always shared, even when share was false.
          share = sid != -1;
       }
       lock = share? c.lock: this;
       newSocket(c.lock, share);
    }
    catch (IOException x) {
       onException(x);
    }
 }

 /**
  * Set a character encoder.
  * Set the encoding name for strings; if null, bytes are converted
  * without an encoder.
  */
 public void setCharacterEncoder(String encoder) {
    // The encoder only changes when IDSDriver.jdk is positive; otherwise the call has no effect.
    if (IDSDriver.jdk > 0) {
       this.encoder = encoder;
    }
 }

 /**
  * Get character encoder
  * Get current encoding name in use, or null if none
  */
 public String getCharacterEncoder() {
    return this.encoder;
 }

 /**
  * Send an integer protocol
  */
 public void sendInt (int dat) throws java.io.IOException {
    // Values from -64 to 127 go out as one byte; larger values use the POST tag, and negatives
    // POST+16 with their magnitude, the prefixes readInt checks for.
    if (dat >= -0x40 && dat <= 0x7F) {
       send(dat);
    } else if (dat > 0) {
       sendObj (POST, dat);
    } else {
       sendObj (POST+16,-dat);
    }
 }

 /**
  * Send byte array
  */
 public void sendArray (String o) throws java.io.IOException {

    if (o == null) {
       send(NULL_OBJECT);
       return;
    }

    int bLen;

    if ((bLen = o.length()) == 0) {
       send(EMPTY_OCTET_STR);
       return;
    }

    sendObj(OCTET_STRING, bLen);
    send(o);
 }
 public void sendArray (byte[] o) throws java.io.IOException {
    sendArray (o, 0, (o != null)? o.length: 0);
 }
 public void sendArray (byte[] o, int pos, int len) throws java.io.IOException {

    if (o == null) {
       send(NULL_OBJECT);
       return;
    }

    if (len == 0) {
       send(EMPTY_OCTET_STR);
       return;
    }

    sendObj(OCTET_STRING, len);
    send(o, pos, len);
 }

 /**
  * Read an integer from the server.
  */
 public int readInt() throws IOException {
    int dat = read();
    if (dat <= 0x7F) {
       return dat;
    }
    // Bytes 0xC0 to 0xFF stand for -64 to -1, e.g., 0xFF gives -1.
    if (dat >= 0xC0) {
       return -0x40 | dat;
    }
    // A multi-byte form has top bits 100, bit 0x10 as the sign and a byte count of at most 4 in
    // the low nibble; anything else is rejected as BadData.
    if ((dat & 0xE0) == 0x80 && (dat & 0x0F) <= 4) {
       int val = read(dat & 0x0F);
       if ((dat & 0x10) == 0) {
          return val;
       }
       return -val;
    }
    throw BadData;
 }

 /**
  * Read an octet string
  */
 public byte[] readArray() throws IOException {
    int type = read();
 	 switch (type) {
    case OCTET_STRING:
    	 case EMPTY_OCTET_STR:
          return empty;
    	 case NULL_OBJECT:
          return null;
    default:
       // Tags OCTET_STRING+1 to +4 give the number of length bytes in their low bits, e.g., 162
       // means a two-byte length precedes the data.
       if (type < OCTET_STRING+1 || type > OCTET_STRING+4) {
          throw BadData;
       }
       return readBytes(read(type & 7));
    }
 }

 /**
  * Send string, encoding if necessary.
  */
 protected void sendContent(String data) throws java.io.IOException {

    if (encoder == null || data == null) {
       sendArray (data);
    }
    else {
       sendArray (data.getBytes(encoder));
    }
 }

 /**
  * Read a string, decoding if necessary.
  */
 protected String readString() throws IOException {

    byte[] b = readArray();
    if (b == null) {
       return null;
    }
    // If decoding yields an empty string, the raw bytes are converted with newString instead.
    if (encoder != null && b.length > 0) {
       String s = new String(b, encoder);
       if (s.length() > 0) {
          return s;
       }
    }
    return newString(b);
 }

 /**
  * Generic exception handler
  *
  * @exception SQLException always
  * @postconditions calls watcher.update(null, exception)
  */
 protected void onException(Exception x) throws SQLException {
    // The watcher is told before the throw; a non-SQL exception is wrapped with its toString as
    // the message.
    if (watcher != null) {
       watcher.update(null, x);
    }
    if (x instanceof SQLException) {
       throw (SQLException) x;
    }
    throw new SQLException(x.toString());
 }

 /**
  * Server is definitely not an IDS server exception
  */
 protected static IOException NotIDSS =
      new IOException("Remote host is not an IDS Server");
 /**
  * Type mangling exception
  */
 protected static IOException BadData =
      new IOException("Bad data type (possible bad network link)");

 /**
  * Shared empty byte[] reference
  */
 public static byte[] empty = new byte[0];

 /**
  * Send a generic request
  */
 protected void request(int b) throws java.io.IOException {
    if (closed) {
       throw new IOException("Socket closed");
    }
    // Without a session, the tag and request code form one two-byte value; with one, the SID code
    // is followed by the session id and then the request code.
    if (sid == -1) {
       send(CLIENT_REQUEST*0x100 | b, 2);
    }
    else {
       send(CLIENT_REQUEST*0x100+SID, 2);
       sendInt(sid);
       send(b);
    }
 }

 /**
  * Verify proper reply from server.
  *
  * @return true on status 200, false if the expected code was found
  * @exception SQLException if exception of server found
  * @exception IOException for IO errors
  */
 protected boolean verify(int b) throws IOException, SQLException {
    int code;

    // Pending output is flushed first, since no reply can arrive before the request is fully sent.
    flushOutput();
    if (peek() == SERVER_REPLY) {
       read();
       code = readInt();
       String more = readString();
       switch (code) {
       	 case 200:
             return true;
       }
       // Any code other than 200 or the expected one becomes an exception carrying the server
       // message.
       if (code == b) {
          return false;
       }
       throw error(more, code);
    }
    else {
       // an HTTP/... or Status: ... reply line
       String rply = readLn();
       if (!rply.startsWith("HTTP/") && !rply.startsWith("Status:")) {
          throw NotIDSS;
       }
       // E.g., "HTTP/1.0 403 Forbidden" leaves "403 Forbidden" and code 403; for 403 and 503 the
       // text after the code is the message, otherwise headers are skipped and the body string is
       // read.
       rply = rply.substring(rply.indexOf(' ')+1);
       code = Integer.parseInt(rply.substring(0, 3));
       switch (code) {
       case 200:
          return true;
       }
       if (b != code) {
          switch (code) {
          case 403: // Forbidden
          case 503: // Service Unavailable
             rply = rply.substring(4);
             break;
          default:
             while (readLn().length() != 0) { // skip all headers
                ;
             }
             rply = readString();
          }
          throw error(rply, code);
       }
       return false;
    }
 }

 /**
  * Split a server message into chained exceptions
  */
 protected SQLException error(String ret, int code) {
    SQLException x = null;
    SQLException n = null;
    int  offs;
    boolean warn = (code == 0); // call this w/error code 0 for warnings

    // E.g., "[S1000] Bad name (42)\n[01000] Note" yields state S1000, code 42 and message "[S1000]
    // Bad name", chained to state 01000 with code 0 and message "[01000] Note".
    while ((offs = ret.length()) > 0) {
       int eot = ret.indexOf("\n[");
       if (eot < 1) {
          eot = offs;
       }
       else {
          offs = eot + 1;
       }
       String trp = ret.substring(0, eot);
       ret = ret.substring(offs);

       int ofs, msc = trp.indexOf(']');
       // Without a leading bracketed state, the substring below gives an empty state.
       if (trp.charAt(0) != '[' || msc < 1) {
          msc = 1;
       }
       String stx = trp.substring(1, msc);
       code = 0;
       msc = eot-1;
       ofs = trp.lastIndexOf(" (");
       if (ofs > 0 && trp.charAt(msc)==')') {
          try {
             code = Integer.parseInt(trp.substring(ofs+2,msc));
             trp = trp.substring(0, ofs);
          }
          catch (NumberFormatException u) {
          }
       }
       n = (warn)? new SQLWarning(trp, stx, code):
                   new SQLException(trp, stx, code);
       if (x == null) {
          x = n;                // first in chunk
       }
       else {
          // setNextException appends to the end of the chain, so messages keep their server order.
          x.setNextException(n);
       }
    }
    // An empty message still yields a bare exception or warning.
    if (x == null) {
       x = (warn)? new SQLWarning(): new SQLException();
    }
    return x;
 }

 /**
  * Retrieve an error or warning from the server
  */
 protected SQLWarning getError() throws SQLException {
    try {
       synchronized (lock) {
          request(ERROR);
          verify(200);
          String sWarn = readString();
          if (sWarn == null) {
             return null;
          }
          // Code 0 makes error build SQLWarning objects, so the cast holds.
          return (SQLWarning) error(sWarn, 0);
       }
    }
    catch (IOException x) {
       onException(x);
    }
    return null;
 }

 /**
  * Set system to send command to close database connection
  */
 protected void close() throws SQLException {

    try {
       synchronized (lock) {
          // A socket whose shared lock owner is already closed sends nothing.
          if (!closed && !lock.closed) {
             request(POST);
             // closed is set before the reply is checked, so later requests fail even if the reply
             // is bad; both error paths still close the underlying socket.
             closed = true;
             verify(0);
             super.closeSocket();
          }
       }
    }
    catch (SQLException x) {
       super.closeSocket();
       throw x;
    }
    catch (IOException x) {
       super.closeSocket();
       onException(x);
    }
 }

 /**
  * Close on finalization
  */
 protected void finalize() throws Throwable {
    // Finalization sends the close request only if it has not already been sent.
    close();
 }

}
