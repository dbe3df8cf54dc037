package com.telvirel.document.installer;

import com.telvirel.document.exception.ErrorMessages;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Install/Uninstall Process
 * <p>
 * Supports two execution modes:
 * 1. CLI mode: Direct execution via main() method (interactive prompts)
 * 2. API mode: Programmatic execution via initializeDatabase() method
 * <p>
 * Installation steps:
 * 1. Create kada_api_admin user
 * 2. Create metadata table and indexes
 * 3. Create TYPESET (table type definition)
 * 4. Create stored procedure package
 * 5. Grant permissions
 * 6. Verify installation
 * <p>
 * Security note:
 * - Password can be entered interactively or provided via environment variables
 * <p>
 * Environment variables:
 * - KADA_TELVIREL_SYS_PASSWORD: SYS password for database installation
 * - KADA_API_ADMIN_PASSWORD: kada_api_admin user password
 */
public class DatabaseInstaller extends BaseInstaller {

    /**
     * Initialize database using environment variables
     * @param aJdbcUrl JDBC connection URL
     * @return true if successful
     * @throws RuntimeException if initialization fails
     */
    public static boolean initializeDatabase(String aJdbcUrl) {
        // The passwords come only from the environment here. An unset or empty variable fails
        // before any connection is attempted.
        String sSysPassword = System.getenv("KADA_TELVIREL_SYS_PASSWORD");
        String sApiAdminPassword = System.getenv("KADA_API_ADMIN_PASSWORD");

        if (sSysPassword == null || sSysPassword.isEmpty()) {
            throw new RuntimeException(String.format(ErrorMessages.ENV_VAR_NOT_SET, "KADA_TELVIREL_SYS_PASSWORD"));
        }

        if (sApiAdminPassword == null || sApiAdminPassword.isEmpty()) {
            throw new RuntimeException(String.format(ErrorMessages.ENV_VAR_NOT_SET, "KADA_API_ADMIN_PASSWORD"));
        }

        return initializeDatabase(aJdbcUrl, sSysPassword, sApiAdminPassword);
    }

    /**
     * Initialize database with provided passwords
     * @param aJdbcUrl JDBC connection URL
     * @param aSysPassword SYS password
     * @param aApiAdminPassword kada_api_admin password
     * @return true if successful
     * @throws RuntimeException if initialization fails
     */
    public static boolean initializeDatabase(String aJdbcUrl, String aSysPassword, String aApiAdminPassword) {
        try {
            DatabaseInstaller sInstaller = new DatabaseInstaller(aJdbcUrl, aSysPassword, aApiAdminPassword);
            // An existing installation counts as success, so repeated calls return true without
            // running any install step.
            if (sInstaller.isAlreadyInstalled()) {
                return true;
            }
            return sInstaller.install();
        } catch (Exception e) {
            // Every failure, checked or unchecked, is rethrown as one RuntimeException with the
            // cause kept, so API callers handle a single type.
            throw new RuntimeException(String.format(ErrorMessages.FAILED_TO_INIT_DATABASE, e.getMessage()), e);
        }
    }

    /**
     * Constructor with JDBC URL and passwords
     * @param aJdbcUrl JDBC connection URL
     * @param aSysPassword SYS password
     * @param aApiAdminPassword kada_api_admin password
     */
    public DatabaseInstaller(String aJdbcUrl, String aSysPassword, String aApiAdminPassword) {
        super(aJdbcUrl, aSysPassword, aApiAdminPassword);
    }

    @Override
    protected String getInstallerTitle() {
        return "Telvirel Document API Java API Installation";
    }

    @Override
    protected void createAccounts(Connection connection) throws SQLException {
        // Step numbers here and in the later methods form one 1 to 5 sequence. Keep them aligned
        // if steps are added or reordered.
        printStepHeader(1, "Create API Admin Account");
        createAdminAccount(connection, "kada_api_admin", mApiAdminPassword);
    }

    @Override
    protected void setupMetadata(Connection connection) throws SQLException, IOException {
        Map<String, String> vars = createVariables();

        // The three files run in this fixed order. A fatal statement in one file throws, and the
        // files after it are not run.
        printStepHeader(2, "Create Metadata Tables");
        SqlExecutor.executeSqlFile(connection, "create_collection_metadata_table.sql", vars);

        printStepHeader(3, "Create TYPESET");
        SqlExecutor.executeSqlFile(connection, "create_typeset.sql", vars);

        printStepHeader(4, "Create Stored Procedure Package");
        SqlExecutor.executeSqlFile(connection, "create_package.sql", vars);

        mConsole.println("");
        mConsole.printSuccess("Metadata creation completed!");
    }

    @Override
    protected void grantPermissions(Connection connection) throws SQLException, IOException {
        printStepHeader(5, "Grant Permissions");

        // Create SQL file variable map
        Map<String, String> vars = createVariables();

        // Load and execute the permission creation SQL file
        SqlExecutor.executeSqlFile(connection, "create_permissions.sql", vars);

        mConsole.println("");
        mConsole.println("");
        mConsole.printSuccess("All installation steps completed!");

        mConsole.println("");
        // Printed last so the manual grant for end users is the final thing the operator sees.
        mConsole.println("IMPORTANT: To allow users to access Document API, please grant KADA_ROLE to them:");
        mConsole.println("  GRANT KADA_ROLE TO <USERNAME>;");
    }

    @Override
    protected boolean verifyInstallation(Connection connection) throws SQLException {
        InstallationVerifier verifier = new InstallationVerifier(connection);
        // This name must match the account created in step 1 and the name the uninstaller drops.
        return verifier.verifyInstallation("kada_api_admin");
    }

    /**
     * CLI entry point. Unlike initializeDatabase, it does not check isAlreadyInstalled first.
     */
    public static void main(String[] args) {
        InstallerConsole sConsole = InstallerConsole.getInstance();

        try {
            // 0. Read database connection information
            String jdbcUrl = readDatabaseConnection(sConsole);

            // 1. Read SYS password
            String sysPassword = readSysPassword(sConsole);

            // 2. Read kada_api_admin password (use environment variable if available)
            String apiAdminPassword = readPasswordWithEnv(
                sConsole,
                "KADA_API_ADMIN_PASSWORD",
                "kada_api_admin password: "
            );

            // 3. Create installer
            DatabaseInstaller installer = new DatabaseInstaller(jdbcUrl, sysPassword, apiAdminPassword);

            // 4. Installation confirmation
            if (!installer.confirmInstallation()) {
                // Declining exits with status 0, so a cancelled run is not reported as an error.
                System.exit(0);
            }

            // 5. Execute installation and exit
            installer.runInstallationAndExit();

        } catch (Exception e) {
            // Any failure prints the message and stack trace, then exits with status 1 so calling
            // scripts can detect it.
            sConsole.printError("Exception occurred: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

}
