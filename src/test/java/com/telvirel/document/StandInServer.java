package com.telvirel.document;

import com.telvirel.document.installer.DatabaseInstaller;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;

import Telvirel.server.TelvirelServer;

/**
 * The stand-in Telvirel server (stubs/) for one test class: its own database on a free port of
 * this machine, with the sys password that the build sets in KADA_TELVIREL_SYS_PASSWORD.
 */
public final class StandInServer implements AutoCloseable {
    public static final String SYS_PASSWORD = System.getenv("KADA_TELVIREL_SYS_PASSWORD");
    public static final String ADMIN_PASSWORD = "admin_test_pw";

    /** Exit code, stdout and stderr of a program run in a child JVM. */
    public record Run(int exit, String out, String err) {
    }

    private final Server mServer;
    private final String mUrl;

    private StandInServer(Server aServer, String aUrl) {
        mServer = aServer;
        mUrl = aUrl;
    }

    public static StandInServer start(String aDbName) throws Exception {
        int sPort;
        try (ServerSocket sSocket = new ServerSocket(0)) {
            sPort = sSocket.getLocalPort();
        }
        Server sServer = TelvirelServer.start(sPort, aDbName, SYS_PASSWORD);
        Class.forName("Telvirel.jdbc.driver.TelvirelDriver");
        return new StandInServer(sServer, "jdbc:Telvirel://localhost:" + sPort + "/" + aDbName);
    }

    public String url() {
        return mUrl;
    }

    public int port() {
        return mServer.getPort();
    }

    public Connection connect(String aUser, String aPassword) throws SQLException {
        Properties sProps = new Properties();
        sProps.setProperty("user", aUser);
        sProps.setProperty("password", aPassword);
        return DriverManager.getConnection(mUrl, sProps);
    }

    /** Installs the API's objects and makes each user with KADA_ROLE, as a DBA would. */
    public void installWithUsers(String... aUsersAndPasswords) throws SQLException {
        if (!DatabaseInstaller.initializeDatabase(mUrl, SYS_PASSWORD, ADMIN_PASSWORD)) {
            throw new IllegalStateException("installation failed");
        }
        try (Connection sSys = connect("sys", SYS_PASSWORD); Statement sStmt = sSys.createStatement()) {
            for (int sIdx = 0; sIdx < aUsersAndPasswords.length; sIdx += 2) {
                sStmt.execute("CREATE USER " + aUsersAndPasswords[sIdx] + " IDENTIFIED BY " + aUsersAndPasswords[sIdx + 1]);
                sStmt.execute("GRANT KADA_ROLE TO " + aUsersAndPasswords[sIdx]);
            }
        }
    }

    /**
     * Runs a main class in a child JVM on the test class path, with aStdin as its input. Variables
     * in aEnv are set, or removed where the value is null.
     */
    public static Run runJava(String aMainClass, String aJvmOption, Map<String, String> aEnv, String aStdin)
            throws Exception {
        List<String> sCommand = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        if (aJvmOption != null) {
            sCommand.add(aJvmOption);
        }
        sCommand.add(aMainClass);
        ProcessBuilder sBuilder = new ProcessBuilder(sCommand);
        aEnv.forEach((sName, sValue) -> {
            if (sValue == null) {
                sBuilder.environment().remove(sName);
            } else {
                sBuilder.environment().put(sName, sValue);
            }
        });
        File sOut = File.createTempFile("child", ".out");
        File sErr = File.createTempFile("child", ".err");
        Process sProcess = sBuilder.redirectOutput(sOut).redirectError(sErr).start();
        try (OutputStream sIn = sProcess.getOutputStream()) {
            sIn.write(aStdin.getBytes(StandardCharsets.UTF_8));
        }
        try {
            if (!sProcess.waitFor(60, TimeUnit.SECONDS)) {
                sProcess.destroyForcibly().waitFor();
                throw new IllegalStateException("no exit: " + aMainClass);
            }
            return new Run(sProcess.exitValue(), Files.readString(sOut.toPath()), Files.readString(sErr.toPath()));
        } finally {
            Files.delete(sOut.toPath());
            Files.delete(sErr.toPath());
        }
    }

    @Override
    public void close() {
        mServer.stop();
    }
}
