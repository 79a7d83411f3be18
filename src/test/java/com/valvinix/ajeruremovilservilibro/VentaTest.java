/*
 * Covers a sale from start to server. The header picks client, seller and payment mode and shows
 * the next invoice number. The detail builds the cart and FormaCobro gathers payment lines. Saving
 * writes the local rows and yields an intent for EnviarVentaService, which sends them and sets
 * ENVIADO. The no-sale notices, sending offline, cheque and card lines, credit sales and the
 * number format are covered too. The invoice number is the counter in CONFIGURACION plus one,
 * zero-padded: branch and point to three digits, counter to seven.
 */
package com.valvinix.ajeruremovilservilibro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import servidor.ServidorSql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sale header, sale detail, payment forms and the sending of the sale. */
public class VentaTest extends Base {

    @Test
    public void cabeceraDeVenta() throws Exception {
        VentaActivity venta = cabecera();
        assertEquals("JUAN BENITEZ", texto(venta, R.id.nomven));
        // With the counter at 0, the header shows 0000001 under branch 001 and point 001.
        assertEquals("001-001-0000001", texto(venta, R.id.nrofac));
        assertEquals("00000000", texto(venta, R.id.timbradonumero));
        enter(venta, R.id.codcli, "9999");
        assertEquals("No existe Cliente con el codigo ingresado", aviso());
        // An unknown client leaves the name as "...".
        assertEquals("...", texto(venta, R.id.nomcli));

        ((RadioButton) venta.findViewById(R.id.credito)).setChecked(true);
        VentaDetalle detalle = detalle(venta);
        Intent pedido = detalle.getIntent();
        assertEquals("CARLOS RAMIREZ", texto(venta, R.id.nomcli));
        // The detail gets the number without dashes, 1 as the payment code for credit, and price
        // list 1.
        assertEquals("0010010000001", pedido.getStringExtra("NROVENTA"));
        assertEquals("1", pedido.getStringExtra("codpag"));
        assertEquals("1", pedido.getStringExtra("LISTA"));
        assertEquals("CREDITO", texto(detalle, R.id.modpag));
        // The header finishes once the detail opens.
        assertTrue(venta.isFinishing());
    }

    @Test
    public void sinVentaSeNotificaAlServidor() throws Exception {
        VentaActivity venta = cabecera();
        enter(venta, R.id.codcli, "1001");
        // sinVenta's second argument picks the notice; 1 here gives type 2 on the server.
        sinVenta(venta, 1);
        assertEquals("GUARDADO Y ENVIADO !", aviso());
        // The server already held one notification, so this one takes code 2.
        assertEquals("2", servidor1("SELECT COUNT(*) FROM NOTIFICACIONVENTA"));
        assertEquals("2", servidor1("SELECT CODTIPONOTIFICACION FROM NOTIFICACIONVENTA WHERE CODNOTIFICACION = 2"));
        // The local row gets the server's code and is marked sent.
        assertEquals("1", local1("SELECT ENVIADO FROM NOTIFICACIONVENTA WHERE CODNOTIFICACION = 2"));

        // The first notification a server ever gets takes code 1.
        servidor("DELETE FROM NOTIFICACIONVENTA");
        sinVenta(venta, 0);
        assertEquals("GUARDADO Y ENVIADO !", aviso());
        // The phone already has code 2, yet the new notice takes 1, so the code follows the
        // server's rows.
        assertEquals("1", servidor1("SELECT MAX(CODNOTIFICACION) FROM NOTIFICACIONVENTA"));
    }

