/*
 * Stand-in (not part of Telvirel): the parts of Telvirel's SQL dialect that H2 lacks, as the
 * project's SQL uses them. Accounts own a schema of their own; TYPESETs and packages are recorded
 * in the SYSTEM_ catalog (packages with their source, which PackageCall runs); OFFSET, which counts
 * from 1 in Telvirel, is given to H2 counted from 0.
 */
package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TelvirelDialect {
    private static final String NAME = "(\"[^\"]+\"|[A-Za-z_][\\w$#]*)";
    private static final Pattern CREATE_USER = Pattern.compile(
        "(?is)\\s*CREATE\\s+USER\\s+" + NAME + "\\s+IDENTIFIED\\s+BY\\s+(\"[^\"]*\"|[^\\s;]+)\\s*;?\\s*");
    private static final Pattern DROP_USER = Pattern.compile("(?is)\\s*DROP\\s+USER\\s+" + NAME + "\\s+CASCADE\\s*;?\\s*");
    private static final Pattern CREATE_TYPESET = Pattern.compile(
        "(?is)\\s*CREATE\\s+TYPESET\\s+" + NAME + "\\b.*");
    private static final Pattern CREATE_PACKAGE = Pattern.compile(
        "(?is)\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?PACKAGE\\s+(BODY\\s+)?" + NAME + "\\b.*");
    private static final Pattern GRANT_EXECUTE = Pattern.compile("(?is)\\s*GRANT\\s+EXECUTE\\s+ON\\s+.*");
    private static final Pattern OFFSET = Pattern.compile("(?is)(\\s*SELECT\\b.*\\bOFFSET\\s+)(\\d+)(\\s*;?\\s*)");

    /** OBJECT_TYPE of a TYPESET in SYSTEM_.SYS_PROCEDURES_ */
    private static final int TYPESET_OBJECT_TYPE = 3;

    private TelvirelDialect() {
    }

    /** Name as the catalog keeps it: unquoted names in upper case, quoted ones as written. */
    static String normalize(String aName) {
        return aName.startsWith("\"") ? aName.substring(1, aName.length() - 1) : aName.toUpperCase();
    }

    static String quote(String aName) {
        return "\"" + aName.replace("\"", "\"\"") + "\"";
    }

    /** Returns the H2 form of a statement that is prepared. */
    static String rewrite(String aSql) {
        Matcher sMatcher = OFFSET.matcher(aSql);
        if (sMatcher.matches()) {
            return sMatcher.group(1) + (Long.parseLong(sMatcher.group(2)) - 1) + sMatcher.group(3);
        }
        return aSql;
    }

    /**
     * Carries out the statements that H2 has no form of, or returns the H2 form of the statement.
     *
     * @return the statement for H2 to run, or null when it was carried out here
     */
    static String execute(Connection aH2, String aSql) throws SQLException {
        Matcher sMatcher;
        if ((sMatcher = CREATE_USER.matcher(aSql)).matches()) {
            String sUser = quote(normalize(sMatcher.group(1)));
            String sPassword = sMatcher.group(2).replaceAll("^\"|\"$", "").replace("'", "''");
            // The stand-in does not enforce object privileges, so every account may use every object.
            run(aH2, "CREATE USER " + sUser + " PASSWORD '" + sPassword + "' ADMIN");
            run(aH2, "CREATE SCHEMA " + sUser + " AUTHORIZATION " + sUser);
            return null;
        }
        if ((sMatcher = DROP_USER.matcher(aSql)).matches()) {
            String sUser = normalize(sMatcher.group(1));
            if (exists(aH2, "SELECT 1 FROM INFORMATION_SCHEMA.USERS WHERE NAME = ?", sUser)) {
                run(aH2, "DROP SCHEMA IF EXISTS " + quote(sUser) + " CASCADE");
                update(aH2, "DELETE FROM SYSTEM_.SYS_PROCEDURES_ WHERE OWNER = ?", sUser);
                update(aH2, "DELETE FROM SYSTEM_.SYS_PACKAGES_ WHERE OWNER = ?", sUser);
            }
            // H2 reports a missing user as "not found".
            run(aH2, "DROP USER " + quote(sUser));
            return null;
        }
        if ((sMatcher = CREATE_TYPESET.matcher(aSql)).matches()) {
            String sOwner = aH2.getSchema();
            String sName = normalize(sMatcher.group(1));
            if (exists(aH2, "SELECT 1 FROM SYSTEM_.SYS_PROCEDURES_ WHERE OWNER = ? AND PROC_NAME = ?", sOwner, sName)) {
                throw new SQLException("Typeset \"" + sName + "\" already exists", "42S01");
            }
            update(aH2, "INSERT INTO SYSTEM_.SYS_PROCEDURES_(OWNER, PROC_NAME, OBJECT_TYPE) VALUES(?, ?, ?)",
                sOwner, sName, TYPESET_OBJECT_TYPE);
            return null;
        }
        if ((sMatcher = CREATE_PACKAGE.matcher(aSql)).matches()) {
            String sOwner = aH2.getSchema();
            String sName = normalize(sMatcher.group(3));
            String sPart = sMatcher.group(2) == null ? "SPEC" : "BODY";
            if (sMatcher.group(1) == null && exists(aH2, "SELECT 1 FROM SYSTEM_.SYS_PACKAGES_ WHERE OWNER = ? AND PACKAGE_NAME = ? AND "
                    + sPart + " IS NOT NULL", sOwner, sName)) {
                throw new SQLException("Package \"" + sName + "\" already exists", "42S01");
            }
            update(aH2, "MERGE INTO SYSTEM_.SYS_PACKAGES_(OWNER, PACKAGE_NAME) KEY(OWNER, PACKAGE_NAME) VALUES(?, ?)",
                sOwner, sName);
            update(aH2, "UPDATE SYSTEM_.SYS_PACKAGES_ SET " + sPart + " = ? WHERE OWNER = ? AND PACKAGE_NAME = ?",
                aSql.trim(), sOwner, sName);
            return null;
        }
        if (GRANT_EXECUTE.matcher(aSql).matches()) {
            // Object privileges are not enforced by the stand-in.
            return null;
        }
        return rewrite(aSql);
    }

    private static void run(Connection aH2, String aSql) throws SQLException {
        try (Statement sStmt = aH2.createStatement()) {
            sStmt.execute(aSql);
        }
    }

    private static void update(Connection aH2, String aSql, Object... aValues) throws SQLException {
        try (PreparedStatement sStmt = prepare(aH2, aSql, aValues)) {
            sStmt.executeUpdate();
        }
    }

    private static boolean exists(Connection aH2, String aSql, Object... aValues) throws SQLException {
        try (PreparedStatement sStmt = prepare(aH2, aSql, aValues); ResultSet sRs = sStmt.executeQuery()) {
            return sRs.next();
        }
    }

    static PreparedStatement prepare(Connection aH2, String aSql, Object... aValues) throws SQLException {
        PreparedStatement sStmt = aH2.prepareStatement(aSql);
        for (int sIdx = 0; sIdx < aValues.length; sIdx++) {
            sStmt.setObject(sIdx + 1, aValues[sIdx]);
        }
        return sStmt;
    }
}
