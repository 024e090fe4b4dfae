/*
 * Runs the client side of an SSL 3.0 handshake over a pair of streams, then hands those streams
 * out as the socket's input and output. The main constructor sends ClientHello and reads
 * ServerHello. It then either resumes a session the server accepts or runs an RSA or
 * Diffie-Hellman key exchange. Next it exchanges ChangeCipherSpec and Finished messages before
 * switching output to application data. Both stream wrappers are given the same md5 and sha
 * digests, and the Finished hashes are computed from them.
 */
package ids.ssl;

import ids.security.ElGamal;
import ids.security.RSA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class SSLSocket extends Socket {

  protected SSLInputStream sin;
  protected SSLOutputStream sout;
  protected byte[] sid, c_rand, s_rand;
  protected MessageDigest md5, sha;
  protected ElGamal eg;
  protected RSA rsa;
  private InputStream _in;
  private OutputStream _out;
  private InetAddress _add;
  protected static byte[] empty = new byte[0], compr = { 1, 0 };
  protected static SecureRandom sRandom;

  /**
   * Both wrappers receive the same md5 and sha objects, so the transcript digests are shared
   * between reading and writing.
   */
  protected SSLSocket(InputStream i, OutputStream o) {
    md5 = SSLContext.newMD5();
    sha = SSLContext.newSHA();
    sin = new SSLInputStream(i, md5, sha);
    _in = sin;
    sout = new SSLOutputStream(o, md5, sha);
    _out = sout;
  }

  protected SSLSocket(SSLContext sc, InputStream in, OutputStream out)
    throws IOException {
    this(in, out);
    sid = sc.sessionID();
    c_rand = createRandom();
    byte[] cs_array = sc.getCipherSuites();
    byte[] s_sid;

    // Resends ClientHello with an empty session id whenever the server answers with an empty one,
    // and leaves the loop once the server returns a non-empty id.
    for (;;) {
      sout.setContentType(SSLSocket.HANDSHAKE);
      sout.write(1);
      // The body length is 34 for version and random, plus a length byte and sid, plus two length
      // bytes and the suites, plus two compression bytes; with an empty sid and four suite bytes
      // that is 34+1+6+2 = 43.
      sout.write(34 + (1 + sid.length) + (2 + cs_array.length) + 2, 3);
      sout.write(getVersion(), 2);
      sout.write(c_rand);
      sout.write(sid, 1);
      sout.write(cs_array, 2);
      sout.write(compr);
      sout.flush();
      s_sid = getServerHello(sc);
      if (s_sid.length == 0) {
        sid = SSLSocket.empty;
      } else
        break;
    }
    // Matching ids resume the session, so no key exchange runs and setPreMaster receives null.
    if (equals(s_sid, sid)) {
      sc.setPreMaster(null, c_rand, s_rand);
    } else if (sc.is_sts) {
      throw new SSLException("Static session expired");
    } else {
      sid = s_sid;
      sc.setSID(s_sid);
      getSecret(sc);
    }
    sout.setContentType(CHANGE_CS);
    sout.write(1);
    sout.flush();
    sout.setCipher(sc);
    cs_array = sc.masterSecret();
    MessageDigest t1, t2;
    // The clones freeze the transcript before any Finished message, so the first Finished is
    // hashed over that snapshot while md5 and sha keep receiving records written by sout.
    try {
      t1 = (MessageDigest) md5.clone();
      t2 = (MessageDigest) sha.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException("Failed to clone MessageDigest");
    }

    // on a new session the client sends its Finished first
    if (sid == s_sid)
      sendFinished(t1, t2, cs_array);
    int b = sin.read();
    if (sin.getInfo(1) != CHANGE_CS && b != 1)
      onException(CHANGE_CS, 1);
    sin.setCipher(sc);
    // For a new session only the server's Finished is left to check; when resuming, the server's
    // Finished comes first and is checked against the snapshot, and the client replies with hashes
    // over the longer transcript.
    if (sid == s_sid) {
      readFinished(md5, sha, cs_array);
    } else {
      readFinished(t1, t2, cs_array);
      sendFinished(md5, sha, cs_array);
    }
    sout.setContentType(SSLSocket.APP_DATA);
  }

  /**
   * Skips the handshake entirely; the given streams are used as they are, and the address is the
   * loopback address returned by getByName(null).
   */
  SSLSocket(OutputStream out,InputStream in) throws IOException{
  	_in = in;
  	_out = out;
  	_add = InetAddress.getByName(null);
  }

  public static int getVersion() {
    return 3 << 8;
  }

  /**
   * Reads handshake message types, skipping any that are 0, and fails on a non-handshake record or
   * on a type other than expect; it returns the message's three-byte length.
   */
  protected int wait_for(int expect) throws IOException {
    int b;

    do {
      b = sin.read();
      if (sin.getInfo(1) != HANDSHAKE)
        onException(HANDSHAKE, expect);
    } while (b == 0);
    if (b != expect)
      onException(HANDSHAKE, expect);
    return sin.read(3);
  }

  /**
   * Reads the version, the 32-byte server random, a session id with a one-byte length, a two-byte
   * cipher suite that sc must recognise, and one compression byte; the server's session id is
   * returned.
   */
  private byte[] getServerHello(SSLContext sc) throws IOException {
    wait_for(server_hello);
    sin.read(2); // vers
    s_rand = sin.readBytes(32);
    byte[] b = sin.readArray(1);// sid
    short t = (short) sin.read(2); // pick ciphersuite
    if (!sc.findCipherSuite(t))
      onException(-HANDSHAKE, server_hello);
    sc.setCipherSuite(t);
    sin.read(); // pick compression
    return b;
  }

  // assume ServerHello has been received
  // sets the pre-master secret
  private void getSecret(SSLContext sc) throws IOException {
    int b, len = 0;
    boolean is_rsa = sc.keyType() == CipherSuite.RSA;
    BigInteger n = null, g = null, Y = null;

    do {
      b = sin.read();
      len = sin.read(3);

      switch (b) {
      case server_hello_done: // done
        break;
      case certificate: // skip cert
        sin.readArray(3);
        break;
      case certificate_request:
        // The request body is skipped and answered with an alert record of level 1 and code 41,
        // which whatAlert names no_certificate.
        sin.readBytes(len); // certificate types and authorities
        sout.setContentType(ALERT);
        sout.write(1);
        sout.write(41); // no_certificate
        sout.flush();
        break;
      case server_key_exchange: // R/DH
        // The position recorded here, before the parameters are read, is passed to sin.update
        // together with the verifier that has already taken both randoms.
        int offset = sin.getInfo(0);
        n = readInteger(2);
        g = readInteger(2);
        // Y is read only for Diffie-Hellman; with an RSA key type, n and g later build the RSA key
        // used to encrypt the pre-master secret.
        if (is_rsa == false)
          Y = readInteger(2);

        switch (sc.authType()) {
        case CipherSuite.RSA:
          rsa = new RSA(sc.keyClass);
          rsa.reset();
          rsa.update(c_rand);
          rsa.update(s_rand);
          sin.update(rsa, offset);
          if (!rsa.verify(sin.readArray(2)))// signature
            onException(-HANDSHAKE, server_key_exchange);
          if (is_rsa == true)
            rsa = new RSA(n, g);
          break;
        case CipherSuite.ELGAMAL:
          eg = new ElGamal(sc.keyClass);
          eg.reset();
          eg.update(c_rand);
          eg.update(s_rand);
          sin.update(eg, offset);

          if (!eg.verify(sin.readArray(2)))
            onException(-HANDSHAKE, server_key_exchange);
          break;
        }
        break;
      default:
        onException(HANDSHAKE, server_hello_done);
      }
    } while (b != server_hello_done);

    // For RSA, 48 random bytes with the first two set to 3 and 0 are encrypted with pkcs1enc and
    // sent, and the same bytes become the pre-master secret.
    if (is_rsa == true) {
      byte[] pre = new byte[48];
      sRandom.nextBytes(pre);
      pre[0] = 3;
      pre[1] = 0;
      if (rsa == null)
        rsa = new RSA(sc.keyClass);
      byte[] out = getBytes(rsa.pkcs1enc(pre, 2));
      len = out.length;
      sout.setContentType(HANDSHAKE);
      sout.write(client_key_exchange);
      sout.write(len, 3);
      sout.write(out);
      sout.flush();
      sc.setPreMaster(pre, c_rand, s_rand);
    } else {
      // For Diffie-Hellman, the private exponent has one bit fewer than n, and its byte form is
      // cleared after use; g^x mod n is sent with a two-byte length, and Y^x mod n becomes the
      // pre-master secret.
      byte[] a = randBits(n.bitLength() - 1);
      BigInteger dh_x = new BigInteger(a);
      SSLContext.clear(a);
      byte[] out = getBytes(g.modPow(dh_x, n));
      sout.setContentType(HANDSHAKE);
      sout.write(client_key_exchange);
      sout.write(out.length + 2, 3);
      sout.write(out, 2);
      sout.flush();
      Y = Y.modPow(dh_x, n);
      sc.setPreMaster(getBytes(Y), c_rand, s_rand);
    }
  }

  private void readFinished(MessageDigest t1, MessageDigest t2, byte[] secret)
    throws IOException {
    // The message must hold the t1 hash (16 bytes) followed by the t2 hash (20 bytes); either
    // mismatch raises an exception.
    byte[] h1 = getHash(t1, sender_server, secret, 48);
    byte[] h2 = getHash(t2, sender_server, secret, 40);

    wait_for(finished);
    if (!equals(h1, sin.readBytes(16)))
      onException(-HANDSHAKE, finished);
    if (!equals(h2, sin.readBytes(20)))
      onException(-HANDSHAKE, finished);
  }

  private void sendFinished(MessageDigest t1, MessageDigest t2, byte[] secret)
    throws IOException {
    byte[] h1 = getHash(t1, sender_client, secret, 48);
    byte[] h2 = getHash(t2, sender_client, secret, 40);

    sout.setContentType(HANDSHAKE);
    sout.write(finished);
    sout.write(36, 3);
    sout.write(h1);
    sout.write(h2);
    sout.flush();
  }

  protected BigInteger readInteger(int field) throws IOException {
    int len = sin.read(field);
    // The leading zero byte keeps the value non-negative, so a single byte 0x80 reads as 128
    // rather than -128.
    byte[] arr = new byte[len + 1];
    sin.readBytes(arr, 1, len);
    return new BigInteger(arr);
  }

  protected static byte[] getBytes(BigInteger b) {
    byte[] b_array = b.toByteArray();
    // toByteArray adds a zero sign byte when the top bit is set; for example, 128 gives 00 80,
    // which is trimmed to 80, and zero itself yields an empty array.
    if (b_array[0] == 0) {
      byte[] ba = b_array;
      int b_len = b_array.length - 1;
      b_array = new byte[b_len];
      System.arraycopy(ba, 1, b_array, 0, b_len);
    }
    return b_array;
  }

  protected static byte[] getHash(MessageDigest md, byte[] sender,
    byte[] secret, int pad_size) {
    // The inner digest covers sender, secret and pad_1, and the outer digest covers secret, pad_2
    // and the inner result; digest() resets md between the two passes.
    md.update(sender);
    md.update(secret);
    md.update(pad_1, 0, pad_size);
    byte[] temp = md.digest();
    md.update(secret);
    md.update(pad_2, 0, pad_size);
    md.update(temp);
    return md.digest();
  }

  protected static boolean equals(byte[] a, byte[] b) {
    if (a.length != b.length)
      return false;
    for (int i = a.length; i-- > 0;)
      if (a[i] != b[i])
        return false;
    return true;
  }

  protected static byte[] createRandom() {
    byte[] a = new byte[32];
    // The first four of the 32 random bytes are overwritten with the current time in seconds,
    // big-endian.
    int b = (int) (System.currentTimeMillis() / 1000);
    sRandom.nextBytes(a);
    a[3] = (byte) b;
    a[2] = (byte) (b >> 8);
    a[1] = (byte) (b >> 16);
    a[0] = (byte) (b >> 24);
    return a;
  }

  public void close() throws IOException{
  	_in.close();
  	_out.close();
  }
  
  public InputStream getInputStream(){
  	return _in;
  }
  
  public OutputStream getOutputStream(){
  	return _out;
  }
  
  public InetAddress getInetAddress(){
  	return _add;
  }

  // The default SSL socket factory layers only over a connected socket; this
  // one is connected through its streams.
  public boolean isConnected(){
  	return true;
  }
  

  /***************************************************************************
   * The following section is for the above protocols, not for public
   ***************************************************************************/

  protected static final int CHANGE_CS = 20, ALERT = 21, HANDSHAKE = 22, APP_DATA = 23;
  
  protected static final int hello_request = 0, client_hello = 1, server_hello = 2,
      certificate = 11, server_key_exchange = 12, certificate_request = 13,
      server_hello_done = 14, certificate_verify = 15, client_key_exchange = 16,
      finished = 20;
      
  protected static byte[] pad_1 = new byte[48], pad_2 = new byte[48],
      sender_client = { 0x43, 0x4c, 0x4e, 0x54 },
      sender_server = { 0x53, 0x52, 0x56, 0x52 };

  static {
    for (int i = 0; i < 48; i++)
      pad_1[i] = 0x36;
    for (int i = 0; i < 48; i++)
      pad_2[i] = 0x5c;
    sRandom = new SecureRandom();
  }

  /**
   * Returns (bits+7)/8 random bytes; when bits is not a multiple of 8, the first byte is masked to
   * its low bits and the highest kept bit is set, so bits 11 gives a first byte of 4 to 7 and a
   * value from 1024 to 2047.
   */
  protected static byte[] randBits(int bits) {
    byte[] ret = new byte[(bits + 7) / 8];
    sRandom.nextBytes(ret);
    int b;
    if ((b = bits & 7) > 0) {
      ret[0] &= 0x7F >> (7 - b);
      ret[0] |= 1 << (b - 1);
    }
    return ret;
  }

  protected static String whatHandshake(int i) {
    switch (i) {
    case client_hello:
      return "client_hello";
    case server_hello:
      return "server_hello";
    case certificate:
      return "certificate";
    case server_key_exchange:
      return "server_key_exchange";
    case certificate_request:
      return "certificate_request";
    case server_hello_done:
      return "server_hello_done";
    case certificate_verify:
      return "certificate_verify";
    case client_key_exchange:
      return "client_key_exchange";
    case finished:
      return "finished";
    }
    return "<Invalid Handshake Type>";
  }

  protected static String whatAlert(int i) {
    switch (i) {
    case 0:
      return "close_notify";
    case 10:
      return "unexpected_message";
    case 20:
      return "bad_record_mac";
    case 30:
      return "decompression_failure";
    case 40:
      return "handshake_failure";
    case 41:
      return "no_certificate";
    case 42:
      return "bad_certificate";
    case 43:
      return "unsupported_certificate";
    case 44:
      return "certificate_revoked";
    case 45:
      return "certificate_expired";
    case 46:
      return "certificate_unknown";
    case 47:
      return "illegal_parameter";
    }
    return "<Invalid Alert Type>";
  }

  protected static String whatProtocol(int i, int j) {
    switch (i) {
    case CHANGE_CS:
      return "Change_cipher_spec";
    case ALERT:
      return "Alert(" + whatAlert(j) + ')';
    case HANDSHAKE:
      return "Handshake(" + whatHandshake(j) + ')';
    case APP_DATA:
      return "Application_data";
    }
    return "<Invalid SSL Record>";
  }

  /**
   * A positive expect reports the expected record against the received one, taking the received
   * type from getInfo(1) and its detail from getInfo(3) for alerts or getInfo(2) otherwise; a
   * negative expect names the failed step, and both paths throw.
   */
  protected void onException(int expect, int handshake) throws IOException {
    String msg;
    if (expect > 0) {
      msg = "Expecting " + whatProtocol(expect, handshake) + ", received ";
      int type = sin.getInfo(1);
      msg += whatProtocol(type, sin.getInfo(type == ALERT ? 3 : 2));
      throw new SSLException(msg);
    }
    msg = "SSL " + whatProtocol(-expect, handshake);
    throw new SSLException(msg);
  }
}
