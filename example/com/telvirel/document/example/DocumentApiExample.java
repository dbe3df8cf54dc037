/*
 * Runs an end-to-end pass through the document API against a database the installer has already
 * set up. A sys connection first creates the application user, carrying on if that fails, and
 * grants it KADA_ROLE. A second connection as that user, through TelvirelDatabaseImpl, then
 * creates a collection, inserts four orders and runs a filtered, sorted and limited query. It goes
 * on to replace one document by key, delete by a range filter, count and drop the collection, and
 * the finally block closes the database object even when a step throws.
 */
package com.telvirel.document.example;

import com.telvirel.document.api.DocResult;
import com.telvirel.document.api.TelvirelCollection;
import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.impl.TelvirelDatabaseImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * Example application of the Document API, run after the installer. As sys it makes an application
 * user with KADA_ROLE, the way a DBA would; as that user it creates a collection, inserts, queries,
 * replaces, deletes and counts documents, and finally drops the collection.
 * It reads KADA_TELVIREL_HOST, KADA_TELVIREL_PORT, KADA_TELVIREL_DBNAME and KADA_TELVIREL_SYS_PASSWORD.
 */
public final class DocumentApiExample {
    private static final String APP_USER = "doc_app";
    private static final String APP_PASSWORD = "doc_app_pw";

    private DocumentApiExample() {
    }

    public static void main(String[] aArgs) throws SQLException, ClassNotFoundException {
        // Loads the driver class so that DriverManager can serve the URL built below; a missing
        // class ends main with ClassNotFoundException.
        Class.forName("Telvirel.jdbc.driver.TelvirelDriver");
        // Each part falls back to a default when its variable is unset, so with none set the URL
        // names localhost, port 20300, database mydb.
        String sUrl = "jdbc:Telvirel://" + System.getenv().getOrDefault("KADA_TELVIREL_HOST", "localhost") + ":"
            + System.getenv().getOrDefault("KADA_TELVIREL_PORT", "20300") + "/"
            + System.getenv().getOrDefault("KADA_TELVIREL_DBNAME", "mydb");

        // 1. As sys: the application user, with the role that the installer created.
        Properties sSysProps = new Properties();
        sSysProps.setProperty("user", "sys");
        // This value has no default; if the variable is unset, setProperty gets null, which
        // Properties, being a Hashtable, refuses with a NullPointerException.
        sSysProps.setProperty("password", System.getenv("KADA_TELVIREL_SYS_PASSWORD"));
        try (Connection sSys = DriverManager.getConnection(sUrl, sSysProps); Statement sStmt = sSys.createStatement()) {
            try {
                // Any SQLException here is only printed as the first line of its message and not
                // rethrown, so the program goes on to the grant either way.
                sStmt.execute("CREATE USER " + APP_USER + " IDENTIFIED BY " + APP_PASSWORD);
                System.out.println("Created user " + APP_USER);
            } catch (SQLException sEx) {
                System.out.println("User " + APP_USER + ": " + sEx.getMessage().lines().findFirst().orElse(""));
            }
            // The grant runs whether or not the user was just created, and it is not caught, so
            // its failure leaves main after both resources are closed.
            sStmt.execute("GRANT KADA_ROLE TO " + APP_USER);
        }

        // 2. As the application user: the Document API.
        Properties sProps = new Properties();
        sProps.setProperty("user", APP_USER);
        sProps.setProperty("password", APP_PASSWORD);
        // Holds the application user's connection; the finally block below closes it on every path
        // out of the try.
        TelvirelDatabaseImpl sDb = new TelvirelDatabaseImpl(sUrl, sProps);
        try {
            TelvirelCollection sOrders = sDb.createCollection("example_orders");
            // Set before any insert, so every row written through this collection records this
            // user.
            sOrders.setCurrentUserId(APP_USER);
            System.out.println("Created collection " + sOrders.getName() + " in table " + sOrders.getMetadata().tableName());

            List<TelvirelDocument> sDocs = List.of(
                sOrders.createDocument("{\"item\": \"pen\", \"qty\": 10, \"city\": \"Seoul\"}"),
                sOrders.createDocument("{\"item\": \"book\", \"qty\": 25, \"city\": \"Busan\"}"),
                sOrders.createDocument("{\"item\": \"lamp\", \"qty\": 40, \"city\": \"Seoul\"}"),
                sOrders.createDocument("{\"item\": \"desk\", \"qty\": 55, \"city\": \"Seoul\"}"));
            // The pen order's key is later read from this same document object, so the replace and
            // findOne below rely on the key being on it after the insert.
            sOrders.insertMany(sDocs);
            System.out.println("Inserted " + sDocs.size() + " documents, first key " + sDocs.get(0).getKeyValue());

            // Matches city Seoul with qty above 5: pen 10, lamp 40 and desk 55. Sorting by item
            // ascending gives desk, lamp, pen, and limit 2 keeps desk and lamp.
            TelvirelDocument sFilter = sOrders.createDocument("{\"city\": \"Seoul\", \"qty\": {\"$gt\": 5}}");
            // Try-with-resources closes the result, and with it its result set and statement, even
            // if printing throws.
            try (DocResult sResult = sOrders.findByCond(sFilter)
                    .sort(sOrders.createDocument("{\"item\": 1}")).limit(2).execute()) {
                System.out.println("Seoul orders with qty > 5, by item, first 2:");
                while (sResult.hasNext()) {
                    System.out.println("  " + sResult.next().toJson());
                }
            }

            Object sPenKey = sDocs.get(0).getKeyValue();
            // Replaces the pen document by key, raising qty from 10 to 12; findOne then reads it
            // back by the same key to show the new content.
            long sReplaced = sOrders.replaceOne(sPenKey,
                sOrders.createDocument("{\"item\": \"pen\", \"qty\": 12, \"city\": \"Seoul\"}")).getAffectedDocCount();
            System.out.println("Replaced " + sReplaced + ": " + sOrders.findOne(sPenKey).toJson());

            // Of the four orders only desk, with qty 55, meets the filter, so one document is
            // deleted.
            long sDeleted = sOrders.deleteMany(sOrders.createDocument("{\"qty\": {\"$gte\": 50}}")).getAffectedDocCount();
            System.out.println("Deleted " + sDeleted + " with qty >= 50");

            // Pen, book and lamp remain: 3 in all and 2 in Seoul.
            System.out.println("Count: " + sOrders.countDocuments() + " in all, "
                + sOrders.countDocuments(sOrders.createDocument("{\"city\": \"Seoul\"}")) + " in Seoul");

            sDb.dropCollection("example_orders");
            System.out.println("Dropped collection example_orders");
        } finally {
            sDb.close();
        }
    }
}
