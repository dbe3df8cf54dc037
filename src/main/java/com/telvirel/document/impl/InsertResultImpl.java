/*
 * Immutable record holding an insert's key value, key class and affected-document count, exposed
 * through the InsertResult getters.
 */
package com.telvirel.document.impl;

import com.telvirel.document.api.InsertResult;

public record InsertResultImpl(Object keyValue, Class<?> keyType, long affectedDocCount) implements InsertResult 
{
    /**
     * Each getter returns its record component unchanged, so interface and record accessors always
     * agree.
     */
    @Override public Object  getKeyValue()         { return keyValue(); }
    @Override public Class<?> getKeyType()         { return keyType();   }
    @Override public long    getAffectedDocCount() { return affectedDocCount(); }
}
