package ids.jdbc;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * A mechanism to uniquely identify a distributed transaction branch.
 * <p>
 * @see javax.transaction.xa.Xid
 */
public class IDSXid implements Xid {

	private int formatId;
	private byte globalTransactionId[];
	private byte branchQualifier[];




	/**
	 * Constructs an XID from its binary form.
	 * @param vc	binary form of XID
	 * @param ibyt	index into binary
	 * @throws XAException	invalid binary form
	 */
	public IDSXid(byte vc[], int ibyt) throws XAException {
		int nrem, nle1, nle2;
		// Needs 6 header bytes and both lengths within 0..64 and within the remaining buffer,
		// otherwise XAER_NOTA.
		if ((nrem = vc.length - ibyt) < 6	||
			vc[ibyt + 4] < 0	|| (nle1 = vc[ibyt + 4] & 0xFF) > 64	||
			vc[ibyt + 5] < 0	|| (nle2 = vc[ibyt + 5] & 0xFF) > 64	||
			nle1 + nle2 + 6 > nrem)
			throw new XAException(XAException.XAER_NOTA);
		// Big-endian: bytes 00 00 01 02 give format id 258.
		formatId = ((vc[ibyt] & 0xFF) << 24) +
					((vc[ibyt + 1] & 0xFF) << 16) +
					((vc[ibyt + 2] & 0xFF) << 8) +
					 (vc[ibyt + 3] & 0xFF);
		System.arraycopy(vc,
			ibyt + 6, globalTransactionId = new byte[nle1], 0, nle1);
		System.arraycopy(vc,
			ibyt + 6 + nle1, branchQualifier = new byte[nle2], 0, nle2);
		}




	/**
	 * Constructs an XID from another XID.
	 * @param xid	Xid object to be copied
	 */
	public IDSXid(Xid xid) {
		formatId = xid.getFormatId();
		// Stores the arrays returned by the other Xid as they are, without making copies.
		globalTransactionId = xid.getGlobalTransactionId();
		branchQualifier = xid.getBranchQualifier();
		}






	/**
	 * Constructs an XID from its individual parts.
	 * @param formatId		the format identifier
	 * @param global_transaction	value whose hexadecimal form becomes
	 * the global transaction identifier
	 * @param brqal	value whose hexadecimal form becomes the branch
	 * qualifier
	 */
	public IDSXid(int formatId, int global_transaction, int brqal) {
		this.formatId = formatId;
		// For example 255 becomes the ASCII bytes of "ff".
		globalTransactionId = Integer.toHexString(global_transaction).getBytes();
		branchQualifier = Integer.toHexString(brqal).getBytes();
		}




	/**
	 * Comparison between byte arrays.
	 * @param dst	first array
	 * @param src	second array
	 * @return 	true if arrays are equal
	 */
	public static boolean equals(byte dst[], byte src[]) {
		// Two null arrays count as equal; one null array never equals a non-null one.
		if (dst != src) {
			if (dst == null || src == null || dst.length != src.length)
				return false;
			for (int i = dst.length; i --> 0; )
				if (dst[i] != src[i])
					return false;
			}
		return true;
		}




	/**
	 * Comparison between XIDs.
	 * @param	xid		first XID
	 * @param	obj		second XID
	 * @return 	true if XIDs are equal
	 */
	public static boolean equals(Xid xid, Object obj) {
		if (xid == obj)
			return true;
		if (xid == null || obj == null || !(obj instanceof Xid))
			return false;
		Xid dst = (Xid) obj;
		if (xid.getFormatId() != dst.getFormatId())
			return false;
		// Format id -1 marks a null Xid, so any two null Xids are equal whatever their bytes.
		if (xid.getFormatId() == -1)
			return true;
		if (!equals(
			xid.getGlobalTransactionId(), dst.getGlobalTransactionId()))
			return false;
		return equals(
			xid.getBranchQualifier(), dst.getBranchQualifier());
		}




	/**
	 * Comparison between XIDs.
	 * @param obj		second XID
	 * @return 	true if XIDs are equal
	 */
	public boolean equals(Object obj) {
		return equals(this, obj);
		}




	/**
	 * Hash code that agrees with equals, so equal Xids fall into the same hash bucket.
	 * @return 	hash of the format id, global transaction id and branch qualifier
	 */
	public int hashCode() {
		return formatId == -1 ? -1 : formatId ^ java.util.Arrays.hashCode(globalTransactionId) ^
			java.util.Arrays.hashCode(branchQualifier);
		}




	/**
	 * Returns the format identifier for this Xid.
	 * <p> The format identifier indicates which convention is used to
	 * interpret the global transaction identifier and the branch
	 * qualifier. A format identifier of -1 indicates that the Xid is null.
	 * @return 	the format identifier
	 */
	public int getFormatId() {
		return formatId;
		}


	/**
	 * Returns the global transaction identifier for this Xid.
	 * @return 	the global transaction identifier
	 */
	public byte[] getGlobalTransactionId() {
		return globalTransactionId;
		}


	/**
	 * Returns the branch qualifier for this Xid.
	 * @return 	the branch qualifier
	 */
	public byte[] getBranchQualifier() {
		return branchQualifier;
		}

	} // class IDSXid
