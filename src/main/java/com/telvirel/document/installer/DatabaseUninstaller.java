package com.telvirel.document.installer;

import com.telvirel.document.exception.ErrorMessages;

/**
 * Database Uninstaller for Document API
 * <p>
 * Similar to DatabaseInstaller but for uninstallation.
 * Supports two execution modes:
 * 1. CLI mode: Direct execution via main() method (interactive prompts)
 * 2. API mode: Programmatic execution via uninstallDatabase() method
 * <p>
 * Environment variables:
 * - KADA_TELVIREL_SYS_PASSWORD: SYS password for database operations
 */
public class DatabaseUninstaller extends BaseUninstaller {

    /**
     * Uninstall database using environment variables
     * @param aJdbcUrl JDBC connection URL
     * @return true if successful
     * @throws RuntimeException if uninstallation fails
     */
    public static boolean uninstallDatabase(String aJdbcUrl) {
        // Only the SYS password is needed, because uninstalling creates no account.
        String sSysPassword = System.getenv("KADA_TELVIREL_SYS_PASSWORD");

        if (sSysPassword == null || sSysPassword.isEmpty()) {
            throw new RuntimeException(String.format(ErrorMessages.ENV_VAR_NOT_SET, "KADA_TELVIREL_SYS_PASSWORD"));
        }

        return uninstallDatabase(aJdbcUrl, sSysPassword);
    }

    /**
     * Uninstall database with provided password
     * @param aJdbcUrl JDBC connection URL
     * @param aSysPassword SYS password
     * @return true if successful
     * @throws RuntimeException if uninstallation fails
     */
    public static boolean uninstallDatabase(String aJdbcUrl, String aSysPassword) {
        try {
            // Skip the interactive confirmation in API mode
            DatabaseUninstaller sUninstaller = new DatabaseUninstaller(aJdbcUrl, aSysPassword, true);
            return sUninstaller.uninstall();
        } catch (Exception e) {
            // Every failure is wrapped in one RuntimeException with the original cause kept.
            throw new RuntimeException(String.format(ErrorMessages.FAILED_TO_UNINSTALL_DATABASE, e.getMessage()), e);
        }
    }

    /**
     * Constructor with JDBC URL and password
     * @param aJdbcUrl JDBC connection URL
     * @param aSysPassword SYS password
     */
    public DatabaseUninstaller(String aJdbcUrl, String aSysPassword) {
        super(aJdbcUrl, aSysPassword);
    }

    /**
     * Constructor with JDBC URL, password, and confirmation flag
     * @param aJdbcUrl JDBC connection URL
     * @param aSysPassword SYS password
     * @param aSkipConfirmation if true, skip confirmation prompt
     */
    public DatabaseUninstaller(String aJdbcUrl, String aSysPassword, boolean aSkipConfirmation) {
        super(aJdbcUrl, aSysPassword, aSkipConfirmation);
    }

    @Override
    protected String getUninstallerTitle() {
        return "Telvirel Document API Java API Uninstallation";
    }

    @Override
    protected String[] getUsersToDelete() {
        // These names must match the account DatabaseInstaller creates. printWarning lists the
        // same name and must be kept in step with this array.
        return new String[] { "kada_api_admin" };
    }

    @Override
    protected void printWarning() {
        mConsole.println("");
        mConsole.println("!!!!!!!!!!!!!!!!!!!!!!!! WARNING !!!!!!!!!!!!!!!!!!!!!!!!");
        mConsole.println("This script will permanently delete all database objects");
        mConsole.println("(tables, indexes, data, etc.) associated with the following users:");
        mConsole.println("");
        mConsole.println("  - kada_api_admin");
        mConsole.println("");
        mConsole.println("This operation cannot be undone.");
        mConsole.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        mConsole.println("");
    }

    public static void main(String[] args) {
        // Unlike uninstallDatabase, this does not pass the skip flag to the constructor.
        DatabaseUninstaller sUninstaller = new DatabaseUninstaller(null, null);  // Dynamic input in CLI mode
        runUninstaller(sUninstaller);
    }

}
