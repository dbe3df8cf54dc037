package com.telvirel.document.util;

import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.exception.ErrorMessages;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;

/**
 * Utility class that converts a MongoDB query to an Telvirel SQL query using parameter binding.
 * This prevents SQL injection by using prepared statement parameters.
 *
 * <p>Supported query formats:
 * <ul>
 *   <li>Simple equality: <code>{"name": "John"}</code></li>
 *   <li>Comparison operators: <code>{"age": {"$gt": 20}}</code></li>
 *   <li>Logical operators: <code>{"$or": [{"name": "A"}, {"name": "B"}]}</code></li>
 *   <li>Array operators: <code>{"tags": {"$in": ["a", "b"]}}</code></li>
 *   <li>Nested field access: <code>{"address.city": "Seoul"}</code></li>
 *   <li>ElemMatch for arrays: <code>{"items": {"$elemMatch": {"price": {"$gt": 50}}}}</code></li>
 * </ul>
 */
public class MongoQueryTranslator {

    /**
     * Result class for SQL with parameter binding
     * @param sql SQL query with placeholders (?)
     * @param parameters List of parameter values to bind
     */
    public record SqlResult(String sql, List<Object> parameters) {}

    // Operator mapping for both SQL and JSON Path contexts
    private static final Map<String, String> mOperatorMap = new HashMap<>();
    /**
     * JSON path uses == for equality where SQL uses =. $in, $nin and the logical operators have no
     * entry here because the $elemMatch code builds them itself.
     */
    private static final Map<String, String> mJsonPathOperatorMap = new HashMap<>();

    static {
        // SQL operators (for JSON_VALUE context)
        mOperatorMap.put("$eq", " = ");
        mOperatorMap.put("$lt", " < ");
        mOperatorMap.put("$lte", " <= ");
        mOperatorMap.put("$gt", " > ");
        mOperatorMap.put("$gte", " >= ");
        mOperatorMap.put("$ne", " != ");
        mOperatorMap.put("$in", " IN ");
        mOperatorMap.put("$nin", " NOT IN ");
        mOperatorMap.put("$and", " AND ");
        mOperatorMap.put("$or", " OR ");
        mOperatorMap.put("$not", " NOT ");

        // JSON Path operators (for JSON_EXISTS context)
        mJsonPathOperatorMap.put("$eq", " == ");
        mJsonPathOperatorMap.put("$lt", " < ");
        mJsonPathOperatorMap.put("$lte", " <= ");
        mJsonPathOperatorMap.put("$gt", " > ");
        mJsonPathOperatorMap.put("$gte", " >= ");
        mJsonPathOperatorMap.put("$ne", " != ");
    }

    /**
     * Field names are formatted into SQL and JSON path text instead of being bound, so every
     * handler runs them through this check before building its string.
     */
    public static String validateFieldPath(String aFieldName) {
        return JsonQuerySecurityValidator.validateFieldPath(aFieldName);
    }

    /**
     * Converts a MongoDB query to SQL with parameter binding (prevents SQL injection).
     *
     * <p>Usage example:</p>
     * <pre>
     * SqlResult result = MongoQueryTranslator.convertWithParameters(filterDocument);
     * String sql = "SELECT DOCUMENT FROM " + tableName + " WHERE " + result.sql();
     * PreparedStatement ps = connection.prepareStatement(sql);
     * for (int i = 0; i < result.parameters().size(); i++) {
     *     ps.setObject(i + 1, result.parameters().get(i));
     * }
     * </pre>
     *
     * @param aFilter MongoDB query document (empty document means all documents)
     * @return SqlResult containing SQL with ? placeholders and parameter list
     * @throws IllegalArgumentException if aFilter is null or field name is invalid
     */
    public static SqlResult convertWithParameters(TelvirelDocument aFilter) {
        if (aFilter == null) {
            throw new IllegalArgumentException(ErrorMessages.FILTER_CANNOT_BE_NULL);
        }
        if (aFilter.isEmpty()) {
            // 1=1 keeps the WHERE clause valid when the filter has no conditions.
            return new SqlResult("1=1", new ArrayList<>());
        }

        // Placeholders are bound by position, so every handler appends its parameters in the same
        // order as it writes its ? marks. The left-to-right walk over keys keeps the SQL text and
        // the parameter list aligned.
        List<Object> parameters = new ArrayList<>();
        String sql = processCondition(aFilter, parameters);
        return new SqlResult(sql, parameters);
    }

    /**
     * Processes each condition in a MongoDB query document.
     */
    private static String processCondition(Map<String, Object> aJsonObj, List<Object> aParameters) {
        StringBuilder sqlBuilder = new StringBuilder();
        boolean isFirst = true;

        for (String sKey : aJsonObj.keySet()) {
            if (!isFirst) {
                // Sibling keys are joined with AND in the map's iteration order, which also fixes
                // the parameter order. An empty map yields an empty string; only
                // convertWithParameters replaces that with 1=1.
                sqlBuilder.append(" AND ");
            }
            isFirst = false;

            Object value = aJsonObj.get(sKey);

            String condition = processSingleCondition(sKey, value, aParameters);
            sqlBuilder.append(condition);
        }

        return sqlBuilder.toString();
    }

