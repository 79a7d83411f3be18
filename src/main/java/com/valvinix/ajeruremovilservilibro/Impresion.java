/*
 * Builds a sales invoice ticket from the local SQLite tables, shows it on screen and sends it as
 * plain text to a Bluetooth printer found among the paired devices by a fixed name. onCreate
 * connects to the printer first, then either renders one sale into the labels and the ticket
 * string, or, when modificar is 2, prints every sale code in listaImpresion in turn and closes.
 * The query methods fill shared fields (stringimpr, desc, the tax amounts, the header texts) that
 * the later steps read. findBT must run before openBT because openBT uses the mmDevice it picks,
 * and sendData needs the output stream that openBT opens.
 */
package com.valvinix.ajeruremovilservilibro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class Impresion extends AppCompatActivity {

    /**
     * codventa keys every query; impresionContinua overwrites it once per sale, so afterwards it
     * holds the last code in the list. modificar is parsed as an int: 2 selects batch printing and
     * 1 selects a plain close on back.
     */
    String codventa, modificar, clienteimp, documentoimp, comprobanteimp, timbradoimp, fechaimp, fechafact, vendedorimp, modalidadimp;
    /**
     * stringimpr holds the full ticket text; the Construir methods rebuild it and the callers
     * clear it right after sending.
     */
    String imp, user, stringimpr, strdetalle, totalgral, validezimp;
    TextView empresa, ruc, direccion, telefono, comprobante, fecha, cliente, subtotal, total, descuento, exenta,
            gravada5, gravada10, iva5, iva10, totaliva, timbrado, fechavalidez, facturas, documento;
    TextView vendedor, modalidad, importe, vuelto;
    ImageButton imprimir;
    /**
     * These are set only when the sale query returns a row; the ticket and totals read them
     * afterwards.
     */
    Double desc, exentaimp, gravada5imp, gravada10imp, iva5imp, iva10imp, totalgraliva;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * readBuffer holds up to 1024 bytes received since the last delimiter; readBufferPosition is
     * the next free slot. conet is only ever incremented, once per failed connection attempt.
     */
    byte[] readBuffer;
    int readBufferPosition, conet = 0;
    /**
     * volatile because closeBT writes it on the UI thread while the reader thread polls it.
     */
    volatile boolean stopWorker;
    /**
     * ListaDetalle holds the formatted ticket lines, listaImpresion the sale codes passed in for
     * batch printing, and ListaCabecera the list given to the adapter.
     */
    ArrayList<String> ListaDetalle, listaImpresion, ListaCabecera;
    ArrayAdapter adapter;
    ListView detalle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impresion);
        empresa = (TextView) findViewById(R.id.empresa);
        ruc = (TextView) findViewById(R.id.ruc);
        direccion = (TextView) findViewById(R.id.direccion);
        telefono = (TextView) findViewById(R.id.telefono);
        comprobante = (TextView) findViewById(R.id.comprobante);
        fecha = (TextView) findViewById(R.id.fecha);
        cliente = (TextView) findViewById(R.id.cliente);
        subtotal = (TextView) findViewById(R.id.subtotal);
        total = (TextView) findViewById(R.id.total);
        descuento = (TextView) findViewById(R.id.descuento);
        detalle = (ListView) findViewById(R.id.detalle);
        imprimir = (ImageButton) findViewById(R.id.imprimir);
        exenta = (TextView) findViewById(R.id.exenta);
        gravada5 = (TextView) findViewById(R.id.gravada5);
        gravada10 = (TextView) findViewById(R.id.gravada10);
        iva5 = (TextView) findViewById(R.id.iva5);
        iva10 = (TextView) findViewById(R.id.iva10);
        totaliva = (TextView) findViewById(R.id.totaliva);
        timbrado = (TextView) findViewById(R.id.timbrado);
        fechavalidez = (TextView) findViewById(R.id.fechavalidez);
        documento = (TextView) findViewById(R.id.documento);
        modalidad = (TextView) findViewById(R.id.modalidad);
        vendedor = (TextView) findViewById(R.id.vendedor);
        facturas = (TextView) findViewById(R.id.textView76);
        imprimir = (ImageButton) findViewById(R.id.imprimir);
        // Reads codventa, modificar and, for batch mode, listaimpresion from the launching
        // intent's extras.
        Bundle bundle = this.getIntent().getExtras();
        codventa = bundle.getString("codventa");
        modificar = bundle.getString("modificar");
        listaImpresion = bundle.getStringArrayList("listaimpresion");//Lista de impresion
        // Connects before building anything, so that batch mode can send each ticket as soon as it
        // is built.
        try {
            findBT();
            openBT();
        } catch (IOException e) {
            conet ++;
            Toast t = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
            t.show();
        }
        // parseInt throws NumberFormatException when modificar is null or not numeric.
        if (Integer.parseInt(modificar) != 2) {
            ConstruirImpresion();
        } else {
            impresionContinua();
        }
    }

    /**
     * Lays out one ticket line 24 characters wide: Importe is right-aligned after Cadena when at
     * least two spaces of gap fit, otherwise it goes on a new line right-aligned to column 24.
     * Example: Cadena of 10 chars and Importe "5.000" gives a width of 14, so "5.000" is padded
     * with 9 spaces.
     */
    public static String RecortaCaracteres (String Cadena, String Importe){
        int tamcadena = Cadena.length();
        int tamcadena2 = Importe.length();
        // resultado is how many columns remain on the 24-column line after Cadena.
        int resultado = 24 - tamcadena;
        String data  = null;
        // With Cadena over 24, resultado is negative and can never hold Importe plus the gap, so
        // this branch always wraps.
        if(tamcadena > 24) {
            if (resultado >= tamcadena2 + 2) {
                // The branch condition keeps the width at 2 or more and always larger than
                // Importe, so %Ns only left-pads and never truncates.
                data = String.format("%" + resultado + "s", Importe);
            } else {
                // Exactly 24 spaces; substring(tamcadena2) keeps 24 - tamcadena2 of them, which
                // right-aligns Importe. Importe must be at most 24 chars or substring throws.
                String tab = "                        ";
                String sub = tab.substring(tamcadena2);
                data = "\n" + sub + Importe;
            }
        }else {
            // Example: a 20-character Cadena with "5.000" leaves resultado 4, which is below 5 +
            // 2, so "5.000" moves to a new line after 19 spaces.
            if (resultado >= tamcadena2 + 2) {
                data = String.format("%" + resultado + "s", Importe);
            } else {
                data = "\n" +  String.format("%24s", Importe);
            }
        }
        return data;
    }

    /**
     * Click handler. It rebuilds the ticket from the database on each press, so the printed text
     * reflects the stored sale at that moment, and then writes it to the printer.
     */
    public void btnImprimir (View v) {
        try{
            // The preview is emptied here and ConstruirImpresion fills it again from the detail
            // rows.
            facturas.setText("");

            ConstruirImpresion();
            sendData(stringimpr);

            stringimpr ="";

        }catch (IOException e){
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    public void ConstruirImpresion(){
        // Two helper instances are used. db3 stays open after db1 is closed because the detail
        // query later runs on it.
        AjerureSQLite helper3 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db3 = helper3.getWritableDatabase();
        // Only the first CONFIGURACION row is read. Without a row, the header labels and
        // timbradoimp/validezimp keep their previous values.
        Cursor c3 = db3.rawQuery("SELECT UPPER(RTRIM(DESEMPRESA)), RTRIM(RUCCONTRIBUYENTE), UPPER(RTRIM(DIRECCION)), RTRIM(TELEFONO), RTRIM(TIMBRADO), VALIDEZ FROM CONFIGURACION", null);
        if (c3.moveToFirst()) {
            empresa.setText(c3.getString(0));
            ruc.setText(c3.getString(1));
            direccion.setText(c3.getString(2));
            telefono.setText(c3.getString(3));
            timbrado.setText("NRO. TIMBRADO " + c3.getString(4));
            timbradoimp = c3.getString(4);
            fechavalidez.setText("VALIDO HASTA " + c3.getString(5));
            validezimp = c3.getString(5);
        }
        c3.close();
        AjerureSQLite helper1 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db1 = helper1.getWritableDatabase();
        // The MAX aggregates without GROUP BY collapse the joined detail rows of this one sale
        // into a single row. The subqueries sum quantity times gross price per tax rate, and the
        // tax amount is gross minus gross divided by 1.05 or 1.1, rounded. Example: 10,500 at 5%
        // gives 10,500 - 10,000 = 500, and 11,000 at 10% gives 11,000 - 10,000 = 1,000.
        Cursor c1 = db1.rawQuery("SELECT MAX(RTRIM(C.APELLIDO)), MAX(RTRIM(C.NOMBRE)), MAX(RTRIM(V.CANTIDADDETALLE)), \n" +
                " MAX(V.TOTALGRAVADA), MAX(V.TOTALIVA), MAX(V.NUMVENTA), IFNULL(MAX(V.TOTALDESCUENTO),0), MAX(V.TOTALEXENTA),\n IFNULL((SELECT SUM(CANTIDADVENTA * PRECIOVENTABRUTO) \n  " +
                "FROM VENTASDETALLE WHERE CODVENTA = MAX(V.CODVENTA) AND IVA = 5),0) AS GRAVADA5,\n IFNULL((SELECT SUM(CANTIDADVENTA * PRECIOVENTABRUTO)\n" +
                "  FROM VENTASDETALLE WHERE CODVENTA = MAX(V.CODVENTA) AND IVA = 10),0) AS GRAVADA10,\n IFNULL((SELECT ROUND(SUM(CANTIDADVENTA * PRECIOVENTABRUTO) - ((SUM(CANTIDADVENTA * PRECIOVENTABRUTO))/ 1.05),0)\n" +
                "  FROM VENTASDETALLE WHERE CODVENTA = MAX(V.CODVENTA) AND IVA = 5),0) AS IVA5,\n IFNULL((SELECT ROUND(SUM(CANTIDADVENTA * PRECIOVENTABRUTO) - ((SUM(CANTIDADVENTA * PRECIOVENTABRUTO))/ 1.1),0)\n" +
                "  FROM VENTASDETALLE WHERE CODVENTA = MAX(V.CODVENTA) AND IVA = 10),0) AS IVA10, V.MODALIDADPAGO, MAX(RTRIM(C.NUMCEDULA)), MAX(RTRIM(C.RUC)),\n" +
                " MAX(RTRIM(VE.NUMVENDEDOR)), MAX(RTRIM(VE.DESVENDEDOR)), V.FECGRA FROM VENTAS V\n JOIN VENTASDETALLE VD ON V.CODVENTA = VD.CODVENTA\n" +
                " JOIN CLIENTES C ON V.CODCLIENTE = C.CODCLIENTE\n JOIN VENDEDOR VE ON V.CODVENDEDOR = VE.CODVENDEDOR\n WHERE V.CODVENTA = ?", new String[]{codventa});

        if (c1.moveToFirst()) {
            cliente.setText("  Cliente: " + c1.getString(1) + c1.getString(0));
            clienteimp = c1.getString(1) + " " + c1.getString(0);
            comprobante.setText("  Fac. No: " + c1.getString(5));
            comprobanteimp = c1.getString(5);
            descuento.setText("DESCUENTOS  : " + c1.getString(6));
            desc = c1.getDouble(6);
            // Exempt and taxed amounts are parsed from text and formatted for the labels, and read
            // again as doubles for the printed ticket.
            exenta.setText("  EXENTAS        : " + ponerPuntos(Double.parseDouble(c1.getString(7))));
            exentaimp = c1.getDouble(7);
            gravada5.setText("  GRAVADA 5%   : " + ponerPuntos(Double.parseDouble(c1.getString(8))));
            gravada5imp = c1.getDouble(8);
            gravada10.setText("  GRAVADA 10% : " + ponerPuntos(Double.parseDouble(c1.getString(9))));
            gravada10imp = c1.getDouble(9);
            iva5.setText("  IVA 5%           : " + ponerPuntos(Double.parseDouble(c1.getString(10))));
            iva5imp = c1.getDouble(10);
            iva10.setText("  IVA 10%         : " + ponerPuntos(Double.parseDouble(c1.getString(11))));
            iva10imp = c1.getDouble(11);
            // Column 12 is MODALIDADPAGO: 0 means cash and any other value means credit.
            if (c1.getInt(12) == 0) {
                modalidad.setText("FACTURA CONTADO");
                modalidadimp = "CONTADO";
            } else {
                modalidad.setText("FACTURA CREDITO");
                modalidadimp = "CREDITO";
            }
            // Column 14 (the customer's RUC) is used unless it is empty or "1"; in those cases
            // column 13, the ID number, is printed instead.
            if(!c1.getString(14).equals("") && !c1.getString(14).equals("1")) {
                documento.setText("  RUC/CI: " + c1.getString(14));
                documentoimp = c1.getString(14);
            }else{
                documento.setText("  RUC/CI: " + c1.getString(13));
                documentoimp = c1.getString(13);
            }
            vendedor.setText("       VENDEDOR: "+c1.getString(15) + " - " + c1.getString(16));
            vendedorimp = c1.getString(15) + " - " + c1.getString(16);
            user = c1.getString(15);
            // The raw FECGRA value; it is later cut to its first 16 characters, so it must be at
            // least that long or substring throws.
            fechafact = c1.getString(17);
        }
        c1.close();
        db1.close();
        // One row per sold item, giving quantity, product name and unit gross price.
        Cursor c = db3.rawQuery("SELECT VD.CANTIDADVENTA, RTRIM(P.DESPRODUCTO), VD.PRECIOVENTABRUTO\n" +
                "FROM VENTASDETALLE VD\n" +
                "JOIN PRODUCTOS P ON VD.CODPRODUCTO = P.CODPRODUCTO\n" +
                "WHERE VD.CODVENTA = ?", new String[]{codventa});

        ListaCabecera = new ArrayList<String>();
        ListaDetalle = new ArrayList<String>();
        double total = 0, totimp = 0;

        // imp accumulates the on-screen preview text that goes into the facturas label.
        imp = "";
        while (c.moveToNext()) {
            // Quantity is read with getInt, so a fractional quantity is truncated before the
            // multiplication. Example: 3 × 2,500 gives a line total of 7,500.
            totimp = c.getInt(0) * c.getDouble(2);
            total = total + totimp;

            if (imp == null) {
                imp = c.getString(0) + " " + c.getString(1) + "      " + c.getString(2) + "  " + ponerPuntos(totimp) + "\n\n";
            }else{
                imp = imp + c.getString(0) + " " + c.getString(1) + "      " + c.getString(2) + "  " + ponerPuntos(totimp) + "\n\n";
            }

            String prefijo = c.getString(0) + " " + c.getString(1) + " ";
            // Unit price and line total separated by two spaces. Example: "2.500  7.500" is 12
            // characters; with the 12-character prefix "3 COCA COLA " resultado is 12, which is
            // below 14, so the amounts wrap to their own line.
            String importes = ponerPuntos(c.getDouble(2)) + "  " + ponerPuntos(totimp);
            // prefijo is the printed prefix (quantity and name), so the right-aligned unit price and
            // amount end at column 24.
            ListaDetalle.add(c.getString(0) + " " + c.getString(1) + " " + RecortaCaracteres(prefijo,importes));
        }
        c.close();
        db3.close();
        facturas.setTextSize(18);
        facturas.setTextColor(Color.BLACK);
        facturas.setText(imp);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaCabecera);
        detalle.setAdapter(adapter);

        // Net total is the item subtotal minus the stored discount, kept as text and parsed back
        // for formatting. Example: 18,000 - 1,000 gives "17000.0".
        totalgral = Double.toString(total - desc);

        subtotal.setText("   SUBTOTAL   :   " + ponerPuntos(total));

        this.total.setText("      TOTAL NETO :   " + ponerPuntos(Double.parseDouble(totalgral)) + "   ");

        // The total tax is the sum of the 5% and 10% amounts from the query, not a recomputation
        // from the detail lines.
        totalgraliva = iva5imp + iva10imp;

        totaliva.setText("     TOTAL IVA  :   " + ponerPuntos(totalgraliva));

        this.fecha.setText("  Fecha: " + fechafact.substring(0, 16));
        fechaimp = fechafact.substring(0, 16);

        // Each detail line is joined with a newline, so every item starts on a new printed line.
        strdetalle = "";

        for (int i = 0; i < ListaDetalle.size(); i++) {
            strdetalle = strdetalle + ListaDetalle.get(i) + "\n";
        }

        // The header reads back the label texts set from CONFIGURACION above, so the configuration
        // query has to run before this concatenation. The separator rows are 24 characters, the
        // same width RecortaCaracteres pads to.
        stringimpr = "        ******\n" +
                empresa.getText().toString() + "\n" +
                "R.U.C. " + ruc.getText().toString() + "\n" +
                direccion.getText().toString() + "\n" +
                "TEL. " + telefono.getText().toString() + "\n" +
                "TIMBRADO " + timbradoimp + "\n" +
                "VALIDO HASTA " + validezimp + "\n\n" +
                "    FACTURA  " + modalidadimp + "\n" +
                "------------------------" + "FECHA : " + fechaimp + "\n" +
                "Fac. No: " + comprobanteimp + "\n" +
                "CLIENTE: " + clienteimp + "\n" +
                "RUC/CI : " + documentoimp + "\n" +
                "VENDEDOR : " + vendedorimp + "\n" +
                "------------------------" + "\n" +
                "CANT  ART  P.UNIT  TOTAL" + "\n" +
                "------------------------" + "\n" +
                strdetalle +
                "\n------------------------" + "\n" +
                "SUBTOTAL   : " + ponerPuntos(total) + "\n" +
                "DESCUENTOS : " + ponerPuntos(desc) + "\n" +
                "TOTAL      : " + ponerPuntos(Double.parseDouble(totalgral)) + "\n\n" +
                "------------------------" + "\n" +
                "EXENTAS    :  " + ponerPuntos(exentaimp) + "\n" +
                "GRAVADA 5% :  " + ponerPuntos(gravada5imp) + "\n" +
                "GRAVADA 10%:  " + ponerPuntos(gravada10imp) + "\n" +
                "IVA 5%     :  " + ponerPuntos(iva5imp) + "\n" +
                "IVA 10%    :  " + ponerPuntos(iva10imp) + "\n" +
                "TOTAL IVA  :  " + ponerPuntos(totalgraliva) + "\n\n" +
                "\n   Original: Cliente\n    Copia: Archivo\n        ******\n\n\n  - - - - - - - - - -  \n\n\n";
    }

    /**
     * Runs the same configuration, sale and detail queries as ConstruirImpresion, but fills only
     * the fields used by the ticket, not the preview labels. Each detail line carries just
     * quantity, name and line total, under a matching column header.
     */
    public void ConstruirImpresionContinua(){
        AjerureSQLite helper3 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db3 = helper3.getWritableDatabase();
        // The four header labels are still set because stringimpr reads them back with getText.
        Cursor c3 = db3.rawQuery("SELECT UPPER(RTRIM(DESEMPRESA)), RTRIM(RUCCONTRIBUYENTE), UPPER(RTRIM(DIRECCION)), RTRIM(TELEFONO), RTRIM(TIMBRADO), VALIDEZ FROM CONFIGURACION", null);
        if (c3.moveToFirst()) {
            empresa.setText(c3.getString(0));
            ruc.setText(c3.getString(1));
            direccion.setText(c3.getString(2));
            telefono.setText(c3.getString(3));
            timbradoimp =c3.getString(4);
            validezimp = c3.getString(5);
        }
        c3.close();
        AjerureSQLite helper1 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db1 = helper1.getWritableDatabase();
        Cursor c1 = db1.rawQuery("SELECT MAX(RTRIM(C.APELLIDO)), MAX(RTRIM(C.NOMBRE)), MAX(RTRIM(V.CANTIDADDETALLE)), \n" +
                " MAX(V.TOTALGRAVADA), MAX(V.TOTALIVA), MAX(V.NUMVENTA), IFNULL(MAX(V.TOTALDESCUENTO),0), MAX(V.TOTALEXENTA),\n IFNULL((SELECT SUM(CANTIDADVENTA * PRECIOVENTABRUTO) \n  " +
                "FROM VENTASDETALLE WHERE CODVENTA = MAX(V.CODVENTA) AND IVA = 5),0) AS GRAVADA5,\n IFNULL((SELECT SUM(CANTIDADVENTA * PRECIOVENTABRUTO)\n" +
                "  FROM VENTASDETALLE WHERE CODVENTA = MAX(V.CODVENTA) AND IVA = 10),0) AS GRAVADA10,\n IFNULL((SELECT ROUND(SUM(CANTIDADVENTA * PRECIOVENTABRUTO) - ((SUM(CANTIDADVENTA * PRECIOVENTABRUTO))/ 1.05),0)\n" +
                "  FROM VENTASDETALLE WHERE CODVENTA = MAX(V.CODVENTA) AND IVA = 5),0) AS IVA5,\n IFNULL((SELECT ROUND(SUM(CANTIDADVENTA * PRECIOVENTABRUTO) - ((SUM(CANTIDADVENTA * PRECIOVENTABRUTO))/ 1.1),0)\n" +
                "  FROM VENTASDETALLE WHERE CODVENTA = MAX(V.CODVENTA) AND IVA = 10),0) AS IVA10, V.MODALIDADPAGO, MAX(RTRIM(C.NUMCEDULA)), MAX(RTRIM(C.RUC)),\n" +
                " MAX(RTRIM(VE.NUMVENDEDOR)), MAX(RTRIM(VE.DESVENDEDOR)), V.FECGRA FROM VENTAS V\n JOIN VENTASDETALLE VD ON V.CODVENTA = VD.CODVENTA\n" +
                " JOIN CLIENTES C ON V.CODCLIENTE = C.CODCLIENTE\n JOIN VENDEDOR VE ON V.CODVENDEDOR = VE.CODVENDEDOR\n WHERE V.CODVENTA = ?", new String[]{codventa});

        if (c1.moveToFirst()) {
            clienteimp = c1.getString(1) + " " + c1.getString(0);
            comprobanteimp = c1.getString(5);
            desc = c1.getDouble(6);
            exentaimp = c1.getDouble(7);
            gravada5imp = c1.getDouble(8);
            gravada10imp = c1.getDouble(9);
            iva5imp = c1.getDouble(10);
            iva10imp = c1.getDouble(11);
            if(c1.getInt(12) == 0){
                modalidadimp = "CONTADO";
            }else{
                modalidadimp = "CREDITO";
            }
            if(!c1.getString(14).equals("") && !c1.getString(14).equals("1")) {
                documentoimp = c1.getString(14);
            }else{
                documentoimp = c1.getString(13);
            }
            vendedorimp = c1.getString(15) + " - " + c1.getString(16);
            user = c1.getString(15);
            fechafact = c1.getString(17);
        }
        c1.close();
        db1.close();
        Cursor c = db3.rawQuery("SELECT VD.CANTIDADVENTA, RTRIM(P.DESPRODUCTO), VD.PRECIOVENTABRUTO\n" +
                "FROM VENTASDETALLE VD\n" +
                "JOIN PRODUCTOS P ON VD.CODPRODUCTO = P.CODPRODUCTO\n" +
                "WHERE VD.CODVENTA = ?", new String[]{codventa});

        ListaCabecera = new ArrayList<String>();
        ListaDetalle = new ArrayList<String>();
        double total = 0, totimp = 0;

        while (c.moveToNext()){
            totimp = c.getInt(0) * c.getDouble(2);
            total = total + totimp;

            ListaCabecera.add(c.getString(0) + " " + c.getString(1) + "  " + ponerPuntos(totimp));

            // There is no trailing space here, so padding starts right after the name. Example: "2
            // PAN" (5 chars) with "3.000" leaves resultado 19, which is at least 7, so 14 spaces
            // precede "3.000" and the line fills 24 columns.
            String prefijo = c.getString(0) + " " + c.getString(1);
            ListaDetalle.add(c.getString(0) + " " + c.getString(1)+ RecortaCaracteres(prefijo,ponerPuntos(totimp)));
        }
        c.close();
        db3.close();

        // Same net total rule as the single ticket: subtotal minus discount.
        totalgral = Double.toString(total - desc);

        totalgraliva = iva5imp + iva10imp;

        fechaimp = fechafact.substring(0, 16);

        strdetalle = "";

        for (int i = 0; i < ListaDetalle.size(); i++) {
            strdetalle = strdetalle + ListaDetalle.get(i) + "\n";
        }

        stringimpr = "        ******\n" +
                empresa.getText().toString() + "\n" +
                "R.U.C. " + ruc.getText().toString() + "\n" +
                direccion.getText().toString() + "\n" +
                "TEL. " + telefono.getText().toString() + "\n" +
                "TIMBRADO " + timbradoimp + "\n" +
                "VALIDO HASTA " + validezimp + "\n\n" +
                "    FACTURA  " + modalidadimp + "\n" +
                "------------------------" + "FECHA : " + fechaimp + "\n" +
                "Fac. No: " + comprobanteimp + "\n" +
                "CLIENTE: " + clienteimp + "\n" +
                "RUC/CI : " + documentoimp + "\n" +
                "VENDEDOR : " + vendedorimp + "\n" +
                "------------------------" + "\n" +
                "CANT  ARTICULOS  TOTAL" + "\n" +
                "------------------------" + "\n" +
                strdetalle +
                "\n------------------------" + "\n" +
                "SUBTOTAL   : " + ponerPuntos(total) + "\n" +
                "DESCUENTOS : " + ponerPuntos(desc) + "\n" +
                "TOTAL      : " + ponerPuntos(Double.parseDouble(totalgral)) + "\n\n" +
                "------------------------" + "\n" +
                "EXENTAS    :  " + ponerPuntos(exentaimp) + "\n" +
                "GRAVADA 5% :  " + ponerPuntos(gravada5imp) + "\n" +
                "GRAVADA 10%:  " + ponerPuntos(gravada10imp) + "\n" +
                "IVA 5%     :  " + ponerPuntos(iva5imp) + "\n" +
                "IVA 10%    :  " + ponerPuntos(iva10imp) + "\n" +
                "TOTAL IVA  :  " + ponerPuntos(totalgraliva) + "\n\n" +
                "\n   Original: Cliente\n    Copia: Archivo\n        ******\n\n\n  - - - - - - - - - -  \n\n\n";
    }

    /**
     * Builds and sends one ticket per sale code, in list order. A failed send for one sale does
     * not stop the rest. Afterwards it closes the connection and finishes the activity, so
     * onCreate's batch path never shows a preview. listaImpresion must not be null.
     */
    public void impresionContinua (){
        for (int i=0; i < listaImpresion.size(); i++) {
            codventa =  listaImpresion.get(i);
            ConstruirImpresionContinua();
            try {
                sendData(stringimpr);
                stringimpr ="";

            }catch (Exception e){}
        }
        // Errors from closing are ignored so that finish still runs.
        try {
            closeBT();
            finish();
        }catch (Exception e){

        }
    }

    /**
     * Uses the first bonded device whose name equals the fixed printer name; if none matches,
     * mmDevice keeps its previous value. Any exception, such as one from a device without a
     * Bluetooth adapter, is shown as a toast and not rethrown.
     */
    void findBT() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The enable request is asynchronous, so the bonded-device lookup waits for the
            // user's answer in onActivityResult.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                startActivityForResult(enableBluetooth, 0);
                return;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // The name comparison is written with the constant first, so a device whose name is
            // null simply fails to match.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if ("T7 BT Printer".equals(device.getName())) {
                        mmDevice = device;
                        break;
                    }
                }
            }
        } catch(Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens an RFCOMM socket to the fixed service UUID and blocks in connect until it succeeds or
     * fails. Every exception, including a null mmDevice, is caught here, counted in conet and
     * toasted instead of propagated.
     */
    void openBT() throws IOException {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // The reader starts only after both streams are set, because its thread reads
            // mmInputStream.
            beginListenForData();
        } catch (Exception e) {
            conet ++;
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only one activity result is ever requested here (code 0 in findBT), so the result code alone
     * decides whether to retry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth was turned on at findBT's request: the printer can be looked up now.
        if (resultCode == RESULT_OK) {
            EncontrarImpresora();
        }
    }

    /**
     * Starts a thread that polls the input stream, gathers bytes until the delimiter, then copies
     * the completed message out and resets the position. The Handler is created on the calling
     * thread, so its posts run there.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();
            // Salto de línea que marca el fin de cada mensaje recibido
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop ends on interrupt, when closeBT sets stopWorker, or after the first
                    // IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        // Copies only the filled part of the buffer,
                                        // readBufferPosition bytes, for the completed message.
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,encodedBytes.length);

                                        new String(encodedBytes, "US-ASCII");

                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    }else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the string's bytes in the platform default charset to the printer stream. Failures,
     * including a missing stream when no connection was made, are shown as toasts and not
     * rethrown.
     */
    void sendData(String stringimpr) throws IOException {
        try {
            //En esta línea del código se envía el string a imprimir
            int i = 0;
            while ( i < 1 ) {
                mmOutputStream.write(stringimpr.getBytes());
                i ++;
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Setting stopWorker ends the reader loop on its next check. A null socket raises an exception
     * that the catch turns into a toast.
     */
    void closeBT() throws IOException {
        try {
            stopWorker = true;
            // The streams are unset when connect failed; the socket is closed all the same.
            if (mmOutputStream != null) {
                mmOutputStream.close();
                mmInputStream.close();
            }
            mmSocket.close();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation before leaving. On yes it closes the printer connection. Mode 1 just
     * finishes; any other mode also finishes the sale-detail screen and reopens VentaActivity with
     * the seller text and seller number.
     */
    @Override
    public void onBackPressed() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(Impresion.this);

        // Set the titulo
        builder.setTitle("Confirmar");

        // Set the datos
        builder.setMessage("¿Salir de la Vista Previa?");

        // Set que el dialog no se pueda cerrar con el boton de atras
        builder.setCancelable(false);

        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The default back handling runs first, before the connection is closed.
                Impresion.super.onBackPressed();
                try{

                    if(Integer.parseInt(modificar)==1){

                        Impresion.this.closeBT();
                        Impresion.this.finish();
                    }
                    else{
                        Impresion.this.closeBT();
                        VentaDetalle.vd.finish();
                        Intent intent = new Intent(Impresion.this, VentaActivity.class);
                        // "user" receives the number-and-name text, while "coduser" receives only
                        // the seller number from column 15.
                        intent.putExtra("user", vendedorimp);
                        intent.putExtra("coduser", user);
                        startActivity(intent);
                        Impresion.this.finish();
                    }
                }catch (IOException e){
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismisses only the dialog; the preview stays open.
                dialogInterface.cancel();
            }
        });
        AlertDialog alertDialog = builder.show();
    }

    /**
     * Rounds by scaling, rounding to a long and scaling back. Example: 3.14159 with 2 decimals
     * gives round(314.159) = 314, then 3.14. A null argument throws on unboxing.
     */
    public static Double FormatearDecimales(Double numero, Integer numeroDecimales) {
        return Math.round(numero * Math.pow(10, numeroDecimales)) / Math.pow(10, numeroDecimales);
    }

    /**
     * Formats with grouping and at most two decimals using the default locale's symbols, then
     * turns commas into dots. Example: 1234567 becomes "1,234,567" and then "1.234.567".
     */
    public String ponerPuntos(double d) {
        DecimalFormat formatea = new DecimalFormat("###,###.##");
        return formatea.format(d).replace(",", ".");
    }

    /**
     * Repeats the find-and-connect steps from onCreate; called after the user has turned Bluetooth
     * on.
     */
    public void EncontrarImpresora(){
        try{
            findBT();
            openBT();

        } catch (IOException e) {
            conet ++;
            Toast t = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Returns a fixed text and reads no state.
     */
    public String DiseñoImpresion(){
        return "prueba";
    }

}
