package ids.sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * DatabaseMetaData is an interface that contains methods that return the
 * giant catalog of information about the database.
 */
public class IDSDBMetaData implements DatabaseMetaData {

  //-------------------------- protected fields -------------------------------

  /** The IDSConnection to use when communicating with the server. */
  protected IDSConnection conn;

  /** Support: integer for supports options. */
  protected int[] supp;

  /** Support: integer for limit options. */
  protected int[] limt;

  /** Support: string support options. */
  protected String[] misc;

  //-------------------------- private fields ---------------------------------

  // ResultSet types for metaQuery
  private static final int cats = 0;
  private static final int schm = 1;
  private static final int tabt = 2;
  private static final int type = 3;
  private static final int brid = 4;
  private static final int colp = 5;
  private static final int cols = 6;
  private static final int xref = 7;
  private static final int xprt = 8;
  private static final int impt = 9;
  private static final int indx = 10;
  private static final int pkey = 11;
  private static final int pcol = 12;
  private static final int proc = 13;
  private static final int tabp = 14;
  private static final int tabs = 15;
  private static final int vcol = 16;
  private static final int numf = 17;
  private static final int keyw = 18;
  private static final int strf = 19;
  private static final int sysf = 20;
  private static final int timf = 21;
  private static final int _supp = 22;
  private static final int _limt = 23;
  private static final int _misc = 24;
  private static final int _conv = 25;
  private static final int udts = 26;
  private static final int styp = 27;
  private static final int stab = 28;
  private static final int attr = 29;

  //-------------------------- constructors -----------------------------------

  /**
   * Create a new IDSDBMetaData for the given local Connection.
   *
   * @param conn the JDBC connection to use
   *
   * @exception SQLException on database errors
   */
  protected IDSDBMetaData(IDSConnection conn) throws SQLException {
    this.conn = conn;
    try {
      // Holding the connection lock keeps the three request/reply exchanges from interleaving with
      // traffic from other threads. Each reply is a count followed by that many values, so every
      // read must consume the whole reply.
      synchronized (conn) {
        // read in the support information
        conn.request(IDSSocket.META | _supp);
        // Status 200 is the expected reply for each exchange.
        conn.verify(200);
        int num = conn.readInt();
        supp = new int[num];
        for (int i = 0; i < num; i++) {
          // Each support word takes 4 bytes. Bits in supp[0], supp[1] and supp[2] are read by the
          // boolean getters below.
          supp[i] = conn.read(4);
        }

        // read in the limit information
        conn.request(IDSSocket.META | _limt);
        conn.verify(200);
        num = conn.readInt();
        limt = new int[num];
        for (int i = 0; i < num; i++) {
          limt[i] = conn.read(4);
        }

        // read in the misc information
        conn.request(IDSSocket.META | _misc);
        conn.verify(200);
        num = conn.readInt();
        misc = new String[num];
        for (int i = 0; i < num; i++) {
          // misc holds the server's strings by position, such as the catalog separator at 0 and
          // the user name at 9.
          misc[i] = conn.readBStr();
        }
      }
    } catch (IOException e) {
      // If the error handler returns, the arrays that were not reached stay null and later getters
      // throw NullPointerException.
      conn.onException(e);
    }
  }

  //-------------------------- internal methods -------------------------------

  /**
   * Perform the meta data query and return the result.
   *
   * @param index index of query to perform
   * @param args query arguments
   * @return the result ResultSet
   *
   * @exception SQLException on database errors
   */
  protected ResultSet metaQuery(int index, String[] args)
          throws SQLException {
    IDSResultSet rs = null;
    // Each catalog query gets its own statement, so the result set it returns keeps its own stream
    // state.
    IDSStatement stmt = new IDSStatement(conn, 0, 0);
    int numArgs = (args == null) ? 0 : args.length;

    try {
      synchronized (stmt.lock) {
        // The opcode is 0x60 combined with the query index, so index 6 (columns) sends 0x66.
        // Indexes stay below 32, so the combined value keeps the index intact.
        stmt.request(IDSSocket.META | index);
        // The server is told the argument count first, then the strings. A null args sends a count
        // of 0. Null elements such as an unused catalog are still passed to sendString.
        stmt.sendInt(numArgs);
        for (int i = 0; i < numArgs; i++) {
          stmt.sendString(args[i]);
        }
        stmt.verify(200);
        // The server sends an update count before the row data. It is stored on the statement
        // before the result set is built over it.
        stmt.updateCount = stmt.readInt();
        rs = new IDSResultSet(stmt);
        // Marks the result set as a metadata result.
        rs.dbmq = true;
      }
    } catch(IOException e) {
      stmt.onException(e);
    }

    // If the IO error handler returns instead of throwing, the caller gets null.
    return rs;
  }

  /**
   * Perform a meta information query & return a string.
   *
   * @param type the information query to perform
   * @return the resulting string
   *
   * @exception SQLException on database errors
   */
  protected String metaInfoStr(int type) throws SQLException {
    try {
      synchronized (conn) {
        // This shares the 0x60 opcode space with metaQuery, but the reply is a single string
        // instead of rows.
        conn.request(IDSSocket.META | type);
        conn.verify(200);
        return conn.readBStr();
      }
    } catch (IOException e) {
      conn.onException(e);
    }
    // Reached only when the IO error handler returns without throwing.
    return null;
  }

  /**
   * Return a string value for boolean true.
   */
  protected static String ONE = "1";

  /**
   * Return a string value for boolean false.
   */
  protected static String ZERO = "0";

  //-------------------------- DatabaseMetaData methods -----------------------

  /**
   * Return true if the current users can call all procedures returned by
   * getProcedures.
   */
  public boolean allProceduresAreCallable() throws SQLException {
    return (supp[0] & 0x01) != 0;
  }

  /**
   * Return true if the current users can use all tables returned by
   * getTables.
   */
  public boolean allTablesAreSelectable() throws SQLException {
    return (supp[0] & 0x02) != 0;
  }

  /**
   * Return the url of the current database.  Not all JDBC drivers will know this.
   */
  public String getURL() throws SQLException {
    return conn.url;
  }

  /**
   * Gets the user name.
   */
  public String getUserName() throws SQLException {
    return misc[9];
  }

  /**
   * Return true if the database is read only.
   */
  public boolean isReadOnly() throws SQLException {
    return (supp[0] & 0x200) != 0;
  }

  /**
   * Return true if NULL values are sorted high.
   */
  public boolean nullsAreSortedHigh() throws SQLException {
    return (supp[0] & 0x2000) != 0;
  }

  /**
   * Return true if NULL values are sorted low.
   */
  public boolean nullsAreSortedLow() throws SQLException {
    return (supp[0] & 0x4000) != 0;
  }

  /**
   * Return true if NULL values are sorted at the beginning regardless of
   * sort order.
   */
  public boolean nullsAreSortedAtStart() throws SQLException {
    return (supp[0] & 0x1000) != 0;
  }

  /**
   * Return true if NULL values are sorted at the end regardless of sort
   * order.
   */
  public boolean nullsAreSortedAtEnd() throws SQLException {
    return (supp[0] & 0x800) != 0;
  }

