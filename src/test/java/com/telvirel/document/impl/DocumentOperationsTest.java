/*
 * Tests document operations on a running server. It covers inserting one or many documents with
 * generated or client keys, size limits per document column type, queries with sort, skip and
 * limit, DocResult iteration and caching, filters, counting, replacing and deleting. startServer
 * fills the goods collection with the four GOODS documents, inserted as user loader, and keeps the
 * first document's key in gKeyOfA. The find, filter and count tests only read goods, while each
 * write test creates its own collection. The helpers build filter documents, collect n values and
 * expect TelvirelCollectionException messages.
 */
package com.telvirel.document.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.telvirel.document.StandInServer;
import com.telvirel.document.api.DocResult;
import com.telvirel.document.api.InsertResult;
import com.telvirel.document.api.JsonColumnType;
import com.telvirel.document.api.KeyColumnType;
import com.telvirel.document.api.KeyGenerationType;
import com.telvirel.document.api.TelvirelCollection;
import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.exception.ClientKeyRequiredException;
import com.telvirel.document.exception.TelvirelCollectionException;
import com.telvirel.document.exception.TelvirelQueryException;
import com.telvirel.document.util.CollectionOptionsBuilder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs 6-10: inserting, reading, filtering, counting, replacing and deleting documents. */
class DocumentOperationsTest {
    /**
     * Documents a to d cover nested objects, arrays of scalars and of objects, null and missing
     * fields, long and decimal extended-JSON numbers, booleans, and strings that contain commas
     * and colons. c has no note, big or active field; d has only n, tags, addr and labels.
     */
    private static final String[] GOODS = {
        "{\"n\": \"a\", \"qty\": 5, \"tags\": [\"x\", \"y\"], \"addr\": {\"city\": \"Seoul\", \"zip\": \"100\"}, "
            + "\"big\": {\"$numberLong\": \"9000000000\"}, \"dec\": {\"$numberDecimal\": \"12345678901234567890\"}, "
            + "\"note\": null, \"items\": [{\"p\": 10, \"c\": \"k\"}, {\"p\": 60, \"c\": \"e\"}], \"active\": true}",
        "{\"n\": \"b\", \"qty\": 7, \"tags\": [\"y\"], \"addr\": {\"city\": \"Busan\", \"zip\": \"200\"}, "
            + "\"big\": {\"$numberLong\": \"8000000000\"}, \"dec\": {\"$numberDecimal\": \"5\"}, "
            + "\"note\": \"hi\", \"items\": [{\"p\": 70, \"c\": \"k\"}], \"active\": false}",
        "{\"n\": \"c\", \"qty\": 12, \"tags\": [\"x\", \"y\"], \"addr\": {\"city\": \"Seoul\", \"zip\": \"300\"}, \"items\": [], "
            + "\"dec\": {\"$numberDecimal\": \"9.99\"}}",
        "{\"n\": \"d\", \"tags\": [\"y\", \"x\"], \"addr\": {\"city\": \"Jeju, Korea\"}, \"labels\": [\"p, q\", \"r: s\"]}"};

    private static StandInServer gServer;
    private static TelvirelDatabaseImpl gDb;
    private static TelvirelCollection gGoods;
    private static Object gKeyOfA;

    @BeforeAll
    static void startServer() throws Exception {
        gServer = StandInServer.start("implDocs");
        gServer.installWithUsers("app1", "pw1");
        gDb = new TelvirelDatabaseImpl(gServer.connect("app1", "pw1"));
        gGoods = gDb.createCollection("goods");
        // The audit columns of every goods row record loader as creator and last modifier.
        gGoods.setCurrentUserId("loader");
        List<TelvirelDocument> sDocs = Stream.of(GOODS).map(gGoods::createDocument).toList();
        gGoods.insertMany(sDocs);
        // insertMany sets the generated key on each document, so the first document's key can be
        // read back from it.
        gKeyOfA = sDocs.get(0).getKeyValue();
    }

    @AfterAll
    static void stopServer() {
        gDb.close();
        gServer.close();
    }

