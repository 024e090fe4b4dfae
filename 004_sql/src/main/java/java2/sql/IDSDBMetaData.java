/*
 * Answers JDBC DatabaseMetaData questions for an IDS connection in two ways. The constructor
 * fetches three capability tables from the server once: flag words, numeric limits and strings.
 * Most getters then read a fixed index or bit of those cached arrays with no further traffic.
 * Catalog queries such as tables, columns and keys go through metaQuery, which sends a query code
 * and string parameters on a new statement and wraps the reply in a result set. The function lists
 * and supportsConvert(int,int) instead make a direct request on the connection on every call, and
 * every request ORs a meta-query code into IDSSocket.META and holds a lock from request to reply.
 */
package java2.sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Getters read supp, limt and misc directly and none of them checks for null, so they rely on all
 * three constructor replies having arrived.
 */
public class IDSDBMetaData implements DatabaseMetaData {
    // The connection
    protected IDSConnection conn;

    // Database capabilities info
    protected int []   supp, limt;
    /**
     * misc holds server-supplied strings such as the catalog separator (slot 0) and the user name
     * (slot 9). Slot 9 is the highest read, so at least ten strings are needed, just as supp needs
     * three words (indices 0 to 2) and limt twenty-five entries (up to 0x18) for every getter to
     * stay in range.
     */
    protected String []misc;

    // Database meta-query types
    private final static int cats = 0x00;	// getCatalogs()
    /**
     * Each code here is ORed into IDSSocket.META to form a request. _supp, _limt and _misc are
     * used only by the constructor, and _conv only by supportsConvert(int,int).
     */
    private final static int schm = 0x01;	// getSchemas()
    private final static int tabt = 0x02;	// getTableTypes()
    private final static int type = 0x03;	// getTypeInfo()
    private final static int brid = 0x04;	// getBestRowIdentifier()
    private final static int colp = 0x05;	// getColumnPrivileges()
    private final static int cols = 0x06;	// getColumns()
    private final static int xref = 0x07;	// getCrossReference()
    private final static int xprt = 0x08;	// getExportedKeys()
    private final static int impt = 0x09;	// getImportedKeys()
    private final static int indx = 0x0a;	// getIndexInfo()
    private final static int pkey = 0x0b;	// getPrimaryKeys()
    private final static int pcol = 0x0c;	// getProcedureColumns()
    private final static int proc = 0x0d;	// getProcedures()
    private final static int tabp = 0x0e;	// getTablePrivileges()
    private final static int tabs = 0x0f;	// getTables()
    private final static int vcol = 0x10;	// getVersionColumns()
    private final static int numf = 0x11;	// getNumericFunctions()
    private final static int keyw = 0x12;	// getSQLKeywords()
    private final static int strf = 0x13;	// getStringFunctions()
    private final static int sysf = 0x14;	// getSystemFunctions()
    private final static int timf = 0x15;	// getTimeDateFunctions()
    private final static int _supp= 0x16;	// supportsXXX()
    private final static int _limt= 0x17;	// getMaxXXX()
    private final static int _misc= 0x18;	// miscellaneous strings
    private final static int _conv= 0x19;	// supportsConvert(int,int)
    private final static int udts = 0x1a;	// getUDTs()

    /*-----------------------------------------------------------------------
     * Constructor
     *-----------------------------------------------------------------------
     */

    protected IDSDBMetaData(IDSConnection conn) throws SQLException {
        this.conn = conn;

        // Get all the capabilities once
        try {
            // Holding the connection's monitor stops another thread from slipping its own request
            // between one of these requests and the reply read for it.
            synchronized (conn) {
                // All three replies share one shape after verify(200): an int count n, then n
                // entries. Each array is sized from n, so a shorter reply leaves later fixed-index
                // getters out of range.
                conn.request(IDSSocket.META | _supp);
                conn.verify(200);
                int n = conn.readInt();
                supp = new int[n];
                for (int i = 0; i < n; i++)
                    supp[i] = conn.read(4);

                // The order is fixed (supp, then limt, then misc), and each request goes out only
                // after the previous reply has been fully read.
                conn.request(IDSSocket.META | _limt);
                conn.verify(200);
                n = conn.readInt();
                limt = new int[n];
                for (int i = 0; i < n; i++)
                    limt[i] = conn.read(4);

                // Here each entry is read as a string with readBStr instead of as a number.
                conn.request(IDSSocket.META | _misc);
                conn.verify(200);
                n = conn.readInt();
                misc = new String[n];
                for (int i = 0; i < n; i++)
                    misc[i] = conn.readBStr();
            }
        } catch (IOException ioe) {
            // An I/O failure goes to the connection's handler. If that handler returns instead of
            // throwing, arrays not yet filled stay null.
            conn.onException(ioe);
        }
    }

