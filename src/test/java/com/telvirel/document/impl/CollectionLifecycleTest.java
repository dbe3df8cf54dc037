/*
 * Runs the collection lifecycle against a started server that has one installed application user.
 * It covers connecting, creating collections from defaults, option documents or the builder,
 * mapping tables made with plain SQL, looking collections up per userId, shared and cross-user,
 * and dropping them. startServer opens two connections that stopServer closes: gSql for direct SQL
 * and JDBC metadata checks, and gDb for the API. All tests share one schema, so each test uses its
 * own collection names. assertRefused expects a TelvirelSchemaException whose message contains the
 * given text.
 */
package com.telvirel.document.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.telvirel.document.StandInServer;
import com.telvirel.document.api.JsonColumnType;
import com.telvirel.document.api.KeyColumnType;
import com.telvirel.document.api.KeyGenerationType;
import com.telvirel.document.api.TelvirelCollection;
import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.api.domain.CollectionMetaData;
import com.telvirel.document.exception.TelvirelConnectionException;
import com.telvirel.document.exception.TelvirelSchemaException;
import com.telvirel.document.util.CollectionOptionsBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs 1-5: connecting, creating, mapping, looking up and dropping collections. */
class CollectionLifecycleTest {
    private static StandInServer gServer;
    private static Connection gSql;
    private static TelvirelDatabaseImpl gDb;

    @BeforeAll
    static void startServer() throws Exception {
        gServer = StandInServer.start("implLifecycle");
        gServer.installWithUsers("app1", "pw1");
        gSql = gServer.connect("app1", "pw1");
        // gDb wraps its own connection, separate from the one gSql uses for direct SQL.
        gDb = new TelvirelDatabaseImpl(gServer.connect("app1", "pw1"));
    }

    @AfterAll
    static void stopServer() throws SQLException {
        gDb.close();
        gSql.close();
        gServer.close();
    }

    /** Job 1: every constructor connects as the user; a userId prefixes the tables it creates; a failed one closes its connection. */
    @Test
    void connectsWithEachConstructor() throws SQLException {
        Properties sProps = new Properties();
        sProps.setProperty("user", "app1");
        sProps.setProperty("password", "pw1");
        // Five constructors: a URL with credentials in the query, a URL plus properties, the same
        // with userId T1, an open connection, and an open connection with userId T2.
        TelvirelDatabaseImpl[] sDbs = {
            new TelvirelDatabaseImpl(gServer.url() + "?user=app1&password=pw1"),
            new TelvirelDatabaseImpl(gServer.url(), sProps),
            new TelvirelDatabaseImpl(gServer.url(), sProps, "T1"),
            new TelvirelDatabaseImpl(gServer.connect("app1", "pw1")),
            new TelvirelDatabaseImpl(gServer.connect("app1", "pw1"), "T2")};
        // A userId becomes both owner and table prefix, so T1 gives table T1_con2. Without a
        // userId the owner is the login name: upper-cased as APP1, except through the properties
        // constructor, which keeps app1 as given.
        String[] sOwners = {"APP1", "app1", "T1", "APP1", "T2"};
        String[] sTables = {"con0", "con1", "T1_con2", "con3", "T2_con4"};
        for (int sIdx = 0; sIdx < sDbs.length; sIdx++) {
            // The server reports the user name in upper case, whatever case the login used.
            assertEquals("APP1", sDbs[sIdx].getConnection().getMetaData().getUserName());
            TelvirelCollection sCol = sDbs[sIdx].createCollection("con" + sIdx);
            assertEquals(sTables[sIdx], sCol.getMetadata().tableName());
            assertEquals(sOwners[sIdx], sCol.getMetadata().ownerId());
            sCol.insertOne(sCol.createDocument("{\"a\": 1}"));
            assertEquals(1, sCol.countDocuments());
            // close must also close a connection that the caller passed in.
            sDbs[sIdx].close();
            assertTrue(sDbs[sIdx].getConnection().isClosed());
        }

        // a connection that fails after it opened, here at the character-set query, is closed
        try (Connection sSys = gServer.connect("sys", StandInServer.SYS_PASSWORD); Statement sStmt = sSys.createStatement()) {
            // With this view dropped, the character-set query fails after the connection has
            // opened, so the constructor throws TelvirelConnectionException.
            sStmt.execute("DROP VIEW PUBLIC.V$NLS_PARAMETERS");
            // Counting APP1 sessions before and after the failure shows that the failed
            // constructor left no session open.
            long sSessions = appSessions(sStmt);
            assertThrows(TelvirelConnectionException.class, () -> new TelvirelDatabaseImpl(gServer.url(), sProps));
            assertEquals(sSessions, appSessions(sStmt));
            // The view is recreated so that later tests can connect again.
            sStmt.execute("CREATE VIEW PUBLIC.V$NLS_PARAMETERS AS SELECT 'UTF8' AS NLS_CHARACTERSET");
        }
    }