    /** Job 6: UUID keys are generated and set on the document; CLIENT keys come from the document. */
    @Test
    void insertsOne() {
        TelvirelCollection sUuid = gDb.createCollection("uuidDocs");
        TelvirelDocument sDoc = sUuid.createDocument("{\"a\": 1}");
        InsertResult sResult = sUuid.insertOne(sDoc);
        // A generated UUID key is 32 upper-case hex digits.
        assertTrue(sResult.getKeyValue().toString().matches("[0-9A-F]{32}"), sResult.getKeyValue().toString());
        // insertOne both returns the key and writes it into the document.
        assertEquals(sResult.getKeyValue(), sDoc.getKeyValue());
        assertEquals(1, sUuid.findOne(sDoc.getKeyValue()).getInteger("a"));

        // With CLIENT generation the key is taken from the document field named after the key
        // column, SKU here.
        TelvirelCollection sClient = gDb.createCollection("clientDocs", clientKey("SKU", KeyColumnType.VARCHAR));
        sClient.insertOne(sClient.createDocument("{\"SKU\": \"A-1\", \"a\": 2}"));
        assertEquals(2, sClient.findOne("A-1").getInteger("a"));
        // A document without SKU is refused and nothing is stored, so the count stays 1.
        assertThrows(ClientKeyRequiredException.class, () -> sClient.insertOne(sClient.createDocument("{\"a\": 3}")));
        assertEquals(1, sClient.countDocuments());
    }

    /** Job 6: insertMany sends batches of batch.insert.default.size (3 here); a failure rolls back sent batches and drops unsent ones. */
    @Test
    void insertsManyInBatches() {
        // With batch size 3, keys 1 to 7 go out in batches of 3, 3 and 1.
        TelvirelCollection sCol = gDb.createCollection("batchDocs", clientKey("NO", KeyColumnType.INTEGER));
        List<TelvirelDocument> sDocs = IntStream.rangeClosed(1, 7)
            .mapToObj(sNo -> sCol.createDocument("{\"NO\": " + sNo + "}")).toList();
        List<InsertResult> sResults = sCol.insertMany(sDocs);
        assertEquals(7, sCol.countDocuments());
        assertEquals(7, sCol.findOne(7).getInteger("NO"));
        List<TelvirelDocument> sMore = new ArrayList<>(IntStream.rangeClosed(8, 12)
            .mapToObj(sNo -> sCol.createDocument("{\"NO\": " + sNo + "}")).toList());
        // The key-less document comes last. Keys 8 to 10 go out as a full batch, while 11 and 12
        // are still waiting when the call fails; all of them are undone, so the count stays 7.
        sMore.add(sCol.createDocument("{}"));
        assertThrows(ClientKeyRequiredException.class, () -> sCol.insertMany(sMore));
        assertEquals(7, sCol.countDocuments());
        // the rows of the failed call that were still waiting in its batch are not sent later
        sCol.insertMany(List.of(sCol.createDocument("{\"NO\": 20}")));
        assertEquals(8, sCol.countDocuments());
        // insertMany returns one result per document, in input order.
        assertIterableEquals(IntStream.rangeClosed(1, 7).boxed().toList(),
            sResults.stream().map(InsertResult::getKeyValue).toList());
    }

    /** Job 6: a document over 32000 bytes is stored in a JSON collection and refused in a VARCHAR one. */
    @Test
    void storesOrRefusesOversizeDocuments() {
        // 11000 Hangul syllables: 33000 bytes in UTF-8 but only 11000 characters
        String sBig = "{\"text\": \"" + "\uAC00".repeat(11000) + "\"}";
        // A JSON document column takes the 33000-byte document from both insertOne and insertMany.
        TelvirelCollection sJson = gDb.createCollection("bigJson");
        TelvirelDocument sDoc = sJson.createDocument(sBig);
        sJson.insertOne(sDoc);
        assertEquals(11000, sJson.findOne(sDoc.getKeyValue()).getString("text").length());
        sJson.insertMany(List.of(sJson.createDocument("{\"text\": \"small\"}"), sJson.createDocument(sBig)));
        // The small document from the same batch is stored too, so there are 3 rows in all.
        assertEquals(1, sJson.countDocuments(doc("{\"text\": \"small\"}")));
        assertEquals(3, sJson.find().execute().count());

        TelvirelCollection sVarchar = gDb.createCollection("bigVarchar",
            new CollectionOptionsBuilder().jsonColumnType(JsonColumnType.VARCHAR));
        // The VARCHAR limit is counted in bytes, so 11000 characters that take 33000 bytes are
        // refused.
        String sMessage = "The document is too large for a VARCHAR JSON column.";
        assertRefused(sMessage, () -> sVarchar.insertOne(sVarchar.createDocument(sBig)));
        assertRefused(sMessage, () -> sVarchar.insertMany(
            List.of(sVarchar.createDocument("{\"text\": \"small\"}"), sVarchar.createDocument(sBig))));
        // Neither call stores anything; the small document in the refused batch is not kept
        // either.
        assertEquals(0, sVarchar.countDocuments());
    }

