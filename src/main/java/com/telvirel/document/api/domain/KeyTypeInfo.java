package com.telvirel.document.api.domain;

/**
 * Information about a key type
 */
public record KeyTypeInfo(
    String type,
    Integer size
) {
}
