package com.telvirel.document.installer;

import com.telvirel.document.exception.ErrorMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * SQL file executor utility for database installation/uninstallation
 *
 * <p>This class provides static methods to:</p>
 * <ul>
 *   <li>Load SQL files from resources</li>
 *   <li>Perform variable substitution (${VARIABLE_NAME})</li>
 *   <li>Execute SQL statements intelligently</li>
 *   <li>Parse SQL with comment handling</li>
 * </ul>
 *
 * <p>Variable substitution allows SQL files to be parameterized.</p>
 *
 * <p>SQL execution features:</p>
 * <ul>
 *   <li>Splits multiple statements by semicolon (;)</li>
 *   <li>Handles PL/SQL package blocks (ending with /)</li>
 *   <li>Skips line comments (--) and javadoc-style block comments</li>
 *   <li>Ignores "already exists" errors for idempotency</li>
 * </ul>
 */
public class SqlExecutor {

    private static final InstallerConsole UI = InstallerConsole.getInstance();

    private SqlExecutor() {
    }

    /**
     * Load SQL file from resources with variable substitution
     */
    public static void executeSqlFile(
        Connection connection,
        String resourcePath,
        Map<String, String> variables
    ) throws SQLException, IOException {

        String sql = loadSqlFile(resourcePath);

        // Variable substitution
        for (String key : variables.keySet()) {
            // Placeholders take the form ${KEY}, with the key matched exactly and
            // case-sensitively. Placeholders with no entry stay in the SQL unchanged. A null value
            // makes replace throw NullPointerException. Substitution happens before parsing, so a
            // value containing ';' or '--' is split or stripped like the SQL around it.
            String placeholder = "${" + key + "}";
            String value = variables.get(key);
            sql = sql.replace(placeholder, value);
        }

        executeSql(connection, sql);
    }

    /**
     * Overloaded method - load SQL file from resources with specified class loader
     */
    public static void executeSqlFile(
        Connection connection,
        String resourcePath,
        Map<String, String> variables,
        Class<?> classForLoader
    ) throws SQLException, IOException {

        // Same substitution as above, but the file is resolved through the given class's loader.
        String sql = loadSqlFile(resourcePath, classForLoader);

        // Variable substitution
        for (String key : variables.keySet()) {
            String placeholder = "${" + key + "}";
            String value = variables.get(key);
            sql = sql.replace(placeholder, value);
        }

        executeSql(connection, sql);
    }

    public static String loadSqlFile(String resourcePath) throws IOException {
        return loadSqlFile(resourcePath, SqlExecutor.class);
    }

    /**
     * Overloaded method - use specified class loader
     */
    public static String loadSqlFile(String resourcePath, Class<?> classForLoader) throws IOException {
        // The leading slash makes the path absolute from the classpath root, so every file must
        // sit under /sql/.
        try (InputStream inputStream = classForLoader.getResourceAsStream("/sql/" + resourcePath)) {
            if (inputStream == null) {
                throw new IOException(String.format(ErrorMessages.SQL_FILE_NOT_FOUND, resourcePath));
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // lines() drops both \n and \r\n terminators. Rejoining with \n therefore
                // normalises CRLF files, which the line-based parsing relies on.
                return reader.lines().collect(Collectors.joining("\n"));
            }
        }
    }