    /*-----------------------------------------------------------------------
     * Errors handling and generic helpers
     *-----------------------------------------------------------------------
     */

    protected ResultSet metaQuery(int what, String []params) throws SQLException {
        IDSResultSet rs = null;
        // A new statement is built for every meta-query, so each returned result set sits on its
        // own statement instead of one shared across calls.
        IDSStatement stmt = new IDSStatement(conn, 0, 0);
        // A null params array is sent as a count of zero; the no-argument queries such as
        // getSchemas rely on this.
        int         nparams = params == null ? 0 : params.length;

        try {
            // Locking stmt.lock keeps the request code, the parameters and the reply together as
            // one exchange.
            synchronized (stmt.lock) {
                // Wire order is request code, then parameter count, then each parameter as a
                // string, and the status is checked only after all parameters are sent. Null
                // entries, such as a null catalog, are passed to sendString unchanged.
                stmt.request(IDSSocket.META | what);
                stmt.sendInt(nparams);
                for (int i = 0; i < nparams; i++)
                    stmt.sendString(params[i]);

                stmt.verify(200);
                // The int after the status is stored as the statement's update count before the
                // result set is built on that statement.
                stmt.updateCount = stmt.readInt();
                rs = new IDSResultSet(stmt);
                rs.dbmq = true;
            }
        } catch (IOException ioe) {
            stmt.onException(ioe);
        }

        // rs is still null here only when onException returned after an I/O failure.
        return rs;
    }

    /**
     * Sends a bare request code with no parameters and reads one string back. The keyword and
     * function lists use it, so they are fetched again on every call instead of being cached like
     * misc.
     */
    protected String metaInfoStr(int what) throws SQLException {
        try {
            synchronized (conn) {
                conn.request(IDSSocket.META | what);
                conn.verify(200);
                return conn.readBStr();
            }
        } catch (IOException ioe) {
            conn.onException(ioe);
        }

        // Reached only when onException returns instead of throwing.
        return null;
    }


    /**
     * Wire form of boolean parameters in metaQuery: true is sent as ONE and false as ZERO, as in
     * getBestRowIdentifier and getIndexInfo.
     */
    protected static String ONE  = "1";
    protected static String ZERO = "0";

    /*-----------------------------------------------------------------------
     * Java standard DatabaseMetaData interface
     *-----------------------------------------------------------------------
     */

    public boolean	allProceduresAreCallable() throws SQLException {
	// Flag getters test one bit of a cached supp word. For example, with supp[0] = 0x00000003 this
	// method and allTablesAreSelectable both return true, while isReadOnly (bit 0x200) returns
	// false.
	return (supp[0x00] & 0x00000001) != 0;
    }

    public boolean	allTablesAreSelectable() throws SQLException {
	return (supp[0x00] & 0x00000002) != 0;
    }

    public String	getURL() throws SQLException {
	// Comes from the connection object, not from the server's capability replies.
	return conn.url;
    }

    public String	getUserName() throws SQLException {
	// Read from cached misc slot 9, not from the user property given when connecting.
	return misc[0x09];
    }

    public boolean	isReadOnly() throws SQLException {
	return (supp[0x00] & 0x00000200) != 0;
    }

