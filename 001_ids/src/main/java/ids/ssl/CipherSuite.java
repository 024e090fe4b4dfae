package ids.ssl;

/**
 * The CipherSuite class encapsulates an SSL V3.0 cipher suite and it's
 * corresponding key exchange algorithm and authentication method.
 */
public class CipherSuite extends CipherSpec {

////////////////////////////////////////////////////////////////////////////////
// Constants

	/**
	 * Specifies anonymous authentication.
	 */
	public static final int ANONYMOUS = 0;

	/**
	 * Specifies RSA authentication and key exchange.
	 */
	public static final int RSA = 1;

	/**
	 * Specifies Diffie-Hellman key exchange and ElGamal authentication.
	 */
	public static final int ELGAMAL = 3;

////////////////////////////////////////////////////////////////////////////////
// Instance Data

	/**
	 * The index of the cipher suite in the static tables. If index is
	 * <code>-1</code> no cipher suite has been selected.
	 */
	private int index = -1;

////////////////////////////////////////////////////////////////////////////////
// Static Data

	/**
	 * The SSL V3.0 cipher suite names.
	 */
	private static final int TOTAL_SUITES = 17;
	/**
	 * s_Names, s_Codes and ak_Codes are parallel tables of TOTAL_SUITES entries. An entry must sit
	 * at the same index in all three.
	 */
	private static String s_Names[] = {
		/* RSA: */
		"RSA_WITH_DES40_CBC_SHA",
		"RSA_WITH_DES_CBC_SHA",
		"RSA_WITH_3DES_EDE_CBC_SHA",
		"RSA_WITH_BLOWFISH_CBC_SHA",
		/* DH_RSA: */
		"DH_RSA_WITH_DES40_CBC_SHA",
		"DH_RSA_WITH_DES_CBC_SHA",
		"DH_RSA_WITH_3DES_EDE_CBC_SHA",
		"DH_RSA_WITH_BLOWFISH_CBC_SHA",
		/* DH_anon: */
		"DH_anon_WITH_DES40_CBC_SHA",
		"DH_anon_WITH_DES_CBC_SHA",
		"DH_anon_WITH_3DES_EDE_CBC_SHA",
		"DH_anon_WITH_BLOWFISH_CBC_SHA",
		/* DH_ELGAMAL */
		"DH_ELGAMAL_WITH_DES40_CBC_SHA",
		"DH_ELGAMAL_WITH_DES_CBC_SHA",
		"DH_ELGAMAL_WITH_3DES_EDE_CBC_SHA",
		"DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA",
		/* RSA NULL */
		"RSA_WITH_NULL_SHA",
	};

	/**
	 * The cipher suite codes for each corresponding cipher suite name.
	 */
	private static short s_Codes[] = {
		/* RSA: */
		0x0008,
		0x0009,
		0x000A,
		(short)0xFF07,	// SSL_RSA_WITH_BLOWFISH_CBC_SHA
		/* DH_RSA: */
		0x0014,
		0x0015,
		0x0016,
		(short)0xFF08,	// SSL_DH_RSA_WITH_BLOWFISH_CBC_SHA
		/* DH_anon: */
		0x0019,
		0x001A,
		0x001B,
		(short)0xFF01,	// SSL_DH_anon_WITH_BLOWFISH_CBC_SHA
		/* DH_ELGAMAL: */
		(short)0xFF03,	// SSL_DH_ELGAMAL_WITH_DES40_CBC_SHA
		(short)0xFF04,	// SSL_DH_ELGAMAL_WITH_DES_CBC_SHA
		(short)0xFF05,	// SSL_DH_ELGAMAL_WITH_3DES_EDE_CBC_SHA
		(short)0xFF06,	// SSL_DH_ELGAMAL_WITH_BLOWFISH_CBC_SHA
		/* RSA NULL */
		0x0002,	
	};

