/*
 * Unit tests, with no database, for the parsing, size checks and type strings of KeyColumnType and
 * for the parsing of JsonColumnType and KeyGenerationType. Each test calls the enum methods
 * directly. It checks either the returned value or that a given exception type is thrown, and
 * calls meant to pass are made bare, so any exception fails the test.
 */
package com.telvirel.document.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvirel.document.exception.TelvirelSchemaException;

import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class KeyColumnTypeTest {

    /**
     * Passed to validateSize, which writes to it only for numeric types given a size while logging
     * is on; no test checks its output.
     */
    private static final Logger LOGGER = Logger.getLogger(KeyColumnTypeTest.class.getName());

    /** Type names parse ignoring case and surrounding blanks; unknown names and null are refused. */
    @Test
    void fromStringParsesNamesOfAllTypeEnums() {
        // fromString trims before equalsIgnoreCase, so " varchar " matches VARCHAR only because of
        // the trim.
        assertEquals(KeyColumnType.VARCHAR, KeyColumnType.fromString(" varchar "));
        assertEquals(KeyColumnType.BIGINT, KeyColumnType.fromString("BigInt"));
        assertEquals(JsonColumnType.JSON, JsonColumnType.fromString("json"));
        assertEquals(JsonColumnType.VARCHAR, JsonColumnType.fromString(" Varchar"));
        assertEquals(KeyGenerationType.CLIENT, KeyGenerationType.fromString("client "));
        assertEquals(KeyGenerationType.UUID, KeyGenerationType.fromString("uuid"));
        // No constant is named TEXT, CLOB or AUTO, so the loop falls through to the
        // IllegalArgumentException; null is refused by the earlier check before trim is reached.
        assertThrows(IllegalArgumentException.class, () -> KeyColumnType.fromString("TEXT"));
        assertThrows(IllegalArgumentException.class, () -> KeyColumnType.fromString(null));
        assertThrows(IllegalArgumentException.class, () -> JsonColumnType.fromString("CLOB"));
        assertThrows(IllegalArgumentException.class, () -> JsonColumnType.fromString(null));
        assertThrows(IllegalArgumentException.class, () -> KeyGenerationType.fromString("AUTO"));
        assertThrows(IllegalArgumentException.class, () -> KeyGenerationType.fromString(null));
    }

    /** VARCHAR and CHAR need a positive size; numeric key types ignore any size. */
    @Test
    void validateSizeNeedsPositiveSizeForCharacterTypes() {
        // A null size fails the missing-size check, while 0 and -1 fail the positive-size check;
        // both throw TelvirelSchemaException.
        assertThrows(TelvirelSchemaException.class, () -> KeyColumnType.VARCHAR.validateSize(null, LOGGER));
        assertThrows(TelvirelSchemaException.class, () -> KeyColumnType.CHAR.validateSize(null, LOGGER));
        assertThrows(TelvirelSchemaException.class, () -> KeyColumnType.VARCHAR.validateSize(0, LOGGER));
        assertThrows(TelvirelSchemaException.class, () -> KeyColumnType.CHAR.validateSize(-1, LOGGER));
        // 1 is the smallest size the character types accept.
        KeyColumnType.VARCHAR.validateSize(1, LOGGER);
        KeyColumnType.CHAR.validateSize(1, LOGGER);
        // Numeric types never throw from validateSize, whether the size is null or 10.
        for (KeyColumnType sType : List.of(KeyColumnType.INTEGER, KeyColumnType.SMALLINT, KeyColumnType.BIGINT)) {
            sType.validateSize(null, LOGGER);
            sType.validateSize(10, LOGGER);
        }
    }

    /** Generated UUID keys need VARCHAR or CHAR of at least 32; numeric types are refused whatever the size. */
    @Test
    void validateForUuidKeyNeedsCharacterColumnOf32() {
        for (KeyColumnType sType : List.of(KeyColumnType.INTEGER, KeyColumnType.SMALLINT, KeyColumnType.BIGINT)) {
            // Numeric types throw from their own switch case before any size is looked at, so even
            // 64, above 32, is refused; the third argument names the type in a failure message.
            assertThrows(TelvirelSchemaException.class, () -> sType.validateForUuidKey(64), sType.name());
        }
        for (KeyColumnType sType : List.of(KeyColumnType.VARCHAR, KeyColumnType.CHAR)) {
            // 31 is one below UUID_KEY_LENGTH and null fails the null test, while exactly 32
            // passes because the comparison is strictly less than.
            assertThrows(TelvirelSchemaException.class, () -> sType.validateForUuidKey(31), sType.name());
            assertThrows(TelvirelSchemaException.class, () -> sType.validateForUuidKey(null), sType.name());
            sType.validateForUuidKey(32);
        }
    }

    /** Only character types carry a size; Java key types match what the metadata repository reads back. */
    @Test
    void typeStringAndJavaTypeMatchMetadata() {
        // Character types append the size in parentheses; numeric types return the bare name, so
        // INTEGER drops the 10 and null is never formatted for SMALLINT or BIGINT.
        assertEquals("VARCHAR(40)", KeyColumnType.VARCHAR.buildTypeString(40));
        assertEquals("CHAR(32)", KeyColumnType.CHAR.buildTypeString(32));
        assertEquals("INTEGER", KeyColumnType.INTEGER.buildTypeString(10));
        assertEquals("SMALLINT", KeyColumnType.SMALLINT.buildTypeString(null));
        assertEquals("BIGINT", KeyColumnType.BIGINT.buildTypeString(null));
        // The Java types listed in declaration order: String for both character types, then
        // Integer, Short and Long.
        assertEquals(List.of(String.class, String.class, Integer.class, Short.class, Long.class),
                List.of(KeyColumnType.VARCHAR.getJavaType(), KeyColumnType.CHAR.getJavaType(),
                        KeyColumnType.INTEGER.getJavaType(), KeyColumnType.SMALLINT.getJavaType(),
                        KeyColumnType.BIGINT.getJavaType()));
    }
}