    /**
     * What's the meaning of NULL for sorting
     */
    public boolean	nullsAreSortedHigh() throws SQLException {
	// The four null-ordering answers are separate bits of supp[0] (0x800, 0x1000, 0x2000 and
	// 0x4000), so nothing here stops more than one of them from being true.
	return (supp[0x00] & 0x00002000) != 0;
    }

    public boolean	nullsAreSortedLow() throws SQLException {
	return (supp[0x00] & 0x00004000) != 0;
    }

    public boolean	nullsAreSortedAtStart() throws SQLException {
        return (supp[0x00] & 0x00001000) != 0;
    }

    public boolean	nullsAreSortedAtEnd() throws SQLException {
	return (supp[0x00] & 0x00000800) != 0;
    }

    public String	getDatabaseProductName() throws SQLException {
	return misc[0x02];
    }

    public String	getDatabaseProductVersion() throws SQLException {
	return misc[3];
    }

    public String	getDriverName() throws SQLException {
	// The name is a fixed literal, while the version string comes from IDSSocket.
	return "IDS JDBC Driver";
    }

    public String	getDriverVersion() throws SQLException {
	return IDSSocket.version;
    }

    public int		getDriverMajorVersion() {
	// The hard-coded 4 and 1 match IDSDriver's getMajorVersion and getMinorVersion.
	return 4;
    }

    public int		getDriverMinorVersion() {
	return 1;
    }

    /**
     * Local files means DB files on the same machine (local) to the
     * client that's requesting for this information. However, AFAIK,
     * this should mean on the same machine to the server, isn't it?
     */
    public boolean	usesLocalFiles() throws SQLException {
	// Both local-file answers sit in supp[2], at bits 0x400 and 0x200.
	return (supp[0x02] & 0x00000400) != 0;
    }

    public boolean	usesLocalFilePerTable() throws SQLException {
	return (supp[0x02] & 0x00000200) != 0;
    }

    public boolean	supportsMixedCaseIdentifiers() throws SQLException {
	// Unquoted-identifier case flags use bits 0x8000 to 0x40000 of supp[0], and the quoted forms
	// use 0x80000 to 0x400000.
	return (supp[0x00] & 0x00040000) != 0;
    }

    public boolean	storesUpperCaseIdentifiers() throws SQLException {
	return (supp[0x00] & 0x00020000) != 0;
    }

    public boolean	storesLowerCaseIdentifiers() throws SQLException {
	return (supp[0x00] & 0x00008000) != 0;
    }

    public boolean	storesMixedCaseIdentifiers() throws SQLException {
	return (supp[0x00] & 0x00010000) != 0;
    }

    public boolean	supportsMixedCaseQuotedIdentifiers() throws SQLException {
	return (supp[0x00] & 0x00400000) != 0;
    }

    public boolean	storesUpperCaseQuotedIdentifiers() throws SQLException {
	return (supp[0x00] & 0x00200000) != 0;
    }

    public boolean	storesLowerCaseQuotedIdentifiers() throws SQLException {
	return (supp[0x00] & 0x00080000) != 0;
    }

    public boolean	storesMixedCaseQuotedIdentifiers() throws SQLException {
	return (supp[0x00] & 0x00100000) != 0;
    }

    public String	getIdentifierQuoteString() throws SQLException {
	// A cached misc slot: unlike getSQLKeywords below, no request is sent.
	return misc[5];
    }

    public String	getSQLKeywords() throws SQLException {
	// Each of these five list getters makes a full round trip through metaInfoStr on every call.
	return metaInfoStr(keyw);
    }

    public String	getNumericFunctions() throws SQLException {
	return metaInfoStr(numf);
    }

    public String	getStringFunctions() throws SQLException {
	return metaInfoStr(strf);
    }

    public String	getSystemFunctions() throws SQLException {
	return metaInfoStr(sysf);
    }

    public String	getTimeDateFunctions() throws SQLException {
	return metaInfoStr(timf);
    }

    public String	getSearchStringEscape() throws SQLException {
	return misc[0x08];
    }

    /**
     * This method returns a list that contains all the special characters
     * (digits excluded) that *'s, ?'s, %'s, and _'s can appear in an
     * identifier.
     *
     * @return list of characters allowed in identifier names
     */
    public String	getExtraNameCharacters() throws SQLException {
	return misc[0x04];
    }

