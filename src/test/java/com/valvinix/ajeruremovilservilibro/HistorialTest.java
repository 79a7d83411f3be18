/*
 * Drives the sales history screens over one sale that was saved but never sent, checking each step
 * against the phone's tables and the server's. The history hub starts the detail, sales and
 * notification screens through intents that abrir then opens. The detail screen lists, verifies
 * and prints; the sales screen resends to the server; the notification screen lists the no-sale
 * notice. The checks run in order on shared data: verifying and printing come before the resend,
 * so the stored sale must still be whole when it is sent.
 */
package com.valvinix.ajeruremovilservilibro;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import servidor.ServidorSql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The history: sales by date and filter, resend, verify, print all, and the notifications. */
public class HistorialTest extends Base {

    /** A cash sale, paid partly by card, whose sending never ran: saved, unsent. */
    private void ventaSinEnviar(VentaActivity venta) {
        // The cart holds 4 units at 3.000 each, 12.000 in all, and the two payment lines add up to
        // it: 5.000 in cash plus 7.000 by card.
        VentaDetalle detalle = detalle(venta);
        agregar(detalle, "7840003", "4");
        FormaCobro cobro = formaCobro(detalle);
        enter(cobro, R.id.tipcobro, "EFE");
        escribir(cobro, R.id.importecodcob, "5.000");
        pulsar(cobro, "Agregar");
        enter(cobro, R.id.tipcobro, "TAR");
        enter(cobro, R.id.edittipotar, "2");
        escribir(cobro, R.id.editnrotar, "0550 0660");
        escribir(cobro, R.id.importecodcob, "7.000");
        pulsar(cobro, "Agregar");
        aceptar(detalle, cobro);
        // The service intent that guardar returns is dropped, so the sale stays with ENVIADO 0;
        // the NO below answers the prompt shown after saving.
        guardar(detalle);
        responder(NO);
    }

    @Test
    public void historialReenviaVerificaEImprime() throws Exception {
        VentaActivity venta = cabecera();
        enter(venta, R.id.codcli, "1002");
        // A no-sale notice for this client comes first, so the notification screen below has a row
        // to show.
        sinVenta(venta, 0);
        ventaSinEnviar(venta);
        HistorialVentas historial = Robolectric.buildActivity(HistorialVentas.class).setup().get();

        pulsar(historial, "Detalles");
        HistorialVentas_Detalle detalles = abrir(HistorialVentas_Detalle.class, siguiente(historial));
        escribir(detalles, R.id.fecha, HOY);
        // Unsent first, then all: switching back to all must still list this sale.
        elegir(detalles, R.id.filtro, 3); // NO ENVIADAS
        elegir(detalles, R.id.filtro, 1); // TODAS
        mantenerFila(detalles, R.id.lista, 0);
        // The negative answer of the long-press dialog is the verify choice, which opens the
        // stored sale in VentaDetalle.
        responder(NO); // "Verificar"
        VentaDetalle verificada = abrir(VentaDetalle.class, siguiente(detalles));
        assertEquals("CONTADO", texto(verificada, R.id.modpag));
        assertEquals(Collections.singletonList("1 | 7840003 | BOLIGRAFO AZUL | 4 | 0 | 3000.0 | 12.000"), filas(verificada, R.id.carrito));
        // In the verified view imageButton3 stays visible while imageButton5, which other tests
        // press to save a sale, is hidden.
        assertEquals(View.VISIBLE, verificada.findViewById(R.id.imageButton3).getVisibility());
        assertEquals(View.INVISIBLE, verificada.findViewById(R.id.imageButton5).getVisibility());
        mantenerFila(verificada, R.id.carrito, 0);
        responder(SI); // "Eliminar"
        // Deleting a line here only empties the screen: the print and the resend below still find
        // the 4 units, so the stored sale is untouched.
        assertEquals(0, filas(verificada, R.id.carrito).size());
        assertEquals("0.0", texto(verificada, R.id.totalgral));

        Impresora impresora = new Impresora();
        pulsar(detalles, "Imprimir");
        Impresion lote = impresora.abrir(siguiente(detalles));
        String tickets = impresora.cerrar(lote);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every occurrence, even one at the very end; exactly one ticket carries this number.
        assertEquals(tickets, 1, tickets.split("Fac. No: 0010010000001", -1).length - 1);
        assertTrue(tickets, tickets.contains("4 BOLIGRAFO AZUL"));
        // The print screen closes itself once the batch is printed.
        assertTrue(lote.isFinishing());

        pulsar(historial, "Ventas");
        HistorialVentas_Ventas ventas = abrir(HistorialVentas_Ventas.class, siguiente(historial));
        escribir(ventas, R.id.fecha, HOY);
        elegir(ventas, R.id.filtro, 3); // NO ENVIADAS
        assertEquals(1, filas(ventas, R.id.lista).size());
        pulsar(ventas, "Enviar");
        assertEquals("VENTA ENVIADA !", aviso());
        assertEquals("1", local1("SELECT ENVIADO FROM VENTAS"));
        assertEquals("0010010000001", servidor1("SELECT NUMVENTA FROM VENTAS"));
        assertEquals("4.00", servidor1("SELECT CANTIDADVENTA FROM VENTASDETALLE"));
        // The server's payment lines sum to 12.000, matching the two lines entered: 5.000 plus
        // 7.000.
        assertEquals("12000.00", servidor1("SELECT SUM(IMPORTE) FROM CAJAFORMACOBRO"));
        // One card row, with type 2, the number compared after TRIM, and 7.000 as the card's
        // share.
        assertEquals("1 | 2 | 0550 0660 | 7000.00", servidor1("SELECT COUNT(*) || ' | ' || MAX(CODTARJETA) || ' | ' "
                + "|| MAX(TRIM(NUMTARJETA)) || ' | ' || MAX(IMPORTE) FROM CAJATARJETAS"));
        elegir(ventas, R.id.filtro, 2); // ENVIADAS
        // startsWith leaves room for anything the row shows after the date; the 1 is the sent flag
        // that the resend set.
        assertTrue(filas(ventas, R.id.lista).get(0).startsWith("0010010000001  |  1  |  12000  |  " + HOY));

        pulsar(historial, "Notificaciones");
        HistorialVentas_Notificacion notificaciones = abrir(HistorialVentas_Notificacion.class, siguiente(historial));
        escribir(notificaciones, R.id.fecha, HOY);
        elegir(notificaciones, R.id.filtro, 1); // TODAS
        assertEquals(Collections.singletonList("2  |  2  |  1  |  " + HOY), filas(notificaciones, R.id.lista));
    }

