package ids.jdbc;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An interface to the resource manager for distributed transactions.
 */
public class IDSXResource implements XAResource {

	/**
	 * Every operation is delegated to this connection, which serializes the calls.
	 */
	private IDSXConnection xac;
	private String url;
	/**
	 * Kept only locally once the server accepts it; stays 0 until setTransactionTimeout succeeds.
	 */
	private int tmout;

	/**
	 * Creates a resource manager interface.
	 * <p> This object is typically created internally by the
	 * {@link IDSXConnection} constructor.
	 * @param xac	the parent connection which opens the resource manager.
	 * @param url	the URL used to find the database server which
	 *   this resource manager connects to.
	 */
	public IDSXResource(IDSXConnection xac, String url) {
		this.xac = xac;
		this.url = url;
		}

	/**
	 * Initiates a transaction branch.
	 * @param xid		transaction identifier
	 * @param flags	one of the following values.
	 * <ul>
	 * <li> TMNOFLAGS (0)		identifies a new transaction branch
	 * <li> TMRESUME (0x08000000)	identifies an existing transaction
	 * which was previously suspended
	 * </ul>
	 * @throws XAException	start operation failed. More
	 * information about your error can be retrieved from the
	 * XAException.errorCode variable.
	 */
	public void start(Xid xid, int flags) throws XAException {
		// Fails with XAER_DUPID when a non-resume start reuses an active Xid, and XAER_NOTA when a
		// resume names an unknown one.
		xac.transact(0, xid, flags);
		}

	/**
	 * Prepares the transaction branch identified by the specified
	 * transaction identifier for a commit.
	 * @param xid	transaction identifier
	 * @return 	one of the following values.
	 * <ul>
	 * <li><b>XA_OK (0)</b> -- Prepare operation was successful.
	 * <li><b>XA_RDONLY (3)</b> -- The transaction is read-only.
	 * </ul>
	 * @throws XAException 	prepare operation failed. More information
	 * about your error can be retrieved from the XAException.errorCode
	 * variable.
	 */
	public int prepare(Xid xid) throws XAException {
		// Operation 1; the Xid must have been started on this connection, otherwise XAER_NOTA is
		// thrown.
		return xac.transact(1, xid, 0);
		}

	/**
	 * Commits the unit of work identified by the specified transaction
	 * identifier.
	 * @param xid		transaction identifier
	 * @param onephase	true for a one-phase commit
	 * @throws XAException	commit operation failed. More information
	 * about your error can be retrieved from the XAException.errorCode
	 * variable.
	 */
	public void commit(Xid xid, boolean onephase) throws XAException {
		// The flag sent to the server is 1 for one-phase and 2 for two-phase commit.
		xac.transact(2, xid, onephase ? 1 : 2);
		}

	/**
	 * Rolls back the work done on behalf of the transaction branch.
	 * @param xid	transaction identifier
	 * @throws XAException 	operation failed. More information about
	 * your error can be retrieved from the XAException.errorCode variable.
	 */
	public void rollback(Xid xid) throws XAException {
		xac.transact(3, xid, 0);
		}

	/**
	 * Forgets the specified transaction branch.
	 * @param xid	transaction identifier
	 * @throws XAException	forget operation failed. More information
	 * about your error can be retrieved from the XAException.errorCode
	 * variable.
	 */
	public void forget(Xid xid) throws XAException {
		// Like commit and rollback, forget is allowed for an Xid that was never started here, for
		// example one found by recover.
		xac.transact(4, xid, 0);
		}

	/**
	 * Ends the work performed on behalf of the specified transaction
	 * branch.
	 * @param xid	transaction identifier
	 * @param flags	one of the following values.
	 * <ul>
	 * <li> TMSUSPEND (0x02000000)	suspends the transaction branch
	 * <li> TMFAIL (0x20000000)	marks the transaction branch as failed
	 * <li> TMSUCCESS (0x04000000)	marks the work as completed
	 * </ul>
	 * @throws XAException	end operation failed. More information
	 * about your error can be retrieved from the XAException.errorCode
	 * variable.
	 */
	public void end(Xid xid, int flags) throws XAException {
		// The branch stays in the started list after end, so prepare, commit or rollback can still
		// find it.
		xac.transact(5, xid, flags);
		}

	/**
	 * Recovers a list of prepared transactions.
	 * @return 	a list of Xid buffers for prepared transactions
	 * @param flag		scan flags; a negative value is rejected
	 * @throws XAException	recover operation failed. More information
	 * about your error can be retrieved from the XAException.errorCode
	 * variable.
	 */
	public Xid[] recover(int flag) throws XAException {
		// May return Xids parsed from the server reply or, failing that, this connection's own
		// prepared list.
		return xac.recover(flag);
		}

	/**
	 * Returns the current transaction timeout value for this XAResource instance.
	 * <p> If setTransactionTimeout() was not previously invoked,
	 * a value of 0 is returned.
	 * @return 	transaction timeout in seconds
	 * @throws XAException	get operation failed. More information
	 * about your error can be retrieved from the XAException.errorCode variable.
	 */
	public int getTransactionTimeout() throws XAException {
		return tmout;
		}

	/**
	 * Sets the current transaction timeout value for this XAResource instance.
	 * @param secs	transaction timeout in seconds
	 * @return 	true
	 * @throws XAException	set operation failed. More information about
	 * your error can be retrieved from the XAException.errorCode variable.
	 */
	public boolean setTransactionTimeout(int secs) throws XAException {
		// Sent with a null Xid; a negative value is rejected with XAER_INVAL before reaching the
		// server, and tmout then stays unchanged.
		xac.transact(7, null, secs);
		tmout = secs;
		return true;
		}

	/**
	 * Returns true if this XAResource instance has the same resource
	 * manager as the one specified; otherwise returns false.
	 * @param xares	an XAResource object whose resource manager is
	 * to be checked
	 * @return 	true if both are IDSXResource objects with the same URL;
	 * otherwise, false
	 * @throws XAException	operation failed. More information about
	 * your error can be retrieved from the XAException.errorCode variable.
	 */
	public boolean isSameRM(XAResource xares) throws XAException {
		// Two resources count as the same RM only when they are both IDSXResource with equal URL
		// strings.
		return (xares instanceof IDSXResource &&
			url.equals(((IDSXResource)xares).url));
		}

	} // class IDSXResource
