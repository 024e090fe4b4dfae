/*
 * Declares only getBaseTypeName, this package's slim counterpart of the JDBC Ref contract.
 */
package java2.sql;

import java.sql.SQLException;

public
interface Ref
{
	public
	String
	getBaseTypeName()
		throws
			SQLException;
}
