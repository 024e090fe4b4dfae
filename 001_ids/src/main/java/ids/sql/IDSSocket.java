package ids.sql;

import ids.net.Socket;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Observer;

//  **************************************************************  
//  IDSSocket		 IDS Driver Network Communication Class	   *
//  **************************************************************  

/**
*
*  This class extends the Socket class to encapsulates the IDS
*  driver network protocol, providing utility methods for data
*  transmission.  Most method in this class are 'protected' and
*  thus cannot be called directly by user code.
*/
public class IDSSocket extends Socket
{

// Class Version

  protected static final String version = "4.1.4";
  protected static final String minimum = "4.0.1";


// Global Protocol Data Indentifiers

  public static final int OCTET_STRING = 0xA0;
  public static final int CLIENT_REQUEST = 0xA5;
  public static final int SERVER_REPLY = 0xA6;
  public static final int FLUSH_STREAM = 0xA7;
  public static final int NULL_OBJECT = 0xA8;
  public static final int EMPTY_OCTET_STR = 0xA9;


// Instance Variables

  protected int sid;                  // Connection Server-ID
  protected String encoder;           // Default Character Encoder
  protected String decoder;           // Character Decoder
  protected short bom;                // First Character
  protected boolean open;             // Open/Closed communications
  protected IDSSocket lock;           // Thread Locking plateform
  public Observer watcher;            // IDSEvent/Observer holder


// Static package members

  protected static int jdk;                             // JDK Version
  protected static String def_enc;                      // Default Enc.


// Static package constants

  private static String[] nsType =
    {
       "ARRAY",
       "REF"
    };

  protected static final int GET = 0x00;
  protected static final int POST = 0x80;

  protected static final int INFO = 0x10;         // Document type codes
  protected static final int SQL = 0x20;
  protected static final int EXEC = 0x30;
  protected static final int FETCH = 0x40;
  protected static final int META = 0x60;
  protected static final int BLOB = 0xC0;
  protected static final int CLOB = 0xC8;

  protected static final int CLOSE = 0;           // Server responses
  protected static final int ERROR = 1;
  protected static final int MORE = 2;
  protected static final int DATA = 3;
  protected static final int SID = 4;

  protected static final int IN = 0;              // UDT extraction modes
  protected static final int OUT = 1;
  protected static final int COL = 2;
  protected static final int CLRP = 3;

  protected static final int MAX = 4;             // Statement attributes
  protected static final int ROWS = 5;
  protected static final int ESC = 6;
  protected static final int QTO = 7;
  protected static final int CAT = 8;
  protected static final int CANCL = 9;
  protected static final int BATCH = 10;

  protected static final int POS = 1;             // Result Set Movement
  protected static final int ABS = 3;             // Requests
  protected static final int REL = 4;
  protected static final int PUT = 6;

  protected static final int TRANS = 1;           // Meta/CTRL attributes
  protected static final int ROLBK = 2;
  protected static final int COMMT = 3;
  protected static final int WRITE = 4;
  protected static final int TISOL = 5;
  protected static final int UPD = 6;
  protected static final int DEL = 7;
  protected static final int INS = 8;

  protected static final int QUERY = 0;           // Statement types
  protected static final int PREP = 1;
  protected static final int NAT = 2;
  protected static final int CSR = 3;
  protected static final int ROWID = 4;
  protected static final int SAVPT = 6;
  protected static final int HOLD = 7;
  protected static final int XA = 9;


// Static package messages

  protected static IOException BadData = new IOException
    ("Bad data type (possible bad network link)");

  protected static IOException NotIDSS = new IOException
    ("Remote host is not an IDS Server");

  protected static byte[] empty = new byte[0];


// Static initialization block

  static
  {
    String tmp = System.getProperty("java.version");

    // Allow char encoders on JDK1.1+ systems

    jdk = tmp.startsWith("1.0") ? 0 : (tmp.startsWith("1.1") ? 1 : 2);
    // Encoders are only set up on JDK 1.1 and later. Platform defaults ending in 8859_1, or ASCII,
    // leave def_enc null, so the default byte conversion is used.
    if (jdk > 0) {
      tmp = new OutputStreamWriter(System.out).getEncoding();
      if (!tmp.endsWith("8859_1") && !tmp.equals("ASCII")) def_enc = tmp;
    }
  }



