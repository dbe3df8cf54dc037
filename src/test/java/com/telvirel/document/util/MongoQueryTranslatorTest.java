/*
 * Checks MongoQueryTranslator.convertWithParameters by parsing a JSON filter into a
 * TelvirelDocument and comparing both the exact SQL text and the list of bound parameters. The
 * tests are grouped by operator family: equality, not-equal, ranges, $in/$nin, logical operators,
 * $exists/$regex, $elemMatch and numeric wrappers, plus filters that must be refused. The expected
 * strings are exact, so any change in parentheses or spacing fails them. The parameter list must
 * match the ? placeholders one for one, in text order.
 */
package com.telvirel.document.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.util.MongoQueryTranslator.SqlResult;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.Test;

class MongoQueryTranslatorTest {

    /**
     * Scalar equality on one field: the field must exist and its JSON_VALUE must equal the bound
     * parameter. The logical tests reuse these fragments for fields a, b and c.
     */
    private static final String EQ_A = "(JSON_EXISTS(DOCUMENT, '$.a') AND JSON_VALUE(DOCUMENT, '$.a') = ?)";
    private static final String EQ_B = "(JSON_EXISTS(DOCUMENT, '$.b') AND JSON_VALUE(DOCUMENT, '$.b') = ?)";
    private static final String EQ_C = "(JSON_EXISTS(DOCUMENT, '$.c') AND JSON_VALUE(DOCUMENT, '$.c') = ?)";

    private static SqlResult convert(String aJson) {
        // The filter goes through JSON parsing first, so numeric wrappers such as $numberLong
        // reach the translator as typed values (numericTypeFamily expects 5L).
        return MongoQueryTranslator.convertWithParameters(TelvirelDocument.createFromJson(aJson, null, null));
    }

    private static void assertSql(String aJson, String aSql, List<?> aParameters) {
        SqlResult sResult = convert(aJson);
        assertEquals(aSql, sResult.sql(), aJson);
        // The filter text is the failure message, so a failing case names its input.
        assertEquals(aParameters, sResult.parameters(), aJson);
    }

    /** Equality: 1=1 for no filter, bound scalars in key order, null, compact sorted JSON for documents and arrays. */
    @Test
    void equalityFamily() {
        // An empty filter gives 1=1, which is true for every row.
        assertSql("{}", "1=1", List.of());
        // Parameters follow key order a, b, c; the boolean true is bound as the string "true",
        // while 1.5 stays a number.
        assertSql("{\"a\": \"x\", \"b\": true, \"c\": 1.5}", EQ_A + " AND " + EQ_B + " AND " + EQ_C,
                List.of("x", "true", 1.5));
        // A dotted key becomes a nested path, $.address.city.
        assertSql("{\"address.city\": \"Seoul\"}",
                "(JSON_EXISTS(DOCUMENT, '$.address.city') AND JSON_VALUE(DOCUMENT, '$.address.city') = ?)",
                List.of("Seoul"));
        // Equality with null matches a missing field as well as a null value, and binds nothing.
        assertSql("{\"a\": null}", "(NOT JSON_EXISTS(DOCUMENT, '$.a') OR JSON_VALUE(DOCUMENT, '$.a') IS NULL)",
                List.of());
        // The $eq form adds one more pair of parentheses around the same condition.
        assertSql("{\"a\": {\"$eq\": null}}",
                "((NOT JSON_EXISTS(DOCUMENT, '$.a') OR JSON_VALUE(DOCUMENT, '$.a') IS NULL))", List.of());
        // A document is compared through JSON_QUERY as compact JSON. The top-level keys come out
        // sorted (z, m becomes m, z), while the nested y, x keep their order.
        assertSql("{\"a\": {\"z\": 1, \"m\": {\"y\": 2, \"x\": \"s\"}}}",
                "(JSON_EXISTS(DOCUMENT, '$.a') AND JSON_QUERY(DOCUMENT, '$.a') = ?)",
                List.of("{\"m\":{\"y\":2,\"x\":\"s\"},\"z\":1}"));
        // An array keeps its element order in the compact JSON.
        assertSql("{\"a\": {\"$eq\": [3, \"b\", [1, 2]]}}",
                "((JSON_EXISTS(DOCUMENT, '$.a') AND JSON_QUERY(DOCUMENT, '$.a') = ?))",
                List.of("[3,\"b\",[1,2]]"));
    }

