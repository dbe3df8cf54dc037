/*
 * Supplies library settings from three sources in fixed priority: JVM system properties, then the
 * optional classpath file named by CONFIG_FILE, then built-in defaults. The file is read once,
 * when the single shared instance is created during class initialization. System properties are
 * read again on every getter call, so changing one at run time takes effect on the next call.
 */
package com.telvirel.document.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DocumentApiConfiguration {
    private static final String CONFIG_FILE = "telvirel-document.properties";
    private static final String DEFAULT_SPRING_TX_MANAGER_CLASS = 
        "org.springframework.transaction.support.TransactionSynchronizationManager";
    private static final int DEFAULT_BATCH_INSERT_SIZE = 100;
    
    private static final DocumentApiConfiguration INSTANCE = new DocumentApiConfiguration();
    
    private final Properties mProperties;
    
    private DocumentApiConfiguration() {
        mProperties = loadProperties();
    }
    
    public static DocumentApiConfiguration getInstance() {
        return INSTANCE;
    }
    
    public String getSpringTransactionManagerClass() {
        String sValue = System.getProperty("spring.transaction.manager.class");
        // A blank system value is skipped, but the file value is returned as stored, even if it is
        // blank.
        if (sValue != null && !sValue.trim().isEmpty()) {
            return sValue;
        }
        
        return mProperties.getProperty("spring.transaction.manager.class", DEFAULT_SPRING_TX_MANAGER_CLASS);
    }
    
    public int getBatchInsertDefaultSize() {
        // A value counts only if it parses to a positive int, so "0", "-5" or "abc" fall through
        // to the file and then to 100.
        int sSize = parseSize(System.getProperty("batch.insert.default.size"));
        if (sSize > 0) {
            return sSize;
        }
        
        sSize = parseSize(mProperties.getProperty("batch.insert.default.size"));
        if (sSize > 0) {
            return sSize;
        }
        
        return DEFAULT_BATCH_INSERT_SIZE;
    }
    
    private int parseSize(String aValue) {
        if (aValue != null) {
            try {
                return Integer.parseInt(aValue);
            } catch (NumberFormatException e) {
                // Ignore invalid values
            }
        }
        return -1;
    }
    
    private Properties loadProperties() {
        Properties sProps = new Properties();
        // A missing file makes getResourceAsStream return null and leaves the settings empty; read
        // errors are swallowed the same way.
        try (InputStream sInput = getClass().getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (sInput != null) {
                sProps.load(sInput);
            }
        } catch (IOException e) {
            // Ignore - properties file is optional
        }
        return sProps;
    }
    
    public Properties getAllProperties() {
        // The copy uses mProperties as its defaults: getProperty finds the loaded values, but
        // size, keySet and iteration see none of them, and writes stay in the copy.
        return new Properties(mProperties);
    }
}
