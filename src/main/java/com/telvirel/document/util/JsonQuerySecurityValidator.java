package com.telvirel.document.util;

import com.telvirel.document.exception.ErrorMessages;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

/**
 * Security validation utility for JSON query parameters.
 * Prevents SQL injection by validating field names and JSONPath expressions.
 *
 */
public final class JsonQuerySecurityValidator {

    /**
     * Each dot-separated segment must start with a letter or underscore; digits only after that,
     * and no hyphens.
     */
    private static final Pattern gFieldSegmentPattern =
            Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

    /**
     * Whitelist of every character allowed anywhere in a filter; single quotes and semicolons are
     * not in it, while double quotes, backslash and whitespace are.
     */
    private static final Pattern gAllowedJsonPathPattern =
            Pattern.compile("^[A-Za-z0-9_@$.\\[\\]\\(\\)\\?\\*\\s\"=!<>|&,+:\\-\\\\]*$");

    private JsonQuerySecurityValidator() {
        // Utility class - prevent instantiation
        throw new AssertionError(ErrorMessages.UTILITY_CLASS_INSTANTIATION);
    }

    /**
     * Validates a JSON field path.
     * Allows dot-separated segments where each segment starts with a letter or underscore
     * followed by letters, digits, or underscores.
     *
     * @param aFieldPath Represents a JSON field path
     * @return The normalized field path
     */
    public static String validateFieldPath(String aFieldPath) {
        if (aFieldPath == null || aFieldPath.isBlank()) {
            throw new IllegalArgumentException("Field path cannot be null or empty.");
        }

        // The trimmed path is both checked and returned; inner spaces such as "a . b" still fail
        // the segment pattern.
        String sTrimmedFieldPath = aFieldPath.trim();
        // Empty segments from "a..b", ".a" or "a." fail the pattern, because it needs at least one
        // character. The limit -1 keeps trailing empty segments.
        String[] sSegments = sTrimmedFieldPath.split("\\.", -1);

        for (String sSegment : sSegments) {
            if (!gFieldSegmentPattern.matcher(sSegment).matches()) {
                throw new IllegalArgumentException("Invalid JSON field path: " + aFieldPath);
            }
        }
        return sTrimmedFieldPath;
    }

    /**
     * Validates a JSONPath expression before using it with JSON_EXISTS.
     * Ensures the expression starts with '$' and only contains allowed characters.
     *
     * @param aJsonPath JSONPath expression
     * @return The normalized JSONPath expression
     */
    public static String validateJsonPathExpression(String aJsonPath) {
        // Blank strings are rejected here, before the start and whitelist checks.
        if (aJsonPath == null || aJsonPath.trim().isEmpty()) {
            throw new IllegalArgumentException(ErrorMessages.JSONPATH_REQUIRED);
        }

        String sTrimmedJsonPath = aJsonPath.trim();

        // Checked after trimming, so "  $.a" is accepted and returned as "$.a".
        if (!sTrimmedJsonPath.startsWith("$")) {
            throw new IllegalArgumentException("Invalid JSONPath expression: " + aJsonPath);
        }

        // These sequences are rejected on their own; "--" uses only characters the whitelist
        // admits.
        if (sTrimmedJsonPath.contains("'") || sTrimmedJsonPath.contains(";")
                || sTrimmedJsonPath.contains("--") || sTrimmedJsonPath.contains("/*")
                || sTrimmedJsonPath.contains("*/")) {
            throw new IllegalArgumentException("Invalid JSONPath expression: " + aJsonPath);
        }

        if (!gAllowedJsonPathPattern.matcher(sTrimmedJsonPath).matches()) {
            throw new IllegalArgumentException("Invalid JSONPath expression: " + aJsonPath);
        }

        // Runs last, on the trimmed text, but error messages quote the caller's original input.
        assertBalancedJsonPathDelimiters(sTrimmedJsonPath, aJsonPath);
        return sTrimmedJsonPath;
    }

    /**
     * Ensures parentheses and brackets outside of double-quoted strings are balanced
     * and that every string is closed.
     */
    private static void assertBalancedJsonPathDelimiters(String aJsonPath, String aOriginalJsonPath) {
        // A stack enforces nesting order: "$[?(@.a])" fails because ')' is expected before ']'.
        Deque<Character> sDelimiterStack = new ArrayDeque<>();
        boolean sInsideString = false;
        boolean sEscaping = false;

        for (char sCharacter : aJsonPath.toCharArray()) {
            if (sInsideString) {
                // A backslash inside a string skips the next character, so \" does not close the
                // string.
                if (sEscaping) {
                    sEscaping = false;
                } else if (sCharacter == '\\') {
                    sEscaping = true;
                } else if (sCharacter == '"') {
                    sInsideString = false;
                }
                continue;
            }

            // Brackets inside double-quoted strings were skipped above and are never counted.
            switch (sCharacter) {
                case '"':
                    sInsideString = true;
                    break;
                case '(':
                case '[':
                    sDelimiterStack.push(sCharacter);
                    break;
                case ')':
                    if (sDelimiterStack.isEmpty() || sDelimiterStack.pop() != '(') {
                        throw new IllegalArgumentException("Invalid JSONPath expression: " + aOriginalJsonPath);
                    }
                    break;
                case ']':
                    if (sDelimiterStack.isEmpty() || sDelimiterStack.pop() != '[') {
                        throw new IllegalArgumentException("Invalid JSONPath expression: " + aOriginalJsonPath);
                    }
                    break;
                default:
                    break;
            }
        }

        // An unclosed string or delimiter fails, e.g. "$[?(@.a".
        if (sInsideString || !sDelimiterStack.isEmpty()) {
            throw new IllegalArgumentException("Invalid JSONPath expression: " + aOriginalJsonPath);
        }
    }
}
