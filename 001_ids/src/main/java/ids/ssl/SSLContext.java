package ids.ssl;

import ids.security.ASN1InputStream;
import ids.security.Cipher;
import ids.security.FeedbackCipher;
import ids.security.IDS;
import ids.security.RawKey;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Vector;

/**
 * The SSLContext represents the cached context of an SSL V3.0 connection.
 * <p>
 * The default SSL V3.0 context specifies the cipher suites enabled for SSL
 * V3.0. The cipher suites enabled by default are 
 * listed in the table below in descending order of preference.
 *
 *
 * <p align="center">Enabled Cipher Suites</p>
 * <table border="1" align="center">
 *
 * <tr>
 *   <th>Cipher Suite</th><th>Code</th>
 * </tr>
 *
 * <tr>
 *   <td>SSL_RSA_WITH_BLOWFISH_CBC_SHA</td><td>0xFF07</td>
 * </tr>
 *
 * <tr>
 *   <td>SSL_RSA_WITH_3DES_EDE_CBC_SHA</td><td>0x000A</td>
 * </tr>
 *
 * <tr>
 *   <td>SSL_RSA_WITH_DES_CBC_SHA</td><td>0x0009</td>
 * </tr>
 *
 * <tr>
 *   <td>SSL_RSA_WITH_DES40_CBC_SHA</td><td>0x0008</td>
 * </tr>
 *
 * <tr>
 *   <td>SSL_DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA</td><td>0xFF06</td>
 * </tr>
 *
 * <tr>
 *   <td>SSL_DH_ELGAMAL_WITH_DES_CBC_SHA</td><td>0xFF04</td>
 * </tr>
 *
 * <tr>
 *   <td>SSL_DH_ELGAMAL_WITH_DES40_CBC_SHA</td><td>0xFF03</td>
 * </tr>
 * </table>
 */
public class SSLContext extends CipherSuite implements Cloneable {

////////////////////////////////////////////////////////////////////////////////
// Instance Data

	/**
	 * The enabled cipher suites.
	 */
	private Vector suites = new Vector(16);

	/**
	 * The master secret and the derived session keys.
	 */
	private byte master[], c_mac[], s_mac[], c_key[], s_key[], c_IV[], s_IV[];

	/**
	 * The session ID of the current SSL session.
	 */
	private byte sid[] = empty;

////////////////////////////////////////////////////////////////////////////////
// Static Data

	/**
	 * The static session file property.
	 */
	private static String PROP_SSFILE = "ids.ssl.staticSession";

	/**
	 * The static session file.
	 */
	private static String s_file;

	/**
	 * An empty byte array.
	 */
	private static byte[] empty = new byte[0];


////////////////////////////////////////////////////////////////////////////////
// Restricted Access Data
	
	/**
	 * If true this context is constructed from a static session.
	 */
	protected boolean is_sts;

	/**
	 * The default class of private key object.
	 */
	protected String keyClass;


////////////////////////////////////////////////////////////////////////////////
// Protected SSLSocket Methods

	/**
	 * Create a new SSL Socket. Without a key class the default SSL socket
	 * factory is layered over this package's socket, unless the context
	 * holds a static session, which this package resumes.
	 */
    public Socket createSocket(InputStream in, OutputStream out) throws IOException {
    	// Without a key class or a static session, the handshake is done by the platform's default
    	// SSL factory over an SSLSocket built from the raw streams.
    	if (keyClass == null && !is_sts) {
	    	javax.net.ssl.SSLSocketFactory fac = (javax.net.ssl.SSLSocketFactory)javax.net.ssl.SSLSocketFactory.getDefault();
	    	// Null host and port 0 are passed, and true makes closing the layered socket also
	    	// close the SSLSocket under it.
	    	Socket socket = fac.createSocket(new SSLSocket(out, in), null, 0, true);
			((javax.net.ssl.SSLSocket)socket).startHandshake();
			return socket;
		}
		else
    		return new SSLSocket(this, in, out);
	}

	public void setKeyClass(String className) {
		keyClass = className;
	}


////////////////////////////////////////////////////////////////////////////////
// Public Methods

	/**
	 * Create an unamed SSLContext instance
	 */
	public SSLContext() {}

