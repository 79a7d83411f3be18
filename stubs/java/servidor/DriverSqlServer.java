/*
 * Stand-in for the company's SQL Server: the JDBC driver the app reaches with
 * jdbc:jtds:sqlserver://host[:port]/database (port 1433 when absent). It opens H2's TCP server at
 * that host and port, database mem:<database>, with the given user and password, in
 * MODE=MSSQLServer, and does on the way in only what H2 lacks of the T-SQL the app sends:
 * - a batch (statements separated by blanks, no semicolons) is cut into statements at top-level
 *   DECLARE, BEGIN, END, SET @..., INSERT, UPDATE, DELETE and SELECT; DECLARE, BEGIN and END are
 *   dropped, SET @v = (...) runs as H2's own session variable;
 * - executeQuery runs the whole batch and returns its first result set, as the jTDS driver does
 *   (update counts before it skipped, errors before it thrown, the rest still run, an error after
 *   it not reported);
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
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriverSqlServer implements Driver {

    private static final String PREFIJO = "jdbc:jtds:sqlserver://";
    private static final int PUERTO_SQLSERVER = 1433;
    private static final int ESPERA_CONEXION_MS = 5000;

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIJO, 0, PREFIJO.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // jdbc:jtds:sqlserver://host[:port][/database][;prop=value...]
        String resto = url.substring(PREFIJO.length());
        Properties datos = new Properties();
        int puntoComa = resto.indexOf(';');
        if (puntoComa >= 0) {
            for (String par : resto.substring(puntoComa + 1).split(";")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    datos.setProperty(par.substring(0, igual).trim().toLowerCase(Locale.ROOT), par.substring(igual + 1));
                }
            }
            resto = resto.substring(0, puntoComa);
        }
        if (info != null) {
            for (String nombre : info.stringPropertyNames()) {
                datos.setProperty(nombre.toLowerCase(Locale.ROOT), info.getProperty(nombre));
            }
        }
        int barra = resto.indexOf('/');
        String servidor = barra < 0 ? resto : resto.substring(0, barra);
        String base = barra < 0 ? "" : resto.substring(barra + 1).trim();
        String host = servidor;
        int puerto = PUERTO_SQLSERVER;
        int dosPuntos = servidor.lastIndexOf(':');
        if (dosPuntos >= 0) {
            host = servidor.substring(0, dosPuntos);
            try {
                puerto = Integer.parseInt(servidor.substring(dosPuntos + 1).trim());
            } catch (NumberFormatException e) {
                throw new SQLException("Invalid port number in URL: " + url, "08001");
            }
        }
        if (host.trim().isEmpty() || base.isEmpty()) {
            throw new SQLException("Invalid URL (host and database are required): " + url, "08001");
        }
        comprobarRed(host.trim(), puerto);

        Properties h2 = new Properties();
        h2.setProperty("user", datos.getProperty("user", ""));
        h2.setProperty("password", datos.getProperty("password", ""));
        Connection real = new org.h2.Driver().connect("jdbc:h2:tcp://" + host.trim() + ":" + puerto + "/mem:" + base
                + ";MODE=MSSQLServer;NON_KEYWORDS=VALUE", h2);
        if (real == null) {
            throw new SQLException("Cannot open " + url, "08001");
        }
        return (Connection) Proxy.newProxyInstance(DriverSqlServer.class.getClassLoader(),
                new Class<?>[]{Connection.class}, new Conexion(real));
    }

    /** Fails at once, as a network error, when nothing listens at host:port. */
    private static void comprobarRed(String host, int puerto) throws SQLException {
        int espera = DriverManager.getLoginTimeout() > 0 ? DriverManager.getLoginTimeout() * 1000 : ESPERA_CONEXION_MS;
        try (Socket prueba = new Socket()) {
            prueba.connect(new InetSocketAddress(host, puerto), espera);
        } catch (IOException | IllegalArgumentException e) {
            throw new SQLException("Network error IOException: " + e, "08S01", e);
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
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

    // ---------------------------------------------------------------------------------------
    // Batch text: statements and date literals.

    /** One statement of a batch, its number of ? markers, and whether it is a SET @variable. */
    private static final class Trozo {
        final String sql;
        final int marcas;
        final boolean asignacion;

        Trozo(String sql, int marcas) {
            this.sql = sql;
            this.marcas = marcas;
            this.asignacion = primeraPalabra(sql).equals("SET");
        }
    }

    private static final Pattern VALUES = Pattern.compile("\\bVALUES\\b");
    private static final Pattern SELECT = Pattern.compile("\\bSELECT\\b");
    private static final List<String> INICIOS = Arrays.asList("DECLARE", "BEGIN", "END", "SET", "INSERT", "UPDATE", "DELETE", "SELECT");

    /** Cuts a batch into the statements H2 runs, with its date literals rewritten. */
    static List<Trozo> trozos(String sql) {
        List<Trozo> salida = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        int marcas = 0;
        int parentesis = 0;
        int casos = 0;
        String previa = "";
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'') {
                int fin = i + 1;
                StringBuilder texto = new StringBuilder();
                while (fin < n) {
                    if (sql.charAt(fin) == '\'') {
                        if (fin + 1 < n && sql.charAt(fin + 1) == '\'') {
                            texto.append('\'');
                            fin += 2;
                            continue;
                        }
                        break;
                    }
                    texto.append(sql.charAt(fin++));
                }
                String fecha = fecha(texto.toString());
                if (fecha != null) {
                    actual.append('\'').append(fecha).append('\'');
                } else {
                    actual.append(sql, i, Math.min(fin + 1, n));
                }
                i = fin + 1;
            } else if (c == '"' || c == '[') {
                char cierre = c == '"' ? '"' : ']';
                int fin = i + 1;
                while (fin < n && !(sql.charAt(fin) == cierre && !(fin + 1 < n && sql.charAt(fin + 1) == cierre))) {
                    fin += sql.charAt(fin) == cierre ? 2 : 1;
                }
                actual.append(sql, i, Math.min(fin + 1, n));
                i = fin + 1;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int fin = sql.indexOf('\n', i);
                fin = fin < 0 ? n : fin;
                actual.append(sql, i, fin);
                i = fin;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int fin = sql.indexOf("*/", i + 2);
                fin = fin < 0 ? n : fin + 2;
                actual.append(sql, i, fin);
                i = fin;
            } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
                int fin = i + 1;
                while (fin < n && (Character.isLetterOrDigit(sql.charAt(fin)) || "_@#$".indexOf(sql.charAt(fin)) >= 0)) {
                    fin++;
                }
                String palabra = sql.substring(i, fin).toUpperCase(Locale.ROOT);
                if (parentesis == 0) {
                    if (palabra.equals("CASE")) {
                        casos++;
                    } else if (palabra.equals("END") && casos > 0) {
                        casos--;
                    } else if (empiezaSentencia(palabra, previa, actual, sql, fin)) {
                        agregar(salida, actual, marcas);
                        actual.setLength(0);
                        marcas = 0;
                        casos = 0;
                    }
                    previa = palabra;
                }
                actual.append(sql, i, fin);
                i = fin;
            } else {
                if (c == '(') {
                    parentesis++;
                } else if (c == ')' && parentesis > 0) {
                    parentesis--;
                } else if (c == '?') {
                    marcas++;
                }
                actual.append(c);
                i++;
            }
        }
        agregar(salida, actual, marcas);
        return salida;
    }

    private static boolean empiezaSentencia(String palabra, String previa, CharSequence actual, String sql, int fin) {
        if (!INICIOS.contains(palabra)) {
            return false;
        }
        if (palabra.equals("SET")) {
            int j = fin;
            while (j < sql.length() && Character.isWhitespace(sql.charAt(j))) {
                j++;
            }
            return j < sql.length() && sql.charAt(j) == '@';
        }
        if (palabra.equals("SELECT")) {
            // SELECT goes on the same statement after UNION [ALL], EXCEPT, INTERSECT and as the
            // first SELECT of INSERT INTO t (...) SELECT ...
            if (Arrays.asList("UNION", "ALL", "EXCEPT", "INTERSECT", "MINUS").contains(previa)) {
                return false;
            }
            String hasta = actual.toString().toUpperCase(Locale.ROOT);
            return !(primeraPalabra(hasta).equals("INSERT") && !VALUES.matcher(hasta).find() && !SELECT.matcher(hasta).find());
        }
        return true;
    }

    private static void agregar(List<Trozo> salida, StringBuilder actual, int marcas) {
        String sql = actual.toString().trim();
        String primera = primeraPalabra(sql);
        if (sql.isEmpty() || primera.equals("DECLARE") || primera.equals("BEGIN") || primera.equals("END")) {
            return;
        }
        salida.add(new Trozo(sql, marcas));
    }

    private static String primeraPalabra(String sql) {
        int i = 0;
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        int fin = i;
        while (fin < sql.length() && Character.isLetter(sql.charAt(fin))) {
            fin++;
        }
        return sql.substring(i, fin).toUpperCase(Locale.ROOT);
    }

    private static final String HORA = "(\\d{1,2}):(\\d{2})(?::(\\d{2})(\\.\\d{1,9})?)?";
    private static final Pattern DIA_MES_ANO = Pattern.compile("\\s*(\\d{1,2})-(\\d{1,2})-(\\d{4})(?:\\s+" + HORA + ")?\\s*");
    private static final Pattern ANO_DIA_MES = Pattern.compile("\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})\\s+" + HORA + "\\s*");

    /**
     * A date text as SQL Server reads it under DATEFORMAT dmy, rewritten to ISO
     * yyyy-MM-dd[ HH:mm:ss[.f]]; null when the text is not one of the app's date shapes.
     */
    static String fecha(String texto) {
        if (texto == null) {
            return null;
        }
        Matcher m = DIA_MES_ANO.matcher(texto);
        if (m.matches()) {
            return iso(m.group(3), m.group(2), m.group(1), m, 4);
        }
        m = ANO_DIA_MES.matcher(texto);
        if (m.matches()) {
            return iso(m.group(1), m.group(3), m.group(2), m, 4);
        }
        return null;
    }

    private static String iso(String ano, String mes, String dia, Matcher m, int hora) {
        StringBuilder s = new StringBuilder(ano).append('-').append(dos(mes)).append('-').append(dos(dia));
        if (m.group(hora) != null) {
            s.append(' ').append(dos(m.group(hora))).append(':').append(m.group(hora + 1));
            s.append(':').append(m.group(hora + 2) == null ? "00" : m.group(hora + 2));
            if (m.group(hora + 3) != null) {
                s.append(m.group(hora + 3));
            }
        }
        return s.toString();
    }

    private static String dos(String numero) {
        return numero.length() == 1 ? "0" + numero : numero;
    }

    private static Object llamar(Method metodo, Object destino, Object[] args) throws Throwable {
        try {
            return metodo.invoke(destino, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Wrappers: only the statement-making methods of Connection and the executing methods of
    // Statement/PreparedStatement are changed; everything else goes to H2 as it is.

    private static final class Conexion implements InvocationHandler {
        private final Connection real;

        Conexion(Connection real) {
            this.real = real;
        }

        @Override
        public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
            String nombre = metodo.getName();
            if (metodo.getDeclaringClass() == Object.class) {
                if (nombre.equals("equals")) {
                    return proxy == args[0];
                }
                if (nombre.equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                if (nombre.equals("toString")) {
                    return "DriverSqlServer connection to " + real;
                }
            }
            if (nombre.equals("createStatement")) {
                Sentencia s = new Sentencia(real, (Connection) proxy, metodo, args, null);
                return Proxy.newProxyInstance(DriverSqlServer.class.getClassLoader(), new Class<?>[]{Statement.class}, s);
            }
            if (nombre.equals("prepareStatement") && args != null && args.length >= 1) {
                List<Trozo> lote = trozos((String) args[0]);
                Sentencia s;
                if (lote.size() == 1 && !lote.get(0).asignacion) {
                    Object[] otros = args.clone();
                    otros[0] = lote.get(0).sql;
                    s = new Sentencia(real, (Connection) proxy, null, null, (PreparedStatement) llamar(metodo, real, otros));
                } else {
                    s = new Sentencia(real, (Connection) proxy, null, null, null);
                    s.lote = lote;
                }
                return Proxy.newProxyInstance(DriverSqlServer.class.getClassLoader(), new Class<?>[]{PreparedStatement.class}, s);
            }
            return llamar(metodo, real, args);
        }
    }

    /**
     * A Statement, or a PreparedStatement: either one statement prepared in H2 (unico) whose
     * setString values get the date rewriting, or a batch (lote) whose parameters are kept and
     * handed to its statements in order when it runs.
     */
    private static final class Sentencia implements InvocationHandler {
        private final Connection real;
        private final Connection conexion;
        private final Method creador;
        private final Object[] argsCreador;
        private final PreparedStatement unico;
        private List<Trozo> lote;
        private final Map<Integer, Object[]> parametros = new TreeMap<>();
        private final Map<Integer, Method> setters = new TreeMap<>();
        private Statement base;
        private final List<Statement> abiertas = new ArrayList<>();
        private List<Object> resultados = new ArrayList<>();
        private int posicion;
        private boolean cerrada;

        Sentencia(Connection real, Connection conexion, Method creador, Object[] argsCreador, PreparedStatement unico) {
            this.real = real;
            this.conexion = conexion;
            this.creador = creador;
            this.argsCreador = argsCreador;
            this.unico = unico;
        }

        private Statement base() throws Throwable {
            if (unico != null) {
                return unico;
            }
            if (base == null) {
                base = nueva();
            }
            return base;
        }

        private Statement nueva() throws Throwable {
            return creador != null ? (Statement) llamar(creador, real, argsCreador) : real.createStatement();
        }

        @Override
        public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
            String nombre = metodo.getName();
            int cuantos = args == null ? 0 : args.length;
            if (metodo.getDeclaringClass() == Object.class) {
                if (nombre.equals("equals")) {
                    return proxy == args[0];
                }
                if (nombre.equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                if (nombre.equals("toString")) {
                    return "DriverSqlServer statement";
                }
            }
            switch (nombre) {
                case "getConnection":
                    return conexion;
                case "close":
                    cerrarAbiertas();
                    if (base != null) {
                        base.close();
                    }
                    if (unico != null) {
                        unico.close();
                    }
                    cerrada = true;
                    return null;
                case "isClosed":
                    return cerrada;
                default:
                    break;
            }
            if (unico != null) {
                if ((nombre.equals("setString") || nombre.equals("setNString")) && cuantos == 2 && args[1] instanceof String) {
                    String fecha = fecha((String) args[1]);
                    if (fecha != null) {
                        args[1] = fecha;
                    }
                }
                if (cuantos >= 1 && args[0] instanceof String && nombre.startsWith("execute")) {
                    return ejecutarTexto(nombre, (String) args[0]);
                }
                return llamar(metodo, unico, args);
            }
            if (lote != null) {
                if (metodo.getDeclaringClass() == PreparedStatement.class && nombre.startsWith("set") && cuantos >= 2) {
                    Object[] copia = args.clone();
                    if (copia[1] instanceof String && (nombre.equals("setString") || nombre.equals("setNString"))) {
                        String fecha = fecha((String) copia[1]);
                        if (fecha != null) {
                            copia[1] = fecha;
                        }
                    }
                    parametros.put((Integer) args[0], copia);
                    setters.put((Integer) args[0], metodo);
                    return null;
                }
                if (nombre.equals("clearParameters")) {
                    parametros.clear();
                    setters.clear();
                    return null;
                }
                if (cuantos == 0 && (nombre.equals("execute") || nombre.equals("executeQuery") || nombre.equals("executeUpdate")
                        || nombre.equals("executeLargeUpdate"))) {
                    return resultadoDe(nombre, correr(lote, nombre.equals("executeQuery")));
                }
                if (nombre.equals("getMetaData")) {
                    return null;
                }
            }
            if (cuantos >= 1 && args[0] instanceof String && (nombre.equals("execute") || nombre.equals("executeQuery")
                    || nombre.equals("executeUpdate") || nombre.equals("executeLargeUpdate"))) {
                return ejecutarTexto(nombre, (String) args[0]);
            }
            switch (nombre) {
                case "getResultSet":
                    return posicion < resultados.size() && resultados.get(posicion) instanceof ResultSet ? resultados.get(posicion) : null;
                case "getUpdateCount":
                    return posicion < resultados.size() && resultados.get(posicion) instanceof Integer ? resultados.get(posicion) : -1;
                case "getLargeUpdateCount":
                    return posicion < resultados.size() && resultados.get(posicion) instanceof Integer
                            ? Long.valueOf((Integer) resultados.get(posicion)) : -1L;
                case "getMoreResults":
                    posicion++;
                    return posicion < resultados.size() && resultados.get(posicion) instanceof ResultSet;
                default:
                    return llamar(metodo, base(), args);
            }
        }

        private Object ejecutarTexto(String nombre, String sql) throws Throwable {
            return resultadoDe(nombre, correr(trozos(sql), nombre.equals("executeQuery")));
        }

        private Object resultadoDe(String nombre, ResultSet primero) {
            if (nombre.equals("executeQuery")) {
                return primero;
            }
            Object inicial = resultados.isEmpty() ? null : resultados.get(0);
            if (nombre.equals("execute")) {
                return inicial instanceof ResultSet;
            }
            int cuenta = 0;
            for (Object r : resultados) {
                if (r instanceof Integer) {
                    cuenta = (Integer) r;
                    break;
                }
            }
            return nombre.equals("executeLargeUpdate") ? (Object) (long) cuenta : (Object) cuenta;
        }

        /**
         * Runs the statements of a batch in order, each on its own H2 statement (so a result set
         * stays open while the rest run). Returns the first result set. An error stops the
         * batch; for executeQuery it is thrown only when no result set came before it.
         */
        private ResultSet correr(List<Trozo> trozos, boolean consulta) throws Throwable {
            if (cerrada) {
                throw new SQLException("Statement is closed");
            }
            cerrarAbiertas();
            resultados = new ArrayList<>();
            posicion = 0;
            ResultSet primero = null;
            int desplazamiento = 0;
            for (Trozo t : trozos) {
                try {
                    Statement s;
                    boolean hayFilas;
                    if (lote != null) {
                        PreparedStatement p = real.prepareStatement(t.sql);
                        abiertas.add(p);
                        for (int k = 1; k <= t.marcas; k++) {
                            Object[] valores = parametros.get(desplazamiento + k);
                            if (valores != null) {
                                Object[] movidos = valores.clone();
                                movidos[0] = k;
                                llamar(setters.get(desplazamiento + k), p, movidos);
                            }
                        }
                        s = p;
                        hayFilas = p.execute();
                    } else {
                        s = nueva();
                        abiertas.add(s);
                        hayFilas = s.execute(t.sql);
                    }
                    if (hayFilas) {
                        ResultSet filas = s.getResultSet();
                        resultados.add(filas);
                        if (primero == null) {
                            primero = filas;
                        }
                    } else if (!t.asignacion) {
                        resultados.add(s.getUpdateCount());
                    }
                } catch (SQLException e) {
                    if (consulta && primero != null) {
                        break;
                    }
                    throw e;
                }
                desplazamiento += t.marcas;
            }
            if (consulta && primero == null) {
                throw new SQLException("The executeQuery method must return a result set.", "24000");
            }
            return primero;
        }

        private void cerrarAbiertas() {
            for (Iterator<Statement> it = abiertas.iterator(); it.hasNext(); ) {
                try {
                    it.next().close();
                } catch (SQLException ignorada) {
                    // already closed with its connection
                }
                it.remove();
            }
        }
    }
}
