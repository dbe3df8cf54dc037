/*
 * Tests how SQL and other exceptions map onto the library's runtime exception categories.
 * translateSqlException classifies by SQLState before it looks at the message. The assertCategory
 * helper checks both the resulting class and that the original exception is kept as its cause.
 * translateException returns translated exceptions unchanged, routes SQLExceptions through the SQL
 * path and maps the other types to fixed categories, with the operation name leading the message.
 */
package com.telvirel.document.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ExceptionTranslatorTest {

    /**
     * Builds an SQLException from the message and state and translates it under operation "op". On
     * a wrong class or cause it fails and names the state and message.
     */
    private static void assertCategory(Class<?> aExpected, String aState, String aMessage) {
        SQLException sCause = new SQLException(aMessage, aState);
        TelvirelRuntimeException sResult = ExceptionTranslator.translateSqlException(sCause, "op");
        assertEquals(aExpected, sResult.getClass(), aState + " / " + aMessage);
        assertSame(sCause, sResult.getCause());
    }

    /** SQLState picks the category first (08, 25, query, schema); the message decides data errors only after that. */
    @Test
    void translateSqlExceptionCategories() {
        // The message "overflow" is ignored because the 08 state has already chosen the connection
        // category, so state wins over message.
        assertCategory(TelvirelConnectionException.class, "08001", "overflow");
        assertCategory(TelvirelConnectionException.class, "08S01", null);
        // The message "value too large" would mean a data error, but the 25 state chooses the
        // transaction category first.
        assertCategory(TelvirelTransactionException.class, "25000", "value too large");
        for (String sState : new String[] {"42000", "2A000", "37000"}) {
            assertCategory(TelvirelQueryException.class, sState, "bad");
        }
        for (String sState : new String[] {"42S02", "42S22", "42S21", "42S01", "21000"}) {
            assertCategory(TelvirelSchemaException.class, sState, "overflow");
        }
        // 42S12 matches none of the listed states, so the message decides; the wording matches
        // regardless of case, as OVERFLOW with a null state shows next.
        assertCategory(TelvirelDataException.class, "42S12", "Numeric Value Out Of Range");
        assertCategory(TelvirelDataException.class, null, "OVERFLOW");
        assertCategory(TelvirelDataException.class, "22000", "value too large for column");
        assertCategory(TelvirelDataException.class, "22000", "Data exception: x");
        // With no matching state and no data wording, even when state and message are both null,
        // the result is the generic collection exception.
        assertCategory(TelvirelCollectionException.class, "42S12", "other");
        assertCategory(TelvirelCollectionException.class, null, null);
        // The message joins operation name and cause message as "operation: message".
        assertTrue(ExceptionTranslator.translateSqlException(new SQLException("near FROM", "42000"), "find")
                .getMessage().contains("find: near FROM"));
    }

    /** Translated exceptions pass through; SQL, encoding, argument and other exceptions map to their categories. */
    @Test
    void translateExceptionByType() {
        TelvirelRuntimeException sTranslated = new TelvirelSchemaException("s");
        assertSame(sTranslated, ExceptionTranslator.translateException(sTranslated, "op"));
        assertEquals(TelvirelTransactionException.class,
                ExceptionTranslator.translateException(new SQLException("x", "25001"), "op").getClass());
        // An encoding failure is classed as a connection problem.
        assertEquals(TelvirelConnectionException.class,
                ExceptionTranslator.translateException(new UnsupportedEncodingException("x"), "op").getClass());
        TelvirelRuntimeException sArgument =
                ExceptionTranslator.translateException(new IllegalArgumentException("bad key"), "insert");
        assertEquals(TelvirelCollectionException.class, sArgument.getClass());
        assertTrue(sArgument.getMessage().contains("insert: bad key"));
        // An exception type with no category of its own still becomes a collection exception and
        // keeps the original as its cause.
        IOException sOther = new IOException("x");
        TelvirelRuntimeException sResult = ExceptionTranslator.translateException(sOther, "op");
        assertEquals(TelvirelCollectionException.class, sResult.getClass());
        assertSame(sOther, sResult.getCause());
    }
}