  /**
   * Return the name of the database product.
   */
  public String getDatabaseProductName() throws SQLException {
    return misc[2];
  }

  /**
   * Return the version of the database product.
   */
  public String getDatabaseProductVersion() throws SQLException {
    return misc[3];
  }

  /**
   * Return the name of the JDBC driver.
   */
  public String getDriverName() throws SQLException {
    return "IDS JDBC Driver";
  }

  /**
   * Return the string version number of the JDBC driver.
   */
  public String getDriverVersion() throws SQLException {
    return IDSSocket.version;
  }

  /**
   * Return the major version number of the JDBC driver.
   */
  public int getDriverMajorVersion() {
    return 4;
  }

  /**
   * Return the minor version number of the JDBC driver.
   */
  public int getDriverMinorVersion() {
    return 1;
  }

  /**
   * Return true if the database stores table data in local files.
   */
  public boolean usesLocalFiles() throws SQLException {
    return (supp[2] & 0x400) != 0;
  }

  /**
   * Return true if the database uses a local file for each table.
   */
  public boolean usesLocalFilePerTable() throws SQLException {
    return (supp[2] & 0x200) != 0;
  }

  /**
   * Return true if the database treats mixed case unquoted SQL identifiers
   * as case sensitive and stores them in mixed case.
   */
  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return (supp[0] & 0x40000) != 0;
  }

  /**
   * Return true if the database stores uppercase SQL identifiers as case
   * insensitive and stores them in upper case.
   */
  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return (supp[0] & 0x20000) != 0;
  }

  /**
   * Return true if the database stores lowercase SQL identifiers as case
   * insensitive and stores them in lower case.
   */
  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return (supp[0] & 0x8000) != 0;
  }

  /**
   * Return true if the database stores mixed case SQL identifiers as case
   * insensitive and stores them in mixed case.
   */
  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return (supp[0] & 0x10000) != 0;
  }

  /**
   * Return true if the database treats mixed case quoted SQL identifiers as
   * case sensitive and stores them in mixed case.
   */
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return (supp[0] & 0x400000) != 0;
  }

  /**
   * Return true if the database stores uppercase quoted SQL identifiers as
   * case insensitive and stores them in upper case.
   */
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return (supp[0] & 0x200000) != 0;
  }

  /**
   * Return true if the database stores lowercase quoted SQL identifiers as
   * case insensitive and stores them in lower case.
   */
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return (supp[0] & 0x80000) != 0;
  }

  /**
   * Return true if the database stores mixed case quoted SQL identifiers
   * as case insensitive and stores them in mixed case.
   */
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return (supp[0] & 0x100000) != 0;
  }

  /**
   * Return the string used to used to quote SQL identifiers.
   */
  public String getIdentifierQuoteString() throws SQLException {
    return misc[5];
  }

  /**
   * Return a comma delimited list of all of the SQL keywords.  Unfortunately
   * JDBC does not have a way to return the list of keywords grouped in
   * standards compliant groups.
   */
  public String getSQLKeywords() throws SQLException {
    return metaInfoStr(keyw);
  }

  /**
   * Return a comma delimited list of all of the numeric functions.
   */
  public String getNumericFunctions() throws SQLException {
    return metaInfoStr(numf);
  }

  /**
   * Return a comma delimited list of all of the string functions.
   */
  public String getStringFunctions() throws SQLException {
    return metaInfoStr(strf);
  }

  /**
   * Return a comma delimited list of all of the system functions.
   */
  public String getSystemFunctions() throws SQLException {
    return metaInfoStr(sysf);
  }

  /**
   * Return a comma delimited list of all of the time/date functions.
   */
  public String getTimeDateFunctions() throws SQLException {
    return metaInfoStr(timf);
  }

  /**
   * Return the string that can be used to escape wildcard characters.
   * This is the string that can be used to escape '_' or '%' in the string
   * pattern style catalog search parameters.
   */
  public String getSearchStringEscape() throws SQLException {
    return misc[8];
  }

  /**
   * Return all the "extra" characters that can be used in unquoted
   * identifier names (those beyond a-z, A-Z, 0-9 and _).
   */
  public String getExtraNameCharacters() throws SQLException {
    return misc[4];
  }

  /**
   * Return true if a table can use ALTER TABLE to add a column.
   */
  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return (supp[0] & 0x800000) != 0;
  }

  /**
   * Return true if a table can use ALTER TABLE to drop a column.
   */
  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return (supp[0] & 0x1000000) != 0;
  }

  /**
   * Return true if column aliasing is supported.
   */
  public boolean supportsColumnAliasing() throws SQLException {
    return (supp[1] & 0x2) != 0;
  }

  /**
   * Return true if concatenations between NULL and non-NULL values will be
   * equal to NULL.
   */
  public boolean nullPlusNonNullIsNull() throws SQLException {
    return (supp[0] & 0x400) != 0;
  }

  /**
   * Return true if CONVERT is supported.
   */
  public boolean supportsConvert() throws SQLException {
    return (supp[1] & 0x4) != 0;
  }

  /**
   * Return true if CONVERT is supported for the two given SQL types.
   *
   * @param fromType the type to convert from
   * @param toType the type to convert to
   */
  public boolean supportsConvert(int fromType, int toType)
          throws SQLException {
    try {
      synchronized (conn) {
        // A reply status of 200 here means the conversion is supported; 404 means it is not.
        conn.request(IDSSocket.META | _conv);
        conn.sendInt(fromType);
        conn.sendInt(toType);
        if (conn.verify(404)) {
          return true;
        }
      }
    } catch (IOException e) {
      conn.onException(e);
    }
    return false;
  }

  /**
   * Return true if table correlation names are supported
   */
  public boolean supportsTableCorrelationNames() throws SQLException {
    return (supp[1] & 0x1000) != 0;
  }

  /**
   * Return true if, when table correlation names are supported, they are
   * restricted to being different from the names of the tables.
   */
  public boolean supportsDifferentTableCorrelationNames()
          throws SQLException {
    return (supp[1] & 0x800) != 0;
  }

  /**
   * Return true if expressions in ORDER BY list are supported.
   */
  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return (supp[1] & 0x2000) != 0;
  }

  /**
   * Return true if using a column that isn't in the SELECT in ORDER BY
   * is supported.
   */
  public boolean supportsOrderByUnrelated() throws SQLException {
    return (supp[1] & 0x10000000) != 0;
  }

  /**
   * Return true if some form of GROUP BY is supported.
   */
  public boolean supportsGroupBy() throws SQLException {
    return (supp[1] & 0x10000) != 0;
  }

  /**
   * Return true if using a column that isn't in the SELECT in GROUP BY
   * is supported.
   */
  public boolean supportsGroupByUnrelated() throws SQLException {
    return (supp[1] & 0x40000) != 0;
  }

  /**
   * Return true if using a column that isn't in the SELECT in GROUP BY
   * is supported and the select list still exists.
   */
  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return (supp[1] & 0x20000) != 0;
  }

  /**
   * Return true if the escape character in LIKE is supported.
   */
  public boolean supportsLikeEscapeClause() throws SQLException {
    return (supp[1] & 0x100000) != 0;
  }

  /**
   * Return true if multiple ResultSets from a single execute method are
   * supported.
   */
  public boolean supportsMultipleResultSets() throws SQLException {
    return (supp[1] & 0x200000) != 0;
  }

  /**
   * Return true if multiple transactions open at once (on different
   * connections) are supported.
   */
  public boolean supportsMultipleTransactions() throws SQLException {
    return (supp[1] & 0x400000) != 0;
  }

  /**
   * Return true if columns defined as NOT NULL are supported.
   */
  public boolean supportsNonNullableColumns() throws SQLException {
    return (supp[1] & 0x800000) != 0;
  }

  /**
   * Return true if ODBC Minimum SQL grammar is supported.
   */
  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return (supp[1] & 0x20) != 0;
  }

  /**
   * Return true if ODBC Core SQL grammar is supported.
   */
  public boolean supportsCoreSQLGrammar() throws SQLException {
    return (supp[1] & 0x8) != 0;
  }

  /**
   * Return true if ODBC Extended SQL grammar is supported.
   */
  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return (supp[1] & 0x10) != 0;
  }

  /**
   * Return true if ANSI92 Entry Level SQL interface is supported.
   */
  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return true;
  }

  /**
   * Return true if ANSI92 Intermediate SQL is supported.
   */
  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return false;
  }

  /**
   * Return true if ANSI92 Full SQL is supported.
   */
  public boolean supportsANSI92FullSQL() throws SQLException {
    return false;
  }

  /**
   * Return true if SQL Integrity Enhancement Facility is supported.
   */
  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return (supp[1] & 0x80000) != 0;
  }

  /**
   * Return true if some form of outer join is supported.
   */
  public boolean supportsOuterJoins() throws SQLException {
    return (supp[1] & 0x20000000) != 0;
  }

  /**
   * Return true if full nested outer joins are supported.
   */
  public boolean supportsFullOuterJoins() throws SQLException {
    return (supp[1] & 0x4000) != 0;
  }

  /**
   * Return true if limited nested outer joins are supported.
   */
  public boolean supportsLimitedOuterJoins() throws SQLException {
    return (supp[1] & 0x8000) != 0;
  }

  /**
   * Return "schema" as the term the database uses for schema.
   */
  public String getSchemaTerm() throws SQLException {
    return misc[7];
  }

  /**
   * Return "procedure" as the term the database uses for procedure.
   */
  public String getProcedureTerm() throws SQLException {
    return misc[6];
  }

  /**
   * Return "catalog" as the term used by the database for catalog.
   */
  public String getCatalogTerm() throws SQLException {
    return misc[1];
  }

  /**
   * Return true if catalog is located at the start of a fully qualified
   * table name, false if it is located at the end.
   */
  public boolean isCatalogAtStart() throws SQLException {
    return (supp[0] & 0x100) != 0;
  }

  /**
   * Return the string used to separate catalog components.
   */
  public String getCatalogSeparator() throws SQLException {
    return misc[0];
  }

  /**
   * Return true if schemas can appear in data manipulation statements.
   */
  public boolean supportsSchemasInDataManipulation()
          throws SQLException {
    return (supp[2] & 0x02) != 0;
  }

  /**
   * Return true if schemas can appear in procedure calls.
   */
  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return (supp[2] & 0x10) != 0;
  }

  /**
   * Return true if schemas can appear in table definitions.
   */
  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return (supp[2] & 0x20) != 0;
  }

  /**
   * Return true if schemas can appear in index definitions.
   */
  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return (supp[2] & 0x04) != 0;
  }

  /**
   * Return true if schemas can appear in privilege definitions.
   */
  public boolean supportsSchemasInPrivilegeDefinitions()
          throws SQLException {
    return (supp[2] & 0x08) != 0;
  }

  /**
   * Return true if catalogs can appear in data manipulation statemetns.
   */
  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return (supp[0] & 0x10000000) != 0;
  }

  /**
   * Return true if catalogs can appear in procedure calls.
   */
  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return (supp[0] & 0x80000000) != 0;
  }

  /**
   * Return true if catalogs can appear in table definitions.
   */
  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return (supp[1] & 0x1) != 0;
  }

  /**
   * Return true if catalogs can appear in index definitions.
   */
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return (supp[0] & 0x20000000) != 0;
  }

  /**
   * Return true if catalogs can appear in privilege definitions.
   */
  public boolean supportsCatalogsInPrivilegeDefinitions()
          throws SQLException {
    return (supp[0] & 0x40000000) != 0;
  }

  /**
   * Return true if positioned DELETE statements are supported.
   */
  public boolean supportsPositionedDelete() throws SQLException {
    return (supp[1] & 0x40000000) != 0;
  }

  /**
   * Return true if positioned UPDATE statements are supported.
   */
  public boolean supportsPositionedUpdate() throws SQLException {
    return (supp[1] & 0x80000000) != 0;
  }

  /**
   * Return true if SELECT FOR UPDATE statements are supported.
   */
  public boolean supportsSelectForUpdate() throws SQLException {
    return (supp[2] & 0x1) != 0;
  }

  /**
   * Return true if stored procedure calls using the stored procedure escape
   * syntax are supported.
   */
  public boolean supportsStoredProcedures() throws SQLException {
    return (supp[2] & 0x40) != 0;
  }

  /**
   * Return true if subqueries in comparision expressions are supported.
   */
  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return (supp[1] & 0x80) != 0;
  }

  /**
   * Return true if subqueries in 'exists' expressions are supported.
   */
  public boolean supportsSubqueriesInExists() throws SQLException {
    return (supp[1] & 0x100) != 0;
  }

  /**
   * Return true if subqueries in 'in' statements are supported.
   */
  public boolean supportsSubqueriesInIns() throws SQLException {
    return (supp[1] & 0x200) != 0;
  }

  /**
   * Return true if subqueries in quantified expressions are supported.
   */
  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return (supp[1] & 0x400) != 0;
  }

  /**
   * Return true if correlated subqueries are supported.
   */
  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return (supp[1] & 0x40) != 0;
  }

  /**
   * Return true if SQL UNION is supported.
   */
  public boolean supportsUnion() throws SQLException {
    return (supp[2] & 0x80) != 0;
  }

  /**
   * Return true if SQL UNION ALL is supported.
   */
  public boolean supportsUnionAll() throws SQLException {
    return (supp[2] & 0x100) != 0;
  }

  /**
   * Return true if cursors remain open across commits.
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return (supp[1] & 0x1000000) != 0;
  }

  /**
   * Return true if cursors remain open across rollbacks.
   */
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return (supp[1] & 0x4000000) != 0;
  }

  /**
   * Return true if statements remain open across commits.
   */
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return (supp[1] & 0x2000000) != 0;
  }

  /**
   * Return true if statements remain open across rollbacks.
   */
  public boolean supportsOpenStatementsAcrossRollback()
          throws SQLException {
    return (supp[1] & 0x8000000) != 0;
  }

  /**
   * Return the maximum length of a binary literal.
   */
  public int getMaxBinaryLiteralLength() throws SQLException {
    return limt[2];
  }

  /**
   * Return the maximum length of a character literal.
   */
  public int getMaxCharLiteralLength() throws SQLException {
    return limt[4];
  }

  /**
   * Return the maximum number of characters allowed for a column name.
   */
  public int getMaxColumnNameLength() throws SQLException {
    return limt[5];
  }

  /**
   * Return the maximum number of columns allowed in a GROUP BY clause.
   */
  public int getMaxColumnsInGroupBy() throws SQLException {
    return limt[6];
  }

  /**
   * Return the maximum number of columns allowed in an index.
   */
  public int getMaxColumnsInIndex() throws SQLException {
    return limt[7];
  }

  /**
   * Return the maximum number of columns allowed in an ORDER BY clause.
   */
  public int getMaxColumnsInOrderBy() throws SQLException {
    return limt[8];
  }

  /**
   * Return the maximum number of columns allowed in a SELECT statement.
   */
  public int getMaxColumnsInSelect() throws SQLException {
    return limt[9];
  }

  /**
   * Return the maximum number of columns allowed in a table.
   */
  public int getMaxColumnsInTable() throws SQLException {
    return limt[10];
  }

  /**
   * Return the maximum number of concurrent connections.
   */
  public int getMaxConnections() throws SQLException {
    return limt[11];
  }

  /**
   * Return the maximum number of characters allowed in a cursor name.
   */
  public int getMaxCursorNameLength() throws SQLException {
    return limt[12];
  }

  /**
   * Return the maximum number of bytes allowed in an index.
   */
  public int getMaxIndexLength() throws SQLException {
    return limt[13];
  }

  /**
   * Return the maximum number of characters allowed in a schema name.
   */
  public int getMaxSchemaNameLength() throws SQLException {
    return limt[16];
  }

  /**
   * Return the maximum number of characters allowed in a procedure name.
   */
  public int getMaxProcedureNameLength() throws SQLException {
    return limt[14];
  }

  /**
   * Return the maximum number of characters allowed in a catalog name.
   */
  public int getMaxCatalogNameLength() throws SQLException {
    return limt[3];
  }

  /**
   * Return the maximum number of bytes allowed for a row.
   */
  public int getMaxRowSize() throws SQLException {
    return limt[15];
  }

  /**
   * Return true if return value for the method getMaxRowSize includes
   * LONGVARCHAR and LONGVARBINARY data.
   */
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return (supp[0] & 0x80) != 0;
  }

  /**
   * Return the maximum number of characters allowed for an SQL statement.
   */
  public int getMaxStatementLength() throws SQLException {
    return limt[17];
  }

  /**
   * Return the maximum number of active statements that can be open at
   * the same time.
   */
  public int getMaxStatements() throws SQLException {
    return limt[18];
  }

  /**
   * Return the maximum number of characters allowed for a table name.
   */
  public int getMaxTableNameLength() throws SQLException {
    return limt[19];
  }

  /**
   * Return the maximum number of tables allowed in a SELECT statement.
   */
  public int getMaxTablesInSelect() throws SQLException {
    return limt[20];
  }

  /**
   * Return the maximum number of characters allowed for a user name.
   */
  public int getMaxUserNameLength() throws SQLException {
    return limt[21];
  }

  /**
   * Return the database's default transaction isolation level.
   */
  public int getDefaultTransactionIsolation() throws SQLException {
    // The default isolation level is sent by the server as a JDBC TRANSACTION_* value.
    return limt[1];
  }

  /**
   * Return true if transactions are supported.
   */
  public boolean supportsTransactions() throws SQLException {
    return (supp[0] & 0x40) != 0;
  }

  /**
   * Return true if transaction isolation is supported.
   *
   * @param transactionLevel The TRANSACTION_xxx constant to use
   */
  public boolean supportsTransactionIsolationLevel(int transactionLevel)
          throws SQLException {
    // The isolation level is tested as a bit mask against the first limit word. The JDBC
    // TRANSACTION_* constants are the distinct bits 1, 2, 4 and 8, so each level selects its own
    // bit, and TRANSACTION_NONE (0) is always reported unsupported.
    return (limt[0] & transactionLevel) != 0;
  }

  /**
   * Return true if data definition and data manipulation statements within
   * transactions are supported.
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions()
          throws SQLException {
    return (supp[0] & 0x10) != 0;
  }

  /**
   * Return true if only data manipulation statements within a transaction are
   * supported.
   */
  public boolean supportsDataManipulationTransactionsOnly()
          throws SQLException {
    return (supp[0] & 0x20) != 0;
  }

  /**
   * Return true if a data definition statement within a transaction causes the
   * transaction to be committed.
   */
  public boolean dataDefinitionCausesTransactionCommit()
          throws SQLException {
    return (supp[0] & 0x4) != 0;
  }

  /**
   * Return true if a data definition statement within a transaction is ignored.
   */
  public boolean dataDefinitionIgnoredInTransactions()
          throws SQLException {
    return (supp[0] & 0x8) != 0;
  }

  /**
   * Return a description of the stored procedures given a catalog, schema
   * and procedure name pattern.  {@link ResultSet} fields are:<p>
   *
   * <ol>
   *   <li>VARCHAR PROCEDURE_CAT
   *   <li>VARCHAR PROCEDURE_SCHEM
   *   <li>VARCHAR PROCEDURE_NAME
   *   <li>reserved for future use
   *   <li>reserved for future use
   *   <li>reserved for future use
   *   <li>VARCHAR REMARKS
   *   <li>SMALLINT PROCEDURE_TYPE
   * </ol>
   *
   * @param catalog catalog name.  "" retrieves the procedures without a
   *        catalog.  null means catalog name should not be used.
   * @param schemaPattern schema name pattern.  "" retrieves the procedures
   *        without a schema.  null means schema name should not be used.
   * @param procedureNamePattern procedure name pattern
   * @return ResultSet - each row is a procedure description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getProcedures(String catalog, String schemaPattern,
                                 String procedureNamePattern)
          throws SQLException {
    return metaQuery(proc, new String[] { catalog, schemaPattern,
                                          procedureNamePattern });
  }

  /**
   * Return a description of the stored procedure parameters and result
   * columns given a catalog, schema, procedure and parameter/column name
   * pattern.  {@link ResultSet} fields are:<p>
   *
   *   <ol>
   *   <li>VARCHAR PROCEDURE_CAT
   *   <li>VARCHAR PROCEDURE_SCHEM
   *   <li>VARCHAR PROCEDURE_NAME
   *   <li>VARCHAR COLUMN_NAME
   *   <li>SMALLINT COLUMN_TYPE
   *   <li>INTEGER DATA_TYPE
   *   <li>VARCHAR TYPE_NAME
   *   <li>INTEGER PRECISION
   *   <li>INTEGER LENGTH
   *   <li>SMALLINT SCALE
   *   <li>SMALLINT RADIX
   *   <li>SMALLINT NULLABLE
   *   <li>VARCHAR REMARKS
   *   </ol>
   *
   * @param catalog catalog name.  "" retrieves the procedures without a
   *        catalog.  null means catalog name should not be used.
   * @param schemaPattern schema name pattern.  "" retrieves the procedures
   *        without a schema.  null means schema name should not be used.
   * @param procedureNamePattern procedure name pattern
   * @param columnNamePattern column name pattern
   * @return ResultSet - each row describes a stored procedure parameter or
   *         column
   *
   * @exception SQLException on database errors
   */
  public ResultSet getProcedureColumns(String catalog, String schemaPattern,
                                       String procedureNamePattern,
                                       String columnNamePattern)
          throws SQLException {
    return metaQuery(pcol, new String[] { catalog, schemaPattern,
                                          procedureNamePattern,
                                          columnNamePattern });
  }

  /**
   * Return a description of tables available in a catalog.  {@link ResultSet}
   * fields are:<p>
   *
   * <ol>
   *    <li>VARCHAR TABLE_CAT
   *    <li>VARCHAR TABLE_SCHEM
   *    <li>VARCHAR TABLE_NAME
   *    <li>VARCHAR TABLE_TYPE
   *    <li>VARCHAR REMARKS
   * </ol>
   *
   * @param catalog catalog name.  "" retrieves the tables without a
   *        catalog.  null means catalog name should not be used.
   * @param schemaPattern schema name pattern.  "" retrieves the tables
   *        without a schema.  null means schema name should not be used.
   * @param tableNamePattern table name pattern
   * @param types array of table types to include; null returns all types
   * @return ResultSet - each row is a table description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getTables(String catalog, String schemaPattern,
                             String tableNamePattern, String[] types)
          throws SQLException {
    String typeListStr = null;

    if (types != null) {
      StringBuffer typeList = new StringBuffer();
      for (int i = 0; i < types.length; i++) {
        // Each table type is wrapped in single quotes and joined with commas, so {"TABLE","VIEW"}
        // becomes 'TABLE','VIEW'. Quotes inside a type name are not escaped. An empty array sends
        // an empty string, while null sends null for all types.
        typeList.append((i > 0) ? ",\'" : "\'");
        typeList.append(types[i]).append('\'');
      }
      typeListStr = typeList.toString();
    }

    return metaQuery(tabs, new String[] { catalog, schemaPattern,
                                          tableNamePattern, typeListStr });
  }

  /**
   * Return a description of the schemas available in the database.
   * {@link ResultSet} fields are:<p>
   *
   * <ol>
   *   <li>VARCHAR TABLE_SCHEM
   *   <li>VARCHAR TABLE_CATALOG
   * </ol>
   *
   * @return ResultSet - each row is a schema description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getSchemas() throws SQLException {
    return metaQuery(schm, null);
  }

  /**
   * Return a description of the catalogs available in the database.
   * {@link ResultSet} fields are:<p>
   *
   *   <ol>
   *   <li>VARCHAR TABLE_CAT
   *   </ol>
   *
   * @return ResultSet - each row is a catalog description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getCatalogs() throws SQLException {
    return metaQuery(cats, null);
  }

  /**
   * Return a description of the table types available in the database.
   * {@link ResultSet} fields are:<p>
   *
   * <ol>
   *    <li>VARCHAR TABLE_TYPE
   * </ol>
   *
   * @return ResultSet - each row has a single string column that is a
   *         table type
   */
  public ResultSet getTableTypes() throws SQLException {
    return metaQuery(tabt, null);
  }

  /**
   * Return a description of table columns available in a specified catalog.
   * {@link ResultSet} fields are:<p>
   *
   *   <ol>
   *   <li>VARCHAR TABLE_CAT
   *   <li>VARCHAR TABLE_SCHEM
   *   <li>VARCHAR TABLE_NAME
   *   <li>VARCHAR COLUMN_NAME
   *   <li>INTEGER DATA_TYPE
   *   <li>VARCHAR TYPE_NAME
   *   <li>INTEGER COLUMN_SIZE
   *   <li>INTEGER BUFFER_LENGTH
   *   <li>INTEGER DECIMAL_DIGITS
   *   <li>INTEGER NUM_PREC_RADIX
   *   <li>INTEGER NULLABLE
   *   <li>VARCHAR REMARKS
   *   <li>VARCHAR COLUMN_DEF
   *   <li>INTEGER SQL_DATA_TYPE
   *   <li>INTEGER SQL_DATETIME_SUB
   *   <li>INTEGER CHAR_OCTET_LENGTH
   *   <li>INTEGER ORDINAL_POSITION
   *   <li>VARCHAR IS_NULLABLE
   *   </ol>
   *
   * @param catalog catalog name.  "" retrieves the columns without a
   *        catalog.  null means catalog name should not be used.
   * @param schemaPattern schema name pattern.  "" retrieves the columns
   *        without a schema.  null means schema name should not be used.
   * @param tableNamePattern table name pattern
   * @param columnNamePattern column name pattern
   * @return ResultSet - each row is a column description
   */
  public ResultSet getColumns(String catalog, String schemaPattern,
                              String tableNamePattern,
                              String columnNamePattern)
                              throws SQLException {
    return metaQuery(cols, new String[] { catalog, schemaPattern,
                                          tableNamePattern,
                                          columnNamePattern });
  }

  /**
   * Return a description of the access rights for a table's columns.
   * {@link ResultSet} fields are:<p>
   *
   * <ol>
   *    <li>VARCHAR TABLE_CAT
   *    <li>VARCHAR TABLE_SCHEM
   *    <li>VARCHAR TABLE_NAME
   *    <li>VARCHAR COLUMN_NAME
   *    <li>VARCHAR GRANTOR
   *    <li>VARCHAR GRANTEE
   *    <li>VARCHAR PRIVILEGE
   *    <li>VARCHAR IS_GRANTABLE
   * </ol>
   *
   * @param catalog - catalog name.  "" retrieves the columns without a
   *                  catalog.  null means catalog name should not be used.
   * @param schema - schema name pattern.  "" retrieves those without a schema.
   * @param table - table name
   * @param columnNamePattern The column name pattern
   * @return ResultSet - each row is a column privilege description
   */
  public ResultSet getColumnPrivileges(String catalog, String schema,
                                       String table, String columnNamePattern)
                                       throws SQLException {
    return metaQuery(colp, new String[] { catalog, schema, table,
                                          columnNamePattern });
  }

  /**
   * Return a description of the access rights for each table available
   * in a catalog.  {@link ResultSet} fields are:<p>
   *
   * <ol>
   *    <li>VARCHAR TABLE_CAT
   *    <li>VARCHAR TABLE_SCHEM
   *    <li>VARCHAR TABLE_NAME
   *    <li>VARCHAR GRANTOR
   *    <li>VARCHAR GRANTEE
   *    <li>VARCHAR PRIVILEGE
   *    <li>VARCHAR IS_GRANTABLE
   * </ol>
   *
   * @param catalog catalog name.  "" retrieves the tables without a
   *        catalog.  null means catalog name should not be used.
   * @param schema schema name pattern.  "" retrieves the tables without a
   *        schema.  null means schema name should not be used.
   * @param table table name pattern
   * @return ResultSet - each row is a table privilege description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getTablePrivileges(String catalog, String schema, String table)
          throws SQLException {
    return metaQuery(tabp, new String[] { catalog, schema, table });
  }

  /**
   * Return a description of a table's optimal set of columns that uniquely
   * identifies a row.  {@link ResultSet} fields are:<p>
   *
   *    <ol>
   *    <li>SMALLINT SCOPE
   *    <li>VARCHAR COLUMN_NAME
   *    <li>INTEGER DATA_TYPE
   *    <li>VARCHAR TYPE_NAME
   *    <li>INTEGER COLUMN_SIZE
   *    <li>INTEGER BUFFER_LENGTH
   *    <li>INTEGER DECIMAL_DIGITS
   *    <li>INTEGER NUM_PREC_RADIX
   *    <li>INTEGER NULLABLE
   *    <li>VARCHAR REMARKS
   *    <li>VARCHAR COLUMN_DEF
   *    <li>INTEGER SQL_DATA_TYPE
   *    <li>INTEGER SQL_DATETIME_SUB
   *    <li>INTEGER CHAR_OCTET_LENGTH
   *    <li>INTEGER ORDINAL_POSITION
   *    <li>VARCHAR IS_NULLABLE
   *    </ol>
   *
   * @param catalog catalog name.  "" retrieves the columns without a
   *        catalog.  null means catalog name should not be used.
   * @param schema schema name pattern.  "" retrieves the tables without a
   *        schema.  null means schema name should not be used.
   * @param table table name
   * @param scope the scope of interest; use same values as SCOPE_xxx
   * @param nullable include columns that are nullable
   * @return ResultSet - each row is a column description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema,
                                        String table, int scope,
                                        boolean nullable)
          throws SQLException {
    // Numbers and flags go over the wire as strings. Booleans use the "1"/"0" constants.
    return metaQuery(brid, new String[] { catalog, schema, table,
                                          String.valueOf(scope),
                                          (nullable) ? ONE : ZERO });
  }

  /**
   * Return a description of a table's columns that are automatically
   * updated when any value in a row is updated.
   * {@link ResultSet} fields are:<p>
   *
   *    <ol>
   *    <li>SMALLINT SCOPE
   *    <li>VARCHAR COLUMN_NAME
   *    <li>INTEGER DATA_TYPE
   *    <li>VARCHAR TYPE_NAME
   *    <li>INTEGER COLUMN_SIZE
   *    <li>INTEGER BUFFER_LENGTH
   *    <li>INTEGER DECIMAL_DIGITS
   *    <li>SMALLINT PSEUDO_COLUMN
   *    </ol>
   *
   * @param catalog catalog name.  "" retrieves the columns without a
   *        catalog.  null means catalog name should not be used.
   * @param schema schema name pattern.  "" retrieves the columns without a
   *        schema.  null means schema name should not be used.
   * @param table table name
   * @return ResultSet - each row is a column description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getVersionColumns(String catalog, String schema,
                                     String table)
          throws SQLException {
    return metaQuery(vcol, new String[] { catalog, schema, table });
  }

  /**
   * Return a description of a table's primary key columns.  {@link ResultSet}
   * fields are:<p>
   *
   *   <ol>
   *   <li>VARCHAR TABLE_CAT
   *   <li>VARCHAR TABLE_SCHEM
   *   <li>VARCHAR TABLE_NAME
   *   <li>VARCHAR COLUMN_NAME
   *   <li>SHORT KEY_SEQ
   *   <li>VARCHAR PK_NAME
   *   </ol>
   *
   * @param catalog catalog name.  "" retrieves the columns without a
   *        catalog.  null means catalog name should not be used.
   * @param schema schema name pattern.  "" retrieves the columns without a
   *        schema.  null means schema name should not be used.
   * @param table table name
   * @return ResultSet - each row is a primary key column description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getPrimaryKeys(String catalog, String schema, String table)
          throws SQLException {
    return metaQuery(pkey, new String[] { catalog, schema, table });
  }

  /**
   * Return a description of the primary key columns referenced by a
   * foreign key.  {@link ResultSet} fields are:<p>
   *
   *   <ol>
   *    <li>VARCHAR PKTABLE_CAT
   *    <li>VARCHAR PKTABLE_SCHEM
   *    <li>VARCHAR PKTABLE_NAME
   *    <li>VARCHAR PKCOLUMN_NAME
   *    <li>VARCHAR FKTABLE_CAT
   *    <li>VARCHAR FKTABLE_SCHEM
   *    <li>VARCHAR FKTABLE_NAME
   *    <li>VARCHAR FKCOLUMN_NAME
   *    <li>SHORT KEY_SEQ
   *    <li>SHORT UPDATE_RULE
   *    <li>SHORT DELETE_RULE
   *    <li>VARCHAR FK_NAME
   *    <li>VARCHAR PK_NAME
   *    <li>SHORT DEFERRABILITY
   *    </ol>
   *
   * @param catalog catalog name.  "" retrieves the columns without a
   *        catalog.  null means catalog name should not be used.
   * @param schema schema name pattern.  "" retrieves the columns without a
   *        schema.  null means schema name should not be used.
   * @param table table name
   * @return ResultSet - each row is primary key column description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getImportedKeys(String catalog, String schema, String table)
          throws SQLException {
    return metaQuery(impt, new String[] { catalog, schema, table });
  }

  /**
   * Return a description of a foreign key columns that are referenced by the
   * primary key columns of the given table.  {@link ResultSet} fields are:
   * <p>
   *
   *  <ol>
   *    <li>VARCHAR PKTABLE_CAT
   *    <li>VARCHAR PKTABLE_SCHEM
   *    <li>VARCHAR PKTABLE_NAME
   *    <li>VARCHAR PKCOLUMN_NAME
   *    <li>VARCHAR FKTABLE_CAT
   *    <li>VARCHAR FKTABLE_SCHEM
   *    <li>VARCHAR FKTABLE_NAME
   *    <li>VARCHAR FKCOLUMN_NAME
   *    <li>SHORT KEY_SEQ
   *    <li>SHORT UPDATE_RULE
   *    <li>SHORT DELETE_RULE
   *    <li>VARCHAR FK_NAME
   *    <li>VARCHAR PK_NAME
   *    <li>SHORT DEFERRABILITY
   *    </ol>
   *
   * @param catalog catalog name.  "" retrieves the columns without a
   *        catalog.  null means catalog name should not be used.
   * @param schema schema name pattern.  "" retrieves the columns without a
   *        schema.  null means schema name should not be used.
   * @param table table name
   * @return ResultSet - each row is a foreign key column description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getExportedKeys(String catalog, String schema, String table)
          throws SQLException {
    return metaQuery(xprt, new String[] { catalog, schema, table });
  }

  /**
   * Return a description of the foreign key columns in the foreign key table
   * that reference the primary key columns of the primary key table
   * (describe how one table imports keys from another).
   * {@link ResultSet} fields are:<p>
   *
   *   <ol>
   *    <li>VARCHAR PKTABLE_CAT
   *    <li>VARCHAR PKTABLE_SCHEM
   *    <li>VARCHAR PKTABLE_NAME
   *    <li>VARCHAR PKCOLUMN_NAME
   *    <li>VARCHAR FKTABLE_CAT
   *    <li>VARCHAR FKTABLE_SCHEM
   *    <li>VARCHAR FKTABLE_NAME
   *    <li>VARCHAR FKCOLUMN_NAME
   *    <li>SHORT KEY_SEQ
   *    <li>SHORT UPDATE_RULE
   *    <li>SHORT DELETE_RULE
   *    <li>VARCHAR FK_NAME
   *    <li>VARCHAR PK_NAME
   *    <li>SHORT DEFERRABILITY
   *    </ol>
   *
   * @param primaryCatalog key catalog name.  "" retrieves without a
   *        catalog.  null means catalog name should not be used.
   * @param primarySchema primary key schema name pattern.  "" retrieves
   *        without a schema.  null means schema name should not be used.
   * @param primaryTable primary key table name
   * @param foreignCatalog foreign key catalog name.  "" retrieves without a
   *        catalog.  null means catalog name should not be used.
   * @param foreignSchema foreign key schema name pattern.  "" retrieves
   *        without a schema.  null means schema name should not be used.
   * @param foreignTable foreign key table name
   * @return ResultSet - each row contains foreign key column description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getCrossReference(String primaryCatalog,
                                     String primarySchema,
                                     String primaryTable,
                                     String foreignCatalog,
                                     String foreignSchema,
                                     String foreignTable)
          throws SQLException {
    return metaQuery(xref, new String[] { primaryCatalog,
                                          primarySchema,
                                          primaryTable,
                                          foreignCatalog,
                                          foreignSchema,
                                          foreignTable });
  }

  /**
   * Return a description of the supported standard SQL data types.
   * {@link ResultSet} fields are:<p>
   *
   *  <ol>
   *  <li>VARCHAR TYPE_NAME
   *  <li>INTEGER DATA_TYPE
   *  <li>INTEGER PRECISION
   *  <li>VARCHAR LITERAL_PREFIX
   *  <li>VARCHAR LITERAL_SUFFIX
   *  <li>VARCHAR CREATE_PARAMS
   *  <li>SHORT NULLABLE
   *  <li>BOOLEAN CASE_SENSITIVE
   *  <li>SHORT SEARCHABLE
   *  <li>BOOLEAN UNSIGNED_ATTRIBUTE
   *  <li>BOOLEAN FIXED_PREC_SCALE
   *  <li>BOOLEAN AUTO_INCREMENT
   *  <li>VARCHAR LOCAL_TYPE_NAME
   *  <li>SHORT MINIMUM_SCALE
   *  <li>SHORT MAXIMUM_SCALE
   *  <li>INTEGER SQL_DATA_TYPE
   *  <li>INTEGER SQL_DATETIME_SUB
   *  <li>INTEGER NUM_PREC_RADIX
   *  </ol>
   *
   * @return ResultSet - each row has a standard SQL type description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getTypeInfo() throws SQLException {
    return metaQuery(type, null);
  }

  /**
   * Return a description of a table's indices and statistics including
   * a list of any indexed columns.  {@link ResultSet} fields are:<p>
   *
   *   <ol>
   *    <li>VARCHAR TABLE_CAT
   *    <li>VARCHAR TABLE_SCHEM
   *    <li>VARCHAR TABLE_NAME
   *    <li>BOOLEAN NON_UNIQUE
   *    <li>VARCHAR INDEX_QUALIFIER
   *    <li>VARCHAR INDEX_NAME
   *    <li>SHORT TYPE
   *    <li>SHORT ORDINAL_POSITION
   *    <li>VARCHAR COLUMN_NAME
   *    <li>CHAR ASC_OR_DESC
   *    <li>INTEGER CARDINALITY
   *    <li>INTEGER PAGES
   *    <li>VARCHAR FILTER_CONDITION
   *    </ol>
   *
   * @param catalog catalog name.  "" retrieves the columns without a
   *        catalog.  null means catalog name should not be used.
   * @param schema schema name pattern.  "" retrieves the columns without a
   *        schema.  null means schema name should not be used.
   * @param table table name
   * @param unique return only unique indices if true
   * @param approximate okay if statistics are out of date if true
   * @return ResultSet - each row is an index column description
   *
   * @exception SQLException on database errors
   */
  public ResultSet getIndexInfo(String catalog, String schema,
                                String table, boolean unique,
                                boolean approximate)
          throws SQLException {
    return metaQuery(indx, new String[] { catalog, schema, table,
                                          (unique) ? ONE : ZERO,
                                          (approximate) ? ONE : ZERO });
  }

  /**
   * Return true if the driver supports the result set type.
   */
  public boolean supportsResultSetType (int type) throws SQLException {
    int typemask = 0;
    switch (type) {
    case ResultSet.TYPE_FORWARD_ONLY:
      typemask = 0x01;
      break;
    case ResultSet.TYPE_SCROLL_INSENSITIVE:
      typemask = 0x10;
      break;
    case ResultSet.TYPE_SCROLL_SENSITIVE:
      // Three bits together stand for scroll-sensitive support, and the others' visibility checks
      // test the same bits.
      typemask = 0x0e;
      break;
    default:
      typemask = 0;
    }
    // Any type outside the three JDBC constants gets a mask of 0 and is reported unsupported.
    // Scroll-sensitive passes if any of bits 0x02, 0x04 or 0x08 is set.
    return (limt[22] & typemask) != 0;
  }

  /**
   * Get the supported result set option for a given rs type using the
   * integer version of the type.  This methods does the low-level work
   * of figuring out the support value.
   */
  private boolean getRSOption(int limtIdx, int type, int opt) {
    // Maps the JDBC result set type onto 1, 2 or 3: TYPE_FORWARD_ONLY (1003) becomes 1,
    // TYPE_SCROLL_INSENSITIVE (1004) becomes 2 and TYPE_SCROLL_SENSITIVE (1005) becomes 3; any
    // other value falls outside that range and reports no support.
    type -= 1002;
    if (type < 1 || type > 3) {
      return false;
    }
    int v;
    // values above the low nibble hold one 4-bit option set per rs type
    if (((v = limt[limtIdx]) & 0xfffffff0) != 0) {
      // Picks the 4-bit group for this type. With type 2, a limit word of 0x0520 shifts right by 8
      // and masks to 0x5. A word with only low-nibble bits set is used as is, so the same options
      // then apply to every type.
      v = (v >> (type * 4)) & 0x0f;
    }
    // An opt of 0, from an unknown concurrency, can never match, so the result is false.
    return (v & opt) != 0;
  }

  /**
   * Return true if the specified result set type with the specified
   * concurrency from the driver.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency)
          throws SQLException {
    int opt;
    switch (concurrency) {
    case ResultSet.CONCUR_READ_ONLY:
      opt = 0x01;
      break;
    case ResultSet.CONCUR_UPDATABLE:
      // Updatable concurrency is accepted if any of the three upper bits in the type's nibble is
      // set.
      opt = 0x0e;
      break;
    default:
      opt = 0;
    }
    return getRSOption(_limt, type, opt);
  }

  /**
   * Return true if own updates are visible.
   */
  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return getRSOption(_misc, type, 0x04);
  }

  /**
   * Return true if own deletes are visible.
   */
  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return getRSOption(_misc, type, 0x02);
  }

  /**
   * Return true if own inserts are visible.
   */
  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return getRSOption(_misc, type, 0x01);
  }

  /**
   * Return true if others' updates are visible.
   */
  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    // Others' changes can only be visible to a scroll-sensitive result set. Every other type
    // returns false whatever the limit word holds.
    return ((type == ResultSet.TYPE_SCROLL_SENSITIVE)
            && ((limt[22] & 0x0e) != 0));
  }

  /**
   * Return true if others' deletes are visible.
   */
  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return ((type == ResultSet.TYPE_SCROLL_SENSITIVE)
            && ((limt[22] & 0x0e) != 0));
  }

  /**
   * Return true if others' inserts are visible.
   */
  public boolean othersInsertsAreVisible(int type) throws SQLException {
    // Inserts test only the 0x04 bit, which is narrower than the 0x0e mask used for updates and
    // deletes.
    return ((type == ResultSet.TYPE_SCROLL_SENSITIVE)
            && ((limt[22] & 0x04) != 0));
  }

  /**
   * Return true if updates are detected.
   */
  public boolean updatesAreDetected(int type) throws SQLException {
    // The type argument is ignored here: detection is read from one limit word for all result set
    // types.
    return (limt[24] & 0x04) != 0;
  }

  /**
   * Return true if deletes are detected.
   */
  public boolean deletesAreDetected(int type) throws SQLException {
    return (limt[24] & 0x02) != 0;
  }

  /**
   * Return true if inserts are detected.
   */
  public boolean insertsAreDetected(int type) throws SQLException {
    return (limt[24] & 0x01) != 0;
  }

  /**
   * Return true if this driver supports batch updates.
   */
  public boolean supportsBatchUpdates() throws SQLException {
    return true;
  }

  /**
   * Return a description of user defined types.
   */
  public ResultSet getUDTs(String catalog, String schemaPattern,
                           String typeNamePattern, int[] types)
          throws SQLException {
    String typeStr = null;

    if (types != null) {
      StringBuffer typeList = new StringBuffer();
      for (int i = 0; i < types.length; i++) {
        // Type codes are sent as a bare comma list, for example {2000,2002} becomes "2000,2002".
        // An empty array sends an empty string, null sends null.
        if (i > 0) {
          typeList.append(',');
        }
        typeList.append(types[i]);
      }
      typeStr = typeList.toString();
    }

    return metaQuery(udts, new String[] {catalog, schemaPattern, typeNamePattern, typeStr});
  }

  /**
   * Return the connection that is the parent of this meta data.
   */
  public Connection getConnection() throws SQLException {
    return conn;
  }

  /**
   * Return true if savepoints are supported.
   */
  public boolean supportsSavepoints () throws SQLException {
    return (supp[2] & 0x00000800) != 0;
  }

  /**
   * Return true if named parameters are supported.
   */
  public boolean supportsNamedParameters () throws SQLException {
    return (supp[2] & 0x00001000) != 0;
  }

  /**
   * Return true if multiple open result sets are supported.
   */
  public boolean supportsMultipleOpenResults () throws SQLException {
    return (supp[2] & 0x00002000) != 0;
  }

  /**
   * Return true if generated keys can be returned.
   */
  public boolean supportsGetGeneratedKeys () throws SQLException {
    return (supp[2] & 0x00004000) != 0;
  }

  /**
   * Return user defined type hierarchy descriptions.
   */
  public ResultSet getSuperTypes (String catalog,
                                  String schemaPattern,
                                  String typeNamePattern) throws SQLException {
    return metaQuery(styp, new String[] {catalog, schemaPattern, typeNamePattern});
  }

  /**
   * Return user defined super table descriptions.
   */
  public ResultSet getSuperTables (String catalog,
                                   String schemaPattern,
                                   String tableNamePattern) throws SQLException {
    return metaQuery(stab, new String[] {catalog, schemaPattern, tableNamePattern});
  }

  /**
   * Return user defined table attribute descriptions.
   */
  public ResultSet getAttributes (String catalog,
                                  String schemaPattern,
                                  String typeNamePattern,
                                  String attributeNamePattern)
          throws SQLException {
    return metaQuery(attr, new String[] {catalog, schemaPattern,
                         typeNamePattern, attributeNamePattern});
  }

  /**
   * Return true if the result set holdability is supported.
   */
  public boolean supportsResultSetHoldability (int holdability)
          throws SQLException {
    // Holdability values are shifted into the third support word from bit 15 upward.
    // HOLD_CURSORS_OVER_COMMIT (1) tests 0x8000 and CLOSE_CURSORS_AT_COMMIT (2) tests 0x10000. Any
    // other value tests whatever bits it shifts onto.
    return (supp[2] & (holdability << 15)) != 0;
  }

  /**
   * Return the result set holdability.
   */
  public int getResultSetHoldability () throws SQLException {
    // Holdability comes from the live connection setting and not from the cached support words.
    return conn.getHoldability();
  }

  /**
   * Return the major version number of the server software.
   */
  public int getDatabaseMajorVersion() throws SQLException {
    String v = getDatabaseProductVersion();
    // Takes the text before the first '.', so "9.40.FC2" gives 9. A version with no '.' makes
    // substring throw, and non-digits before the dot make parseInt throw NumberFormatException.
    return Integer.parseInt(v.substring(0, v.indexOf('.')));
  }

  /**
   * Return the minor version number of the server software.
   */
  public int getDatabaseMinorVersion() throws SQLException {
    String v = getDatabaseProductVersion();
    // The minor number is the text between the first and second '.', so "9.40.FC2" gives 40. A
    // version with fewer than two dots makes substring throw.
    int start = v.indexOf('.') + 1;
    return Integer.parseInt(v.substring(start, v.indexOf('.', start)));
  }

  /**
   * Return the major version number of the JDBC driver/specification.
   */
  public int getJDBCMajorVersion() throws SQLException {
    return 3;
  }

  /**
   * Return the minor version number of the JDBC driver/specification.
   */
  public int getJDBCMinorVersion() throws SQLException {
    return 0;
  }

  /**
   * Return SQLSTATE_XOPEN or SQLSTATE_SQL99 as the class of values providing
   * the SQLSTATE code.
   */
  public int getSQLStateType() throws SQLException {
    // Bit 17 of the third support word picks the SQLSTATE class: clear gives 1 (SQLSTATE_XOPEN),
    // set gives 2 (SQLSTATE_SQL99).
    return ((supp[2] & 0x00020000) >> 17) + 1;
  }

  /**
   * Return true if a BLOB or CLOB object updates create a copy.
   */
  public boolean locatorsUpdateCopy () throws SQLException {
    return (supp[2] & 0x00040000) != 0;
  }

  /**
   * Return true as statement pooling is supported.
   */
  public boolean supportsStatementPooling() throws SQLException {
    return true;
  }

  // JDBC 4 members
  public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw IDSSocket.noSupport(0); }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
  public ResultSet getClientInfoProperties() throws SQLException { throw IDSSocket.noSupport(0); }
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw IDSSocket.noSupport(0); }
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw IDSSocket.noSupport(0); }
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw IDSSocket.noSupport(0); }
  public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
  public <T> T unwrap(Class<T> iface) throws SQLException { return null; }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return false; }
}