    /**
     * Execute SQL
     */
    public static void executeSql(Connection connection, String sql) throws SQLException {

        List<String> statements = parseSqlStatements(sql);

        // One Statement is reused for the whole file. A fatal error stops the remaining
        // statements, and nothing here rolls back the ones already run.
        try (Statement stmt = connection.createStatement()) {
            for (String sqlStatement : statements) {
                // Skip empty statements
                if (sqlStatement.trim().isEmpty()) {
                    continue;
                }

                try {
                    // Whitespace is collapsed so a multi-line statement logs on one line.
                    UI.printInfo("Executing SQL: " + sqlStatement.replaceAll("\\s+", " "));
                    stmt.execute(sqlStatement);
                } catch (SQLException e) {
                    // Handle duplicate errors as warnings (idempotency)
                    String errorMsg = e.getMessage();
                    // Errors are told apart only by message text. Any message containing "already"
                    // is skipped, which covers more than "already exists". "not been granted" is
                    // also skipped, so revoking an absent grant passes.
                    if (errorMsg != null) {
                        String lowerErrorMsg = errorMsg.toLowerCase();
                        // Check for "already exists" or duplicate-related errors
                        if (lowerErrorMsg.contains("already exists") ||
                            lowerErrorMsg.contains("already") ||
                            lowerErrorMsg.contains("duplicate") ||
                            lowerErrorMsg.contains("중복") ||
                            lowerErrorMsg.contains("not been granted")) {
                            // Warn and continue for duplicate errors
                            UI.printWarning("Already exists (skipped): " + sqlStatement.replaceAll("\\s+", " "));
                        } else {
                            // Throw other errors
                            throw new SQLException(String.format(ErrorMessages.SQL_EXECUTION_FAILED, sqlStatement), e);
                        }
                    } else {
                        // With no message, the error can't be classified, so it is always fatal.
                        throw new SQLException(String.format(ErrorMessages.SQL_EXECUTION_FAILED, sqlStatement), e);
                    }
                }
            }
        }
    }

    /**
     * Parse SQL statements with comment removal and multi-statement support
     * - Separates PL/SQL blocks (package) split by "/"
     * - Regular SQL statements split by ";"
     */
    private static List<String> parseSqlStatements(String sql) {
        // Remove comments (line: --, block: /** ... */)
        String cleanedSql = cleanSqlComment(sql);

        // Separate blocks split by "/" (for PL/SQL packages)
        // Note: "/" must be on a separate line (line beginning, whitespace allowed)
        String[] blockStatements = cleanedSql.split("(?m)^\\s*/\\s*$");

        // A separator must be a line holding only "/" and whitespace. A "/" anywhere else stays
        // inside the block.
        List<String> statements = new ArrayList<>();

        for (String block : blockStatements) {
            String trimmedBlock = block.trim();

            // Skip empty blocks
            if (trimmedBlock.isEmpty()) {
                continue;
            }

            // Check if block is a complete CREATE statement (TYPESET, PACKAGE)
            String upperBlock = trimmedBlock.toUpperCase();
            // These bodies contain their own ';', so the block is kept whole. Only a block that
            // starts with one of these prefixes qualifies, so a package or typeset that follows
            // other statements needs a "/" line before it.
            if (upperBlock.startsWith("CREATE TYPESET") ||
                upperBlock.startsWith("CREATE PACKAGE") ||
                upperBlock.startsWith("CREATE OR REPLACE PACKAGE")) {
                // Add as complete statement
                statements.add(trimmedBlock);
            } else {
                // Split regular SQL by semicolon
                String[] parts = trimmedBlock.split(";");

                for (String part : parts) {
                    // Example: "A; B;" yields "A;" and "B;". The empty piece after the last ';' is
                    // dropped.
                    String statement = part.trim();
                    if (!statement.isEmpty()) {
                        // Add semicolon to the part
                        statements.add(statement + ";");
                    }
                }
            }
        }

        return statements;
    }

    private static String cleanSqlComment(String sql) {
        // Remove block comments (javadoc style)
        String result = sql.replaceAll("/\\*\\*[\\s\\S]*?\\*/", "");

        // Remove line comments
        String[] lines = result.split("\n");
        StringBuilder sb = new StringBuilder();

        for (String line : lines) {
            // Remove everything from "--" to the end of the line
            int commentIdx = line.indexOf("--");
            // Everything from the first "--" on a line is dropped, wherever it appears on that
            // line.
            if (commentIdx >= 0) {
                line = line.substring(0, commentIdx);
            }
            sb.append(line).append("\n");
        }

        return sb.toString().trim();
    }

}