    /** Job 7: find, findByCond and findByJsonPath with sort, skip and limit; findOne with audit values. */
    @Test
    void findsWithSortSkipAndLimit() {
        // Sorting n descending gives d, c, b, a; skip 1 and limit 2 leave c and b.
        assertEquals(List.of("c", "b"), names(gGoods.find().sort(doc("{\"n\": -1}")).skip(1).limit(2).execute()));
        // "desc" is accepted like -1. qty exists only in a, b and c; descending order gives c, b,
        // a, and skip 1 leaves b and a.
        assertEquals(List.of("b", "a"), names(gGoods.findByCond(doc("{\"qty\": {\"$exists\": true}}"))
            .sort(doc("{\"n\": \"desc\"}")).skip(1).execute()));
        // qty above 6 matches b and c; ascending order with limit 1 leaves b.
        assertEquals(List.of("b"), names(gGoods.findByJsonPath("$?(@.qty > 6)").sort(doc("{\"n\": 1}")).limit(1).execute()));
        // a new query starts without the sort, skip and limit of the one before
        gGoods.find().limit(1).execute().close();
        // All 4 rows return, so the earlier query's limit of 1 did not carry over.
        assertEquals(4, gGoods.find().execute().count());

        TelvirelDocument sDoc = gGoods.findOne(gKeyOfA);
        assertEquals("a", sDoc.getString("n"));
        assertEquals(gKeyOfA, sDoc.getKeyValue());
        assertEquals("loader", sDoc.getCreatedBy());
        assertEquals("loader", sDoc.getLastModifiedBy());
        // Created and last-modified are set at insert and are compared by calendar date only.
        assertEquals(LocalDate.now(), sDoc.getCreated().toLocalDateTime().toLocalDate());
        assertEquals(LocalDate.now(), sDoc.getLastModified().toLocalDateTime().toLocalDate());
        // An unknown key gives null rather than an exception.
        assertNull(gGoods.findOne("NO_SUCH_KEY"));
    }

    /** Job 7: DocResult streams through hasNext and next, then serves fetchAll, count and rewind from its cache. */
    @Test
    void iteratesDocResult() {
        try (DocResult sResult = gGoods.find().sort(doc("{\"n\": 1}")).execute()) {
            assertTrue(sResult.hasNext());
            // Calling hasNext twice does not advance the cursor, so next still returns a.
            assertTrue(sResult.hasNext());
            assertEquals("a", sResult.next().getString("n"));
            // rewind is refused while the rows are only partly read.
            assertThrows(TelvirelQueryException.class, sResult::rewind);
            // fetchAll returns all four rows, including a, which next has already returned.
            assertEquals(List.of("a", "b", "c", "d"), sResult.fetchAll().stream().map(sDoc -> sDoc.getString("n")).toList());
            // After fetchAll, next gives a again; after count, hasNext is false and next throws
            // NoSuchElementException.
            assertEquals("a", sResult.next().getString("n"));
            assertEquals(4, sResult.count());
            assertFalse(sResult.hasNext());
            assertThrows(NoSuchElementException.class, sResult::next);
            // Once rewind succeeds, reading starts again from a.
            sResult.rewind();
            assertEquals("a", sResult.next().getString("n"));
        }
    }

