package com.telvirel.document.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvirel.document.util.JsonPathTranslator.SqlResult;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonPathTranslatorTest {

    /** A valid path is trimmed and wrapped in JSON_EXISTS; brackets and escaped quotes inside strings are not counted. */
    @Test
    void acceptedPathsBecomeJsonExists() {
        SqlResult sResult = JsonPathTranslator.convert("  $.a[*]?(@.b > 1 && @.c == \"x(]\\\"\")  ");
        assertEquals("JSON_EXISTS(DOCUMENT, '$.a[*]?(@.b > 1 && @.c == \"x(]\\\"\")')", sResult.sql());
        assertEquals(List.of(), sResult.parameters());
    }

    /** Paths that could break out of the SQL literal or are malformed are refused before any SQL is built. */
    @Test
    void refusedPaths() {
        List<String> sBadPaths = Arrays.asList(null, "   ", "a.b", ".$a", "$.a' OR '1'='1", "$.a;", "$.a -- x",
                "$.a/*x", "$.a*/", "$.a{}", "$[?(@.a])", "$[?(@.a", "$.a)", "$.a == \"x", "$[?(@.a == \"x\\\")]");
        for (String sPath : sBadPaths) {
            assertThrows(IllegalArgumentException.class, () -> JsonPathTranslator.convert(sPath), String.valueOf(sPath));
        }
    }
}
