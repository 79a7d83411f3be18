package com.valvinix.ajeruremovilservilibro;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import servidor.ServidorSql;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the phone's part (starting what the app starts), the SQL Server stand-in
 * and looks into the local and the server database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {

    protected int puerto;

    /**
     * The day the tests run, in dd-MM-yyyy form.
     */
    protected static final String HOY = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());

    @Before
    public void asyncTaskEnElActo() {
        // AsyncTasks run at once on the calling thread, so their results are in place when execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void apagarServidor() {
        ServidorSql.detener();
    }

    /**
     * A fresh install's first start of the app, then its setting pointed at the stand-in (or, with
     * false, at a port of this machine where nothing listens); returns the login of the next start.
     */
    protected LoginActivity instalar(boolean conServidor) throws Exception {
        // This first start creates the local database and its CONFIGURACION row, which the update
        // below changes.
        Robolectric.buildActivity(LoginActivity.class).setup();
        if (conServidor) {
            puerto = ServidorSql.iniciar(0);
        } else {
            // The port is bound and then released, which leaves one where nothing listens and
            // connections fail.
            try (ServerSocket libre = new ServerSocket(0)) {
                puerto = libre.getLocalPort();
            }
        }
        // The next LoginActivity reads this address.
        local("UPDATE CONFIGURACION SET DIRECCIONIP = ?", "localhost:" + puerto);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Ticks every table in Sincronizando and runs the sync it starts. */
    protected Sincronizacion sincronizar() {
        Sincronizando opciones = Robolectric.buildActivity(Sincronizando.class).setup().get();
        opciones.findViewById(R.id.sincronizar).performClick();
        // Sincronizacion receives the intent with every checkBox extra set to true.
        Sincronizacion sincro = Robolectric.buildActivity(Sincronizacion.class, siguiente(opciones)).setup().get();
        ocioso();
        return sincro;
    }

    /** Installed with the stand-in, catalogues synced, logged in as admin: the home screen. */
    protected MainActivity inicio() throws Exception {
        instalar(true);
        sincronizar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.user, "admin");
        escribir(login, R.id.pass, "admin");
        pulsar(login, "Ingresar");
        return Robolectric.buildActivity(MainActivity.class, siguiente(login)).setup().get();
    }

    protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    protected static Intent siguiente(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void ocioso() {
        // Runs everything posted to the main looper until it is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String aviso() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void escribir(Activity activity, int id, String texto) {
        ((TextView) activity.findViewById(id)).setText(texto);
    }

    /** Types the text and presses Enter in the field. */
    protected static void enter(Activity activity, int id, String texto) {
        escribir(activity, id, texto);
        activity.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ocioso();
    }

    /** Clicks the visible view that shows this text (a button wired in its layout). */
    protected static void pulsar(Activity activity, String texto) {
        View vista = buscar(activity.getWindow().getDecorView(), texto);
        if (vista == null) {
            throw new AssertionError("No view shows \"" + texto + "\"");
        }
        vista.performClick();
        ocioso();
    }

    private static View buscar(View vista, String texto) {
        // Matches the exact text, and the first hit in depth-first order wins.
        if (vista instanceof TextView && texto.contentEquals(((TextView) vista).getText())) {
            return vista;
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                View hallada = buscar(grupo.getChildAt(i), texto);
                if (hallada != null) {
                    return hallada;
                }
            }
        }
        return null;
    }

    /** The rows a list shows, in order. */
    protected static java.util.List<String> filas(Activity activity, int id) {
        ListView lista = activity.findViewById(id);
        java.util.List<String> filas = new java.util.ArrayList<>();
        // A list without an adapter gives no rows.
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
            filas.add(String.valueOf(lista.getAdapter().getItem(i)));
        }
        return filas;
    }

    /** Chooses an entry of a spinner, as a tap on it does. */
    protected static void elegir(Activity activity, int id, int posicion) {
        ((Spinner) activity.findViewById(id)).setSelection(posicion);
        // The selection callback arrives posted, so the main clock is moved on to deliver it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void tocarFila(Activity activity, int id, int posicion) {
        shadowOf((ListView) activity.findViewById(id)).performItemClick(posicion);
        ocioso();
    }

    protected static void mantenerFila(Activity activity, int id, int posicion) {
        ListView lista = activity.findViewById(id);
        // The listener is called directly with a null view, so a listener that reads its view
        // would fail.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, posicion, posicion);
        ocioso();
    }

    protected static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the latest dialog. */
    protected static void responder(int boton) {
        Dialog d = dialogo();
        // The dialog may be the support or the framework AlertDialog.
        View vista = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(boton)
                : ((android.app.AlertDialog) d).getButton(boton);
        vista.performClick();
        ocioso();
    }

    protected static final int SI = DialogInterface.BUTTON_POSITIVE;
    protected static final int NO = DialogInterface.BUTTON_NEGATIVE;

    /** Runs SQL on the phone's database. */
    protected static void local(String sql, Object... valores) {
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Values bind in order to the "?" marks of the SQL.
        db.execSQL(sql, valores);
        db.close();
    }

    /** The first column of the first row of a query on the phone's database, or null. */
    protected static String local1(String sql, String... valores) {
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, valores)) {
            // An empty result gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** The first column of the first row of a query on the stand-in, or null. */
    protected String servidor1(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost:" + puerto + "/EMPRESADEMO",
                "MOV", "SQL_PASSWORD_PLACEHOLDER");
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    protected void servidor(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost:" + puerto + "/EMPRESADEMO",
                "MOV", "SQL_PASSWORD_PLACEHOLDER")) {
            c.createStatement().execute(sql);
        }
    }

    // The sale, as a seller makes it.

    /** Installed, synced, seller 1 logged in: the sale header from the home screen. */
    protected VentaActivity cabecera() throws Exception {
        instalar(true);
        sincronizar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pulsar(login, "Ingresar");
        MainActivity home = abrir(MainActivity.class, siguiente(login));
        home.findViewById(R.id.ventas).performClick();
        return abrir(VentaActivity.class, siguiente(home));
    }

    /** Client 1001, "Pudo realizar la venta ?" SI: the sale detail. */
    protected static VentaDetalle detalle(VentaActivity venta) {
        enter(venta, R.id.codcli, "1001");
        pulsar(venta, "Continuar");
        responder(SI);
        return abrir(VentaDetalle.class, siguiente(venta));
    }

    /** "Pudo realizar la venta ?" NO, and a reason picked in the list that follows. */
    protected static void sinVenta(VentaActivity venta, int motivo) {
        pulsar(venta, "Continuar");
        responder(NO);
        shadowOf(((android.support.v7.app.AlertDialog) dialogo()).getListView()).performItemClick(motivo);
        ocioso();
    }

    protected static void agregar(VentaDetalle detalle, String codigoBarra, String cantidad) {
        enter(detalle, R.id.codprod, codigoBarra);
        enter(detalle, R.id.canprod, cantidad);
        pulsar(detalle, "Agregar");
    }

    /** Opens the payment forms; returns the screen (its type picker, started at once, set aside). */
    protected static FormaCobro formaCobro(VentaDetalle detalle) {
        pulsar(detalle, "Forma de cobro");
        // Peeking leaves the FormaCobro start queued on the detail, so that aceptar can take it
        // for receiveResult.
        FormaCobro cobro = abrir(FormaCobro.class, shadowOf(detalle).peekNextStartedActivity());
        // Drops the type picker that FormaCobro starts as soon as it opens.
        siguiente(cobro);
        return cobro;
    }

    /** Accepts the payment forms and hands them back to the sale detail. */
    protected static void aceptar(VentaDetalle detalle, FormaCobro cobro) {
        pulsar(cobro, "Aceptar");
        // The result is delivered against the intent the detail started FormaCobro with, so that
        // it matches that request.
        shadowOf(detalle).receiveResult(siguiente(detalle), Activity.RESULT_OK, shadowOf(cobro).getResultIntent());
    }

    /** Saves the sale; returns the EnviarVentaService start it asked for. */
    protected static Intent guardar(VentaDetalle detalle) {
        detalle.findViewById(R.id.imageButton5).performClick();
        ocioso();
        // Takes the service start from the queue, so a second call returns the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    protected static void enviar(Intent servicio) {
        // Flags 0 and startId 1, as a first start delivers them.
        Robolectric.buildService(EnviarVentaService.class, servicio).create().startCommand(0, 1);
        ocioso();
    }


    /** Pays the whole total in cash. */
    protected static void efectivo(VentaDetalle detalle) {
        FormaCobro cobro = formaCobro(detalle);
        enter(cobro, R.id.tipcobro, "EFE");
        pulsar(cobro, "Agregar");
        aceptar(detalle, cobro);
    }

    /** The paired Bluetooth ticket printer "T7 BT Printer": what the app sends it is read here. */
    protected static class Impresora {
        private final ByteArrayOutputStream recibido = new ByteArrayOutputStream();
        private Thread lector;

        protected Impresora() {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adaptador).setEnabled(true);
            BluetoothDevice t7 = adaptador.getRemoteDevice("00:11:22:33:44:55");
            // The app looks for the printer by this name among the bonded devices.
            shadowOf(t7).setName("T7 BT Printer");
            shadowOf(adaptador).setBondedDevices(new HashSet<>(Collections.singletonList(t7)));
        }

        /** Starts Impresion while the printer's end of its socket is read. */
        protected Impresion abrir(Intent intent) {
            ActivityController<Impresion> controlador = Robolectric.buildActivity(Impresion.class, intent);
            Impresion impresion = controlador.get();
            // Waits up to 20 s for the app to open mmSocket, then drains what it writes until the
            // stream ends or fails.
            lector = new Thread(() -> {
                long limite = System.currentTimeMillis() + 20000;
                while (impresion.mmSocket == null && System.currentTimeMillis() < limite) {
                    Thread.yield();
                }
                try {
                    InputStream sumidero = shadowOf(impresion.mmSocket).getOutputStreamSink();
                    byte[] bloque = new byte[4096];
                    // A read of -1 at the end of the stream, or of 0, ends the loop.
                    for (int n; (n = sumidero.read(bloque)) > 0; ) {
                        recibido.write(bloque, 0, n);
                    }
                } catch (Exception finDelEnlace) {
                    // the app closed the connection
                }
            });
            lector.start();
            // The reader is already running, so bytes written while the activity sets up are
            // drained.
            controlador.setup();
            return impresion;
        }

        /** Closes the printer connection; returns all that was printed. */
        protected String cerrar(Impresion impresion) throws Exception {
            impresion.closeBT();
            // Waits at most 20 s; whatever has arrived by then is returned.
            lector.join(20000);
            // Decoded with the platform's default charset.
            return recibido.toString();
        }
    }
}
