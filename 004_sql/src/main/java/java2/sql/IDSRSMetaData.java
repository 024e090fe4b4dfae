/*
 * Builds JDBC result-set metadata by asking the server once for per-column details and storing
 * them on the result set's own column objects. Index 0 of the column array is unused, so JDBC
 * column numbers index it directly. Most getters return a stored field or test a bit of dwFlags or
 * fNullable.
 */
package java2.sql;

import java.io.IOException;
import java.sql.SQLException;

//*********************************************************************//
//*** ResultSetMetaData
//*********************************************************************//
public class IDSRSMetaData implements ResultSetMetaData {


// Array data
protected IDSColumn[] columns;


// Constructor decodes IDS data array
protected IDSRSMetaData(IDSResultSet rset) throws SQLException {
	int n;
	IDSStatement s = rset.stmt;
	IDSColumn[] c = rset.columns;
	try {
		synchronized (s.lock) {
			s.request(IDSSocket.INFO | IDSSocket.COL);
			s.sendInt(0);
			s.verify(200);
			// The count is then checked against the column array, whose slot 0 is unused, so it
			// must lie between 0 and length-1.
			n = -s.readInt(); // column count arrives negated
			if (n < 0 || n >= c.length) throw IDSSocket.BadData;
			for (int i = 1; i <= n; i++) {
				c[i].dwFlags = s.read(4);
				c[i].fDispSize = s.read(4);
				c[i].szLabel = s.readString();
				c[i].szTable = s.readString();
				c[i].szSchema = s.readString();
				c[i].szCatalog = s.readString();
				c[i].szColType = s.readString();
			}
		}
	} catch (IOException e) { s.onException(e); }
	// onException always throws, so columns is set only after a complete read.
	columns = c;
} //IDSRSMetaData


// *** ResultSetMetaData methods *****************************************
public int getColumnCount() throws SQLException {
	// Subtracts the unused slot 0.
	return columns.length - 1;
}
public boolean isAutoIncrement(int ix) throws SQLException {
	return (columns[ix].dwFlags & 0x1) != 0;
}
public boolean isCaseSensitive(int ix) throws SQLException {
	return (columns[ix].dwFlags & 0x2) != 0;
}
public boolean isSearchable(int ix) throws SQLException {
	return columns[ix].searchability() != DatabaseMetaData.typePredNone;
}
public boolean isCurrency(int ix) throws SQLException {
	return (columns[ix].dwFlags & 0x4) != 0;
}
public int isNullable(int ix) throws SQLException {
	// Only the low two bits of fNullable carry the nullability value.
	return columns[ix].fNullable & 0x3;
}
public boolean isSigned(int ix) throws SQLException {
	IDSColumn col = columns[ix];
	// When bits 0x70 of fNullable equal 0x30, the sign comes from bit 0x8 of dwFlags; otherwise a
	// set bit 0x8 of fNullable makes the column unsigned.
	if ((col.fNullable & 0x70) == 0x30) return (col.dwFlags & 0x8) != 0;
	else return (col.fNullable & 0x8) == 0;
}
public int getColumnDisplaySize(int ix) throws SQLException {
	return columns[ix].fDispSize;
}
public String getColumnLabel(int ix) throws SQLException {
	return columns[ix].szLabel;
}
public String getColumnName(int ix) throws SQLException {
	return columns[ix].szColName;
}
public String getSchemaName(int ix) throws SQLException {
	return columns[ix].szSchema;
}
public int getPrecision(int ix) throws SQLException {
	return columns[ix].cbColDef;
}
public int getScale(int ix) throws SQLException {
	return columns[ix].ibScale;
}
public String getTableName(int ix) throws SQLException {
	return columns[ix].szTable;
}
public String getCatalogName(int ix) throws SQLException {
	return columns[ix].szCatalog;
}
public int getColumnType(int ix) throws SQLException {
	return columns[ix].fSqlType;
}
public String getColumnTypeName(int ix) throws SQLException {
	return columns[ix].szColType;
}
public boolean isReadOnly(int ix) throws SQLException {
	// writability 0 means read-only, 1 means definitely writable, and any nonzero value counts as
	// writable.
	return columns[ix].writability() == 0;
}
public boolean isWritable(int ix) throws SQLException {
	// A definitely writable column is writable too.
	return columns[ix].writability() != 0;
}
public boolean isDefinitelyWritable(int ix) throws SQLException {
	return columns[ix].writability() == 1;
}
public String getColumnClassName(int ix) throws SQLException {
	return columns[ix].className();
}

} //IDSRSMetaData
