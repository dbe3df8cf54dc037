package com.telvirel.document.util;

import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.api.JsonColumnType;
import com.telvirel.document.api.KeyColumnType;
import com.telvirel.document.api.KeyGenerationType;

import java.util.Map;

/**
 * Builder for collection options document.
 * Provides a fluent API to build collection creation options.
 *
 */
public class CollectionOptionsBuilder {

    /**
     * Defaults to false and is written only when true, so build() never emits "shared": false.
     */
    private boolean mShared = false;
    private JsonColumnType mJsonColumnType;
    private String mTableName;
    private KeyColumnBuilder mKeyColumnBuilder;

    /**
     * Set whether the collection is shared.
     *
     * @param aShared true for shared collection
     * @return this builder
     */
    public CollectionOptionsBuilder shared(boolean aShared) {
        mShared = aShared;
        return this;
    }

    /**
     * Set the JSON column type.
     *
     * @param aJsonColumnType column type
     * @return this builder
     */
    public CollectionOptionsBuilder jsonColumnType(JsonColumnType aJsonColumnType) {
        mJsonColumnType = aJsonColumnType;
        return this;
    }

    /**
     * Set the underlying table name.
     *
     * @param aTableName table name
     * @return this builder
     */
    public CollectionOptionsBuilder tableName(String aTableName) {
        mTableName = aTableName;
        return this;
    }

    /**
     * Configure key column information through nested builder.
     *
     * @return KeyColumnBuilder for configuring key column details
     */
    public KeyColumnBuilder keyColumn() {
        // Each call replaces the earlier key builder, so key settings made before a second
        // keyColumn() call are lost.
        mKeyColumnBuilder = new KeyColumnBuilder(this);
        return mKeyColumnBuilder;
    }

    /**
     * Build the collection options document.
     *
     * @return TelvirelDocument containing collection options
     */
    public TelvirelDocument build() {
        // A new document is made on every call, and options that were never set are left out
        // rather than written as null.
        TelvirelDocument sOptionsDocument = new TelvirelDocument();

        if (mShared) {
            sOptionsDocument.put("shared", true);
        }

        if (mTableName != null) {
            sOptionsDocument.put("tableName", mTableName);
        }

        if (mJsonColumnType != null) {
            // Enum values are stored by name(), so renaming a constant changes the stored option
            // value.
            sOptionsDocument.put("jsonColumnType", mJsonColumnType.name());
        }

        // Calling keyColumn() without any setter adds no keyColumnInfo entry at all.
        if (mKeyColumnBuilder != null && mKeyColumnBuilder.hasSettings()) {
            sOptionsDocument.put("keyColumnInfo", mKeyColumnBuilder.buildKeyColumnInfo());
        }

        return sOptionsDocument;
    }

    /**
     * Builder for key column information.
     */
    public static class KeyColumnBuilder {

        private final CollectionOptionsBuilder mParent;
        private String mName;
        private KeyColumnType mType;
        /**
         * Boxed so that "not set" differs from 0; size(0) is still written as 0.
         */
        private Integer mSize;
        private KeyGenerationType mGenerationType;

        /**
         * Reachable only through keyColumn(), which ties each instance to the parent that will
         * read it.
         */
        private KeyColumnBuilder(CollectionOptionsBuilder aParent) {
            mParent = aParent;
        }

        /**
         * Set the key column name.
         *
         * @param aName column name
         * @return this builder
         */
        public KeyColumnBuilder name(String aName) {
            mName = aName;
            return this;
        }

        /**
         * Set the key column data type.
         *
         * @param aType column type
         * @return this builder
         */
        public KeyColumnBuilder type(KeyColumnType aType) {
            mType = aType;
            return this;
        }

        /**
         * Set the key column size.
         *
         * @param aSize column size
         * @return this builder
         */
        public KeyColumnBuilder size(int aSize) {
            mSize = aSize;
            return this;
        }

        /**
         * Set the key generation type.
         *
         * @param aGenerationType generation type
         * @return this builder
         */
        public KeyColumnBuilder generationType(KeyGenerationType aGenerationType) {
            mGenerationType = aGenerationType;
            return this;
        }

        /**
         * Complete key column configuration and return to parent builder.
         *
         * @return parent CollectionOptionsBuilder
         */
        public CollectionOptionsBuilder endKeyColumn() {
            // The parent keeps a reference to this builder, so setters called after this still
            // affect the next build().
            return mParent;
        }

        /**
         * Check if any key column settings have been configured.
         *
         * @return true if at least one setting has been configured
         */
        boolean hasSettings() {
            return mName != null || mType != null || mSize != null || mGenerationType != null;
        }

        /**
         * Build the key column info document.
         *
         * @return TelvirelDocument containing key column information
         */
        Map<String, Object> buildKeyColumnInfo() {
            // Only keys that were set appear, e.g. name and size only gives {"name": ..., "size":
            // ...}.
            TelvirelDocument sKeyColumnInfo = new TelvirelDocument();

            if (mName != null) {
                sKeyColumnInfo.put("name", mName);
            }

            if (mType != null) {
                sKeyColumnInfo.put("type", mType.name());
            }

            if (mSize != null) {
                sKeyColumnInfo.put("size", mSize);
            }

            if (mGenerationType != null) {
                sKeyColumnInfo.put("generationType", mGenerationType.name());
            }

            return sKeyColumnInfo;
        }
    }
}
