/*
 * Stand-in for the browser's privilege call (netscape.security.PrivilegeManager of a
 * Java-enabled browser). Outside a browser there is nothing to grant: the call does nothing.
 */
package netscape.security;

public class PrivilegeManager
{
	/**
	 * Does nothing, where a Netscape browser asks the user and throws ForbiddenTargetException if
	 * refused.
	 */
	public static void enablePrivilege(String target)
	{
	}
}
