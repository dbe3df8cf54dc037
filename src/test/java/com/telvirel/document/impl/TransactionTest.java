/*
 * Checks transaction handling of TelvirelDatabaseImpl against one StandInServer started once for
 * the class. gDb works on its own connection, while gObserver, a second connection in autocommit
 * mode, counts rows from outside so that pending work stays out of its counts. The first test
 * drives startTransaction, endTransaction and abortTransaction by hand. The second runs a database
 * built on a Spring-bound connection inside TransactionTemplate. The third starts the example
 * program in child JVMs and inspects its stdout and stderr.
 */
package com.telvirel.document.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.telvirel.document.StandInServer;
import com.telvirel.document.api.KeyColumnType;
import com.telvirel.document.api.KeyGenerationType;
import com.telvirel.document.api.TelvirelCollection;
import com.telvirel.document.exception.ClientKeyRequiredException;
import com.telvirel.document.util.CollectionOptionsBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/** Jobs 11, 12 and 14: manual and Spring-managed transactions, and tracing in the example program. */
class TransactionTest {
    private static StandInServer gServer;
    /**
     * Separate connection used only by committedRows; rows that gDb or a Spring transaction has
     * not committed should not show up through it.
     */
    private static Connection gObserver;
    private static TelvirelDatabaseImpl gDb;

    @BeforeAll
    static void startServer() throws Exception {
        gServer = StandInServer.start("implTx");
        gServer.installWithUsers("app1", "pw1");
        gObserver = gServer.connect("app1", "pw1");
        // Autocommit makes each COUNT query finish on its own, so the observer holds no
        // transaction of its own across assertions.
        gObserver.setAutoCommit(true);
        // gDb gets a different connection from gObserver, so gDb's uncommitted inserts and deletes
        // are invisible to committedRows.
        gDb = new TelvirelDatabaseImpl(gServer.connect("app1", "pw1"));
    }

    @AfterAll
    static void stopServer() throws SQLException {
        // The database and the observer connection are closed before the server they talk to.
        gDb.close();
        gObserver.close();
        gServer.close();
    }

    /** Job 11: after startTransaction nothing is committed until endTransaction; abortTransaction rolls back. */
    @Test
    void commitsOrRollsBackManualTransactions() {
        // clientKey() makes K a client-supplied key, so inserting "{}" without K raises
        // ClientKeyRequiredException, which serves as the failing operation below.
        TelvirelCollection sCol = gDb.createCollection("manual", clientKey());
        gDb.startTransaction();
        sCol.insertOne(sCol.createDocument("{\"K\": 1}"));
        sCol.insertMany(List.of(sCol.createDocument("{\"K\": 2}"), sCol.createDocument("{\"K\": 3}")));
        // a failed operation inside the transaction leaves the earlier ones pending
        assertThrows(ClientKeyRequiredException.class, () -> sCol.insertOne(sCol.createDocument("{}")));
        // Three rows are pending on gDb's connection, but the observer still counts 0.
        assertEquals(0, committedRows("manual"));
        gDb.endTransaction();
        // 3 = rows with K 1, 2 and 3; the failed insert added nothing and did not cancel them.
        assertEquals(3, committedRows("manual"));

        gDb.startTransaction();
        sCol.deleteMany(sCol.createDocument("{}"));
        // countDocuments runs on gDb's own connection, so it sees its uncommitted delete: 0.
        assertEquals(0, sCol.countDocuments());
        gDb.abortTransaction();
        // abortTransaction undoes the delete, giving back the 3 committed rows.
        assertEquals(3, sCol.countDocuments());
        // outside a transaction each operation commits at once
        sCol.insertOne(sCol.createDocument("{\"K\": 4}"));
        // 4 = the 3 earlier rows plus K 4, visible to the observer without any endTransaction.
        assertEquals(4, committedRows("manual"));
    }