    private static long appSessions(Statement aSysStmt) throws SQLException {
        // COUNT(*) always returns exactly one row, so the result of next() is not checked.
        try (ResultSet sRs = aSysStmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE USER_NAME = 'APP1'")) {
            sRs.next();
            return sRs.getLong(1);
        }
    }

    /** Job 2: default, options-document and builder collections get their tables and stored metadata. */
    @Test
    void createsCollections() throws SQLException {
        // The defaults give table name equal to collection name, key _ID VARCHAR(40) holding
        // String values with UUID generation, a JSON document column, owner APP1, and not shared.
        TelvirelCollection sPlain = gDb.createCollection("plain");
        assertEquals(new CollectionMetaData("plain", "plain", "_ID", "VARCHAR(40)", String.class,
            JsonColumnType.JSON, KeyGenerationType.UUID, "APP1", false), sPlain.getMetadata());
        assertEquals("VARCHAR(40) JSON", columnType("plain", "_ID") + " " + columnType("plain", "DOCUMENT"));

        // The option document gives the key type in lower case and generation as "client"; both
        // are accepted and normalised, and BIGINT maps to Long key values.
        TelvirelCollection sByDoc = gDb.createCollection("byDoc", doc(
            "{\"keyColumnInfo\": {\"name\": \"ORDER_ID\", \"type\": \"bigint\", \"generationType\": \"client\"}}"));
        assertEquals(new CollectionMetaData("byDoc", "byDoc", "ORDER_ID", "BIGINT", Long.class,
            JsonColumnType.JSON, KeyGenerationType.CLIENT, "APP1", false), sByDoc.getMetadata());
        assertEquals("BIGINT JSON", columnType("byDoc", "ORDER_ID") + " " + columnType("byDoc", "DOCUMENT"));

        // shared(true) prefixes the table with SHARED_, and tableName sets the table while the
        // collection keeps the name byBuilder.
        TelvirelCollection sBuilt = gDb.createCollection("byBuilder", new CollectionOptionsBuilder()
            .shared(true).tableName("built").jsonColumnType(JsonColumnType.VARCHAR)
            .keyColumn().name("CODE").type(KeyColumnType.CHAR).size(32).generationType(KeyGenerationType.UUID)
            .endKeyColumn());
        assertEquals(new CollectionMetaData("byBuilder", "SHARED_built", "CODE", "CHAR(32)", String.class,
            JsonColumnType.VARCHAR, KeyGenerationType.UUID, "APP1", true), sBuilt.getMetadata());
        // startsWith is used because the size of the VARCHAR document column is not asserted.
        assertTrue((columnType("SHARED_built", "CODE") + " " + columnType("SHARED_built", "DOCUMENT")).startsWith("CHAR(32) VARCHAR"));
        // A generated UUID key fills the CHAR(32) key column exactly, at 32 characters.
        assertEquals(32, sBuilt.insertOne(sBuilt.createDocument("{}")).getKeyValue().toString().length());

        // the stored metadata reads back the same in a new session
        TelvirelDatabaseImpl sFresh = new TelvirelDatabaseImpl(gServer.connect("app1", "pw1"));
        // A second session reads each collection's metadata back from storage, and it must equal
        // what creation returned.
        for (TelvirelCollection sCol : List.of(sPlain, sByDoc, sBuilt)) {
            assertEquals(sCol.getMetadata(), sFresh.getCollection(sCol.getName()).getMetadata());
        }
        sFresh.close();
    }

    /** Job 2: refused options give their messages and register nothing. */
    @Test
    void refusesBadOptions() {
        // Each case fails a different check: identifier syntax, key type name, INTEGER with UUID
        // generation, and VARCHAR without a size.
        assertRefused("Invalid identifier '1bad'", () -> gDb.createCollection("1bad"));
        assertRefused("Invalid key column type 'TEXT'", () -> gDb.createCollection("bad2",
            doc("{\"keyColumnInfo\": {\"name\": \"K\", \"type\": \"TEXT\", \"generationType\": \"CLIENT\"}}")));
        assertRefused("An INTEGER key column cannot use UUID key generation.", () -> gDb.createCollection("bad3",
            new CollectionOptionsBuilder().keyColumn().name("K").type(KeyColumnType.INTEGER)
                .generationType(KeyGenerationType.UUID).endKeyColumn()));
        assertRefused("A size is required for a VARCHAR key column.", () -> gDb.createCollection("bad4",
            new CollectionOptionsBuilder().keyColumn().name("K").type(KeyColumnType.VARCHAR)
                .generationType(KeyGenerationType.CLIENT).endKeyColumn()));
        // No refused name may appear in the listing, so a failed create leaves nothing registered.
        assertTrue(gDb.listCollectionNames().stream().noneMatch(sName -> sName.startsWith("bad")));
    }