    public boolean	supportsAlterTableWithAddColumn() throws SQLException {
	return (supp[0x00] & 0x00800000) != 0;
    }

    public boolean	supportsAlterTableWithDropColumn() throws SQLException {
	return (supp[0x00] & 0x01000000) != 0;
    }

    public boolean	supportsColumnAliasing() throws SQLException {
        return (supp[0x01] & 0x00000002) != 0;
    }

    /**
     * Are NULL+NULL NULL? Or what's the meaning of NULL other than NULL?
     */
    public boolean	nullPlusNonNullIsNull() throws SQLException {
	return (supp[0x00] & 0x00000400) != 0;
    }

    public boolean	supportsConvert() throws SQLException {
	return (supp[0x01] & 0x00000004) != 0;
    }

    /**
     * The two type codes are sent as ints under the connection lock, and the answer comes from the
     * reply status alone.
     */
    public boolean	supportsConvert(int fromType, int toType) throws SQLException {
	// Ask whether converting a `fromType' to `toType' is supported
	try {
	    synchronized (conn) {
		conn.request(IDSSocket.META | _conv);
		conn.sendInt(fromType);
		conn.sendInt(toType);
		// No reply body is read. The result is true only when verify(404) returns true, and false
		// otherwise, including when onException returns after an I/O error.
		if (conn.verify(404))
		    return true;
	    }
	} catch (IOException ioe) {
	    conn.onException(ioe);
	}

	return false;
    }

    public boolean	supportsTableCorrelationNames() throws SQLException {
	return (supp[0x01] & 0x00001000) != 0;
    }

    public boolean	supportsDifferentTableCorrelationNames() throws SQLException {
	return (supp[0x01] & 0x00000800) != 0;
    }

    public boolean	supportsExpressionsInOrderBy() throws SQLException {
	return (supp[0x01] & 0x00002000) != 0;
    }

    public boolean	supportsOrderByUnrelated() throws SQLException {
	return (supp[0x01] & 0x10000000) != 0;
    }

    public boolean	supportsGroupBy() throws SQLException {
        return (supp[0x01] & 0x00010000) != 0;
    }

    public boolean	supportsGroupByUnrelated() throws SQLException {
	return (supp[0x01] & 0x00040000) != 0;
    }

    public boolean	supportsGroupByBeyondSelect() throws SQLException {
	return (supp[0x01] & 0x00020000) != 0;
    }

    public boolean	supportsLikeEscapeClause() throws SQLException {
	return (supp[0x01] & 0x00100000) != 0;
    }

    /**
     * Is multiple ResultSets from a single execute supported?
     */
    public boolean	supportsMultipleResultSets() throws SQLException {
	return (supp[0x01] & 0x00200000) != 0;
    }

    public boolean	supportsMultipleTransactions() throws SQLException {
	return (supp[0x01] & 0x00400000) != 0;
    }

    public boolean	supportsNonNullableColumns() throws SQLException {
	return (supp[0x01] & 0x00800000) != 0;
    }

    public boolean	supportsMinimumSQLGrammar() throws SQLException {
	return (supp[0x01] & 0x00000020) != 0;
    }

    public boolean	supportsCoreSQLGrammar() throws SQLException {
	return (supp[0x01] & 0x00000008) != 0;
    }

    public boolean	supportsExtendedSQLGrammar() throws SQLException {
	return (supp[0x01] & 0x00000010) != 0;
    }

    public boolean	supportsANSI92EntryLevelSQL() throws SQLException {
	// These three ANSI-92 answers are fixed in the driver (entry level true, intermediate and full
	// false) and are not taken from the server.
	return true;
    }

    public boolean	supportsANSI92IntermediateSQL() throws SQLException {
	return false;
    }

    public boolean	supportsANSI92FullSQL() throws SQLException {
	return false;
    }

    public boolean	supportsIntegrityEnhancementFacility() throws SQLException {
	return (supp[0x01] & 0x00080000) != 0;
    }