	/**
	 * The authentication key type codes for each cipher suite name
	 * (authentication type is lower nibble).
	 */
	private static byte ak_Codes[] = {
		(RSA<<4) | RSA,	// RSA_WITH_x
		(RSA<<4) | RSA,
		(RSA<<4) | RSA,
		(RSA<<4) | RSA,
		(ANONYMOUS<<4) | RSA,	// DH_RSA_WITH_x
		(ANONYMOUS<<4) | RSA,
		(ANONYMOUS<<4) | RSA,
		(ANONYMOUS<<4) | RSA,
		(ANONYMOUS<<4) | ANONYMOUS,	// DH_anon_WITH_x
		(ANONYMOUS<<4) | ANONYMOUS,
		(ANONYMOUS<<4) | ANONYMOUS,
		(ANONYMOUS<<4) | ANONYMOUS,
		(ANONYMOUS<<4) | ELGAMAL, // DH_ELGAMAL_WITH_x
		(ANONYMOUS<<4) | ELGAMAL,
		(ANONYMOUS<<4) | ELGAMAL,
		(ANONYMOUS<<4) | ELGAMAL,
		(RSA<<4) | RSA,	// RSA_WITH_NULL_SHA 
	};


////////////////////////////////////////////////////////////////////////////////
// Private Methods

	/**
	 * Set the cipher suite. Must be a valid SSL name.
	 */
	protected void setCipherSuite(String suite) throws SSLException {
		int index = 0;
		// Matching ignores case, so "dh_anon_with_des_cbc_sha" selects DH_anon_WITH_DES_CBC_SHA.
		while (!suite.equalsIgnoreCase(s_Names[index]))
			if (++index == TOTAL_SUITES)
				throw new SSLException("Unknown cipher suite: " + suite);
		setCipherSuite(index);
	}

	/**
	 * Set the cipher suite. Must be a valid cipher suite code.
	 */
	protected void setCipherSuite(short code) throws SSLException {
		int index = 0;
		// Codes above 0x7FFF are stored as negative shorts, so callers must pass them cast, e.g.
		// (short)0xFF07.
		while (s_Codes[index] != code)
			if (++index == TOTAL_SUITES)
				throw new SSLException("Unknown cipher suite.");
		setCipherSuite(index);
	}

	private void setCipherSuite(int index) throws SSLException {
		String suite = s_Names[index];
		// The text after "_WITH_" is the cipher spec name, e.g. "RSA_WITH_3DES_EDE_CBC_SHA" gives
		// "3DES_EDE_CBC_SHA". The index is stored only if setCipherSpec does not throw.
		setCipherSpec(suite.substring(suite.indexOf("_WITH_") + 6));
		this.index = index;
	}


////////////////////////////////////////////////////////////////////////////////
// Public Methods

	/**
	 * Create a new cipher suite.
	 */
	public CipherSuite(String suite) throws SSLException {
		setCipherSuite(suite);
	}

	/**
	 * Create a new cipher suite.
	 */
	public CipherSuite(short code) throws SSLException {
		setCipherSuite(code);
	}

	/**
	 * Constructs a CipherSuite object with no cipher suite selected.
	 */
	public CipherSuite() {
	}

	public short getCode() {
		// No suite has code 0, so 0 can mean that no suite is selected.
		return (index == -1) ? 0 : s_Codes[index];
	}

	public String suiteName() {
		return (index == -1) ? null : s_Names[index];
	}

	/**
	 * Returns one of {@link #ANONYMOUS ANONYMOUS}, {@link #RSA RSA} or
	 * {@link #ELGAMAL ELGAMAL}.
	 */
	public int authType() {
		// The low nibble holds the authentication type, e.g. 0x03 for DH_ELGAMAL gives ELGAMAL.
		return (index == -1) ? ANONYMOUS : (ak_Codes[index] & 0x0F);
	}

	/**
	 * Returns one of {@link #ANONYMOUS ANONYMOUS}, {@link #RSA RSA} or
	 * {@link #ELGAMAL ELGAMAL}.
	 */
	public int keyType() {
		// The high nibble holds the key type. All entries are small and positive, so the signed
		// shift is exact.
		return (index == -1) ? ANONYMOUS : (ak_Codes[index] >> 4);
	}
}