    /** $ne: a missing field matches a value; $ne null needs an existing non-null value; documents compare as text. */
    @Test
    void notEqualFamily() {
        // A missing field counts as not equal, hence NOT JSON_EXISTS ... OR.
        assertSql("{\"a\": {\"$ne\": 5}}",
                "((NOT JSON_EXISTS(DOCUMENT, '$.a') OR JSON_VALUE(DOCUMENT, '$.a') != ?))", List.of(5));
        // $ne null needs the field to exist and be non-null; no parameter.
        assertSql("{\"a\": {\"$ne\": null}}",
                "((JSON_EXISTS(DOCUMENT, '$.a') AND JSON_VALUE(DOCUMENT, '$.a') IS NOT NULL))", List.of());
        // The top-level keys b, a are sorted to a, b before binding, as for equality.
        assertSql("{\"a\": {\"$ne\": {\"b\": 1, \"a\": [1, 2]}}}",
                "((NOT JSON_EXISTS(DOCUMENT, '$.a') OR JSON_QUERY(DOCUMENT, '$.a') != ?))",
                List.of("{\"a\":[1,2],\"b\":1}"));
        assertSql("{\"a\": {\"$ne\": [1, 2]}}",
                "((NOT JSON_EXISTS(DOCUMENT, '$.a') OR JSON_QUERY(DOCUMENT, '$.a') != ?))", List.of("[1,2]"));
    }

    /** Range operators on one field are ANDed inside one pair of parentheses, parameters in operator order. */
    @Test
    void rangeFamily() {
        String sA = "JSON_VALUE(DOCUMENT, '$.a')";
        // Four operators give four conditions inside one pair of parentheses, bound as 1, 2, 3, 4
        // in operator order.
        assertSql("{\"a\": {\"$gt\": 1, \"$gte\": 2, \"$lt\": 3, \"$lte\": 4}}",
                "(" + sA + " > ? AND " + sA + " >= ? AND " + sA + " < ? AND " + sA + " <= ?)", List.of(1, 2, 3, 4));
    }

    /** $in / $nin: one placeholder per value, booleans as strings, empty $in matches nothing, empty $nin everything. */
    @Test
    void inFamily() {
        // Three values give three placeholders; false is bound as "false".
        assertSql("{\"a\": {\"$in\": [1, \"x\", false]}}", "(JSON_VALUE(DOCUMENT, '$.a') IN (?, ?, ?))",
                List.of(1, "x", "false"));
        // An empty $in becomes 1=0, which matches no row.
        assertSql("{\"a\": {\"$in\": []}}", "((1=0))", List.of());
        assertSql("{\"a\": {\"$nin\": [\"x\", true]}}",
                "((NOT JSON_EXISTS(DOCUMENT, '$.a') OR JSON_VALUE(DOCUMENT, '$.a') NOT IN (?, ?)))",
                List.of("x", "true"));
        // An empty $nin becomes 1=1, which matches every row.
        assertSql("{\"a\": {\"$nin\": []}}", "((1=1))", List.of());
    }

    /** $and/$or are parenthesised groups, $nor and $not negate, and parameters follow the text left to right. */
    @Test
    void logicalFamily() {
        // Conditions and parameters follow the filter's key order: $or first, then c, giving 1, 2,
        // 3.
        assertSql("{\"$or\": [{\"a\": 1}, {\"b\": 2}], \"c\": 3}", "(" + EQ_A + " OR " + EQ_B + ") AND " + EQ_C,
                List.of(1, 2, 3));
        // With c first the order becomes 3, 1, 2, as the line above predicts.
        assertSql("{\"c\": 3, \"$and\": [{\"a\": 1}, {\"b\": 2}]}", EQ_C + " AND (" + EQ_A + " AND " + EQ_B + ")",
                List.of(3, 1, 2));
        // $nor is written as NOT around an OR group.
        assertSql("{\"$nor\": [{\"a\": 1}, {\"b\": 2}]}", "NOT ((" + EQ_A + " OR " + EQ_B + "))", List.of(1, 2));
        // A top-level $not takes a document and negates the AND of its fields.
        assertSql("{\"$not\": {\"a\": 1, \"b\": 2}}", "NOT (" + EQ_A + " AND " + EQ_B + ")", List.of(1, 2));
        // A field-level $not negates that field's whole operator group.
        assertSql("{\"a\": {\"$not\": {\"$gt\": 5, \"$in\": [7]}}}",
                "(NOT ((JSON_VALUE(DOCUMENT, '$.a') > ? AND JSON_VALUE(DOCUMENT, '$.a') IN (?))))", List.of(5, 7));
    }

