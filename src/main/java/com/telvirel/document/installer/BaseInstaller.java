package com.telvirel.document.installer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Installation base class.
 * Each database object (DBA, API Admin) extends this class to perform installation.
 */
public abstract class BaseInstaller {
    
    /** CLI console for user interaction */
    protected final InstallerConsole mConsole;
    
    /** JDBC connection URL */
    protected final String mJdbcUrl;
    
    /** sys user password */
    protected final String mSysPassword;
    
    /** API Admin password */
    protected final String mApiAdminPassword;
    
    /**
     * BaseInstaller Constructor
     * 
     * @param aJdbcUrl JDBC connection URL
     * @param aSysPassword sys user password
     * @param aApiAdminPassword API Admin user password
     */
    public BaseInstaller(String aJdbcUrl, String aSysPassword, String aApiAdminPassword) {
        this.mConsole = InstallerConsole.getInstance();
        this.mJdbcUrl = aJdbcUrl;
        this.mSysPassword = aSysPassword;
        this.mApiAdminPassword = aApiAdminPassword;
    }

    /**
     * Check if already installed (connects as sys and runs the installation verification)
     *
     * @return true if already installed
     */
    public boolean isAlreadyInstalled() {
        try {
            // Any SQLException, including a failed sys login, is reported as "not installed". A
            // wrong password and a missing installation look the same.
            try (DatabaseConnection sDbConn = new DatabaseConnection(this.mJdbcUrl, "sys", this.mSysPassword)) {
                Connection sConn = sDbConn.getConnection();
                return verifyInstallation(sConn);
            }
        } catch (SQLException sException) {
            // Return false if connection failed, etc.
            return false;
        }
    }

    /**
     * Executes the installation process.
     * This is the common flow - subclasses only need to implement specific methods.
     * 
     * @return true if installation succeeded, false otherwise
     */
    public boolean install() {
        this.mConsole.printDivider();
        this.mConsole.println(getInstallerTitle());
        this.mConsole.printDivider();
        
        try {
            // Step 1: Create accounts (sys connection)
            try (DatabaseConnection sDbConn = new DatabaseConnection(this.mJdbcUrl, "sys", this.mSysPassword)) {
                Connection sConn = sDbConn.getConnection();
                createAccounts(sConn);
            }
            
            // Step 2: Create metadata (kada_api_admin connection)
            try (DatabaseConnection sDbConn = new DatabaseConnection(this.mJdbcUrl, "kada_api_admin", this.mApiAdminPassword)) {
                Connection sConn = sDbConn.getConnection();
                setupMetadata(sConn);
            }
            
            // Step 3: Grant permissions (sys connection)
            try (DatabaseConnection sDbConn = new DatabaseConnection(this.mJdbcUrl, "sys", this.mSysPassword)) {
                Connection sConn = sDbConn.getConnection();
                // Verification reuses the sys connection of step 3 instead of reconnecting.
                grantPermissions(sConn);
                
                // Step 4: Verify installation (reuse same connection)
                return verifyInstallation(sConn);
            }
            
        } catch (SQLException | IOException sException) {
            this.mConsole.printError("Installation error: " + sException.getMessage());
            sException.printStackTrace();
            return false;
        }
    }
    
    /**
     * Step 1: Create accounts (executed with sys connection)
     *
     * @param aConnection sys connection
     * @throws SQLException SQL execution failed
     */
    protected abstract void createAccounts(Connection aConnection) throws SQLException;
    
    /**
     * Step 2: Setup metadata (executed with kada_api_admin connection)
     *
     * @param aConnection kada_api_admin connection
     * @throws SQLException SQL execution failed
     * @throws IOException File reading failed
     */
    protected abstract void setupMetadata(Connection aConnection) throws SQLException, IOException;
    
    /**
     * Step 3: Grant permissions (executed with sys connection)
     *
     * @param aConnection sys connection
     * @throws SQLException SQL execution failed
     * @throws IOException File reading failed
     */
    protected abstract void grantPermissions(Connection aConnection) throws SQLException, IOException;
    
    /**
     * Step 4: Verify installation (executed with sys connection)
     *
     * @param aConnection sys connection
     * @return true if verification successful, false otherwise
     * @throws SQLException SQL execution failed
     */
    protected abstract boolean verifyInstallation(Connection aConnection) throws SQLException;
    
