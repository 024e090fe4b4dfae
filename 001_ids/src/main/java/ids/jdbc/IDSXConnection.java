package ids.jdbc;

import ids.sql.IDSConnection;

import java.sql.SQLException;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A connection that supports the X/Open protocol.
 *
 */
public class IDSXConnection extends IDSPConnection implements XAConnection {

	/**
	 * Shared by all XAResource calls on this connection; holds the resource that forwards each
	 * call to transact.
	 */
	private IDSXResource xres;
	/**
	 * Xids prepared on this connection; recover falls back to this list when the server returns no
	 * Xid buffer.
	 */
	private Vector prep;
	/**
	 * Xids started and not yet completed; inxa stays true while this list is non-empty.
	 */
	private Vector began;
	private byte[][] param;

	/**
	 * Creates an XA connection.
	 *
	 * @param xadsrc	XA data source
	 * @param user		user name
	 * @param pass		user password
	 * @throws SQLException	unable to open an XA connection
	 */
	protected IDSXConnection(IDSXADataSource xadsrc, String user, String pass)
		throws SQLException {
		super(xadsrc, user, pass);
		xres = new IDSXResource(this, xadsrc.getURL());
		prep = new Vector();
		began = new Vector();
		// One-slot in/out parameter: transact stores the encoded Xid here, and after recover it
		// holds the server's reply buffer.
		param = new byte[1][];
		}




	/**
	 * Returns the index of the first Xid equal to dst by IDSXid rules, or -1 when there is none.
	 */
	private static int find(Vector vector, Xid dst) {
		for (int i = 0, n = vector.size(); i < n; i++)
			if (IDSXid.equals(dst, vector.elementAt(i)))
				return i;
		return -1;
		}




	/*
	 * Operation codes: 0 start, 1 prepare, 2 commit, 3 rollback,
	 * 4 forget, 5 end, 6 recover, 7 set timeout.
	 */
	protected synchronized int transact(
		int code, Xid xid, int flag) throws XAException {
		// Layout: 4-byte big-endian format id, gtrid length, bqual length, then both ids; e.g. 3
		// and 2 bytes give 6 + 3 + 2 = 11 bytes.
		byte[] xidbuf = null;
		int xerr = 0;
		int ibegan = -1, iprep = -1;
		if (xid == null) {
			// only recover and set timeout may run without a transaction
			xerr = (code <= 5 || flag < 0) ? XAException.XAER_INVAL : 0;
			}
		else {
			byte gti[] = xid.getGlobalTransactionId();
			byte brq[] = xid.getBranchQualifier();
			int ibyt, ngti, nbrq, xfmt = xid.getFormatId();
			// A 64-byte cap keeps each length in one signed byte, which IDSXid also requires when
			// decoding.
			if ((ngti = gti.length) > 64 || (nbrq = brq.length) > 64)
				throw new XAException(XAException.XAER_INVAL);
			// format id, both lengths, then global id and branch qualifier
			xidbuf = new byte[6 + ngti + nbrq];
			xidbuf[0] = (byte)(xfmt >> 24);
			xidbuf[1] = (byte)(xfmt >> 16);
			xidbuf[2] = (byte)(xfmt >>  8);
			xidbuf[3] = (byte) xfmt;
			xidbuf[4] = (byte) ngti;
			xidbuf[5] = (byte) nbrq;
			System.arraycopy(gti, 0, xidbuf, ibyt = 6, ngti);
			System.arraycopy(brq, 0, xidbuf, ibyt += ngti, nbrq);
			ibegan = find(began, xid);
			// A new start must not reuse an active Xid; a resume, prepare and end need a started
			// one, while commit, rollback and forget also complete a branch found by recover.
			if (code == 0 && flag != XAResource.TMRESUME) {
				if (ibegan >= 0)
					xerr = XAException.XAER_DUPID;
				}
			else
			if ((code < 2 || code > 4) && ibegan < 0)
				xerr = XAException.XAER_NOTA;
			else
				iprep = find(prep, xid);
			}
		if (xerr != 0)
			throw new XAException(xerr);
		int xret;
		try {
			// Work under a global branch must not autocommit, so autocommit is turned off before
			// the first branch.
			if (!inxa	&& xid != null && conn.getAutoCommit())
				conn.setAutoCommit(false);
			param[0] = xidbuf;
			xret = ((IDSConnection)conn).xa(code, param, flag);
			// Local bookkeeping changes only after the server succeeds, so a failed call leaves
			// the lists as they were. A read-only prepare ends the branch as a commit does.
			if (xret == 0 || xret == XAException.XA_RDONLY) {
				if (code == 0) {
					if (ibegan < 0)
						{ began.addElement(xid); inxa = true; }
					}
				else
				if (code == 1 && xret == 0) {
					if (iprep < 0) prep.addElement(xid);
					}
				else
				if (code <= 4) {
					if (iprep >= 0) prep.removeElementAt(iprep);
					if (ibegan >= 0) {
						began.removeElementAt(ibegan);
						inxa = !began.isEmpty();
						}
					}
				}
			// The current handle refuses local transaction control as this connection does.
			if (shadow != null) shadow.inxa = inxa;
			}
		catch (Exception e) {
			// A failed driver call is a resource manager error, with the failure as its cause.
			XAException x = new XAException(e.toString());
			x.errorCode = XAException.XAER_RMERR;
			x.initCause(e);
			throw x;
			}
		// XA_RDONLY from prepare counts as success and goes back to the caller.
		if (xret != 0 && xret != XAException.XA_RDONLY)
			throw new XAException(xret);
		return xret;
		}




	/**
	 * Decodes the server's packed Xids, each 6 + gtrid + bqual bytes long; a null reply returns the
	 * locally prepared Xids.
	 */
	protected synchronized Xid[] recover(int flag) throws XAException {
		Vector uvec = prep;
		transact(6, null, flag);
		byte vc[];
		if ((vc = param[0]) != null) {
			int ibyt = 0, nlim;
			uvec = new Vector();
			if ((nlim = vc.length) > 0) {
				while (ibyt < nlim) {
					uvec.addElement(new IDSXid(vc, ibyt));
					ibyt += 6 + vc[ibyt + 4] + vc[ibyt + 5];
				}}}
		Xid vx[];
		int i;
		vx = new Xid[i = uvec.size()];
		while (i > 0) {
			// Copies the list in order, filling from the end.
			vx[--i] = (Xid) uvec.elementAt(i);
			}
		return vx;
		}




	/**
	 * Returns the resource manager associated with this XA connection.
	 * <p>
	 * @return	resource manager
	 */
	public XAResource getXAResource() throws SQLException {
		return xres;
		}

	} // class IDSXConnection