    public boolean	supportsOuterJoins() throws SQLException {
	return (supp[0x01] & 0x20000000) != 0;
    }

    public boolean	supportsFullOuterJoins() throws SQLException {
	return (supp[0x01] & 0x00004000) != 0;
    }

    public boolean	supportsLimitedOuterJoins() throws SQLException {
	return (supp[0x01] & 0x00008000) != 0;
    }

    public String	getSchemaTerm() throws SQLException {
	return misc[0x07];
    }

    public String	getProcedureTerm() throws SQLException {
	return misc[0x06];
    }

    public String	getCatalogTerm() throws SQLException {
	return misc[0x01];
    }

    public boolean	isCatalogAtStart() throws SQLException {
	return (supp[0x00] & 0x00000100) != 0;
    }

    public String	getCatalogSeparator() throws SQLException {
	return misc[0x00];
    }

    public boolean	supportsSchemasInDataManipulation() throws SQLException {
	return (supp[0x02] & 0x00000002) != 0;
    }

    public boolean	supportsSchemasInProcedureCalls() throws SQLException {
	return (supp[0x02] & 0x00000010) != 0;
    }

    public boolean	supportsSchemasInTableDefinitions() throws SQLException {
	return (supp[0x02] & 0x00000020) != 0;
    }

    public boolean	supportsSchemasInIndexDefinitions() throws SQLException {
	return (supp[0x02] & 0x00000004) != 0;
    }

    public boolean	supportsSchemasInPrivilegeDefinitions() throws SQLException {
	return (supp[0x02] & 0x00000008) != 0;
    }

    public boolean	supportsCatalogsInDataManipulation() throws SQLException {
	return (supp[0x00] & 0x10000000) != 0;
    }

    public boolean	supportsCatalogsInProcedureCalls() throws SQLException {
	// 0x80000000 is the int sign bit. The test still works because it compares against zero, not
	// greater than zero; the same holds in supportsPositionedUpdate.
	return (supp[0x00] & 0x80000000) != 0;
    }

    public boolean	supportsCatalogsInTableDefinitions() throws SQLException {
        return (supp[0x01] & 0x00000001) != 0;
    }

    public boolean	supportsCatalogsInIndexDefinitions() throws SQLException {
	return (supp[0x00] & 0x20000000) != 0;
    }

    public boolean	supportsCatalogsInPrivilegeDefinitions() throws SQLException {
	return (supp[0x00] & 0x40000000) != 0;
    }

    public boolean	supportsPositionedDelete() throws SQLException {
	return (supp[0x01] & 0x40000000) != 0;
    }

    public boolean	supportsPositionedUpdate() throws SQLException {
	return (supp[0x01] & 0x80000000) != 0;
    }

    public boolean	supportsSelectForUpdate() throws SQLException {
	return (supp[0x02] & 0x00000001) != 0;
    }

    public boolean	supportsStoredProcedures() throws SQLException {
	return (supp[0x02] & 0x00000040) != 0;
    }

    public boolean	supportsSubqueriesInComparisons() throws SQLException {
	return (supp[0x01] & 0x00000080) != 0;
    }

    public boolean	supportsSubqueriesInExists() throws SQLException {
	return (supp[0x01] & 0x00000100) != 0;
    }

    public boolean	supportsSubqueriesInIns() throws SQLException {
	return (supp[0x01] & 0x00000200) != 0;
    }

    public boolean	supportsSubqueriesInQuantifieds() throws SQLException {
	return (supp[0x01] & 0x00000400) != 0;
    }

    public boolean	supportsCorrelatedSubqueries() throws SQLException {
	return (supp[0x01] & 0x00000040) != 0;
    }

    public boolean	supportsUnion() throws SQLException {
	return (supp[0x02] & 0x00000080) != 0;
    }

    public boolean	supportsUnionAll() throws SQLException {
	return (supp[0x02] & 0x00000100) != 0;
    }

    public boolean	supportsOpenCursorsAcrossCommit() throws SQLException {
	return (supp[0x01] & 0x01000000) != 0;
    }

