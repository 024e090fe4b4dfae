/*
 * Serves column metadata for a result set by fetching extra per-column details from the server
 * once, at construction, into the result set's own column objects, then answering each query from
 * their fields. Columns are indexed from 1, and slot 0 of the array is unused.
 */
package j102.sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * @see    IDSResultSet
 */
public class IDSRSMetaData implements ResultSetMetaData {

   protected IDSColumn[]columns;

   protected IDSRSMetaData(IDSResultSet rs) throws SQLException {
      IDSStatement st = rs.stmt;
      IDSColumn[]cols = rs.columns;
      try {
         synchronized (st.lock) {
            // Request 18 with argument 0 runs under the statement lock so the multi-part reply is
            // read without interleaving.
            st.request(18);
            st.sendInt(0);
            st.verify(200);
            // The server sends the column count negated, e.g., -3 becomes 3; the fields are read
            // in this fixed order, which must match the reply.
            int n = -st.readInt();
            for (int i = 1; i <= n; i++) {
               cols[i].dwFlags = st.read(4);
               cols[i].fDispSize = st.read(4);
               cols[i].szLabel = st.readString();
               cols[i].szTable = st.readString();
               cols[i].szSchema = st.readString();
               cols[i].szCatalog = st.readString();
               cols[i].szColType = st.readString();
            }
         }
      }
      catch (IOException x) {
         st.onException(x);
      }
      columns = cols;
   }

   protected static String[] typeNames = {
      "BIT", "TINY INT", "BIG INT", "LONG VARBINARY",
      "VARBINARY", "BINARY", "LONG VARCHAR",
      "NULL", "CHAR", "NUMERIC", "DECIMAL", "INTEGER", "SMALL INT",
      "FLOAT", "REAL", "DOUBLE", "DATE", "TIME", "TIMESTAMP", "VARCHAR",
   };

   public int getColumnCount() throws SQLException {
      // Slot 0 is unused, so an array of length 4 holds 3 columns.
      return columns.length - 1;
   }

   public boolean isAutoIncrement(int column) throws SQLException {
      // dwFlags bits read here: 0x01 auto-increment, 0x02 case-sensitive, 0x04 currency, 0x08
      // signed.
      return (columns[column].dwFlags & 0x01) != 0;
   }

   public boolean isCaseSensitive(int column) throws SQLException {
      return (columns[column].dwFlags & 0x02) != 0;
   }

   public boolean isSearchable(int column) throws SQLException {
      return columns[column].searchability() != 0;
   }

   public boolean isCurrency(int column) throws SQLException {
      return (columns[column].dwFlags & 0x04) != 0;
   }

   public int isNullable (int column) throws SQLException {
      return columns[column].fNullable;
   }

   public boolean isSigned (int column) throws SQLException {
      return (columns[column].dwFlags & 0x08) != 0;
   }

   public int getColumnDisplaySize (int column) throws SQLException {
      return columns[column].fDispSize;
   }

   public String getColumnLabel (int column) throws SQLException {
      return columns[column].szLabel;
   }

   public String getColumnName (int column) throws SQLException {
      return columns[column].szColName;
   }

   public String getSchemaName (int column) throws SQLException {
      return columns[column].szSchema;
   }

   public int getPrecision (int column) throws SQLException {
      return columns[column].cbColDef;
   }

   public int getScale (int column) throws SQLException {
      return columns[column].ibScale;
   }

   public String getTableName (int column) throws SQLException {
      return columns[column].szTable;
   }

   public String getCatalogName (int column) throws SQLException {
      return columns[column].szCatalog;
   }

   public int getColumnType (int column) throws SQLException {
      return columns[column].fSqlType;
   }

   public String getColumnTypeName (int column) throws SQLException {
      return columns[column].szColType;

   }

   public boolean isReadOnly (int column) throws SQLException {
      // writability 0 means read-only, 1 definitely writable, and any non-zero value writable.
      return columns[column].writability() == 0;
   }

   public boolean isWritable (int column) throws SQLException {
      return columns[column].writability() != 0;
   }

   public boolean isDefinitelyWritable (int column) throws SQLException {
      return columns[column].writability() == 1;
   }

}
