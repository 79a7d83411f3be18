/*
 * Drives the catalogue screens end to end under Robolectric. Each test starts from Base's
 * installed, synced and logged-in home screen, opens a screen through the home menu, and checks
 * rows, filters, detail screens and returned extras. The quick-client tests add a CHECK constraint
 * on the SQL server, stop it, or restart it on the same port, to cover the rejected, accepted and
 * offline save paths. desdeElMenu and clienteRapido hold the click sequences the tests share.
 */
package com.valvinix.ajeruremovilservilibro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import servidor.ServidorSql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clients, quick new client, products and the pickers. */
public class CatalogoTest extends Base {

    @Test
    public void clientesSeListanFiltranBuscanYMuestranSuDetalle() throws Exception {
        ClientesActivity clientes = desdeElMenu(inicio(), "Clientes", ClientesActivity.class);
        int lista = R.id.ListViewtTipoFormaCobro, busqueda = R.id.bustipoformacobro;
        assertEquals("CLIENTES: 3", texto(clientes, R.id.tipoformacobro));
        assertEquals(Arrays.asList("1001  |  CARLOS RAMIREZ", "1002  |  ANA VILLALBA", "1003  |  PEDRO AQUINO"),
                filas(clientes, lista));
        // escribir only sets the text, so the TextWatcher runs the adapter filter. ocioso lets the
        // filter's posted result reach the list. "ana" matches the start of a word regardless of
        // case.
        escribir(clientes, busqueda, "ana");
        ocioso();
        assertEquals(Collections.singletonList("1002  |  ANA VILLALBA"), filas(clientes, lista));
        enter(clientes, busqueda, "MIR"); // inside a word: only the database search finds it
        assertEquals(Collections.singletonList("1001  |  CARLOS RAMIREZ"), filas(clientes, lista));
        // An Enter search with no match leaves an empty list rather than the previous rows.
        enter(clientes, busqueda, "XYZ");
        assertEquals(Collections.emptyList(), filas(clientes, lista));
        // Narrows the list to one row, so position 0 is the client tapped below.
        enter(clientes, busqueda, "AQUI");

        tocarFila(clientes, lista, 0);
        Intent intent = siguiente(clientes);
        assertEquals("1003", intent.getStringExtra("numcliE"));
        ClientesDetalle detalle = abrir(ClientesDetalle.class, intent);
        assertEquals("1003|PEDRO AQUINO|3333333|3333333-3|ARTIGAS 2250|0983 300 300", String.join("|",
                texto(detalle, R.id.codigo), texto(detalle, R.id.nombre), texto(detalle, R.id.cedula),
                texto(detalle, R.id.ruc), texto(detalle, R.id.direccion), texto(detalle, R.id.telefono)));
        pulsar(detalle, "Ver mapa");
        Intent mapa = siguiente(detalle);
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The q part is compared in its Uri.encode form, so the expected label must be encoded the
        // same way.
        assertEquals("geo:-25.2965,-57.5940?q=" + Uri.encode("-25.2965,-57.5940(PEDRO AQUINO)"), mapa.getDataString());
    }