    @Test
    public void laUbicacionSeDejaDePedirAlSalir() throws Exception {
        ActivityController<VentaActivity> pantalla = Robolectric.buildActivity(VentaActivity.class, cabecera().getIntent());
        // The permission is granted before setup, so the header may start location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        VentaActivity venta = pantalla.setup().get();
        enter(venta, R.id.codcli, "1001");
        enter(venta, R.id.codven, texto(venta, R.id.codven));
        // The same seller code is entered twice in a row; after destroy no listener may remain,
        // however many requests these steps made.
        enter(venta, R.id.codven, texto(venta, R.id.codven));
        pantalla.pause().stop().destroy();
        LocationManager ubicacion = (LocationManager) venta.getSystemService(Context.LOCATION_SERVICE);
        // Destroying the activity must leave the location manager with no listeners.
        assertTrue(shadowOf(ubicacion).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sinConexionLasNotificacionesQuedanConCodigosPropios() throws Exception {
        VentaActivity venta = cabecera();
        // The server is stopped before the notices, so each is kept on the phone.
        ServidorSql.detener();
        enter(venta, R.id.codcli, "1001");
        for (int i = 0; i < 2; i++) {
            sinVenta(venta, 0);
            assertEquals("GUARDADO INTERNAMENTE, SE ENVIARA DESPUES !", aviso());
        }
        // With no server, the phone numbers the notices itself: 1, then 2.
        assertEquals("1,2", local1("SELECT GROUP_CONCAT(CODNOTIFICACION) FROM NOTIFICACIONVENTA"));
        HistorialVentas_Notificacion historial = abrir(HistorialVentas_Notificacion.class, new Intent());
        escribir(historial, R.id.fecha, HOY);
        elegir(historial, R.id.filtro, 3); // NO ENVIADAS
        assertEquals(2, filas(historial, R.id.lista).size());

        // Each one toggles alone in the notification status screen.
        Intent estado = new Intent(RuntimeEnvironment.getApplication(), ConfigAvanzadaNot.class)
                .putExtra("user", "admin").putExtra("coduser", (String) null);
        // The intent mirrors the admin's, with user "admin" and a null coduser.
        ConfigAvanzadaNot notificaciones = abrir(ConfigAvanzadaNot.class, estado);
        mantenerFila(notificaciones, R.id.lista, 1);
        responder(SI);
        // Only the second row flips to 1.
        assertEquals("0,1", local1("SELECT GROUP_CONCAT(ENVIADO) FROM NOTIFICACIONVENTA"));
    }

    @Test
    public void ventaContadoSeGuardaYSeEnvia() throws Exception {
        VentaActivity venta = cabecera();
        VentaDetalle detalle = detalle(venta);
        // An unknown barcode after a found one: its line is refused.
        enter(detalle, R.id.codprod, "7840001");
        // The unknown barcode clears the found product's name, and its line is refused.
        agregar(detalle, "7849999", "2");
        assertEquals("...", texto(detalle, R.id.nomprod));
        assertEquals("Hay parametros vacios", aviso());
        agregar(detalle, "7840001", "2");
        agregar(detalle, "7840004", "1");
        assertEquals(2, filas(detalle, R.id.carrito).size());
        // 2 x 15.000 + 1 x 60.000 = 90.000, shown as a double.
        assertEquals("90000.0", texto(detalle, R.id.totalgral));
        detalle.findViewById(R.id.imageButton5).performClick();
        // Saving without any payment line is refused.
        assertEquals("Favor Ingrese una forma de Cobro", aviso());

        FormaCobro cobro = formaCobro(detalle);
        assertEquals("90.000", texto(cobro, R.id.totalfactura));
        enter(cobro, R.id.tipcobro, "EFE");
        assertEquals("EFECTIVO", texto(cobro, R.id.destipocobro));
        escribir(cobro, R.id.importecodcob, "100.000");
        pulsar(cobro, "Agregar");
        // The change is the amount tendered less the total: 100.000 - 90.000 = 10.000.
        assertEquals("10.000", texto(cobro, R.id.vuelto));
        aceptar(detalle, cobro);

        Intent servicio = guardar(detalle);
        // Saving stores the sale unsent; only the service marks it sent.
        assertEquals("0", local1("SELECT ENVIADO FROM VENTAS WHERE NUMVENTA = '0010010000001'"));
        // Saving moves the counter from 0 to 1.
        assertEquals("1", local1("SELECT MAX(INICIOFACTURA) FROM CONFIGURACION"));
        // The payment line keeps the amount tendered, not the amount net of change.
        assertEquals("100000", local1("SELECT IMPORTE FROM CAJAFORMACOBRO"));
        enviar(servicio);
        assertEquals("Venta Enviada", aviso());
        assertEquals("1", local1("SELECT ENVIADO FROM VENTAS WHERE NUMVENTA = '0010010000001'"));
        assertEquals("0010010000001", servidor1("SELECT NUMVENTA FROM VENTAS"));
        assertEquals("2", servidor1("SELECT COUNT(*) FROM VENTASDETALLE"));
        // The server's stock for product 1 reflects the 2 units sold.
        assertEquals("98.00", servidor1("SELECT CANTIDAD FROM PRODUCTOSUCURSAL WHERE CODPRODUCTO = 1"));
        assertEquals("100000.00", servidor1("SELECT IMPORTE FROM CAJAFORMACOBRO"));
        // Sending also writes one collected-invoice row.
        assertEquals("1", servidor1("SELECT COUNT(*) FROM CAJAFACTURASCOBRADAS"));

        // No to printing: a new sale header for the same seller.
        responder(NO);
        VentaActivity otra = abrir(VentaActivity.class, siguiente(detalle));
        assertEquals("JUAN BENITEZ", texto(otra, R.id.nomven));
        // The next header takes counter 1 plus one.
        assertEquals("001-001-0000002", texto(otra, R.id.nrofac));
    }

    @Test
    public void dosVentasSeguidasSeMarcanEnviadasCadaUna() throws Exception {
        VentaDetalle primera = detalle(cabecera());
        // The counter is set after the first header was shown, so only the next number reflects
        // it.
        local("UPDATE CONFIGURACION SET INICIOFACTURA = 1000000"); // the counter at seven digits
        agregar(primera, "7840003", "1");
        efectivo(primera);
        Intent envio1 = guardar(primera);
        responder(NO);
        VentaActivity otra = abrir(VentaActivity.class, siguiente(primera));
        // Saving raised the counter from 1000000 to 1000001, and the header adds one: 1000002,
        // still seven digits.
        assertEquals("001-001-1000002", texto(otra, R.id.nrofac));
        VentaDetalle segunda = detalle(otra);
        agregar(segunda, "7840003", "2");
        efectivo(segunda);
        Intent envio2 = guardar(segunda);
        // Both start commands arrive before the first sending has run.
        List<Runnable> tareas = new ArrayList<>();
        // Tasks queue in a list instead of running, so both start commands are handled before any
        // send.
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
        ServiceController<EnviarVentaService> servicio = Robolectric.buildService(EnviarVentaService.class).create();
        servicio.withIntent(envio1).startCommand(0, 1);
        servicio.withIntent(envio2).startCommand(0, 2);
        // Runs the queued sends in order; each one must mark its own sale.
        tareas.forEach(Runnable::run);
        ocioso();
        assertEquals("1,1", local1("SELECT GROUP_CONCAT(ENVIADO) FROM VENTAS"));
    }

    @Test
    public void formasDeCobroSeBorranEnCualquierOrden() throws Exception {
        VentaDetalle detalle = detalle(cabecera());
        agregar(detalle, "7840004", "1");
        FormaCobro cobro = formaCobro(detalle);
        enter(cobro, R.id.tipcobro, "EFE");
        escribir(cobro, R.id.importecodcob, "10.000");
        pulsar(cobro, "Agregar");
        // An amount with no payment type (the field is cleared after each line) is refused.
        escribir(cobro, R.id.importecodcob, "5.000");
        pulsar(cobro, "Agregar");
        assertEquals("Ingrese una Forma de Cobro", aviso());
        for (String tarjeta : new String[]{"1111", "2222"}) {
            enter(cobro, R.id.tipcobro, "TAR");
            enter(cobro, R.id.edittipotar, "2");
            escribir(cobro, R.id.editnrotar, tarjeta);
            escribir(cobro, R.id.importecodcob, "15.000");
            pulsar(cobro, "Agregar");
        }
        // One cash line and two card lines; the refused amount added nothing.
        assertEquals(3, filas(cobro, R.id.lista).size());
        for (int i = 0; i < 2; i++) { // the cash line, then the first card
            mantenerFila(cobro, R.id.lista, 0);
            responder(SI);
        }
        pulsar(cobro, "Aceptar");
        // The result carries a card list apart from the payment lines; after the first card is
        // deleted only the 2222 card remains, so deleting lines keeps both lists in step.
        List<String> tarjetas = shadowOf(cobro).getResultIntent().getStringArrayListExtra("tarjeta");
        assertEquals(1, tarjetas.size());
        assertTrue(tarjetas.get(0), tarjetas.get(0).contains("2222"));
    }

    @Test
    public void ventaCreditoSeMarcaEnviadaConElPrimerResultado() throws Exception {
        VentaActivity venta = cabecera();
        ((RadioButton) venta.findViewById(R.id.credito)).setChecked(true);
        VentaDetalle detalle = detalle(venta);
        // Credit shows its panel and disables the payment-form button, so this sale gets no
        // payment lines.
        assertTrue(detalle.findViewById(R.id.cred).getVisibility() == View.VISIBLE);
        assertTrue(!detalle.findViewById(R.id.btnformacobro).isEnabled());
        agregar(detalle, "7840002", "1");
        detalle.findViewById(R.id.imageButton5).performClick();
        // 7840002 goes over the client's credit limit, and YES carries on.
        responder(SI); // "supera el Limite de Crédito, ¿Desea continuar?"
        // There is no guardar call here: the sending intent is the service the app itself started.
        enviar(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("Venta Enviada", aviso());
        assertEquals("1", local1("SELECT ENVIADO FROM VENTAS"));
        // On the server, 1 is the credit mode, as in the header's codpag.
        assertEquals("1", servidor1("SELECT MODALIDADPAGO FROM VENTAS"));
        // The detail lines come after the SELECT of the batch and still reach the server.
        assertEquals("2", servidor1("SELECT CODPRODUCTO FROM VENTASDETALLE"));
        // A credit sale writes no cash income.
        assertEquals("0", servidor1("SELECT COUNT(*) FROM CAJAINGRESOS"));
    }

    @Test
    public void ventaSinConexionQuedaSinEnviar() throws Exception {
        VentaActivity venta = cabecera();
        VentaDetalle detalle = detalle(venta);
        agregar(detalle, "7840003", "3");
        efectivo(detalle);
        Intent servicio = guardar(detalle);
        // The server is stopped after saving and before sending.
        ServidorSql.detener();
        enviar(servicio);
        assertEquals("Se enviara despues, No se encuentra Conexión", aviso());
        // The failed send leaves ENVIADO at 0, so the history can resend the sale later.
        assertEquals("0", local1("SELECT ENVIADO FROM VENTAS"));
    }

    @Test
    public void chequeLlegaAlServidor() throws Exception {
        VentaActivity venta = cabecera();
        VentaDetalle detalle = detalle(venta);
        agregar(detalle, "7840001", "1");
        FormaCobro cobro = formaCobro(detalle);
        enter(cobro, R.id.tipcobro, "CHE");
        // CHE shows the bank field.
        assertEquals(View.VISIBLE, cobro.findViewById(R.id.editbanco).getVisibility());
        // An empty bank field opens the bank picker, whose choice comes back to the cheque.
        enter(cobro, R.id.editbanco, "");
        Intent pedido = siguiente(cobro);
        BancoActivity bancos = abrir(BancoActivity.class, pedido);
        // Row 1 of the bank list becomes bank code 2 on the server.
        tocarFila(bancos, R.id.lista, 1);
        shadowOf(cobro).receiveResult(pedido, Activity.RESULT_OK, shadowOf(bancos).getResultIntent());
        assertEquals("BANCO DEMO REGIONAL", texto(cobro, R.id.textdesbanco));
        escribir(cobro, R.id.editnroban, "556677");
        escribir(cobro, R.id.editvenc, "25-12-2026");
        // The apostrophe in the drawer's name must reach the server intact.
        escribir(cobro, R.id.editlib, "JUAN D'ALESSANDRO");
        pulsar(cobro, "Agregar");
        aceptar(detalle, cobro);
        enviar(guardar(detalle));
        assertEquals("Venta Enviada", aviso());
        assertEquals("JUAN D'ALESSANDRO", servidor1("SELECT TRIM(LIBRADOR) FROM CAJACHEQUESRECIBIDOS"));
        assertEquals("2", servidor1("SELECT CODBANCO FROM CAJACHEQUESRECIBIDOS"));
        // The day-month-year entry arrives as year-month-day with a zero time.
        assertEquals("2026-12-25 00:00:00", servidor1("SELECT FECHAVCTO FROM CAJACHEQUESRECIBIDOS"));
        // The cheque covers one 7840001 at 15.000.
        assertEquals("15000.00", servidor1("SELECT IMPORTE FROM CAJACHEQUESRECIBIDOS"));
    }

    @Test
    public void numeracionDeFactura() throws Exception {
        instalar(true);
        sincronizar();
        // Each case is a counter and its expected number: the counter plus one, zero-padded to
        // seven digits, so 12345 gives 0012346.
        String[][] casos = {{"8", "001-001-0000009"}, {"9", "001-001-0000010"}, {"99", "001-001-0000100"},
                {"999", "001-001-0001000"}, {"9999", "001-001-0010000"}, {"12345", "001-001-0012346"},
                {"150000", "001-001-0150001"}, {"1000000", "001-001-1000001"}};
        for (String[] caso : casos) {
            local("UPDATE CONFIGURACION SET INICIOFACTURA = ?", caso[0]);
            // Each new header reads the counter again.
            VentaActivity venta = abrir(VentaActivity.class, new Intent().putExtra("user", "x"));
            assertEquals(caso[1], texto(venta, R.id.nrofac));
        }
        local("UPDATE CONFIGURACION SET NUMSUCURSAL = '2', PUNTOVENTA = '3', INICIOFACTURA = 0");
        // Branch 2 and point 3 are padded to 002 and 003, and counter 0 gives 0000001.
        assertEquals("002-003-0000001", texto(abrir(VentaActivity.class, new Intent().putExtra("user", "x")), R.id.nrofac));
        local("UPDATE CONFIGURACION SET NUMSUCURSAL = '12', PUNTOVENTA = '9'");
        // The two-digit branch 12 is padded to 012.
        assertEquals("012-009-0000001", texto(abrir(VentaActivity.class, new Intent().putExtra("user", "x")), R.id.nrofac));

        local("UPDATE CONFIGURACION SET TIMBRADO = NULL");
        VentaActivity sinTimbrado = abrir(VentaActivity.class, new Intent().putExtra("user", "x"));
        assertEquals("Verificar Configuracion", aviso());
        // Without TIMBRADO the header warns and closes.
        assertTrue(sinTimbrado.isFinishing());
    }
}