    /**
     * Return installer title
     *
     * @return installer title
     */
    protected abstract String getInstallerTitle();
    
    /**
     * Common function: Create admin account (sys user)
     * 
     * @param aConnection sys connection
     * @param aAdminUsername admin account name
     * @param aAdminPassword admin account password
     * @throws SQLException SQL execution failed
     */
    protected void createAdminAccount(Connection aConnection, String aAdminUsername, String aAdminPassword) 
            throws SQLException {
        String sCreateUserSql = "CREATE USER " + aAdminUsername + " IDENTIFIED BY " + aAdminPassword;
        
        try (Statement sStmt = aConnection.createStatement()) {
            sStmt.execute(sCreateUserSql);
            this.mConsole.printSuccess("User created: " + aAdminUsername);
        } catch (SQLException sException) {
            // An existing user is recognised only by "already" in the driver message, which makes
            // reruns proceed past account creation. Any other error propagates.
            if (sException.getMessage() != null && sException.getMessage().contains("already")) {
                this.mConsole.printWarning("User already exists (skipped): " + aAdminUsername);
            } else {
                throw sException;
            }
        }
    }
    
    /**
     * Print step header
     * 
     * @param aStepNumber step number
     * @param aStepName step name
     */
    protected void printStepHeader(int aStepNumber, String aStepName) {
        this.mConsole.println("");
        this.mConsole.printDivider();
        this.mConsole.println("Step " + aStepNumber + ": " + aStepName);
        this.mConsole.printDivider();
    }

    /**
     * Create variable map for SQL template
     * Subclasses can override to add additional variables
     * 
     * @return variable map
     */
    protected Map<String, String> createVariables() {
        Map<String, String> sVariables = new HashMap<>();
        // Templates reference the admin password under this key. Overrides must keep it when
        // adding variables.
        sVariables.put("KADA_API_ADMIN_PASSWORD", this.mApiAdminPassword);
        return sVariables;
    }
    
    /**
     * Common helper method to read database connection information.
     * Reads from environment variables first, falls back to user input if not available.
     *
     * @param aConsole installer console
     * @return JDBC connection URL (e.g., "jdbc:Telvirel://localhost:20300/dbName")
     * @throws IOException if input reading fails
     */
    protected static String readDatabaseConnection(InstallerConsole aConsole) throws IOException {
        String sHost = System.getenv("KADA_TELVIREL_HOST");
        String sPort = System.getenv("KADA_TELVIREL_PORT");
        String sDbName = System.getenv("KADA_TELVIREL_DBNAME");
        
        // When all three variables are non-empty, no prompt is shown. Otherwise each set variable
        // is used and each missing one is prompted for.
        if (sHost != null && !sHost.isEmpty() && 
            sPort != null && !sPort.isEmpty() && 
            sDbName != null && !sDbName.isEmpty()) {
            String sJdbcUrl = "jdbc:Telvirel://" + sHost + ":" + sPort + "/" + sDbName;
            aConsole.printInfo("Using database connection from environment variables: " + sJdbcUrl);
            return sJdbcUrl;
        }
        
        aConsole.printInfo("Enter database connection information.");
        
        if (sHost != null && !sHost.isEmpty()) {
            aConsole.printInfo("Using KADA_TELVIREL_HOST from environment: " + sHost);
        } else {
            sHost = aConsole.readInput("Host address [localhost]: ");
            // Empty input selects the default shown in brackets.
            if (sHost.isEmpty()) {
                sHost = "localhost";
            }
        }
        
        if (sPort != null && !sPort.isEmpty()) {
            aConsole.printInfo("Using KADA_TELVIREL_PORT from environment: " + sPort);
        } else {
            sPort = aConsole.readInput("Port number [20300]: ");
            if (sPort.isEmpty()) {
                sPort = "20300";
            }
        }
        
        if (sDbName != null && !sDbName.isEmpty()) {
            aConsole.printInfo("Using KADA_TELVIREL_DBNAME from environment: " + sDbName);
        } else {
            sDbName = aConsole.readInput("Database name [mydb]: ");
            if (sDbName.isEmpty()) {
                sDbName = "mydb";
            }
        }
        
        return "jdbc:Telvirel://" + sHost + ":" + sPort + "/" + sDbName;
    }
    
