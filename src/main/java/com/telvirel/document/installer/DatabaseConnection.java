package com.telvirel.document.installer;

import com.telvirel.document.exception.ErrorMessages;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Helper class to handle database connections with automatic resource management.
 * Implements AutoCloseable to ensure proper cleanup.
 */
public class DatabaseConnection implements AutoCloseable 
{

    private final Connection mConnection;
    private final InstallerConsole mConsole;
    
    /**
     * Opens a JDBC connection to the database.
     * Automatically loads the JDBC driver.
     *
     * @param aJdbcUrl JDBC connection URL
     * @param aUsername username
     * @param aPassword password
     * @throws SQLException if connection fails
     */
    public DatabaseConnection(String aJdbcUrl, String aUsername, String aPassword) throws SQLException 
    {
        this.mConsole = InstallerConsole.getInstance();
        
        try {
            // Loads the driver class explicitly. A missing driver surfaces as SQLException, so
            // callers need only one catch.
            Class.forName("Telvirel.jdbc.driver.TelvirelDriver");
            this.mConsole.printInfo("JDBC driver loaded");
        } catch (ClassNotFoundException sException) {
            throw new SQLException(ErrorMessages.JDBC_DRIVER_NOT_FOUND, sException);
        }
        
        Properties sProps = new Properties();
        sProps.setProperty("user", aUsername);
        sProps.setProperty("password", aPassword);
        
        try {
            // The driver's exception is kept as the cause, while the message is replaced with
            // CONNECTION_FAILED.
            this.mConnection = DriverManager.getConnection(aJdbcUrl, sProps);
            this.mConsole.printSuccess("Database connection successful: " + aJdbcUrl + " (user: " + aUsername + ")");
        } catch (SQLException sException) {
            throw new SQLException(ErrorMessages.CONNECTION_FAILED, sException);
        }
    }
    
    /**
     * Returns the JDBC connection.
     *
     * @return JDBC connection
     */
    public Connection getConnection() 
    {
        return this.mConnection;
    }
    
    /**
     * Closes the JDBC connection.
     */
    @Override
    public void close() throws SQLException 
    {
        // The isClosed() check makes close() repeatable. The "closed" message is printed only when
        // a connection was actually open.
        if (this.mConnection != null && !this.mConnection.isClosed()) 
        {
            this.mConnection.close();
            this.mConsole.printInfo("Database connection closed");
        }
    }
}
