/*
 * Lists the sales stored in the local SQLite table VENTAS and uploads the unsent ones to a remote
 * database. A date field formats typed digits as DD-MM-YYYY, and a spinner picks one of four query
 * methods; each method rebuilds ListaSQlite and the ListView adapter. Editing the date resets the
 * spinner and hides the send button, and only the unsent filter can show that button again. Enviar
 * then reads each unsent sale of that date, with its detail lines and, when MODALIDADPAGO is "0",
 * its local income and payment rows. It builds one T-SQL batch per sale, runs it through a
 * connection from Main.ConexionBD(), and marks the local row ENVIADO = 1. The public fields are
 * scratch slots that hold the current sale's values while its batch is built.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class HistorialVentas_Ventas extends AppCompatActivity {

    private Spinner filtro;
    private EditText fecha;
    Button enviar;
    /**
     * Used only in Enviar, for ConexionBD() and for its CONEX flag, which must equal 1 before a
     * sale is sent.
     */
    MainActivity Main = new MainActivity();
    public int CONEX;
    ListView ListViewNoEnviadas;
    /**
     * Rows currently shown in the list. Each query method replaces it, and Enviar treats an empty
     * list as nothing to send.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    /**
     * Text of the selected spinner item, matched against the item labels in the switch in
     * onCreate.
     */
    public String Opcion;

    /**
     * These three totals are read with getDouble, so they go into the batch in Java's double
     * format, e.g. 1500 becomes 1500.0. TOTALDESCUENTO keeps the text as stored.
     */
    public double TOTALEXENTA;
    public double TOTALGRAVADA;
    public double TOTALIVA;
    public String TOTALDESCUENTO;

    public String CODCOMPROBANTE;
    public String CODCLIENTE;
    public String CODSUCURSAL;
    public String CODUSUARIO;
    public String CODEMPRESA;
    public String CODVENDEDOR;
    public String NUMVENTA;
    public String FECHAVENTA;
    public String FECHAENVIO;
    public String COTIZACION1;
    public String COTIZACION2;
    public String CODINGRESOFINAL;
    public String NUMCAJA;
    public String CODINGRESOIN;
    public String codforcobro;
    public String codformacobro;
    public String importecobro;

    public String CODEGRESO;
    public String CODMONEDA;
    public String CODVENTA;
    public String CODVENTAFINAL;
    public String CODPRODUCTO;
    public String CODPEDIDO;
    public String CODNOTIFICACION;
    public String LINEANUMERO;
    public String LINEAPEDIDO;
    public String CANTIDAD;
    public String PRECIOVENTABRUTO;
    public String PRECIOVENTANETO;
    public String PRECIOVENTALISTA;
    public String DESCUENTO;
    public String IVA;
    public String COSTOULTIMO;
    public String COSTOPROMEDIO;
    public String PORCENCOMI;
    public String MODALIDADPAGO;
    public String FECGRA;
    public String ESTADO;
    public String TIPOVENTA;
    public String CODPRIORIDAD;
    public String CODCONDICION;
    public String DIRENVIO;
    public String TIPOPRECIO;
    public String CODCONVENTAS;
    public String NUMVENTATIMBRADO;
    public String CODCHOFER;
    public String CODLISTA;
    public String CODRUTA;
    public String GPS_LATITUD;
    public String GPS_LONGITUD;
    public String user;
    public String NUMVENTAFINAL;
    public String PROMEDIOCOMISION;
    public String CANTIDADDETALLE;
    public String NROTIMBRADO;
    public String CUOTAS;

    /**
     * Enviar joins sqlVenta, sqlVentaDetalle, sqlIngresos, sqlCajaformacobro and sqlCajaTarjeta in
     * that order into one batch, and the order of its ? placeholders follows that join.
     */
    public String sqlVenta;
    public String sqlVentaDetalle;
    public String sqlIngresos;
    public String sqlTarjeta;
    public String sqlCheque;
    public String sqlCajaformacobro;
    public String sqlCajaTarjeta;

    public String FECHANOTIFICACION;
    public String PORCENTAJEDESCUENTO;
    public String ENTREGADO;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas_ventas);

        // Formats the typed digits as DD-MM-YYYY while the user writes
        TextWatcher tw = new TextWatcher() {
            // Last text this watcher wrote. The fecha.setText call below fires onTextChanged
            // again, and the equality check against current stops that second pass from
            // reformatting.
            private String current = "";
            // Template for the missing positions: typed "1203" becomes "1203YYYY", which is shown
            // as "12-03-YYYY".
            private String ddmmyyyy = "DDMMYYYY";
            // Reused only to find how many days the chosen month has in the chosen year.
            private Calendar cal = Calendar.getInstance();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit moves the spinner back to the placeholder "   OPCIONES", which
                // matches no switch case and runs no query, so the user must pick a filter again
                // for the new date.
                filtro.setSelection(0);
                enviar.setVisibility(View.INVISIBLE);
                if (!s.toString().equals(current)) {
                    // Strips every non-digit, dots included, e.g. "12-03-2" becomes "12032".
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");
                    int cl = clean.length();
                    // Cursor position is the digit count plus one for each separator already
                    // passed. With 5 digits the loop runs for i = 2 and i = 4, giving 7, which is
                    // the end of "12-03-2".
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a separator
                    if (clean.equals(cleanC)) sel--;
                    // With fewer than 8 digits the remaining positions come from the template, so
                    // the text always has 8 characters before the dashes are inserted.
                    if (clean.length() < 8) {
                        clean = clean + ddmmyyyy.substring(clean.length());
                    } else {
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day = Integer.parseInt(clean.substring(0, 2));
                        int mon = Integer.parseInt(clean.substring(2, 4));
                        int year = Integer.parseInt(clean.substring(4, 8));

                        // A month outside 1 to 12 is clamped, so "15" becomes 12 and "00" becomes
                        // 1.
                        if (mon < 1) {
                            mon = 1;
                        } else if (mon > 12) {
                            mon = 12;
                        }
                        // Setting the day to 1 before the month stops Calendar's lenient rollover:
                        // if cal held day 31 and the month were set to February, the result would
                        // move into March.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon - 1);
                        // The year is clamped to the range 1900 to 2100.
                        if (year < 1900) {
                            year = 1900;
                        } else if (year > 2100) {
                            year = 2100;
                        }
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                        // The year has four digits, so %02d prints it whole. For typed "31022023"
                        // the day is clamped to 28 and the text becomes "28022023".
                        clean = String.format("%02d%02d%02d", day, mon, year);
                    }
                    // Inserts the dashes, e.g. "28022023" becomes "28-02-2023" and "1203YYYY"
                    // becomes "12-03-YYYY".
                    clean = String.format("%s-%s-%s", clean.substring(0, 2), clean.substring(2, 4), clean.substring(4, 8));
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    fecha.setText(current);
                    // The cursor is capped at the text length, which is 10 for every formatted
                    // value.
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // The watcher uses fecha, filtro and enviar only when the text changes, and all three are
        // assigned before the user can type.
        fecha = (EditText) findViewById(R.id.fecha);

        fecha.addTextChangedListener(tw);

        enviar = (Button) findViewById(R.id.enviar);
        ListViewNoEnviadas = (ListView) findViewById(R.id.lista);
        filtro = (Spinner) findViewById(R.id.filtro);

        // Index 0 is a placeholder label. Selecting it, including the selection Android reports
        // when the spinner first appears, runs no query.
        String[] items = new String[]{
                "   OPCIONES",
                "TODAS",
                "ENVIADAS",
                "NO ENVIADAS",
                "INICIO - FIN"};

        // This local adapter shadows the field of the same name and serves only the spinner.
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item_ajerure, items);
        filtro.setAdapter(adapter);

        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // The switch compares the exact label text, so a label changed in items must also
                // be changed in its case.
                Opcion = filtro.getSelectedItem().toString();
                switch (Opcion) {
                    case "TODAS":
                        Todas();
                        break;
                    case "ENVIADAS":
                        Enviadas();
                        break;
                    case "NO ENVIADAS":
                        NoEnviadas();
                        break;
                    case "INICIO - FIN":
                        InicioFin();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }


    /**
     * Lists every sale whose stored FECHAVENTA text equals the field's text character for
     * character. Each row reads "NUMVENTA | ENVIADO | TOTAL | FECHAVENTA".
     */
    private void Todas() {
        enviar.setVisibility(View.INVISIBLE);
        AjerureSQLite BDSQLiteHelper = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase dbase = BDSQLiteHelper.getWritableDatabase();
        ListaSQlite = new ArrayList<String>();

        String FECHA = fecha.getText().toString();
        // TOTAL is computed by SQLite, e.g. exenta 1000 + gravada 5000 + IVA 500 - discount 200
        // gives 6300.
        String SQLite = "SELECT NUMVENTA, ENVIADO, (TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECHAVENTA FROM VENTAS WHERE FECHAVENTA = ?";
        Cursor c = dbase.rawQuery(SQLite, new String[]{FECHA});

        // With no matching rows the list stays empty, and the new adapter clears the ListView.
        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(0) + "  |  " + c.getString(1) + "  |  " + c.getString(2) + "  |  " + c.getString(3));
            } while (c.moveToNext());
        }
        c.close();
        dbase.close();
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Same as Todas but only for rows with ENVIADO = 1, and the fourth column shown is FECGRA
     * instead of FECHAVENTA.
     */
    private void Enviadas() {
        enviar.setVisibility(View.INVISIBLE);
        AjerureSQLite BDSQLiteHelper = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase dbase = BDSQLiteHelper.getWritableDatabase();
        ListaSQlite = new ArrayList<String>();

        String FECHA = fecha.getText().toString();
        String SQLite = "SELECT NUMVENTA, ENVIADO,(TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM VENTAS WHERE ENVIADO = 1 AND FECHAVENTA = ?";
        Cursor c = dbase.rawQuery(SQLite, new String[]{FECHA});

        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(0) + "  |  " + c.getString(1) + "  |  " + c.getString(2) + "  |  " + c.getString(3));
            } while (c.moveToNext());
        }
        c.close();
        dbase.close();
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Lists the rows with ENVIADO = 0 for the typed date. It is the only filter that can show the
     * send button, and it does so only when at least one row is found.
     */
    private void NoEnviadas() {
        AjerureSQLite BDSQLiteHelper = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase dbase = BDSQLiteHelper.getWritableDatabase();
        ListaSQlite = new ArrayList<String>();

        String FECHA = fecha.getText().toString();
        String SQLite = "SELECT NUMVENTA, ENVIADO,(TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM VENTAS WHERE ENVIADO = 0 AND FECHAVENTA = ?";
        Cursor c = dbase.rawQuery(SQLite, new String[]{FECHA});

        if (c.moveToFirst()) {
            // Visibility and enabled state are both set because Enviar disables the button and the
            // other paths may have hidden it.
            enviar.setVisibility(View.VISIBLE);
            enviar.setEnabled(true);
            do {
                ListaSQlite.add(c.getString(0) + "  |  " + c.getString(1) + "  |  " + c.getString(2) + "  |  " + c.getString(3));
            } while (c.moveToNext());
        }
        c.close();
        dbase.close();
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Ignores the date field and lists every row in VENTAS, sent or not.
     */
    private void InicioFin() {
        enviar.setVisibility(View.INVISIBLE);
        AjerureSQLite BDSQLiteHelper = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase dbase = BDSQLiteHelper.getWritableDatabase();
        ListaSQlite = new ArrayList<String>();

        String SQLite = "SELECT NUMVENTA, ENVIADO,(TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM VENTAS";
        Cursor c = dbase.rawQuery(SQLite, null);

        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(0) + "  |  " + c.getString(1) + "  |  " + c.getString(2) + "  |  " + c.getString(3));
            } while (c.moveToNext());
        }
        c.close();
        dbase.close();
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    // Sends the unsent sales of the selected date to the server as one SQL batch
    public void Enviar(View v) {
        // Disabled at once so repeated taps don't start a second upload. The duplicate, SQL
        // failure and no-connection paths turn it back on.
        enviar.setEnabled(false);
        // The check uses whatever list the last filter produced, while the query below always
        // takes the unsent rows of the current date text.
        if (!ListaSQlite.isEmpty()) {
            AjerureSQLite BDSQLiteHelper = new AjerureSQLite(this.getApplicationContext());
            SQLiteDatabase dbase = BDSQLiteHelper.getWritableDatabase();

            String FECHA = fecha.getText().toString();

            // The column order here fixes the getString indexes used below, so a new column must
            // be added at the end or every later index must shift.
            Cursor rs = dbase.rawQuery("SELECT CODVENTA, CODMONEDA, CODVENDEDOR, CODCOMPROBANTE, CODCLIENTE," +
                    "CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMVENTA, FECHAVENTA," +
                    "PORCENTAJEDESCUENTO, TOTALEXENTA, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO," +
                    "COTIZACION1, COTIZACION2, MODALIDADPAGO, FECGRA, ESTADO, TIPOVENTA,CODPRIORIDAD, DIRENVIO, TIPOPRECIO," +
                    " CODCONVENTAS, NUMVENTATIMBRADO, CODCHOFER,CODLISTA, CODCONDICION, CODRUTA, PROMEDIOCOMISION, CODPEDIDO,GPS_LATITUD, GPS_LONGITUD, CANTIDADDETALLE, NROTIMBRADO FROM VENTAS WHERE ENVIADO = 0 AND FECHAVENTA = ?", new String[]{FECHA});


            // Each sale is handled on its own. A duplicate, a failure or a missing connection
            // affects only that sale, and the loop moves to the next one.
            while (rs.moveToNext()) {
                // Called here only to refresh Main.CONEX. The statements below call ConexionBD()
                // again to get their connection.
                Main.ConexionBD();
                if (Main.CONEX == 1) {
                    CODVENTA = rs.getString(0);
                    CODMONEDA = rs.getString(1);
                    CODVENDEDOR = rs.getString(2);
                    CODCOMPROBANTE = rs.getString(3);
                    CODCLIENTE = rs.getString(4);
                    CODSUCURSAL = rs.getString(5);
                    CODUSUARIO = rs.getString(6);
                    CODEMPRESA = rs.getString(7);
                    NUMVENTA = rs.getString(8);
                    FECHAVENTA = rs.getString(9);
                    PORCENTAJEDESCUENTO = rs.getString(10);
                    TOTALEXENTA = rs.getDouble(11);
                    TOTALGRAVADA = rs.getDouble(12);
                    TOTALIVA = rs.getDouble(13);
                    TOTALDESCUENTO = rs.getString(14);
                    COTIZACION1 = rs.getString(15);
                    COTIZACION2 = rs.getString(16);
                    MODALIDADPAGO = rs.getString(17);
                    FECGRA = rs.getString(18);
                    ESTADO = rs.getString(19);
                    TIPOVENTA = rs.getString(20);
                    CODPRIORIDAD = rs.getString(21);
                    DIRENVIO = rs.getString(22);
                    TIPOPRECIO = rs.getString(23);
                    CODCONVENTAS = rs.getString(24);
                    NUMVENTATIMBRADO = rs.getString(25);
                    CODCHOFER = rs.getString(26);
                    CODLISTA = rs.getString(27);
                    CODCONDICION = rs.getString(28);
                    CODRUTA = rs.getString(29);
                    PROMEDIOCOMISION = rs.getString(30);
                    CODPEDIDO = rs.getString(31);
                    GPS_LATITUD = rs.getString(32);
                    GPS_LONGITUD = rs.getString(33);
                    // Send time comes from the device clock in the dd-MM-yyyy HH:mm:ss form and is
                    // sent as a bound parameter.
                    FECHAENVIO =  new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                    CANTIDADDETALLE = rs.getString(34);
                    NROTIMBRADO = rs.getString(35);

                    try {
                        // A sale counts as already uploaded when the remote VENTAS has the same
                        // NUMVENTA together with the same NROTIMBRADO.
                        PreparedStatement st1 = Main.ConexionBD().prepareStatement("select NUMVENTA from VENTAS where NUMVENTA = ? AND NROTIMBRADO = ?");
                        st1.setString(1, NUMVENTA);
                        st1.setString(2, NROTIMBRADO);
                        ResultSet rs1 = st1.executeQuery();

                        // On a duplicate the local row is only marked sent, so it drops out of the
                        // unsent list, and nothing is inserted remotely.
                        if (rs1.next()) {
                            Toast.makeText(this.getApplicationContext(), "La Factura" + NUMVENTA + " ya esta Enviada", Toast.LENGTH_LONG).show();
                            ContentValues enviada = new ContentValues();
                            enviada.put("ENVIADO", "1");
                            dbase.update("VENTAS", enviada, "CODVENTA=" + CODVENTA, null);
                            enviar.setEnabled(true);
                            continue;
                        } else {
                            // Main.CONEX is read again after the ConexionBD() call in the
                            // duplicate check.
                            if (Main.CONEX == 1) {
                                NUMVENTAFINAL = NUMVENTA;
                                // The text values go as parameters, in the order of their ? in the batch
                                ArrayList<String> valores = new ArrayList<String>(Arrays.asList(NUMVENTAFINAL, FECHAVENTA, FECHAENVIO,
                                        FECGRA, DIRENVIO, NUMVENTATIMBRADO, GPS_LATITUD, GPS_LONGITUD, NROTIMBRADO));
                                // The header takes its code from the remote table: @CODIGO is the
                                // highest CODVENTA plus one, e.g. 41 gives 42, or 1 on an empty
                                // table. The local CODVENTA is not sent. Numeric values are
                                // written straight into the text, so a null field appears as the
                                // word null, which T-SQL reads as NULL.
                                sqlVenta = "\n DECLARE @CODIGO AS NUMERIC(18) " + "\nBEGIN " + "\n       SET @CODIGO = (SELECT ISNULL(MAX(CODVENTA), 0) + 1 FROM VENTAS) " + "\nEND " +
                                        "\nINSERT INTO VENTAS (CODVENTA,CODMONEDA, " + "\nCODVENDEDOR,CODCOMPROBANTE,CODCLIENTE,CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMVENTA,FECHAVENTA," +
                                        "\nFECHAENVIO,PORCENTAJEDESCUENTO,TOTALEXENTA,TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2," +
                                        "\nMODALIDADPAGO,FECGRA,ESTADO,TIPOVENTA,CODPRIORIDAD,DIRENVIO,TIPOPRECIO,CODCONVENTAS,NUMVENTATIMBRADO," +
                                        "\nCODCHOFER,CODLISTA,CODCONDICION,CODRUTA,PROMEDIOCOMISION,CODPEDIDO,GPS_LATITUD," +
                                        "\nGPS_LONGITUD,NROTIMBRADO,CANTIDADDETALLE)\n values (@CODIGO," + CODMONEDA + "," + CODVENDEDOR + "," + CODCOMPROBANTE + "," + CODCLIENTE + "," +
                                        "\n" + CODSUCURSAL + "," + CODUSUARIO + "," + CODEMPRESA + ",?, ?" +
                                        "\n,?," + PORCENTAJEDESCUENTO + "," + TOTALEXENTA + "," + TOTALGRAVADA + "," + TOTALIVA + "," + TOTALDESCUENTO + "," + COTIZACION1 + "," + COTIZACION2 + "," + MODALIDADPAGO + "," +
                                        "\n?," + ESTADO + "," + TIPOVENTA + "," + CODPRIORIDAD + ",?,\n" + TIPOPRECIO + ","
                                        + CODCONVENTAS + ",?," + CODCHOFER + "," + CODLISTA + ",\n" + CODCONDICION + "," + CODRUTA + "," + PROMEDIOCOMISION + "," + CODPEDIDO + ",?,\n?,?," + CANTIDADDETALLE + ")\n";
                                // Reset for each sale so detail lines from the previous sale are
                                // not sent again.
                                sqlVentaDetalle = "";


                                // DESC is in brackets because it is an SQL keyword. The local
                                // CODVENTA in column 1 is read but not used, because each line
                                // refers to @CODIGO.
                                Cursor rs2 = dbase.rawQuery("select CODPRODUCTO, CODVENTA, LINEANUMERO,CODMONEDA,CANTIDADVENTA,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA," +
                                        "COSTOULTIMO,IVA,[DESC],PORCENCOMI, COSTOPROMEDIO from VENTASDETALLE where CODVENTA = " + CODVENTA, null);

                                while (rs2.moveToNext()) {
                                    CODPRODUCTO = rs2.getString(0);
                                    LINEANUMERO = rs2.getString(2);
                                    // From here on CODMONEDA holds the currency of the last detail
                                    // line, and the income insert below uses that value.
                                    CODMONEDA = rs2.getString(3);
                                    CANTIDAD = rs2.getString(4);
                                    PRECIOVENTABRUTO = rs2.getString(5);
                                    PRECIOVENTANETO = rs2.getString(6);
                                    PRECIOVENTALISTA = rs2.getString(7);
                                    COSTOULTIMO = rs2.getString(8);
                                    IVA = rs2.getString(9);
                                    DESCUENTO = rs2.getString(10);
                                    PORCENCOMI = rs2.getString(11);
                                    COSTOPROMEDIO = rs2.getString(12);
                                    // Every uploaded detail line gets LINEAPEDIDO 0.
                                    LINEAPEDIDO = "0";


                                    // Each line uses @CODIGO, which only works because it runs in
                                    // the same batch as the header insert that declares it.
                                    sqlVentaDetalle = sqlVentaDetalle +
                                            "\n INSERT INTO VENTASDETALLE (CODPRODUCTO,CODVENTA,LINEANUMERO, \nCODMONEDA,CANTIDADVENTA,PRECIOVENTABRUTO," +
                                            "PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,[DESC],PORCENCOMI, COSTOPROMEDIO, LINEAPEDIDO) " +
                                            "\nVALUES(" + CODPRODUCTO + ",@CODIGO," + LINEANUMERO + "," + CODMONEDA + "," + CANTIDAD + "," + PRECIOVENTABRUTO + "\n" +
                                            "," + PRECIOVENTANETO + "," + PRECIOVENTALISTA + "," + COSTOULTIMO + "," + IVA + "," + DESCUENTO + "," + PORCENCOMI + ",\n" +
                                            COSTOPROMEDIO + "," + LINEAPEDIDO + ") \n";

                                    // Stock for the sale's branch goes down by the line quantity,
                                    // e.g. CANTIDAD 3 produces "CANTIDAD = CANTIDAD - 3" for that
                                    // product.
                                    sqlVentaDetalle = sqlVentaDetalle + "\n UPDATE PRODUCTOSUCURSAL SET CANTIDAD = CANTIDAD - " + CANTIDAD + " WHERE CODPRODUCTO = " + CODPRODUCTO + " AND CODSUCURSAL = " + CODSUCURSAL;
                                }
                                rs2.close();

                                // Cleared so that a sale whose MODALIDADPAGO is not "0" adds no
                                // income or payment statements.
                                sqlIngresos = "";
                                sqlCajaformacobro = "";
                                sqlCajaTarjeta = "";

                                if (MODALIDADPAGO.equals("0")) {

                                    // Branch 5 uses register 2, and every other branch uses
                                    // register 1.
                                    if (CODSUCURSAL.equals("5")){
                                        NUMCAJA = "2";
                                    }
                                    else{
                                        NUMCAJA = "1"; 
                                    }
                                    
                                    // Reset per sale. If no local CAJAFACTURASCOBRADAS row exists
                                    // it stays null, the two queries below then contain "= null",
                                    // SQLite matches no rows, and no payment or card rows are
                                    // sent.
                                    CODINGRESOIN = null;
                                    Cursor rs8 = dbase.rawQuery("SELECT CODINGRESO FROM CAJAFACTURASCOBRADAS WHERE CODVENTA = " + CODVENTA, null);
                                    if (rs8.moveToFirst()) {
                                        CODINGRESOIN = rs8.getString(0);
                                    }
                                    rs8.close();

                                    // @CODIGO2 is the remote highest CODINGRESO plus one. The
                                    // income row links to the new sale through
                                    // CAJAFACTURASCOBRADAS (@CODIGO2, @CODIGO), which needs both
                                    // variables in the same batch. Its only placeholder is
                                    // FECINGRESO.
                                    sqlIngresos = "DECLARE @CODIGO2 AS NUMERIC(18) \n" +
                                            "BEGIN \n       SET @CODIGO2 = (SELECT ISNULL(MAX(CODINGRESO), 0) + 1 FROM CAJAINGRESOS) \nEND \n" +
                                            "INSERT INTO CAJAINGRESOS(CODINGRESO, TIPOINGRESO, \nCODUSUARIO, CODEMPRESA, NUMCAJA, CODMONEDA, COTIZACION1, \nCOTIZACION2, VUELTO, " +
                                            "FECINGRESO, FECGRA, OBSERVACION, \nCODCOBRADOR) VALUES(@CODIGO2,  \n0, 1, " + CODEMPRESA
                                            + ", " + NUMCAJA + ", " + CODMONEDA + ", " + COTIZACION1 + ", " + COTIZACION2 + ", 0 , ?, GETDATE(), 'VENTA INGRESADA DESDE MOVIL AJERURE', 1) " +
                                            " \nINSERT INTO CAJAFACTURASCOBRADAS(CODINGRESO, CODVENTA) \nVALUES(@CODIGO2, @CODIGO) \n";
                                    // Appended after the nine header values because sqlIngresos
                                    // follows sqlVenta in the batch and the detail statements
                                    // contain no placeholders.
                                    valores.add(FECHAVENTA);

                                    sqlCajaformacobro = "";
                                    // Copies each local payment row of the income under @CODIGO2.
                                    // Currency and the two rates are written as fixed values
                                    // rather than taken from the sale.
                                    Cursor rs3 = dbase.rawQuery("SELECT CODFORMACOBRO, CODFORCOBRO, IMPORTE FROM CAJAFORMACOBRO WHERE CODINGRESO = " + CODINGRESOIN, null);
                                    while (rs3.moveToNext()) {

                                        codformacobro = rs3.getString(0);
                                        codforcobro = rs3.getString(1);
                                        importecobro = rs3.getString(2);


                                        sqlCajaformacobro = sqlCajaformacobro +
                                                " INSERT INTO CAJAFORMACOBRO(CODFORMACOBRO, CODINGRESO, CODFORCOBRO, CODMONEDA, COTIZACION1, COTIZACION2, IMPORTE) VALUES(" + codformacobro + ",@CODIGO2," + codforcobro + ",1,1,4500," + importecobro + ") \n";

                                    }
                                    rs3.close();

                                    sqlCajaTarjeta = "";
                                    codforcobro = " ";
                                    codformacobro = "";
                                    importecobro = "";
                                    // Each card row adds one placeholder, for NUMTARJETA, and its
                                    // value is appended in the same loop, so card numbers bind in
                                    // row order after FECHAVENTA.
                                    Cursor rs6 = dbase.rawQuery("SELECT CODFORMACOBRO, CODTARJETA, NUMTARJETA, IMPORTE FROM CAJATARJETAS WHERE CODINGRESO = " + CODINGRESOIN, null);
                                    while (rs6.moveToNext()) {

                                        codformacobro = rs6.getString(0);
                                        codforcobro = rs6.getString(1);
                                        String numtarjeta = rs6.getString(2);
                                        importecobro = rs6.getString(3);


                                        sqlCajaTarjeta = sqlCajaTarjeta +
                                                " INSERT INTO CAJATARJETAS(CODFORMACOBRO, CODINGRESO, CODTARJETA, NUMTARJETA, IMPORTE, ESTADO, CODMONEDA, COTIZACION1, COTIZACION2) " +
                                                " VALUES(" + codformacobro + ",@CODIGO2," + codforcobro + ",?," + importecobro + ", 0, 1, 1, 4500)";
                                        valores.add(numtarjeta);

                                    }
                                    rs6.close();
                                }
                                // The join order must match the order of valores: nine header
                                // values, then FECHAVENTA, then one card number per card row. A
                                // cash sale with two card rows therefore binds 12 parameters.
                                String sqlFinal = sqlVenta + "\n" + sqlVentaDetalle + "\n" + sqlIngresos + "\n" + sqlCajaformacobro + "\n" + sqlCajaTarjeta;

                                PreparedStatement ps = Main.ConexionBD().prepareStatement(sqlFinal);
                                // JDBC parameters are numbered from 1, so list index k binds to
                                // position k + 1.
                                for (int k = 0; k < valores.size(); k++) {
                                    ps.setString(k + 1, valores.get(k));
                                }

                                // The whole batch runs as one statement. If it throws, the local
                                // row keeps ENVIADO = 0 and the catch block handles it.
                                ps.execute();

                                // Marks the sale as sent locally. NUMVENTAFINAL equals NUMVENTA,
                                // so the number is written back unchanged.
                                ContentValues registro = new ContentValues();
                                registro.put("NUMVENTA", NUMVENTAFINAL);
                                registro.put("ENVIADO", "1");
                                dbase.update("VENTAS", registro, "CODVENTA=" + CODVENTA, null);
                            }

                            // After each uploaded sale the list is emptied and the button hidden,
                            // so the screen stays blank until a filter is chosen again.
                            Toast.makeText(getApplicationContext(), "VENTA ENVIADA !", Toast.LENGTH_SHORT).show();
                            ContentValues registro = new ContentValues();
                            registro.put("ENVIADO", "1");
                            dbase.update("VENTAS", registro, "CODVENTA=" + CODVENTA, null);
                            enviar.setVisibility(View.INVISIBLE);
                            ListaSQlite.clear();
                            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
                            ListViewNoEnviadas.setAdapter(adapter);
                        }
                    } catch (SQLException e) {
                        // Any SQLException from the duplicate check, the batch build or the
                        // execute ends up here; the button is re-enabled and the loop goes on to
                        // the next sale.
                        Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                        enviar.setEnabled(true);
                    }
                } else {
                    // Reached when Main.CONEX is not 1 after the refresh at the start of the
                    // iteration; the sale stays unsent.
                    Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, NO SE ENCUENTRA CONEXIÓN!", Toast.LENGTH_SHORT).show();
                    enviar.setEnabled(true);
                }
            }
            rs.close();

        }else{
            // Shown when the last filter left an empty list, even if unsent sales exist for the
            // typed date.
            Toast.makeText(this, "No hay ventas pendientes", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists every row of NOTIFICACIONVENTA as "CODNOTIFICACION | CODCLIENTE | CODVENDEDOR |
     * FECHANOTIFICACION", with no date filter.
     */
    private void NoGuardadas() {
        AjerureSQLite BDSQLiteHelper = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase dbase = BDSQLiteHelper.getWritableDatabase();
        ListaSQlite = new ArrayList<String>();
        String SQLite = "SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM NOTIFICACIONVENTA";
        Cursor c = dbase.rawQuery(SQLite, null);
        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(0) + "  |  " + c.getString(1) + "  |  " + c.getString(2) + "  |  " + c.getString(3));
            } while (c.moveToNext());
        }
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }


}
