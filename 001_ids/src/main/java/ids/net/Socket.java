package ids.net;

import ids.ssl.SSLContext;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;

/**
 * Buffered socket which connects either directly, through an HTTP tunnel
 * ('CONNECT' request), a Socks v4 proxy, a Socks v5 proxy, an HTTP stream
 * or a named pipe.
 */
public class Socket
{
    protected java.net.Socket sock;
    private RandomAccessFile pipe;
    private java.io.InputStream sin;
    private java.io.OutputStream sout;
    private byte[] iBuf;
    private byte[] oBuf;
    private int oPos;
    private int iPos;
    private int iEnd;
    private int type;
    protected InetAddress addr;
    protected String host;
    protected int port;
    protected String uid;
    protected String pwd;
    private String cgi;
    protected int oCnt;

    public final static int DIRECT = 0<<0;
    public final static int SOCKS_V4 = 1<<0;
    public final static int SOCKS_V5 = 2<<0;
    public final static int SOCKS = 3;
    public final static int TUNNEL = 4<<0;
    public final static int HTTP = 8<<0;
    public final static int PIPE = 16<<0;

    private final static int S5_REQ_METH = 327936;
    private final static int S5_CONNECT = 83951619;
    private final static int S4_CONNECT = 67174400;
    private final static int S5_NO_AUTH = 0;
    private final static int S5_UID_PWD = 2;


    /**
     * Internal constructor using size of I/O buffers
     */
    public Socket(int size) {
        iBuf = new byte[size];
        oBuf = new byte[size];
    }

    /**
     * Set the underlying socket and take its streams
     * @param sock communication socket
     */
    protected void setSocket(java.net.Socket sock) throws IOException {
        this.sock = sock;
        sin = sock.getInputStream();
        sout = sock.getOutputStream();
    }

    /**
     * Set buffer for relaing data by other socket
     * @params socket relaing socket
     */
    protected void setRelay(Socket socket) {
        // Swaps output streams with the other socket so each socket's input is written to the
        // other's peer.
        java.io.OutputStream of = socket.sout;
        socket.sout = sout;
        sout = of;
        // Sharing one buffer for input and output marks both sockets as relaying, which relay()
        // tests. The other socket's unread input moves to the start of the buffer it now shares.
        System.arraycopy(socket.iBuf, socket.iPos, oBuf, 0, socket.iEnd -= socket.iPos);
        socket.iPos = 0;
        socket.iBuf = socket.oBuf = oBuf;
        oBuf = iBuf;
        // Move unread input to the start of the buffer
        if (iPos > 0) {
            System.arraycopy(iBuf, iPos, iBuf, 0, iEnd - iPos);
            iEnd -= iPos;
            iPos = 0;
        }
    }

    /**
     * Relay data by socket to other socket. This is relatively low level
     * mechanism: user can not control how much data are read&transmited.
     * This method is blocking; it runs while the input and output buffers
     * are shared and ends with an exception in case of error.
     */
    public void relay() throws IOException {
        while (iBuf == oBuf) { // buffers are shared while relaying
            // The bytes just read are the output, so flushing sends them on unchanged.
            oPos = fill(1);
            flushOutput();
            // Resets the read end so the next fill uses the whole shared buffer.
            iEnd = 0;
        }
    }

    /**
     * Get real socket
     * @returns socket
     */
    public java.net.Socket getSocket() {
        return sock;
    }

    /**
     * Get input stream
     * @returns the InputStream object to read data from the socket
     */
    public java.io.InputStream getInputStream() {
        return sin;
    }

    /**
     * Get output stream
     * @returns the OutputStream object to write data to the socket
     */
    public java.io.OutputStream getOutputStream() {
        return sout;
    }

    /**
     * Get socket type: DIRECT, TUNNEL, SOCKS_V4, SOCKS_V5, HTTP or PIPE
     * @return socket type
     */
    public int getSocketType() {
        return type;
    }