	/**
	 * Returns a clone of this context which is initially configured with the
	 * same enabled cipher suites and master secret.
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone is shallow, so the suite Vector is cloned to keep additions separate. The
		// CipherSuite elements themselves are still shared.
		SSLContext s = (SSLContext)super.clone();
		s.suites = (Vector)suites.clone();
		if (master != null) {
			System.arraycopy(master, 0, s.master = new byte[master.length],
				0, master.length);
			System.arraycopy(sid, 0, s.sid = new byte[sid.length],
				0, sid.length);
			// The derived session keys are not shared with the clone.
			s.c_IV = s.s_key = s.s_mac = s.s_IV = s.c_key = s.c_mac = null;
		}
		return s;
	}

	/**
	 * Create an SSLContext instance from a STS formated file.
	 * @param fileName The file from which to resume a session.
	 */
	public SSLContext(String fileName) throws IOException {
		this();
		FileInputStream fin = new FileInputStream(fileName);
		ASN1InputStream in = new ASN1InputStream(fin);
		// The file is an ASN.1 sequence: an integer that is skipped, the version, the 2-byte suite
		// code, the session ID and the master secret.
		in.getSequence();
		in.getInteger();
		int version = in.getInteger();
		byte[] cipherSuite = in.getOctetString();
		sid = in.getOctetString();
		master = in.getOctetString();
		in.close();
		if (version < 3 || sid.length == 0 ||
			(master.length <= 0 && key_size > 0))
				throw new SSLException("Invalid session file.");
		// The suite code is read big-endian; e.g. bytes FF 07 give (short)0xFF07, since the sign
		// from the first byte is cut off by the cast.
		setCipherSuite((short)((cipherSuite[0] << 8) + (cipherSuite[1] & 0xFF)));
		is_sts = true;
	}

	/**
	 * Returns the static session context.
	 */
	public static SSLContext getStaticContext() throws IOException {
		String fn = getStaticSession();
		if (fn == null)
			throw new SSLException("Security property " + PROP_SSFILE + " not set.");
		return new SSLContext(fn);
	}

	/**
	 * Get the static session file.
	 */
	public static String getStaticSession() {
		// An explicitly set file wins, then the per-user property "ids.ssl.staticSession.<user>",
		// then the plain property.
		if (s_file != null)
			return s_file;
		String user = null;
		// A security manager may refuse user.name; then only the plain property is consulted.
		try {
			user = System.getProperty("user.name");
		}
		catch (SecurityException e) {
			// Cannot get user name
		}
		String file;
		if (user != null) {
			file = getProp(PROP_SSFILE + "." + user);
			if (file != null)
				return file;
		}
		return getProp(PROP_SSFILE);
	}

	private static String getProp(String key) {
		try {
			return Security.getProperty(key);
		}
		catch (SecurityException setTest) {
			throw new SecurityException("Applet was not signed.");
		}
	}

	/**
	 * Set the name of the file from which to resume the static session.
	 */
	public static void setStaticSession(String fname) {
		s_file = fname;
	}

	/**
	 * Add the specified cipher suite to the enabled cipher suites.
	 * @param suiteName The name of an SSL V3.0 cipher suite.
	 */
	public void addCipherSuite(String suiteName) throws SSLException {
		// The name is checked by the CipherSuite constructor. Duplicates are not rejected.
		suites.addElement(new CipherSuite(suiteName));
	}

	/**
	 * Add the specified cipher suite to the enabled cipher suites.
	 * @param code A cipher suite code.
	 */
	public void addCipherSuite(short code) throws SSLException {
		suites.addElement(new CipherSuite(code));
	}

	/**
	 * Return an SSLContext with the default cipher suites.
	 */
	public static SSLContext getDefaultContext() throws SSLException {
		// The order added is the preference order offered to the peer.
		SSLContext context = new SSLContext();
		context.addCipherSuite((short)0xFF07);	// SSL_RSA_WITH_BLOWFISH_CBC_SHA
		context.addCipherSuite((short)0x000A);	// SSL_RSA_WITH_3DES_EDE_CBC_SHA
		context.addCipherSuite((short)0x0009);	// SSL_RSA_WITH_DES_CBC_SHA
		context.addCipherSuite((short)0x0008);	// SSL_RSA_WITH_DES40_CBC_SHA
		context.addCipherSuite((short)0xFF06);	// SSL_DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA
		context.addCipherSuite((short)0xFF04);	// SSL_DH_ELGAMAL_WITH_DES_CBC_SHA
		context.addCipherSuite((short)0xFF03);	// SSL_DH_ELGAMAL_WITH_DES40_CBC_SHA
		return context;
	}


////////////////////////////////////////////////////////////////////////////////
// Restricted Access Methods