    /** $exists true tests presence and only false negates; $regex binds the pattern, option i passes REGEXP_LIKE's 'i'. */
    @Test
    void existsAndRegexFamily() {
        // Each field gets its own parentheses; only $exists false adds NOT.
        assertSql("{\"a\": {\"$exists\": true}, \"b\": {\"$exists\": false}}",
                "(JSON_EXISTS(DOCUMENT, '$.a')) AND (NOT JSON_EXISTS(DOCUMENT, '$.b'))", List.of());
        assertSql("{\"n\": {\"$regex\": \"^Jo\"}}", "(REGEXP_LIKE(JSON_VALUE(DOCUMENT, '$.n'), ?))", List.of("^Jo"));
        // Option i adds the literal 'i' to REGEXP_LIKE.
        assertSql("{\"n\": {\"$regex\": {\"pattern\": \"^jo\", \"options\": \"i\"}}}",
                "(REGEXP_LIKE(JSON_VALUE(DOCUMENT, '$.n'), ?, 'i'))", List.of("^jo"));
        // Option m produces no flag at all, the same SQL as a plain pattern.
        assertSql("{\"n\": {\"$regex\": {\"pattern\": \"^jo\", \"options\": \"m\"}}}",
                "(REGEXP_LIKE(JSON_VALUE(DOCUMENT, '$.n'), ?))", List.of("^jo"));
    }

    /** $elemMatch writes escaped literals into the JSON path text and binds nothing. */
    @Test
    void elemMatchFamily() {
        // Inside $elemMatch the values are written into the path text: O'R"e\ becomes O''R\"e\\,
        // with the quote doubled for the SQL literal and the double quote and backslash escaped
        // for the path string.
        assertSql("{\"items\": {\"$elemMatch\": {\"price\": {\"$gt\": 50, \"$ne\": 60}, \"cat\": \"O'R\\\"e\\\\\"}}}",
                "(JSON_EXISTS(DOCUMENT, '$.items[*]? ((@.price > 50 && @.price != 60) && @.cat == \"O''R\\\"e\\\\\")'))",
                List.of());
        // With operators directly under $elemMatch the element itself is @: $in becomes an OR
        // chain, $nin a negated OR, and $not $eq null becomes !(@ == null).
        assertSql("{\"t\": {\"$elemMatch\": {\"$in\": [\"a\", 1], \"$nin\": [true], \"$not\": {\"$eq\": null}}}}",
                "(JSON_EXISTS(DOCUMENT, '$.t[*]? ((@ == \"a\" || @ == 1) && !((@ == true)) && !(@ == null))'))",
                List.of());
        // Inside a path, an empty $in is false and an empty $nin is true.
        assertSql("{\"t\": {\"$elemMatch\": {\"q\": {\"$in\": [], \"$nin\": [], \"$not\": {\"$lt\": 3, \"$gte\": 1}}}}}",
                "(JSON_EXISTS(DOCUMENT, '$.t[*]? ((false && true && !(@.q < 3 && @.q >= 1)))'))", List.of());
        // $or and $and become grouped path conditions; $nin on e becomes a negated OR of its
        // values.
        assertSql("{\"t\": {\"$elemMatch\": {\"$or\": [{\"a\": 1}, {\"b\": null}], \"$and\": [{\"c\": 2},"
                + " {\"d\": false}], \"e\": {\"$nin\": [2, 3]}}}}",
                "(JSON_EXISTS(DOCUMENT, '$.t[*]? ((@.a == 1 || @.b == null) && (@.c == 2 && @.d == false)"
                + " && (!((@.e == 2 || @.e == 3))))'))", List.of());
    }