    /**
     * Set socket type: DIRECT, SOCKS_V4, SOCKS_V5, SOCKS, TUNNEL,
     * HTTP or PIPE
     * @param type socket type
     */
    public void setSocketType(int type) {
        this.type = type;
    }

    private void connect(String host, int port) throws IOException {
        if (type == PIPE) {
            try {
                pipe = new RandomAccessFile(host, "rw");
                sin = new FileInputStream(pipe.getFD());
                sout = new FileOutputStream(pipe.getFD());
            } catch (IOException x) {
                try {
                    // If the path cannot be opened as a file, the pipe classes are loaded by name;
                    // any failure there reports the original file error.
                    sout = (java.io.OutputStream)Class.forName("ids.net.OutputPipe").newInstance();
                    sin = (java.io.InputStream)Class.forName("ids.net.InputPipe").newInstance();
                    if (!((InputStream)sin).connect(host, sout)) {
                        throw x;
                    }
                } catch (Throwable x1) {
                    throw x;
                }
            }
        } else {
            if (addr != null) {
                sock = new java.net.Socket(addr, port);
            } else {
                sock = new java.net.Socket(host, port);
            }
            sin = sock.getInputStream();
            sout = sock.getOutputStream();
        }
        // This method can be used to reopen a socket, so clear I/O buffer
        iEnd = 0;
        iPos = 0;
        oPos = 0;
    }