    @Test
    public void reenvioMarcaLaQueElServidorYaTieneYSigue() throws Exception {
        VentaDetalle primera = detalle(cabecera());
        agregar(primera, "7840001", "1");
        efectivo(primera);
        enviar(guardar(primera));
        local("UPDATE VENTAS SET ENVIADO = 0"); // sent, but the phone lost its mark
        responder(NO);
        ventaSinEnviar(abrir(VentaActivity.class, siguiente(primera)));
        HistorialVentas_Ventas ventas = Robolectric.buildActivity(HistorialVentas_Ventas.class).setup().get();
        escribir(ventas, R.id.fecha, HOY);
        elegir(ventas, R.id.filtro, 3); // NO ENVIADAS
        pulsar(ventas, "Enviar");
        // The sale the server already had is marked sent without stopping the loop, and the second
        // sale is sent as well.
        assertEquals("1,1", local1("SELECT GROUP_CONCAT(ENVIADO) FROM VENTAS"));
        // Two rows on the server: the first sale is not inserted again.
        assertEquals("2", servidor1("SELECT COUNT(*) FROM VENTAS"));
    }

    @Test
    public void reenvioSinConexionLaDejaPendiente() throws Exception {
        ventaSinEnviar(cabecera());
        // Stopping the test server before the resend makes the send fail.
        ServidorSql.detener();
        HistorialVentas_Ventas ventas = Robolectric.buildActivity(HistorialVentas_Ventas.class).setup().get();
        escribir(ventas, R.id.fecha, HOY);
        elegir(ventas, R.id.filtro, 3); // NO ENVIADAS
        pulsar(ventas, "Enviar");
        assertEquals("NO SE PUDO ENVIAR VENTA, NO SE ENCUENTRA CONEXIÓN!", aviso());
        // A failed send leaves the sale pending.
        assertEquals("0", local1("SELECT ENVIADO FROM VENTAS"));
    }
}
