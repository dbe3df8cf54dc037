package com.telvirel.document.api;

import java.sql.Timestamp;

import org.bson.Document;

/**
 * A JSON document of a collection. Besides its fields it carries its key, which is kept in the
 * key column rather than in the JSON text unless the client puts it there, and the audit values
 * of the row it was read from.
 */
public class TelvirelDocument extends Document {
    private static final long serialVersionUID = 1L;

    private String mKeyFieldName;
    private Class<?> mKeyType;
    private Object mKeyValue;
    private Timestamp mCreated;
    private String mCreatedBy;
    private Timestamp mLastModified;
    private String mLastModifiedBy;

    /**
     * Creates a document from JSON text.
     *
     * @param aJson JSON text of a document
     * @param aKeyFieldName name of the collection's key column
     * @param aKeyType Java type of the collection's key
     * @return the document
     */
    public static TelvirelDocument createFromJson(String aJson, String aKeyFieldName, Class<?> aKeyType) {
        TelvirelDocument sDoc = new TelvirelDocument();
        sDoc.putAll(Document.parse(aJson));
        sDoc.setKeyFieldName(aKeyFieldName);
        sDoc.setKeyType(aKeyType);
        return sDoc;
    }

    /**
     * @param aKeyFieldName name of the field that holds the key in CLIENT mode
     */
    public void setKeyFieldName(String aKeyFieldName) {
        mKeyFieldName = aKeyFieldName;
    }

    /**
     * @param aKeyType Java type of the key
     */
    public void setKeyType(Class<?> aKeyType) {
        mKeyType = aKeyType;
    }

    /**
     * @param aKeyValue key of the document
     */
    public void setKeyValue(Object aKeyValue) {
        mKeyValue = aKeyValue;
    }

    /**
     * Returns the key that was set, or else the value of the field named after the key column.
     *
     * @return key of the document, or null if it has none
     */
    public Object getKeyValue() {
        if (mKeyValue == null && mKeyFieldName != null) {
            return get(mKeyFieldName);
        }
        return mKeyValue;
    }

    /**
     * @param aCreated time the row was created
     */
    public void setCreated(Timestamp aCreated) {
        mCreated = aCreated;
    }

    /**
     * @return time the row was created
     */
    public Timestamp getCreated() {
        return mCreated;
    }

    /**
     * @param aCreatedBy user who created the row
     */
    public void setCreatedBy(String aCreatedBy) {
        mCreatedBy = aCreatedBy;
    }

    /**
     * @return user who created the row
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    /**
     * @param aLastModified time the row was last modified
     */
    public void setLastModified(Timestamp aLastModified) {
        mLastModified = aLastModified;
    }

    /**
     * @return time the row was last modified
     */
    public Timestamp getLastModified() {
        return mLastModified;
    }

    /**
     * @param aLastModifiedBy user who last modified the row
     */
    public void setLastModifiedBy(String aLastModifiedBy) {
        mLastModifiedBy = aLastModifiedBy;
    }

    /**
     * @return user who last modified the row
     */
    public String getLastModifiedBy() {
        return mLastModifiedBy;
    }
}
