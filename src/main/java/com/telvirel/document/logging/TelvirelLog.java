package com.telvirel.document.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for JDK logger management in Telvirel Document API.
 */
public class TelvirelLog
{
    /**
     * System property that switches on tracing; the TELVIREL_DOCUMENT_TRACE environment variable
     * is the fallback.
     */
    private static final String TRACE_PROPERTY = "telvirel.document.trace";
    /**
     * Stays false unless initialization finds the trace switch set to "true"; nothing in this
     * class resets it.
     */
    private static volatile boolean mLoggingEnabled = false;
    /**
     * Held here because the logging framework keeps loggers only weakly, and the level and
     * console handler set on this one must outlive a garbage collection.
     */
    private static final Logger mPackageLogger = Logger.getLogger("com.telvirel.document");

    static
    {
        // Runs once, when the class loads, so later changes to the property or the environment
        // have no effect.
        initialize();
    }

    private static void initialize()
    {
        try
        {
            // 1. Check for Java System Property
            String sPropStr = System.getProperty(TRACE_PROPERTY);

            // 2. If not found, check for Environment Variable
            if (sPropStr == null)
            {
                // The system property takes precedence; the environment variable is read only when
                // the property is absent.
                sPropStr = System.getenv("TELVIREL_DOCUMENT_TRACE");
            }

            if (sPropStr != null)
            {
                // We only enable if explicitly set to "true"
                if ("true".equalsIgnoreCase(sPropStr))
                {
                    // Matching is case-insensitive, so "TRUE" also enables tracing; any other
                    // value, including empty, leaves it off.
                    mLoggingEnabled = true;
                    setupLogger();
                }
            }
        }
        catch (SecurityException sEx)
        {
            // Logging is a helper utility, so security issues are swallowed.
            // Since logging is disabled by default, this won't affect normal operation.
        }
    }

    private static void setupLogger()
    {
        Logger sLogger = mPackageLogger;
        
        // A level already configured for this logger is kept; only an unset level is raised to
        // ALL.
        if (sLogger.getLevel() == null)
        {
            sLogger.setLevel(Level.ALL);
        }

        boolean sHasConsoleHandler = false;
        // Reuses a console handler already attached to this logger, so repeated setup does not
        // print each record twice.
        for (Handler sHandler : sLogger.getHandlers())
        {
            if (sHandler instanceof ConsoleHandler)
            {
                sHandler.setLevel(Level.ALL);
                sHasConsoleHandler = true;
            }
        }

        if (!sHasConsoleHandler)
        {
            ConsoleHandler sConsoleHandler = new ConsoleHandler();
            sConsoleHandler.setLevel(Level.ALL);
            sLogger.addHandler(sConsoleHandler);
        }
    }

    public static boolean isLoggingEnabled()
    {
        return mLoggingEnabled;
    }
}