    /**
     * Create socket to specified host and port.
     * @param host Remote host name
     * @param port Remote host connection port
     * @param cgi URL to proceed in case of HTTP socket
     * @return socket type used for connection (it can differ from requested type in case of "auto" socket type)
     */
    public int newSocket(String host, int port, String cgi) throws IOException
    {
        int space;
        int type = 0;

        // Only proxy types take this branch; a failed attempt at one proxy kind falls through to
        // the next, and the local type stays 0 unless one succeeds.
        if ((this.type & (Socket.SOCKS|Socket.TUNNEL)) != 0) {
            // A user name without a password is sent with an empty password, so the later
            // pwd.length() calls and base64 never see null.
            if (uid != null && pwd == null) {
                pwd = "";
            }
            if ((this.type & Socket.TUNNEL) != 0) {
                connect(this.host, this.port);
                send("CONNECT "+host+':'+Integer.toString(port));
                if (uid == null) {
                    // No password proxy authentication
                    send(Socket.HTTP_2CRLF);
                } else {
                    send(Socket.HTTP_CRLF);
                    send(Socket.PROXY_AUTH);
                    send(base64(uid+':'+pwd));
                    send(Socket.TWO_CRLF); // end of request
                }
                String resp = null;
                try {
                    flushOutput();
                    // The first line is the status line; the loop then discards header lines up to
                    // the empty line ending the reply, so the tunnelled stream starts clean.
                    resp = readLn();
                    while (readLn().length() != 0);
                } catch (IOException x) {}
                // Example: "HTTP/1.0 200 Connection established" passes because the text after the
                // first space, trimmed, starts with "200 ".
                if (resp != null && resp.startsWith("HTTP/") &&
                    (space = resp.indexOf(' ')) > 0 &&
                    resp.substring(space).trim().startsWith("200 ")
                ) {
                    type = Socket.TUNNEL;
                    this.type = type;
                } else if (resp != null) {
                    throw new IOException(resp);
                }
            }

            // Reconnects to the proxy even if the tunnel attempt left a connection open, so each
            // protocol starts on a fresh stream.
            if ((this.type & Socket.SOCKS_V5) != 0) {
                connect(this.host, this.port);
                int meth = Socket.S5_REQ_METH;
                if (uid != null) {
                    // Sets the method byte in the last of the three bytes sent, so the server may
                    // choose user/password authentication.
                    meth |= Socket.S5_UID_PWD;
                }
                // send authentication methods
                send(meth, 3);
                flushOutput();
                int majVer, mode;
                try {
                    // read server response
                    majVer = read();   // version
                    mode = read();     // mode
                } catch (IOException x) {
                    majVer = -1;
                    mode = -1;
                }
                if (majVer == 5 && (mode == Socket.S5_NO_AUTH ||
                                    mode == Socket.S5_UID_PWD)
                ) {
                    // select authentication mode
                    if (mode == Socket.S5_UID_PWD) {
                        // Each field is preceded by a one-byte length; the length is taken from
                        // the string length, so each character is sent as one byte.
                        send(1); // version
                        send(uid.length());
                        send(uid);
                        send(pwd.length());
                        send(pwd);
                    }
                    send(Socket.S5_CONNECT, 4);
                    // The target is always sent as a domain name with a one-byte length, leaving
                    // name resolution to the proxy.
                    send(host.length());
                    send(host);
                    send(port, 2);
                    flushOutput();
                    byte[] buf = new byte[4];
                    // With user/password mode the server sends the two-byte authentication reply
                    // before the connect reply.
                    if (mode == Socket.S5_UID_PWD) {
                        // read authentication succeed or not
                        readBytes(buf, 0, 2); // version+succeed
                    }
                    if (mode == Socket.S5_NO_AUTH
                        || (mode == Socket.S5_UID_PWD && buf[1] == 0))
                    {
                        // read result of connect
                        readBytes(buf, 0, 4); // version + result + reserved + address type
                        // The fourth reply byte selects how many bytes remain: the bound address
                        // plus a two-byte port.
                        switch (buf[3]) {
                          case 1:
                            // IP V4
                            readBytes(6);
                            break;
                          case 3:
                            // Domain name
                            readBytes(read(1)+2);
                            break;
                          case 4:
                            // IP V6
                            readBytes(18);
                            break;
                          default:
                            throw new IOException("Bad SOCKS v5 server");
                        }
                    }
                    // For no-auth mode buf[1] is the connect result; for user/password mode it is
                    // that result if authentication passed, otherwise the nonzero authentication
                    // status.
                    if (buf[1] == 0) {
                        type = Socket.SOCKS_V5;
                        this.type = type;
                    } else {
                        throw new IOException("SOCKS v5 proxy authentication failed");
                    }
                }
            }

            // Pass 0 asks the proxy to resolve the host name; pass 1, tried only if pass 0 fails,
            // resolves it locally and sends the raw address.
            for (int pass = 0; (this.type & Socket.SOCKS_V4) != 0 && pass < 2; pass++) {
                connect(this.host, this.port);
                // send request (Socket v4): version + connect command + port + network address + user + 0
                send(Socket.S4_CONNECT | (port & 0xFFFF), 4);
                if (pass == 0) {
                    // Either try to solve it on the proxy server
                    // (SOCKS v4a) or use network address
                    send(0xFF, 4);
                } else {
                    send(InetAddress.getByName(host).getAddress());
                }
                if (uid != null) {
                    send(uid);
                }
                send(0);
                if (pass == 0) {
                    send(host);
                    send(0);
                }
                flushOutput();
                // read server response
                try {
                    // The reply is always 8 bytes; a read failure just moves on to the next pass.
                    byte[] resp = readBytes(8);
                    if ((resp[0] == 0 || resp[0] == 4) && resp[1] == 90) {
                        type = Socket.SOCKS_V4;
                        this.type = type;
                        break;
                    }
                } catch (IOException e) {}
            }
            // No proxy protocol succeeded.
            if (type == 0) {
                throw new IOException("Cannot connect through proxy server");
            }
            // Cached so that a later newSocket(Socket, boolean) can reconnect to the same proxy
            // address.
            addr = getInetAddress();
        } else { // DIRECT, HTTP or PIPE
            IOException ex = null;
            if (this.type != Socket.HTTP) {
                try {
                    connect(host, port);
                } catch(IOException x) {
                    // Only DIRECT falls back to HTTP; PIPE and other failures are rethrown as is.
                    if (this.type != Socket.DIRECT) {
                        throw x;
                    }
                    this.type = Socket.HTTP;
                    ex = x;
                }
            }
            if (this.type == Socket.HTTP) {
                try {
                    sin = new InputStream();
                    sout = new OutputStream(host, port, cgi, (InputStream)sin);
                    // Drops what a connection this one replaces (after a Via: reply) left unread
                    iEnd = 0;
                    iPos = 0;
                } catch (IOException x) {
                    // When HTTP was a fallback, the earlier direct-connect error is the one
                    // reported.
                    throw (ex != null) ? ex : x;
                }
            }
        }
        // Stored only after success, so a failed attempt keeps the previous target.
        this.host = host;
        this.port = port;
        this.cgi = cgi;
        return this.type;
    }


