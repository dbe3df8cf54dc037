package com.telvirel.document.util;

import com.telvirel.document.exception.TelvirelSchemaException;
import com.telvirel.document.exception.ErrorMessages;

/**
 * Helper class for Telvirel identifier rules.
 *
 */
public final class TelvirelIdentifierHelper {

    /**
     * Throwing here also blocks instances created through reflection, not just ordinary calls.
     */
    private TelvirelIdentifierHelper() {
        // Utility class - prevent instantiation
        throw new AssertionError(ErrorMessages.UTILITY_CLASS_INSTANTIATION);
    }

    /**
     * Normalize user name according to Telvirel identifier rules.
     * Telvirel converts unquoted identifiers to UPPERCASE during table creation.
     * Quoted identifiers (starting and ending with ") preserve their case as-is.
     * This method should be used when reading/comparing user names from database.
     *
     * @param aUserName User name to normalize (can be null)
     * @return Normalized user name (uppercase for unquoted, as-is for quoted)
     */
    public static String normalizeUserName(String aUserName) {
        // A null name comes back as null, so callers comparing the result must handle null
        // themselves.
        if (aUserName == null) {
            return null;
        }
        // If identifier starts and ends with ", preserve quotation marks and case as-is
        if (aUserName.startsWith("\"") && aUserName.endsWith("\"")) {
            // A quoted name is returned with its quotes and case intact, so it only equals another
            // quoted form.
            return aUserName;
        }
        // Unquoted identifiers are converted to uppercase by Telvirel.
        return aUserName.toUpperCase();
    }

    /**
     * Validate Telvirel identifier (table, column, schema) and reject SQL injection patterns.
     * Allowed characters: A-Z a-z 0-9 _
     * Must start with a letter and be 1-128 characters long.
     *
     * @param aIdentifier Identifier to validate
     * @throws TelvirelSchemaException If the identifier is blank, malformed, starts with digit,
     *                                   or contains dangerous patterns
     */
    public static void validateIdentifier(String aIdentifier) {

        // Ensure safe characters only
        if (!aIdentifier.matches("^[A-Za-z][A-Za-z0-9_]{0,127}$")) {
            // matches() needs the whole string to fit: one letter plus up to 127 more, so 1 to 128
            // characters.
            throw new TelvirelSchemaException(String.format(ErrorMessages.INVALID_IDENTIFIER, aIdentifier, ""));
        }
    }

    /**
     * Validate a client id and reject SQL injection patterns.
     * Allowed characters: A-Z a-z 0-9
     * Must start with a letter and be 1-100 characters long.
     *
     * @param aClientId clientId to validate
     * @throws IllegalArgumentException If the client id is null, blank, malformed, starts with digit,
     *                                   or contains dangerous patterns
     */
    public static void validateClientId(String aClientId) {
        // Null is checked first so it gives IllegalArgumentException too; underscores are not
        // allowed here, and the length is 1 + 99 = 100.
        if (aClientId == null || !aClientId.matches("^[A-Za-z][A-Za-z0-9]{0,99}$")) {
            throw new IllegalArgumentException(
                    String.format(ErrorMessages.INVALID_CLIENT_ID_FORMAT, aClientId));
        }
    }
}
