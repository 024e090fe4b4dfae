package java2.sql;

/**
 * SQL ARRAY value; the driver binds only null arrays and returns none.
 */
public
interface Array
{
}
