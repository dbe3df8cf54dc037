package com.telvirel.document.util;

import com.telvirel.document.config.DocumentApiConfiguration;
import com.telvirel.document.exception.ErrorMessages;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Utility class for Spring transaction management.
 * This helper is used to optionally participate in Spring transactions via DocumentApiConfiguration.
 *
 */
public final class SpringTransactionUtils {

    /**
     * Computed once when the class loads; later config or classpath changes are not seen.
     */
    private static final boolean SPRING_TRANSACTION_AVAILABLE = checkSpringTransactionAvailable();

    private SpringTransactionUtils() {
        // Utility class - prevent instantiation
        throw new AssertionError(ErrorMessages.UTILITY_CLASS_INSTANTIATION);
    }

    /**
     * Checks if the configured Spring transaction class can be loaded.
     *
     * @return true if the configured Spring class is in the classpath
     */
    private static boolean checkSpringTransactionAvailable() {
        try {
            // Get class name to check from configuration
            String sClassNameToCheck = DocumentApiConfiguration.getInstance().getSpringTransactionManagerClass();
            // The context loader is preferred, and the class's own loader is used when a thread
            // has none.
            ClassLoader sClassLoader = Thread.currentThread().getContextClassLoader();
            if (sClassLoader == null) {
                sClassLoader = SpringTransactionUtils.class.getClassLoader();
            }
            // initialize=false checks that the class is present without running its static
            // initializers.
            Class.forName(sClassNameToCheck, false, sClassLoader);
            return true;
        } catch (ClassNotFoundException | LinkageError sEx) {
            // Spring is not in classpath - not an error
            return false;
        } catch (Exception sEx) {
            // Any other failure, such as one from reading configuration, also counts as
            // unavailable, so loading this class does not fail.
            return false;
        }
    }

    /**
     * Checks if there is an active Spring-managed transaction.
     *
     * @return true if Spring transaction is active
     */
    public static boolean isSpringTransactionActive() {
        // Returns false without calling into Spring when the configured class was not found.
        if (!SPRING_TRANSACTION_AVAILABLE) {
            return false;
        }
        return TransactionSynchronizationManager.isActualTransactionActive();
    }
}
