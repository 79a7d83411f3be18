/*
 * Lists the sales kept in the local SQLite tables for one date, typed into a masked DD-MM-YYYY
 * field and filtered by send status through a spinner. Each query turns its rows into "NUMVENTA  |
 * ENVIADO  |  total  |  FECGRA" strings in ListaSQlite and keeps the matching CODVENTA values, in
 * the same order, in listaImpresion. A long press stores the row index in codelim. The "Verificar"
 * choice then calls Modificar, which parses the row text back into NUMVENTA and FECGRA, reloads
 * the sale and opens VentaDetalle to edit it. Borrar uses the same parsing to delete a sale and
 * return its stock. The print button sends the kept codes to Impresion.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistorialVentas_Detalle extends AppCompatActivity {

    private EditText fecha;
    /**
     * Scratch values that Borrar and Modificar fill from the chosen row and from their queries.
     * codventa also feeds imprimirFactura.
     */
    String numventa,codventa,codsucursal,cantidad,codproducto ;
    /**
     * Index in the chosen row where the NUMVENTA text ends, set by Borrar and Modificar.
     */
    public int pos;
    /**
     * Index into ListaSQlite of the long-pressed row, read by Borrar and Modificar.
     */
    public int codelim;
    ListView ListViewNoEnviadas;
    private  Spinner filtro;
    /**
     * Adapter of the sales list, rebuilt after every query and after a delete.
     */
    ArrayAdapter adapter;
    /**
     * ListaSQlite holds the displayed row strings. listaImpresion holds the CODVENTA of each row
     * at the same index, except after InicioFin, which leaves it unchanged.
     */
    ArrayList<String> ListaSQlite, listaImpresion;
    private Button btnImprimir;

    /**
     * Net total of the sale loaded by Modificar: gravada plus exenta plus iva minus descuento.
     */
    public Double TOTAL;
    /**
     * Sale fields that Modificar loads and forwards to VentaDetalle. Opcion is the last filter
     * text chosen.
     */
    String MODALIDADPAGO,FECHAVENTA,CODCLIENTE,CODVENDEDOR,CODLISTA,GPS_LATITUD,GPS_LONGITUD,nomcliE,nomvenE,cantdet,NUMEROVENTA,enviado, Opcion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas_detalle);

        //MASCARA DE FECHA DD-MM-YYYY
        TextWatcher tw = new TextWatcher() {
            // Last text this watcher wrote into the field. Comparing against it stops the setText
            // below from reformatting its own output again.
            private String current = "";
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cuando escriba la fecha se pondra en la opcion OPCIONES
                filtro.setSelection(0);
                if (!s.toString().equals(current)) {
                    // Keeps only the digits, so the dashes of the mask are dropped before the text
                    // is rebuilt.
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");

                    int cl = clean.length();
                    // Cursor position in the formatted text. Each complete day or month pair adds
                    // one for the dash after it. Typing "1503" gives cl 4, and the loop runs for i
                    // 2 and 4, so sel becomes 6, just after "15-03-".
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix cuando se borra un caracter que es un "-"
                    if (clean.equals(cleanC)) sel--;

                    // While fewer than eight digits are typed, the rest is filled from the
                    // "DDMMYYYY" template. "1503" becomes "1503YYYY", shown as "15-03-YYYY".
                    if (clean.length() < 8){
                        clean = clean + ddmmyyyy.substring(clean.length());
                    }else{
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day  = Integer.parseInt(clean.substring(0,2));
                        int mon  = Integer.parseInt(clean.substring(2,4));
                        int year = Integer.parseInt(clean.substring(4,8));

                        // The month is clamped to 1 through 12, and the year below to 1900 through
                        // 2100.
                        mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
                        // Day 1 is set first, so changing the month cannot roll the calendar into
                        // the next month before the maximum day is read.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon-1);
                        year = (year<1900)?1900:(year>2100)?2100:year;
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
                        // A day past the month's end is cut to the last valid day. "31022023" has
                        // day 31, but February 2023 has 28 days, so the text becomes "28022023".
                        clean = String.format("%02d%02d%02d",day, mon, year);
                    }

                    // Inserts the dashes, giving DD-MM-YYYY. The queries compare FECHAVENTA
                    // against this exact text.
                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    // Both ends are clamped, because sel can pass the length of the formatted text
                    // or, after the step back, drop below zero.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    fecha.setText(current);
                    fecha.setSelection(sel >= current.length() ? current.length() : sel);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        fecha=(EditText)findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);

        ListViewNoEnviadas=(ListView)findViewById(R.id.lista) ;
        btnImprimir=(Button)findViewById(R.id.btnImprimir);
        ListaSQlite=new ArrayList<String>();
        listaImpresion=new ArrayList<String>();
        btnImprimir.setEnabled(false);
        //SPINNER FILTRO
        //==============================================================================================
        filtro = (Spinner) findViewById(R.id.filtro);
        final String[] ITEMS = {"OPCIONES", "TODAS", "ENVIADAS", "NO ENVIADAS","INICIO - FIN"};
        // Local adapter for the spinner only. The adapter field stays with the sales list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_ajerure, ITEMS); //creas un adaptador de array de String
        filtro.setAdapter(adapter); //lo seteo al spiner
        // Index 0, "OPCIONES", matches no case in the filter switch below, so choosing it loads
        // nothing.
        filtro.setSelection(0); //seteo en 0 porque nunca sera seleccionado
        //==============================================================================================

        ListViewNoEnviadas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // First dialog. Its positive button opens a second dialog, and its "Verificar"
                // button opens the sale for editing.
                AlertDialog.Builder myBuild = new AlertDialog.Builder(HistorialVentas_Detalle.this);
                myBuild.setIcon(android.R.drawable.ic_dialog_alert);
                myBuild.setMessage("Seleccione: ");
                myBuild.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the row index before the second dialog. Both of that dialog's
                        // buttons only close it.
                        codelim = position;
                        AlertDialog.Builder myBuild2 = new AlertDialog.Builder(HistorialVentas_Detalle.this);
                        myBuild2.setIcon(android.R.drawable.ic_dialog_alert);
                        myBuild2.setMessage("");
                        myBuild2.setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        myBuild2.setNegativeButton("no", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        myBuild2.show();
                    }
                });

                myBuild.setNegativeButton("Verificar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // codelim has to be set before Modificar, which reads the row at that
                        // index in ListaSQlite.
                        codelim = position;
                        Modificar();
                    }
                });
                myBuild.show();
                return true;
            }
        });

        //FILTRO
        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Dispatches on the item's text, so these strings must match the ITEMS array
                // exactly.
                Opcion = filtro.getSelectedItem().toString();
                switch (Opcion) {
                    case "ENVIADAS":
                        Enviadas();
                        break;
                    case "NO ENVIADAS":
                        NoEnviadas();
                        break;
                    case "INICIO - FIN":
                        InicioFin();
                        break;
                    case "TODAS":
                        Todas();
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
    /**
     * Loads every sale whose FECHAVENTA equals the date field, whatever its send state, and turns
     * printing on.
     */
    private void Todas() {
        // New lists replace the old ones, so the rows and codes of an earlier query never mix with
        // these.
        ListaSQlite=new ArrayList<String>();
        listaImpresion=new ArrayList<String>();
        btnImprimir.setEnabled(true);
        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();
        String fecha1 = fecha.getText().toString();
        // The total is worked out in SQL with the same formula Modificar uses in Java. The date is
        // passed as a bound argument.
        Cursor cursor =  db.rawQuery("SELECT NUMVENTA, ENVIADO, (TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA, CODVENTA FROM VENTAS WHERE FECHAVENTA = ?", new String[]{fecha1});
        if (cursor.moveToFirst()) {
            do {
                // The row text and its CODVENTA are added together, so both lists keep the same
                // index for the same sale.
                ListaSQlite.add(
                        cursor.getString(0) + "  |  " +
                                cursor.getString(1) + "  |  " +
                                ponerPuntos(cursor.getDouble(2)) + "  |  " +
                                cursor.getString(3));
                listaImpresion.add(cursor.getString(4));
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Same as Todas, limited to sales with ENVIADO = 1.
     */
    private void Enviadas() {
        ListaSQlite=new ArrayList<String>();
        listaImpresion=new ArrayList<String>();
        btnImprimir.setEnabled(true);
        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();
        String fecha1 = fecha.getText().toString();
        Cursor cursor =  db.rawQuery("SELECT NUMVENTA, ENVIADO,(TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA, CODVENTA FROM VENTAS WHERE ENVIADO = 1 AND FECHAVENTA = ?", new String[]{fecha1});
        if (cursor.moveToFirst()) {
            do {
                ListaSQlite.add(
                        cursor.getString(0) + "  |  " +
                                cursor.getString(1) + "  |  " +
                                ponerPuntos(cursor.getDouble(2)) + "  |  " +
                                cursor.getString(3));
                listaImpresion.add(cursor.getString(4));
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Same as Todas, limited to sales with ENVIADO = 0.
     */
    private void NoEnviadas() {
        ListaSQlite=new ArrayList<String>();
        listaImpresion=new ArrayList<String>();
        btnImprimir.setEnabled(true);
        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();
        String fecha1 = fecha.getText().toString();
        Cursor cursor =  db.rawQuery("SELECT NUMVENTA, ENVIADO,(TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA, CODVENTA FROM VENTAS WHERE ENVIADO = 0 AND FECHAVENTA = ?", new String[]{fecha1});
        if (cursor.moveToFirst()) {
            do {
                ListaSQlite.add(
                        cursor.getString(0) + "  |  " +
                                cursor.getString(1) + "  |  " +
                                ponerPuntos(cursor.getDouble(2)) + "  |  " +
                                cursor.getString(3));
                listaImpresion.add(cursor.getString(4));
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Lists every sale with no date or status condition. The second column shows CANTIDADDETALLE
     * instead of ENVIADO, and listaImpresion is not rebuilt, so printing is turned off.
     */
    private void InicioFin() {
        ListaSQlite=new ArrayList<String>();
        btnImprimir.setEnabled(false);
        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor =  db.rawQuery("SELECT NUMVENTA, CANTIDADDETALLE, (TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM VENTAS", null);
        if (cursor.moveToFirst()) {
            do {
                ListaSQlite.add(
                        cursor.getString(0) + "  |  " +
                                cursor.getString(1) + "  |  " +
                                ponerPuntos(cursor.getDouble(2)) + "  |  " +
                                cursor.getString(3));
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Deletes the sale in the selected row and returns the sold quantity of each of its lines to
     * PRODUCTOSUCURSAL stock.
     */
    public void Borrar() {
        // The row must come from a query done earlier in this screen, since its text is parsed
        // back into keys.
        String dato = ListaSQlite.get(codelim);
        int i;
        //RECORREMOS TODO EL STRING HASTA ENCONTRAR EL SIMBOLO |,
        //QUE HARA REFERENCIA AL FINAL DEL NUMERO DE RECIBO
        for (i = 0; i < dato.length(); i++) {
            if (dato.charAt(i) == '|') {
                // Rows start "NUMVENTA  |", so the two spaces before the first '|' are cut. In
                // "105  |  1  |  12.500  |  X", the '|' is at index 5, which gives "105".
                numventa = dato.substring(0, i - 2);
                pos = i-2;
                break;
            }
        }
        // NUMVENTA and the FECGRA at the row's end pick the one sale, as in Modificar.
        String fecgra = dato.substring(dato.lastIndexOf('|') + 1).trim();
        AjerureSQLite con = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = con.getWritableDatabase();
        // One result row per detail line of the sale, each with its product, quantity and the
        // sale's branch.
        Cursor cursor = db.rawQuery("SELECT V.CODVENTA, " +
                "V.CODSUCURSAL, " +
                "CANTIDADVENTA, " +
                "VD.CODPRODUCTO " +
                "FROM VENTAS V  " +
                "JOIN VENTASDETALLE VD " +
                "ON V.CODVENTA = VD.CODVENTA " +
                "WHERE V.NUMVENTA = ? AND V.FECGRA = ?", new String[]{numventa, fecgra});
        if (cursor.moveToFirst()) {
            do {
                codventa = cursor.getString(0);
                codsucursal = cursor.getString(1);
                cantidad = cursor.getString(2);
                codproducto = cursor.getString(3);
                // Gives each line's sold quantity back to that product's stock in the sale's
                // branch.
                db.execSQL("UPDATE PRODUCTOSUCURSAL " +
                        "SET CANTIDAD = CANTIDAD + ? " +
                        "WHERE CODPRODUCTO = ? AND CODSUCURSAL = ?",
                        new Object[]{cantidad, codproducto, codsucursal});
            } while (cursor.moveToNext());
            // Deletes the detail lines before the sale header. Both use the CODVENTA read from the
            // last cursor row.
            db.execSQL("DELETE FROM VENTASDETALLE WHERE CODVENTA = ?", new Object[]{codventa});
            db.execSQL("DELETE FROM VENTAS WHERE CODVENTA = ?", new Object[]{codventa});
        }
        cursor.close();
        db.close();
        // The row is removed from the list even when no sale matched.
        ListaSQlite.remove(codelim);
        // A new adapter is built from the shortened list so that the view shows the removal.
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
        Toast.makeText(this, "Borrado", Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the sale in row codelim and opens VentaDetalle in edit mode with the sale's header
     * data.
     */
    public void Modificar() {
        AjerureSQLite con = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = con.getWritableDatabase();
        String dato = ListaSQlite.get(codelim);
        int i;
        String fecgra = "";
        //RECORREMOS TODO EL STRING HASTA ENCONTRAR EL SIMBOLO |, QUE HARA REFERENCIA AL FINAL DEL NUMERO DE RECIBO
        for (i = 0; i < dato.length(); i++) {
            if (dato.charAt(i) == '|') {
                numventa = dato.substring(0, i - 2);
                pos = i-2;
                break;
            }
        }
        // Scans from the end for the last '|', which is followed by two spaces before FECGRA. If
        // no '|' is found after index 0, fecgra stays empty and the lookup below finds nothing.
        for (i = dato.length()-1; i > 0; i--) {
            if (dato.charAt(i) == '|') {
                fecgra = dato.substring(i + 2, dato.length()).trim();
                break;
            } else  {
                fecgra = "";
            }
        }

        // NUMVENTA together with FECGRA selects the sale, and its CODVENTA then keys the detailed
        // query.
        Cursor cursor = db.rawQuery("SELECT CODVENTA, ENVIADO FROM VENTAS WHERE NUMVENTA = ? AND FECGRA = ?", new String[]{numventa, fecgra});
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            Toast.makeText(this, "No se encontro la venta", Toast.LENGTH_SHORT).show();
            return;
        }
        codventa = cursor.getString(0);
        enviado = cursor.getString(1);
        cursor.close();

        String SQL = "SELECT V.MODALIDADPAGO, V.FECHAVENTA, V.CODCLIENTE, V.CODVENDEDOR, V.CODLISTA, V.GPS_LATITUD, V.GPS_LONGITUD, RTRIM(CL.NOMBRE), RTRIM(CL.APELLIDO), RTRIM(VEN.DESVENDEDOR) , V.TOTALGRAVADA, V.TOTALEXENTA, V.TOTALIVA, V.TOTALDESCUENTO, V.CANTIDADDETALLE, V.NUMVENTA, V.ENVIADO " +
                "FROM VENTAS AS V " +
                "INNER JOIN CLIENTES AS CL " +
                "ON V.CODCLIENTE = CL.CODCLIENTE " +
                "INNER JOIN VENDEDOR AS VEN " +
                "ON V.CODVENDEDOR = VEN.CODVENDEDOR " +
                "WHERE V.CODVENTA = ?";
        // The inner joins return a row only if the sale's client and seller both exist.
        Cursor cursor2 = db.rawQuery(SQL, new String[]{codventa});
        if (cursor2.moveToFirst()) {
            MODALIDADPAGO = cursor2.getString(0);
            FECHAVENTA = cursor2.getString(1);
            CODCLIENTE = cursor2.getString(2);
            CODVENDEDOR = cursor2.getString(3);
            CODLISTA = cursor2.getString(4);
            GPS_LATITUD = cursor2.getString(5);
            GPS_LONGITUD = cursor2.getString(6);
            // The client's name and surname, each right-trimmed in SQL, joined by one space.
            nomcliE = cursor2.getString(7)+" "+ cursor2.getString(8);
            nomvenE = cursor2.getString(9);
            cantdet = cursor2.getString(14);
            NUMEROVENTA = cursor2.getString(15);
            enviado = cursor2.getString(16);
        } else {
            // Its client or seller is no longer in the local catalogues.
            cursor2.close();
            db.close();
            Toast.makeText(this, "No se encontro la venta", Toast.LENGTH_SHORT).show();
            return;
        }
        double gravada ,exenta, iva, descuento;
        // The amounts are read after the if, while the cursor still sits on its first row. It is
        // closed only after that.
        gravada= cursor2.getDouble(10);
        exenta = cursor2.getDouble(11);
        iva = cursor2.getDouble(12);
        descuento = cursor2.getDouble(13);
        cursor2.close();
        db.close();
        // Same net-total formula as the list queries. For example, gravada 10000, exenta 2000, iva
        // 1000 and descuento 500 give 12500.
        TOTAL = gravada + exenta + iva - descuento;

        Intent venta = new Intent(this, VentaDetalle.class);

        venta.putExtra("fecven", FECHAVENTA);
        venta.putExtra("codcliE", CODCLIENTE);
        venta.putExtra("codvenE", CODVENDEDOR);
        venta.putExtra("LISTA", CODLISTA);
        venta.putExtra("LAT", GPS_LATITUD);
        venta.putExtra("LON", GPS_LONGITUD);
        venta.putExtra("nomven", nomvenE);
        venta.putExtra("nomcli", nomcliE);
        venta.putExtra("TOTAL", TOTAL);
        venta.putExtra("enviado", enviado);
        venta.putExtra("cantdet", cantdet);
        venta.putExtra("NROVENTA", NUMEROVENTA);
        // MODALIDADPAGO 0 means CONTADO with codpag "0". Any other number means CREDITO with
        // codpag "1". A value that is not numeric makes parseInt throw.
        if(Integer.parseInt(MODALIDADPAGO) == 0) {
            venta.putExtra("modpag", "CONTADO");
            venta.putExtra("codpag", "0");
        }
        else {
            venta.putExtra("modpag", "CREDITO");
            venta.putExtra("codpag", "1");
        }
        // "modificar" "1" and codventa tell VentaDetalle that this is an existing sale. The result
        // comes back with request code 1.
        venta.putExtra("modificar", "1");
        venta.putExtra("codventa", codventa);
        startActivityForResult(venta,1);
    }

    /**
     * Does nothing unless the last date-based filter loaded at least one sale.
     */
    public void imprimirFactura(View v) {
        if(listaImpresion.size()>0){
            Intent imp = new Intent(this, Impresion.class);
            // codventa is the sale last handled by Borrar or Modificar. It is only assigned in
            // those two methods.
            imp.putExtra("codcobranza", codventa);
            imp.putExtra("modificar", "2");
            // The ArrayList of CODVENTA values goes through the Serializable overload of putExtra.
            imp.putExtra("listaimpresion", listaImpresion);
            startActivity(imp);
        }
    }

    public String ponerPuntos(double n){
        String decimal = "###,###.##";
        DecimalFormat df = new DecimalFormat(decimal);
        return df.format(n).replace(",", ".");
    }
}
