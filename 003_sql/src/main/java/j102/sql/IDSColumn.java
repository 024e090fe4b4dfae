package j102.sql;

/**
 * One column of a result set. Slot 0 of IDSResultSet.columns is unused.
 */
public class IDSColumn
{
	public short fSqlType;   // SQL type of column (java.sql.Types)
	public short ibScale;    // decimal digits
	public int cbColDef;     // column length or precision
	public short fNullable;  // nullability flags
	public String szColName; // name of column
	/**
	 * Filled by getString from binary, then kept.
	 */
	public String szValue;   // value decoded as text, null until asked for
	public byte[] binary;    // value as received, null for SQL NULL
	public int dwFlags;      // attribute flags, see IDSRSMetaData
	public int fDispSize;    // display width
	public String szLabel, szTable, szSchema, szCatalog, szColType;

	// dwFlags bits 4-5 hold the writability and bits 6-7 the searchability.
	protected int writability()
	{
		// For dwFlags 0x90: writability 1, searchability 2.
		return (dwFlags >> 4) & 3;
	}

	protected int searchability()
	{
		return (dwFlags >> 6) & 3;
	}
}