    /** Job 7: every filter family of MongoQueryTranslator selects the right rows. */
    @Test
    void filtersRows() {
        // Each pair holds a filter and the sorted, comma-joined n values it must match. For
        // example, note: null matches a, whose note is null, and also c and d, which lack the
        // field, while $exists true matches only a and b. Array equality depends on order: tags
        // [x, y] matches a and c but not d's [y, x].
        String[][] sCases = {
            {"{\"n\": \"a\"}", "a"},
            {"{\"qty\": 7}", "b"},
            {"{\"active\": true}", "a"},
            {"{\"note\": null}", "a,c,d"},
            {"{\"addr\": {\"zip\": \"100\", \"city\": \"Seoul\"}}", "a"},
            {"{\"addr\": {\"city\": \"Jeju, Korea\"}}", "d"},
            {"{\"labels\": [\"p, q\", \"r: s\"]}", "d"},
            {"{\"tags\": [\"x\", \"y\"]}", "a,c"},
            {"{\"addr.city\": \"Seoul\"}", "a,c"},
            {"{\"qty\": {\"$ne\": 7}}", "a,c,d"},
            {"{\"qty\": {\"$gt\": 6}}", "b,c"},
            {"{\"qty\": {\"$gte\": 7, \"$lt\": 12}}", "b"},
            {"{\"qty\": {\"$lte\": 5}}", "a"},
            {"{\"n\": {\"$in\": [\"a\", \"d\"]}}", "a,d"},
            {"{\"qty\": {\"$nin\": [5, 7]}}", "c,d"},
            {"{\"dec\": {\"$nin\": [{\"$numberDecimal\": \"5\"}]}}", "a,c,d"},
            {"{\"$and\": [{\"addr.city\": \"Seoul\"}, {\"qty\": {\"$gt\": 6}}]}", "c"},
            {"{\"$or\": [{\"n\": \"b\"}, {\"tags\": [\"y\", \"x\"]}]}", "b,d"},
            {"{\"$nor\": [{\"n\": \"a\"}, {\"n\": \"b\"}]}", "c,d"},
            {"{\"$not\": {\"n\": \"a\"}}", "b,c,d"},
            {"{\"n\": {\"$not\": {\"$in\": [\"a\", \"b\"]}}}", "c,d"},
            {"{\"qty\": {\"$exists\": false}}", "d"},
            {"{\"note\": {\"$exists\": true}}", "a,b"},
            {"{\"n\": {\"$regex\": \"^[ab]$\"}}", "a,b"},
            {"{\"n\": {\"$regex\": {\"pattern\": \"^C\", \"options\": \"i\"}}}", "c"},
            {"{\"n\": {\"$regex\": {\"pattern\": \"^\\\\w$\", \"options\": \"i\"}}}", "a,b,c,d"},
            {"{\"items\": {\"$elemMatch\": {\"p\": {\"$gt\": 50}, \"c\": \"k\"}}}", "b"},
            {"{\"big\": {\"$gt\": {\"$numberLong\": \"8500000000\"}}}", "a"},
            {"{\"big\": {\"$numberLong\": \"8000000000\"}}", "b"},
            {"{\"dec\": {\"$numberDecimal\": \"12345678901234567890\"}}", "a"},
            {"{\"dec\": {\"$lt\": {\"$numberDecimal\": \"100\"}}}", "b,c"},
            {"{\"dec\": {\"$numberDecimal\": \"9.99\"}}", "c"}};
        // assertAll runs every case and reports each failure labelled with its filter text.
        assertAll(Stream.of(sCases).map(sCase -> () -> assertEquals(sCase[1],
            String.join(",", names(gGoods.findByCond(doc(sCase[0])).execute()).stream().sorted().toList()), sCase[0])));
    }

    /** Job 8: counts of all documents, of a filter and of a JSONPath. */
    @Test
    void countsDocuments() {
        assertEquals(4, gGoods.countDocuments());
        assertEquals(2, gGoods.countDocuments(doc("{\"addr.city\": \"Seoul\"}")));
        assertEquals(1, gGoods.countDocuments(doc("{\"qty\": {\"$exists\": false}}")));
        // The JSONPath counts documents whose tags contain x: a, c and d.
        assertEquals(3, gGoods.countDocumentsByJsonPath("$.tags?(@ == \"x\")"));
    }

