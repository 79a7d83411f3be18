/*
 * Stand-in for the company's SQL Server: the JDBC driver the app reaches with
 * jdbc:jtds:sqlserver://host[:port]/database (port 1433 when absent). It opens H2's TCP server at
 * that host and port, database mem:<database>, with the given user and password, in
 * MODE=MSSQLServer, and does on the way in only what H2 lacks of the T-SQL the app sends:
 * - a batch (statements separated by blanks, no semicolons) is cut into statements at top-level
 *   DECLARE, BEGIN, END, SET @..., INSERT, UPDATE, DELETE and SELECT; DECLARE, BEGIN and END are
 *   dropped, SET @v = (...) runs as H2's own session variable;
 * - executeQuery runs the whole batch and returns its first result set, as the jTDS driver does
 *   (update counts before it skipped, an error before it thrown, one after it not reported);
 * - date strings dd-MM-yyyy[ HH:mm:ss] and yyyy-dd-MM HH:mm:ss[.f] (quoted literals and setString
 *   values) are read as a SQL Server session with DATEFORMAT dmy reads them.
 * Registered with DriverManager by ServidorSql.
 */
package servidor;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriverSqlServer implements Driver {

    private static final String PREFIJO = "jdbc:jtds:sqlserver://";

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIJO);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String resto = url.substring(PREFIJO.length());
        int barra = resto.indexOf('/');
        String servidor = barra < 0 ? resto : resto.substring(0, barra);
        String base = barra < 0 ? "" : resto.substring(barra + 1);
        int dosPuntos = servidor.indexOf(':');
        String host = dosPuntos < 0 ? servidor : servidor.substring(0, dosPuntos);
        int puerto;
        try {
            puerto = dosPuntos < 0 ? 1433 : Integer.parseInt(servidor.substring(dosPuntos + 1));
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid port in " + url, "08001");
        }
        // A host where nothing listens fails at once, as a network error.
        try (Socket prueba = new Socket()) {
            prueba.connect(new InetSocketAddress(host, puerto), 5000);
        } catch (IOException | IllegalArgumentException e) {
            throw new SQLException("Network error IOException: " + e.getMessage(), "08S01", e);
        }
        Connection real = new org.h2.Driver().connect("jdbc:h2:tcp://" + host + ":" + puerto + "/mem:" + base
                + ";MODE=MSSQLServer;NON_KEYWORDS=VALUE", info);
        return (Connection) Proxy.newProxyInstance(DriverSqlServer.class.getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, metodo, args) -> {
                    String nombre = metodo.getName();
                    if (nombre.equals("createStatement") || nombre.equals("prepareStatement")) {
                        Sentencia sentencia = new Sentencia(real, args == null ? null : (String) args[0]);
                        return Proxy.newProxyInstance(DriverSqlServer.class.getClassLoader(),
                                new Class<?>[]{PreparedStatement.class}, sentencia);
                    }
                    return llamar(metodo, real, args);
                });
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Gives no properties at all, whereas the jTDS driver describes its connection properties
        // here.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 3;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static Object llamar(Method metodo, Object destino, Object[] args) throws Throwable {
        try {
            return metodo.invoke(destino, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** One statement of a batch, with its number of ? markers. */
    private static final class Trozo {
        final String sql;
        final int marcas;

        Trozo(String sql, int marcas) {
            this.sql = sql;
            this.marcas = marcas;
        }
    }

    private static final List<String> INICIOS = Arrays.asList("DECLARE", "BEGIN", "END", "INSERT", "UPDATE", "DELETE", "SELECT");

    /** Cuts a batch into the statements H2 runs, with its date literals rewritten. */
    static List<Trozo> trozos(String lote) {
        List<Trozo> trozos = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        int marcas = 0;
        int parentesis = 0;
        int i = 0;
        while (i < lote.length()) {
            char c = lote.charAt(i);
            if (c == '\'' || c == '[') {
                int fin = lote.indexOf(c == '\'' ? '\'' : ']', i + 1);
                fin = fin < 0 ? lote.length() : fin + 1;
                String fecha = c == '\'' ? fecha(lote.substring(i + 1, fin - 1)) : null;
                actual.append(fecha != null ? "'" + fecha + "'" : lote.substring(i, fin));
                i = fin;
            } else if (Character.isLetter(c) || c == '@') {
                int fin = i + 1;
                while (fin < lote.length() && (Character.isLetterOrDigit(lote.charAt(fin)) || lote.charAt(fin) == '_')) {
                    fin++;
                }
                String palabra = lote.substring(i, fin).toUpperCase();
                boolean asignacion = palabra.equals("SET") && lote.substring(fin).trim().startsWith("@");
                if (parentesis == 0 && (INICIOS.contains(palabra) || asignacion)) {
                    agregar(trozos, actual, marcas);
                    actual.setLength(0);
                    marcas = 0;
                }
                actual.append(lote, i, fin);
                i = fin;
            } else {
                parentesis += c == '(' ? 1 : c == ')' ? -1 : 0;
                marcas += c == '?' ? 1 : 0;
                actual.append(c);
                i++;
            }
        }
        agregar(trozos, actual, marcas);
        return trozos;
    }

    private static void agregar(List<Trozo> trozos, StringBuilder actual, int marcas) {
        String sql = actual.toString().trim();
        String primera = sql.split("\\s+")[0].toUpperCase();
        if (!sql.isEmpty() && !primera.equals("DECLARE") && !primera.equals("BEGIN") && !primera.equals("END")) {
            trozos.add(new Trozo(sql, marcas));
        }
    }

    private static final String HORA = "(?:\\s+(\\d{1,2}:\\d{2}(?::\\d{2}(?:\\.\\d+)?)?))?";
    private static final Pattern DIA_MES_ANO = Pattern.compile("\\s*(\\d{1,2})-(\\d{1,2})-(\\d{4})" + HORA + "\\s*");
    private static final Pattern ANO_DIA_MES = Pattern.compile("\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})" + HORA + "\\s*");

    /**
     * A date text as SQL Server reads it under DATEFORMAT dmy, rewritten to ISO
     * yyyy-MM-dd[ HH:mm:ss]; null when the text is not one of the app's date shapes.
     */
    static String fecha(String texto) {
        Matcher m = DIA_MES_ANO.matcher(texto);
        if (m.matches()) {
            return iso(m.group(3), m.group(2), m.group(1), m.group(4));
        }
        m = ANO_DIA_MES.matcher(texto);
        if (m.matches() && m.group(4) != null) {
            return iso(m.group(1), m.group(3), m.group(2), m.group(4));
        }
        return null;
    }

    private static String iso(String ano, String mes, String dia, String hora) {
        String fecha = ano + "-" + (mes.length() == 1 ? "0" : "") + mes + "-" + (dia.length() == 1 ? "0" : "") + dia;
        return hora == null ? fecha : fecha + " " + (hora.indexOf(':') == 1 ? "0" : "") + hora;
    }

    /**
     * A Statement, or a PreparedStatement of the given batch: setString values are kept (dates
     * rewritten) and handed to the batch's statements in order when it runs, each statement on
     * its own H2 statement so that the first result set stays open while the rest run.
     */
    private static final class Sentencia implements InvocationHandler {
        private final Connection real;
        private final String preparada;
        private final TreeMap<Integer, Object> valores = new TreeMap<>();
        private final List<Statement> abiertas = new ArrayList<>();

        Sentencia(Connection real, String preparada) {
            this.real = real;
            this.preparada = preparada;
        }

        @Override
        public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
            String nombre = metodo.getName();
            if (metodo.getDeclaringClass() == Object.class) {
                return llamar(metodo, this, args);
            }
            if (nombre.startsWith("set") && args != null && args.length == 2 && args[0] instanceof Integer) {
                Object valor = args[1];
                if (valor instanceof String && fecha((String) valor) != null) {
                    valor = fecha((String) valor);
                }
                valores.put((Integer) args[0], valor);
                return null;
            }
            if (nombre.equals("close")) {
                for (Statement s : abiertas) {
                    s.close();
                }
                return null;
            }
            if (!nombre.startsWith("execute")) {
                // Any other Statement method, such as getResultSet or getUpdateCount, throws here,
                // while the jTDS driver supports them.
                throw new SQLFeatureNotSupportedException(nombre + " is not used by the app");
            }
            ResultSet primero = correr(trozos(args != null && args.length > 0 ? (String) args[0] : preparada),
                    nombre.equals("executeQuery"));
            // executeUpdate always gives 0 here, whereas the jTDS driver returns the number of
            // rows the statement changed.
            return nombre.equals("executeQuery") ? primero : nombre.equals("execute") ? (Object) (primero != null) : (Object) 0;
        }

        private ResultSet correr(List<Trozo> trozos, boolean consulta) throws SQLException {
            ResultSet primero = null;
            int parametro = 1;
            for (Trozo trozo : trozos) {
                try {
                    PreparedStatement p = real.prepareStatement(trozo.sql);
                    abiertas.add(p);
                    for (int k = 1; k <= trozo.marcas; k++) {
                        p.setObject(k, valores.get(parametro++));
                    }
                    if (p.execute() && primero == null) {
                        primero = p.getResultSet();
                    }
                } catch (SQLException e) {
                    if (consulta && primero != null) {
                        break;
                    }
                    throw e;
                }
            }
            if (consulta && primero == null) {
                throw new SQLException("The executeQuery method must return a result set.", "24000");
            }
            return primero;
        }
    }
}