    /** Job 3: tables made with plain SQL are mapped with the default or a custom layout; misfits are refused. */
    @Test
    void mapsExistingTables() throws SQLException {
        // These audit columns must sit between key and document, and their types are checked;
        // LEGACY_BAD uses TIMESTAMP where DATE is expected.
        String sAudit = "CREATED DATE, CREATED_BY VARCHAR(100), LAST_MODIFIED DATE, LAST_MODIFIED_BY VARCHAR(100), ";
        try (Statement sStmt = gSql.createStatement()) {
            sStmt.execute("CREATE TABLE LEGACY(_ID VARCHAR(40) PRIMARY KEY, " + sAudit + "DOCUMENT JSON)");
            sStmt.execute("INSERT INTO LEGACY VALUES('K1', SYSDATE, 'dba', SYSDATE, 'dba', JSON '{\"a\": 1}')");
            sStmt.execute("CREATE TABLE LEGACY_ORDERS(ORDER_NO INTEGER PRIMARY KEY, " + sAudit + "DOCUMENT VARCHAR(32000))");
            sStmt.execute("CREATE TABLE LEGACY_BAD(_ID VARCHAR(40) PRIMARY KEY, CREATED DATE, CREATED_BY VARCHAR(100), "
                + "LAST_MODIFIED TIMESTAMP, LAST_MODIFIED_BY VARCHAR(100), DOCUMENT JSON)");
        }
        // The commit makes the new tables and row visible to gDb, which uses a different
        // connection.
        gSql.commit();
        // createCollection on an existing table that fits the default layout maps the table
        // instead of creating one. The row inserted by SQL is then readable with its audit values.
        TelvirelDocument sFound = gDb.createCollection("LEGACY").findOne("K1");
        assertEquals(1, sFound.getInteger("a"));
        assertEquals("dba", sFound.getCreatedBy());
        // Once mapped, the name is registered, so creating it again is refused.
        assertRefused("Collection 'LEGACY' already exists.", () -> gDb.createCollection("LEGACY"));

        assertRefused("Column 'LEGACY_BAD.LAST_MODIFIED' has the wrong type: expected DATE, but found TIMESTAMP",
            () -> gDb.createCollection("LEGACY_BAD"));
        // A refused mapping registers nothing.
        assertRefused("Collection 'LEGACY_BAD' was not found.", () -> gDb.getCollection("LEGACY_BAD"));

        // A custom layout must match the existing table: a VARCHAR document column and an INTEGER
        // client key named ORDER_NO.
        TelvirelCollection sOrders = gDb.createCollection("LEGACY_ORDERS", new CollectionOptionsBuilder()
            .jsonColumnType(JsonColumnType.VARCHAR).keyColumn().name("ORDER_NO").type(KeyColumnType.INTEGER)
            .generationType(KeyGenerationType.CLIENT).endKeyColumn());
        // The client key value 7 is read from the document's ORDER_NO field.
        sOrders.insertOne(sOrders.createDocument("{\"ORDER_NO\": 7, \"item\": \"pen\"}"));
        assertEquals("pen", sOrders.findOne(7).getString("item"));
    }