    /** Job 9: replaceOne and replaceOneByCond replace one document and record the modifying user. */
    @Test
    void replacesDocuments() {
        // alice inserts and bob replaces, so the audit columns show who did each step.
        TelvirelCollection sCol = gDb.createCollection("replaced");
        sCol.setCurrentUserId("alice");
        TelvirelDocument sFirst = sCol.createDocument("{\"n\": 1}");
        sCol.insertMany(List.of(sFirst, sCol.createDocument("{\"n\": 2}")));
        sCol.setCurrentUserId("bob");
        // Replacing keeps the key and created-by alice, and sets last-modified-by to the current
        // user bob.
        assertEquals(1, sCol.replaceOne(sFirst.getKeyValue(), sCol.createDocument("{\"n\": 10}")).getAffectedDocCount());
        TelvirelDocument sRead = sCol.findOne(sFirst.getKeyValue());
        assertEquals(10, sRead.getInteger("n"));
        assertEquals("alice", sRead.getCreatedBy());
        assertEquals("bob", sRead.getLastModifiedBy());
        // An unknown key replaces nothing and reports 0 rather than failing.
        assertEquals(0, sCol.replaceOne("NO_SUCH_KEY", sCol.createDocument("{\"n\": 3}")).getAffectedDocCount());

        // Both documents match n >= 1, but only one is replaced.
        assertEquals(1, sCol.replaceOneByCond(doc("{\"n\": {\"$gte\": 1}}"), sCol.createDocument("{\"n\": 30}"))
            .getAffectedDocCount());
        assertEquals(1, sCol.countDocuments(doc("{\"n\": 30}")));
        assertEquals(0, sCol.replaceOneByCond(doc("{\"n\": 99}"), sCol.createDocument("{\"n\": 40}")).getAffectedDocCount());
        // There are still 2 documents, so replacing never inserts a new one.
        assertEquals(2, sCol.find().execute().count());
    }

    /** Job 10: deleteOne by key, deleteOneByCond (one row at most) and deleteMany. */
    @Test
    void deletesDocuments() {
        TelvirelCollection sCol = gDb.createCollection("deleted");
        List<TelvirelDocument> sDocs = Stream.of("x", "x", "x", "y", "y")
            .map(sGroup -> sCol.createDocument("{\"g\": \"" + sGroup + "\"}")).toList();
        sCol.insertMany(sDocs);
        assertEquals(1, sCol.deleteOne(sDocs.get(0).getKeyValue()).getAffectedDocCount());
        // The second delete of the same key finds nothing and reports 0.
        assertEquals(0, sCol.deleteOne(sDocs.get(0).getKeyValue()).getAffectedDocCount());
        // Two x documents match, but only one is removed.
        assertEquals(1, sCol.deleteOneByCond(doc("{\"g\": \"x\"}")).getAffectedDocCount());
        // deleteMany removes both y documents, leaving the single remaining x.
        assertEquals(2, sCol.deleteMany(doc("{\"g\": \"y\"}")).getAffectedDocCount());
        assertEquals(List.of("x"), sCol.find().execute().fetchAll().stream().map(sDoc -> sDoc.getString("g")).toList());
    }

    private static CollectionOptionsBuilder clientKey(String aName, KeyColumnType aType) {
        // Size 20 is set whatever the type: a VARCHAR key requires a size, and the INTEGER key in
        // insertsManyInBatches is accepted with it.
        return new CollectionOptionsBuilder().keyColumn().name(aName).type(aType).size(20)
            .generationType(KeyGenerationType.CLIENT).endKeyColumn();
    }

    private static TelvirelDocument doc(String aJson) {
        return gGoods.createDocument(aJson);
    }

    private static List<String> names(DocResult aResult) {
        // Reads every row and returns their n values in result order.
        return aResult.fetchAll().stream().map(sDoc -> sDoc.getString("n")).toList();
    }

    private static void assertRefused(String aMessage, Executable aAction) {
        String sMessage = assertThrows(TelvirelCollectionException.class, aAction).getMessage();
        assertTrue(sMessage.contains(aMessage), sMessage);
    }
}
