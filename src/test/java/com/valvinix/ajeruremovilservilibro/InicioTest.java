/*
 * Covers the login screen's first start and the serial activation dialog. The first start fills
 * CONFIGURACION. Login leads to the seller picker, to a notice or to MainActivity with the user in
 * its extras. The activation dialog keeps showing while ACTIVADO_SERIAL is 0.
 */
package com.valvinix.ajeruremovilservilibro;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start, login and serial activation. */
public class InicioTest extends Base {

    @Test
    public void primerInicioCreaLaBaseYElAdminIngresa() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first launch creates the local configuration: not activated, with the default server
        // address.
        assertEquals("0", local1("SELECT ACTIVADO_SERIAL FROM CONFIGURACION WHERE CODCONFIGURACION = 1"));
        assertEquals("empresademo.example", local1("SELECT DIRECCIONIP FROM CONFIGURACION"));
        // Seller "1" is unknown before the first sync: a notice, then the seller picker.
        assertEquals("No existe Vendedor con el codigo ingresado", aviso());
        Intent selector = siguiente(login);
        assertEquals(VendedoresActivity.class.getName(), selector.getComponent().getClassName());
        // coduso 2 opens the sellers list for picking, while the home buttons open the catalogues
        // with 1 for browsing.
        assertEquals(2, selector.getIntExtra("coduso", 0));

        pulsar(login, "Ingresar");
        assertEquals("Hay parametros vacios", aviso());
        // Empty fields start nothing.
        assertNull(siguiente(login));

        escribir(login, R.id.user, "admin");
        escribir(login, R.id.pass, "admin");
        pulsar(login, "Ingresar");
        Intent home = siguiente(login);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("admin", home.getStringExtra("user"));
        // A successful login finishes the login screen, so going back does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void unVendedorSincronizadoIngresa() throws Exception {
        instalar(true);
        sincronizar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("JUAN BENITEZ", texto(login, R.id.nomven));
        // Entering another seller code looks its name up in the synced sellers table.
        enter(login, R.id.codven, "2");
        assertEquals("MARIA GONZALEZ", texto(login, R.id.nomven));
        pulsar(login, "Ingresar");
        Intent home = siguiente(login);
        assertEquals("2 - MARIA GONZALEZ", home.getStringExtra("user"));
        // A seller's user extra is code and name, while coduser carries the bare code.
        assertEquals("2", home.getStringExtra("coduser"));
    }

    @Test
    public void sinActivarPideElSerialYLoRechaza() throws Exception {
        instalar(true);
        Dialog dialogo = dialogo();
        // A touch outside the dialog does not dismiss it, so activation cannot be skipped this
        // way.
        dialogo.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -1, -1, 0));
        assertTrue(dialogo.isShowing());
        dialogo.findViewById(R.id.buttonaceptar).performClick();
        assertEquals("Ingrese un codigo serial", aviso());

        ((EditText) dialogo.findViewById(R.id.serial_input)).setText("AJ-2026-0001");
        dialogo.findViewById(R.id.buttonaceptar).performClick();
        // A serial that is not found leaves the dialog open and the flag at 0.
        assertEquals("El codigo serial no existe", aviso());
        assertTrue(dialogo.isShowing());
        assertEquals("0", local1("SELECT ACTIVADO_SERIAL FROM CONFIGURACION"));
    }

    @Test
    public void activadoNoPideSerial() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog primero = dialogo();
        local("UPDATE CONFIGURACION SET ACTIVADO_SERIAL = 1");
        Robolectric.buildActivity(LoginActivity.class).setup();
        // With the flag at 1, the second start shows no dialog, so the last dialog seen is still
        // the first; the null check proves that one existed, so this is not a match of two nulls.
        assertTrue(dialogo() == primero);
        assertFalse(primero == null);
    }
}