  // **************************************************************
  // CLASS UTILITY METHODS
  // **************************************************************

  /**
   *  Construct data socket.
   *
   *    @param  size  Size of the I/O buffers.
   */

  protected IDSSocket(int size)
  {
    super(size);
    setCharacterEncoder(def_enc);
    // A primary socket serves as its own lock; secondary sockets may share the primary's lock.
    lock = this;
  }


  /**
   *  Construct secondary data socket.
   *
   *
   *   @param  ss      Existing primary socket.
   *   @param  size    Size of the I/O buffers.
   *   @param  cursor  Create a cursor connection flag.
   */

  protected IDSSocket(IDSSocket ss, int size, boolean cursor) throws SQLException
  {
    super(size);

    try
    {
      setCharacterEncoder((bom = ss.bom) < 0 ? null : ss.encoder);
      watcher = ss.watcher;
      sid = ss.sid;
      // Sockets tagged with a server id always share the primary's lock and are treated as cursor
      // connections.
      cursor = cursor || sid != -1;
      
      lock = cursor ? ss.lock : this;
      newSocket(ss.lock, cursor);   // Create socket connection
    }
    catch (IOException e) { onException(e); }
  }

  /**
   *  Set BOM and character encoder for this socket.
   */
  public void setCharacterEncoder(String enc)
  {
    if (jdk > 0)
    {
      // Choosing a new encoder clears the two top marker bits of bom. With no encoder, a set bom
      // picks a Unicode encoding without a marker, little-endian when the marked value is -2.
      if (enc != null && !enc.equals(encoder)) bom &= 0x3FFF;
      else if (bom != 0) enc = (bom |= 0xC000) == -2 ?
          "UnicodeLittleUnmarked" : "UnicodeBigUnmarked";

      this.decoder = enc;
      this.encoder = enc;

      if (enc != null) {
        int idx = enc.indexOf("Unmarked");
        if (idx > 0 && enc.startsWith("Unicode")) {
          // Reading uses the marked variant of the Unicode encoding, with the "Unmarked" suffix
          // removed.
          this.decoder = enc.substring(0, idx);
        }
      }
    }
  }

  /**
   *  Return the String encoding for this socket.
   */
  public String getCharacterEncoder()
  {
    return encoder;
  }

  /**
   *  Send signed integer value to server.
   *
   *    @param  n  Value to send.
   *
   */
  public void sendInt(int n) throws IOException
  { 
    // Values from -64 to 127 fit in one byte, matching how readInt() decodes single bytes; larger
    // values get a tagged header with 0x90 meaning negative.
    if (n >= -64 && n <= 127)
    {
      send(n);
    }
    else if (n > 0)
    {
      sendObj(0x80, n);
    }
    else
    {
      sendObj(0x90, -n);
    }
  }

  /**
   *  Send String to server - String may be null.
   *
   *
   *    @param s  String to send.
   */
  public void sendArray(String s) throws IOException
  { 
    if (s == null) send(NULL_OBJECT);
    else
    {
      int len = s.length();
      sendObj(OCTET_STRING, len);

      // A zero-length string sends only the header.
      if (len > 0) send(s);
    }
  }

  /**
   *  Send byte[] to server - array may be null.
   *
   *
   *    @param b  Byte Array to send.
   */
  public void sendArray(byte[] b) throws IOException
  { 
    if (b == null) send(NULL_OBJECT);
    else
    { 
      int len = b.length;
      sendObj(OCTET_STRING, len);

      if (len > 0) send(b, 0, len);
    }
  }

  /**
   *  Send byte[] to server - array may be null.
   *
   *
   *    @param b  Byte Array to send.
   */
  public void sendArray(byte[] b, int pos, int len) throws IOException
  { 
    if (b == null) send(NULL_OBJECT);
    else {
      sendObj(OCTET_STRING, len);

      if (len != 0) send(b, pos, len);
    }
  }


