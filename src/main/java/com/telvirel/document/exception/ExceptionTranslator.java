package com.telvirel.document.exception;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * Utility class for translating low-level JDBC/SQL exceptions into domain-specific exceptions.
 * 
 * <p>This translator categorizes SQLException based on SQLState codes and error message patterns,
 * converting them into appropriate TelvirelRuntimeException subclasses.
 */
public class ExceptionTranslator {

    /**
     * Translates a SQLException into an appropriate domain exception.
     * 
     * @param aSqlEx The SQLException to translate
     * @param aOperation A description of the operation being performed (for context)
     * @return An TelvirelRuntimeException subclass appropriate for the SQL error
     */
    public static TelvirelRuntimeException translateSqlException(SQLException aSqlEx, String aOperation) {
        // The SQLState can be null, so every category check tests for null first. A null state can
        // then only match the message-based data check or the default.
        String sErrorCode = aSqlEx.getSQLState();
        
        // Connection errors (08xxx)
        if (isConnectionError(sErrorCode)) {
            // Checks run in this order and the first match wins. A message that mentions
            // "overflow" under an 08xxx state still becomes a connection error.
            return new TelvirelConnectionException(
                String.format("Connection error during %s", aOperation), aSqlEx);
        }

        // Transaction errors (25xxx)
        if (isTransactionError(sErrorCode)) {
            return new TelvirelTransactionException(
                String.format("Transaction error during %s", aOperation), aSqlEx);
        }
        
        // Query errors (42000, 37xxx, 2Axxx)
        if (isQueryError(sErrorCode)) {
            // Only query and data errors put the driver message into the text. The other
            // categories keep it reachable only through the cause.
            return new TelvirelQueryException(
                String.format("Query syntax error during %s: %s", aOperation, aSqlEx.getMessage()), aSqlEx);
        }
        
        // Schema errors (42Sxx, 21xxx)
        if (isSchemaError(sErrorCode)) {
            return new TelvirelSchemaException(
                String.format("Schema error during %s", aOperation), aSqlEx);
        }
        
        // Data errors (based on message content)
        if (isDataError(aSqlEx)) {
            // This runs after all SQLState checks, so the message is consulted only when the state
            // matched no category.
            return new TelvirelDataException(
                String.format("Data error during %s: %s", aOperation, aSqlEx.getMessage()), aSqlEx);
        }
        
        // Default: general collection exception
        return new TelvirelCollectionException(
            String.format("Collection operation failed: %s", aOperation), aSqlEx);
    }

    /**
     * Translates any exception into an appropriate TelvirelRuntimeException.
     * 
     * @param aEx The exception to translate
     * @param aOperation A description of the operation being performed
     * @return An TelvirelRuntimeException subclass appropriate for the error
     */
    public static TelvirelRuntimeException translateException(Exception aEx, String aOperation) {
        // Already-translated exceptions are returned as is, so translating an exception twice does
        // not wrap it again.
        if (aEx instanceof TelvirelRuntimeException) {
            return (TelvirelRuntimeException) aEx;
        }
        
        if (aEx instanceof SQLException) {
            return translateSqlException((SQLException) aEx, aOperation);
        }
        
        // An unsupported encoding is reported as a connection exception, not a collection
        // exception.
        if (aEx instanceof UnsupportedEncodingException) {
            return new TelvirelConnectionException(
                String.format("Unsupported character encoding during %s", aOperation), aEx);
        }
        
        // IllegalArgumentException maps to a collection exception describing the invalid argument
        if (aEx instanceof IllegalArgumentException) {
            return new TelvirelCollectionException(
                String.format("Invalid argument during %s: %s", aOperation, aEx.getMessage()), aEx);
        }
        
        // Default: general collection exception
        return new TelvirelCollectionException(
            String.format("An unexpected error occurred during %s", aOperation), aEx);
    }

    /**
     * Checks if the error code indicates a connection-related error.
     */
    private static boolean isConnectionError(String aErrorCode) {
        // Prefix match: "08001" and "08S01" both count as connection errors.
        return aErrorCode != null && aErrorCode.startsWith("08");
    }

    /**
     * Checks if the error code indicates a transaction-related error.
     */
    private static boolean isTransactionError(String aErrorCode) {
        return aErrorCode != null && aErrorCode.startsWith("25");
    }

    /**
     * Checks if the error code indicates a query syntax error.
     */
    private static boolean isQueryError(String aErrorCode) {
        // "42000" is matched exactly. Other 42xxx states, such as "42S02", fall through to
        // isSchemaError.
        return aErrorCode != null && (
            aErrorCode.equals("42000") || // Syntax error or access violation
            aErrorCode.startsWith("2A") || // Direct SQL statement execution errors
            aErrorCode.startsWith("37")    // Syntax error in direct execution
        );
    }

    /**
     * Checks if the error code indicates a schema-related error.
     */
    private static boolean isSchemaError(String aErrorCode) {
        // Of the 42Sxx states, only these four are schema errors. A state like "42S12" matches no
        // category and reaches the message check.
        return aErrorCode != null && (
            aErrorCode.equals("42S02") || // Table or view not found
            aErrorCode.equals("42S22") || // Column not found
            aErrorCode.equals("42S21") || // Duplicate column name
            aErrorCode.equals("42S01") || // Table or view already exists
            aErrorCode.startsWith("21")    // Cardinality violation
        );
    }
    
    /**
     * Checks if the error is a data-related error (overflow, range, etc.).
     */
    private static boolean isDataError(SQLException aSqlEx) {
        String sMessage = aSqlEx.getMessage();
        if (sMessage == null) {
            return false;
        }
        
        // Matching ignores case, so "Numeric Value Out Of Range" and "OVERFLOW" both match.
        String sLowerMessage = sMessage.toLowerCase();
        return sLowerMessage.contains("overflow") ||
               sLowerMessage.contains("value too large") ||
               sLowerMessage.contains("data exception") ||
               sLowerMessage.contains("numeric value out of range");
    }
}
