/*
 * Tests how two settings are looked up from the shared configuration singleton. A system property
 * is read again on each call, and the value falls back to the classpath file or a built-in default
 * when the property is absent or unusable. Each test clears its property in finally, so tests that
 * run later see the fallback value.
 */
package com.telvirel.document.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DocumentApiConfigurationTest {

    private static final String BATCH_SIZE = "batch.insert.default.size";
    private static final String TX_MANAGER = "spring.transaction.manager.class";

    /** A positive system property wins, anything else falls through to the classpath file (3). */
    @Test
    void batchSizeSystemPropertyThenFile() {
        DocumentApiConfiguration sConfig = DocumentApiConfiguration.getInstance();
        try {
            // The classpath file supplies 3, so this holds only while no property is set.
            assertEquals(3, sConfig.getBatchInsertDefaultSize());
            System.setProperty(BATCH_SIZE, "7");
            assertEquals(7, sConfig.getBatchInsertDefaultSize());
            // Zero, a negative number and a non-number are each rejected without an exception, and
            // the value falls back to 3.
            for (String sInvalid : new String[] {"0", "-5", "abc"}) {
                System.setProperty(BATCH_SIZE, sInvalid);
                assertEquals(3, sConfig.getBatchInsertDefaultSize(), sInvalid);
            }
        } finally {
            System.clearProperty(BATCH_SIZE);
        }
    }

    /** The transaction manager class comes from a non-blank system property, else the built-in default. */
    @Test
    void transactionManagerSystemPropertyThenDefault() {
        DocumentApiConfiguration sConfig = DocumentApiConfiguration.getInstance();
        String sDefault = "org.springframework.transaction.support.TransactionSynchronizationManager";
        try {
            assertEquals(sDefault, sConfig.getSpringTransactionManagerClass());
            System.setProperty(TX_MANAGER, "com.example.TxManager");
            assertEquals("com.example.TxManager", sConfig.getSpringTransactionManagerClass());
            // A blank value counts as unset, not as a class name.
            System.setProperty(TX_MANAGER, "  ");
            assertEquals(sDefault, sConfig.getSpringTransactionManagerClass());
        } finally {
            System.clearProperty(TX_MANAGER);
        }
    }
}