	/**
	 * Set the pre-master secret and derive the session keys.
	 */
	protected void setPreMaster(byte preMaster[], byte clientRandom[], byte serverRandom[]) {
		// A null pre-master keeps the current master secret, and new session keys are derived from
		// the new randoms.
		if (preMaster != null) {
			// getHash hashes rand2 before rand1, so the master secret hashes the client random
			// first, while the key block below hashes the server random first.
			master = getHash(preMaster, serverRandom, clientRandom, 3);
			// The caller's pre-master array is zeroed here.
			clear(preMaster);
		}

		int sum = hash_size + key_size + iv_size;
		// This is the number of 16-byte MD5 rounds covering two copies of the MAC, key and IV. For
		// 3DES_EDE_CBC_SHA, 2*(20+24+8)=104 bytes need (104+15)/16 = 7 rounds, giving 112 bytes.
		int length = (sum * 2 + 15) / 16;
		byte keyBlock[] = getHash(master, clientRandom, serverRandom, length);

		// The key block is split in the order client MAC, server MAC, client key, server key,
		// client IV, server IV.
		int offset = 0;
		System.arraycopy(keyBlock, offset, c_mac = new byte[hash_size], 0, hash_size);
		offset += hash_size;
		System.arraycopy(keyBlock, offset, s_mac = new byte[hash_size], 0, hash_size);
		offset += hash_size;
		System.arraycopy(keyBlock, offset, c_key = new byte[key_size], 0, key_size);
		offset += key_size;
		System.arraycopy(keyBlock, offset, s_key = new byte[key_size], 0, key_size);
		offset += key_size;
		System.arraycopy(keyBlock, offset, c_IV = new byte[iv_size], 0, iv_size);
		offset += iv_size;
		System.arraycopy(keyBlock, offset, s_IV = new byte[iv_size], 0, iv_size);

		// Exportable keys are rebuilt with MD5 from 5 raw key bytes plus the randoms. The IVs come
		// from the randoms alone. Each digest() resets md5, so every step starts fresh.
		if (exportable) {
			MessageDigest md5 = newMD5();
			// This skips the two MAC secrets to reach the client write key bytes.
			offset = hash_size * 2;

			md5.update(keyBlock, offset, 5);
			md5.update(clientRandom);
			md5.update(serverRandom);
			System.arraycopy(md5.digest(), 0, c_key, 0, key_size);

			md5.update(keyBlock, offset+5, 5);
			md5.update(serverRandom);
			md5.update(clientRandom);
			System.arraycopy(md5.digest(), 0, s_key, 0, key_size);

			md5.update(clientRandom);
			md5.update(serverRandom);
			System.arraycopy(md5.digest(), 0, c_IV, 0, iv_size);

			md5.update(serverRandom);
			md5.update(clientRandom);
			System.arraycopy(md5.digest(), 0, s_IV, 0, iv_size);
		}
		// The key block holds every derived secret, so it is zeroed once the parts are copied.
		clear(keyBlock);
	}

	/**
	 * Round i hashes i+1 copies of the letter 'A'+i ("A", "BB", "CCC", ...) and appends 16 bytes.
	 * The result is hashLength*16 bytes.
	 */
	private byte[] getHash(byte secret[], byte rand1[], byte rand2[], int hashLength) {
		MessageDigest md5 = newMD5();
		MessageDigest sha = newSHA();
		byte master[] = new byte[hashLength * 16];
		for (int i = 0; i < hashLength; ++i) {
			byte identifier[] = new byte[i + 1];
			for (int j = 0; j <= i; ++j)
				identifier[j] = (byte)(65 + i);

			sha.update(identifier);
			sha.update(secret);
			sha.update(rand2);
			// digest(rand1) adds rand1 last and resets sha for the next round.
			byte shaDigest[] = sha.digest(rand1);

			md5.update(secret);
			System.arraycopy(md5.digest(shaDigest), 0, master, i * 16, 16);
		}
		return master;
	}

