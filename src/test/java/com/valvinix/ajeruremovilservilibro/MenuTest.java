/*
 * Drives MainActivity. Its six buttons, found by content description, each start their screen. Its
 * options menu either swaps fragments into R.id.contenedor or starts the sales and notification
 * status screens, passing on the logged user. The admin may edit the account and toggle each
 * sale's or notification's sent flag by a long press, while a synced seller gets read-only
 * screens. The helpers at the end pick menu items, check the started intents and find views by
 * text.
 */
package com.valvinix.ajeruremovilservilibro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen, its options menu, account settings, sales and notification status, manual and policy. */
public class MenuTest extends Base {

    @Test
    public void inicioMuestraElUsuarioYCadaBotonAbreSuPantalla() throws Exception {
        MainActivity main = inicio();
        assertEquals("Usuario:  admin", texto(main, R.id.user));
        String[] botones = {"Ventas", "Clientes", "Productos", "Vendedores", "Sincronizar", "Historial"};
        Class<?>[] pantallas = {VentaActivity.class, ClientesActivity.class, ProductosActivity.class,
                VendedoresActivity.class, Sincronizando.class, HistorialVentas.class};
        for (int i = 0; i < botones.length; i++) {
            vista(main, botones[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
            Intent intent = siguiente(main);
            assertEquals(pantallas[i].getName(), intent.getComponent().getClassName());
            if (i >= 1 && i <= 3) { // the catalogues open to be browsed, not picked from
                assertEquals(1, intent.getIntExtra("coduso", 0));
            }
            // Opening each screen from the intent it was given checks that it starts without
            // failing.
            abrir(pantallas[i].asSubclass(Activity.class), intent);
        }
    }

    @Test
    public void elMenuDeOpcionesMuestraCuentaEstadosEInicio() throws Exception {
        MainActivity main = inicio();
        // The account fragment gets the user as an argument and shows it in its code field.
        Fragment cuenta = opcion(main, R.id.cuenta);
        assertTrue(cuenta instanceof ConfigCuenta);
        assertEquals("admin", cuenta.getArguments().getString("user"));
        assertEquals("admin", texto(main, R.id.codigo));

        Intent ventas = estado(main, R.id.avanzada, ConfigAvanzada.class);
        // The sales status intent carries coduser even for the admin; its value is not checked
        // here.
        assertTrue(ventas.hasExtra("coduser"));
        estado(main, R.id.avanzadanot, ConfigAvanzadaNot.class);

        // The home item puts the home fragment back, which shows the user again.
        assertTrue(opcion(main, R.id.inicio) instanceof Menu);
        assertEquals("Usuario:  admin", texto(main, R.id.user));
    }

    @Test
    public void elAdminModificaYGuardaLaCuenta() throws Exception {
        MainActivity main = inicio();
        opcion(main, R.id.cuenta);
        // The fields stay disabled until Modificar is pressed.
        assertFalse(main.findViewById(R.id.usuario).isEnabled());
        pulsar(main, "Modificar");
        assertTrue(main.findViewById(R.id.usuario).isEnabled());
        escribir(main, R.id.usuario, "caja1");
        escribir(main, R.id.contraseña, "clave1");
        escribir(main, R.id.codsucursal, "003");
        pulsar(main, "Guardar");
        // Saving asks first; the YES writes USUARIO, PASSUSUARIO and CODIGOSUCURSAL together.
        assertEquals("¿Desea guardar esta configuracion?", mensaje());
        responder(SI);
        assertEquals("Configuracion Actualizada Exitosamente", aviso());
        assertEquals("caja1/clave1/003", local1("SELECT USUARIO || '/' || PASSUSUARIO || '/' || CODIGOSUCURSAL FROM CONFIGURACION"));
        assertFalse(main.findViewById(R.id.codsucursal).isEnabled());
        // After saving, the form locks again and the save button is removed from the layout.
        assertEquals(View.GONE, main.findViewById(R.id.guardar).getVisibility());
        assertEquals("003", texto(main, R.id.codsucursal));
    }

    @Test
    public void elAdminCambiaElEstadoDeUnaVenta() throws Exception {
        MainActivity main = inicio();
        local("INSERT INTO VENTAS (CODVENTA, NUMVENTA, ENVIADO, TOTALEXENTA, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, FECGRA) VALUES "
                + "(1, '0000001', 0, 0, 10000, 1000, 500, '01-04-2024 10:00:00'), (2, '0000002', 0, 45000, 20000, 2000, 0, '02-04-2024 11:00:00')");
        ConfigAvanzada pantalla = abrir(ConfigAvanzada.class, estado(main, R.id.avanzada, ConfigAvanzada.class));
        // Each row is number, sent flag, total and date, and the total is exempt plus taxed plus
        // VAT less discount: 0 + 10000 + 1000 - 500 = 10500 and 45000 + 20000 + 2000 - 0 = 67000.
        assertEquals(Arrays.asList("0000001  |  0  |  10500  |  01-04-2024 10:00:00",
                "0000002  |  0  |  67000  |  02-04-2024 11:00:00"), filas(pantalla, R.id.lista));
        mantenerFila(pantalla, R.id.lista, 1);
        assertEquals("¿Cambiar estado?: ", mensaje());
        responder(SI);
        assertEquals("El estado cambio a Enviado", aviso());
        // Only the pressed row changes: the first sale stays at 0.
        assertEquals("0|1", local1("SELECT GROUP_CONCAT(ENVIADO, '|') FROM (SELECT ENVIADO FROM VENTAS ORDER BY CODVENTA)"));
        // The list reloads to show the new flag.
        assertEquals("0000002  |  1  |  67000  |  02-04-2024 11:00:00", filas(pantalla, R.id.lista).get(1));
        mantenerFila(pantalla, R.id.lista, 1);
        responder(SI);
        // The same long press on a sent row sets it back to 0.
        assertEquals("El estado cambio a No-Enviado", aviso());
        assertEquals("0", local1("SELECT ENVIADO FROM VENTAS WHERE CODVENTA = 2"));
    }

    @Test
    public void elAdminCambiaElEstadoDeUnaNotificacion() throws Exception {
        MainActivity main = inicio();
        local("INSERT INTO NOTIFICACIONVENTA (CODNOTIFICACION, CODTIPONOTIFICACION, ENVIADO, FECHANOTIFICACION) VALUES "
                + "(5, 1, 1, '01-04-2024'), (6, 3, 1, '02-04-2024')");
        ConfigAvanzadaNot pantalla = abrir(ConfigAvanzadaNot.class, estado(main, R.id.avanzadanot, ConfigAvanzadaNot.class));
        // Notification rows show code, sent flag, the type's description and date; types 1 and 3
        // map to the two descriptions seen here.
        assertEquals(Arrays.asList("5  |  1  |  CLIENTE AUSENTE  |  01-04-2024", "6  |  1  |  LOCAL CERRADO  |  02-04-2024"),
                filas(pantalla, R.id.lista));
        mantenerFila(pantalla, R.id.lista, 0);
        assertEquals("¿Cambiar estado?: ", mensaje());
        responder(SI);
        assertEquals("El estado cambio a No-Enviado", aviso());
        // Row 0 went from sent to unsent, and the other notification keeps its 1.
        assertEquals("0|1", local1("SELECT GROUP_CONCAT(ENVIADO, '|') FROM (SELECT ENVIADO FROM NOTIFICACIONVENTA ORDER BY CODNOTIFICACION)"));
        assertEquals("5  |  0  |  CLIENTE AUSENTE  |  01-04-2024", filas(pantalla, R.id.lista).get(0));
    }

    @Test
    public void unVendedorSoloLeeLaCuentaYLosEstados() throws Exception {
        instalar(true);
        sincronizar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logs in with the form as the synced start fills it, which names the first seller.
        pulsar(login, "Ingresar");
        MainActivity main = abrir(MainActivity.class, siguiente(login));
        local("INSERT INTO VENTAS (CODVENTA, NUMVENTA, ENVIADO, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, FECGRA) "
                + "VALUES (1, '0000001', 0, 10000, 1000, 0, '01-04-2024 10:00:00')");

        opcion(main, R.id.cuenta);
        // A seller has no Modificar button, so the account fields stay read-only.
        assertEquals(View.GONE, main.findViewById(R.id.modificar).getVisibility());
        assertFalse(main.findViewById(R.id.usuario).isEnabled());

        Intent ventas = estado(main, R.id.avanzada, ConfigAvanzada.class);
        assertEquals("1 - JUAN BENITEZ", ventas.getStringExtra("user"));
        assertEquals("1", ventas.getStringExtra("coduser"));
        Activity[] pantallas = {abrir(ConfigAvanzada.class, ventas),
                abrir(ConfigAvanzadaNot.class, estado(main, R.id.avanzadanot, ConfigAvanzadaNot.class))};
        for (Activity pantalla : pantallas) {
            assertEquals("Requiere Permisos de Administrador", aviso());
            // Both screens show the admin notice and set no long-press listener, so no flag can be
            // toggled from them.
            assertNull(((ListView) pantalla.findViewById(R.id.lista)).getOnItemLongClickListener());
        }
        // The seller still sees the list, with the one inserted sale.
        assertEquals(1, filas(pantallas[0], R.id.lista).size());
    }

    @Test
    public void manualYPoliticaMuestranSuTitulo() throws Exception {
        MainActivity main = inicio();
        assertTrue(opcion(main, R.id.manual) instanceof Manual);
        assertEquals("Manual", ((TextView) vista(main, "Manual", View.FIND_VIEWS_WITH_TEXT)).getText().toString());
        assertTrue(opcion(main, R.id.politica) instanceof Politica);
        vista(main, "Politica de privacidad", View.FIND_VIEWS_WITH_TEXT);
    }

    /** Picks an item of the home screen's options menu; returns the fragment then shown. */
    private static Fragment opcion(MainActivity main, int item) {
        // Clicks the menu item through the Robolectric shadow, as a user's choice would.
        shadowOf(main).clickMenuItem(item);
        // The container is read after ocioso, so a fragment change left pending by the click has
        // been applied.
        ocioso();
        return main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
    }

    /** Picks a status item of the options menu; returns the intent it started, with the user. */
    private static Intent estado(MainActivity main, int item, Class<?> pantalla) {
        shadowOf(main).clickMenuItem(item);
        Intent intent = siguiente(main);
        // Fails at once when the item starts a different screen.
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        // The user extra must pass through unchanged from MainActivity's own intent.
        assertEquals(main.getIntent().getStringExtra("user"), intent.getStringExtra("user"));
        return intent;
    }

    /** The one view on screen that shows this text (or content description). */
    private static View vista(Activity activity, String texto, int como) {
        ArrayList<View> halladas = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(halladas, texto, como);
        // Exactly one match is required, so a text found twice or not at all fails with that text
        // as the message.
        assertEquals(texto, 1, halladas.size());
        return halladas.get(0);
    }

    /**
     * Reads the message text of the dialog that dialogo returns, from the platform's standard
     * message view.
     */
    private static String mensaje() {
        return ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString();
    }
}
