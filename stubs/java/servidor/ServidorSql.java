/*
 * Stand-in for the company's SQL Server: starts it. Runs H2's TCP server on localhost, creates
 * in this class loader the in-memory database EMPRESADEMO (admin MOV / SQL_PASSWORD_PLACEHOLDER, the trial
 * company's settings the app stores at first start) from servidor.sql on the classpath, and
 * registers DriverSqlServer with DriverManager. DriverManager only hands a caller the drivers of
 * its own class loader, so this must be called from code loaded with the app's classes (inside
 * the Robolectric sandbox).
 */
package servidor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public final class ServidorSql {

    private static final String BASE = "jdbc:h2:mem:EMPRESADEMO";
    private static final String USUARIO = "MOV";
    private static final String CLAVE = "SQL_PASSWORD_PLACEHOLDER";

    private static Server tcp;
    private static boolean registrado;

    private ServidorSql() {
    }

    /**
     * Starts the stand-in with the demo rows of servidor.sql and returns its port (0 picks a free
     * one). The app reaches it as jdbc:jtds:sqlserver://localhost:port/EMPRESADEMO.
     */
    public static synchronized int iniciar(int puerto) {
        detener();
        try {
            try (Connection c = abrir(";DB_CLOSE_DELAY=-1;MODE=MSSQLServer;NON_KEYWORDS=VALUE");
                 InputStream script = ServidorSql.class.getResourceAsStream("/servidor.sql")) {
                if (script == null) {
                    throw new IllegalStateException("servidor.sql is not on the classpath");
                }
                // Every start wipes the data and reloads the demo rows, whereas a real SQL Server
                // keeps its rows across a restart.
                c.createStatement().execute("DROP ALL OBJECTS");
                try (Reader lector = new InputStreamReader(script, StandardCharsets.UTF_8)) {
                    RunScript.execute(c, lector);
                }
            }
            tcp = Server.createTcpServer("-tcpPort", String.valueOf(puerto), "-tcpDaemon").start();
            if (!registrado) {
                DriverManager.registerDriver(new DriverSqlServer());
                registrado = true;
            }
            return tcp.getPort();
        } catch (Exception e) {
            detener();
            cerrarBase();
            throw new IllegalStateException("Cannot start the SQL Server stand-in: " + e.getMessage(), e);
        }
    }

    /** Stops the TCP server and drops the database, so the next iniciar starts from the demo rows. */
    public static synchronized void detener() {
        if (tcp != null) {
            cerrarBase();
            tcp.stop();
            tcp = null;
        }
    }

    private static void cerrarBase() {
        try (Connection c = abrir(";IFEXISTS=TRUE")) {
            c.createStatement().execute("SHUTDOWN");
        } catch (SQLException noHabia) {
            // no database to shut down
        }
    }

    private static Connection abrir(String ajustes) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", USUARIO);
        p.setProperty("password", CLAVE);
        return new org.h2.Driver().connect(BASE + ajustes, p);
    }
}
