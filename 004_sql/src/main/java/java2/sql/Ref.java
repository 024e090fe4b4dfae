package java2.sql;

/**
 * Reference to a structured SQL value.
 */
public
interface Ref
{
	public
	String
	getBaseTypeName()
		throws
			SQLException;
}