    public boolean	supportsOpenCursorsAcrossRollback() throws SQLException {
	return (supp[0x01] & 0x04000000) != 0;
    }

    public boolean	supportsOpenStatementsAcrossCommit() throws SQLException {
	return (supp[0x01] & 0x02000000) != 0;
    }

    public boolean	supportsOpenStatementsAcrossRollback() throws SQLException {
	return (supp[0x01] & 0x08000000) != 0;
    }

    public int		getMaxBinaryLiteralLength() throws SQLException {
	// Limits are returned exactly as stored, and slot order does not follow getter order: catalog
	// name length is limt[3] and schema name length limt[0x10].
	return limt[0x02];
    }

    public int		getMaxCharLiteralLength() throws SQLException {
	return limt[0x04];
    }

    public int		getMaxColumnNameLength() throws SQLException {
	return limt[0x05];
    }

    public int		getMaxColumnsInGroupBy() throws SQLException {
        return limt[0x06];
    }

    public int		getMaxColumnsInIndex() throws SQLException {
        return limt[0x07];
    }

    public int		getMaxColumnsInOrderBy() throws SQLException {
	return limt[0x08];
    }

    public int		getMaxColumnsInSelect() throws SQLException {
	return limt[0x09];
    }

    public int		getMaxColumnsInTable() throws SQLException {
	return limt[0x0a];
    }

    public int		getMaxConnections() throws SQLException {
	return limt[0x0b];
    }

    public int		getMaxCursorNameLength() throws SQLException {
	return limt[0x0c];
    }

    public int		getMaxIndexLength() throws SQLException {
	return limt[0x0d];
    }

    public int		getMaxSchemaNameLength() throws SQLException {
	return limt[0x10];
    }

    public int		getMaxProcedureNameLength() throws SQLException {
	return limt[0x0e];
    }

    public int		getMaxCatalogNameLength() throws SQLException {
	return limt[0x03];
    }

    public int		getMaxRowSize() throws SQLException {
	// Whether this size counts blobs is a separate supp[0] bit, read by
	// doesMaxRowSizeIncludeBlobs.
	return limt[0x0f];
    }

    /**
     * Does MaxRowSize() already count Blobs, or must be taken into an extra
     * calculation?
     */
    public boolean	doesMaxRowSizeIncludeBlobs() throws SQLException {
	return (supp[0x00] & 0x00000080) != 0;
    }


    public int		getMaxStatementLength() throws SQLException {
	return limt[0x11];
    }

    public int		getMaxStatements() throws SQLException {
	return limt[0x12];
    }

    public int		getMaxTableNameLength() throws SQLException {
	return limt[0x13];
    }

    public int		getMaxTablesInSelect() throws SQLException {
	return limt[0x14];
    }

    public int		getMaxUserNameLength() throws SQLException {
	return limt[0x15];
    }

    public int		getDefaultTransactionIsolation() throws SQLException {
	// The raw limt[1] value is returned with no mapping in between.
	return limt[0x01];
    }

    public boolean	supportsTransactions() throws SQLException {
	return (supp[0x00] & 0x00000040) != 0;
    }

    public boolean	supportsTransactionIsolationLevel(int level) throws SQLException {
	// The caller's level is used directly as a bitmask against limt[0]. With limt[0] = 0x0a,
	// TRANSACTION_READ_COMMITTED (2) gives true and TRANSACTION_REPEATABLE_READ (4) gives false,
	// and TRANSACTION_NONE (0) always gives false.
	return (limt[0x00] & level) != 0;
    }