    /** Job 12: in a Spring transaction the collection neither commits nor rolls back, and close keeps its connection, not one it opened. */
    @Test
    void leavesSpringTransactionsToSpring() {
        gDb.createCollection("spring", clientKey());
        DriverManagerDataSource sDataSource = new DriverManagerDataSource(gServer.url(), "app1", "pw1");
        TransactionTemplate sTemplate = new TransactionTemplate(new DataSourceTransactionManager(sDataSource));
        // Pass one (false) inserts K 1 and lets Spring commit; pass two (true) inserts K 2 and
        // marks the transaction for rollback.
        for (boolean sRollback : new boolean[] {false, true}) {
            sTemplate.executeWithoutResult(sStatus -> {
                // DataSourceUtils returns the connection bound to the running Spring transaction,
                // so every operation of sDb takes part in it.
                Connection sConn = DataSourceUtils.getConnection(sDataSource);
                TelvirelDatabaseImpl sDb = new TelvirelDatabaseImpl(sConn);
                TelvirelCollection sCol = sDb.getCollection("spring");
                sCol.insertOne(sCol.createDocument("{\"K\": " + (sRollback ? 2 : 1) + "}"));
                assertThrows(ClientKeyRequiredException.class, () -> sCol.insertOne(sCol.createDocument("{}")));
                // The transaction sees its own row: 1 in pass one; 2 in pass two (K 1 committed
                // earlier plus K 2).
                assertEquals(sRollback ? 2 : 1, sCol.countDocuments());
                // The observer sees only committed rows: 0 in pass one, 1 in pass two.
                assertEquals(sRollback ? 1 : 0, committedRows("spring"));
                sDb.close();
                // Closing a database built from a passed-in connection must leave that connection
                // open, since Spring still commits or rolls back on it afterwards.
                assertFalse(isClosed(sConn));
                TelvirelDatabaseImpl sOwnDb = new TelvirelDatabaseImpl(gServer.url() + "?user=app1&password=pw1");
                sOwnDb.close();
                // A database built from a URL opens its own connection, and close does close that
                // one.
                assertTrue(isClosed(sOwnDb.getConnection()));
                if (sRollback) {
                    sStatus.setRollbackOnly();
                }
            });
            // 1 after both passes: pass one's row was committed, and pass two's row was rolled
            // back.
            assertEquals(1, committedRows("spring"));
        }
    }

    /** Job 14: the example program prints FINE lines when tracing is switched on by property or environment, and not otherwise. */
    @Test
    void tracesTheExampleOnRequest() throws Exception {
        // Three runs: tracing switched on by system property, by environment variable, and by
        // neither.
        String[] sWithProperty = runExample("-Dtelvirel.document.trace=true", null);
        String[] sWithEnv = runExample(null, "true");
        String[] sPlain = runExample(null, null);
        for (String[] sRun : List.of(sWithProperty, sWithEnv, sPlain)) {
            // All three runs must print the same results; stderr is appended to the failure
            // message for diagnosis.
            assertTrue(sRun[0].contains("Count: 3 in all, 2 in Seoul"), sRun[0] + sRun[1]);
            assertTrue(sRun[0].contains("Dropped collection example_orders"), sRun[0]);
        }
        // Built from the localized level name so the check still holds on a non-English JVM;
        // java.util.logging's default formatter writes the level this way, before the message.
        String sFine = Level.FINE.getLocalizedName() + ": ";
        assertTrue(sWithProperty[1].contains(sFine), sWithProperty[1]);
        assertTrue(sWithEnv[1].contains(sFine), sWithEnv[1]);
        assertFalse(sPlain[1].contains(sFine), sPlain[1]);
    }

    /** Runs DocumentApiExample in a child JVM with TELVIREL_DOCUMENT_TRACE set to aTrace (null: unset). */
    private static String[] runExample(String aJvmOption, String aTrace) throws Exception {
        // Copied into a HashMap because Map.of rejects null values, and the put below may store
        // null to leave the variable unset.
        Map<String, String> sEnv = new HashMap<>(Map.of("KADA_TELVIREL_HOST", "localhost",
            "KADA_TELVIREL_PORT", String.valueOf(gServer.port()), "KADA_TELVIREL_DBNAME", "implTx",
            "KADA_TELVIREL_SYS_PASSWORD", StandInServer.SYS_PASSWORD));
        sEnv.put("TELVIREL_DOCUMENT_TRACE", aTrace);
        StandInServer.Run sRun = StandInServer.runJava("com.telvirel.document.example.DocumentApiExample", aJvmOption, sEnv, "");
        assertEquals(0, sRun.exit(), sRun.out() + sRun.err());
        // Index 0 holds stdout, index 1 holds stderr.
        return new String[] {sRun.out(), sRun.err()};
    }

    /**
     * An INTEGER key column named K whose values the client must supply.
     */
    private static CollectionOptionsBuilder clientKey() {
        return new CollectionOptionsBuilder().keyColumn().name("K").type(KeyColumnType.INTEGER)
            .generationType(KeyGenerationType.CLIENT).endKeyColumn();
    }

    private static long committedRows(String aTable) {
        try (Statement sStmt = gObserver.createStatement();
             ResultSet sRs = sStmt.executeQuery("SELECT COUNT(*) FROM \"" + aTable + "\"")) {
            // COUNT(*) yields exactly one row, so next() is not checked.
            sRs.next();
            return sRs.getLong(1);
        } catch (SQLException sEx) {
            // The checked SQLException is wrapped so that this can be called inside lambdas such
            // as the executeWithoutResult callback.
            throw new IllegalStateException(sEx);
        }
    }

    private static boolean isClosed(Connection aConn) {
        try {
            return aConn.isClosed();
        } catch (SQLException sEx) {
            // Wrapped for the same reason as in committedRows: assertFalse and assertTrue run
            // inside a lambda.
            throw new IllegalStateException(sEx);
        }
    }
}
