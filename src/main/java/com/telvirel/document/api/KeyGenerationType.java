package com.telvirel.document.api;

import com.telvirel.document.exception.ErrorMessages;

/**
 * How the key of an inserted document is obtained.
 */
public enum KeyGenerationType {
    /** The library generates a 32-character UUID key */
    UUID,
    /** The client supplies the key in the document */
    CLIENT;

    /**
     * Parses a key generation type name, ignoring case.
     *
     * @param aValue type name ("UUID" or "CLIENT")
     * @return the matching type
     * @throws IllegalArgumentException if the name is null or unknown
     */
    public static KeyGenerationType fromString(String aValue) {
        if (aValue == null) {
            throw new IllegalArgumentException(ErrorMessages.KEY_GENERATION_TYPE_NULL);
        }
        for (KeyGenerationType sType : values()) {
            if (sType.name().equalsIgnoreCase(aValue.trim())) {
                return sType;
            }
        }
        throw new IllegalArgumentException(String.format(ErrorMessages.INVALID_KEY_GENERATION_TYPE_STRING, aValue));
    }
}