    /**
     * For all these DDL and DML methods below, my reading of the DMBD doc
     * is more than just reflecting the SQL commands truth values, however,
     * I have no other choice than to implement it merely based on the SQL
     * truth values.  Please know that all these methods may not return
     * exactly what the method names indicate!
     */
    public boolean	supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
	// Each transaction-behaviour answer here is one supp[0] bit, from 0x4 to 0x20.
	return (supp[0x00] & 0x00000010) != 0;
    }

    public boolean	supportsDataManipulationTransactionsOnly() throws SQLException {
	return (supp[0x00] & 0x00000020) != 0;
    }

    /**
     * The docs suggested that this method returns whether a DDL command
     * is executed immediately following a `commit',.  What does this mean?
     */
    public boolean	dataDefinitionCausesTransactionCommit() throws SQLException {
	return (supp[0x00] & 0x00000004) != 0;
    }

    public boolean	dataDefinitionIgnoredInTransactions() throws SQLException {
	return (supp[0x00] & 0x00000008) != 0;
    }

    public ResultSet	getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // Parameters are sent in the order of the JDBC signature, with null patterns left as null.
        return metaQuery(proc, new String[] { catalog, schemaPattern, procedureNamePattern });
    }

    public ResultSet	getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return metaQuery(pcol, new String[] { catalog, schemaPattern, procedureNamePattern, columnNamePattern });
    }

    public ResultSet	getTables(String catalog, String schemaPattern, String tableNamePattern, String types[]) throws SQLException {
        // Stays null when no type filter is given, so that slot is sent as null.
        String strTypes = null;
        if (types != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < types.length; i++)
                sb.append(i > 0 ? ",'" : "'").append(types[i]).append('\'');
            strTypes = sb.toString();
        }

        return metaQuery(tabs, new String[] { catalog, schemaPattern, tableNamePattern, strTypes });
    }

    public ResultSet	getSchemas() throws SQLException {
	// No-argument queries pass null params, which metaQuery sends as a zero count.
	return metaQuery(schm, null);
    }

    public ResultSet	getCatalogs() throws SQLException {
	return metaQuery(cats, null);
    }

    public ResultSet	getTableTypes() throws SQLException {
	return metaQuery(tabt, null);
    }

    public ResultSet	getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
	return metaQuery(cols, new String[] { catalog, schemaPattern, tableNamePattern, columnNamePattern });
    }

    public ResultSet	getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return metaQuery(colp, new String[] { catalog, schema, table, columnNamePattern });
    }

    public ResultSet	getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return metaQuery(tabp, new String[] { catalog, schemaPattern, tableNamePattern });
    }

    public ResultSet	getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // scope is sent as its decimal text and nullable as ONE or ZERO, because metaQuery carries
        // only strings.
        return metaQuery(brid, new String[] { catalog, schema, table, String.valueOf(scope), nullable ? ONE : ZERO });
    }

    public ResultSet	getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return metaQuery(vcol, new String[] { catalog, schema, table });
    }

    public ResultSet	getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return metaQuery(pkey, new String[] { catalog, schema, table });
    }

    public ResultSet	getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return metaQuery(impt, new String[] { catalog, schema, table });
    }

    public ResultSet	getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return metaQuery(xprt, new String[] { catalog, schema, table });
    }

    public ResultSet	getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // The six names are sent parent first, then foreign, in signature order.
        return metaQuery(xref, new String[] { parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable });
    }

    public ResultSet	getTypeInfo() throws SQLException {
	return metaQuery(type, null);
    }

    public ResultSet	getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // Both boolean flags are turned into ONE or ZERO strings in signature order.
        return metaQuery(indx, new String[] { catalog, schema, table, unique ? ONE : ZERO, approximate ? ONE : ZERO });
    }

    /*-----------------------------------------------------------------------
     * Java 1.2 specific stuff
     *-----------------------------------------------------------------------
     */

    public boolean supportsResultSetType(int type) throws SQLException {
	int rstm;
	// Each JDBC type maps to a mask tested against limt[0x16]. Forward-only tests bit 0x1,
	// scroll-insensitive 0x10, and scroll-sensitive any of 0xe, while an unknown type gets mask 0
	// and so always answers false.
	switch (type) {
	  case ResultSet.TYPE_FORWARD_ONLY:
	    rstm = 0x00000001;
	    break;
	  case ResultSet.TYPE_SCROLL_INSENSITIVE:
	    rstm = 0x00000010;
	    break;
	  case ResultSet.TYPE_SCROLL_SENSITIVE:
	    rstm = 0x0000000e;
	    break;
	  default:
	    rstm = 0;
	}

	return (limt[0x16] & rstm) != 0;
    }

    // Each result set type (1..3) has its own 4-bit group, unless the value fits in the low nibble
    private boolean getRSOption(int limtIdx, int rstype, int mask) {
	// TYPE_FORWARD_ONLY (1003), TYPE_SCROLL_INSENSITIVE (1004) and TYPE_SCROLL_SENSITIVE (1005)
	// give idx 1 to 3, and any other value returns false.
	int idx = rstype - 1002;
	if (idx <= 0 || idx > 3)
	    return false;

	int val;
	// A stored value with no bits above the low nibble applies to every type unchanged. Otherwise
	// nibble idx is taken: limt = 0x321 with type 1004 gives (0x321 >> 8) & 0xf = 3.
	if (((val = limt[limtIdx]) & 0xfffffff0) != 0)
	    val = (val >> (4 * idx)) & 0x0000000f;

	// Continuing the example, 3 & 0xe for CONCUR_UPDATABLE is 2, so the answer is true.
	return (val & mask) != 0;
    }

    public boolean	supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
	int c;
	// Read-only concurrency tests bit 0x1 of the selected nibble, updatable tests any of 0xe, and
	// an unknown concurrency gets 0 and answers false.
	switch (concurrency) {
	  case ResultSet.CONCUR_READ_ONLY:
	    c = 0x00000001;
	    break;
	  case ResultSet.CONCUR_UPDATABLE:
	    c = 0x0000000e;
	    break;
	  default:
	    c = 0;
	}

	return getRSOption(0x17, type, c);
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
	// Within the selected limt[0x18] nibble, bit 0x4 means updates, 0x2 deletes and 0x1 inserts;
	// the detection getters below reuse these bits.
	return getRSOption(0x18, type, 0x00000004);
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
	return getRSOption(0x18, type, 0x00000002);
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
	return getRSOption(0x18, type, 0x00000001);
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {

	/* I got intrigued by this about the visibility of other people's
	 * changes on the server, when a dynamic cursor or backed scrollable
	 * is used. the docs of DMBD talked talked about a possibility of
	 * a `other update positioned by others' can become dinamically
	 * visible to me as cursor. This, of course, doesn't make sense
	 * to non-static cursors, isn't it?
	 */
	return type == ResultSet.TYPE_SCROLL_SENSITIVE &&
	       (limt[0x16] & 0x0000000e) != 0;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
	// Only a scroll-sensitive type can answer true, based on the same limt[0x16] bits that
	// supportsResultSetType tests for that type.
	return type == ResultSet.TYPE_SCROLL_SENSITIVE &&
	       (limt[0x16] & 0x0000000e) != 0;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
	// For inserts only bit 0x4 counts, narrower than the 0xe used for updates and deletes.
	return type == ResultSet.TYPE_SCROLL_SENSITIVE &&
	       (limt[0x16] & 0x00000004) != 0;
    }

    public boolean updatesAreDetected(int type) throws SQLException {
	// Tests limt[0x18] directly, without the per-type nibble selection that getRSOption applies.
	return (limt[0x18] & 0x00000004) != 0;
    }

    public boolean deletesAreDetected(int type) throws SQLException {
	return (limt[0x18] & 0x00000002) != 0;
    }

    public boolean insertsAreDetected(int type) throws SQLException {
	return (limt[0x18] & 0x00000001) != 0;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        // Fixed in the driver, not taken from the server.
        return true;
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        String strTypes = null;
        // Stays null when no type filter is given, so that slot is sent as null.
        if (types != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < types.length; i++) {
                if (i > 0)
                    sb.append(',');
                // The type codes are joined as plain decimals with no quotes, unlike getTables, so
                // {2000, 2002} becomes 2000,2002.
                sb.append(types[i]);
            }
            strTypes = sb.toString();
        }

        return metaQuery(udts, new String[] { catalog, schemaPattern, typeNamePattern, strTypes });
    }

    public Connection	getConnection() throws SQLException {
        // Returns the same connection object this metadata was built from.
        return conn;
    }
}
