/*
 * Stand-in for the IDS Server's XA requests (169, shared/PROTOCOL.md 3.1): it hands each branch on to HSQLDB's
 * own XA. The session's HSQLDB connection is wrapped in a JDBCXAResource, so the session's statements run
 * inside the branch once it is started. One JDBCXADataSource keeps the branches of all sessions by xid, so a
 * branch prepared on one session can be committed, rolled back or recovered on another.
 * HSQLDB never answers XA_RDONLY: a branch that changed no row is committed at prepare and answered so.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.hsqldb.Session;
import org.hsqldb.jdbc.JDBCConnection;
import org.hsqldb.jdbc.pool.JDBCXADataSource;
import org.hsqldb.jdbc.pool.JDBCXAResource;
import org.hsqldb.jdbc.pool.JDBCXID;

class Xa
{
	static JDBCXADataSource branches;

	/**
	 * Request 169: array xid (A8 for recover and the timeout), int flag, int op. Op 7 (timeout) gets no
	 * reply; the others int xret, and recover's the xids after it, packed as the driver sends one.
	 */
	static void request(Server.Link l) throws IOException, SQLException
	{
		byte[] x = l.readArray();
		int flag = l.readInt();
		int op = l.readInt();
		Server.Session se = l.se;
		synchronized (Xa.class)
		{
			if (branches == null)
				branches = new JDBCXADataSource();
			if (se.xa == null)
				se.xa = new JDBCXAResource(branches, (JDBCConnection)se.db);
		}
		// 4-byte format id, gtrid length, bqual length, gtrid, bqual
		Xid xid = x == null ? null : new JDBCXID(x[0] << 24 | (x[1] & 255) << 16 | (x[2] & 255) << 8 | x[3] & 255,
			Arrays.copyOfRange(x, 6, 6 + x[4]), Arrays.copyOfRange(x, 6 + x[4], 6 + x[4] + x[5]));
		int xret = 0;
		ByteArrayOutputStream found = null;
		try
		{
			switch (op)
			{
			case 0:
				se.xa.start(xid, flag);
				break;
			case 1:
				if (((Session)((JDBCConnection)se.db).getSession()).getTransactionSize() > 0)
					xret = se.xa.prepare(xid);
				else
				{
					se.xa.prepare(xid);
					se.xa.commit(xid, false);
					xret = XAException.XA_RDONLY;
				}
				break;
			case 2:
				se.xa.commit(xid, flag == 1);
				break;
			case 3:
				se.xa.rollback(xid);
				break;
			case 4:
				se.xa.forget(xid);
				break;
			case 5:
				se.xa.end(xid, flag);
				break;
			case 6:
				found = new ByteArrayOutputStream();
				for (Xid f : se.xa.recover(flag))
				{
					found.write(Server.bytes(f.getFormatId(), 4));
					found.write(f.getGlobalTransactionId().length);
					found.write(f.getBranchQualifier().length);
					found.write(f.getGlobalTransactionId());
					found.write(f.getBranchQualifier());
				}
				break;
			default:
				se.xa.setTransactionTimeout(flag);
				return;
			}
		}
		catch (XAException e)
		{
			// HSQLDB throws most of its XA faults with a message alone; an unknown branch is XAER_NOTA
			xret = e.errorCode != 0 ? e.errorCode : String.valueOf(e.getMessage()).contains("no such Xid")
				? XAException.XAER_NOTA : XAException.XAER_RMERR;
		}
		l.reply(200, null);
		l.writeInt(xret);
		if (op == 6 && xret == 0)
			l.writeArray(found.toByteArray());
	}
}