    /**
     * Common helper method to read sys password.
     * Reads from environment variable first, falls back to user input if not available.
     *
     * @param aConsole installer console
     * @return sys user password
     * @throws IOException if input reading fails
     */
    protected static String readSysPassword(InstallerConsole aConsole) throws IOException {
        String sSysPassword = System.getenv("KADA_TELVIREL_SYS_PASSWORD");
        if (sSysPassword != null && !sSysPassword.isEmpty()) {
            aConsole.printInfo("Using KADA_TELVIREL_SYS_PASSWORD from environment variable");
            return sSysPassword;
        }
        
        sSysPassword = aConsole.readPassword("sys user password: ");
        if (sSysPassword == null || sSysPassword.isEmpty()) {
            aConsole.printError("Password is required.");
            // Missing input ends the whole JVM with status 1; the method does not return to the
            // caller.
            System.exit(1);
        }
        return sSysPassword;
    }
    
    /**
     * Common helper method to read password with environment variable support and confirmation.
     * 
     * @param aConsole installer console
     * @param aEnvVarName environment variable name (e.g., "KADA_API_ADMIN_PASSWORD")
     * @param aPrompt prompt message for user input
     * @return password string
     * @throws IOException if input reading fails
     */
    protected static String readPasswordWithEnv(InstallerConsole aConsole, String aEnvVarName, String aPrompt) 
            throws IOException {
        String sPassword = System.getenv(aEnvVarName);
        if (sPassword != null && !sPassword.isEmpty()) {
            aConsole.printInfo("Using " + aEnvVarName + " from environment variable");
            return sPassword;
        }
        
        return aConsole.readPasswordWithConfirmation(aPrompt);
    }
    
    /**
     * Common helper method to confirm installation before proceeding.
     * Skips confirmation if all required environment variables are set (non-interactive mode).
     * 
     * @return true if user confirms or non-interactive mode, false otherwise
     * @throws IOException if input reading fails
     */
    protected boolean confirmInstallation() throws IOException {
        // Requires five variables plus any the subclass adds. readDatabaseConnection needs only
        // three, so it may skip its prompts while confirmation is still asked.
        if (isNonInteractiveMode()) {
            this.mConsole.printInfo("Non-interactive mode detected (all environment variables set)");
            this.mConsole.printInfo("Proceeding with installation automatically...");
            return true;
        }
        
        boolean sConfirm = this.mConsole.askConfirmation("Proceed with installation using the above information?");
        if (!sConfirm) {
            this.mConsole.printWarning("Installation cancelled.");
        }
        return sConfirm;
    }
    
    /**
     * Check if running in non-interactive mode.
     * Returns true if all required environment variables are set.
     * 
     * @return true if non-interactive mode
     */
    protected boolean isNonInteractiveMode() {
        // Check if all required env vars are set
        if (!isEnvSet("KADA_TELVIREL_HOST") || 
            !isEnvSet("KADA_TELVIREL_PORT") || 
            !isEnvSet("KADA_TELVIREL_DBNAME") ||
            !isEnvSet("KADA_TELVIREL_SYS_PASSWORD") ||
            !isEnvSet("KADA_API_ADMIN_PASSWORD")) {
            return false;
        }
        
        // Check subclass-specific env vars
        return checkAdditionalEnvVars();
    }
    
    /**
     * Check if subclass-specific environment variables are set.
     * Override this method to check additional required env vars.
     * 
     * @return true if all additional env vars are set
     */
    protected boolean checkAdditionalEnvVars() {
        // Subclasses that need more variables override this to return false when any of them is
        // unset.
        return true; // Default: no additional vars required
    }
    
    /**
     * Helper to check if environment variable is set.
     * 
     * @param aEnvVarName environment variable name
     * @return true if set and not empty
     */
    private boolean isEnvSet(String aEnvVarName) {
        String sValue = System.getenv(aEnvVarName);
        // An empty value counts as unset, as in the read helpers.
        return sValue != null && !sValue.isEmpty();
    }
    
    /**
     * Common helper method to run installation and exit.
     * Prints appropriate message and calls System.exit().
     */
    protected void runInstallationAndExit() {
        // Never returns: exits with 0 on success and 1 on failure.
        boolean sSuccess = install();
        if (sSuccess) {
            this.mConsole.printSuccess("Installation completed successfully!");
            System.exit(0);
        } else {
            this.mConsole.printError("Installation failed.");
            System.exit(1);
        }
    }
}