    /**
     * Processes a single condition in a MongoDB query.
     */
    private static String processSingleCondition(String aKey, Object aValue, List<Object> aParameters) {
        String sResult;

        // 최상위 논리 연산자 처리
        switch (aKey) {
            case "$or":
            case "$and":
                sResult = handleLogicalOperator(aKey, aValue, aParameters);
                break;
            case "$nor":
                sResult = handleNorOperator(aValue, aParameters);
                break;
            case "$not":
                sResult = handleTopLevelNotOperator(aValue, aParameters);
                break;
            default:
                {
                    String sValidatedKey = validateFieldPath(aKey);

                    // 필드 레벨 처리
                    if (aValue instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> sCastedValue = (Map<String, Object>) aValue;
                        // One key starting with $ makes the whole map an operator map. Any other
                        // keys in it then reach handleComparisonOperator and fail there as
                        // unsupported operators. A map with no $ key is an embedded document
                        // matched by equality.
                        boolean sIsOperatorMap = sCastedValue.keySet().stream().anyMatch(key -> key.startsWith("$"));
                        if (sIsOperatorMap) {
                            sResult = processFieldOperations(sValidatedKey, sCastedValue, aParameters);
                        } else {
                            sResult = handleSimpleEquality(sValidatedKey, aValue, aParameters);
                        }
                    } else {
                        sResult = handleSimpleEquality(sValidatedKey, aValue, aParameters);
                    }
                    break;
                }
        }

        return sResult;
    }

