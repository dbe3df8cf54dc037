/*
 * Stand-in (not the Telvirel JDBC driver): accepts jdbc:Telvirel://HOST:PORT/DBNAME and connects to
 * the stand-in server (Telvirel.server.TelvirelServer) at HOST:PORT, which holds the database in H2.
 * Each session works in its own user's schema. The connection, statement and prepared-statement
 * wrappers hand every call to H2, after TelvirelDialect has carried out or rewritten the parts of
 * Telvirel's SQL that H2 lacks; prepareCall runs package routines through PackageCall.
 */
package Telvirel.jdbc.driver;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class TelvirelDriver implements Driver {
    private static final String URL_PREFIX = "jdbc:Telvirel://";

    static {
        try {
            DriverManager.registerDriver(new TelvirelDriver());
        } catch (SQLException sEx) {
            throw new ExceptionInInitializerError(sEx);
        }
    }

    @Override
    public Connection connect(String aUrl, Properties aInfo) throws SQLException {
        if (!acceptsURL(aUrl)) {
            return null;
        }
        Properties sProps = new Properties();
        if (aInfo != null) {
            sProps.putAll(aInfo);
        }
        String sRest = aUrl.substring(URL_PREFIX.length());
        int sQuery = sRest.indexOf('?');
        if (sQuery >= 0) {
            for (String sPair : sRest.substring(sQuery + 1).split("&")) {
                String[] sKeyValue = sPair.split("=", 2);
                sProps.setProperty(URLDecoder.decode(sKeyValue[0], StandardCharsets.UTF_8),
                    sKeyValue.length > 1 ? URLDecoder.decode(sKeyValue[1], StandardCharsets.UTF_8) : "");
            }
            sRest = sRest.substring(0, sQuery);
        }
        int sSlash = sRest.indexOf('/');
        if (sSlash < 0) {
            throw new SQLException("Invalid URL, expected " + URL_PREFIX + "HOST:PORT/DBNAME: " + aUrl, "08001");
        }
        // The server keeps each database in memory under its name; a name it does not serve is refused.
        Connection sH2 = new org.h2.Driver().connect(
            "jdbc:h2:tcp://" + sRest.substring(0, sSlash) + "/mem:" + sRest.substring(sSlash + 1), sProps);
        String sSchema = sH2.getMetaData().getUserName();
        try (Statement sStmt = sH2.createStatement()) {
            sStmt.execute("SET SCHEMA " + TelvirelDialect.quote(sSchema));
            // PUBLIC holds what every database has: the JSON functions and v$nls_parameters.
            sStmt.execute("SET SCHEMA_SEARCH_PATH " + TelvirelDialect.quote(sSchema) + ", PUBLIC");
        }
        return (Connection) Proxy.newProxyInstance(TelvirelDriver.class.getClassLoader(),
            new Class<?>[] {Connection.class}, new ConnectionHandler(sH2));
    }

    @Override
    public boolean acceptsURL(String aUrl) {
        return aUrl != null && aUrl.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String aUrl, Properties aInfo) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    static Object invoke(Object aTarget, Method aMethod, Object[] aArgs) throws Throwable {
        try {
            return aMethod.invoke(aTarget, aArgs);
        } catch (InvocationTargetException sEx) {
            throw sEx.getCause();
        }
    }

    /** Indexes of the JSON parameters, read before anything is bound (H2 then reports the bound type). */
    private static Set<Integer> jsonParameters(PreparedStatement aStmt) throws SQLException {
        Set<Integer> sIndexes = new HashSet<>();
        ParameterMetaData sMeta = aStmt.getParameterMetaData();
        for (int sIdx = 1; sIdx <= sMeta.getParameterCount(); sIdx++) {
            if ("JSON".equalsIgnoreCase(sMeta.getParameterTypeName(sIdx))) {
                sIndexes.add(sIdx);
            }
        }
        return sIndexes;
    }

    /** Hands connection calls to H2; statements and calls go through the dialect. */
    private record ConnectionHandler(Connection mH2) implements InvocationHandler {
        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
            switch (aMethod.getName()) {
                case "createStatement" -> {
                    Statement sStmt = (Statement) TelvirelDriver.invoke(mH2, aMethod, aArgs);
                    return Proxy.newProxyInstance(TelvirelDriver.class.getClassLoader(),
                        new Class<?>[] {Statement.class}, new StatementHandler(mH2, sStmt, Set.of()));
                }
                case "prepareStatement" -> {
                    aArgs[0] = TelvirelDialect.rewrite((String) aArgs[0]);
                    PreparedStatement sStmt = (PreparedStatement) TelvirelDriver.invoke(mH2, aMethod, aArgs);
                    return Proxy.newProxyInstance(TelvirelDriver.class.getClassLoader(),
                        new Class<?>[] {PreparedStatement.class}, new StatementHandler(mH2, sStmt, jsonParameters(sStmt)));
                }
                case "prepareCall" -> {
                    PackageCall sCall = PackageCall.parse(mH2, (String) aArgs[0]);
                    return sCall != null ? sCall.proxy() : TelvirelDriver.invoke(mH2, aMethod, aArgs);
                }
                default -> {
                    return TelvirelDriver.invoke(mH2, aMethod, aArgs);
                }
            }
        }
    }

    /**
     * Statement SQL goes through the dialect. A String or a character stream bound to a JSON
     * parameter is bound as its UTF-8 bytes, which H2 stores as that JSON document rather than as
     * a JSON string.
     */
    private static final class StatementHandler implements InvocationHandler {
        private final Connection mH2;
        private final Statement mStmt;
        private final Set<Integer> mJsonParameters;

        StatementHandler(Connection aH2, Statement aStmt, Set<Integer> aJsonParameters) {
            mH2 = aH2;
            mStmt = aStmt;
            mJsonParameters = aJsonParameters;
        }

        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
            String sName = aMethod.getName();
            if ((sName.startsWith("execute") || sName.equals("addBatch"))
                    && aArgs != null && aArgs.length > 0 && aArgs[0] instanceof String sSql) {
                String sRewritten = TelvirelDialect.execute(mH2, sSql);
                if (sRewritten == null) {
                    // Carried out by the dialect: no result set and no row count.
                    return sName.equals("execute") ? (Object) Boolean.FALSE
                        : sName.startsWith("executeLarge") ? (Object) 0L : (Object) 0;
                }
                aArgs[0] = sRewritten;
            } else if ((sName.equals("setString") || sName.equals("setCharacterStream"))
                    && mJsonParameters.contains((Integer) aArgs[0])) {
                String sJson = aArgs[1] instanceof Reader sReader ? readAll(sReader) : (String) aArgs[1];
                ((PreparedStatement) mStmt).setBytes((Integer) aArgs[0],
                    sJson == null ? null : sJson.getBytes(StandardCharsets.UTF_8));
                return null;
            }
            return TelvirelDriver.invoke(mStmt, aMethod, aArgs);
        }

        private static String readAll(Reader aReader) throws IOException {
            StringBuilder sOut = new StringBuilder();
            char[] sBuffer = new char[8192];
            for (int sRead; (sRead = aReader.read(sBuffer)) > 0; ) {
                sOut.append(sBuffer, 0, sRead);
            }
            return sOut.toString();
        }
    }
}
