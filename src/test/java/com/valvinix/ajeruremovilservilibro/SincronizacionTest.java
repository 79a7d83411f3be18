/*
 * Runs the sync from its options screen against the test server and checks the counts it shows and
 * the rows it writes. The options screen passes one boolean extra per checkbox to Sincronizacion.
 * That screen shows, per table, the rows already on the device, the rows inserted and the rows
 * updated. A later sync brings only rows changed on the server, except the stock, which comes
 * whole. With no server it shows the error and writes nothing.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sync: the ticked tables, the counters, the incremental filter and the offline branch. */
public class SincronizacionTest extends Base {

    @Test
    public void traeLasTablasMarcadasYLaSegundaVezActualiza() throws Exception {
        instalar(true);
        Sincronizando opciones = Robolectric.buildActivity(Sincronizando.class).setup().get();
        ((CheckBox) opciones.findViewById(R.id.checkBox3)).setChecked(false); // no sellers
        pulsar(opciones, "Sincronizar");
        Intent intent = siguiente(opciones);
        for (int i = 1; i <= 17; i++) {
            // Each default is the opposite of the expected value, so a missing extra fails:
            // checkBox3 must be false and every other one true.
            assertEquals("checkBox" + i, i != 3, intent.getBooleanExtra("checkBox" + i, i == 3));
        }
        Sincronizacion primera = abrir(Sincronizacion.class, intent);
        // ocioso lets the pending sync work run before the results are read.
        ocioso();
        assertEquals("Sincronizacion Exitosa", texto(primera, R.id.error));
        assertEquals("Sincronizacion Exitosa", aviso());
        assertEquals("En dispositivo: 0", texto(primera, R.id.discli));
        assertEquals("Ingresados: 3", texto(primera, R.id.ingcli));
        assertEquals("Ingresados: 4", texto(primera, R.id.ingpro));
        assertEquals("Ingresados: 14", texto(primera, R.id.ingpre));
        // With sellers unticked, none are inserted and the table stays empty.
        assertEquals("Ingresados: 0", texto(primera, R.id.ingven));
        assertEquals("0", local1("SELECT COUNT(*) FROM VENDEDOR"));
        assertEquals("CARLOS", local1("SELECT NOMBRE FROM CLIENTES WHERE NUMCLIENTE = '1001'"));

        // The stock is always pulled whole: a second sync updates its rows instead of adding them.
        Sincronizacion segunda = sincronizar();
        assertEquals("En dispositivo: 4", texto(segunda, R.id.disprosuc));
        assertEquals("Ingresados: 0", texto(segunda, R.id.ingprosuc));
        assertEquals("Actualizados: 4", texto(segunda, R.id.actprosuc));
        // This run brings the 2 sellers the first sync skipped.
        assertEquals("Ingresados: 2", texto(segunda, R.id.ingven));
        assertEquals("4", local1("SELECT COUNT(*) FROM PRODUCTOSUCURSAL"));
    }

    @Test
    public void soloTraeLasFilasCambiadasDesdeLaUltimaFecha() throws Exception {
        instalar(true);
        sincronizar();
        // On the server, only the first seller gets a new name and a newer FECGRA.
        servidor("UPDATE VENDEDOR SET DESVENDEDOR = 'JUAN B. BENITEZ', FECGRA = '15-04-2024 12:00:00' WHERE CODVENDEDOR = 1");
        Sincronizacion sincro = sincronizar();
        assertEquals("Sincronizacion Exitosa", texto(sincro, R.id.error));
        assertEquals("En dispositivo: 2", texto(sincro, R.id.disven));
        assertEquals("Ingresados: 0", texto(sincro, R.id.ingven));
        // Only the changed row is updated, and the second seller keeps its name.
        assertEquals("Actualizados: 1", texto(sincro, R.id.actven));
        assertEquals("JUAN B. BENITEZ", local1("SELECT DESVENDEDOR FROM VENDEDOR WHERE CODVENDEDOR = 1"));
        assertEquals("MARIA GONZALEZ", local1("SELECT DESVENDEDOR FROM VENDEDOR WHERE CODVENDEDOR = 2"));
        assertEquals("Actualizados: 0", texto(sincro, R.id.actcli));
        // Clients unchanged on the server are neither updated nor inserted.
        assertEquals("Ingresados: 0", texto(sincro, R.id.ingcli));
    }

    @Test
    public void sinServidorLoDiceYNoLlenaNada() throws Exception {
        // instalar(false) sets the device up with no reachable server.
        instalar(false);
        Sincronizacion sincro = sincronizar();
        assertEquals("NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR", texto(sincro, R.id.error));
        assertEquals("Ingresados: 0", texto(sincro, R.id.ingcli));
        assertEquals("0", local1("SELECT COUNT(*) FROM CLIENTES"));
        assertEquals("0", local1("SELECT COUNT(*) FROM PRODUCTOS"));

        // Home lets the screen's wake lock go; back on the screen it is held again.
        ActivityController<Sincronizacion> pantalla = Robolectric.buildActivity(Sincronizacion.class, sincro.getIntent()).setup();
        // Pressing Home is played as pause, stop and saving state, which leaves the activity alive
        // for a restart.
        pantalla.pause().stop().saveInstanceState(new Bundle());
        assertFalse(pantalla.get().wakelock.isHeld());
        pantalla.restart().resume();
        // Restart and resume take the wake lock again.
        assertTrue(pantalla.get().wakelock.isHeld());
    }
}
