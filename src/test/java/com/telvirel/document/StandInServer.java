package com.telvirel.document;

import com.telvirel.document.installer.DatabaseInstaller;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.Server;

import Telvirel.server.TelvirelServer;

/**
 * The stand-in Telvirel server (stubs/) for one test class: its own database on a free port of
 * this machine, with the sys password that the build sets in KADA_TELVIREL_SYS_PASSWORD.
 */
public final class StandInServer implements AutoCloseable {
    public static final String SYS_PASSWORD = System.getenv("KADA_TELVIREL_SYS_PASSWORD");
    public static final String ADMIN_PASSWORD = "admin_test_pw";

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

    @Override
    public void close() {
        mServer.stop();
    }
}