  /**
   *  Read signed integer value from server.
   *
   *    @return  Integer value or remote pointer.
   *
   */
  public int readInt() throws IOException
  { 
    int tmp = read();

    // Bytes up to 127 are positive values, bytes from 0xC0 up are negatives -64 to -1, and 0x80 or
    // 0x90 plus n is followed by an n-byte value with n at most 4.
    if (tmp <= 127)
    {
      return tmp;
    }
    else if (tmp >= 0xC0)
    {
      return tmp | 0xFFFFFFC0;
    }
    else if ((tmp & 0xE0) == 0x80 && (tmp & 15) <= 4)
    {
      int val = read(tmp & 15);
      return (tmp & 0x10) == 0 ? val : -val;
    }

    throw BadData;
  }


  /**
   *  Read String or byte array from server - may be null.
   *
   *    @return  String or byte array.
   */
  public byte[] readArray() throws IOException
  { 
    int tag = read();

    // Tags 0xA1 to 0xA4 give the byte width of the length that follows.
    if (OCTET_STRING < tag && tag <= (OCTET_STRING + 4))
      return readBytes(read(tag & 7));

    if (tag == NULL_OBJECT) return null;
    if (tag == EMPTY_OCTET_STR) return empty;

    throw BadData;
  }


  /**
   *  Encode String and send it to the server.
   *
   *    @param   s  String to encode.
   */
  protected void sendString(String s) throws IOException
  {
    if (encoder != null && s != null)
      sendArray(s.getBytes(encoder));
    else
      sendArray(s);
  }

  static protected String getString(byte[] b, String encoder)
    throws IOException
  {
    // If decoding produces an empty string, the data falls back to the default conversion.
    if (encoder != null && b.length > 0) {
      String str = new String(b, encoder);
      if (str.length() > 0) return str;
    }
    return newString(b);
  }

  /**
   *  Read (and decode) String from server - may be null.
   *
   *    @return  String or byte array.
   */
  protected String readString() throws IOException
  { byte[] b = readArray();
    return b == null ? null : getString(b, decoder);
  }

  /**
   *  Read String from server - may be null.
   *
   *    @return  String or byte array.
   */
  protected String readBStr() throws IOException
  { byte[] b = readArray();
    return b == null ? null : newString(b);
  }


  /**
   *  Handle Driver I/O Exceptions.
   *
   *  If the Exception is a SQLException, re-throw it.  Otherwise,
   *  throw a new SQLException with the message string from the
   *  original Exception.
   *
   * @exception  SQLException  New or re-thrown SQL Exception.
   */
  protected void onException(Exception e) throws SQLException
  { if (watcher != null) watcher.update(null, e);
    if (e instanceof SQLException) throw (SQLException)e;
    SQLException se = new SQLException(e.toString());
    try
    { se.initCause(e);
    }
    catch (Throwable ex) {}
    throw se;
  }


  /**
   *  Return Unsupported Feature SQL Exception.
   *
   *  Return a SQL Exception which indicates that the requested
   *  feature is not supported.  A function type other than
   *  0 may be passed to indicate that the caller is a
   *  call-back and that the parameter type is not supported.
   *
   * @param      type  Type of feature.
   *
   * @return  resulting SQLException.
   */
  static protected SQLException noSupport(int type)
  {
    return new SQLException
      (type == 0 ? "Unsupported feature" :
       ("Unsupported data type: " + nsType[type - 1]));
  }


  /**
   *  Socket output.
   *
   *  Send a 2 byte request and the global global IDS socket
   *  identifier to the server.
   */
  protected void request(int req) throws IOException
  {
    if (!open) throw new IOException("Socket closed");
    if (sid == -1) {
      // Without a server id the request is the 0xA5 tag and the request code as two bytes; with
      // one, the SID marker, the id, and then the code.
      send(CLIENT_REQUEST << 8 | req, 2);
    } else {
      send((CLIENT_REQUEST << 8) | SID, 2);
      sendInt(sid);
      send(req);
    }
  }

