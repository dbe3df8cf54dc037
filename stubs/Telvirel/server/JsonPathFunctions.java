/*
 * Stand-in (not the Telvirel server): the SQL/JSON functions JSON_VALUE, JSON_QUERY and JSON_EXISTS,
 * which H2 lacks, registered by TelvirelServer as Java functions. Paths are evaluated in lax mode
 * over documents parsed with Jackson.
 */
package Telvirel.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class JsonPathFunctions {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonPathFunctions() {
    }

    /** JSON_VALUE(doc, path): the scalar at path as text; NULL when missing, null or not a scalar. */
    public static String jsonValue(String aDoc, String aPath) throws Exception {
        List<JsonNode> sItems = evaluate(aDoc, aPath);
        if (sItems == null || sItems.size() != 1 || !sItems.get(0).isValueNode() || sItems.get(0).isNull()) {
            return null;
        }
        return sItems.get(0).asText();
    }

    /** JSON_QUERY(doc, path): the object or array at path as compact JSON text, else NULL. */
    public static String jsonQuery(String aDoc, String aPath) throws Exception {
        List<JsonNode> sItems = evaluate(aDoc, aPath);
        if (sItems == null || sItems.size() != 1 || !sItems.get(0).isContainerNode()) {
            return null;
        }
        return MAPPER.writeValueAsString(sItems.get(0));
    }

    /** JSON_EXISTS(doc, path): whether path selects anything. */
    public static Boolean jsonExists(String aDoc, String aPath) throws Exception {
        List<JsonNode> sItems = evaluate(aDoc, aPath);
        return sItems == null ? null : !sItems.isEmpty();
    }

    private static List<JsonNode> evaluate(String aDoc, String aPath) throws Exception {
        if (aDoc == null || aPath == null) {
            return null;
        }
        Parser sParser = new Parser(aPath);
        sParser.skipSpaces();
        sParser.expect('$');
        List<JsonNode> sItems = sParser.steps(List.of(MAPPER.readTree(aDoc)));
        sParser.skipSpaces();
        if (!sParser.atEnd()) {
            throw new IllegalArgumentException("Invalid JSON path: " + aPath);
        }
        return sItems;
    }

    /** Recursive-descent evaluator over one path text; it reads and evaluates in one pass. */
    private static final class Parser {
        private final String mText;
        private int mPos;

        Parser(String aText) {
            mText = aText;
        }

        boolean atEnd() {
            return mPos >= mText.length();
        }

        void skipSpaces() {
            while (!atEnd() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        boolean accept(String aToken) {
            skipSpaces();
            if (mText.startsWith(aToken, mPos)) {
                mPos += aToken.length();
                return true;
            }
            return false;
        }

        void expect(char aChar) {
            if (!accept(String.valueOf(aChar))) {
                throw new IllegalArgumentException("Expected '" + aChar + "' at " + mPos + " in JSON path: " + mText);
            }
        }

        /** Applies member, array and filter steps to the items, as long as steps follow. */
        List<JsonNode> steps(List<JsonNode> aItems) {
            List<JsonNode> sItems = aItems;
            while (true) {
                skipSpaces();
                if (atEnd()) {
                    return sItems;
                }
                char sChar = mText.charAt(mPos);
                if (sChar == '.') {
                    mPos++;
                    sItems = member(sItems, name());
                } else if (sChar == '[') {
                    mPos++;
                    sItems = element(sItems);
                } else if (sChar == '?') {
                    mPos++;
                    sItems = filter(sItems);
                } else {
                    return sItems;
                }
            }
        }

        private String name() {
            skipSpaces();
            if (!atEnd() && mText.charAt(mPos) == '"') {
                return string();
            }
            int sStart = mPos;
            while (!atEnd() && (Character.isLetterOrDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '_'
                    || mText.charAt(mPos) == '$')) {
                mPos++;
            }
            if (sStart == mPos) {
                throw new IllegalArgumentException("Expected a member name at " + mPos + " in JSON path: " + mText);
            }
            return mText.substring(sStart, mPos);
        }

        private String string() {
            StringBuilder sOut = new StringBuilder();
            mPos++;
            while (mText.charAt(mPos) != '"') {
                char sChar = mText.charAt(mPos++);
                if (sChar == '\\') {
                    sChar = mText.charAt(mPos++);
                    switch (sChar) {
                        case 'n' -> sChar = '\n';
                        case 't' -> sChar = '\t';
                        case 'r' -> sChar = '\r';
                        case 'u' -> {
                            sChar = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
                            mPos += 4;
                        }
                        default -> { }
                    }
                }
                sOut.append(sChar);
            }
            mPos++;
            return sOut.toString();
        }

        private static List<JsonNode> member(List<JsonNode> aItems, String aName) {
            List<JsonNode> sOut = new ArrayList<>();
            for (JsonNode sItem : aItems) {
                // Lax mode: a member step on an array applies to each of its elements.
                for (JsonNode sNode : sItem.isArray() ? sItem : List.of(sItem)) {
                    if (sNode.isObject() && sNode.has(aName)) {
                        sOut.add(sNode.get(aName));
                    }
                }
            }
            return sOut;
        }

        private List<JsonNode> element(List<JsonNode> aItems) {
            Integer sIndex = null;
            if (!accept("*")) {
                skipSpaces();
                int sStart = mPos;
                while (!atEnd() && Character.isDigit(mText.charAt(mPos))) {
                    mPos++;
                }
                sIndex = Integer.valueOf(mText.substring(sStart, mPos));
            }
            expect(']');
            List<JsonNode> sOut = new ArrayList<>();
            for (JsonNode sItem : aItems) {
                // Lax mode: a non-array is treated as an array holding only itself.
                List<JsonNode> sElements = new ArrayList<>();
                (sItem.isArray() ? sItem : List.of(sItem)).forEach(sElements::add);
                if (sIndex == null) {
                    sOut.addAll(sElements);
                } else if (sIndex < sElements.size()) {
                    sOut.add(sElements.get(sIndex));
                }
            }
            return sOut;
        }

        private List<JsonNode> filter(List<JsonNode> aItems) {
            expect('(');
            int sStart = mPos;
            List<JsonNode> sOut = new ArrayList<>();
            List<JsonNode> sCandidates = new ArrayList<>();
            for (JsonNode sItem : aItems) {
                // Lax mode: a filter on an array applies to each of its elements.
                (sItem.isArray() ? sItem : List.of(sItem)).forEach(sCandidates::add);
            }
            if (sCandidates.isEmpty()) {
                // Parse the predicate once anyway, to move past it.
                sCandidates.add(MAPPER.nullNode());
                predicateOr(sCandidates.get(0));
                sCandidates.clear();
            }
            for (JsonNode sCandidate : sCandidates) {
                mPos = sStart;
                if (predicateOr(sCandidate)) {
                    sOut.add(sCandidate);
                }
            }
            expect(')');
            return sOut;
        }

        private boolean predicateOr(JsonNode aCurrent) {
            boolean sResult = predicateAnd(aCurrent);
            while (accept("||")) {
                sResult |= predicateAnd(aCurrent);
            }
            return sResult;
        }

        private boolean predicateAnd(JsonNode aCurrent) {
            boolean sResult = predicateUnary(aCurrent);
            while (accept("&&")) {
                sResult &= predicateUnary(aCurrent);
            }
            return sResult;
        }

        private boolean predicateUnary(JsonNode aCurrent) {
            if (accept("!")) {
                expect('(');
                boolean sResult = !predicateOr(aCurrent);
                expect(')');
                return sResult;
            }
            if (accept("(")) {
                boolean sResult = predicateOr(aCurrent);
                expect(')');
                return sResult;
            }
            List<JsonNode> sLeft = operand(aCurrent);
            String sOperator = null;
            for (String sCandidate : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
                if (accept(sCandidate)) {
                    sOperator = sCandidate;
                    break;
                }
            }
            if (sOperator == null) {
                throw new IllegalArgumentException("Expected a comparison at " + mPos + " in JSON path: " + mText);
            }
            List<JsonNode> sRight = operand(aCurrent);
            for (JsonNode sLeftItem : sLeft) {
                for (JsonNode sRightItem : sRight) {
                    if (compare(sLeftItem, sOperator, sRightItem)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private List<JsonNode> operand(JsonNode aCurrent) {
            skipSpaces();
            char sChar = mText.charAt(mPos);
            if (sChar == '@') {
                mPos++;
                return steps(List.of(aCurrent));
            }
            if (sChar == '"') {
                return List.of(MAPPER.getNodeFactory().textNode(string()));
            }
            int sStart = mPos;
            while (!atEnd() && (Character.isLetterOrDigit(mText.charAt(mPos)) || "+-.".indexOf(mText.charAt(mPos)) >= 0)) {
                mPos++;
            }
            String sWord = mText.substring(sStart, mPos);
            return switch (sWord) {
                case "true" -> List.of(MAPPER.getNodeFactory().booleanNode(true));
                case "false" -> List.of(MAPPER.getNodeFactory().booleanNode(false));
                case "null" -> List.of(MAPPER.nullNode());
                default -> List.of(MAPPER.getNodeFactory().numberNode(new BigDecimal(sWord)));
            };
        }

        /** Compares two scalars of the same kind; other pairs never match. */
        private static boolean compare(JsonNode aLeft, String aOperator, JsonNode aRight) {
            int sOrder;
            if (aLeft.isNumber() && aRight.isNumber()) {
                sOrder = aLeft.decimalValue().compareTo(aRight.decimalValue());
            } else if (aLeft.isTextual() && aRight.isTextual()) {
                sOrder = aLeft.asText().compareTo(aRight.asText());
            } else if ((aLeft.isBoolean() && aRight.isBoolean()) || (aLeft.isNull() && aRight.isNull())) {
                if (!aOperator.equals("==") && !aOperator.equals("!=")) {
                    return false;
                }
                sOrder = aLeft.equals(aRight) ? 0 : 1;
            } else if (aLeft.isNull() || aRight.isNull()) {
                // null equals only null; a value compared with null is "!=" and nothing else.
                return aOperator.equals("!=") && aLeft.isValueNode() && aRight.isValueNode();
            } else {
                return false;
            }
            return switch (aOperator) {
                case "==" -> sOrder == 0;
                case "!=" -> sOrder != 0;
                case "<" -> sOrder < 0;
                case "<=" -> sOrder <= 0;
                case ">" -> sOrder > 0;
                default -> sOrder >= 0;
            };
        }
    }
}
