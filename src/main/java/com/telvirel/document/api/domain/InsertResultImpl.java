/*
 * Holds the key value, its Java class and the affected-document count from an insert, and returns
 * each unchanged through the InsertResult getters.
 */
package com.telvirel.document.api.domain;

import com.telvirel.document.api.InsertResult;

/**
 * Default implementation of InsertResult
 */
public record InsertResultImpl(
    Object keyValue,
    Class<?> keyType,
    long affectedDocCount
) implements InsertResult {
    @Override
    public Object getKeyValue() {
        return keyValue();
    }

    @Override
    public Class<?> getKeyType() {
        return keyType();
    }

    @Override
    public long getAffectedDocCount() {
        return affectedDocCount();
    }
}
