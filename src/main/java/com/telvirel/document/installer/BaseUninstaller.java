package com.telvirel.document.installer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base class for uninstallation.
 * Each installer (DBA, API Admin) extends this class to perform uninstallation.
 */
public abstract class BaseUninstaller {
    
    /** CLI console for user interaction */
    protected final InstallerConsole mConsole;
    
    /** JDBC connection URL */
    protected String mJdbcUrl;
    
    /** sys user password */
    protected String mSysPassword;
    
    /** Whether to skip user confirmation */
    protected boolean mSkipConfirmation;
    
    /**
     * BaseUninstaller Constructor (asks for confirmation)
     * 
     * @param aJdbcUrl JDBC connection URL
     * @param aSysPassword sys user password
     */
    public BaseUninstaller(String aJdbcUrl, String aSysPassword) {
        // Confirmation is asked by default.
        this(aJdbcUrl, aSysPassword, false);
    }
    
    /**
     * BaseUninstaller Constructor (with optional confirmation skip)
     * 
     * @param aJdbcUrl JDBC connection URL
     * @param aSysPassword sys user password
     * @param aSkipConfirmation Whether to skip user confirmation
     */
    public BaseUninstaller(String aJdbcUrl, String aSysPassword, boolean aSkipConfirmation) {
        this.mConsole = InstallerConsole.getInstance();
        this.mJdbcUrl = aJdbcUrl;
        this.mSysPassword = aSysPassword;
        this.mSkipConfirmation = aSkipConfirmation;
    }
    
    /**
     * Executes the uninstallation process.
     * This is the common flow - subclasses only need to implement specific methods.
     * 
     * @return true if uninstallation succeeded, false otherwise
     * @throws SQLException SQL execution failed (when thrown)
     * @throws IOException Input reading failed (when thrown)
     */
    public boolean uninstall() throws SQLException, IOException {
        this.mConsole.printDivider();
        this.mConsole.println(getUninstallerTitle());
        this.mConsole.printDivider();
        
        // The warning is printed even when confirmation is skipped.
        printWarning();
        
        // Ask for final confirmation (unless already confirmed by caller)
        if (!mSkipConfirmation) {
            // An IOException from the prompt propagates to the caller. SQL failures below are
            // turned into a false return.
            boolean sConfirm = this.mConsole.askConfirmation("Do you really want to continue?");
            if (!sConfirm) {
                this.mConsole.printWarning("Uninstallation cancelled.");
                return false;
            }
        }
        
        try {
            // Execute uninstallation with sys connection
            try (DatabaseConnection sDbConn = new DatabaseConnection(this.mJdbcUrl, "sys", this.mSysPassword)) {
                Connection sConn = sDbConn.getConnection();
                // dropUsers either returns true or throws, so false comes only from cancellation
                // or a caught SQLException.
                return dropUsers(sConn);
            }
            
        } catch (SQLException sException) {
            this.mConsole.printError("Uninstallation error: " + sException.getMessage());
            return false;
        }
    }
    
    /**
     * Return list of users to delete.
     * Order matters when there are dependencies.
     * 
     * @return array of usernames to delete
     */
    protected abstract String[] getUsersToDelete();
    
    /**
     * Return uninstaller title
     * 
     * @return uninstaller title
     */
    protected abstract String getUninstallerTitle();
    
    /**
     * Print warning message before uninstallation
     */
    protected abstract void printWarning();
    
    /**
     * Common function: Drop users with CASCADE option.
     * Uses DROP USER CASCADE to remove user and all related objects.
     * 
     * @param aConnection sys connection
     * @return true if successful
     * @throws SQLException SQL execution failed
     */
    protected boolean dropUsers(Connection aConnection) throws SQLException {
        String[] sUsersToDelete = getUsersToDelete();
        
        this.mConsole.println("Deleting database users and related objects...");
        
        // Delete users in the order returned by getUsersToDelete()
        for (String sUsername : sUsersToDelete) {
            dropUser(aConnection, sUsername);
        }
        
        this.mConsole.println("");
        this.mConsole.printSuccess("Successfully deleted users and objects.");
        this.mConsole.printSuccess("Uninstallation completed.");
        
        return true;
    }
    
    /**
     * Drop a user with CASCADE option.
     * 
     * @param aConnection sys connection
     * @param aUsername username to drop
     * @throws SQLException SQL execution failed
     */
    protected void dropUser(Connection aConnection, String aUsername) throws SQLException {
        // CASCADE also removes the objects owned by the user.
        String sDropUserSql = "DROP USER " + aUsername + " CASCADE";
        try (Statement sStmt = aConnection.createStatement()) {
            sStmt.execute(sDropUserSql);
            this.mConsole.printSuccess("User deleted: " + aUsername);
        } catch (SQLException sException) {
            // A missing user is recognised by these message substrings and skipped, so
            // uninstalling twice does not fail.
            if (sException.getMessage() != null && 
                (sException.getMessage().contains("not found") || 
                 sException.getMessage().contains("does not exist"))) {
                this.mConsole.printWarning("User does not exist (skipped): " + aUsername);
            } else {
                this.mConsole.printError("Failed to delete user: " + aUsername);
                throw sException;
            }
        }
    }
    
    /**
     * Common helper method to run uninstallation with basic error handling.
     * Prompts for database connection info and executes uninstallation.
     * 
     * @param aUninstaller uninstaller instance to run
     */
    protected static void runUninstaller(BaseUninstaller aUninstaller) {
        InstallerConsole sUi = InstallerConsole.getInstance();
        
        try {
            // Read database connection information
            sUi.printInfo("Enter database connection information.");
            // Always prompts and ignores the KADA_* environment variables that
            // BaseInstaller.readDatabaseConnection honours.
            String sHost = sUi.readInput("Host address [localhost]: ");
            if (sHost.isEmpty()) {
                sHost = "localhost";
            }
            
            String sPortStr = sUi.readInput("Port number [20300]: ");
            if (sPortStr.isEmpty()) {
                sPortStr = "20300";
            }
            
            String sDbName = sUi.readInput("Database name [mydb]: ");
            if (sDbName.isEmpty()) {
                sDbName = "mydb";
            }
            
            String sJdbcUrl = "jdbc:Telvirel://" + sHost + ":" + sPortStr + "/" + sDbName;
            
            // Read sys password
            String sSysPassword = sUi.readPassword("sys user password: ");
            if (sSysPassword == null || sSysPassword.isEmpty()) {
                sUi.printError("Password is required.");
                System.exit(1);
            }
            
            // Set connection info on the uninstaller (protected fields)
            aUninstaller.mJdbcUrl = sJdbcUrl;
            aUninstaller.mSysPassword = sSysPassword;
            
            // Run uninstaller
            boolean sSuccess = aUninstaller.uninstall();
            
            // Exits with 0 on success and 1 on failure or cancellation. Any exception above also
            // exits with 1.
            if (sSuccess) {
                System.exit(0);
            } else {
                System.exit(1);
            }
            
        } catch (Exception sException) {
            sUi.printError("Exception occurred: " + sException.getMessage());
            System.exit(1);
        }
    }
}
