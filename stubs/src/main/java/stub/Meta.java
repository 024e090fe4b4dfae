/*
 * Stand-in for the IDS Server's database metadata requests (IDSDBMetaData; shared/PROTOCOL.md 3.8 and
 * Appendix A), answered from HSQLDB's own DatabaseMetaData: the supp, limt and misc words (0x76, 0x77,
 * 0x78), the catalog queries (0x60-0x70, 0x7A-0x7D) as result sets of the statement they come on, the
 * function lists (0x71-0x75) and supportsConvert (0x79).
 */
package stub;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

class Meta
{
	interface Flag
	{
		boolean is(DatabaseMetaData m) throws SQLException;
	}

	interface Word
	{
		int of(DatabaseMetaData m) throws SQLException;
	}

	interface Text
	{
		String of(DatabaseMetaData m) throws SQLException;
	}

	interface Option
	{
		boolean is(DatabaseMetaData m, int type) throws SQLException;
	}

	// supp[w] has bit i set when SUPP[w][i] answers true (null: a bit the driver does not read)
	static final Flag[][] SUPP = {
		{
			DatabaseMetaData::allProceduresAreCallable,
			DatabaseMetaData::allTablesAreSelectable,
			DatabaseMetaData::dataDefinitionCausesTransactionCommit,
			DatabaseMetaData::dataDefinitionIgnoredInTransactions,
			DatabaseMetaData::supportsDataDefinitionAndDataManipulationTransactions,
			DatabaseMetaData::supportsDataManipulationTransactionsOnly,
			DatabaseMetaData::supportsTransactions,
			DatabaseMetaData::doesMaxRowSizeIncludeBlobs,
			DatabaseMetaData::isCatalogAtStart,
			DatabaseMetaData::isReadOnly,
			DatabaseMetaData::nullPlusNonNullIsNull,
			DatabaseMetaData::nullsAreSortedAtEnd,
			DatabaseMetaData::nullsAreSortedAtStart,
			DatabaseMetaData::nullsAreSortedHigh,
			DatabaseMetaData::nullsAreSortedLow,
			DatabaseMetaData::storesLowerCaseIdentifiers,
			DatabaseMetaData::storesMixedCaseIdentifiers,
			DatabaseMetaData::storesUpperCaseIdentifiers,
			DatabaseMetaData::supportsMixedCaseIdentifiers,
			DatabaseMetaData::storesLowerCaseQuotedIdentifiers,
			DatabaseMetaData::storesMixedCaseQuotedIdentifiers,
			DatabaseMetaData::storesUpperCaseQuotedIdentifiers,
			DatabaseMetaData::supportsMixedCaseQuotedIdentifiers,
			DatabaseMetaData::supportsAlterTableWithAddColumn,
			DatabaseMetaData::supportsAlterTableWithDropColumn,
			null,
			null,
			null,
			DatabaseMetaData::supportsCatalogsInDataManipulation,
			DatabaseMetaData::supportsCatalogsInIndexDefinitions,
			DatabaseMetaData::supportsCatalogsInPrivilegeDefinitions,
			DatabaseMetaData::supportsCatalogsInProcedureCalls
		},
		{
			DatabaseMetaData::supportsCatalogsInTableDefinitions,
			DatabaseMetaData::supportsColumnAliasing,
			DatabaseMetaData::supportsConvert,
			DatabaseMetaData::supportsCoreSQLGrammar,
			DatabaseMetaData::supportsExtendedSQLGrammar,
			DatabaseMetaData::supportsMinimumSQLGrammar,
			DatabaseMetaData::supportsCorrelatedSubqueries,
			DatabaseMetaData::supportsSubqueriesInComparisons,
			DatabaseMetaData::supportsSubqueriesInExists,
			DatabaseMetaData::supportsSubqueriesInIns,
			DatabaseMetaData::supportsSubqueriesInQuantifieds,
			DatabaseMetaData::supportsDifferentTableCorrelationNames,
			DatabaseMetaData::supportsTableCorrelationNames,
			DatabaseMetaData::supportsExpressionsInOrderBy,
			DatabaseMetaData::supportsFullOuterJoins,
			DatabaseMetaData::supportsLimitedOuterJoins,
			DatabaseMetaData::supportsGroupBy,
			DatabaseMetaData::supportsGroupByBeyondSelect,
			DatabaseMetaData::supportsGroupByUnrelated,
			DatabaseMetaData::supportsIntegrityEnhancementFacility,
			DatabaseMetaData::supportsLikeEscapeClause,
			DatabaseMetaData::supportsMultipleResultSets,
			DatabaseMetaData::supportsMultipleTransactions,
			DatabaseMetaData::supportsNonNullableColumns,
			DatabaseMetaData::supportsOpenCursorsAcrossCommit,
			DatabaseMetaData::supportsOpenStatementsAcrossCommit,
			DatabaseMetaData::supportsOpenCursorsAcrossRollback,
			DatabaseMetaData::supportsOpenStatementsAcrossRollback,
			DatabaseMetaData::supportsOrderByUnrelated,
			DatabaseMetaData::supportsOuterJoins,
			DatabaseMetaData::supportsPositionedDelete,
			DatabaseMetaData::supportsPositionedUpdate
		},
		{
			DatabaseMetaData::supportsSelectForUpdate,
			DatabaseMetaData::supportsSchemasInDataManipulation,
			DatabaseMetaData::supportsSchemasInIndexDefinitions,
			DatabaseMetaData::supportsSchemasInPrivilegeDefinitions,
			DatabaseMetaData::supportsSchemasInProcedureCalls,
			DatabaseMetaData::supportsSchemasInTableDefinitions,
			DatabaseMetaData::supportsStoredProcedures,
			DatabaseMetaData::supportsUnion,
			DatabaseMetaData::supportsUnionAll,
			DatabaseMetaData::usesLocalFilePerTable,
			DatabaseMetaData::usesLocalFiles,
			DatabaseMetaData::supportsSavepoints,
			DatabaseMetaData::supportsNamedParameters,
			DatabaseMetaData::supportsMultipleOpenResults,
			DatabaseMetaData::supportsGetGeneratedKeys,
			m -> m.supportsResultSetHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT),
			m -> m.supportsResultSetHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT),
			m -> m.getSQLStateType() == DatabaseMetaData.sqlStateSQL,
			m -> true           // locatorsUpdateCopy: writes go to the session's copy (Lob)
		}
	};

	static final Word[] LIMT = {
		m -> {
			int v = 0;          // a bit per supported isolation level
			for (int l = Connection.TRANSACTION_READ_UNCOMMITTED; l <= Connection.TRANSACTION_SERIALIZABLE; l <<= 1)
				if (m.supportsTransactionIsolationLevel(l))
					v |= l;
			return v;
		},
		DatabaseMetaData::getDefaultTransactionIsolation,
		DatabaseMetaData::getMaxBinaryLiteralLength,
		DatabaseMetaData::getMaxCatalogNameLength,
		DatabaseMetaData::getMaxCharLiteralLength,
		DatabaseMetaData::getMaxColumnNameLength,
		DatabaseMetaData::getMaxColumnsInGroupBy,
		DatabaseMetaData::getMaxColumnsInIndex,
		DatabaseMetaData::getMaxColumnsInOrderBy,
		DatabaseMetaData::getMaxColumnsInSelect,
		DatabaseMetaData::getMaxColumnsInTable,
		DatabaseMetaData::getMaxConnections,
		DatabaseMetaData::getMaxCursorNameLength,
		DatabaseMetaData::getMaxIndexLength,
		DatabaseMetaData::getMaxProcedureNameLength,
		DatabaseMetaData::getMaxRowSize,
		DatabaseMetaData::getMaxSchemaNameLength,
		DatabaseMetaData::getMaxStatementLength,
		DatabaseMetaData::getMaxStatements,
		DatabaseMetaData::getMaxTableNameLength,
		DatabaseMetaData::getMaxTablesInSelect,
		DatabaseMetaData::getMaxUserNameLength,
		// Result-set types 0x01 forward-only, 0x10 scroll-insensitive, 0x02 scroll-sensitive; for a
		// scroll-sensitive set 0x04 others' inserts and 0x08 others' updates or deletes are visible
		m -> (m.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY) ? 0x01 : 0)
			| (m.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE) ? 0x10 : 0)
			| (m.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE) ? 0x02 : 0)
			| (m.othersInsertsAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE) ? 0x04 : 0)
			| (m.othersUpdatesAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE)
				|| m.othersDeletesAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE) ? 0x08 : 0),
		m -> nibbles(m, (d, t) -> d.supportsResultSetConcurrency(t, ResultSet.CONCUR_READ_ONLY),
			(d, t) -> d.supportsResultSetConcurrency(t, ResultSet.CONCUR_UPDATABLE)),
		// Own inserts 0x1, deletes 0x2, updates 0x4 visible per type; the low nibble: detected
		m -> nibbles(m, DatabaseMetaData::ownInsertsAreVisible, DatabaseMetaData::ownDeletesAreVisible,
			DatabaseMetaData::ownUpdatesAreVisible)
			| (m.insertsAreDetected(ResultSet.TYPE_FORWARD_ONLY) ? 1 : 0)
			| (m.deletesAreDetected(ResultSet.TYPE_FORWARD_ONLY) ? 2 : 0)
			| (m.updatesAreDetected(ResultSet.TYPE_FORWARD_ONLY) ? 4 : 0)
	};

	static final Text[] MISC = {
		DatabaseMetaData::getCatalogSeparator,
		DatabaseMetaData::getCatalogTerm,
		DatabaseMetaData::getDatabaseProductName,
		DatabaseMetaData::getDatabaseProductVersion,
		DatabaseMetaData::getExtraNameCharacters,
		DatabaseMetaData::getIdentifierQuoteString,
		DatabaseMetaData::getProcedureTerm,
		DatabaseMetaData::getSchemaTerm,
		DatabaseMetaData::getSearchStringEscape,
		DatabaseMetaData::getUserName
	};

	// The function lists 0x71-0x75
	static final Text[] LISTS = {
		DatabaseMetaData::getNumericFunctions,
		DatabaseMetaData::getSQLKeywords,
		DatabaseMetaData::getStringFunctions,
		DatabaseMetaData::getSystemFunctions,
		DatabaseMetaData::getTimeDateFunctions
	};

	/**
	 * One nibble per result-set type (forward-only bits 4-7, scroll-insensitive 8-11, scroll-sensitive
	 * 12-15), with bit 1 << i when a[i] answers true for that type.
	 */
	static int nibbles(DatabaseMetaData m, Option... a) throws SQLException
	{
		int v = 0;
		for (int t = ResultSet.TYPE_FORWARD_ONLY; t <= ResultSet.TYPE_SCROLL_SENSITIVE; t++)
			for (int i = 0; i < a.length; i++)
				if (a[i].is(m, t))
					v |= 1 << i << (t - ResultSet.TYPE_FORWARD_ONLY + 1) * 4;
		return v;
	}

	/**
	 * A metadata request: on the connection, or (catalog queries) on the new statement s.
	 */
	static void request(Server.Link k, Server.Stmt s, int code) throws IOException, SQLException
	{
		DatabaseMetaData m = k.se.db.getMetaData();
		switch (code)
		{
		case 0x76:      // int n, n raw words
			k.reply(200, null);
			k.writeInt(SUPP.length);
			for (Flag[] bits : SUPP)
			{
				int v = 0;
				for (int i = 0; i < bits.length; i++)
					if (bits[i] != null && bits[i].is(m))
						v |= 1 << i;
				k.raw4(v);
			}
			break;

		case 0x77:
			k.reply(200, null);
			k.writeInt(LIMT.length);
			for (Word w : LIMT)
				k.raw4(w.of(m));
			break;

		case 0x78:      // int n, n strings in ISO-8859-1
			k.reply(200, null);
			k.writeInt(MISC.length);
			for (Text t : MISC)
				k.writeArray(bytes(t.of(m)));
			break;

		case 0x79:      // int from, int to: 200 supported, 404 not
			int from = k.readInt();
			k.reply(m.supportsConvert(from, k.readInt()) ? 200 : 404, null);
			break;

		case 0x71:
		case 0x72:
		case 0x73:
		case 0x74:
		case 0x75:
			k.reply(200, null);
			k.writeArray(bytes(LISTS[code - 0x71].of(m)));
			break;

		default:        // a catalog query: int nArgs, nArgs strings; the reply as an execute's
			String[] a = new String[k.readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = k.readString();
			s.rs = catalog(m, code, a);
			k.reply(200, null);
			k.writeInt(-s.rs.getMetaData().getColumnCount());
			k.columns(s.rs.getMetaData());
		}
	}

	static byte[] bytes(String s) throws IOException
	{
		return s == null ? null : s.getBytes("ISO-8859-1");
	}

	/**
	 * The result set of catalog query code with the driver's arguments a.
	 */
	static ResultSet catalog(DatabaseMetaData m, int code, String[] a) throws SQLException
	{
		switch (code)
		{
		case 0x60:
			return m.getCatalogs();
		case 0x61:
			return m.getSchemas();
		case 0x62:
			return m.getTableTypes();
		case 0x63:
			return m.getTypeInfo();
		case 0x64:      // scope and nullable ("1" or "0") as text
			return m.getBestRowIdentifier(a[0], a[1], a[2], Integer.parseInt(a[3]), "1".equals(a[4]));
		case 0x65:
			return m.getColumnPrivileges(a[0], a[1], a[2], a[3]);
		case 0x66:
			return m.getColumns(a[0], a[1], a[2], a[3]);
		case 0x67:
			return m.getCrossReference(a[0], a[1], a[2], a[3], a[4], a[5]);
		case 0x68:
			return m.getExportedKeys(a[0], a[1], a[2]);
		case 0x69:
			return m.getImportedKeys(a[0], a[1], a[2]);
		case 0x6A:      // unique and approximate as "1" or "0"
			return m.getIndexInfo(a[0], a[1], a[2], "1".equals(a[3]), "1".equals(a[4]));
		case 0x6B:
			return m.getPrimaryKeys(a[0], a[1], a[2]);
		case 0x6C:
			return m.getProcedureColumns(a[0], a[1], a[2], a[3]);
		case 0x6D:
			return m.getProcedures(a[0], a[1], a[2]);
		case 0x6E:
			return m.getTablePrivileges(a[0], a[1], a[2]);
		case 0x6F:      // the types as 'TABLE','VIEW'
			return m.getTables(a[0], a[1], a[2], a[3] == null ? null : a[3].replace("'", "").split(","));
		case 0x70:
			return m.getVersionColumns(a[0], a[1], a[2]);
		case 0x7A:      // the types as 2000,2002
			return m.getUDTs(a[0], a[1], a[2], a[3] == null ? null
				: Arrays.stream(a[3].split(",")).mapToInt(Integer::parseInt).toArray());
		case 0x7B:
			return m.getSuperTypes(a[0], a[1], a[2]);
		case 0x7C:
			return m.getSuperTables(a[0], a[1], a[2]);
		}
		return m.getAttributes(a[0], a[1], a[2], a[3]);
	}
}