    /**
     * Get remote host address
     * @return remote host address
     */
    public InetAddress getInetAddress() {
        return sock.getInetAddress();
    }

    /**
     * Send string to the socket
     * @param s string to be send
     */
    public void send(String s) throws IOException
    {
        byte[] oBuf = this.oBuf;
        int oPos = this.oPos;
        int oAvail = oBuf.length - oPos;
        int n = s.length();
        int i = 0;
        // The equality case also flushes, so the buffer never stays completely full after this
        // loop.
        while (n >= oAvail) {
            n -= oAvail;
            while (oAvail-- > 0) {
                // Each char keeps only its low 8 bits.
                oBuf[oPos++] = (byte)s.charAt(i++);
            }
            sout.write(oBuf, 0, oAvail = oBuf.length);
            oCnt += oAvail;
            oPos = 0;
        }
        while (n-- > 0) {
            oBuf[oPos++] = (byte)s.charAt(i++);
        }
        this.oPos = oPos;
    }


    /**
     * Send sequence of bytes to the socket
     * @param val integer value to be sent
     * @param dim dimension of integer in bytes
     */
    public void send(int val, int dim) throws IOException
    {
        byte[] oBuf = this.oBuf;
        // Flushes first when the value would not fit, so its bytes are never split across writes.
        if (oBuf.length - oPos < dim) { // buffer overflow
            flushOutput();
        }
        // Big-endian: the low byte goes last. Example: val 0x1234, dim 2 gives 0x12 then 0x34.
        oBuf[oPos+dim-1] = (byte)val;
        if (dim > 1) {
            oBuf[oPos+dim-2] = (byte)(val>>8);
        }
        if (dim > 2) {
            oBuf[oPos+dim-3] = (byte)(val>>16);
        }
        if (dim > 3) {
            oBuf[oPos+dim-4] = (byte)(val>>24);
        }
        oPos += dim;
    }


    /**
     * Send object reference
     * @param objType object type bits, combined with the reference size in the first byte
     * @param ref object reference
     */
    public void sendObj(int objType, int ref) throws IOException
    {
        byte[] oBuf = this.oBuf;
        // Negative refs also take 4 bytes. Example: ref 300 gives dim 2 and the bytes objType|2,
        // 0x01, 0x2C.
        int dim = (ref >>> 24 > 0) ? 4 : (ref < 256) ? 1 : (ref < 65536) ? 2 : 3;
        if (oBuf.length - oPos < dim+1) {
            flushOutput();
        }
        // The low bits of the first byte carry the length, so objType must leave those bits free.
        oBuf[oPos] = (byte)(objType|dim);
        oBuf[oPos+dim] = (byte)ref;
        if (dim > 1) {
            oBuf[oPos+dim-1] = (byte)(ref>>8);
        }
        if (dim > 2) {
            oBuf[oPos+dim-2] = (byte)(ref>>16);
        }
        if (dim > 3) {
            oBuf[oPos+dim-3] = (byte)(ref>>24);
        }
        oPos += dim+1;
    }

