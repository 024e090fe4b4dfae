/*
 * Stand-in for the server half of the driver's own SSL 3.0 (the peer of ids.ssl): the handshake
 * for the DH_anon, RSA, DH_ELGAMAL and DH_RSA suites and RSA_WITH_NULL_SHA with the server's fixed
 * RSA and ElGamal keys (the
 * client's key classes IDSServerPublicKey and IDSServerElGamalKey stream their public halves), the
 * resumption of cached sessions and of the static session written for ssl=k, and the record layer
 * (SHA MAC, CBC with the IV chained from record to record) under an input and output stream for
 * the application data. With the setting certificateRequest true it asks for a client certificate
 * (and takes the client's alert that it has none). For ssl=j it stands in with the JDK's TLS from a
 * key store instead. The JDK's providers compute every primitive.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NullCipher;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SSLServer
{
	// The suites served, DH_anon, RSA, DH_ELGAMAL and DH_RSA (suite / 4 is 0 to 3) each with DES40, DES,
	// 3DES and Blowfish (suite % 4), and NULL, RSA_WITH_NULL_SHA (export keys as DES40's, which its Null
	// cipher does not use): code, JDK cipher and the length of the key material; 5 bytes
	// is the export DES40, whose keys MD5 widens to 8.
	private static final int[] CODES = { 0x0019, 0x001A, 0x001B, 0xFF01, 0x0008, 0x0009, 0x000A, 0xFF07,
		0xFF03, 0xFF04, 0xFF05, 0xFF06, 0x0014, 0x0015, 0x0016, 0xFF08, 0x0002 };
	private static final int NULL = 16;
	private static final String[] CIPHERS = { "DES", "DES", "DESede", "Blowfish" };
	private static final int[] KEYS = { 5, 8, 24, 16 };

	// The server's keys, made once with the JDK, as PKCS#8: RSA, and the ElGamal key as a DSA key
	// (x with p, q and g from the JDK's DSA parameter generator).
	private static final String RSA_KEY =
		"MIIChIEZPWUFJkhxfpeI7h4SNAESYKPQBm9chlUiGwPUKoCQZDRUqTa+zZ6h4Mnj4I7fnnqOAb5N2ttHMXaH80O+" +
		"EQvOHDY6sCSiaP53cKPWxA9TE7O+Ern6MyaVjDaBGjoGDTp809pS3++xalsdVSVyD6692EdLQxnW920P1T1/Tl9q" +
		"0avJvjp5eUXei8F2rfNAfz6BQXQXZF3thpfVLfxP8f+pIgTPZYKZtAJUNki5UrUlq3wrqqhkEmur76VXhlNRhOMA" +
		"sJlG4iZeVVR/qtnJMlzxf6mAczyqZFOKRnRPdacxQfFdr7GDCLlDGVDuaopG1cjPiJy+EKRvk1VUpcg/dROZkvGD" +
		"bP6YeKP4xeuUscSDQNU65ndSGTgnpT0QMB8XrynvQokxI3IIBVLDODPhwZhpqrawufq1LUjrQmY3d4Li86y2IY4f" +
		"UURwsjjReJvJ/I3+p4BR1vY/yaofn3OJbxCtfMaWbrhD083XbaKNKOVpLKF0aKClf1JmnbIVR2nlNHHTPILrtJHN" +
		"Boe5UQpaqjuEMiwjd6/PnM15LDVfCi1UOMHR7UnYYOeg9P99aciLWuA4tb6ToUD0ZxbA2OynCDL4CBV3PHysQ1Xq" +
		"4CnqqSVPE7w5z2gM6HFcrmz9KJiYOFzujSQmM4v888Ptw4qq/FD2SdKjVwqLyDjOi/z5jfVMFA1HNryVhIxkPd5r" +
		"Zfiu0z837xa80WnZa+OPUoMuHrhMrDqKBlDVFUnuHVebf7xVlOrJZxMI/8hcHdLPCAXWuSrTuedLGBBwGuZaaxHw" +
		"eIrb/cpgf5S0MPHsmgRZalqx2J39ATdfYIOphvQUifpCBfTW/jS9";
	private static final String ELGAMAL_KEY =
		"MIIBSgIBADCCASsGByqGSM44BAEwggEeAoGBAObqEgt0UnT4kkjtLzBO646xvFjIBIYd4vobK3HVt9Yo6T81d0wt" +
		"JFc3D84EX86AXLWzS3KHEZPl55kOWwRsbr1/qbxOQPlfEoxODeTxf3yVXDMahYnKwEzvX4PZuz4N4pn4PfYC5v3i" +
		"cBxUtyINHj61RdKhOh4Pd4W7hhuJJzbvAhUA7a4K0EEEcHb+BKJTCH7slZ9QnHUCgYA0G8q2Peznh7KfWFW2z0O5" +
		"q48PbhvleCWVWGA9ijUuwZl1T2+im/we2QfXE+vUzWeVnSfdy8BAaCX7OXM9wzyX8zuUeJcYng8tvrWi5U4qD7mx" +
		"NVqw/+hVqOZT8t/4sjmts85jYOvWobPl8u+OSXaj1j801YFNnj7DtXqUT/tVtwQWAhR87PfhGhyyGFcwYK5iip14" +
		"Yha6vA==";

	private static final char[] PASS = "changeit".toCharArray();

	private static final byte[] CLNT = { 0x43, 0x4C, 0x4E, 0x54 }, SRVR = { 0x53, 0x52, 0x56, 0x52 };

	// The session cache, session id -> session, for resumption.
	static Map<ByteBuffer, Session> sessions = new ConcurrentHashMap<>();

	private static SecureRandom random = new SecureRandom();

	private DataInputStream in;
	private OutputStream out;
	private MessageDigest md5, sha;
	// The handshake messages so far, which the Finished messages hash.
	private ByteArrayOutputStream hs = new ByteArrayOutputStream();
	private byte[] cRand, sRand = new byte[32], sid, master, data = new byte[0];
	// Client MAC secret, server MAC secret, client key, server key, client IV, server IV.
	private byte[][] keys;
	private int suite, pos;
	private Cipher readCipher, writeCipher;
	private long readSeq, writeSeq;
	// ssl=j: the input of the JDK's TLS
	private InputStream tls;

	// Application data written goes out as one record per flush.
	private OutputStream output = new ByteArrayOutputStream()
	{
		public void flush() throws IOException
		{
			for (int i = 0; i < count; i += 16384)
				writeRecord(23, buf, i, Math.min(count - i, 16384));
			reset();
		}
	};

	// A cached session: its suite and master secret.
	static class Session
	{
		int suite;
		byte[] master;

		Session(int suite, byte[] master)
		{
			this.suite = suite;
			this.master = master;
		}
	}

	/**
	 * Runs the server side of the handshake on the given streams, which the client has started
	 * with its ClientHello.
	 */
	public SSLServer(InputStream in, OutputStream out) throws IOException
	{
		this.in = new DataInputStream(in);
		this.out = out;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
			sha = MessageDigest.getInstance("SHA-1");
			handshake();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * ssl=j: the JDK's TLS as the server over the connection's socket, with the key pair of the
	 * key store.
	 */
	public SSLServer(Socket sock) throws IOException
	{
		try
		{
			KeyManagerFactory k = KeyManagerFactory.getInstance("SunX509");
			k.init(KeyStore.getInstance(new File(keyStore()), PASS), PASS);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(k.getKeyManagers(), null, null);
			SSLSocket s = (SSLSocket)c.getSocketFactory().createSocket(sock, null, sock.getPort(), false);
			s.setUseClientMode(false);
			tls = s.getInputStream();
			output = s.getOutputStream();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * At the start of the server: the key store, and the static session when the setting
	 * staticSession names its file.
	 */
	public static void setUp() throws IOException
	{
		keyStore();
		if (System.getProperty("staticSession") != null)
			staticSession(System.getProperty("staticSession"));
	}

	/**
	 * The key store of the JDK's TLS for ssl=j, the file the setting keyStore names (by default
	 * ids-stub.jks in the temporary folder): made with keytool when absent, a key pair for
	 * localhost under the password changeit. Clients trust it as their javax.net.ssl.trustStore.
	 */
	public static synchronized String keyStore() throws IOException
	{
		String f = System.getProperty("keyStore",
			new File(System.getProperty("java.io.tmpdir"), "ids-stub.jks").getPath());
		if (!new File(f).exists())
			try
			{
				new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", f,
					"-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit", "-alias", "server",
					"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650").start().waitFor();
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
		return f;
	}

	/**
	 * Makes a session of the cache that clients resume as their static session (ssl=k) and writes
	 * it to the file as the driver reads it: DER SEQUENCE { INTEGER 0, INTEGER 3 (the version),
	 * OCTET STRING suite (DH_anon_WITH_3DES_EDE_CBC_SHA), OCTET STRING session id, OCTET STRING
	 * master secret }.
	 */
	public static void staticSession(String file) throws IOException
	{
		byte[] sid = new byte[32], master = new byte[48];
		random.nextBytes(sid);
		random.nextBytes(master);
		sessions.put(ByteBuffer.wrap(sid), new Session(2, master));
		Files.write(Paths.get(file), ByteBuffer.allocate(96)
			.put(new byte[] { 0x30, 94, 2, 1, 0, 2, 1, 3, 4, 2, 0x00, 0x1B, 4, 32 }).put(sid)
			.put((byte)4).put((byte)48).put(master).array());
	}

	public InputStream getInputStream()
	{
		if (tls != null)
			return tls;
		return new InputStream()
		{
			public int read() throws IOException
			{
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				while (pos == data.length)
				{
					byte[] r = readRecord(23);
					if (r == null)
						return -1;
					data = r;
					pos = 0;
				}
				len = Math.min(len, data.length - pos);
				System.arraycopy(data, pos, b, off, len);
				pos += len;
				return len;
			}
		};
	}

	public OutputStream getOutputStream()
	{
		return output;
	}

	/**
	 * A known session id in the ClientHello gets the abbreviated handshake: ServerHello with that
	 * id, then both Finished messages, the server's first. Otherwise a new session with a fresh id:
	 * ServerHello, the key exchange, and the client's Finished first.
	 */
	private void handshake() throws IOException, GeneralSecurityException
	{
		ByteBuffer m = ByteBuffer.wrap(readHandshake());
		cRand = new byte[32];
		m.position(6);
		m.get(cRand);
		m.get(sid = new byte[m.get()]);
		Session s = sessions.get(ByteBuffer.wrap(sid));
		if (s == null)
		{
			suite = choose(m);
			random.nextBytes(sid = new byte[32]);
		}
		else
		{
			suite = s.suite;
			master = s.master;
		}
		random.nextBytes(sRand);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(0x0300);
		d.write(sRand);
		d.write(sid.length);
		d.write(sid);
		d.writeShort(CODES[suite]);
		d.write(0);
		writeHandshake(2, b.toByteArray());
		if (s == null)
		{
			master = prf(keyExchange(), cRand, sRand, 3);
			sessions.put(ByteBuffer.wrap(sid), new Session(suite, master));
			deriveKeys();
			readFinished();
			writeFinished();
		}
		else
		{
			deriveKeys();
			writeFinished();
			readFinished();
		}
	}

	// The first suite the client offers that is served here.
	private static int choose(ByteBuffer m) throws IOException
	{
		for (int n = m.getShort(); n > 0; n -= 2)
		{
			int code = m.getShort() & 0xFFFF;
			for (int i = 0; i < CODES.length; i++)
				if (CODES[i] == code)
					return i;
		}
		throw new IOException("SSL: no cipher suite in common");
	}

	/**
	 * Sends the server's key exchange messages through ServerHelloDone and returns the pre-master
	 * secret from the ClientKeyExchange. RSA: no ServerKeyExchange; the client encrypts the
	 * pre-master with the server's public key (PKCS#1 block type 2, sent without a length).
	 * Diffie-Hellman: p, g and Ys, signed for DH_ELGAMAL and DH_RSA; the secret is the shared value as
	 * unsigned bytes without leading zeros.
	 */
	private byte[] keyExchange() throws IOException, GeneralSecurityException
	{
		if (suite / 4 == 1 || suite == NULL)
		{
			// No Certificate message goes out before ServerHelloDone. SSL 3.0 has the server send
			// its certificate for the RSA and signed DH suites; in this stub the client already
			// holds the server's public keys.
			helloDone();
			byte[] m = readHandshake();
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, key("RSA", RSA_KEY));
			// The decrypted block is taken whole as the pre-master secret. SSL 3.0 puts the
			// client's version in its first two bytes, but this stub never checks them.
			return c.doFinal(m, 4, m.length - 4);
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		DHPublicKey y = (DHPublicKey)kp.getPublic();
		DHParameterSpec p = y.getParams();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (BigInteger v : new BigInteger[] { p.getP(), p.getG(), y.getY() })
		{
			byte[] a = unsigned(v);
			d.writeShort(a.length);
			d.write(a);
		}
		if (suite / 4 == 2 || suite / 4 == 3)
			d.write(sign(b.toByteArray()));
		writeHandshake(12, b.toByteArray());
		helloDone();
		byte[] m = readHandshake();
		BigInteger yc = new BigInteger(1, Arrays.copyOfRange(m, 6, m.length));
		KeyAgreement ka = KeyAgreement.getInstance("DH");
		ka.init(kp.getPrivate());
		ka.doPhase(KeyFactory.getInstance("DH").generatePublic(
			new DHPublicKeySpec(yc, p.getP(), p.getG())), true);
		return unsigned(new BigInteger(1, ka.generateSecret()));
	}

	// ServerHelloDone; before it, with the setting certificateRequest true, a CertificateRequest (RSA
	// signing certificates, no authorities), which a client without a certificate answers with the
	// alert no_certificate.
	private void helloDone() throws IOException
	{
		boolean request = Boolean.getBoolean("certificateRequest");
		if (request)
			writeHandshake(13, new byte[] { 1, 1, 0, 0 });
		writeHandshake(14, new byte[0]);
		if (request)
			readRecord(21);
	}

	/**
	 * The signature of the randoms and the parameters: DH_RSA's with the server's RSA key, or the
	 * ElGamal signature (as ids.security.ElGamal verifies it) with the server's key x:
	 * r = (g^k mod p + H) mod q and s = (k - x r) mod q for a
	 * random k, H the SHA-1 digest; DER SEQUENCE { INTEGER r, INTEGER s } after a 2-byte length.
	 */
	private byte[] sign(byte[] params) throws GeneralSecurityException
	{
		if (suite / 4 == 3)
		{
			// DH_RSA: PKCS#1 block type 1 over MD5 and SHA-1 of the same, as ids.security.RSA verifies it
			Signature r = Signature.getInstance("NONEwithRSA");
			r.initSign(key("RSA", RSA_KEY));
			r.update(digest(md5, cRand, sRand, params));
			r.update(digest(sha, cRand, sRand, params));
			byte[] s = r.sign();
			return ByteBuffer.allocate(2 + s.length).putShort((short)s.length).put(s).array();
		}
		DSAPrivateKey x = (DSAPrivateKey)key("DSA", ELGAMAL_KEY);
		DSAParams p = x.getParams();
		BigInteger h = new BigInteger(1, digest(sha, cRand, sRand, params));
		BigInteger k = new BigInteger(p.getQ().bitLength() - 1, random);
		BigInteger r = p.getG().modPow(k, p.getP()).add(h).mod(p.getQ());
		byte[] rb = r.toByteArray(), sb = k.subtract(x.getX().multiply(r)).mod(p.getQ()).toByteArray();
		return ByteBuffer.allocate(8 + rb.length + sb.length).putShort((short)(6 + rb.length + sb.length))
			.put((byte)0x30).put((byte)(4 + rb.length + sb.length))
			.put((byte)2).put((byte)rb.length).put(rb).put((byte)2).put((byte)sb.length).put(sb).array();
	}

	private static PrivateKey key(String algorithm, String der) throws GeneralSecurityException
	{
		return KeyFactory.getInstance(algorithm)
			.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(der)));
	}

	private static byte[] unsigned(BigInteger v)
	{
		byte[] a = v.toByteArray();
		return a[0] == 0 ? Arrays.copyOfRange(a, 1, a.length) : a;
	}

	/**
	 * Splits the key block into the MAC secrets, keys and IVs. An export suite takes 5 bytes of
	 * key material for each side and makes its keys and IVs with MD5 over the randoms.
	 */
	private void deriveKeys()
	{
		int k = KEYS[suite % 4];
		byte[] kb = prf(master, sRand, cRand, (56 + 2 * k + 15) / 16);
		int[] at = { 0, 20, 40, 40 + k, 40 + 2 * k, 48 + 2 * k, 56 + 2 * k };
		keys = new byte[6][];
		for (int i = 0; i < 6; i++)
			keys[i] = Arrays.copyOfRange(kb, at[i], at[i + 1]);
		if (k == 5)
		{
			keys[2] = Arrays.copyOf(digest(md5, keys[2], cRand, sRand), 8);
			keys[3] = Arrays.copyOf(digest(md5, keys[3], sRand, cRand), 8);
			keys[4] = Arrays.copyOf(digest(md5, cRand, sRand), 8);
			keys[5] = Arrays.copyOf(digest(md5, sRand, cRand), 8);
		}
	}

	// The SSL 3.0 expansion: n blocks of MD5(secret + SHA("A", "BB", ... + secret + r1 + r2)).
	private byte[] prf(byte[] secret, byte[] r1, byte[] r2, int n)
	{
		byte[] r = new byte[n * 16];
		for (int i = 0; i < n; i++)
		{
			byte[] label = new byte[i + 1];
			Arrays.fill(label, (byte)('A' + i));
			System.arraycopy(digest(md5, secret, digest(sha, label, secret, r1, r2)), 0, r, i * 16, 16);
		}
		return r;
	}

	private static byte[] digest(MessageDigest h, byte[]... parts)
	{
		for (byte[] p : parts)
			h.update(p);
		return h.digest();
	}

	private static byte[] pad(int b, int n)
	{
		byte[] p = new byte[n];
		Arrays.fill(p, (byte)b);
		return p;
	}

	// The Finished hashes of the handshake so far for the sender.
	private byte[] finished(byte[] sender)
	{
		byte[] h = hs.toByteArray();
		return ByteBuffer.allocate(36)
			.put(digest(md5, master, pad(0x5C, 48), digest(md5, h, sender, master, pad(0x36, 48))))
			.put(digest(sha, master, pad(0x5C, 40), digest(sha, h, sender, master, pad(0x36, 40))))
			.array();
	}

	// The client's ChangeCipherSpec switches reading to its key; its Finished must match.
	private void readFinished() throws IOException, GeneralSecurityException
	{
		readRecord(20);
		readCipher = cipher(Cipher.DECRYPT_MODE, keys[2], keys[4]);
		byte[] f = finished(CLNT);
		if (!Arrays.equals(f, Arrays.copyOfRange(readHandshake(), 4, 40)))
			throw new IOException("SSL: client Finished does not match");
	}

	private void writeFinished() throws IOException, GeneralSecurityException
	{
		writeRecord(20, new byte[] { 1 }, 0, 1);
		writeCipher = cipher(Cipher.ENCRYPT_MODE, keys[3], keys[5]);
		writeHandshake(20, finished(SRVR));
	}

	private Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException
	{
		if (suite == NULL)
			return new NullCipher();
		Cipher c = Cipher.getInstance(CIPHERS[suite % 4] + "/CBC/NoPadding");
		c.init(mode, new SecretKeySpec(key, CIPHERS[suite % 4]), new IvParameterSpec(iv));
		return c;
	}

	/**
	 * Each record is taken as exactly one handshake message. SSL 3.0 lets a record carry several
	 * messages or only part of one, and this stub neither splits nor joins them.
	 */
	private byte[] readHandshake() throws IOException
	{
		byte[] m = readRecord(22);
		hs.writeBytes(m);
		return m;
	}

	// Each handshake message goes in a record of its own.
	private void writeHandshake(int type, byte[] body) throws IOException
	{
		byte[] m = ByteBuffer.allocate(4 + body.length).putInt(type << 24 | body.length).put(body).array();
		hs.writeBytes(m);
		writeRecord(22, m, 0, m.length);
	}

	// Returns the fragment of the next record, null at the end of the stream.
	private byte[] readRecord(int type) throws IOException
	{
		int t = in.read();
		if (t < 0)
			return null;
		byte[] h = new byte[4];
		in.readFully(h);
		byte[] b = new byte[(h[2] & 0xFF) << 8 | h[3] & 0xFF];
		in.readFully(b);
		if (t != type)
			throw new IOException("SSL: record type " + t + ", expected " + type);
		if (readCipher == null)
			return b;
		b = readCipher.update(b);
		int n = b.length - 20 - (suite == NULL ? 0 : (b[b.length - 1] & 0xFF) + 1);
		byte[] f = Arrays.copyOf(b, n);
		if (!Arrays.equals(mac(keys[0], readSeq++, t, f), Arrays.copyOfRange(b, n, n + 20)))
			throw new IOException("SSL: record MAC error");
		return f;
	}

	// Under a cipher the fragment is followed by its MAC and 1 to 8 bytes of padding, the last of
	// which counts the others; the Null cipher has no padding.
	private void writeRecord(int type, byte[] b, int off, int len) throws IOException
	{
		byte[] f = Arrays.copyOfRange(b, off, off + len);
		if (writeCipher != null)
		{
			int n = suite == NULL ? len + 20 : len + 28 - (len + 20) % 8;
			byte[] p = Arrays.copyOf(f, n);
			if (suite != NULL)
				p[n - 1] = (byte)(n - len - 21);
			System.arraycopy(mac(keys[1], writeSeq++, type, f), 0, p, len, 20);
			f = writeCipher.update(p);
		}
		out.write(ByteBuffer.allocate(5 + f.length).put((byte)type).putShort((short)0x0300)
			.putShort((short)f.length).put(f).array());
		out.flush();
	}

	private byte[] mac(byte[] key, long seq, int type, byte[] f)
	{
		byte[] h = ByteBuffer.allocate(11).putLong(seq).put((byte)type).putShort((short)f.length).array();
		return digest(sha, key, pad(0x5C, 40), digest(sha, key, pad(0x36, 40), h, f));
	}
}
