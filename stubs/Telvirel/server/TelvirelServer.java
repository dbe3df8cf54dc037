/*
 * Stand-in (not the Telvirel server): serves one database, kept in memory by H2, on this machine
 * at KADA_TELVIREL_PORT (default 20300) under the name KADA_TELVIREL_DBNAME (default mydb), with
 * the account sys whose password is KADA_TELVIREL_SYS_PASSWORD. Telvirel.jdbc.driver.TelvirelDriver
 * connects to it. The database is made with what every Telvirel database has and H2 lacks: the
 * SYSTEM_ catalog, v$nls_parameters and the SQL/JSON functions.
 */
package Telvirel.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

public final class TelvirelServer {
    private static final String[] CATALOG = {
        "CREATE SCHEMA SYS AUTHORIZATION SYS",
        "CREATE VIEW PUBLIC.V$NLS_PARAMETERS AS SELECT 'UTF8' AS NLS_CHARACTERSET",
        "CREATE SCHEMA SYSTEM_",
        "CREATE VIEW SYSTEM_.SYS_USERS_ AS SELECT NAME AS USER_NAME FROM INFORMATION_SCHEMA.USERS",
        "CREATE VIEW SYSTEM_.SYS_INDICES_ AS SELECT DISTINCT TABLE_SCHEMA AS OWNER, INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES",
        "CREATE TABLE SYSTEM_.SYS_PROCEDURES_(OWNER VARCHAR(128), PROC_NAME VARCHAR(128), OBJECT_TYPE INTEGER,"
            + " PRIMARY KEY(OWNER, PROC_NAME))",
        "CREATE TABLE SYSTEM_.SYS_PACKAGES_(OWNER VARCHAR(128), PACKAGE_NAME VARCHAR(128), SPEC CLOB, BODY CLOB,"
            + " PRIMARY KEY(OWNER, PACKAGE_NAME))",
        "CREATE ALIAS PUBLIC.JSON_VALUE FOR \"Telvirel.server.JsonPathFunctions.jsonValue\"",
        "CREATE ALIAS PUBLIC.JSON_QUERY FOR \"Telvirel.server.JsonPathFunctions.jsonQuery\"",
        "CREATE ALIAS PUBLIC.JSON_EXISTS FOR \"Telvirel.server.JsonPathFunctions.jsonExists\"",
    };

    private TelvirelServer() {
    }

    /**
     * Makes the database and starts serving it.
     *
     * @return the running server; stop() ends it
     */
    public static Server start(int aPort, String aDbName, String aSysPassword) throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database for as long as the server runs.
        try (Connection sConn = DriverManager.getConnection("jdbc:h2:mem:" + aDbName + ";DB_CLOSE_DELAY=-1", "SYS", aSysPassword);
             Statement sStmt = sConn.createStatement()) {
            for (String sSql : CATALOG) {
                sStmt.execute(sSql);
            }
        }
        return Server.createTcpServer("-tcpPort", String.valueOf(aPort), "-tcpDaemon").start();
    }

    public static void main(String[] aArgs) throws Exception {
        String sPassword = System.getenv("KADA_TELVIREL_SYS_PASSWORD");
        if (sPassword == null || sPassword.isEmpty()) {
            System.err.println("Set KADA_TELVIREL_SYS_PASSWORD, the password of the account sys.");
            System.exit(1);
        }
        String sPort = System.getenv().getOrDefault("KADA_TELVIREL_PORT", "20300");
        String sDbName = System.getenv().getOrDefault("KADA_TELVIREL_DBNAME", "mydb");
        Server sServer = start(Integer.parseInt(sPort), sDbName, sPassword);
        System.out.println("Telvirel stand-in server: database " + sDbName + " on " + sServer.getURL() + ". Ctrl-C stops it.");
        Thread.currentThread().join();
    }
}
