package com.telvirel.document.util;

import java.util.List;

/**
 * Translates JSONPath filter expressions into JSON_EXISTS WHERE clauses.
 * The expression is validated and quote-escaped before it is embedded
 * in the SQL text to prevent SQL injection.
 *
 */
public class JsonPathTranslator {
    
    /**
     * Result of SQL generation.
     *
     * @param sql        The SQL WHERE clause string
     * @param parameters List of parameter values in order
     */
    public record SqlResult(String sql, List<Object> parameters) {}
    
    /**
     * Translates a JSONPath expression into an Telvirel JSON_EXISTS function.
     *
     * @param aFilter The JSONPath expression string (e.g., "$.age > 30")
     * @return A SqlResult containing the SQL WHERE clause and an empty parameter list
     * @throws IllegalArgumentException If the JSONPath expression is malformed,
     *                                    	empty, or contains unsafe characters
     */
    public static SqlResult convert(String aFilter) {
        // Verify the JSONPath expression before use to prevent SQL injection
        String sValidatedFilter = JsonQuerySecurityValidator.validateJsonPathExpression(aFilter);
        
        // Escape any single quotes in the validated expression
        // (Though validation should exclude single quotes, this is a defensive measure)
        String sEscapedFilter = escapeSqlLiteral(sValidatedFilter);
        
        // Build JSON_EXISTS WHERE clause
        String sSql = "JSON_EXISTS(DOCUMENT, '" + sEscapedFilter + "')";
        // The filter is embedded in the SQL text, so no bind values exist; List.of() is immutable.
        List<Object> sParameters = List.of();
        
        // Validation runs before escaping, so the checks see the caller's raw text.
        return new SqlResult(sSql, sParameters);
    }
    
    /**
     * Escapes single quotes in SQL string literals by doubling them.
     * SQL standard requires single quotes in string literals to be escaped by doubling.
     *
     * @param aLiteral The string literal to escape
     * @return The escaped string
     */
    private static String escapeSqlLiteral(String aLiteral) {
        // Doubling turns a' into a'' so the quote stays inside the SQL literal; input that passed
        // validation has no quotes, so this leaves it as is.
        return aLiteral.replace("'", "''");
    }
}