    /**
     * Send byte to the socket
     * @param b byte to be sent
     */
    public void send(int b) throws IOException
    {
        byte[] oBuf = this.oBuf;
        if (oBuf.length - oPos < 1) {
            flushOutput();
        }
        oBuf[oPos++] = (byte)b;
    }

    /**
     * Send array of bytes to the socket
     * @param buf bytes buffer to be send
     * @param ofs offset with specified buffer
     * @param len number of bytes to be sent
     */
    public void send(byte[] buf, int ofs, int len) throws IOException
    {
        byte[] oBuf = this.oBuf;
        if (oBuf.length - oPos < len) { // buffer overflow
            // Pending bytes are flushed before the large block is written, keeping the stream
            // order.
            flushOutput();
            sout.write(buf, ofs, len);
            oCnt += len;
        } else { // buffer is capable to store all message data
            System.arraycopy(buf, ofs, oBuf, oPos, len);
            oPos += len;
        }
    }

    /**
     * Send array of bytes to the socket
     * @param buf bytes buffer to be send
     */
    public void send(byte[] buf) throws IOException
    {
        send(buf, 0, buf.length);
    }

    /**
     * Flush internal socket write buffer
     */
    public void flushOutput() throws IOException
    {
        if (oPos > 0) {
            sout.write(oBuf, 0, oPos);
            oCnt += oPos;
            oPos = 0;
        }
        sout.flush();
    }

    /**
     * Clear internal output socket buffer
     */
    public void clearOutput() throws IOException
    {
        oPos = 0;
    }


    /**
     * Read one byte form input socket
     */
    public int read() throws IOException
    {
        fill(1);
        // Returns 0..255, never a negative byte.
        return iBuf[iPos++] & 0xFF;
    }

    /**
     * Look ahead one byte in input socket stream.
     */
    public int peek() throws IOException
    {
        fill(1);
        // Does not advance, so the next read returns the same byte.
        return iBuf[iPos] & 0xFF;
    }

    /**
     * Read sequence of bytes form input socket
     * @param dim dimension of int in bytes (1, 2, 3 or 4)
     */
    public int read(int dim) throws IOException
    {
        byte[] iBuf = this.iBuf;
        fill(dim);
        int val = iBuf[iPos+dim-1] & 0xFF;
        if (dim > 1) {
            val |= (iBuf[iPos+dim-2] & 0xFF) << 8;
        }
        if (dim > 2) {
            val |= (iBuf[iPos+dim-3] & 0xFF) << 16;
        }
        if (dim > 3) {
            // The top byte is not masked, so for dim 4 its sign carries into the result.
            val |= iBuf[iPos+dim-4] << 24;
        }
        iPos += dim;
        return val;
    }


    /**
     * Read bytes sequence till specified byte
     * @param b ending byte
     * @return accumulated bytes array
     */
    public byte[] read(byte b) throws IOException
    {
        byte[] iBuf = this.iBuf;
        byte[] dst = new byte[0];
        int i, end, start = 0;
        boolean finish = false;
        do {
            // end becomes the index just past the buffered bytes.
            end = fill(1) + (i = iPos);
            for (; i < end; i++) {
                if (iBuf[i] == b) {
                    finish = true;
                    break;
                }
            }
            end = i - iPos;
            byte[] buf = dst;
            // The result grows by copying on each refill until the delimiter is found.
            dst = new byte[start+end];
            if (start > 0) {
                System.arraycopy(buf, 0, dst, 0, start);
            }
            System.arraycopy(iBuf, iPos, dst, start, end);
            iPos += end;
            start += end;
        } while (!finish);
        // Consumes the delimiter, which is not part of the returned array.
        iPos += 1;
        return dst;
    }

    /**
     * Read next line from socket stream
     * @return line without surrounding whitespace
     */
    public String readLn() throws IOException
    {
        // Trimming removes the carriage return before the newline.
        return newString(read((byte)'\n')).trim();
    }