    /** Job 4: owned, shared and cross-user lookups and the listings; each userId sees only its own. */
    @Test
    void looksCollectionsUp() throws SQLException {
        // Two databases share one login but have userIds L1 and L2, so their tables are prefixed
        // L1_ and L2_.
        TelvirelDatabaseImpl sL1 = new TelvirelDatabaseImpl(gServer.connect("app1", "pw1"), "L1");
        TelvirelDatabaseImpl sL2 = new TelvirelDatabaseImpl(gServer.connect("app1", "pw1"), "L2");
        TelvirelCollection sNotes = sL1.createCollection("notes");
        sNotes.insertOne(sNotes.createDocument("{\"t\": \"hello\"}"));
        sL1.createCollection("diary");
        sL1.createCollection("pub", new CollectionOptionsBuilder().shared(true));

        // A new session with the same userId sees L1's collections and their data.
        TelvirelDatabaseImpl sL1Again = new TelvirelDatabaseImpl(gServer.connect("app1", "pw1"), "L1");
        assertEquals(1, sL1Again.getCollection("notes").countDocuments());
        // A shared collection is visible under any userId.
        assertEquals("SHARED_pub", sL2.getCollection("pub").getMetadata().tableName());
        assertRefused("Collection 'notes' was not found.", () -> sL2.getCollection("notes"));
        // Cross-user lookup reaches another userId's collection by name. An unknown name gives
        // null rather than an exception, and SHARED as the owner is refused.
        assertEquals("hello", sL2.getCollectionCrossUser("L1", "notes").find().execute().next().getString("t"));
        assertNull(sL2.getCollectionCrossUser("L1", "missing"));
        assertRefused("A shared collection cannot be accessed through the cross-user path.",
            () -> sL2.getCollectionCrossUser("SHARED", "pub"));
        // L2 gets its own empty notes, because collection names are scoped per userId.
        assertEquals(0, sL2.createCollection("notes").countDocuments());

        // The admin listing holds every userId's tables. Other tests in the schema add collections
        // too, so only containment is checked.
        List<CollectionMetaData> sAll = sL1Again.listAllCollectionMetadataForAdmin();
        assertTrue(tables(sAll).containsAll(List.of("L1_diary", "L1_notes", "L2_notes", "SHARED_pub")));
        List<CollectionMetaData> sShared = sAll.stream().filter(CollectionMetaData::isShared).toList();
        List<String> sSharedNames = sShared.stream().map(CollectionMetaData::collectionName).toList();
        // Own names come first, then every shared name in the same order as the admin listing.
        assertEquals(concat(List.of("diary", "notes"), sSharedNames), sL1Again.listCollectionNames());
        assertEquals(concat(List.of("L1_diary", "L1_notes"), tables(sShared)),
            sL1Again.listCollections().stream().map(sCol -> sCol.getMetadata().tableName()).toList());
        // This listing covers own and shared tables but not another userId's.
        List<String> sWithShared = tables(sL1Again.listCollectionMetadata());
        assertTrue(sWithShared.containsAll(List.of("L1_diary", "L1_notes", "SHARED_pub")));
        assertFalse(sWithShared.contains("L2_notes"));
        // Listing by userId returns only that userId's tables, without the shared ones.
        assertEquals(List.of("L2_notes"), tables(sL1Again.listCollectionMetadataByUserId("L2")));
        assertEquals(concat(List.of("notes"), sSharedNames), sL2.listCollectionNames());
        Stream.of(sL1, sL2, sL1Again).forEach(TelvirelDatabaseImpl::close);
    }

    /** Job 5: owned and shared collections are dropped with their tables; an unknown name fails. */
    @Test
    void dropsCollections() throws SQLException {
        // Dropping removes both the table, whose DOCUMENT column can no longer be found, and the
        // registration, for owned and shared collections alike.
        gDb.createCollection("gone");
        gDb.createCollection("goneShared", new CollectionOptionsBuilder().shared(true));
        gDb.dropCollection("gone");
        gDb.dropCollection("goneShared");
        assertNull(columnTypeOrNull("gone", "DOCUMENT"));
        assertNull(columnTypeOrNull("SHARED_goneShared", "DOCUMENT"));
        assertRefused("Collection 'gone' was not found.", () -> gDb.getCollection("gone"));
        assertRefused("Collection 'goneShared' was not found.", () -> gDb.getCollection("goneShared"));
        // Dropping an unknown name fails with a different message from getting one.
        assertRefused("Collection 'gone' does not exist.", () -> gDb.dropCollection("gone"));
    }

    private static TelvirelDocument doc(String aJson) {
        // No key column or type is passed, so no key value is read from the document.
        return TelvirelDocument.createFromJson(aJson, null, null);
    }

    private static void assertRefused(String aMessage, Executable aAction) {
        String sMessage = assertThrows(TelvirelSchemaException.class, aAction).getMessage();
        assertTrue(sMessage.contains(aMessage), sMessage);
    }

    private static List<String> tables(List<CollectionMetaData> aMeta) {
        return aMeta.stream().map(CollectionMetaData::tableName).toList();
    }

    /**
     * The result is built in a new list, so neither input, which may be immutable, is modified.
     */
    private static List<String> concat(List<String> aFirst, List<String> aSecond) {
        List<String> sAll = new ArrayList<>(aFirst);
        sAll.addAll(aSecond);
        return sAll;
    }

    private static String columnType(String aTable, String aColumn) throws SQLException {
        String sType = columnTypeOrNull(aTable, aColumn);
        assertNotNull(sType, aTable + "." + aColumn);
        return sType;
    }

    /**
     * Looks the column up in schema APP1 through JDBC metadata and returns null when the table or
     * column is missing.
     */
    private static String columnTypeOrNull(String aTable, String aColumn) throws SQLException {
        try (ResultSet sRs = gSql.getMetaData().getColumns(null, "APP1", aTable, aColumn)) {
            if (!sRs.next()) {
                return null;
            }
            String sType = sRs.getString("TYPE_NAME");
            // Character types get their size appended, so a VARCHAR column of size 40 reads
            // VARCHAR(40).
            return sType.contains("CHAR") ? sType + "(" + sRs.getInt("COLUMN_SIZE") + ")" : sType;
        }
    }
}
