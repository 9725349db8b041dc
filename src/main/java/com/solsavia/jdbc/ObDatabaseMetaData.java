/*
 * Reports the driver's capabilities mostly as fixed answers, and only a few methods read live
 * values. The product and driver names are cut out of the ObDriver.banner string, and the database
 * version comes from static fields of DatabaseConnection. The URL and login name come from the
 * ObConnection given to the constructor. Because the database version is read from static fields,
 * every instance reports the same numbers at any moment, whichever connection it belongs to.
 * Nothing is cached, so each call reads its source afresh, and unwrap defers to ObDriver.unwrap.
 */
package com.solsavia.jdbc;

import com.solsavia.net.DatabaseConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Answers from what the driver holds: ObDriver's banner and version, the server version
 * DatabaseConnection read at login, and what ObConnection and ObStatement accept. The catalog
 * queries are not supported. A limit of 0 means none is known.
 */
public class ObDatabaseMetaData implements DatabaseMetaData {
    /**
     * The connection this metadata describes. Only getURL, getUserName and getConnection read it,
     * and they do so on each call.
     */
    protected ObConnection connection;

    /**
     * Package-private, so instances come only from code in com.solsavia.jdbc. The connection is
     * stored without a null check: a null one surfaces only when getURL or getUserName dereference
     * it, and getConnection would just return null.
     */
    ObDatabaseMetaData(ObConnection connection) {
        this.connection = connection;
    }

    // ------------------------------------------------------------------
    // Product, driver and connection

    /**
     * The first word of the driver's banner.
     */
    public String getDatabaseProductName() throws SQLException {
        // indexOf gives -1 when the banner has no space, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException, so the banner must contain a space. A banner "Word
        // rest" gives "Word", and a banner that starts with a space gives an empty name.
        return ObDriver.banner.substring(0, ObDriver.banner.indexOf(' '));
    }

    public String getDatabaseProductVersion() throws SQLException {
        // Read from a static field on every call, so it shows whatever DatabaseConnection holds at
        // that moment, shared across all connections.
        return DatabaseConnection.serverVersion;
    }

    public int getDatabaseMajorVersion() throws SQLException {
        // Major and minor come from separate static fields read in separate calls, so nothing here
        // ties them to the serverVersion string above.
        return DatabaseConnection.majorVersion;
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return DatabaseConnection.minorVersion;
    }

    /**
     * The driver's banner up to " driver".
     */
    public String getDriverName() throws SQLException {
        // The match is case-sensitive and stops at the first " driver", so "A B driver rest" gives
        // "A B". A banner without that text makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return ObDriver.banner.substring(0, ObDriver.banner.indexOf(" driver"));
    }

    public String getDriverVersion() throws SQLException {
        // Built by concatenation: majorVersion 2 and minorVersion 10 give "2.10". The minor number
        // is not padded, so "2.10" and "2.1" stand for different versions.
        return ObDriver.majorVersion + "." + ObDriver.minorVersion;
    }

    /**
     * These two are declared without throws SQLException, as DatabaseMetaData declares them.
     */
    public int getDriverMajorVersion() {
        return ObDriver.majorVersion;
    }

    public int getDriverMinorVersion() {
        return ObDriver.minorVersion;
    }

    public int getJDBCMajorVersion() throws SQLException {
        // Fixed at JDBC 4.0 whatever runtime loads the driver, with the minor part coming from the
        // method below.
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    public String getURL() throws SQLException {
        // Delegates to the connection on each call, so it reports the URL the connection holds
        // rather than a copy kept here.
        return connection.getUrl();
    }

    public String getUserName() throws SQLException {
        // Goes two calls deep, through the connection's network connection to its login name, on
        // every request.
        return connection.getNetConnection().getLoginName();
    }

    public Connection getConnection() throws SQLException {
        // Returns the very object passed to the constructor, not a wrapper around it.
        return connection;
    }

    /**
     * ObConnection refuses read-only mode.
     */
    public boolean isReadOnly() throws SQLException {
        return false;
    }

    // ------------------------------------------------------------------
    // Transactions, as ObConnection accepts them

    public boolean supportsTransactions() throws SQLException { return true; }

    /**
     * ObConnection.setTransactionIsolation keeps only these two levels.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Any other value, TRANSACTION_NONE and TRANSACTION_SERIALIZABLE included, gives false.
        return level == Connection.TRANSACTION_READ_COMMITTED
                || level == Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    /**
     * The level a new ObConnection holds.
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_REPEATABLE_READ;
    }

    public boolean supportsMultipleTransactions() throws SQLException { return true; }
    /**
     * Both of these are false, so mixing DDL and DML in one transaction is promised in neither
     * form.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

    // ------------------------------------------------------------------
    // Statements and result sets, as ObStatement handles them

    public boolean supportsBatchUpdates() throws SQLException { return true; }
    /**
     * Tells callers not to expect a second result, or two open results, from one execute.
     */
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    /**
     * Generated keys are reported as unavailable, and generatedKeyAlwaysReturned is false to agree
     * with that.
     */
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }

    /**
     * The cursor moves both ways over a result the driver holds, but cannot update it.
     */
    public boolean supportsResultSetType(int type) throws SQLException {
        // TYPE_SCROLL_SENSITIVE and any unknown code give false; for example,
        // supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE) is false.
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Both conditions must hold. (TYPE_FORWARD_ONLY, CONCUR_READ_ONLY) gives true, while
        // (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE) and (TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY) give
        // false.
        return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // CLOSE_CURSORS_AT_COMMIT gives false. The only accepted value is the one
        // getResultSetHoldability reports, so the two methods agree.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * The type argument is ignored by every visibility and detection flag, so even an unknown type
     * code gets false rather than an exception.
     */
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    public boolean insertsAreDetected(int type) throws SQLException { return false; }
    /**
     * Positioned updates and deletes, and SELECT FOR UPDATE, are reported as unsupported, in line
     * with the read-only concurrency above.
     */
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    /**
     * Cursors and statements are reported to stay open across commit and rollback, which matches
     * the HOLD_CURSORS_OVER_COMMIT holdability above.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return true; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return true; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
    /**
     * The stored procedure flags are false, so tools that check them before issuing calls will not
     * expect procedure support.
     */
    public boolean supportsStoredProcedures() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return false; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    /**
     * Declares that SQLSTATE codes follow the SQL standard convention rather than X/Open.
     */
    public int getSQLStateType() throws SQLException { return DatabaseMetaData.sqlStateSQL; }
    /**
     * Tells callers that RowId values are not available at all.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

    // ------------------------------------------------------------------
    // SQL: nothing known beyond what the driver itself does

    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    /**
     * Every null-ordering flag is false, both members of each opposing pair included, so a caller
     * cannot infer where nulls sort.
     */
    public boolean nullsAreSortedLow() throws SQLException { return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
    /**
     * All six case flags are false, so no storage case, upper, lower or mixed, is claimed for
     * plain or quoted identifiers.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    /**
     * From here the grammar and feature flags are constant false and make no claim about the
     * server, so a tool that trusts them may avoid joins, unions, subqueries and grouping it would
     * otherwise generate.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return false; }
    public boolean supportsConvert() throws SQLException { return false; }
    /**
     * Both type codes are ignored, so no conversion pair is ever reported.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return false; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }

    /**
     * A space: identifier quoting is not supported.
     */
    public String getIdentifierQuoteString() throws SQLException {
        // Callers that wrap names in this string get a space on each side of the name instead of
        // real quoting.
        return " ";
    }

    /**
     * ParameterizedStatement.setString escapes with backslashes.
     */
    public String getSearchStringEscape() throws SQLException {
        // The Java literal holds a single backslash character, so length() is 1.
        return "\\";
    }

    /**
     * Empty strings rather than null mean a caller splitting on commas gets one empty element
     * instead of a NullPointerException.
     */
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    /**
     * These terms are fixed words, not read from the server.
     */
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    /**
     * Together with isCatalogAtStart returning false, this declares that a catalog name comes at
     * the end of a qualified name, after the separator.
     */
    public String getCatalogSeparator() throws SQLException { return "."; }
    public boolean isCatalogAtStart() throws SQLException { return false; }

    // ------------------------------------------------------------------
    // Limits: none known

    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    /**
     * A value of 0 caps nothing: no code here counts the connections that are open.
     */
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    /**
     * This flag has no bearing while getMaxRowSize reports 0.
     */
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }

    // ------------------------------------------------------------------
    // Catalog queries: not supported

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * Every catalog query throws before reading its arguments, so null, empty and pattern strings
     * all give the same exception and no ResultSet is ever returned.
     */
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getSchemas() throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getCatalogs() throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getTableTypes() throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw ObDriver.notSupported(); }
    /**
     * Since getTypeInfo also throws, a tool cannot learn type names from this driver and has only
     * the java.sql.Types codes to go on.
     */
    public ResultSet getTypeInfo() throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw ObDriver.notSupported(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw ObDriver.notSupported(); }

    // ------------------------------------------------------------------
    // Wrapper

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Passes this object and the requested interface to ObDriver.unwrap, which decides the
        // result.
        return ObDriver.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Answers true only for types this object itself is, such as DatabaseMetaData,
        // ObDatabaseMetaData or Object. A null iface throws NullPointerException, because
        // isInstance is called on it.
        return iface.isInstance(this);
    }
}