    @Test
    public void clienteRapidoConServidorLlegaAlServidorYAlTelefono() throws Exception {
        ClientesActivity clientes = desdeElMenu(inicio(), "Clientes", ClientesActivity.class);
        // A server that refuses the row: nothing is saved, the screen stays for another try.
        servidor("ALTER TABLE CLIENTES ADD CONSTRAINT RECHAZO CHECK (NUMCLIENTE <> '4444444')");
        ClienteRapidoActivity rapido = clienteRapido(clientes, "4444444");
        // startsWith accepts any text that follows the fixed message.
        assertTrue(aviso().startsWith("NO SE PUDO ENVIAR, INTENTELO DE NUEVO!"));
        assertFalse(rapido.isFinishing());
        // A refused send also leaves no local row, so the retry below is not rejected as a
        // duplicate.
        assertEquals("0", local1("SELECT COUNT(*) FROM CLIENTES WHERE NUMCLIENTE = '4444444'"));
        servidor("ALTER TABLE CLIENTES DROP CONSTRAINT RECHAZO");
        // The retry reuses the same filled-in form; only Grabar is pressed again.
        pulsar(rapido, "Grabar");
        assertEquals("Registro Grabado con éxito!!", aviso());
        // Code 4 follows the three synced clients. The name and surname were typed in lower case
        // and arrive upper-cased.
        assertEquals("4 LUIS BENITEZ 4444444-4", servidor1(
                "SELECT CONCAT(CODCLIENTE, ' ', NOMBRE, ' ', APELLIDO, ' ', RUC) FROM CLIENTES WHERE NUMCLIENTE = '4444444'"));
        assertEquals("4 LUIS BENITEZ", local1("SELECT CODCLIENTE || ' ' || NOMBRE || ' ' || APELLIDO FROM CLIENTES WHERE NUMCLIENTE = '4444444'"));

        // The list hands the new client on to its detail, as a tapped row.
        ShadowActivity sombra = shadowOf(rapido);
        assertTrue(rapido.isFinishing());
        // Robolectric does not pass results between activities, so the quick-client result is
        // delivered to the client list by hand, as a return to that screen would.
        shadowOf(clientes).receiveResult(rapido.getIntent(), sombra.getResultCode(), sombra.getResultIntent());
        ClientesDetalle detalle = abrir(ClientesDetalle.class, siguiente(clientes));
        assertEquals("LUIS BENITEZ", texto(detalle, R.id.nombre));

        // The same document again is refused with a warning, the screen stays open, and the server
        // still holds one row.
        ClienteRapidoActivity otro = clienteRapido(clientes, "4444444");
        assertEquals("ESTE CLIENTE YA FUE CARGADO", aviso());
        assertFalse(otro.isFinishing());
        assertEquals("1", servidor1("SELECT COUNT(*) FROM CLIENTES WHERE NUMCLIENTE = '4444444'"));
    }

    @Test
    public void clienteRapidoSinServidorQuedaLocalYNoSeRepite() throws Exception {
        ClientesActivity clientes = desdeElMenu(inicio(), "Clientes", ClientesActivity.class);
        // With the server stopped, the save stays local, yet the screen still finishes and returns
        // the document under "datos".
        ServidorSql.detener();
        ClienteRapidoActivity rapido = clienteRapido(clientes, "4444444");
        assertEquals("GUARDADO, SE ENVIARA DESPUES !", aviso());
        assertTrue(rapido.isFinishing());
        assertEquals("4444444", shadowOf(rapido).getResultIntent().getStringExtra("datos"));
        assertEquals("4 LUIS BENITEZ", local1("SELECT CODCLIENTE || ' ' || NOMBRE || ' ' || APELLIDO FROM CLIENTES WHERE NUMCLIENTE = '4444444'"));

        ClienteRapidoActivity otro = clienteRapido(clientes, "4444444");
        assertEquals("ESTE CLIENTE YA FUE CARGADO", aviso());
        assertFalse(otro.isFinishing());
        // The duplicate check also works offline, against the local table.
        assertEquals("1", local1("SELECT COUNT(*) FROM CLIENTES WHERE NUMCLIENTE = '4444444'"));

        // Back online, the next code follows the client saved offline.
        ServidorSql.iniciar(puerto);
        clienteRapido(clientes, "5555555");
        assertEquals("Registro Grabado con éxito!!", aviso());
        // Code 5 only makes sense if the code counter includes the client kept locally as 4.
        assertEquals("5", local1("SELECT CODCLIENTE FROM CLIENTES WHERE NUMCLIENTE = '5555555'"));
    }

