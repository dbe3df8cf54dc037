/*
 * Stand-in (not part of Telvirel): runs a package routine for prepareCall("{ CALL owner.pkg.proc(?, ...) }")
 * and prepareCall("{ ? = CALL owner.pkg.func(?, ...) }"). The routine's source is read from
 * SYSTEM_.SYS_PACKAGES_ and run statement by statement, with names resolved in the owner's schema.
 * Only the statements that the project's packages use are known: INSERT, UPDATE and DELETE with
 * parameter names as values, SELECT ... INTO, RETURN, OPEN cursor FOR SELECT (whose rows are the
 * call's result set), and an EXCEPTION WHEN NO_DATA_FOUND handler.
 */
package Telvirel.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PackageCall implements InvocationHandler {
    private static final Pattern CALL = Pattern.compile(
        "(?is)\\s*\\{\\s*(\\?\\s*=\\s*)?CALL\\s+([\\w$#]+)\\.([\\w$#]+)\\.([\\w$#]+)\\s*(\\((.*)\\))?\\s*}\\s*");
    private static final Pattern SELECT_INTO = Pattern.compile("(?is)SELECT\\s+(.*?)\\s+INTO\\s+(.*?)\\s+(FROM\\s.*)");
    private static final Pattern OPEN_FOR = Pattern.compile("(?is)OPEN\\s+\\w+\\s+FOR\\s+(.*)");

    private final Connection mH2;
    private final String mOwner;
    private final String mPackage;
    private final String mRoutine;
    private final boolean mIsFunction;
    /** Values by JDBC index: IN values as bound, OUT values and the return value after execute */
    private final Map<Integer, Object> mValues = new HashMap<>();
    private final List<PreparedStatement> mStatements = new ArrayList<>();
    private ResultSet mResultSet;

    private PackageCall(Connection aH2, Matcher aCall) {
        mH2 = aH2;
        mIsFunction = aCall.group(1) != null;
        mOwner = TelvirelDialect.normalize(aCall.group(2));
        mPackage = TelvirelDialect.normalize(aCall.group(3));
        mRoutine = aCall.group(4);
    }

    /** Returns the call, or null when the SQL does not call a package routine. */
    static PackageCall parse(Connection aH2, String aSql) {
        Matcher sMatcher = CALL.matcher(aSql);
        return sMatcher.matches() ? new PackageCall(aH2, sMatcher) : null;
    }

    CallableStatement proxy() {
        return (CallableStatement) Proxy.newProxyInstance(PackageCall.class.getClassLoader(),
            new Class<?>[] {CallableStatement.class}, this);
    }

    @Override
    public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
        switch (aMethod.getName()) {
            // Only setString and setDate bind values here. Other setters such as setInt fall to
            // the default branch and throw SQLFeatureNotSupportedException, whereas a JDBC
            // CallableStatement accepts them.
            case "setString", "setDate" -> mValues.put((Integer) aArgs[0], aArgs[1]);
            // registerOutParameter records nothing in this stub: the SQL type is ignored, and any
            // index can be read back after execute.
            case "registerOutParameter" -> { }
            case "execute" -> {
                run();
                return mResultSet != null;
            }
            case "executeQuery" -> {
                run();
                if (mResultSet == null) {
                    throw new SQLException("Routine " + mPackage + "." + mRoutine + " opened no cursor");
                }
                return mResultSet;
            }
            case "getInt", "getString", "getDate" -> {
                return get(aMethod.getName(), (Integer) aArgs[0]);
            }
            case "close" -> close();
            case "toString" -> {
                return "CALL " + mOwner + "." + mPackage + "." + mRoutine;
            }
            case "hashCode" -> {
                return System.identityHashCode(aProxy);
            }
            case "equals" -> {
                return aProxy == aArgs[0];
            }
            // Any method not listed here, such as wasNull or getObject, throws in this stub, where
            // JDBC's CallableStatement declares them for every statement.
            default -> throw new SQLFeatureNotSupportedException(aMethod.getName());
        }
        return null;
    }

    private Object get(String aGetter, int aIndex) {
        Object sValue = mValues.get(aIndex);
        return switch (aGetter) {
            case "getInt" -> sValue == null ? 0 : ((Number) sValue).intValue();
            case "getString" -> sValue == null ? null : sValue.toString();
            default -> sValue instanceof java.util.Date sDate ? new java.sql.Date(sDate.getTime()) : null;
        };
    }

    /**
     * close frees the prepared statements but does not mark the call closed, so later calls still
     * run, unlike JDBC, where methods on a closed statement throw SQLException.
     */
    private void close() throws SQLException {
        for (PreparedStatement sStmt : mStatements) {
            sStmt.close();
        }
    }

    private void run() throws SQLException {
        Routine sRoutine = Routine.find(loadBody(), mRoutine);
        if (sRoutine == null) {
            throw new SQLException("Routine " + mOwner + "." + mPackage + "." + mRoutine + " not found", "42000");
        }
        Map<String, Object> sVariables = new HashMap<>();
        int sFirstArg = mIsFunction ? 2 : 1;
        for (int sIdx = 0; sIdx < sRoutine.mParameters.size(); sIdx++) {
            sVariables.put(sRoutine.mParameters.get(sIdx), mValues.get(sFirstArg + sIdx));
        }
        String sSchema = mH2.getSchema();
        mH2.setSchema(mOwner);
        try {
            Object sReturned;
            try {
                sReturned = runStatements(sRoutine.mStatements, sVariables);
            } catch (NoDataFound sEx) {
                if (sRoutine.mNoDataFoundHandler == null) {
                    throw new SQLException("No data found", "02000");
                }
                sReturned = runStatements(sRoutine.mNoDataFoundHandler, sVariables);
            }
            for (int sIdx = 0; sIdx < sRoutine.mParameters.size(); sIdx++) {
                mValues.put(sFirstArg + sIdx, sVariables.get(sRoutine.mParameters.get(sIdx)));
            }
            if (mIsFunction) {
                mValues.put(1, sReturned);
            }
        } finally {
            mH2.setSchema(sSchema);
        }
    }

    private String loadBody() throws SQLException {
        try (PreparedStatement sStmt = TelvirelDialect.prepare(mH2,
                "SELECT BODY FROM SYSTEM_.SYS_PACKAGES_ WHERE OWNER = ? AND PACKAGE_NAME = ?", mOwner, mPackage);
             ResultSet sRs = sStmt.executeQuery()) {
            if (!sRs.next() || sRs.getString(1) == null) {
                throw new SQLException("Package body " + mOwner + "." + mPackage + " not found", "42000");
            }
            return sRs.getString(1);
        }
    }

    /** Runs the statements until RETURN; returns the returned value, or null. */
    private Object runStatements(List<String> aStatements, Map<String, Object> aVariables) throws SQLException {
        for (String sStatement : aStatements) {
            Matcher sMatcher;
            if (sStatement.regionMatches(true, 0, "RETURN", 0, 6)) {
                String sExpression = sStatement.substring(6).trim();
                if (aVariables.containsKey(sExpression.toUpperCase())) {
                    return aVariables.get(sExpression.toUpperCase());
                }
                try (ResultSet sRs = query("SELECT " + sExpression, aVariables)) {
                    sRs.next();
                    return sRs.getObject(1);
                }
            } else if ((sMatcher = SELECT_INTO.matcher(sStatement)).matches()) {
                try (ResultSet sRs = query("SELECT " + sMatcher.group(1) + " " + sMatcher.group(3), aVariables)) {
                    if (!sRs.next()) {
                        throw new NoDataFound();
                    }
                    String[] sTargets = sMatcher.group(2).split(",");
                    for (int sIdx = 0; sIdx < sTargets.length; sIdx++) {
                        aVariables.put(sTargets[sIdx].trim().toUpperCase(), sRs.getObject(sIdx + 1));
                    }
                }
            } else if ((sMatcher = OPEN_FOR.matcher(sStatement)).matches()) {
                mResultSet = query(sMatcher.group(1), aVariables);
            } else {
                prepare(sStatement, aVariables).executeUpdate();
            }
        }
        return null;
    }

    private ResultSet query(String aSql, Map<String, Object> aVariables) throws SQLException {
        return prepare(aSql, aVariables).executeQuery();
    }

    /** Prepares a statement with each variable name outside quotes bound as a parameter. */
    private PreparedStatement prepare(String aSql, Map<String, Object> aVariables) throws SQLException {
        StringBuilder sSql = new StringBuilder();
        List<Object> sValues = new ArrayList<>();
        int sPos = 0;
        while (sPos < aSql.length()) {
            char sChar = aSql.charAt(sPos);
            if (sChar == '\'' || sChar == '"') {
                int sEnd = aSql.indexOf(sChar, sPos + 1);
                sEnd = sEnd < 0 ? aSql.length() - 1 : sEnd;
                sSql.append(aSql, sPos, sEnd + 1);
                sPos = sEnd + 1;
            } else if (Character.isLetter(sChar) || sChar == '_') {
                int sEnd = sPos;
                while (sEnd < aSql.length() && (Character.isLetterOrDigit(aSql.charAt(sEnd)) || "_$#.".indexOf(aSql.charAt(sEnd)) >= 0)) {
                    sEnd++;
                }
                String sWord = aSql.substring(sPos, sEnd);
                if (aVariables.containsKey(sWord.toUpperCase())) {
                    sSql.append('?');
                    sValues.add(aVariables.get(sWord.toUpperCase()));
                } else {
                    sSql.append(sWord);
                }
                sPos = sEnd;
            } else {
                sSql.append(sChar);
                sPos++;
            }
        }
        PreparedStatement sStmt = TelvirelDialect.prepare(mH2, sSql.toString(), sValues.toArray());
        mStatements.add(sStmt);
        return sStmt;
    }

    /** SELECT ... INTO found no row. */
    private static final class NoDataFound extends SQLException {
        private static final long serialVersionUID = 1L;
    }

    /** A routine of a package body: parameter names in order, statements and the NO_DATA_FOUND handler. */
    private static final class Routine {
        private final List<String> mParameters = new ArrayList<>();
        private List<String> mStatements;
        private List<String> mNoDataFoundHandler;

        static Routine find(String aBody, String aName) {
            Matcher sHeader = Pattern.compile("(?is)\\b(PROCEDURE|FUNCTION)\\s+" + Pattern.quote(aName) + "\\b").matcher(aBody);
            if (!sHeader.find()) {
                return null;
            }
            Routine sRoutine = new Routine();
            int sPos = sHeader.end();
            while (Character.isWhitespace(aBody.charAt(sPos))) {
                sPos++;
            }
            if (aBody.charAt(sPos) == '(') {
                int sDepth = 0;
                int sStart = sPos + 1;
                for (; ; sPos++) {
                    char sChar = aBody.charAt(sPos);
                    if (sChar == '(') {
                        sDepth++;
                    } else if (sChar == ')' && --sDepth == 0) {
                        break;
                    } else if (sChar == ',' && sDepth == 1) {
                        sRoutine.addParameter(aBody.substring(sStart, sPos));
                        sStart = sPos + 1;
                    }
                }
                sRoutine.addParameter(aBody.substring(sStart, sPos));
            }
            Matcher sBlock = Pattern.compile("(?is)\\bBEGIN\\b(.*?)\\bEND\\s*;").matcher(aBody);
            if (!sBlock.find(sPos)) {
                return null;
            }
            String[] sParts = sBlock.group(1).split("(?i)\\bEXCEPTION\\b", 2);
            sRoutine.mStatements = split(sParts[0]);
            if (sParts.length > 1) {
                Matcher sHandler = Pattern.compile("(?is)\\s*WHEN\\s+NO_DATA_FOUND\\s+THEN\\s+(.*)").matcher(sParts[1]);
                if (sHandler.matches()) {
                    sRoutine.mNoDataFoundHandler = split(sHandler.group(1));
                }
            }
            return sRoutine;
        }

        private void addParameter(String aDeclaration) {
            mParameters.add(aDeclaration.trim().split("\\s+")[0].toUpperCase());
        }

        /** Splits on semicolons outside quotes. */
        private static List<String> split(String aText) {
            List<String> sStatements = new ArrayList<>();
            StringBuilder sCurrent = new StringBuilder();
            char sQuote = 0;
            for (char sChar : aText.toCharArray()) {
                if (sQuote != 0) {
                    sQuote = sChar == sQuote ? 0 : sQuote;
                } else if (sChar == '\'' || sChar == '"') {
                    sQuote = sChar;
                } else if (sChar == ';') {
                    if (!sCurrent.toString().isBlank()) {
                        sStatements.add(sCurrent.toString().trim());
                    }
                    sCurrent.setLength(0);
                    continue;
                }
                sCurrent.append(sChar);
            }
            if (!sCurrent.toString().isBlank()) {
                sStatements.add(sCurrent.toString().trim());
            }
            return sStatements;
        }
    }
}
