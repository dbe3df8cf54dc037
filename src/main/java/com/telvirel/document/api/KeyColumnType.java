package com.telvirel.document.api;

import com.telvirel.document.exception.ErrorMessages;
import com.telvirel.document.exception.TelvirelSchemaException;
import com.telvirel.document.logging.TelvirelLog;

import java.util.logging.Logger;

/**
 * SQL type of the key column of a collection.
 */
public enum KeyColumnType {
    VARCHAR(String.class),
    CHAR(String.class),
    INTEGER(Integer.class),
    SMALLINT(Short.class),
    BIGINT(Long.class);

    /** Length of a generated UUID key (a UUID without its hyphens) */
    private static final int UUID_KEY_LENGTH = 32;

    private final Class<?> mJavaType;

    KeyColumnType(Class<?> aJavaType) {
        mJavaType = aJavaType;
    }

    /**
     * Returns the Java type that key values of this column type have.
     *
     * @return Java type of the key
     */
    public Class<?> getJavaType() {
        return mJavaType;
    }

    /**
     * Parses a key column type name, ignoring case.
     *
     * @param aValue type name
     * @return the matching type
     * @throws IllegalArgumentException if the name is null or unknown
     */
    public static KeyColumnType fromString(String aValue) {
        if (aValue == null) {
            throw new IllegalArgumentException(ErrorMessages.INVALID_KEY_COLUMN_TYPE);
        }
        for (KeyColumnType sType : values()) {
            if (sType.name().equalsIgnoreCase(aValue.trim())) {
                return sType;
            }
        }
        throw new IllegalArgumentException(String.format(ErrorMessages.INVALID_KEY_TYPE, aValue));
    }

    /**
     * Checks the key size: VARCHAR and CHAR need a positive size; the numeric types take none.
     *
     * @param aSize key size, may be null
     * @param aLogger logger that notes an ignored size when tracing is on
     * @throws TelvirelSchemaException if the size is missing or not positive
     */
    public void validateSize(Integer aSize, Logger aLogger) {
        if (mJavaType == String.class) {
            if (aSize == null) {
                throw new TelvirelSchemaException(
                    this == VARCHAR ? ErrorMessages.SIZE_REQUIRED_FOR_VARCHAR : ErrorMessages.SIZE_REQUIRED_FOR_CHAR);
            }
            if (aSize <= 0) {
                throw new TelvirelSchemaException(String.format(ErrorMessages.POSITIVE_SIZE_REQUIRED, aSize));
            }
        } else if (aSize != null && TelvirelLog.isLoggingEnabled()) {
            aLogger.fine(() -> "Key size " + aSize + " is ignored for key type " + name());
        }
    }

    /**
     * Checks that this column type can hold a generated 32-character UUID key.
     *
     * @param aSize key size, may be null
     * @throws TelvirelSchemaException if the type is numeric or the size is below 32
     */
    public void validateForUuidKey(Integer aSize) {
        switch (this) {
            case INTEGER -> throw new TelvirelSchemaException(ErrorMessages.INT_CANNOT_USE_UUID);
            case SMALLINT -> throw new TelvirelSchemaException(ErrorMessages.SMALLINT_CANNOT_USE_UUID);
            case BIGINT -> throw new TelvirelSchemaException(ErrorMessages.BIGINT_CANNOT_USE_UUID);
            default -> {
                if (aSize == null || aSize < UUID_KEY_LENGTH) {
                    throw new TelvirelSchemaException(String.format(
                        this == VARCHAR ? ErrorMessages.UUID_REQUIRES_VARCHAR32 : ErrorMessages.UUID_REQUIRES_CHAR32, aSize));
                }
            }
        }
    }

    /**
     * Builds the column type for CREATE TABLE, for example "VARCHAR(40)" or "BIGINT".
     *
     * @param aSize key size, used by VARCHAR and CHAR
     * @return column type string
     */
    public String buildTypeString(Integer aSize) {
        return (mJavaType == String.class) ? name() + "(" + aSize + ")" : name();
    }
}
