package ids.ssl;

/**
 * The CipherSpec class is used to map String values to cipher specific
 * parameters for use with the SSL V3.0 protocol. The <code>name</code> of the
 * cipher specification is
 *
 * <p><UL>
 * <LI>NULL_SHA
 * <LI>BLOWFISH32_CBC_SHA
 * <LI>DES40_CBC_SHA
 * <LI>DES_CBC_SHA
 * <LI>3DES_EDE_CBC_SHA
 * <LI>BLOWFISH_CBC_SHA
 * </UL>
 */
public class CipherSpec {	

////////////////////////////////////////////////////////////////////////////////
// Instance Data

	/**
	 * the name of the cipher e.g. DES40_CBC_SHA
	 */
	private String name;

	/**
	 * 1 if using MD5 MAC, 2 if using SHA MAC
	 */
	public byte mac;
	/**
	 * the cipher type (Stream or Block)
	 */
	public byte c_type;
	/**
	 * true if an exportable cipher
	 */
	public boolean exportable;
	/**
	 * MAC hash size
	 */
	public byte hash_size;
	/**
	 * the secret key length for the cipher
	 */
	public byte key_size;
	/**
	 * the initialization vector length
	 */
	public byte iv_size;


////////////////////////////////////////////////////////////////////////////////
// Static Data

	private static final int TOTAL_SPECS = 6;


	/**
	 * The SSL cipher specification contains 6 bytes for each known cipher
	 */
	private static byte c_Codes[] = {
	//   MAC TYPE exp hash key IV

		2, 0, 1, 20,  4, 8,	// NULL_SHA
		2, 1, 1, 20,  4, 8,	// BLOWFISH32_CBC_SHA
		2, 1, 1, 20,  8, 8,	// DES40_CBC_SHA
		2, 1, 0, 20,  8, 8,	// DES_CBC_SHA
		2, 1, 0, 20, 24, 8,	// 3DES_EDE_CBC_SHA
		2, 1, 0, 20, 16, 8 	// BLOWFISH_CBC_SHA
	};

	/**
	 * The SSL names of the cipher specifications.
	 */
	private static String c_Names[] = {
		"NULL_SHA",
		"BLOWFISH32_CBC_SHA",
		"DES40_CBC_SHA",
		"DES_CBC_SHA",
		"3DES_EDE_CBC_SHA",
		"BLOWFISH_CBC_SHA",
	};


////////////////////////////////////////////////////////////////////////////////
// Private Methods

	/**
	 * Set the cipher specification. Must be a valid SSL name.
	 */
	protected void setCipherSpec(String spec) throws SSLException {
		// Names are matched case-insensitively because the table holds only upper-case names.
		spec = spec.toUpperCase();
		int index = 0;
		// TOTAL_SPECS must equal the number of names and of six-byte rows in c_Codes. An unknown
		// name throws once all entries are tried.
		while (!spec.equals(c_Names[index]))
			if (++index == TOTAL_SPECS)
				throw new SSLException("Unknown cipher: " + spec);

		byte c[] = c_Codes;	// Copy spec to instance

		name = c_Names[index];
		// Each spec takes six bytes, in the order mac, type, exportable, hash, key, IV. For
		// example, index 4 (3DES_EDE_CBC_SHA) starts at byte 24 and gives key_size 24 and iv_size
		// 8.
		index *= 6;
		mac = c[index++];
		c_type = c[index++];
		exportable = (c[index++] != 0);
		hash_size = c[index++];
		key_size = c[index++];
		iv_size = c[index];
	}


////////////////////////////////////////////////////////////////////////////////
// Public Methods

	/**
	 * Returns <code>true</code> if the cipher is a block cipher.
	 */
	public boolean blockCipher() {
		return c_type == 1;
	}

	/**
	 * Returns <code>true</code> if MD5 is used by the MAC.
	 */
	public boolean isMD5() {
		return mac == 1;
	}

	public String cipherName() {
		return name;
	}

	public String cipherAlgorithm() {
		// The algorithm is the name up to its first underscore, e.g. "3DES_EDE_CBC_SHA" gives
		// "3DES".
		return name.substring(0, name.indexOf('_'));
	}

	public String macAlgorithm() {
		// Any mac code other than 1 reports SHA.
		return (mac == 1) ? "MD5" : "SHA";
	}

}
