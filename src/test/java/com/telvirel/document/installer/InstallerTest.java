/*
 * Checks DatabaseInstaller and DatabaseUninstaller, both as console programs started in child JVMs
 * and as static API calls, each test on a fresh StandInServer. A console run takes its connection
 * settings from the KADA_* environment variables or, when they are absent, from lines fed to
 * stdin. After each step, a DatabaseInstaller built directly on the server URL calls only
 * isAlreadyInstalled, as an independent check of the state. Within a test the steps depend on
 * their order: each one starts from the state the previous one left.
 */
package com.telvirel.document.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvirel.document.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InstallerTest {
    private static final String SYS = StandInServer.SYS_PASSWORD;
    private static final String ADMIN = StandInServer.ADMIN_PASSWORD;
    /**
     * runProgram pairs these names by index with its value list, so the value lists must follow
     * this order: host, port, database name, SYS password, admin password.
     */
    private static final List<String> ENV_NAMES = List.of("KADA_TELVIREL_HOST", "KADA_TELVIREL_PORT",
            "KADA_TELVIREL_DBNAME", "KADA_TELVIREL_SYS_PASSWORD", "KADA_API_ADMIN_PASSWORD");

    /** Runs a console program in a child JVM with the KADA_* variables set to aEnvValues (null: removed). */
    private static StandInServer.Run runProgram(Class<?> aMain, List<String> aEnvValues, String aStdin) throws Exception {
        Map<String, String> sEnv = new HashMap<>();
        for (int sIdx = 0; sIdx < ENV_NAMES.size(); sIdx++) {
            // A null list maps every name to null, so the child runs with none of them set and
            // must ask for them on stdin.
            sEnv.put(ENV_NAMES.get(sIdx), aEnvValues == null ? null : aEnvValues.get(sIdx));
        }
        return StandInServer.runJava(aMain.getName(), null, sEnv, aStdin);
    }

    /** Runs an API call with System.out captured; returns the output. */
    private static String captureOut(Runnable aCall) {
        // The original stream is restored in finally, so output after the call, or after an
        // exception in it, goes back to the console.
        PrintStream sOld = System.out;
        ByteArrayOutputStream sBuffer = new ByteArrayOutputStream();
        // Autoflush is set so every printed line is already in the buffer when it is read.
        System.setOut(new PrintStream(sBuffer, true, StandardCharsets.UTF_8));
        try {
            aCall.run();
        } finally {
            System.setOut(sOld);
        }
        return sBuffer.toString(StandardCharsets.UTF_8);
    }

    /** Guards the console programs: installer (env, rerun, input ending early, prompts), uninstaller (n, y), isAlreadyInstalled. */
    @Test
    void consoleProgramsInstallAndUninstall() throws Exception {
        try (StandInServer sServer = StandInServer.start("installer_cli")) {
            String sPort = String.valueOf(sServer.port());
            DatabaseInstaller sCheck = new DatabaseInstaller(sServer.url(), SYS, ADMIN);
            List<String> sEnv = List.of("localhost", sPort, "installer_cli", SYS, ADMIN);
            assertFalse(sCheck.isAlreadyInstalled());

            // With all five variables set, the installer must finish on empty stdin, that is,
            // without prompting.
            StandInServer.Run sRun = runProgram(DatabaseInstaller.class, sEnv, "");
            String sOut = sRun.out();
            assertEquals(0, sRun.exit(), sOut);
            // Each of Step 1 to Step 5 must appear in the output.
            for (int sStep = 1; sStep <= 5; sStep++) {
                assertTrue(sOut.contains("Step " + sStep + ": "), sOut);
            }
            for (String sLine : List.of("User account verified: kada_api_admin", "Table verified: collection_metadata",
                    "Index verified: idx_collection_created", "TYPESET verified: dbms_kada_types",
                    "Package verified: dbms_kada")) {
                assertTrue(sOut.contains("[SUCCESS] " + sLine), sOut);
            }
            assertTrue(sCheck.isAlreadyInstalled());

            // A second install over an existing one must still exit 0 and report the user and the
            // other objects as skipped.
            sRun = runProgram(DatabaseInstaller.class, sEnv, "");
            assertEquals(0, sRun.exit(), sRun.out());
            assertTrue(sRun.out().contains("User already exists (skipped): kada_api_admin"), sRun.out());
            assertTrue(sRun.out().contains("Already exists (skipped): "), sRun.out());

            // Four stdin lines in the order built here: host, port, database name, SYS password.
            String sConnect = "localhost\n" + sPort + "\ninstaller_cli\n" + SYS + "\n";
            // Answering n cancels the uninstall with exit code 1 and leaves the installation in
            // place.
            sRun = runProgram(DatabaseUninstaller.class, sEnv, sConnect + "n\n");
            assertEquals(1, sRun.exit(), sRun.out());
            assertTrue(sRun.out().contains("Uninstallation cancelled."), sRun.out());
            assertTrue(sCheck.isAlreadyInstalled());

            sRun = runProgram(DatabaseUninstaller.class, sEnv, sConnect + "y\n");
            assertEquals(0, sRun.exit(), sRun.out());
            assertTrue(sRun.out().contains("User deleted: kada_api_admin"), sRun.out());
            assertFalse(sCheck.isAlreadyInstalled());

            // Without environment variables, stdin ends after the connection lines, so reading the
            // admin password hits end of input: exit 1 and a message on stderr.
            sRun = runProgram(DatabaseInstaller.class, null, sConnect);
            assertEquals(1, sRun.exit(), sRun.out());
            assertTrue(sRun.err().contains("End of input while reading the password."), sRun.err());

            // The admin password is given twice, then y; the run must install from scratch.
            sRun = runProgram(DatabaseInstaller.class, null, sConnect + ADMIN + "\n" + ADMIN + "\ny\n");
            assertEquals(0, sRun.exit(), sRun.out());
            assertTrue(sRun.out().contains("Installation completed successfully!"), sRun.out());
            assertTrue(sCheck.isAlreadyInstalled());
        }
    }

    /** Guards the API: initializeDatabase (env check, install, rerun skips steps), uninstallDatabase (drop, rerun). */
    @Test
    void apiInstallAndUninstall() throws Exception {
        try (StandInServer sServer = StandInServer.start("installer_api")) {
            String sUrl = sServer.url();
            DatabaseInstaller sCheck = new DatabaseInstaller(sUrl, SYS, ADMIN);
            // The one-argument form is expected to fail with a message naming
            // KADA_API_ADMIN_PASSWORD and to install nothing.
            RuntimeException sError = assertThrows(RuntimeException.class,
                    () -> DatabaseInstaller.initializeDatabase(sUrl));
            assertTrue(sError.getMessage().contains("KADA_API_ADMIN_PASSWORD"), sError.getMessage());
            assertFalse(sCheck.isAlreadyInstalled());

            assertTrue(DatabaseInstaller.initializeDatabase(sUrl, SYS, ADMIN));
            assertTrue(sCheck.isAlreadyInstalled());
            // A repeated install still returns true but prints no "Step 1", so its steps are
            // skipped.
            String sOut = captureOut(() -> assertTrue(DatabaseInstaller.initializeDatabase(sUrl, SYS, ADMIN)));
            assertFalse(sOut.contains("Step 1"), sOut);

            assertTrue(DatabaseUninstaller.uninstallDatabase(sUrl, SYS));
            assertFalse(sCheck.isAlreadyInstalled());
            // Uninstalling an already removed installation still returns true and reports the
            // missing user as skipped.
            sOut = captureOut(() -> assertTrue(DatabaseUninstaller.uninstallDatabase(sUrl)));
            assertTrue(sOut.contains("User does not exist (skipped): kada_api_admin"), sOut);
        }
    }
}
