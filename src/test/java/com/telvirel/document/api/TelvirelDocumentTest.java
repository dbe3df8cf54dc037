/*
 * Checks the key a document reports after being built from JSON: the value of the field named by
 * the key column, replaced by setKeyValue, and null when the key column names no field or is null.
 */
package com.telvirel.document.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TelvirelDocumentTest {

    /** getKeyValue prefers a set key, then the field named after the key column, else null. */
    @Test
    void keyValueFallsBackToKeyField() {
        String sJson = "{\"id\": \"k1\", \"a\": 1}";
        TelvirelDocument sDoc = TelvirelDocument.createFromJson(sJson, "id", String.class);
        assertEquals("k1", sDoc.getKeyValue());
        assertEquals(1, sDoc.get("a"));
        sDoc.setKeyValue("k2");
        assertEquals("k2", sDoc.getKeyValue());
        assertNull(TelvirelDocument.createFromJson(sJson, "missing", String.class).getKeyValue());
        assertNull(TelvirelDocument.createFromJson(sJson, null, null).getKeyValue());
    }
}
