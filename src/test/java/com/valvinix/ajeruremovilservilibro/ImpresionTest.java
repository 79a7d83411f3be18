/*
 * Saves a cash sale with a 10% line, a 5% line and an exempt line, then follows its receipt
 * through Bluetooth being turned on, the on-screen preview and the printed ticket. Each tax amount
 * is the part already included in its price: 30.000 / 11 = 2.727 and 60.000 / 21 = 2.857, 5.584
 * together.
 */
package com.valvinix.ajeruremovilservilibro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;

import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receipt of a sale: its preview and the ticket sent to the Bluetooth printer. */
public class ImpresionTest extends Base {

    @Test
    public void comprobanteSeparaElIvaYSeImprime() throws Exception {
        VentaDetalle detalle = detalle(cabecera());
        agregar(detalle, "7840001", "2");   // IVA 10%: 2 x 15.000
        agregar(detalle, "7840004", "1");   // IVA 5%: 60.000
        agregar(detalle, "7840002", "1");   // exempt: 45.000
        efectivo(detalle);
        guardar(detalle);
        Impresora impresora = new Impresora();
        // Bluetooth is off when the receipt opens: an adapter that is off lists no paired devices.
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        // The paired devices are read before the shadow clears them, so they can be handed back
        // when Bluetooth comes on.
        Set<BluetoothDevice> emparejados = adaptador.getBondedDevices();
        shadowOf(adaptador).setEnabled(false);
        shadowOf(adaptador).setBondedDevices(Collections.emptySet());
        responder(SI);  // "¿ Desea imprimir comprobante?"
        Impresion impresion = impresora.abrir(siguiente(detalle));
        // The user turns it on when the app asks.
        shadowOf(adaptador).setEnabled(true);
        shadowOf(adaptador).setBondedDevices(emparejados);
        // Delivering RESULT_OK to the request the print screen started stands for the user
        // accepting it; the screen then carries on with Bluetooth enabled.
        shadowOf(impresion).receiveResult(siguiente(impresion), Activity.RESULT_OK, null);

        assertEquals("EMPRESADEMO S.R.L.", texto(impresion, R.id.empresa));
        assertEquals("  Fac. No: 0010010000001", texto(impresion, R.id.comprobante));
        assertEquals("FACTURA CONTADO", texto(impresion, R.id.modalidad));
        assertEquals("  GRAVADA 10% : 30.000", texto(impresion, R.id.gravada10));
        assertEquals("  IVA 10%         : 2.727", texto(impresion, R.id.iva10));
        assertEquals("  GRAVADA 5%   : 60.000", texto(impresion, R.id.gravada5));
        assertEquals("  IVA 5%           : 2.857", texto(impresion, R.id.iva5));
        assertEquals("  EXENTAS        : 45.000", texto(impresion, R.id.exenta));
        assertEquals("     TOTAL IVA  :   5.584", texto(impresion, R.id.totaliva));
        // The validity label has nothing after it in this setup, on screen and on the ticket
        // alike.
        assertEquals("VALIDO HASTA ", texto(impresion, R.id.fechavalidez));
        assertTrue(texto(impresion, R.id.textView76).contains("2 CUADERNO UNIVERSITARIO 100 HOJAS"));

        impresion.findViewById(R.id.imprimir).performClick();
        // cerrar returns the text the print screen wrote for the ticket.
        String ticket = impresora.cerrar(impresion);
        assertTrue(ticket, ticket.contains("Fac. No: 0010010000001"));
        assertTrue(ticket, ticket.contains("VENDEDOR : 1 - JUAN BENITEZ"));
        // 2 x 15.000 + 60.000 + 45.000 = 135.000.
        assertTrue(ticket, ticket.contains("TOTAL      : 135.000"));
        assertTrue(ticket, ticket.contains("IVA 5%     :  2.857"));
        assertTrue(ticket, ticket.contains("VALIDO HASTA \n"));
    }
}
