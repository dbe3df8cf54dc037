/*
 * Checks after an install that the expected database objects exist, printing one result line per
 * check through the shared InstallerConsole. verifyInstallation runs the checks in a fixed order
 * on the one connection given to the constructor. Each check looks up an uppercased name, either
 * in a system catalog table or through JDBC metadata, and answers true when at least one row comes
 * back. Any SQLException inside a check is caught and reported as a failed check rather than
 * thrown. The username argument serves both as the account to find and as the schema that must
 * hold the metadata table.
 */
package com.telvirel.document.installer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Installation verification utility
 *
 * <p>Verifies that all required database objects are properly created:</p>
 * <ul>
 *   <li>User account</li>
 *   <li>Metadata tables</li>
 *   <li>Indexes</li>
 *   <li>TYPESET</li>
 *   <li>Stored procedure package</li>
 * </ul>
 */
public class InstallationVerifier {

    /**
     * Every check uses this connection, and nothing here closes it, so the caller keeps ownership
     * and must keep it open until verifyInstallation returns.
     */
    protected final Connection mConnection;
    protected final InstallerConsole mConsole;

    public InstallationVerifier(Connection connection) {
        this.mConsole = InstallerConsole.getInstance();
        this.mConnection = connection;
    }

    /**
     * Verify complete installation
     */
    public boolean verifyInstallation(String username) {

        mConsole.printDivider();
        mConsole.println("Starting installation verification...");
        mConsole.printDivider();

        // Starts true and is only ever cleared, so a single failed required check makes the whole
        // result false.
        boolean success = true;

        // 1. Verify user account
        if (!verifyUser(username)) {
            mConsole.printError("User account verification failed: " + username);
            success = false;
        } else {
            mConsole.printSuccess("User account verified: " + username);
        }

        // 2. Verify metadata table
        if (!verifyTable(username, "collection_metadata")) {
            mConsole.printError("Table verification failed: collection_metadata");
            success = false;
        } else {
            mConsole.printSuccess("Table verified: collection_metadata");
        }

        // 3. Verify index
        if (!verifyIndex("idx_collection_created")) {
            // Unlike the other checks, this branch leaves success unchanged, so a missing index
            // alone still lets the method return true.
            mConsole.printWarning("Index verification failed: idx_collection_created (continuing)");
            // Index verification failure is treated as a warning only
        } else {
            mConsole.printSuccess("Index verified: idx_collection_created");
        }

        // 4. Verify TYPESET
        if (!verifyTypeset("dbms_kada_types")) {
            mConsole.printError("TYPESET verification failed: dbms_kada_types");
            success = false;
        } else {
            mConsole.printSuccess("TYPESET verified: dbms_kada_types");
        }

        // 5. Verify stored procedure package
        if (!verifyPackage(username, "dbms_kada")) {
            mConsole.printError("Package verification failed: dbms_kada");
            success = false;
        } else {
            mConsole.printSuccess("Package verified: dbms_kada");
        }

        mConsole.printDivider();

        if (success) {
            mConsole.printSuccess("All installation verification completed!");
        } else {
            mConsole.printError("Some installation verification failed!");
        }

        mConsole.printDivider();

        return success;
    }

    /**
     * Verify user account existence
     */
    protected boolean verifyUser(String username) {
        try {
            String sql = "SELECT USER_NAME FROM SYSTEM_.SYS_USERS_ WHERE USER_NAME = ?";
            try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
                // The lookup uses exact equality, so the name is uppercased first:
                // "kada_api_admin" is searched as "KADA_API_ADMIN".
                stmt.setString(1, username.toUpperCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    // Any matching row means the user exists; an empty result gives false.
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            // A failing query counts as a missing object, so the caller sees a failed check
            // instead of an exception.
            return false;
        }
    }

    /**
     * Verify table existence
     * Uses JDBC metadata
     */
    protected boolean verifyTable(String schemaName, String tableName) {
        try {
            DatabaseMetaData metadata = mConnection.getMetaData();
            // A null catalog means the catalog is not used to narrow the search. Only objects of
            // type TABLE count, so a view with the same name does not pass.
            try (ResultSet rs = metadata.getTables(null, schemaName.toUpperCase(), tableName.toUpperCase(), new String[]{"TABLE"})) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Verify index existence
     */
    protected boolean verifyIndex(String indexName) {
        try {
            String sql = "SELECT INDEX_NAME FROM SYSTEM_.SYS_INDICES_ WHERE INDEX_NAME = ?";
            try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
                // Only the index name is matched, with no owner condition, so an index of that
                // name belonging to any user satisfies the check.
                stmt.setString(1, indexName.toUpperCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Verify TYPESET existence (OBJECT_TYPE = 3 in SYS_PROCEDURES_)
     */
    private boolean verifyTypeset(String typesetName) {
        try {
            // The OBJECT_TYPE condition means a same-named entry with a different OBJECT_TYPE does
            // not count.
            String sql = "SELECT PROC_NAME FROM SYSTEM_.SYS_PROCEDURES_ "
                    + "WHERE PROC_NAME = ? "
                    + "AND OBJECT_TYPE = 3";
            try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
                stmt.setString(1, typesetName.toUpperCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Verify stored procedure package existence
     */
    private boolean verifyPackage(String schemaName, String packageName) {
        try {
            String sql = "SELECT PACKAGE_NAME FROM SYSTEM_.SYS_PACKAGES_ WHERE PACKAGE_NAME = ?";
            try (PreparedStatement stmt = mConnection.prepareStatement(sql)) {
                stmt.setString(1, packageName.toUpperCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            return false;
        }
    }

}