    /**
     * Read bytes sequence of specified length from the socket
     * @param len number of bytes to be read
     * @return allocated buffer with received bytes
     */
    public byte[] readBytes(int len) throws IOException
    {
        byte[] dst = new byte[len];
        readBytes(dst, 0, len);
        return dst;
    }

    /**
     * Read bytes sequence from an input stream.
     * @param buf destination buffer
     * @param ofs offset in the buffer
     * @param len number of bytes in the buffer
     */
    public void readBytes(byte[] buf, int ofs, int len) throws IOException
    {
        byte[] iBuf = this.iBuf;
        if (len <= 0) {
            return;
        }
        int n;
        do {
            // Copies in chunks of whatever is buffered, so a length larger than the buffer is
            // still read fully.
            n = fill(1);
            if (n > len) {
                n = len;
            }
            System.arraycopy(iBuf, iPos, buf, ofs, n);
            iPos += n;
            ofs += n;
        } while ((len -= n) > 0);
    }

    /**
     * Maps each byte to the char with the same 0..255 value, the reverse of newBytes.
     */
    public static String newString(byte[] b) {
        int n;
        char[] chars = new char[n = b.length];
        while(n-- > 0) {
            chars[n] = (char)(b[n] & 0xFF);
        }
        return String.copyValueOf(chars);
    }

    public static byte[] newBytes(String s) {
        int n;
        byte[] bytes = new byte[n = s.length()];
        char[] chars = s.toCharArray();
        while(n-- > 0) {
            bytes[n] = (byte)chars[n];
        }
        return bytes;
    }

    /**
     * Flush input stream
     */
    public void flushInput() throws IOException
    {
        java.io.InputStream is = sin;
        int n;
        // Discards only what is available now; bytes still in transit are kept.
        while ((n = is.available()) != 0) {
            is.skip(n); // skip all available data
        }
        iEnd = 0;
        iPos = 0;
    }


    /**
     * Fill input buffer so that it contains at least specified number of bytes
     * @param n minimum number of bytes in internal buffer
     */
    public int fill(int n) throws IOException {
        // Unread bytes are moved to the buffer start before reading, so the whole tail is free for
        // new data.
        int rest = iEnd - iPos;
        if (rest < n) { // buffer underflow
            byte[] buf = iBuf;
            System.arraycopy(buf, iPos, buf, 0, rest);
            iEnd -= iPos;
            iPos = 0;
            while ((n -= rest) > 0) {
                rest = sin.read(buf, iEnd, buf.length - iEnd);
                // End of stream while more bytes are needed ends with EOFException, never a short
                // result.
                if (rest <= 0) {
                    throw new EOFException("Unexpected end of socket stream");
                }
                iEnd += rest;
            }
            // Returns the total number of buffered bytes, which may exceed n.
            rest = iEnd;
        }
        return rest;
    }


    /**
     * Escaping '%' and '+' keeps them distinct from escapes and from spaces turned into '+'.
     */
    public static String encode(String s)
    {
        StringBuffer buf = new StringBuffer(s.length() + 20);
        char c;
        for (int i = 0; i < s.length(); i++) {
            switch (c = s.charAt(i)) {
              case ' ':
                // Falls through to default to append the '+'.
                c = '+';
              default:
                buf.append(c);
                break;
              case '%':
                buf.append("%25");
                break;
              case '+':
                buf.append("%2B");
                break;
            }
        }
        return buf.toString();
    }