    @Test
    public void productosConStockSeListanFiltranYMuestranPreciosYStock() throws Exception {
        MainActivity main = inicio();
        // Setting product 3's stock to zero drops it from the rows, while the header still counts
        // all four products.
        local("UPDATE PRODUCTOSUCURSAL SET CANTIDAD = 0 WHERE CODPRODUCTO = 3");
        ProductosActivity productos = desdeElMenu(main, "Productos", ProductosActivity.class);
        int lista = R.id.ListViewProductos;
        assertEquals("PRODUCTOS: 4", texto(productos, R.id.productos));
        assertEquals(Arrays.asList("7840001  |  CUADERNO UNIVERSITARIO 100 HOJAS", "7840002  |  LIBRO DE LECTURA 3ER GRADO",
                "7840004  |  DICCIONARIO ESCOLAR"), filas(productos, lista));
        escribir(productos, R.id.bustipoformacobro, "dicc");
        ocioso();
        assertEquals(Collections.singletonList("7840004  |  DICCIONARIO ESCOLAR"), filas(productos, lista));
        enter(productos, R.id.bustipoformacobro, "BOLI"); // the database search ignores the stock
        assertEquals(Collections.singletonList("7840003  |  BOLIGRAFO AZUL"), filas(productos, lista));
        // Leaves one row, so position 0 is the product opened below.
        enter(productos, R.id.bustipoformacobro, "CUA");

        tocarFila(productos, lista, 0);
        Intent intent = siguiente(productos);
        assertEquals("7840001", intent.getStringExtra("codbarraE"));
        ProductosDetalle detalle = abrir(ProductosDetalle.class, intent);
        assertEquals("CUADERNO UNIVERSITARIO 100 HOJAS", texto(detalle, R.id.descripcion));
        assertEquals("100", texto(detalle, R.id.cantidadstock));
        int[] precios = {R.id.precio1, R.id.precio2, R.id.precio3, R.id.precio4, R.id.precio5, R.id.precio6,
                R.id.precio7, R.id.precio8, R.id.precio9, R.id.precio10, R.id.precio11};
        // Price list i + 1 is expected at 15000 minus 500 per step: list 1 is 15000, list 11 is
        // 10000.
        for (int i = 0; i < precios.length; i++) {
            assertEquals("lista " + (i + 1), String.valueOf(15000 - 500 * i), texto(detalle, precios[i]));
        }
    }

    @Test
    public void losSelectoresDevuelvenElNumeroElegido() throws Exception {
        MainActivity main = inicio();
        // Each entry is the picker class, its list id, and the value expected from its second row,
        // position 1.
        Object[][] selectores = {{VendedoresActivity.class, R.id.lista, "2"}, {BancoActivity.class, R.id.lista, "2"},
                {TipoFormaCobroActivity.class, R.id.ListViewtTipoFormaCobro, "CHE"},
                {TipoTarjetaActivity.class, R.id.ListViewTarjeta, "2"}};
        for (Object[] s : selectores) {
            Class<? extends Activity> clase = ((Class<?>) s[0]).asSubclass(Activity.class);
            // A coduso of 2 is anything but 1, so a tap should set RESULT_OK and finish.
            Activity selector = abrir(clase, new Intent(RuntimeEnvironment.getApplication(), clase).putExtra("coduso", 2));
            tocarFila(selector, (Integer) s[1], 1);
            assertTrue(clase.getSimpleName(), selector.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
            assertEquals(clase.getSimpleName(), s[2], shadowOf(selector).getResultIntent().getStringExtra("datos"));
        }
        // From the home screen the sellers are only shown.
        VendedoresActivity vendedores = desdeElMenu(main, "Vendedores", VendedoresActivity.class);
        assertEquals(Arrays.asList("1  |  JUAN BENITEZ", "2  |  MARIA GONZALEZ"), filas(vendedores, R.id.lista));
        // The menu's intent puts the seller list in browse mode, so the tap leaves it open.
        tocarFila(vendedores, R.id.lista, 1);
        assertFalse(vendedores.isFinishing());
    }

    /** Clicks a button of the home screen's menu and starts the screen it asks for. */
    private static <T extends Activity> T desdeElMenu(MainActivity main, String boton, Class<T> clase) {
        ArrayList<View> vistas = new ArrayList<>();
        // With FIND_VIEWS_WITH_CONTENT_DESCRIPTION, buttons are matched by a case-insensitive
        // "contains" on their content description, not their visible text. The first match is
        // clicked.
        main.getWindow().getDecorView().findViewsWithText(vistas, boton, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        vistas.get(0).performClick();
        Intent intent = siguiente(main);
        // Fails early if the button opens a different screen from the one expected.
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return abrir(clase, intent);
    }

    /** "Nuevo cliente" from the client list, filled in for LUIS BENITEZ and saved. */
    private static ClienteRapidoActivity clienteRapido(ClientesActivity clientes, String documento) {
        pulsar(clientes, "Nuevo cliente");
        ClienteRapidoActivity rapido = abrir(ClienteRapidoActivity.class, siguiente(clientes));
        escribir(rapido, R.id.nrodocumento, documento);
        // The RUC is the document followed by "-4", for example 4444444-4.
        escribir(rapido, R.id.nroruc, documento + "-4");
        escribir(rapido, R.id.nombre, "luis");
        escribir(rapido, R.id.apellidos, "benitez");
        pulsar(rapido, "Grabar");
        return rapido;
    }
}