  /**
   *  Verify server response.
   *
   *  Flush the output buffer, Check the server responce and read
   *  the response object.  If the server returns a status code
   *  equal to success or the expected response code, return normally,
   *  else throw a SQLException with the error message text and
   *  response code received from the server.
   */
  protected boolean verify(int rsp) throws IOException, SQLException
  {
    flushOutput();

    // A native reply starts with the SERVER_REPLY byte; anything else must be an HTTP-style status
    // line.
    if (peek() == SERVER_REPLY) {
      read();
      int code = readInt();
      byte[] msg = readArray();
      // 200 always counts as success; a matching expected code returns false.
      if (code == 200) return true;
      if (code == rsp) return false;
      throw error(msg, code);
    }

    String rq = readLn();
    if (!rq.startsWith("HTTP/") && !rq.startsWith("Status:"))
      throw NotIDSS;

    String rc = rq.substring(rq.indexOf(' ') + 1);
    int status = Integer.parseInt(rc.substring(0, 3));
    if (status == 200) return true;
    if (rsp == status) return false;
    if (status == 503 || status == 403) throw new SQLException(rc.substring(4));

    // Toss MIME HTTP header

    while (readLn().length() != 0);
    throw error(readArray(), status);
  }


  /**
   *  Create SQL Exception from byte array.
   *
   *  Receive the remotely generated error message in UTF8 from
   *  the server specified error code and return a SQLException
   *  or SQLWarning containing the error text and error code.
   *
   *
   * @param  msg      Server error or warning message.
   * @param  et       Error type code.
   *
   * @return  Resulting SQL Exception.
   */
  protected SQLException error(byte[] msg, int et) throws IOException
  {
    SQLException out = null;
    SQLException ex;

    boolean warn = et == 0;
    String tmp = new String(msg, "UTF8");
    String mem;
    int nl;
    int len;
 
    while ((len = tmp.length()) > 0)
    {
      // The message is split into entries at each newline followed by "[". An entry looks like
      // "[state] text (code)", and the entries are chained in order.
      if ((nl = tmp.indexOf("\n[")) < 1) nl = len;
      else len = nl + 1;
      mem = tmp.substring(0, nl);
      tmp = tmp.substring(len);
      int br = mem.indexOf(']');
      // Without a leading bracketed state, the state is empty.
      if (mem.charAt(0) != '[' || br < 1) br = 1;
      String sd = mem.substring(1, br);
      int ec = 0;
      int eb = nl - 1;

      // A trailing number in parentheses becomes the vendor code and is removed from the text; if
      // it is not numeric, the text is left whole.
      if ((br = mem.lastIndexOf(" (")) > 0 && mem.charAt(eb) == ')')
        try { ec = Integer.parseInt(mem.substring(br + 2, eb)); mem = mem.substring(0, br); }
        catch (NumberFormatException e) {}

      ex = warn ? new SQLWarning(mem, sd, ec) : new SQLException(mem, sd, ec);
      if (out == null) out = ex;
      else out.setNextException(ex);
    }

    // An empty message still produces an exception, or a warning.
    return out != null ? out : warn ? new SQLWarning() : new SQLException();
  }


  /**
   *  Retrieve SQL Warning.
   *
   *  Request current Warning string from server - if existing,
   *  marshel the return warning or return null.
   * @return  Resulting SQL Warning.
   *
   * @exception  SQLException  resulting SQLException.
   */
  protected SQLWarning getError() throws SQLException
  {
    byte[] b;
    try
    {
      synchronized (lock)
      {
        request(ERROR);
        verify(200);
        if ((b = readArray()) != null)
          return (SQLWarning)(error(b, 0));
      }
    }
    catch (IOException e) { onException(e); }
    return null;
  }


  /**
   *  Close socket communications.
   */
  protected void close() throws SQLException
  {
    try
    {
      synchronized (lock)
      {
        if (open && lock.open) {
          request(POST);
          // Marking the socket closed before verify means an error during the close handshake
          // cannot start another close, so the socket is closed whatever the reply.
          open = false;
          try { verify(CLOSE); }
          finally { closeSocket(); }
        }
      }
    }
    catch (IOException e) { closeSocket(); onException(e); }
  }

  /**
   *  Finalize connection.
   */
  protected void finalize() throws Throwable
  { if (open) close();
  }

}

/* IDSSocket.java (End) */