    /** Long values read $numberLong or the plain value as BIGINT; Decimal128 casts to NUMBER and binds BigDecimal. */
    @Test
    void numericTypeFamily() {
        // A long is read from $numberLong or, failing that, from the plain value, then cast to
        // BIGINT; it binds as a Long.
        String sLong = "CAST(NVL(JSON_VALUE(DOCUMENT, '$.n.\"$numberLong\"'), JSON_VALUE(DOCUMENT, '$.n')) AS BIGINT)";
        // A decimal is read only from $numberDecimal, cast to NUMBER, and bound as a BigDecimal.
        String sDecimal = "CAST(JSON_VALUE(DOCUMENT, '$.n.\"$numberDecimal\"') AS NUMBER)";
        assertSql("{\"n\": {\"$numberLong\": \"5\"}}", "(JSON_EXISTS(DOCUMENT, '$.n') AND " + sLong + " = ?)",
                List.of(5L));
        assertSql("{\"n\": {\"$in\": [{\"$numberLong\": \"1\"}, {\"$numberLong\": \"2\"}]}}",
                "(" + sLong + " IN (?, ?))", List.of(1L, 2L));
        assertSql("{\"n\": {\"$ne\": {\"$numberLong\": \"5\"}}}",
                "((NOT JSON_EXISTS(DOCUMENT, '$.n') OR " + sLong + " != ?))", List.of(5L));
        assertSql("{\"n\": {\"$numberDecimal\": \"1.5\"}}", "(JSON_EXISTS(DOCUMENT, '$.n') AND " + sDecimal + " = ?)",
                List.of(new BigDecimal("1.5")));
        assertSql("{\"n\": {\"$lte\": {\"$numberDecimal\": \"9\"}}}", "(" + sDecimal + " <= ?)",
                List.of(new BigDecimal("9")));
        assertSql("{\"n\": {\"$in\": [{\"$numberDecimal\": \"1\"}]}}", "(" + sDecimal + " IN (?))",
                List.of(new BigDecimal("1")));
        assertSql("{\"n\": {\"$nin\": [{\"$numberDecimal\": \"1\"}]}}",
                "((NOT JSON_EXISTS(DOCUMENT, '$.n') OR " + sDecimal + " NOT IN (?)))", List.of(new BigDecimal("1")));
    }

    /** Field names outside the whitelist, malformed operators and values without a SQL or path form are refused. */
    @Test
    void refusedFilters() {
        // A null filter is refused outright.
        assertThrows(IllegalArgumentException.class, () -> MongoQueryTranslator.convertWithParameters(null));
        // Covered: quote-breaking field names, $or not given as an array, non-document members,
        // $not given an array, the unsupported $size, an operator mixed with a plain key,
        // non-array $in and $nin, and operators or values that $elemMatch has no path form for.
        List<String> sBadFilters = List.of(
                "{\"a'; DROP TABLE t --\": 1}",
                "{\"t\": {\"$elemMatch\": {\"x') OR 1=1 --\": 1}}}",
                "{\"$or\": {\"a\": 1}}",
                "{\"$and\": [1]}",
                "{\"$not\": [{\"a\": 1}]}",
                "{\"a\": {\"$size\": 2}}",
                "{\"a\": {\"$gt\": 1, \"b\": 2}}",
                "{\"a\": {\"$in\": 1}}",
                "{\"a\": {\"$nin\": \"x\"}}",
                "{\"a\": {\"$not\": 5}}",
                "{\"a\": {\"$elemMatch\": 5}}",
                "{\"a\": {\"$elemMatch\": {\"$regex\": \"x\"}}}",
                "{\"a\": {\"$elemMatch\": {\"p\": {\"$exists\": true}}}}",
                "{\"a\": {\"$elemMatch\": {\"p\": {\"$gt\": {\"$numberDecimal\": \"1\"}}}}}",
                "{\"a\": {\"$elemMatch\": {\"p\": {\"$in\": [{\"$numberDecimal\": \"1\"}]}}}}",
                "{\"a\": {\"$elemMatch\": {\"p\": {\"$not\": {\"$in\": [1]}}}}}",
                "{\"a\": {\"$elemMatch\": {\"p\": [1]}}}",
                "{\"n\": {\"$regex\": {\"options\": \"i\"}}}",
                "{\"n\": {\"$regex\": 5}}",
                "{\"n\": {\"$regex\": {\"pattern\": \"x\", \"options\": 1}}}");
        for (String sFilter : sBadFilters) {
            assertThrows(IllegalArgumentException.class, () -> convert(sFilter), sFilter);
        }
        // Date and Binary values are put in from code, then checked both at top level and inside
        // $elemMatch.
        for (Object sValue : List.of(new Date(), new Binary(new byte[] {1}))) {
            TelvirelDocument sEquals = new TelvirelDocument();
            sEquals.put("d", sValue);
            assertThrows(IllegalArgumentException.class, () -> MongoQueryTranslator.convertWithParameters(sEquals));
            TelvirelDocument sInElemMatch = new TelvirelDocument();
            sInElemMatch.put("t", new Document("$elemMatch", new Document("d", sValue)));
            assertThrows(IllegalArgumentException.class, () -> MongoQueryTranslator.convertWithParameters(sInElemMatch));
        }
    }
}