    public static byte[] base64(String s)
    {
        int len = s.length();
        // Example: 5 chars give (5+2)/3*4 = 8 output bytes.
        byte[] buf = new byte[(len+2)/3*4];
        int bits = 0;
        int j = 0;
        for (int i = 0; i < len; i++) {
            // Reads up to three chars per pass; the loop's own i++ then moves past the last one.
            bits = (s.charAt(i) & 0xFF) << 16;
            if (++i < len) {
                bits |= (s.charAt(i) & 0xFF) << 8;
                if (++i < len) {
                    bits |= s.charAt(i) & 0xFF;
                }
            }
            buf[j++] = BASE64_TAB[bits>>18 & 0x3F];
            buf[j++] = BASE64_TAB[bits>>12 & 0x3F];
            buf[j++] = BASE64_TAB[bits>>6 & 0x3F];
            buf[j++] = BASE64_TAB[bits & 0x3F];
        }
        // Replaces the bytes encoded from missing chars: 5 chars give 6 - 5 = 1 '='.
        for (int n = (len+2)/3*3 - len; n-- > 0;) {
            buf[--j] = '=';
        }
        return buf;
    }

    public static byte[] TWO_CRLF = Socket.newBytes("\r\n\r\n");
    public static byte[] HTTP_CRLF = Socket.newBytes(" HTTP/1.0\r\n");
    public static byte[] HTTP_2CRLF = Socket.newBytes(" HTTP/1.0\r\n\r\n");
    private static byte[] PROXY_AUTH = Socket.newBytes("Proxy-authorization: basic ");
    private static byte[] BASE64_TAB = Socket.newBytes("ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                                                      +"abcdefghijklmnopqrstuvwxyz"
                                                      +"0123456789+/");

    private Object ssl;
    private Object ctx;

    /**
     * Enable SSL on this socket
     * @param ctx SSL context
     */
    public void enableSSL(SSLContext ctx) throws IOException {
        // The SSL layer wraps the current streams, so it works over a tunnel or proxy connection
        // too.
        java.net.Socket s = ctx.createSocket(sin, sout);
        sin = s.getInputStream();
        sout =  s.getOutputStream();
        this.ctx = ctx;
        this.ssl = s;
        // Buffered plain bytes are dropped so nothing unencrypted mixes into the SSL stream.
        iEnd = 0;
        iPos = 0;
        oPos = 0;
    }

    /**
     * Check if this socket is encrypted by SSL
     * @return true if socket use SSL in this connection, false otherwise
     */
    public boolean onSSL() {
        return ssl != null;
    }

    /**
     * Get context used for encryption of this socket
     * @return clone of SSL context
     */
    public SSLContext getContext() {
        try {
            return (SSLContext)((SSLContext)ctx).clone();
        } catch(CloneNotSupportedException x) {
            return null;
        }
    }

    /**
     * Get port to which socket is connected
     */
    public int getPort() {
        return sock.getPort();
    }

    /**
     * Construct new socket, copy all necessary parameters from old one and establish connection
     */
    public void newSocket(Socket contextSocket, boolean preserveSocket) throws IOException
    {
        type = contextSocket.type;
        // Types below HTTP need a live java.net.Socket to copy from.
        if (contextSocket.sock == null && type < HTTP) {
            throw new IOException("Connection closed");
        }
        if (preserveSocket) {
            // Shares the streams without reconnecting; both objects then use the same connection.
            sin = contextSocket.sin;
            sout = contextSocket.sout;
        } else {
            // For proxy types, reconnect through the proxy address and port recorded in the old
            // socket.
            if (type != DIRECT && type < HTTP) {
                addr = contextSocket.getInetAddress();
                port = contextSocket.getPort();
                uid = contextSocket.uid;
                pwd = contextSocket.pwd;
            }
            newSocket(contextSocket.host, contextSocket.port, contextSocket.cgi);
        }
    }


    /**
     * Close socket
     */
    public void closeSocket()
    {
        try {
            if (sock != null) {
                sock.close();
                sock = null;
            }
            // A pipe socket is reset to DIRECT after closing.
            if (type == PIPE && host != null) {
                if (pipe != null) {
                    pipe.close();
                } else if (sin != null) {
                    sin.close();
                    sout.close();
                }
                type = DIRECT;
            }
        } catch(IOException x) {}
        ctx = null;
        ssl = null;
    }

    /**
     * Close socket
     */
    protected void finalize() throws Throwable
    {
        closeSocket();
    }
}