    /**
     * Handles $or and $and operators.
     * Example: {"$or": [{"name": "John"}, {"age": {"$gt": 20}}]}
     */
    private static String handleLogicalOperator(String aOperatorKey, Object aValue, List<Object> aParameters) {
        if (!(aValue instanceof List)) {
            throw new IllegalArgumentException(String.format(ErrorMessages.OPERATOR_MUST_CONTAIN_ARRAY, aOperatorKey));
        }

        List<?> sConditions = (List<?>) aValue;
        String sOperator = mOperatorMap.get(aOperatorKey);

        // The parentheses keep an $or grouped when it is joined to sibling conditions with AND,
        // which binds tighter than OR.
        StringBuilder sqlBuilder = new StringBuilder("(");

        for (int sIdx = 0; sIdx < sConditions.size(); sIdx++) {
            Object obj = sConditions.get(sIdx);
            if (!(obj instanceof Map)) {
                throw new IllegalArgumentException(
                        String.format(ErrorMessages.LOGICAL_OPERATOR_MUST_CONTAIN_OBJECTS, aOperatorKey));
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> sCondition = (Map<String, Object>) obj;
            sqlBuilder.append(processCondition(sCondition, aParameters));

            if (sIdx < sConditions.size() - 1) {
                sqlBuilder.append(sOperator);
            }
        }

        sqlBuilder.append(")");
        return sqlBuilder.toString();
    }

    /**
     * Handles $nor operator.
     * Example: {"$nor": [{"name": "John"}, {"age": {"$gt": 20}}]}
     */
    private static String handleNorOperator(Object aValue, List<Object> aParameters) {
        // $nor is the negation of $or: {"$nor": [A, B]} becomes NOT ((A OR B)).
        return "NOT (" + handleLogicalOperator("$or", aValue, aParameters) + ")";
    }

    /**
     * Handles $not operator at the top level.
     * Example: {"$not": {"name": "John"}}
     */
    private static String handleTopLevelNotOperator(Object aValue, List<Object> aParameters) {
        if (!(aValue instanceof Map)) {
            throw new IllegalArgumentException(String.format(ErrorMessages.OPERATOR_MUST_CONTAIN_OBJECT, "$not"));
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> sCastedValue = (Map<String, Object>) aValue;
        return "NOT (" + processCondition(sCastedValue, aParameters) + ")";
    }

    /**
     * Handles simple equality (field: value).
     * Example: {"name": "John"}, {"year": 2021}, {"address": {"city": "Seoul"}}
     * Example: {"data": [1,2,3]}, {"matrix": [[1,2],[3,4]]}
     */
    @SuppressWarnings("unchecked")
    private static String handleSimpleEquality(String aFieldName, Object aValue, List<Object> aParameters) {
        String sValidatedFieldName = validateFieldPath(aFieldName);

        // Null matches both a missing field and a field holding JSON null.
        if (aValue == null) {
            // 필드 없음 OR JSON_VALUE IS NULL
            return String.format(
                    "(NOT JSON_EXISTS(DOCUMENT, '$.%s') OR JSON_VALUE(DOCUMENT, '$.%s') IS NULL)",
                    sValidatedFieldName,
                    sValidatedFieldName);
        } else if (aValue instanceof Map) {
            // 1. Map을 정렬하여 JSON 문자열 생성 (최상위 key 정렬)
            String jsonString = compactJson(new Document(new TreeMap<>((Map<String, Object>) aValue)).toJson());

            // 2. 생성된 문자열을 파라미터로 추가하고, JSON_QUERY 함수를 사용
            aParameters.add(jsonString);
            // Embedded documents compare as text. Top-level keys are sorted and the spaces outside
            // strings are squeezed out, so a match needs the stored JSON to render with the same
            // key order and spacing. Nested maps keep their own key order.
            return String.format("(JSON_EXISTS(DOCUMENT, '$.%s') AND JSON_QUERY(DOCUMENT, '$.%s') = ?)",
                    sValidatedFieldName, sValidatedFieldName);
        } else if (aValue instanceof List) {
            // List를 정렬하지 않고 JSON 배열 문자열로 변환 (순서 보존)
            String jsonArrayString = convertListToJsonArrayString((List<?>) aValue);

            // 생성된 문자열을 파라미터로 추가하고, JSON_QUERY 함수를 사용
            aParameters.add(jsonArrayString);
            return String.format("(JSON_EXISTS(DOCUMENT, '$.%s') AND JSON_QUERY(DOCUMENT, '$.%s') = ?)",
                    sValidatedFieldName, sValidatedFieldName);
        } else {
            addParameter(aParameters, aValue);
            String jsonValueExpr = getJsonValueExpression(sValidatedFieldName, aValue);
            return String.format("(JSON_EXISTS(DOCUMENT, '$.%s') AND %s = ?)", sValidatedFieldName, jsonValueExpr);
        }
    }

    /**
     * List를 정렬하지 않고 JSON 배열 문자열로 변환합니다. (nested array 순서 보존)
     *
     * @param aList 변환할 List
     * @return 공백이 제거된 JSON 배열 문자열
     */
    private static String convertListToJsonArrayString(List<?> aList) {
        // Document를 사용하여 JSON 배열 형식으로 변환
        String fullDocJsonString = new Document("temp_array", aList).toJson();

        // result에서 배열 부분만 추출
        int sStartIndex = fullDocJsonString.indexOf('[');
        // The key name holds no brackets, so the first [ and the last ] bound the array. Example:
        // {"temp_array": [1, 2]} yields [1,2] after the spaces are squeezed out.
        int sEndIndex = fullDocJsonString.lastIndexOf(']');

        if (sStartIndex == -1 || sEndIndex == -1) {
            throw new IllegalArgumentException(String.format(
                    ErrorMessages.FAILED_TO_FIND_ARRAY_BRACKETS,
                    fullDocJsonString));
        }

        // 배열 부분 문자열만 반환
        String sJsonArrayString = fullDocJsonString.substring(sStartIndex, sEndIndex + 1);

        // 콤마-공백 및 콜론-공백 제거로 정규화
        return compactJson(sJsonArrayString);
    }

    /**
     * Removes the spaces that toJson() writes after each colon and comma, leaving the contents of
     * string values as they are. Example: {"a": "x, y"} becomes {"a":"x, y"}.
     */
    private static String compactJson(String aJson) {
        StringBuilder sCompact = new StringBuilder(aJson.length());
        boolean sInString = false;
        for (int sIdx = 0; sIdx < aJson.length(); sIdx++) {
            char sChar = aJson.charAt(sIdx);
            if (sInString && sChar == '\\') {
                // An escaped character, such as \", is copied with its backslash.
                sCompact.append(sChar).append(aJson.charAt(++sIdx));
                continue;
            }
            if (sChar == '"') {
                sInString = !sInString;
            } else if (!sInString && sChar == ' ') {
                continue;
            }
            sCompact.append(sChar);
        }
        return sCompact.toString();
    }

    /**
     * Processes field level operators ($gt, $in, $elemMatch, $regex, etc.).
     * Example: {"age": {"$gte": 20, "$lte": 50}}
     */
    private static String processFieldOperations(
            String aFieldName, Map<String, Object> aOperations, List<Object> aParameters) {
        StringBuilder sSqlBuilder = new StringBuilder();
        boolean sIsFirstOp = true;

        for (String sOper : aOperations.keySet()) {
            if (!sIsFirstOp) {
                sSqlBuilder.append(" AND ");
            }
            sIsFirstOp = false;

            Object sValue = aOperations.get(sOper);

            switch (sOper) {
                case "$exists":
                    sSqlBuilder.append(handleExistsOperator(aFieldName, sValue));
                    break;
                case "$elemMatch":
                    sSqlBuilder.append(handleElemMatchOperator(aFieldName, sValue));
                    break;
                case "$regex":
                    sSqlBuilder.append(handleRegexOperator(aFieldName, sValue, aParameters));
                    break;
                case "$ne":
                    sSqlBuilder.append(handleNeOperator(aFieldName, sValue, aParameters));
                    break;
                case "$nin":
                    sSqlBuilder.append(handleNinOperator(aFieldName, sValue, aParameters));
                    break;
                case "$not":
                    sSqlBuilder.append(handleFieldLevelNotOperator(aFieldName, sValue, aParameters));
                    break;
                default:
                    // 그 외 연산자는 비교 연산자로 처리
                    sSqlBuilder.append(handleComparisonOperator(aFieldName, sOper, sValue, aParameters));
                    break;
            }
        }

        // Parenthesised for the same reason. Several operators on one field are ANDed: {"$gte":
        // 20, "$lte": 50} on age gives (JSON_VALUE(DOCUMENT, '$.age') >= ? AND
        // JSON_VALUE(DOCUMENT, '$.age') <= ?) with parameters [20, 50].
        return "(" + sSqlBuilder.toString() + ")";
    }

    /**
     * Handles $exists operator.
     * Example: {"age": {"$exists": true}}
     */
    private static String handleExistsOperator(String aFieldName, Object aValue) {
        String sValidatedFieldName = validateFieldPath(aFieldName);
        // Only Boolean.FALSE negates. Any other value, including null, 0 or the string "false",
        // tests for existence.
        String sCondition = Boolean.FALSE.equals(aValue) ? "NOT " : "";
        return String.format("%sJSON_EXISTS(DOCUMENT, '$.%s')", sCondition, sValidatedFieldName);
    }

    /**
     * Handles $not operator at the field level.
     * Example: {"age": {"$not": {"$gt": 20}}}
     */
    private static String handleFieldLevelNotOperator(String aFieldName, Object aValue, List<Object> aParameters) {
        if (!(aValue instanceof Map)) {
            throw new IllegalArgumentException(String.format(ErrorMessages.OPERATOR_MUST_CONTAIN_OBJECT, "$not"));
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> sCastedValue = (Map<String, Object>) aValue;
        return "NOT (" + processFieldOperations(aFieldName, sCastedValue, aParameters) + ")";
    }

    /**
     * Handles $elemMatch operator for arrays.
     * Example: {"items": {"$elemMatch": {"price": {"$gt": 50}, "category": "electronics"}}}
     */
    private static String handleElemMatchOperator(String aFieldName, Object aValue) {
        String sValidatedFieldName = validateFieldPath(aFieldName);
        if (!(aValue instanceof Map)) {
            throw new IllegalArgumentException(ErrorMessages.ELEMMATCH_MUST_CONTAIN_OBJECT);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> sElemObj = (Map<String, Object>) aValue;

        // $elemMatch conditions are written as literals inside the path text and add nothing to
        // the parameter list, so this handler takes none. Example: {"price": {"$gt": 50}} on items
        // gives JSON_EXISTS(DOCUMENT, '$.items[*]? ((@.price > 50))').
        return String.format(
                "JSON_EXISTS(DOCUMENT, '$.%s[*]? (%s)')", sValidatedFieldName, processElemMatchCondition(sElemObj));
    }

    /**
     * JSON Path context for $elemMatch conditions (e.g., '@.price > 50 && @.category == "electronics"').
     */
    private static String processElemMatchCondition(Map<String, Object> aCondition) {
        StringBuilder sElemMatchBuilder = new StringBuilder();
        boolean sIsFirst = true;

        for (String sKey : aCondition.keySet()) {
            if (!sIsFirst) {
                sElemMatchBuilder.append(" && ");
            }
            sIsFirst = false;
            Object value = aCondition.get(sKey);

            // $exists, $regex and $size have no JSON path form here and are rejected before the
            // operator lookup.
            if (sKey.equals("$exists") || sKey.equals("$regex") || sKey.equals("$size")) {
                throw new IllegalArgumentException(String.format(ErrorMessages.UNSUPPORTED_OPERATOR_IN_ELEMMATCH_PATH, sKey));
            }

            // Top-level operators inside $elemMatch test the element itself through @. For
            // example, {"$gt": 5} gives @ > 5 for arrays of scalars.
            String jsonPathOp = mJsonPathOperatorMap.get(sKey);
            if (jsonPathOp != null) {
                // JSON Path 비교 연산자 처리 ($eq, $ne, $gt 등)
                sElemMatchBuilder.append("@").append(jsonPathOp).append(toLiteralForExists(value));
            } else if (sKey.equals("$in") || sKey.equals("$nin")) {
                sElemMatchBuilder.append(handleElemMatchInNinOperator("@", sKey, value));
            } else if (sKey.equals("$or") || sKey.equals("$and")) {
                sElemMatchBuilder.append(handleElemMatchLogicalOperator(sKey, value));
            } else if (sKey.equals("$not")) {
                sElemMatchBuilder.append(handleElemMatchNotOperator(value));
            } else if (value instanceof Map) {
                String sValidatedFieldName = validateFieldPath(sKey);
                @SuppressWarnings("unchecked")
                Map<String, Object> sCastedValue = (Map<String, Object>) value;
                sElemMatchBuilder.append(processElemMatchFieldOperations(sValidatedFieldName, sCastedValue));
            } else {
                String sValidatedFieldName = validateFieldPath(sKey);
                sElemMatchBuilder.append(handleElemMatchSimpleEquality(sValidatedFieldName, value));
            }
        }
        return sElemMatchBuilder.toString();
    }

    /**
     * $and, $or 논리 연산자를 $elemMatch 컨텍스트에서 처리.
     */
    private static String handleElemMatchLogicalOperator(String aOperatorKey, Object aValue) {
        if (!(aValue instanceof List)) {
            throw new IllegalArgumentException(String.format(ErrorMessages.ELEMMATCH_ARRAY_REQUIRED, aOperatorKey));
        }

        List<?> sInnerConditions = (List<?>) aValue;
        StringBuilder sBuilder = new StringBuilder("(");

        for (int sIdx = 0; sIdx < sInnerConditions.size(); sIdx++) {
            Object obj = sInnerConditions.get(sIdx);
            if (!(obj instanceof Map)) {
                throw new IllegalArgumentException(String.format(
                        ErrorMessages.ELEMMATCH_OBJECTS_REQUIRED,
                        aOperatorKey));
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> sCastedCond = (Map<String, Object>) obj;
            sBuilder.append(processElemMatchCondition(sCastedCond));
            if (sIdx < sInnerConditions.size() - 1) {
                // $or joins with || and $and with &&. The surrounding parentheses keep the group
                // intact when it is joined to siblings with &&.
                sBuilder.append(aOperatorKey.equals("$or") ? " || " : " && ");
            }
        }
        sBuilder.append(")");
        return sBuilder.toString();
    }

    /**
     * $not 연산자를 $elemMatch 컨텍스트에서 처리.
     */
    private static String handleElemMatchNotOperator(Object aValue) {
        if (!(aValue instanceof Map)) {
            throw new IllegalArgumentException(ErrorMessages.ELEMMATCH_NOT_MUST_CONTAIN_OBJECT);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> sCastedValue = (Map<String, Object>) aValue;
        return "!(" + processElemMatchCondition(sCastedValue) + ")";
    }

    /**
     * $elemMatch 컨텍스트에서 단순 동등 비교 처리 ($eq와 유사).
     */
    private static String handleElemMatchSimpleEquality(String aFieldName, Object aValue) {
        // The field name goes into the path text directly; callers validate it first.
        return "@." + aFieldName + " == " + toLiteralForExists(aValue);
    }

    /**
     * $elemMatch 내부의 필드 레벨 연산자 처리.
     */
    private static String processElemMatchFieldOperations(String aFieldName, Map<String, Object> aOperations) {
        assertNoDecimal128InElemMatchOps(aOperations);

        StringBuilder sBuilder = new StringBuilder("(");
        boolean sIsFirstOp = true;

        for (String sOp : aOperations.keySet()) {
            if (!sIsFirstOp) {
                sBuilder.append(" && ");
            }
            sIsFirstOp = false;
            Object sOpValue = aOperations.get(sOp);

            if (sOp.equals("$exists") || sOp.equals("$regex") || sOp.equals("$size")) {
                throw new IllegalArgumentException(String.format(ErrorMessages.UNSUPPORTED_OPERATOR_IN_ELEMMATCH, sOp));
            } else if (sOp.equals("$not")) {
                sBuilder.append(handleElemMatchFieldLevelNotOperator("@." + aFieldName, sOpValue));
            } else if (sOp.equals("$in") || sOp.equals("$nin")) {
                sBuilder.append(handleElemMatchInNinOperator("@." + aFieldName, sOp, sOpValue));
            } else {
                String jsonPathOp = mJsonPathOperatorMap.get(sOp);
                if (jsonPathOp != null) {
                    // JSON Path 비교 연산자 처리 ($eq, $ne, $gt 등)
                    sBuilder.append("@.")
                            .append(aFieldName)
                            .append(jsonPathOp)
                            .append(toLiteralForExists(sOpValue));
                } else {
                    throw new IllegalArgumentException(String.format(ErrorMessages.UNSUPPORTED_OPERATOR_FOR_FIELD, aFieldName, sOp));
                }
            }
        }
        sBuilder.append(")");
        return sBuilder.toString();
    }

    /**
     * $elemMatch 필드 연산에서 Decimal128 사용을 방지하는 가드.
     */
    private static void assertNoDecimal128InElemMatchOps(Map<String, Object> aOperations) {
        for (Object sOpValue : aOperations.values()) {
            Object sValueToInspect = sOpValue;
            // Only the first element of a list value is inspected, and an empty list passes.
            if (sOpValue instanceof List && !((List<?>) sOpValue).isEmpty()) {
                sValueToInspect = ((List<?>) sOpValue).get(0);
            }

            if (sValueToInspect instanceof Decimal128) {
                throw new IllegalArgumentException(ErrorMessages.ELEMMATCH_DECIMAL128_NOT_SUPPORTED);
            }
        }
    }

    /**
     * $elemMatch 컨텍스트에서 $not 연산자 처리.
     * Example: {"price": {"$not": {"$gt": 100}}} -> "!(@.price > 100)"
     */
    private static String handleElemMatchFieldLevelNotOperator(String aPath, Object aValue) {
        if (!(aValue instanceof Map)) {
            throw new IllegalArgumentException(ErrorMessages.ELEMMATCH_NOT_MUST_CONTAIN_OBJECT);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> sNotContent = (Map<String, Object>) aValue;
        StringBuilder sInnerBuilder = new StringBuilder();
        boolean sIsFirst = true;

        for (Map.Entry<String, Object> sEntry : sNotContent.entrySet()) {
            if (!sIsFirst) {
                sInnerBuilder.append(" && ");
            }
            sIsFirst = false;
            String sInnerOp = sEntry.getKey();
            Object sInnerValue = sEntry.getValue();
            String jsonPathOp = mJsonPathOperatorMap.get(sInnerOp);
            if (jsonPathOp != null) {
                // JSON Path 비교 연산자 처리 ($eq, $ne, $gt 등)
                sInnerBuilder
                        .append(aPath)
                        .append(jsonPathOp)
                        .append(toLiteralForExists(sInnerValue));
            } else {
                // Only plain comparison operators are allowed under $not here. $in, $nin and
                // nested $not are rejected.
                throw new IllegalArgumentException(String.format(ErrorMessages.UNSUPPORTED_OPERATOR_IN_ELEMMATCH_NOT, sInnerOp));
            }
        }
        return "!(" + sInnerBuilder.toString() + ")";
    }

    /**
     * $elemMatch 컨텍스트에서 $in 및 $nin 연산자 처리.
     * $in: (path == val1 || path == val2)
     * $nin: !((path == val1 || path == val2))
     */
    private static String handleElemMatchInNinOperator(String aPath, String aOperator, Object aValue) {
        if (!(aValue instanceof List)) {
            throw new IllegalArgumentException(String.format(ErrorMessages.OPERATOR_REQUIRES_ARRAY, aOperator));
        }

        List<?> sArray = (List<?>) aValue;
        boolean sIsNin = aOperator.equals("$nin");

        // An empty list yields the JSON path literal true for $nin and false for $in, mirroring
        // the SQL branches.
        if (sArray.isEmpty()) {
            // $in: false, $nin: true
            return sIsNin ? "true" : "false";
        }

        // 각 값과의 == 비교를 || 로 연결
        StringBuilder sBuilder = new StringBuilder();

        if (sIsNin) {
            sBuilder.append("!(");
        }

        sBuilder.append("(");

        for (int sIdx = 0; sIdx < sArray.size(); sIdx++) {
            if (sIdx > 0) {
                sBuilder.append(" || ");
            }
            // For $in on @.tag with ["a", "b"] this builds (@.tag == "a" || @.tag == "b"), and
            // $nin wraps it as !(...).
            sBuilder.append(aPath).append(" == ").append(toLiteralForExists(sArray.get(sIdx)));
        }

        sBuilder.append(")");

        if (sIsNin) {
            sBuilder.append(")");
        }

        return sBuilder.toString();
    }

    /**
     * Converts a value to a JSON_EXISTS literal.
     * String literals are embedded in a single-quoted SQL string, so backslashes,
     * double quotes and single quotes are escaped.
     */
    private static String toLiteralForExists(Object aValue) {
        // Null becomes the JSON path null literal, so {"x": null} inside $elemMatch tests @.x ==
        // null.
        if (aValue == null) {
            return "null";
        } else if (aValue instanceof String) {
            // Backslashes are doubled first so that the backslashes added for double quotes are
            // not doubled again. Single quotes are then doubled because the whole JSON path sits
            // inside a single-quoted SQL literal. Example: O'Re"il becomes "O''Re\"il".
            return "\"" + ((String) aValue).replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "''") + "\"";
        } else if (aValue instanceof Decimal128) {
            return aValue.toString();
        } else if (aValue instanceof Boolean || aValue instanceof Number) {
            return String.valueOf(aValue);
        } else if (aValue instanceof Date) {
            // Dates, binaries and arrays have no literal form in the path text and are rejected.
            throw new IllegalArgumentException(ErrorMessages.DATE_TYPE_NOT_SUPPORTED_JSON_EXISTS);
        } else if (aValue instanceof Binary) {
            throw new IllegalArgumentException(ErrorMessages.BINARY_TYPE_NOT_SUPPORTED_JSON_EXISTS);
        } else if (aValue instanceof List) {
            throw new IllegalArgumentException(ErrorMessages.ARRAY_TYPE_NOT_SUPPORTED_JSON_EXISTS);
        } else {
            throw new IllegalArgumentException(
                String.format(ErrorMessages.UNSUPPORTED_TYPE_IN_JSON_EXISTS, aValue.getClass().getName())
            );
        }
    }

    /**
     * Handles regular expressions using the $regex operator.
     * Example: {"name": {"$regex": "John"}}
     * Example: {"name": {"$regex": {"pattern": "John", "options": "i"}}}
     */
    private static String handleRegexOperator(String aFieldName, Object aValue, List<Object> aParameters) {
        String sValidatedFieldName = validateFieldPath(aFieldName);
        String sPattern;
        String sJsonValueFunc = "JSON_VALUE(DOCUMENT, '$.%s')";
        String sMatchParam = "";

        if (aValue instanceof String) {
            sPattern = (String) aValue;
        } else if (aValue instanceof Map) {
            Map<?, ?> sRegexObj = (Map<?, ?>) aValue;
            Object sPatternValue = sRegexObj.get("pattern");
            Object sOptionsValue = sRegexObj.get("options");

            if (!(sPatternValue instanceof String)) {
                throw new IllegalArgumentException(ErrorMessages.REGEX_PATTERN_REQUIRED);
            }

            sPattern = (String) sPatternValue;

            // 옵션이 null이 아닐 때만 String으로 캐스팅 시도
            if (sOptionsValue != null) {
                if (!(sOptionsValue instanceof String)) {
                    throw new IllegalArgumentException(ErrorMessages.REGEX_OPTIONS_STRING_REQUIRED);
                }

                String sActualOptions = (String) sOptionsValue;

                // 대소문자 구분 없음(i) 옵션만 처리
                if (sActualOptions.contains("i")) {
                    // Case-insensitive matching is asked of REGEXP_LIKE with its 'i' match
                    // parameter, so the pattern and its escapes such as \d stay as given. Options
                    // other than i are ignored.
                    sMatchParam = ", 'i'";
                }
            }

        } else {
            throw new IllegalArgumentException(ErrorMessages.REGEX_PATTERN_REQUIRED);
        }

        // The pattern is always bound as a parameter and never spliced into the SQL text.
        aParameters.add(sPattern);

        // REGEXP_LIKE를 사용하여 필드 값이 패턴과 일치하는지 검사
        return "REGEXP_LIKE(" + String.format(sJsonValueFunc, sValidatedFieldName) + ", ?" + sMatchParam + ")";
    }

    /**
     * Resolves MongoDB $ne semantics:
     * - $ne: null => field exists AND JSON_VALUE IS NOT NULL
     * - $ne: value => field does not exist OR JSON_VALUE != value
     */
    @SuppressWarnings("unchecked")
    private static String handleNeOperator(String aFieldName, Object aValue, List<Object> aParameters) {
        String sValidatedFieldName = validateFieldPath(aFieldName);

        // $ne null is the negation of the null equality: the field must exist and hold a non-null
        // value.
        if (aValue == null) {
            return String.format(
                    "(JSON_EXISTS(DOCUMENT, '$.%s') AND JSON_VALUE(DOCUMENT, '$.%s') IS NOT NULL)",
                    sValidatedFieldName,
                    sValidatedFieldName);
        } else if (aValue instanceof Map) {
            // 1. Map을 정렬하여 JSON 문자열 생성 (최상위 key 정렬)
            String jsonString = compactJson(new Document(new TreeMap<>((Map<String, Object>) aValue)).toJson());

            // 2. 생성된 문자열을 파라미터로 추가하고, JSON_QUERY 함수를 사용
            aParameters.add(jsonString);
            // Same text comparison as for equality, negated. A missing field also matches.
            return String.format(
                    "(NOT JSON_EXISTS(DOCUMENT, '$.%s') OR JSON_QUERY(DOCUMENT, '$.%s') != ?)",
                    sValidatedFieldName, sValidatedFieldName);
        } else if (aValue instanceof List) {
            // List를 정렬하지 않고 JSON 배열 문자열로 변환 (순서 보존)
            String jsonArrayString = convertListToJsonArrayString((List<?>) aValue);

            // 생성된 문자열을 파라미터로 추가하고, JSON_QUERY 함수를 사용
            aParameters.add(jsonArrayString);
            return String.format(
                    "(NOT JSON_EXISTS(DOCUMENT, '$.%s') OR JSON_QUERY(DOCUMENT, '$.%s') != ?)",
                    sValidatedFieldName, sValidatedFieldName);
        } else {
            // A missing field satisfies $ne, so NOT JSON_EXISTS is ORed in and documents without
            // the field still match.
            addParameter(aParameters, aValue);
            String jsonValueExpr = getJsonValueExpression(sValidatedFieldName, aValue);
            return String.format("(NOT JSON_EXISTS(DOCUMENT, '$.%s') OR %s != ?)", sValidatedFieldName, jsonValueExpr);
        }
    }

    /**
     * Handles $nin operator using JSON_EXISTS with NOT.
     */
    private static String handleNinOperator(String aFieldName, Object aValue, List<Object> aParameters) {
        String sValidatedFieldName = validateFieldPath(aFieldName);
        if (!(aValue instanceof List)) {
            throw new IllegalArgumentException(String.format(ErrorMessages.OPERATOR_REQUIRES_ARRAY, "$nin"));
        }
        List<?> sNinArray = (List<?>) aValue;
        if (sNinArray.isEmpty()) {
            // An empty $nin excludes nothing, so every document matches.
            return "(1=1)";
        }
        StringBuilder sPlaceholders = new StringBuilder();
        for (int sIdx = 0; sIdx < sNinArray.size(); sIdx++) {
            if (sIdx > 0) {
                sPlaceholders.append(", ");
            }
            sPlaceholders.append("?");
        }
        // Each $nin value goes through addParameter, so booleans and Decimal128 are converted the
        // same way as single values.
        addParameters(aParameters, sNinArray);
        return String.format(
                "(NOT JSON_EXISTS(DOCUMENT, '$.%s') OR %s NOT IN (%s))",
                sValidatedFieldName, getJsonValueExpression(sValidatedFieldName, aValue), sPlaceholders);
    }

    /**
     * Handles comparison operators.
     * Example: {"age": {"$gt": 20}}, {"tags": {"$in": ["a", "b"]}}
     */
    private static String handleComparisonOperator(
            String aFieldName, String aOperator, Object aValue, List<Object> aParameters) {
        String sValidatedFieldName = validateFieldPath(aFieldName);
        String sSqlOp = mOperatorMap.get(aOperator);
        // Operators absent from the SQL map, such as $size, are rejected here. $ne, $nin and $not
        // never reach this method because processFieldOperations handles them first.
        if (sSqlOp == null) {
            throw new IllegalArgumentException(String.format(ErrorMessages.UNSUPPORTED_OPERATOR, aOperator));
        }

        String jsonValueExpr = getJsonValueExpression(sValidatedFieldName, aValue);

        // $eq delegates so that null, embedded documents and arrays follow the same rules as a
        // plain {"field": value}. The expression built just above is not used on this path.
        if ("$eq".equals(aOperator)) {
            // $eq는 handleSimpleEquality를 호출 (List/Map 처리 포함)
            return handleSimpleEquality(sValidatedFieldName, aValue, aParameters);
        } else if ("$in".equals(aOperator)) {
            if (!(aValue instanceof List)) {
                throw new IllegalArgumentException(String.format(ErrorMessages.OPERATOR_REQUIRES_ARRAY, "$in"));
            }
            // JSON_VALUE 컨텍스트에서는 List가 단순 값 배열이므로 $in 처리는 현재 방식(JSON_VALUE IN (?, ?))을 유지
            List<?> sInArray = (List<?>) aValue;

            if (sInArray.isEmpty()) {
                // An empty $in matches nothing. (1=0) also avoids writing an empty IN () list.
                return "(1=0)";
            }
            StringBuilder sPlaceholders = new StringBuilder();
            for (int sIdx = 0; sIdx < sInArray.size(); sIdx++) {
                if (sIdx > 0) {
                    sPlaceholders.append(", ");
                }
                sPlaceholders.append("?");
            }
            addParameters(aParameters, sInArray);
            return String.format("%s IN (%s)", jsonValueExpr, sPlaceholders);
        } else {
            // $gt, $gte, $lt, $lte 등
            addParameter(aParameters, aValue);
            return String.format("%s%s?", jsonValueExpr, sSqlOp);
        }
    }

    /**
     * Returns the JSON_VALUE expression for a field based on the value type.
     * Decimal128 and Long values (or lists starting with them) are extracted and cast to a numeric type.
     */
    private static String getJsonValueExpression(String aFieldName, Object aValue) {
        String sValidatedFieldName = validateFieldPath(aFieldName);

        // Decimal128 values are read from the $numberDecimal wrapper and cast to NUMBER, which
        // keeps their fraction, before comparing.
        if (aValue instanceof Decimal128) {
            // $numberDecimal extraction, then CAST to NUMBER
            return String.format(
                    "CAST(JSON_VALUE(DOCUMENT, '$.%s.\"$numberDecimal\"') AS NUMBER)", sValidatedFieldName);
        } else if (aValue instanceof Long) {
            // Use NVL with CAST to BIGINT for 64-bit Long values
            // Order: $numberLong first, fallback to direct value
            String nvlExpr = String.format(
                "NVL(JSON_VALUE(DOCUMENT, '$.%s.\"$numberLong\"'), JSON_VALUE(DOCUMENT, '$.%s'))",
                sValidatedFieldName, sValidatedFieldName);
            // NVL reads the $numberLong wrapper first and falls back to the plain value, so {"n":
            // {"$numberLong": "5"}} and {"n": 5} both compare as BIGINT 5.
            return String.format("CAST(%s AS BIGINT)", nvlExpr);
        } else if (aValue instanceof List<?> sList && !sList.isEmpty()) {
            // For list, if the first element is a Decimal128 or Long, use the corresponding CAST and extraction logic.
            // (This assumes all elements in the list are of the same type to simplify the SQL query)
            Object sFirstElement = sList.get(0);
            // The cast is chosen from the first element alone and applies to the comparison with
            // every bound value in the list.
            if (sFirstElement instanceof Decimal128) {
                return String.format(
                        "CAST(JSON_VALUE(DOCUMENT, '$.%s.\"$numberDecimal\"') AS NUMBER)", sValidatedFieldName);
            }
            if (sFirstElement instanceof Long) {
                String nvlExpr = String.format(
                    "NVL(JSON_VALUE(DOCUMENT, '$.%s.\"$numberLong\"'), JSON_VALUE(DOCUMENT, '$.%s'))",
                    sValidatedFieldName, sValidatedFieldName);
                return String.format("CAST(%s AS BIGINT)", nvlExpr);
            }
        }

        // Default: plain JSON_VALUE
        return String.format("JSON_VALUE(DOCUMENT, '$.%s')", sValidatedFieldName);
    }

    private static void addParameter(List<Object> aParameters, Object aValue) {
        // Booleans are bound as the strings "true" and "false", and Decimal128 as BigDecimal. Date
        // and Binary are rejected. Anything else, null included, is bound as is.
        if (aValue instanceof Boolean) {
            // boolean은 문자열로 전달
            aParameters.add(aValue.toString());
        } else if (aValue instanceof Decimal128) {
            // Decimal128: BigDecimal로 변환하여 전달
            aParameters.add(((Decimal128) aValue).bigDecimalValue());
        } else if (aValue instanceof Date) {
            throw new IllegalArgumentException(ErrorMessages.DATE_TYPE_NOT_SUPPORTED_PARAM);
        } else if (aValue instanceof Binary) {
            throw new IllegalArgumentException(ErrorMessages.BINARY_TYPE_NOT_SUPPORTED_PARAM);
        } else {
            aParameters.add(aValue);
        }
    }

    private static void addParameters(List<Object> aParameters, List<?> aValues) {
        for (Object sValue : aValues) {
            addParameter(aParameters, sValue);
        }
    }
}
