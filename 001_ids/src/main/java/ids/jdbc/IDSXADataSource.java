package ids.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * <B>IDSXADataSource</B> provides a xa connection.
 * This class does not currently implement timeout logic.
 * The implementation of xa functionality may not be complete.
 */

public class IDSXADataSource extends IDSCPDataSource
				implements XADataSource
{
  /**
   * This default name is replaced by any name carried in a JNDI reference when the object is
   * rebuilt.
   */
  public IDSXADataSource() {setDataSourceName("IDSXADataSource");}

  public XAConnection getXAConnection() throws SQLException {
        return getXAConnection(null, null);
  }            

  /**
   * Makes a new connection on every call without consulting the pool.
   */
  public XAConnection getXAConnection(String u, String p) throws SQLException {
	return new IDSXConnection(this, u, p);
  }
}