	/**
	 * Clear the specified byte array.
	 */
	public static void clear(byte a[]) {
		// A null array is ignored.
		if (a != null) {
			int i = a.length;
			while (i-- > 0)
				a[i] = 0;
		}
	}

	protected byte[] getCipherSuites() {
		// A suite already selected on this context, such as one from a static session, is put
		// first in the enabled list and stays there. contains compares by identity, so this
		// context is inserted only once.
		if ((getCode() != 0) && !suites.contains(this))
			suites.insertElementAt(this, 0);
		int len = suites.size() * 2;
		byte[] b = new byte[len];
		int index = 0, bi = 0;
		while (bi < len) {
			int code = ((CipherSuite)suites.elementAt(index++)).getCode();
			// Each code is written as two big-endian bytes, e.g. 0xFF07 becomes FF 07.
			b[bi++] = (byte)(code >> 8);
			b[bi++] = (byte)code;
		}
		return b;
	}

	protected boolean findCipherSuite(short code) {
		int i = 0;
		// Only the enabled suites are searched, which includes this context once getCipherSuites
		// has put it there.
		while (i < suites.size())
			if (code == ((CipherSuite)suites.elementAt(i++)).getCode())
				return true;
		return false;
	}

	protected byte[] masterSecret() {
		return master;
	}

	protected byte[] clientMacKey() {
		return c_mac;
	}

	protected byte[] serverMacKey() {
		return s_mac;
	}

	protected byte[] clientKey() {
		return c_key;
	}

	protected byte[] serverKey() {
		return s_key;
	}

	protected byte[] clientIV() {
		return c_IV;
	}

	protected byte[] serverIV() {
		return s_IV;
	}

	protected byte[] sessionID() {
		return sid;
	}

	protected void setSID(byte newID[]) {
		sid = newID;
	}

	protected Cipher newCipher(boolean write) throws SSLException {
		Cipher encrypt = null;
		try {
			String alg = cipherAlgorithm();
			// Block ciphers are requested in CBC mode and stream ciphers as ECB, e.g.
			// "DES/CBC/NONE".
			String algm = alg + (blockCipher() ? "/CBC/NONE" : "/ECB/NONE");
			encrypt = (Cipher)IDS.getInstance("Cipher." + algm);
			byte[] iV;
			// The write direction uses the client key and IV, and the read direction the server's.
			if (write) {
				encrypt.initEncrypt(new RawKey(clientKey(), null));
				iV = clientIV();
			}
			else {
				encrypt.initDecrypt(new RawKey(serverKey(), null));
				iV = serverIV();
			}
			// An IV is applied only to ciphers that take feedback.
			if (encrypt instanceof FeedbackCipher)
				((FeedbackCipher)encrypt).setInitializationVector(iV);
		}
		catch (KeyException wrongKey) {
			throw new SSLException(wrongKey.toString());
		}
		catch (NoSuchAlgorithmException noCip) {
			throw new SSLException(noCip.toString());
		}
		return encrypt;
	}

	/**
	 * Creates a new MessageDigest Object according to the MAC specified by
	 * the current cipher specification.
	 */
	protected MessageDigest newMAC() throws SSLException {
		return newMAC(macAlgorithm());
	}


////////////////////////////////////////////////////////////////////////////////
// Public Methods

	/**
	 * Creates a new MessageDigest Object according to the specified algorithm.
	 */
	public static MessageDigest newMAC(String algm) {
		try {
			// Any lookup failure becomes an unchecked RuntimeException.
			return (MessageDigest)IDS.getInstance("MessageDigest." + algm);
		}
		catch (Exception mDig) {
			throw new RuntimeException("Unknown MAC algorithm: " + algm);
		}
	}


	/**
	 * Creates a new MD5 MessageDigest Object.
	 */
	public static MessageDigest newMD5() {
		return newMAC("MD5");
	}


	/**
	 * Creates a new SHA MessageDigest Object.
	 */
	public static MessageDigest newSHA() {
		return newMAC("SHA");
	}


	/**
	 * Clear the master secret and session ID in memory.
	 */
	protected void finalize() {
		// clear ignores null, so a context that never held a session finalizes without error.
		clear(master);
		clear(sid);
	}
}
