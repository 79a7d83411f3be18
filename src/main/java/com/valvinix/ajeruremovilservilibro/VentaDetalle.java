/*
 * Runs the line-entry screen for one sale. It takes the sale header from the intent extras, looks
 * products up by barcode, prices each line with a discount, and keeps the lines in two parallel
 * string lists. It then saves the sale to local SQLite and builds a server batch for
 * EnviarVentaService. Product, payment-type and payment-detail data come back from picker
 * activities through onActivityResult, under requests 1, 2 and 3. Lines are stored as ' |
 * '-separated text, and RecalcularTotales, Borrar and the save methods each read them by field
 * position, so the field order written by AddCarrito must stay in step with all of those readers.
 * With modificar set to 1 it loads the lines of an existing sale, and saving replaces that sale's
 * local lines instead of inserting a new header.
 */
package com.valvinix.ajeruremovilservilibro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the permission callback so that onRequestPermissionsResult receives the answer to the
 * location request that toggleGPSUpdates and locationStart send with request code 1000.
 */
public class VentaDetalle extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * MainActivity instance created directly with new. Only Grabar_ANT uses it: for ConexionBD,
     * for its CONEX flag after that call, and for enviarVenta.
     */
    MainActivity Main = new MainActivity();
    /**
     * cantidaddet shows the number of lines. Its text is parsed back into conteo in AddCarrito and
     * copied into CANTIDADDETALLE when saving, so it must always hold a plain integer. cred is
     * made visible only when the payment mode is "1".
     */
    TextView cantidaddet, cred;
    /**
     * Row index of the long-pressed cart entry. The dialog buttons set it before calling Borrar or
     * Modificar, and both methods use it as the index into ListaDetalle and ListaDetalleMostrar at
     * the same time.
     */
    public int codelim;
    /**
     * One-shot listener that toggleGPSUpdates registers for a new sale. It stores the first fix it
     * receives and then calls toggleGPSUpdates again, which takes the removeUpdates branch because
     * the latitude is no longer the placeholder.
     */
    private final LocationListener locationListenerGPS = new LocationListener() {
        public void onLocationChanged(Location location) {
            double longitud = location.getLongitude();
            double latitud = location.getLatitude();
            // toggleGPSUpdates registers from the UI thread without a Looper, so fixes are
            // delivered on the main looper. runOnUiThread therefore runs this block at once, and
            // the latitude check below already sees the new value.
            runOnUiThread(new Runnable() {
                public void run() {
                    GPS_LONGITUD = String.valueOf(longitud);
                    GPS_LATITUD = String.valueOf(latitud);
                }
            });
            // Once the latitude is real text instead of "...", toggleGPSUpdates unregisters this
            // listener, so updates stop after the first usable fix.
            if (!GPS_LATITUD.equals("...")) {
                toggleGPSUpdates();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };
    ListView carrito;
    LocationManager locationManager;
    /**
     * pos is the scan position shared by every field parser in the save methods. Each record is
     * parsed from its first '|' onward, with pos moved past each separator in turn. mod is 1 while
     * a line lifted out by Modificar waits to be re-added, and conteo is the current line count,
     * which AddCarrito also borrows briefly as a row label.
     */
    public int pos, mod, conteo;
    /**
     * Static reference to the most recently created instance; onCreate assigns it.
     */
    public static Activity vd;
    Button add, btnformacobro;
    /**
     * Values copied from the extras in onCreate (names, sale number, stamp number, route, driver,
     * discount and user), plus values shared between the lookup and save methods. enviado holds
     * the sent flag of an edited sale and is "0" for a new one. CODCHOFERES and CODRUTAS are
     * filled by traerChoferRuta.
     */
    public String nomvenE, nomcliE, user, coduser, NROVENTA, NUMVENTATIMBRADO, NROTIMBRADO, CODRUTA,
            CODCHOFER, CODCHOFERES, CODRUTAS, COSTOPROMEDIO, enviado, consultaCajaingresos,
            DESC, CODIGOTIPOFORMACOBRO;
    /**
     * totaldescuento is the sale-wide discount amount in currency units. The quantity key handler
     * adds to it, Borrar subtracts from it, and RecalcularTotales rebuilds it from the stored
     * lines. descalcular is the discount of the line currently being entered.
     */
    public double totaldescuento, descalcular;
    /**
     * Credit left for the client. ValidarVenta computes it as limcredito minus pendiente just
     * before comparing it with totalventa.
     */
    public double disponible;
    /**
     * Filled by traerConfiguracion from configuration row 1. numeracionTimbrado becomes
     * NROTIMBRADO in the save methods.
     */
    public String numeracionTimbrado, ultimoNroFactura;
    public String CODCOMPROBANTE;
    public String CODPRODUCTO;
    public String CODMONEDA;
    public String CODCLIENTE;
    public String CODVENDEDOR;
    public String CODSUCURSAL;
    public String CODUSUARIO;
    public String CODEMPRESA;
    public String CODVENTA, codventa;
    public String NUMVENTA;
    public String FECHAVENTA;
    public String FECHAENVIO;
    public String FECGRA;
    /**
     * Tax breakdown of the sale. RecalcularTotales fills these fields for display. The save
     * methods set them back to zero and accumulate them again, line by line, before writing them
     * locally and into the server batch.
     */
    public double TOTALEXENTA;
    public double TOTALGRAVADA;
    public double TOTALIVA;
    public double TOTALGRAL;
    public String TOTALDESCUENTO;
    public String COTIZACION1;
    public String COTIZACION2;
    public String MODALIDADPAGO;
    public String PORCENTAJEDESCUENTO;
    public String CUOTAS;
    public String LINEANUMERO;
    public String CANTIDADVENTA;
    public String PREBRUTO;
    public String PRENETO;
    public String PRECIOVENTANETO, PRECIOVENTABRUTO;
    public String IVA, NUMIVA, COHEFICIENTE;
    public String CODINGRESO, CANTIDADDES;
    public String COSTOULTIMO;
    public String PORCENCOMI;
    public String ESTADO, ENTREGADO, ENVIADO;
    public String DESPRODUCTO, NOMPRODETALLE;
    public String DESCUENTO;
    public String TIPOVENTA;
    /**
     * Sum of line amounts kept next to totalventa. AddCarrito adds each new line's amount to it,
     * and Borrar subtracts the amount of a removed row.
     */
    public double TOTALDETALLE;
    /**
     * codprod takes a barcode and canprod a whole-number quantity, which is read with
     * Integer.parseInt. tipocobro takes a payment-type number, and des takes a discount percentage
     * that AddCarrito limits to at most 100.
     */
    private EditText codprod, canprod, tipocobro, des;
    /**
     * codigostock is the branch code read from CONFIGURACION. codsucursalstock is the branch id
     * that onCreate derives from it; it is used for local stock updates and as CODSUCURSAL on
     * save.
     */
    public String codigostock, codsucursalstock;
    public TextView nomprod, precprod, improd,
            modpag, fecven, nomven, nomcli, totalgral, impdesc;
    /**
     * Records used for saving. AddCarrito builds them as number | product id | barcode | name |
     * quantity | gross price | tax rate | last cost | gross price | amount | average cost |
     * discount |, and every field keeps the spaces of the separator around it. Index i here always
     * describes the same line as index i of ListaDetalleMostrar, because every add and remove
     * touches both lists together.
     */
    ArrayList<String> ListaDetalle;
    /**
     * Rows shown in the cart: number | barcode | name | quantity | discount | price | amount with
     * dot grouping. Borrar reads the last four fields from the right, so their order and the ' | '
     * padding must be kept.
     */
    ArrayList<String> ListaDetalleMostrar;
    /**
     * Payment details returned by FormaCobro under request 3. Each entry is a '|'-terminated
     * record. For payment forms, the save code takes field 0 as the payment code and field 2 as
     * the amount. Card records hold code, number and amount, and cheque records hold bank, number,
     * due date, drawer and amount.
     */
    ArrayList<String> listaFormaCobro;
    ArrayList<String> listaTarjeta;
    ArrayList<String> listaCheque;
    /**
     * A new adapter is built and set on the cart after every change to ListaDetalleMostrar.
     */
    ArrayAdapter adapter;
    /**
     * Credit limit and pending balance that ValidarVenta compares against totalventa when the
     * payment mode is "1".
     */
    public double limcredito;
    public double pendiente;
    /**
     * "1" when an existing sale is being edited and "0" for a new sale. It is parsed with
     * Integer.parseInt in many handlers, so the extra must be present and numeric.
     */
    public String modificar;
    /**
     * total is the gross amount of the line being entered. totalventa is the sale total that is
     * checked against the credit limit and shown in totalgral.
     */
    public double total, totalventa;
    public double totalneto;
    /**
     * Stock of the most recently looked-up product, shown next to its name. A lookup that finds no
     * stock row leaves the previous value in place.
     */
    public double stockproducto = 0;
    public String CODPEDIDO;
    public String sqlCajaFormaCobro;
    public String sqlTarjeta;
    public String sqlCheque;
    /**
     * Pieces of the server batch. The save methods fill them and join them in a fixed order:
     * header, lines, cash entry, payment forms, cards and cheques. Later pieces refer to T-SQL
     * variables that earlier pieces declare.
     */
    public String sqlVenta;
    public String sqlVentaDetalle;
    public String CODCONDICION;
    public String PRECIOVENTALISTA, CODPRIORIDAD, DIRENVIO, TIPOPRECIO, CODCONVENTAS;
    public String PROMEDIOCOMISION;
    /**
     * Coordinates kept as text. "..." from the extras marks an unknown value and starts the update
     * listener. Grabar refuses to save while either value is an empty string.
     */
    public String GPS_LATITUD, GPS_LONGITUD;
    public String LINEAPEDIDO;
    public String DESCRIPCIONPRODUCTO;
    public String DESPORCEN;
    public String CODINGRESOIN, CODLISTA, CODEGRESO;
    /**
     * Counts the detail inserts that Grabar_ANT appends to the server batch. It is compared with
     * the line count to decide whether the send is reported as successful.
     */
    public int contadordetalle;
    public String CANTIDADDETALLE;
    TextView destipocobro;
    /**
     * num is the next invoice-start text written to CONFIGURACION.INICIOFACTURA after a save.
     * NUMCAJA is the cash register number placed on cash entries.
     */
    public String num, NUMCAJA;
    ImageButton guardar, btnprint;

    /**
     * Rounds by scaling with a power of ten, applying Math.round and scaling back. For example,
     * (1234.5678, 2) gives 1234.57 and (1234.5, 0) gives 1235.0. Math.round rounds halves upward,
     * so (-2.5, 0) gives -2.0. The result stays a double, so Double.toString of a whole amount
     * shows ".0", as in "1100.0".
     */
    public static Double FormatearDecimales(final Double numero, final Integer numeroDecimales) {
        return Math.round(numero * Math.pow(10, numeroDecimales)) / Math.pow(10, numeroDecimales);

    }

    /**
     * Binds the views, copies the sale header from the extras, and then either rebuilds an
     * existing sale's lines (modificar 1) or starts location updates for a new sale. After that it
     * wires the Enter-key handlers and the long-press menu. The extras must carry codpag,
     * modificar and the other keys read here, because several of them are dereferenced without
     * null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venta_detalle);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        add = (Button) findViewById(R.id.btadd);
        btnformacobro = (Button) findViewById(R.id.btnformacobro);


        guardar = (ImageButton) findViewById(R.id.imageButton5);
        btnprint = (ImageButton) findViewById(R.id.imageButton3);
        carrito = (ListView) findViewById(R.id.carrito);
        cantidaddet = (TextView) findViewById(R.id.cantidaddet);
        cred = (TextView) findViewById(R.id.cred);

        codprod = (EditText) findViewById(R.id.codprod);
        canprod = (EditText) findViewById(R.id.canprod);
        tipocobro = (EditText) findViewById(R.id.tipocobro);
        des = (EditText) findViewById(R.id.descuento);
        nomprod = (TextView) findViewById(R.id.nomprod);
        precprod = (TextView) findViewById(R.id.precprod);
        improd = (TextView) findViewById(R.id.improd);
        modpag = (TextView) findViewById(R.id.modpag);
        fecven = (TextView) findViewById(R.id.fecven);
        nomven = (TextView) findViewById(R.id.nomven);
        nomcli = (TextView) findViewById(R.id.nomcli);
        totalgral = (TextView) findViewById(R.id.totalgral);
        impdesc = (TextView) findViewById(R.id.impdesc);
        ListaDetalle = new ArrayList<String>();
        ListaDetalleMostrar = new ArrayList<String>();
        listaFormaCobro = new ArrayList<String>();

        listaTarjeta = new ArrayList<String>();
        listaCheque = new ArrayList<String>();


        Bundle bantable = this.getIntent().getExtras();

        // codpag decides the payment mode used throughout. In the save methods, "0" triggers the
        // cash-entry records and "1" triggers the credit-limit check.
        MODALIDADPAGO = bantable.getString("codpag");
        FECHAVENTA = bantable.getString("fecven");
        CODCLIENTE = bantable.getString("codcliE");
        CODVENDEDOR = bantable.getString("codvenE");
        // Price list id. ConsultaProducto puts it unquoted into its query, and the save methods
        // write it as CODLISTA.
        CODLISTA = bantable.getString("LISTA");
        GPS_LATITUD = bantable.getString("LAT");
        GPS_LONGITUD = bantable.getString("LON");

        nomvenE = bantable.getString("nomven");
        nomcliE = bantable.getString("nomcli");
        NROVENTA = bantable.getString("NROVENTA");
        NUMVENTATIMBRADO = bantable.getString("NUMVENTATIMBRADO");
        NROTIMBRADO = bantable.getString("Nrotimbrado");
        CODRUTA = bantable.getString("CODRUTA");
        CODCHOFER = bantable.getString("CODCHOFER");
        DESC = bantable.getString("descuento");
        user = bantable.getString("user");
        coduser = bantable.getString("coduser");

        // Mode "1" shows the cred label. Further down, the same mode disables the payment-form
        // button, because no payment lines are needed in that mode.
        if (MODALIDADPAGO.equals("1")) {
            cred.setVisibility(View.VISIBLE);
        }
        vd = this;
        // Reads the configured branch code and maps it to the branch id used for stock. A code
        // that is not listed below leaves codsucursalstock null.
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String selectQuery = "SELECT CODIGOSUCURSAL FROM CONFIGURACION";
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            codigostock = c.getString(0);
            // "003" maps to "3" and "195" to "186". Both "002" and "005" map to "5", which later
            // also selects register 2 when saving.
            if (codigostock.equals("003")) {
                codsucursalstock = "3";
            } else if (codigostock.equals("004")) {
                codsucursalstock = "4";
            } else if (codigostock.equals("005")) {
                codsucursalstock = "5";
            } else if (codigostock.equals("195")) {
                codsucursalstock = "186";
            } else if (codigostock.equals("002")) {
                codsucursalstock = "5";
            }
        }


        modpag.setText(bantable.getString("modpag"));

        modificar = bantable.getString("modificar");

        codprod.clearFocus();
        codprod.requestFocus();

        if (MODALIDADPAGO.equals("1")) {
            btnformacobro.setEnabled(false);
        }

        // New sales start as not sent. This value also allows the long-press menu further down to
        // be registered.
        enviado = "0";

        // Editing path: the total and the line count come from the extras, and the lines are
        // rebuilt from the local VENTASDETALLE rows of codventa.
        if (Integer.parseInt(modificar) == 1) {
            // The total from the extras is rounded to three places both for the sale total and for
            // TOTALDETALLE.
            TOTALGRAL = FormatearDecimales(bantable.getDouble("TOTAL"), 3);
            TOTALDETALLE = FormatearDecimales(bantable.getDouble("TOTAL"), 3);
            codventa = bantable.getString("codventa");

            enviado = bantable.getString("enviado");
            cantidaddet.setText(bantable.getString("cantdet").toString());
            CANTIDADDETALLE = bantable.getString("cantdet").toString();
            // conteo starts at the loaded count, so numbers given to any lines added later
            // continue after the existing ones.
            conteo = Integer.parseInt(bantable.getString("cantdet"));
            totalventa = FormatearDecimales(bantable.getDouble("TOTAL"), 3);
            totalgral.setText(Double.toString(totalventa));


            // Both sent and unsent values lock entry and swap the save button for the print
            // button, so an edited sale opens read-only for new products. The long-press menu
            // below is still registered when enviado is "0".
            if (Integer.parseInt(enviado) == 1 || Integer.parseInt(enviado) == 0) {
                add.setEnabled(false);
                guardar.setEnabled(false);
                guardar.setVisibility(View.INVISIBLE);
                btnprint.setVisibility(View.VISIBLE);
                canprod.setEnabled(false);
                codprod.setEnabled(false);
            }
            SQLiteDatabase db1 = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
            // Joins each stored line with its product and tax rows. DESC is quoted because it is
            // an SQL keyword. codventa is concatenated without quotes, so it must be numeric text.
            String selectQuery1 = "SELECT VD.CODPRODUCTO, LINEANUMERO, RTRIM(P.DESPRODUCTO) AS DESPRODUCTO, VD.CANTIDADVENTA," +
                    "VD.PRECIOVENTABRUTO, VD.PRECIOVENTANETO, VD.PRECIOVENTALISTA, VD.IVA, VD.COSTOULTIMO, IVA.COHEFICIENTE, RTRIM(P.CODIGOBARRA), P.COSTOPP, VD.\"DESC\" " +
                    " FROM VENTASDETALLE VD " +
                    "INNER JOIN PRODUCTOS P ON VD.CODPRODUCTO = P.CODPRODUCTO " +
                    "INNER JOIN IVA IVA ON P.CODIVA = IVA.CODIVA" +
                    "\nWHERE CODVENTA =  " + codventa;
            Cursor c1 = db1.rawQuery(selectQuery1, null);
            while (c1.moveToNext()) {
                CODPRODUCTO = c1.getString(0);
                LINEANUMERO = c1.getString(1);
                DESPRODUCTO = c1.getString(2);
                CANTIDADVENTA = c1.getString(3);
                PREBRUTO = Double.toString(c1.getDouble(4));

                PRENETO = c1.getString(5);
                PRECIOVENTALISTA = c1.getString(6);
                NUMIVA = c1.getString(7);
                DESC = c1.getString(12);
                COSTOULTIMO = c1.getString(8);
                COHEFICIENTE = c1.getString(9);
                COSTOPROMEDIO = c1.getString(11);
                // The shown amount is quantity times gross price times (100 minus discount)
                // divided by 100, rounded and dot-grouped. For example, 3 × 1500 with a 10
                // discount gives 4050, shown as 4.050.
                ListaDetalleMostrar.add(LINEANUMERO + " | " + c1.getString(10) + " | " + DESPRODUCTO + " | " + CANTIDADVENTA + " | " + c1.getString(12) + " | " + FormatearDecimales(Double.parseDouble(PREBRUTO), 0) + " | " + ponerPuntos(FormatearDecimales(Double.parseDouble(CANTIDADVENTA) * Double.parseDouble(PREBRUTO) * (100 - c1.getDouble(12)) / 100, 0)));
                // Saving record for a loaded line. Its amount field is quantity times gross price
                // with no discount applied.
                ListaDetalle.add(LINEANUMERO + " | " + CODPRODUCTO + " | " + c1.getString(10) + " | " + DESPRODUCTO + " | " + CANTIDADVENTA + " | " + PREBRUTO + " | " + NUMIVA + "| " + DESC + "  | " + COSTOULTIMO + " | " + Double.parseDouble(PREBRUTO) + " | " + String.valueOf(Double.parseDouble(CANTIDADVENTA) * Double.parseDouble(PREBRUTO)) + " | " + COSTOPROMEDIO);

            }

            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
            carrito.setAdapter(adapter);
        } else {
            // For a new sale, "..." in either coordinate means the previous screen had no fix, so
            // the one-shot listener is started here.
            if (GPS_LATITUD.equals("...") || GPS_LONGITUD.equals("...")) {
                toggleGPSUpdates();
            }
        }
        fecven.setText(FECHAVENTA);
        nomven.setText(nomvenE);
        nomcli.setText(nomcliE);

        // Enter in the quantity field prices the line being entered. It needs a quantity and a
        // price that has been looked up, meaning precprod is no longer "...".
        canprod.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (!canprod.getText().toString().equals("") && !precprod.getText().toString().equals("...")) {
                        // With quantity 3 and gross price 1500, total is 4500. Integer.parseInt
                        // means decimal quantities are not accepted here.
                        total = Integer.parseInt(canprod.getText().toString()) * Double.parseDouble(PREBRUTO);

                        // An empty discount is turned into "0" so that the Double.parseDouble
                        // calls below get a number.
                        if (des.getText().toString().equals("")) {
                            des.setText("0");
                        }
                        // With total 4500 and discount 10, descalcular is 450 and totalneto is
                        // 4500 − 450 = 4050, rounded to whole units.
                        descalcular = (Integer.parseInt(canprod.getText().toString()) * Double.parseDouble(PREBRUTO)) * Double.parseDouble(des.getText().toString()) / 100;
                        totalneto = (total) - ((total) * (Double.parseDouble(des.getText().toString()))) / (100);
                        totalneto = FormatearDecimales(totalneto, 0);

                        // Adds this line's discount to the sale-wide figure for display. Once the
                        // line is stored, RecalcularTotales replaces the figure with one rebuilt
                        // from all stored lines.
                        totaldescuento = totaldescuento + descalcular;
                        totaldescuento = FormatearDecimales(totaldescuento, 0);

                        // The amount is shown with dot grouping. AddCarrito later strips the dots
                        // to read it back as a number.
                        improd.setText(ponerPuntos(totalneto));
                        if (!des.getText().toString().equals("0")) {
                            impdesc.setText(ponerPuntos(totaldescuento));
                        }

                    }
                    // Focus goes back to the barcode field. The priced line is stored only when
                    // AddCarrito runs.
                    codprod.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Enter in the barcode field runs the lookup. An empty field opens the product picker
        // instead.
        codprod.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ConsultaProducto();
                    return true;
                }
                return false;
            }
        });
        // Long-press actions are offered only while the sale is unsent, and every new sale counts
        // as unsent.
        if (Integer.parseInt(enviado) == 0) {
            carrito.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               final int position, long arg3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VentaDetalle.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage("Seleccione: ");

                    builder.setPositiveButton("Eliminar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    codelim = position;
                                    // Because && binds tighter than ||, this reads as: editing
                                    // with no line loaded in the entry fields, or a new sale.
                                    // While a line lifted out by Modificar is pending, deletion is
                                    // refused.
                                    if (Integer.parseInt(modificar) == 1 && nomprod.getText().toString().equals("...")
                                            || Integer.parseInt(modificar) == 0) {
                                        Borrar();
                                    } else {
                                        Toast.makeText(VentaDetalle.this, "Modificacion en proceso...", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    // Editing offers Modificar instead of Cancelar. It only proceeds when the
                    // entry fields are empty (precprod is "..."), so the reloaded line does not
                    // overwrite one being typed.
                    if (Integer.parseInt(modificar) == 1) {
                        builder.setNegativeButton("Modificar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (precprod.getText().equals("...")) {
                                            codelim = position;
                                            Modificar();
                                        } else {
                                            Toast.makeText(VentaDetalle.this, "Agregar al carrito primero", Toast.LENGTH_SHORT).show();
                                            dialog.cancel();

                                        }
                                    }
                                });
                    } else {
                        builder.setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (precprod.getText().equals("...")) {
                                            codelim = position;

                                            dialog.cancel();

                                        }
                                    }
                                });
                    }
                    builder.show();
                    return true;
                }
            });
        }

        // Focus goes to the quantity field only when a barcode is already present.
        if (codprod.getText().toString().equals("")) {
            codprod.requestFocus();
        } else {
            canprod.requestFocus();
        }
    }

    /**
     * Handles picker results. Request 1 returns a barcode in "datos" and runs the product lookup.
     * Request 2 returns a payment-type number and runs its lookup. Request 3 replaces the payment,
     * card and cheque lists with those returned by FormaCobro.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                final String dato = data.getStringExtra("datos");
                codprod.setText(dato);
                ConsultaProducto();
            }
        }

        if (requestCode == 2) {

            if (resultCode == Activity.RESULT_OK) {

                final String dato = data.getStringExtra("datos");
                tipocobro.setText(dato);
                ConsultaTipoCobro();
            }
        }
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                listaFormaCobro = data.getStringArrayListExtra("detalle");
                listaTarjeta = data.getStringArrayListExtra("tarjeta");
                listaCheque = data.getStringArrayListExtra("cheque");
            }
        }

    }

    /**
     * Rebuilds every sale total from ListaDetalle, so the totals shown come from the stored lines
     * and not from the incremental updates elsewhere. Prices include tax. At rate 10, a line of
     * 11000 adds 11000 / 1.1 = 10000 to TOTALGRAVADA and 11000 / 11 = 1000 to TOTALIVA. At rate 5,
     * a line of 10500 adds 10000 and 500. At rate 0 the whole amount goes to TOTALEXENTA.
     */
    private void RecalcularTotales() {
        double TOTALDESTOT = 0;
        double TOTALGRLTOT = 0;
        double TOTALIVATOT = 0;
        double TOTALGRAVTOT = 0;
        double TOTALEXETOT = 0;
        for (String linea : ListaDetalle) {

            // These positions are read as discount, quantity, gross price and tax rate of a record
            // in AddCarrito's layout.
            double desc = Double.parseDouble(Funcion.getFila(linea, 12));
            double cantidad = Double.parseDouble(Funcion.getFila(linea, 5));
            double precio = Double.parseDouble(Funcion.getFila(linea, 6));
            double total = cantidad * precio;
            // The discount amount is a percentage of the gross line total. For example, 10 on 4500
            // gives 450.
            double descuento = (desc / 100) * total;
            // The field still carries the spaces of its separators, so they are removed before
            // comparing with the rate codes.
            if (Funcion.getFila(linea, 7).replace(" ", "").equals("0")) {
                TOTALEXETOT += total;
            } else if (Funcion.getFila(linea, 7).replace(" ", "").equals("5")) {
                TOTALGRAVTOT += total / 1.05;
                TOTALIVATOT += total / 21;
            } else {
                TOTALGRAVTOT += total / 1.1;
                TOTALIVATOT += total / 11;
            }
            TOTALDESTOT += descuento;
            TOTALGRLTOT += total - descuento;
        }
        totaldescuento = TOTALDESTOT;
        totalventa = TOTALGRLTOT;
        TOTALIVA = TOTALIVATOT;
        TOTALDESCUENTO = "" + TOTALDESTOT;

        TOTALEXENTA = TOTALEXETOT;
        TOTALGRAVADA = TOTALGRAVTOT;

        impdesc.setText(String.valueOf(FormatearDecimales(Double.valueOf(totaldescuento), 0)));

        // Because IVA plus gravada adds back up to the gross amount, this works out to gross minus
        // discount. One 11000 line at rate 10 with a 10 discount gives 1000 + 10000 + 0 − 1100 =
        // 9900.
        TOTALGRAL = TOTALIVA + TOTALGRAVADA + TOTALEXENTA - TOTALDESTOT;

        totalgral.setText(String.valueOf(FormatearDecimales(Double.valueOf(TOTALGRAL), 0)));
    }


    /**
     * Acts as a switch on GPS_LATITUD. With a real latitude it unregisters locationListenerGPS.
     * With the "..." placeholder it registers that listener on the network and GPS providers with
     * a 5000 ms interval. Without either location permission it requests fine location with code
     * 1000 and returns, and onRequestPermissionsResult then continues through locationStart.
     */
    public void toggleGPSUpdates() {
        if (!GPS_LATITUD.equals("...")) {
            locationManager.removeUpdates(locationListenerGPS);
        } else {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
                return;
            }
            // Each provider is registered only if the device lists it, because requesting updates
            // from a provider that does not exist throws IllegalArgumentException.
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locationListenerGPS);
            }
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListenerGPS);
            }
        }
    }

    /**
     * Reads the stamp number and invoice start of configuration row 1. AddCarrito calls this after
     * every added line, so numeracionTimbrado is filled by the time the save methods copy it into
     * NROTIMBRADO.
     */
    public void traerConfiguracion() {


        SQLiteDatabase db1 = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

        String selectQuery2 = "SELECT  MAX(TIMBRADO),MAX(INICIOFACTURA) FROM CONFIGURACION where CODCONFIGURACION =1";

        Cursor d = db1.rawQuery(selectQuery2, null);

        if (d.moveToFirst()) {

            numeracionTimbrado = d.getString(0);
            ultimoNroFactura = d.getString(1);


        }
        d.close();
        db1.close();
    }

    /**
     * Reads the client's driver and route into CODCHOFERES and CODRUTAS, which the save methods
     * copy into CODCHOFER and CODRUTA. CODCLIENTE is concatenated without quotes, so it must be
     * numeric text. AddCarrito runs this after every added line.
     */
    public void traerChoferRuta() {


        SQLiteDatabase db1 = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

        String selectQuery2 = "SELECT (CODCHOFER) AS CODCHOFER, (CODRUTA) AS CODRUTA  FROM CLIENTES where CODCLIENTE =" + CODCLIENTE;

        Cursor e = db1.rawQuery(selectQuery2, null);

        if (e.moveToFirst()) {

            CODCHOFERES = e.getString(0);
            CODRUTAS = e.getString(1);


        }
        e.close();
        db1.close();
    }

    /**
     * An empty barcode opens ProductosActivity with request 1 and coduso 2, and its result refills
     * codprod and calls this method again. Otherwise the product is looked up by barcode in price
     * list CODLISTA. Its name, stock and gross price are shown, and its id, cost and tax values
     * are kept for AddCarrito.
     */
    public void ConsultaProducto() {
        if (codprod.getText().toString().equals("")) {
            Intent intent1 = new Intent(this, ProductosActivity.class);
            intent1.putExtra("coduso", 2);
            startActivityForResult(intent1, 1);
        } else {

            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

            String codigoBarra = codprod.getText().toString();

            // The barcode is bound as a parameter while CODLISTA is concatenated. RTRIM lets a
            // barcode stored with trailing spaces match the typed text.
            String selectQuery = "select RTRIM(PRO.DESPRODUCTO), PRO.ULTIMOCOSTO, RTRIM(IVA.NUMIVA), PRE.PRECIOVENTA, IVA.COHEFICIENTE, PRO.CODPRODUCTO, PRO.COSTOPP\n" +
                    "from PRODUCTOS PRO, PRECIO PRE, IVA IVA \n" +
                    "where PRE.CODPRODUCTO=PRO.CODPRODUCTO \n" +
                    "AND PRO.CODIVA=IVA.CODIVA AND PRE.CODLISTA = " + this.CODLISTA + " AND RTRIM(PRO.CODIGOBARRA)=?";

            // This stock query is not filtered by branch, so the first PRODUCTOSUCURSAL row it
            // returns supplies the stock shown.
            String selectQuery2 = "select PS.CANTIDAD, PS.CODSUCURSAL\n" +
                    "from PRODUCTOS PRO, PRODUCTOSUCURSAL PS \n" +
                    "where PRO.CODPRODUCTO = PS.CODPRODUCTO \n" + " AND RTRIM(PRO.CODIGOBARRA)=?";

            Cursor c = db.rawQuery(selectQuery, new String[]{codigoBarra});
            Cursor d = db.rawQuery(selectQuery2, new String[]{codigoBarra});

            if (d.moveToFirst()) {
                stockproducto = d.getDouble(0);
            }

            if (c.moveToFirst()) {

                nomprod.setText(c.getString(0) + " - CANT. " + stockproducto);//producto
                NOMPRODETALLE = c.getString(0);
                COSTOULTIMO = c.getString(1); //costo
                NUMIVA = c.getString(2); //iva
                COHEFICIENTE = c.getString(4);
                // The gross price is the list price times the tax coefficient, rounded to whole
                // units. For example, 1000 × 1.1 gives 1100.0, stored as the text "1100.0" that
                // the key handler and AddCarrito parse again.
                PREBRUTO = Double.toString(FormatearDecimales(Double.parseDouble(c.getString(3)) * Double.parseDouble(COHEFICIENTE), 0));
                precprod.setText(Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0)));//precio
                CODPRODUCTO = c.getString(5);
                COSTOPROMEDIO = c.getString(6);
            } else {
                // An unknown barcode clears the field and puts "..." back in the name, which
                // AddCarrito treats as no product selected.
                codprod.setText("");
                nomprod.setText("...");
                Toast.makeText(this, "No existe Producto con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }
            db.close();
            c.close();
            d.close();
        }
    }


    /**
     * Payment-form button. It needs at least one line, then opens FormaCobro under request 3 with
     * the total as shown, including its dot grouping.
     */
    public void agregarformacobro(View v) {

        if (ListaDetalleMostrar.size() == 0) {
            Toast.makeText(this, "Ingresar detalle", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, FormaCobro.class);
            intent.putExtra("coduso", 2);
            intent.putExtra("total", totalgral.getText().toString());
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Payment-type counterpart of ConsultaProducto. An empty number opens TipoFormaCobroActivity
     * under request 2. Otherwise the trimmed number is looked up, and on a match
     * CODIGOTIPOFORMACOBRO keeps the type's code.
     */
    public void ConsultaTipoCobro() {
        if (tipocobro.getText().toString().equals("")) {
            Intent intent1 = new Intent(this, TipoFormaCobroActivity.class);
            intent1.putExtra("coduso", 2);
            startActivityForResult(intent1, 2);
        } else {

            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

            String selectQuery = "  SELECT NUMFORCOBRO,DESFORCOBRO,CODFORCOBRO FROM TIPOFORMACOBRO WHERE rtrim(NUMFORCOBRO) = ?";

            Cursor c = db.rawQuery(selectQuery, new String[]{tipocobro.getText().toString().trim()});
            if (c.moveToFirst()) {

                tipocobro.setText(c.getString(0));
                destipocobro.setText(c.getString(1));
                CODIGOTIPOFORMACOBRO = c.getString(2);

            } else {
                tipocobro.setText("");
                destipocobro.setText("");
                Toast.makeText(this, "No existe Tipo Forma Cobro con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }
            c.close();
            db.close();
        }
    }


    /**
     * Add-to-cart button. It needs a looked-up product, a quantity and a priced amount, and a
     * whole-number discount of at most 100. It appends the line to both lists in the same order
     * and recomputes the totals. It then clears the entry fields and refreshes the configuration
     * and driver/route values used when saving.
     */
    public void AddCarrito(View v) {


        if (nomprod.getText().toString().equals("...") || canprod.getText().toString().equals("") || precprod.getText().toString().equals("...") || improd.getText().toString().equals("...")) {
            Toast.makeText(this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Integer.parseInt rejects decimals and text, and the catch turns that into a
                // message and returns before anything is added.
                if (Integer.parseInt(des.getText().toString()) > 100) {
                    Toast.makeText(VentaDetalle.this, "Descuento no puede ser mayor al 100%", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(VentaDetalle.this, "Verifique el descuento ingresado", Toast.LENGTH_LONG).show();
                return;
            }
            double vh = Double.parseDouble("1");
            String canpro = canprod.getText().toString();
            if (vh == 0) {
                Toast.makeText(VentaDetalle.this, "El stock actual del procucto: " + stockproducto + " es menor a la cantidad que desea vender: " + canpro, Toast.LENGTH_LONG).show();
            } else if (ListaDetalle.size() < 1000) {
                codprod.setEnabled(true);
                conteo++;

                // The shown amount has dot grouping, so the dots are removed before parsing. For
                // example, "4.050" becomes 4050.
                totalventa = totalventa + Double.parseDouble(improd.getText().toString().replace(".", ""));
                totalgral.setText(String.valueOf((FormatearDecimales(Double.valueOf(totalventa), 0))));
                // Fires when this is the 15th line, leaving room for one more under the 16-line
                // limit that ValidarVenta checks.
                if (ListaDetalle.size() == 14) {
                    Toast.makeText(this, "Puede agregar un detalle más", Toast.LENGTH_SHORT).show();
                }
                cantidaddet.setText(Integer.toString(conteo));

                // When a line lifted out by Modificar is re-added, conteo briefly takes that
                // line's original number so the row keeps its label. It is read back from
                // cantidaddet a few steps later.
                if (Integer.parseInt(modificar) == 1 && mod == 1) {
                    conteo = Integer.parseInt(LINEANUMERO);
                }
                ListaDetalleMostrar.add(conteo + " | " + codprod.getText().toString() + " | " + nomprod.getText().toString() + " | " +
                        canprod.getText().toString() + " | " + des.getText().toString() + " | " + FormatearDecimales(Double.parseDouble(PREBRUTO), 0) + " | " + improd.getText().toString());
                // The trailing " | " matters. The save parsers read every field up to the next
                // '|', so the discount, as the last field, needs a closing separator to be found.
                ListaDetalle.add(conteo + " | " + CODPRODUCTO + " | " + codprod.getText().toString() + " | " + NOMPRODETALLE + " | " + canprod.getText().toString()
                        + " | " + Double.parseDouble(PREBRUTO) + " | " + NUMIVA + " | " + COSTOULTIMO + " | " + Double.parseDouble(PREBRUTO) + " | " + improd.getText().toString() + " | " + COSTOPROMEDIO + " | " + des.getText().toString() + " | ");
                // Large screens use the app's own row layout, and other sizes use the stock
                // single-line item.
                if ((getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    adapter = new ArrayAdapter(this, R.layout.row_listview, ListaDetalleMostrar);
                } else {
                    adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
                }
                carrito.setAdapter(adapter);
                TOTALDETALLE = TOTALDETALLE + Double.parseDouble(improd.getText().toString().replace(".", "").trim());
                // Replaces the incremental totalventa and totaldescuento with values rebuilt from
                // every stored line, and refreshes the shown totals.
                RecalcularTotales();
                codprod.setText("");
                canprod.setText("");
                nomprod.setText("...");
                precprod.setText("...");
                improd.setText("...");
                des.setText("0");
                // Brings conteo back to the real line count after any temporary use as a row label
                // above.
                conteo = Integer.parseInt(cantidaddet.getText().toString());
                // Clears the pending-modification flag, so the next added line gets a new number
                // and deletion is allowed again.
                mod = 0;
                codprod.requestFocus();
                // Refreshes the stamp number and the client's driver and route after each add. The
                // save methods read them from fields and do not query them again.
                traerConfiguracion();
                traerChoferRuta();

                Toast.makeText(this, "Producto agregado al carrito", Toast.LENGTH_SHORT).show();

            } else {
                // Shown when the list already holds 1000 or more records. The entry fields are
                // cleared without adding anything.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Aviso!!");// el titulo
                builder.setMessage("Ya tiene 16 detalles agregados");
                builder.setCancelable(false);

                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                builder.show();
                codprod.setText("");
                canprod.setText("");
                nomprod.setText("...");
                precprod.setText("...");
                improd.setText("...");
                cantidaddet.setText(Integer.toString(conteo));

            }
        }
    }

    /**
     * Removes row codelim from both lists and takes its amount out of the totals. The display row
     * is read from the right: amount, then price, discount and quantity, each cut between "| " and
     * the space before the next '|'. For "3 | 789 | Pan | 5 | 10 | 1000 | 4.500" it reads amount
     * 4500, price 1000, discount 10 and quantity 5. When modificar is 1 it stops after refreshing
     * the list, with no recount and no message.
     */
    public void Borrar() {
        String detalle = ListaDetalleMostrar.get(codelim);
        int i;
        for (i = detalle.length() - 1; i > 0; i--) {
            if (detalle.charAt(i) == '|') {
                // Dots are removed from the amount, and Double.parseDouble ignores the leading
                // space left after the '|'.
                totalventa = totalventa - (Double.parseDouble(detalle.substring(i + 1, detalle.length()).replace(".", "")));
                totalgral.setText(String.valueOf(FormatearDecimales(Double.valueOf(totalventa), 3)));
                conteo = conteo - 1;
                cantidaddet.setText(Integer.toString(conteo));
                this.TOTALDETALLE = this.TOTALDETALLE - (Double.parseDouble(detalle.substring(i + 1, detalle.length()).replace(".", "")));
                // i now points at the space before the amount's separator, so the substring below
                // ends before that padding.
                i--;
                break;
            }
        }
        // campos leidos de derecha a izquierda: precio, descuento y cantidad
        String vp = "";
        // Each scan starts just left of the previous separator and cuts from two characters after
        // the next '|' found, which skips the '|' and its following space.
        for (int j = i; j > 0; j--) {
            if (detalle.charAt(j) == '|') {
                vp = detalle.substring(j + 2, i);
                i = j - 1;
                break;
            }
        }
        String ds = "";
        for (int j = i; j > 0; j--) {
            if (detalle.charAt(j) == '|') {
                ds = detalle.substring(j + 2, i);
                i = j - 1;
                break;
            }
        }
        String cant = "";
        for (int j = i; j > 0; j--) {
            if (detalle.charAt(j) == '|') {
                cant = detalle.substring(j + 2, i);
                break;
            }
        }
        // A line with a discount also reduces the shown discount total. With quantity 5, discount
        // 10 and price 1000, the amount removed is 5 × 10 × 1000 / 100 = 500.
        if (!ds.equals("0")) {
            double dc = FormatearDecimales(Double.parseDouble(cant) * Double.parseDouble(ds) * Double.parseDouble(vp) / 100, 0);
            int con = Integer.parseInt(impdesc.getText().toString().replace(".", ""));
            this.totaldescuento = this.totaldescuento - dc;
            this.impdesc.setText(ponerPuntos(con - dc));
        }

        // Removing the same index from both lists keeps each saving record aligned with its shown
        // row.
        ListaDetalleMostrar.remove(codelim);
        ListaDetalle.remove(codelim);
        if ((this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.adapter = new ArrayAdapter(this, R.layout.row_listview, ListaDetalleMostrar);
        } else {
            this.adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
        }
        carrito.setAdapter(adapter);
        // Only a new sale recalculates and reports the deletion. In edit mode this call comes from
        // Modificar, which puts the line straight back into the entry fields.
        if (Integer.parseInt(modificar) == 0) {
            RecalcularTotales();
            Toast.makeText(VentaDetalle.this, "Borrado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Save button. It refuses an empty cart or more than 16 lines, a cash-mode ("0") sale without
     * payment lines, and any save while a line lifted out by Modificar is pending. In mode "1", a
     * total above limcredito − pendiente asks for confirmation before Grabar runs. Otherwise
     * Grabar runs at once and the save button is disabled.
     */
    public void ValidarVenta(final View v) {
        if (ListaDetalleMostrar.isEmpty() || !(ListaDetalleMostrar.size() <= 16)) {
            Toast.makeText(getApplicationContext(), "Verifique los detalles", Toast.LENGTH_SHORT).show();
        } else {
            if (listaFormaCobro.size() == 0 && MODALIDADPAGO.equals("0")) {
                Toast.makeText(getApplicationContext(), "Favor Ingrese una forma de Cobro", Toast.LENGTH_SHORT).show();

            } else {
                // Same precedence as the delete dialog: (editing and no line loaded) or a new
                // sale.
                if (Integer.parseInt(modificar) == 1 && nomprod.getText().toString().equals("...") || Integer.parseInt(modificar) == 0) {
                    disponible = limcredito - pendiente;
                    if (totalventa > disponible && MODALIDADPAGO.equals("1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Alerta");// el titulo
                        builder.setMessage("Esta Venta  supera el Limite de Crédito, ¿Desea continuar?");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Confirmar",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        Grabar(v);
                                        guardar.setEnabled(false);
                                    }
                                });
                        builder.setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();


                                    }
                                });

                        builder.show();
                    } else {
                        Grabar(v); // grabar venta

                        guardar.setEnabled(false);

                    }
                } else {
                    Toast.makeText(this, "Modificacion en proceso...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Save path that first calls Main.ConexionBD. When Main.CONEX is 0 afterwards, it stores the
     * sale and its cash records only in local SQLite. Otherwise it takes the next sale code from
     * the server's VENTAS, stores the sale locally under that code, builds a literal SQL batch and
     * sends it with Main.enviarVenta. Both coordinates must be non-empty and comprobante 1 must
     * exist in TIPOCOMPROBANTE.
     */
    public void Grabar_ANT(View v) {
        guardar.setEnabled(false);
        if (!GPS_LONGITUD.equals("") && !GPS_LATITUD.equals("")) {
            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

            String selectQuery = "select CODCOMPROBANTE from TIPOCOMPROBANTE where CODCOMPROBANTE = 1";
            Cursor p = db.rawQuery(selectQuery, null);
            if (p.moveToFirst()) {
                CODCOMPROBANTE = p.getString(0);

                CODMONEDA = "1";
                // Send and record timestamps use the pattern dd-MM-yyyy HH:mm:ss, in the device's
                // default time zone.
                FECHAENVIO = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                FECGRA = FECHAENVIO;

                CODSUCURSAL = codsucursalstock;
                CODUSUARIO = "1";
                CODEMPRESA = "1";
                PORCENTAJEDESCUENTO = "0";
                TOTALDESCUENTO = (String.valueOf(totaldescuento));
                COTIZACION1 = "1";
                COTIZACION2 = "4500";
                TIPOVENTA = "2";
                TIPOPRECIO = "0";
                ESTADO = "0";
                DIRENVIO = "";
                // Keeps NROVENTA from its eighth character onward, so NROVENTA must have at least
                // seven characters or substring throws.
                NUMVENTATIMBRADO = NROVENTA.substring(7);
                NROTIMBRADO = numeracionTimbrado;

                // The totals are reset here and built again from the lines below. The header is
                // inserted with zeros and corrected by an UPDATE once every line has been added.
                TOTALEXENTA = 0;
                TOTALGRAVADA = 0;
                TOTALIVA = 0;
                CUOTAS = "0";


                // Driver and route come from traerChoferRuta, which only AddCarrito runs, so at
                // least one line must have been added in this screen for them to be set.
                CODCHOFER = CODCHOFERES;
                CODRUTA = CODRUTAS;

                // The condition code is the payment mode plus one: "0" gives "1" and "1" gives
                // "2".
                CODCONDICION = String.valueOf((Integer.parseInt(MODALIDADPAGO) + 1));
                PROMEDIOCOMISION = "0";

                ENTREGADO = "0";
                NUMCAJA = "1";
                // Branch id "5" uses register 2, and every other branch uses register 1.
                if (CODSUCURSAL.equals("5")) {

                    NUMCAJA = "2";
                }


                Main.ConexionBD();
                if (Main.CONEX == 0) {

                    if (Integer.parseInt(modificar) == 1) {
                        // Editing keeps the existing header and deletes only the stored lines,
                        // which are written again from ListaDetalle below.
                        db.execSQL("DELETE FROM VENTASDETALLE WHERE CODVENTA = " + this.codventa);
                        CODVENTA = codventa;
                    } else {

                        // The next local sale code is max(CODVENTA) + 1, so an empty table gives
                        // 1. The max(NUMVENTA) read here is replaced by NROVENTA.
                        String selectQuery1 = "select max(CODVENTA), max(NUMVENTA) from VENTAS";
                        Cursor cs = db.rawQuery(selectQuery1, null);
                        if (cs.moveToFirst()) {
                            CODVENTA = cs.getString(0);
                            NUMVENTA = cs.getString(1);
                            if (CODVENTA != null) {
                                CODVENTA = cs.getString(0);
                            } else {
                                CODVENTA = "0";
                            }

                            if (NUMVENTA != null) {
                                NUMVENTA = cs.getString(1);
                            } else {
                                NUMVENTA = "0";
                            }
                            CODVENTA = Integer.toString(Integer.parseInt(CODVENTA) + 1);
                            NUMVENTA = NROVENTA;
                        }
                        // A sale number already present in local VENTAS stops the save before any
                        // header is written.
                        Cursor c = db.rawQuery("select NUMVENTA from VENTAS WHERE NUMVENTA = '" +  NUMVENTA + "'", null);
                        if (c.moveToFirst()) {

                            Toast.makeText(getApplicationContext(), "Esta Factura ya esta cargada", Toast.LENGTH_LONG).show();
                            return;
                        }


                        AjerureSQLite aju = new AjerureSQLite(getApplicationContext());

                        CANTIDADDETALLE = cantidaddet.getText().toString();

                        aju.InsertVentaCab(CODVENTA, CODMONEDA, CODVENDEDOR, CODCOMPROBANTE, CODCLIENTE,
                                CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMVENTA, FECHAVENTA, PORCENTAJEDESCUENTO,
                                String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA), String.valueOf(TOTALIVA)
                                , TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO,
                                FECGRA, ESTADO, TIPOVENTA, CODPRIORIDAD,
                                DIRENVIO, TIPOPRECIO, CODCONVENTAS,
                                NUMVENTATIMBRADO, CODCHOFER, CODLISTA, CODCONDICION, CODRUTA,
                                PROMEDIOCOMISION, CODPEDIDO, GPS_LATITUD, GPS_LONGITUD, "0", CANTIDADDETALLE, NROTIMBRADO);
                    }
                    // Walks each record left to right with pos. Field 0 is skipped, then come
                    // product id, barcode (skipped), name, quantity, gross price, tax rate, last
                    // cost, two skipped fields, average cost and discount. Values keep their
                    // padding spaces, so the tax rate reads as " 10 ".
                    for (int i = 0; i < ListaDetalle.size(); i++) {

                        String linea = ListaDetalle.get(i);
                        for (int j = 0; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                pos = j + 1;
                                break;
                            }
                        }

                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                CODPRODUCTO = linea.substring(pos, j);

                                pos = j + 1;
                                break;
                            }
                        }

                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                DESCRIPCIONPRODUCTO = linea.substring(pos, j);
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                CANTIDADVENTA = linea.substring(pos, j);
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                PREBRUTO = linea.substring(pos, j);
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                NUMIVA = linea.substring(pos, j);
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                COSTOULTIMO = linea.substring(pos, j);

                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {

                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {

                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                COSTOPROMEDIO = linea.substring(pos, j);

                                pos = j + 1;
                                break;
                            }
                        }
                        for (int j = pos; j < linea.length(); j++) {
                            if (linea.charAt(j) == '|') {
                                DESPORCEN = linea.substring(pos, j);
                                pos = j + 1;
                                break;
                            }
                        }


                        // On this path every line's net price is the gross price divided by 1.1,
                        // whatever its tax rate.
                        PRENETO = Double.toString(Double.parseDouble(PREBRUTO)/1.1);

                        // " 0 " includes the padding that the separators leave around the tax
                        // rate.
                        if (NUMIVA.equals(" 0 ")) {
                            TOTALEXENTA = FormatearDecimales(TOTALEXENTA + (Double.parseDouble(PREBRUTO) * Double.parseDouble(CANTIDADVENTA)), 0);
                        } else {
                            TOTALGRAVADA = FormatearDecimales(TOTALGRAVADA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDADVENTA)), 0);
                            TOTALIVA = FormatearDecimales(TOTALIVA + ((Double.parseDouble(PREBRUTO) - Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDADVENTA)), 0);
                        }

                        LINEANUMERO = String.valueOf(i + 1);
                        PRECIOVENTANETO = Double.toString(FormatearDecimales(Double.parseDouble(PRENETO), 2));
                        PRECIOVENTABRUTO = Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0));
                        PRECIOVENTALISTA = Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0));
                        IVA = NUMIVA;
                        DESCUENTO = DESPORCEN;
                        PORCENCOMI = "1";

                        AjerureSQLite AD = new AjerureSQLite(getApplicationContext());

                        AD.InsertVentaDet(CODPRODUCTO, CODVENTA, CODMONEDA, CANTIDADVENTA, PRECIOVENTABRUTO, PRECIOVENTALISTA, IVA, PRECIOVENTANETO, PORCENCOMI, DESCUENTO, COSTOULTIMO, COSTOPROMEDIO, LINEANUMERO);

                        // Lowers local stock of the product in the configured branch by the
                        // quantity sold. The quantity is concatenated into the statement, so it
                        // must be numeric text.
                        db.execSQL(" UPDATE PRODUCTOSUCURSAL SET CANTIDAD =  CANTIDAD - " + CANTIDADVENTA
                                + " WHERE CODPRODUCTO = " + CODPRODUCTO
                                + " AND CODSUCURSAL = " + codsucursalstock);

                        //INICIO GENERAR EL CODIGO PARA CAJAINGRESOS
                        String selectQuery1 = "select max(CODINGRESO) from CAJAINGRESOS";
                        // The next cash entry code is max(CODINGRESO) + 1 from the local table, so
                        // an empty table gives 1.
                        Cursor cs = db.rawQuery(selectQuery1, null);
                        if (cs.moveToFirst()) {
                            CODINGRESOIN = cs.getString(0);
                            if (CODINGRESOIN != null) {
                                CODINGRESOIN = cs.getString(0);
                            } else {
                                CODINGRESOIN = "0";
                            }
                            CODINGRESOIN = Integer.toString(Integer.parseInt(CODINGRESOIN) + 1);
                        }
                        cs.close();

                        AD.InsertCajaIngresos(CODINGRESOIN, null, CODUSUARIO, CODEMPRESA, NUMCAJA, CODMONEDA, COTIZACION1, COTIZACION2, null, FECHAVENTA, "1", null, FECGRA);

                        // Links the new cash entry to the sale by code.
                        db.execSQL("INSERT INTO CAJAFACTURASCOBRADAS VALUES(" + CODINGRESOIN + "," + CODVENTA + ")");

                        // Payment lines give the code in field 0 and the amount in field 2. Dots
                        // are stripped from the amount, so "15.000" is stored as 15000.
                        for (int j = 0; j < listaFormaCobro.size(); j++) {
                            String lineaFormacobro = listaFormaCobro.get(j);
                            String codforcobro = "";
                            String importe = "0";

                            for (int w = 0; w < lineaFormacobro.length(); w++) {
                                if (lineaFormacobro.charAt(w) == '|') {
                                    codforcobro = lineaFormacobro.substring(0, w);
                                    pos = w + 1;
                                    break;
                                }
                            }

                            for (int w = pos; w < lineaFormacobro.length(); w++) {
                                if (lineaFormacobro.charAt(w) == '|') {
                                    pos = w + 1;
                                    break;
                                }
                            }

                            for (int w = pos; w < lineaFormacobro.length(); w++) {
                                if (lineaFormacobro.charAt(w) == '|') {     //TOTAL FORMA COBRO
                                    importe = lineaFormacobro.substring(pos, w).replace(".", "");
                                    pos = w + 1;
                                    break;
                                }
                            }

                            AD.InsertCajaFormaCobro(String.valueOf(j + 1), CODINGRESOIN, codforcobro, "1", "1", "4500", importe, null);

                        }
                    }
                    //        ACTUALIZA EL TOTAL DE LA VENTA

                    CANTIDADDETALLE = cantidaddet.getText().toString();

                    // Writes the accumulated totals and the line count over the zeros inserted
                    // with the header.
                    db.execSQL("UPDATE VENTAS SET TOTALEXENTA=" + TOTALEXENTA + ", TOTALGRAVADA=" + TOTALGRAVADA + ", CANTIDADDETALLE=" + CANTIDADDETALLE + ", TOTALIVA=" + TOTALIVA + " WHERE CODVENTA=" + CODVENTA);
                    Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_SHORT).show();
                    //INICIO GENERAR EL CODIGO PARA la Configuracion
                    SQLiteDatabase dbs = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

                    // Reads the invoice start of configuration row 1 to compute the next invoice
                    // number.
                    String selectQuery12 = "SELECT MAX(INICIOFACTURA)  FROM CONFIGURACION where CODCONFIGURACION =1";

                    Cursor cs1 = dbs.rawQuery(selectQuery12, null);

                    if (cs1.moveToFirst()) {

                        String numero = cs1.getString(0);
                        int x = Integer.parseInt(numero);

                        // Builds x + 1 with leading zeros chosen by the size of x, so that, for
                        // example, 123 gives "0000124".
                        if (x > 1000000 && x <= 10000000) {
                            num = "" + (x + 1);
                        }
                        if (x >= 100000 && x < 1000000) {
                            num = "0" + (x + 1);
                        }
                        if (x >= 10000 && x < 100000) {
                            num = "00" + (x + 1);
                        }
                        if (x >= 1000 && x < 10000) {
                            num = "000" + (x + 1);
                        }
                        if (x > 99 && x < 1000) {
                            num = "0000" + (x + 1);
                        }
                        if (x > 9 && x < 100) {
                            num = "00000" + (x + 1);
                        }
                        if (x <= 9) {
                            num = "000000" + (x + 1);
                        }
                        // These checks run last and override the earlier result for rollovers. 99
                        // first gets "00000100", then "0000100". 999 gets "0001000".
                        if (x == 99) {
                            num = "0000" + (x + 1);
                        }
                        if (x == 999) {
                            num = "000" + (x + 1);
                        }
                        // Only a new sale moves the counter forward, and an edit keeps it.
                        if (Integer.parseInt(modificar) != 1) {
                            dbs.execSQL("update CONFIGURACION SET INICIOFACTURA = " + num + " where CODCONFIGURACION =1");
                        }


                    }


                    // After saving, the user chooses between printing this sale and leaving
                    // through cancelar.
                    AlertDialog.Builder builder = new AlertDialog.Builder(VentaDetalle.this);
                    builder.setTitle("Importante");// el titulo
                    builder.setMessage("¿ Desea imprimir comprobante?");
                    builder.setCancelable(false);

                    builder.setPositiveButton("Confirmar",
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialog, int which) {

                                    imprimir(CODVENTA);
                                }
                            });

                    builder.setNegativeButton("Cancelar",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    cancelar();

                                }
                            });

                    builder.show();

                } else {
                    // Server branch. Statement and ResultSet are java.sql types taken from the
                    // connection returned by Main.ConexionBD, and any SQLException ends in the
                    // retry message at the bottom.
                    try {

                        Statement ST;


                        ST = Main.ConexionBD().createStatement();

                        ResultSet RS = ST.executeQuery("select max(CODVENTA) as MAXCOD, max(NUMVENTA) as MAXNUM from VENTAS");

                        if (RS.next()) {


                            // The server's highest sale code plus one becomes the code of the
                            // local copy and of the batch.
                            CODVENTA = RS.getString("MAXCOD"); //ultimo codigo de venta del servidor
                            CODVENTA = String.valueOf(Integer.parseInt(CODVENTA) + 1);
                            NUMVENTA = NROVENTA;

                            AjerureSQLite aju = new AjerureSQLite(getApplicationContext());

                            CANTIDADDETALLE = cantidaddet.getText().toString();
                            aju.InsertVentaCab(CODVENTA, CODMONEDA, CODVENDEDOR, CODCOMPROBANTE, CODCLIENTE,
                                    CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMVENTA, FECHAVENTA, PORCENTAJEDESCUENTO,
                                    String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA), String.valueOf(TOTALIVA),
                                    TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO,
                                    FECGRA, ESTADO, TIPOVENTA, CODPRIORIDAD,
                                    DIRENVIO, TIPOPRECIO, CODCONVENTAS,
                                    NUMVENTATIMBRADO, CODCHOFER, CODLISTA, CODCONDICION, CODRUTA, PROMEDIOCOMISION, CODPEDIDO, GPS_LATITUD, GPS_LONGITUD, "0", CANTIDADDETALLE, NROTIMBRADO);

                            for (int i = 0; i < ListaDetalle.size(); i++) {

                                String linea = ListaDetalle.get(i);
                                for (int j = 0; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {


                                        pos = j + 1;

                                        break;

                                    }
                                }

                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {

                                        CODPRODUCTO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;

                                    }
                                }

                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {

                                        j++;
                                        pos = j;
                                        break;

                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        DESCRIPCIONPRODUCTO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;

                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        CANTIDADVENTA = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;

                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        PREBRUTO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;

                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        NUMIVA = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;

                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        COSTOULTIMO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {

                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {

                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        COSTOPROMEDIO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        DESPORCEN = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                    // The same parsing as the local branch feeds local detail
                                    // rows, a stock decrease and one cash entry per record.
                                    PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);
                                    if (NUMIVA.equals(" 0 ")) {
                                        TOTALEXENTA = FormatearDecimales((TOTALEXENTA + (Double.parseDouble(PREBRUTO) * Double.parseDouble(CANTIDADVENTA))), 0);
                                    } else {
                                        TOTALGRAVADA = FormatearDecimales(TOTALGRAVADA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDADVENTA)), 0);
                                        TOTALIVA = FormatearDecimales((TOTALIVA + ((Double.parseDouble(PREBRUTO) - Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDADVENTA))), 0);
                                    }


                                LINEANUMERO = String.valueOf(i + 1);
                                PRECIOVENTANETO = Double.toString(FormatearDecimales(Double.parseDouble(PRENETO), 2));
                                PRECIOVENTABRUTO = Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0));
                                PRECIOVENTALISTA = Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0));
                                IVA = NUMIVA;
                                DESCUENTO = DESPORCEN;
                                PORCENCOMI = "1";

                                aju.InsertVentaDet(CODPRODUCTO, CODVENTA, CODMONEDA, CANTIDADVENTA, PRECIOVENTABRUTO, PRECIOVENTALISTA, IVA, PRECIOVENTANETO, "1", DESCUENTO, COSTOULTIMO, COSTOPROMEDIO, LINEANUMERO);

                                db.execSQL(" UPDATE PRODUCTOSUCURSAL SET CANTIDAD =  CANTIDAD - " + CANTIDADVENTA
                                        + " WHERE CODPRODUCTO = " + CODPRODUCTO
                                        + " AND CODSUCURSAL = " + codsucursalstock);

                                Cursor cs = db.rawQuery("select max(CODINGRESO) from CAJAINGRESOS", null);
                                if (cs.moveToFirst()) {
                                    CODINGRESOIN = cs.getString(0);
                                    if (CODINGRESOIN != null) {
                                        CODINGRESOIN = cs.getString(0);
                                    } else {
                                        CODINGRESOIN = "0";
                                    }
                                    CODINGRESOIN = Integer.toString(Integer.parseInt(CODINGRESOIN) + 1);
                                }
                                cs.close();

                                aju.InsertCajaIngresos(CODINGRESOIN, null, CODUSUARIO, CODEMPRESA, NUMCAJA, CODMONEDA, COTIZACION1, COTIZACION2, null, FECHAVENTA, "1", null, FECGRA);

                                db.execSQL("INSERT INTO CAJAFACTURASCOBRADAS VALUES(" + CODINGRESOIN + "," + CODVENTA + ")");

                            }

                            // Card records are parsed as code, number and amount and stored
                            // locally against the last cash entry code computed above.
                            for (int j = 0; j < listaTarjeta.size(); j++) {
                                String cod = listaTarjeta.get(j);
                                String numtarj = "";
                                String codtarj = "0";
                                String tdes = "";

                                for (int w = 0; w < cod.length(); w++) {
                                    if (cod.charAt(w) == '|') {     //CODIGO TARJETA
                                        codtarj = cod.substring(0, w);
                                        pos = w + 1;
                                        break;
                                    }
                                }
                                for (int w = pos; w < cod.length(); w++) {
                                    if (cod.charAt(w) == '|') {     //NUMERO DE TARJETA
                                        numtarj = cod.substring(pos, w);
                                        pos = w + 1;
                                        break;
                                    }
                                }
                                for (int w = pos; w < cod.length(); w++) {
                                    if (cod.charAt(w) == '|') {
                                        tdes = cod.substring(pos, w);       //TOTAL
                                        pos = w + 1;
                                        break;
                                    }
                                }

                                aju.InsertCajaTarjeta(String.valueOf(j + 1), CODINGRESOIN, codtarj, numtarj, tdes, "1", "1", "1", "4500");

                            }

                            //actualiza  el total dentro de VENTA al final
                            db.execSQL("UPDATE VENTAS SET TOTALEXENTA=" + TOTALEXENTA + ", TOTALGRAVADA=" + TOTALGRAVADA + ", TOTALIVA=" + TOTALIVA + " WHERE CODVENTA=" + CODVENTA);

                            // Remembered so that the print dialog and Mandar_impresion refer to
                            // the sale just stored.
                            codventa = CODVENTA;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Importante");// el titulo
                            builder.setMessage("¿ Desea imprimir comprobante?");
                            builder.setCancelable(false);
                            builder.setPositiveButton("Si",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog, int which) {

                                            imprimir(codventa);
                                        }
                                    });

                            builder.setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            cancelar();


                                        }
                                    });
                            builder.show();

                            CANTIDADDETALLE = cantidaddet.getText().toString();
                            TOTALGRAL = FormatearDecimales(TOTALEXENTA + TOTALGRAVADA + TOTALIVA - Double.parseDouble(DESCUENTO), 0);

                            sqlVenta = "";
                            // Header insert with literal values. Text fields are wrapped in single
                            // quotes directly, so values containing a quote would change the
                            // statement.
                            sqlVenta = sqlVenta + "INSERT INTO VENTAS (CODVENTA,CODMONEDA,CODVENDEDOR,CODCOMPROBANTE,CODCLIENTE,CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMVENTA,FECHAVENTA,FECHAENVIO,PORCENTAJEDESCUENTO,TOTALEXENTA,"
                                    + "TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2,MODALIDADPAGO,FECGRA,ESTADO,TIPOVENTA,CODPRIORIDAD,DIRENVIO,TIPOPRECIO,"
                                    + "CODCONVENTAS,NUMVENTATIMBRADO,CODCHOFER,CODLISTA,CODCONDICION,CODRUTA,PROMEDIOCOMISION,CODPEDIDO,GPS_LATITUD,GPS_LONGITUD,NROTIMBRADO,CANTIDADDETALLE) "
                                    + "values ("
                                    + CODVENTA + ","
                                    + CODMONEDA + ","
                                    + CODVENDEDOR + ","
                                    + CODCOMPROBANTE + ","
                                    + CODCLIENTE + ","
                                    + CODSUCURSAL + ","
                                    + CODUSUARIO + ","
                                    + CODEMPRESA + ","
                                    + "'" + NUMVENTA + "'" + ","
                                    + "'" + FECHAVENTA + "'" + ","
                                    + "'" + FECHAENVIO + "'" + ","
                                    + PORCENTAJEDESCUENTO + ","
                                    + TOTALEXENTA + ","
                                    + TOTALGRAVADA + ","
                                    + TOTALIVA + ","
                                    + TOTALDESCUENTO + ","
                                    + COTIZACION1 + ","
                                    + COTIZACION2 + ","
                                    + MODALIDADPAGO + ","
                                    + "'" + FECGRA + "'" + ","
                                    + ESTADO + ","
                                    + TIPOVENTA + ","
                                    + CODPRIORIDAD + ","
                                    + "'" + DIRENVIO + "'" + ","
                                    + TIPOPRECIO + ","
                                    + CODCONVENTAS + ","
                                    + "'" + NUMVENTATIMBRADO + "'" + ","
                                    + CODCHOFER + ","
                                    + CODLISTA + ","
                                    + CODCONDICION + ","
                                    + CODRUTA + ","
                                    + PROMEDIOCOMISION + ","
                                    + CODPEDIDO + ","
                                    + "'" + GPS_LATITUD + "'" + ","
                                    + "'" + GPS_LONGITUD + "'" + ","
                                    + "'" + NROTIMBRADO + "'" + ","
                                    + CANTIDADDETALLE + ")";

                            sqlVentaDetalle = "";
                            // Builds one detail insert and one stock update per record.
                            // contadordetalle counts them for the success check after sending.
                            for (int i = 0; i < ListaDetalle.size(); i++) {

                                String linea = ListaDetalle.get(i);
                                for (int j = 0; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        pos = j + 1;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        CODPRODUCTO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        DESCRIPCIONPRODUCTO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        CANTIDADVENTA = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        PREBRUTO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        NUMIVA = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        COSTOULTIMO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        COSTOPROMEDIO = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                for (int j = pos; j < linea.length(); j++) {
                                    if (linea.charAt(j) == '|') {
                                        DESPORCEN = linea.substring(pos, j);
                                        j++;
                                        pos = j;
                                        break;
                                    }
                                }
                                PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);

                                LINEANUMERO = String.valueOf(i + 1);
                                PRECIOVENTANETO = Double.toString(FormatearDecimales(Double.parseDouble(PRENETO), 2));
                                PRECIOVENTABRUTO = Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0));
                                PRECIOVENTALISTA = Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0));
                                IVA = NUMIVA;
                                DESCUENTO = DESPORCEN;
                                PORCENCOMI = "1";
                                LINEAPEDIDO = "0";

                                sqlVentaDetalle = sqlVentaDetalle + " \n\n INSERT INTO VENTASDETALLE (CODPRODUCTO,CODVENTA,CODMONEDA,CANTIDADVENTA,PRECIOVENTABRUTO,PRECIOVENTALISTA,IVA,PRECIOVENTANETO,PORCENCOMI,[DESC],COSTOULTIMO, COSTOPROMEDIO,LINEANUMERO, LINEAPEDIDO) VALUES("
                                        + CODPRODUCTO + "," + CODVENTA + "," + CODMONEDA + "," + CANTIDADVENTA + "," + PRECIOVENTABRUTO + "," + PRECIOVENTALISTA + "," + IVA + "," + PRECIOVENTANETO + "," + PORCENCOMI + "," + DESCUENTO + "," + COSTOULTIMO + "," + COSTOPROMEDIO + "," + LINEANUMERO + "," + LINEAPEDIDO + ")"
                                        + "\n\n UPDATE PRODUCTOSUCURSAL SET CANTIDAD = CANTIDAD - " + CANTIDADVENTA + " WHERE CODPRODUCTO = " + CODPRODUCTO + " AND CODSUCURSAL = (SELECT CODSUCURSAL FROM SUCURSAL WHERE NUMSUCURSAL = '" + codigostock + " '  )";

                                contadordetalle = contadordetalle + 1;

                            }

                            sqlVenta = sqlVenta + " \n\n UPDATE VENTAS SET TOTALEXENTA = TOTALEXENTA, TOTALGRAVADA = TOTALGRAVADA, TOTALIVA = TOTALIVA WHERE CODVENTA = CODVENTA";

                            // T-SQL block: @CODIGO gets the server's next CODINGRESO, and the cash
                            // entry and its invoice link are inserted under it. The payment-form,
                            // card and cheque inserts that follow reuse @CODIGO, so these pieces
                            // must stay after this one in the joined batch.
                            consultaCajaingresos = "\n\n DECLARE @CODIGO AS NUMERIC(18) \n"
                                    + "BEGIN \n"
                                    + "       SET @CODIGO = (SELECT ISNULL(MAX(CODINGRESO), 0) + 1 FROM CAJAINGRESOS) \n"
                                    + "END \n"
                                    + "INSERT INTO CAJAINGRESOS(CODINGRESO, TIPOINGRESO, \n"
                                    + "CODUSUARIO, CODEMPRESA, NUMCAJA, CODMONEDA, COTIZACION1, \n"
                                    + "COTIZACION2, VUELTO, FECINGRESO, FECGRA, OBSERVACION, \n"
                                    + "CODCOBRADOR) VALUES(@CODIGO,  \n"
                                    + "0, 1, "
                                    + CODEMPRESA + ", " + NUMCAJA + ", " + CODMONEDA + ", " + COTIZACION1 + ", " + COTIZACION2 + ", 0 , " + "'" + FECHAVENTA +
                                    "', GETDATE(), 'VENTA INGRESADA DESDE MOVIL AJERURE', 1)  \n"
                                    + "INSERT INTO CAJAFACTURASCOBRADAS(CODINGRESO, CODVENTA) \n"
                                    + "VALUES(@CODIGO, " + CODVENTA + ") \n"
                                    + "SELECT @CODIGO AS INGRESO";

                            sqlCajaFormaCobro = "";
                            // Payment-form inserts for the server, one per entry, numbered from 1
                            // and tied to @CODIGO.
                            for (int d = 0; d < listaFormaCobro.size(); d++) {

                                String codformacobro = listaFormaCobro.get(d);
                                String codforcobro = "";
                                String importe = "0";

                                for (int w = 0; w < codformacobro.length(); w++) {
                                    if (codformacobro.charAt(w) == '|') {     //CODIGO FORMA COBRO
                                        codforcobro = codformacobro.substring(0, w);
                                        w++;
                                        pos = w;
                                        break;
                                    }
                                }

                                for (int w = pos; w < codformacobro.length(); w++) {
                                    if (codformacobro.charAt(w) == '|') {
                                        w++;
                                        pos = w;
                                        break;
                                    }
                                }

                                for (int w = pos; w < codformacobro.length(); w++) {
                                    if (codformacobro.charAt(w) == '|') {            //TOTAL FORMA COBRO
                                        importe = codformacobro.substring(pos, w);
                                        w++;
                                        pos = w;
                                        break;
                                    }
                                }

                                sqlCajaFormaCobro = sqlCajaFormaCobro + "\n\n INSERT INTO CAJAFORMACOBRO " +
                                        "(CODFORMACOBRO, CODINGRESO, CODFORCOBRO, " +
                                        "CODMONEDA, COTIZACION1, COTIZACION2, " +
                                        "IMPORTE)" +
                                        "VALUES(" + (d + 1) + ", @CODIGO, " + codforcobro + ", 1, 1, 4500, " + importe + ")";
                            }

                            sqlTarjeta = "";
                            // Card inserts for the server. The card number is quoted as text and
                            // the code and amount are written as numbers.
                            for (int c = 0; c < listaTarjeta.size(); c++) {

                                String codtarjeta = listaTarjeta.get(c);
                                String codtarj = "0";
                                String numtarj = "";
                                String importe = "";
                                for (int w = 0; w < codtarjeta.length(); w++) {
                                    if (codtarjeta.charAt(w) == '|') {     //CODIGO TARJETA
                                        codtarj = codtarjeta.substring(0, w);
                                        w++;
                                        pos = w;
                                        break;
                                    }
                                }

                                for (int w = pos; w < codtarjeta.length(); w++) {
                                    if (codtarjeta.charAt(w) == '|') {     //NRO TARJETA
                                        numtarj = codtarjeta.substring(pos, w);
                                        w++;
                                        pos = w;
                                        break;
                                    }
                                }

                                for (int w = pos; w < codtarjeta.length(); w++) {
                                    if (codtarjeta.charAt(w) == '|') {     //IMPORTE
                                        importe = codtarjeta.substring(pos, w);
                                        w++;
                                        pos = w;
                                        break;
                                    }
                                }

                                sqlTarjeta = sqlTarjeta + "\n\n INSERT INTO CAJATARJETAS" +
                                        "(CODFORMACOBRO, CODINGRESO, CODTARJETA, " +
                                        "NUMTARJETA, IMPORTE, ESTADO, " +
                                        "CODMONEDA, COTIZACION1, COTIZACION2)" +
                                        "VALUES(" + (c + 1) + ",@CODIGO," + codtarj + ",'" + numtarj + "'," + importe + ",0, 1, 1, 4500)";
                            }

                            sqlCheque = "";
                            // Cheque inserts for the server. Bank code, amount and drawer are
                            // written unquoted, while the cheque number and due date are quoted.
                            for (int c = 0; c < listaCheque.size(); c++) {
                                String lineache = listaCheque.get(c);
                                String codbanco = "0";
                                String numcheque = "";
                                String fechavcto = "";
                                String librador = "";
                                String importe = "";
                                for (int k = 0; k < lineache.length(); k++) {
                                    if (lineache.charAt(k) == '|') {     // CODIGO BANCO
                                        codbanco = lineache.substring(0, k);
                                        k++;
                                        pos = k;
                                        break;
                                    }
                                }
                                for (int k = pos; k < lineache.length(); k++) {
                                    if (lineache.charAt(k) == '|') {     // NUMERO CHEQUE
                                        numcheque = lineache.substring(pos, k);
                                        k++;
                                        pos = k;
                                        break;
                                    }
                                }
                                for (int k = pos; k < lineache.length(); k++) {
                                    if (lineache.charAt(k) == '|') {     // FECHA VENCIMIENTO
                                        fechavcto = lineache.substring(pos, k);
                                        k++;
                                        pos = k;
                                        break;
                                    }
                                }
                                for (int k = pos; k < lineache.length(); k++) {
                                    if (lineache.charAt(k) == '|') {     // LIBRADOR
                                        librador = lineache.substring(pos, k);
                                        k++;
                                        pos = k;
                                        break;
                                    }
                                }
                                for (int k = pos; k < lineache.length(); k++) {
                                    if (lineache.charAt(k) == '|') {     // IMPORTE
                                        importe = lineache.substring(pos, k);
                                        k++;
                                        pos = k;
                                        break;
                                    }
                                }

                                sqlCheque = sqlCheque + "\n\n INSERT INTO CAJACHEQUESRECIBIDOS" +
                                        "(CODFORMACOBRO, CODINGRESO,  CODBANCO, NUMCHEQUE, CODMONEDA, CODSUCURSAL" +
                                        ", CODESTADO, CODUSUARIO, CODEMPRESA," +
                                        "FECHAVCTO," +
                                        "IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR)" +
                                        "VALUES" +
                                        "(" + (c + 1) + "," +
                                        "@CODIGO" + "," +
                                        codbanco + "," +
                                        "'" + numcheque + "'," +
                                        "1" + "," +
                                        CODSUCURSAL + "," + " 1,1,1," +
                                        "'" + fechavcto + "'," +
                                        importe + ", 1, 4500, GETDATE()," + librador + ")";
                            }

                            // Sends the whole batch in one call, in the fixed piece order that the
                            // T-SQL variables need.
                            Main.enviarVenta(sqlVenta + sqlVentaDetalle + consultaCajaingresos + sqlCajaFormaCobro + sqlTarjeta + sqlCheque);

                            // The send is reported as successful when the counted detail inserts
                            // match the line count shown. Only then is the local sale marked as
                            // sent and the invoice counter advanced.
                            if (contadordetalle == Integer.parseInt(CANTIDADDETALLE)) {
                                Toast.makeText(getApplicationContext(), "VENTA GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
                                ContentValues values = new ContentValues();
                                values.put("ENVIADO", "1");
                                db.update("VENTAS", values, "CODVENTA=" + CODVENTA, null);

                                SQLiteDatabase dbs = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
                                Cursor cs1 = dbs.rawQuery("SELECT MAX(INICIOFACTURA)  FROM CONFIGURACION where CODCONFIGURACION =1", null);
                                if (cs1.moveToFirst()) {
                                    int x = Integer.parseInt(cs1.getString(0));

                                    if (x > 1000000 && x <= 10000000) {
                                        num = "" + (x + 1);
                                    }
                                    if (x >= 100000 && x < 1000000) {
                                        num = "0" + (x + 1);
                                    }
                                    if (x >= 10000 && x < 100000) {
                                        num = "00" + (x + 1);
                                    }
                                    if (x >= 1000 && x < 10000) {
                                        num = "000" + (x + 1);
                                    }
                                    if (x >= 100 && x < 1000) {
                                        num = "0000" + (x + 1);
                                    }
                                    if (x > 9 && x < 100) {
                                        num = "00000" + (x + 1);
                                    }
                                    if (x < 9) {
                                        num = "000000" + (x + 1);
                                    }
                                    if (x == 9) {
                                        num = "00000" + (x + 1);
                                    }
                                    if (x == 99) {
                                        num = "0000" + (x + 1);
                                    }
                                    if (x == 999) {
                                        num = "000" + (x + 1);
                                    }
                                    dbs.execSQL("update CONFIGURACION SET INICIOFACTURA = " + num + " where CODCONFIGURACION =1");
                                }
                                // The same number is written a second time through ContentValues
                                // on configuration row 1.
                                ContentValues values1 = new ContentValues();
                                values1.put("INICIOFACTURA", num);
                                dbs.update("CONFIGURACION", values1, "CODCONFIGURACION =1", null);
                            } else {
                                Toast.makeText(getApplicationContext(), "EL ENVÍO DE LA VENTA  NO FUÉ CORRECTO", Toast.LENGTH_SHORT).show();
                            }
                            // Empties the cart view after the send attempt.
                            carrito.setAdapter(null);

                        }

                    } catch (SQLException e) {
                        Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR, INTENTELO DE NUEVO! " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                Toast.makeText(this, "No tiene un tipo de comprobante asignado !", Toast.LENGTH_SHORT).show();
            }
            db.close();
        } else {

            // Without coordinates nothing is saved. Reintentar enables the save button again and
            // starts location updates through locationStart.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle("Atención");
            builder.setMessage("No se encuentra localizacion");
            builder.setCancelable(false);

            builder.setPositiveButton("Reintentar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            guardar.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();

                            locationStart();

                        }
                    });
            builder.show();
        }

    }

    public void Grabar(View v) {
        // The button is disabled first, so a second tap cannot start another save while this one
        // runs.
        guardar.setEnabled(false);// grabar

        if (!GPS_LONGITUD.equals("") && !GPS_LATITUD.equals("")) {


            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

            String selectQuery = "select CODCOMPROBANTE from TIPOCOMPROBANTE where CODCOMPROBANTE = 1";
            Cursor p = db.rawQuery(selectQuery, null);
            if (p.moveToFirst()) {
                CODCOMPROBANTE = p.getString(0);

                CODMONEDA = "1";
                FECHAENVIO = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                FECGRA = FECHAENVIO;

                CODSUCURSAL = codsucursalstock;
                CODUSUARIO = "1";
                CODEMPRESA = "1";
                PORCENTAJEDESCUENTO = "0";
                TOTALDESCUENTO = (String.valueOf(totaldescuento));
                COTIZACION1 = "1";
                COTIZACION2 = "4500";
                TIPOVENTA = "2";
                TIPOPRECIO = "0";
                ESTADO = "0";
                DIRENVIO = "";
                // NROVENTA must have at least seven characters, since everything before its eighth
                // character is dropped.
                NUMVENTATIMBRADO = NROVENTA.substring(7);
                NROTIMBRADO = numeracionTimbrado;

                // The totals start at zero and are accumulated from the lines below. The local
                // header written next gets these zeros until the UPDATE near the end.
                TOTALEXENTA = 0;
                TOTALGRAVADA = 0;
                TOTALIVA = 0;
                CUOTAS = "0";


                CODCHOFER = CODCHOFERES;
                CODRUTA = CODRUTAS;

                CODCONDICION = String.valueOf((Integer.parseInt(MODALIDADPAGO) + 1));
                PROMEDIOCOMISION = "0";

                ENTREGADO = "0";
                NUMCAJA = "1";
                if (CODSUCURSAL.equals("5")) {

                    NUMCAJA = "2";
                }

                // Editing deletes only the local lines and keeps the header and its code. A new
                // sale gets max + 1 and must not reuse a NUMVENTA already stored.
                if (Integer.parseInt(modificar) == 1) {
                    db.execSQL("DELETE FROM VENTASDETALLE WHERE CODVENTA = " + this.codventa);
                    CODVENTA = codventa;
                } else {
                    String selectQuery1 = "select max(CODVENTA), max(NUMVENTA) from VENTAS";
                    Cursor cs = db.rawQuery(selectQuery1, null);
                    if (cs.moveToFirst()) {
                        CODVENTA = cs.getString(0);
                        NUMVENTA = cs.getString(1);
                        if (CODVENTA != null) {
                            CODVENTA = cs.getString(0);
                        } else {
                            CODVENTA = "0";
                        }

                        if (NUMVENTA != null) {
                            NUMVENTA = cs.getString(1);
                        } else {
                            NUMVENTA = "0";
                        }
                        CODVENTA = Integer.toString(Integer.parseInt(CODVENTA) + 1);
                        NUMVENTA = NROVENTA;
                    }
                    // A duplicate sale number ends the save here, before any header or line is
                    // written.
                    Cursor c = db.rawQuery("select NUMVENTA from VENTAS WHERE NUMVENTA = '" + NUMVENTA + "'", null);
                    if (c.moveToFirst()) {

                        Toast.makeText(getApplicationContext(), "Esta Factura ya esta cargada", Toast.LENGTH_LONG).show();
                        return;
                    }


                    AjerureSQLite aju = new AjerureSQLite(getApplicationContext());

                    CANTIDADDETALLE = cantidaddet.getText().toString();

                    aju.InsertVentaCab(CODVENTA, CODMONEDA, CODVENDEDOR, CODCOMPROBANTE, CODCLIENTE,
                            CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMVENTA, FECHAVENTA, PORCENTAJEDESCUENTO,
                            String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA), String.valueOf(TOTALIVA)
                            , TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO,
                            FECGRA, ESTADO, TIPOVENTA, CODPRIORIDAD,
                            DIRENVIO, TIPOPRECIO, CODCONVENTAS,
                            NUMVENTATIMBRADO, CODCHOFER, CODLISTA, CODCONDICION, CODRUTA,
                            PROMEDIOCOMISION, CODPEDIDO, GPS_LATITUD, GPS_LONGITUD, "0", CANTIDADDETALLE, NROTIMBRADO);
                }

                //INSERT VENTAS DETALLE AJERURE
                sqlVentaDetalle = "";
                // The text values go as parameters, in the order of their ? in the batch
                ArrayList<String> valores = new ArrayList<String>();
                // Parses each ListaDetalle record with pos in the same field order as AddCarrito
                // writes it. Separator padding is kept in the values, for example " 10 " for the
                // tax rate.
                for (int i = 0; i < ListaDetalle.size(); i++) {

                    String linea = ListaDetalle.get(i);
                    for (int j = 0; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            pos = j + 1;
                            break;
                        }
                    }

                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            CODPRODUCTO = linea.substring(pos, j);

                            pos = j + 1;
                            break;

                        }
                    }

                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            pos = j + 1;
                            break;

                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            DESCRIPCIONPRODUCTO = linea.substring(pos, j);
                            pos = j + 1;
                            break;
                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            CANTIDADVENTA = linea.substring(pos, j);
                            pos = j + 1;
                            break;

                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            PREBRUTO = linea.substring(pos, j);
                            pos = j + 1;
                            break;

                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            NUMIVA = linea.substring(pos, j);
                            pos = j + 1;
                            break;

                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            COSTOULTIMO = linea.substring(pos, j);
                            pos = j + 1;
                            break;
                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {

                            pos = j + 1;
                            break;
                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {

                            pos = j + 1;
                            break;
                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            COSTOPROMEDIO = linea.substring(pos, j);
                            pos = j + 1;
                            break;
                        }
                    }
                    for (int j = pos; j < linea.length(); j++) {
                        if (linea.charAt(j) == '|') {
                            DESPORCEN = linea.substring(pos, j);
                            pos = j + 1;
                            break;
                        }
                    }
                    // Net price by tax rate. At rate 10, 11000 gives 10000. At rate 5, 10500 gives
                    // 10000.
                    if (NUMIVA.trim().equals("10"))
                    {

                        PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.1);

                    } else {
                        if (NUMIVA.trim().equals("5")) {
                            PRENETO = Double.toString(Double.parseDouble(PREBRUTO) /1.05);
                        } else {
                            // For any other rate the net price is the gross price less its
                            // discount, so 1000 with a discount of 10 gives 900.
                            PRENETO = PREBRUTO;
                            if (!DESPORCEN.trim().equals("0")) {
                                PRENETO = String.valueOf(Double.parseDouble(PREBRUTO) -( (Double.parseDouble(PREBRUTO) * Double.parseDouble(DESPORCEN))/100));
                            }
                        }
                    }
                    // Exempt lines add gross × quantity. The other lines add net × quantity to
                    // TOTALGRAVADA and (gross − net) × quantity to TOTALIVA. Each running total is
                    // rounded to whole units after every line.
                    if (NUMIVA.equals(" 0 ")) {
                        TOTALEXENTA = FormatearDecimales((TOTALEXENTA + (Double.parseDouble(PREBRUTO) * Double.parseDouble(CANTIDADVENTA))), 0);
                    } else {
                        TOTALGRAVADA = FormatearDecimales(TOTALGRAVADA + (Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDADVENTA)), 0);
                        TOTALIVA = FormatearDecimales((TOTALIVA + ((Double.parseDouble(PREBRUTO) - Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDADVENTA))), 0);
                    }

                    LINEANUMERO = String.valueOf(i + 1);
                    PRECIOVENTANETO = Double.toString(FormatearDecimales(Double.parseDouble(PRENETO), 2));
                    PRECIOVENTABRUTO = Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0));
                    PRECIOVENTALISTA = Double.toString(FormatearDecimales(Double.parseDouble(PREBRUTO), 0));
                    IVA = NUMIVA;
                    DESCUENTO = DESPORCEN;
                    PORCENCOMI = "1";

                    AjerureSQLite AD = new AjerureSQLite(getApplicationContext());

                    // Each record becomes a local detail row numbered i + 1 in list order,
                    // whatever number its display row showed.
                    AD.InsertVentaDet(CODPRODUCTO, CODVENTA, CODMONEDA, CANTIDADVENTA, PRECIOVENTABRUTO, PRECIOVENTALISTA, IVA, PRECIOVENTANETO, PORCENCOMI, DESCUENTO, COSTOULTIMO, COSTOPROMEDIO, LINEANUMERO);

                    // Lowers local stock in the configured branch by the quantity sold.
                    db.execSQL(" UPDATE PRODUCTOSUCURSAL SET CANTIDAD =  CANTIDAD - " + CANTIDADVENTA
                            + " WHERE CODPRODUCTO = " + CODPRODUCTO
                            + " AND CODSUCURSAL = " + codsucursalstock);


                    AD.close();

                    // The server detail insert uses @CODIGOV, declared in sqlVenta, instead of the
                    // local code. Its stock update finds the branch by NUMSUCURSAL through a
                    // placeholder, which is why codigostock is added to valores once per line.
                    sqlVentaDetalle = sqlVentaDetalle + " \n\n INSERT INTO VENTASDETALLE (CODPRODUCTO,CODVENTA,CODMONEDA,CANTIDADVENTA,PRECIOVENTABRUTO,PRECIOVENTALISTA,IVA,PRECIOVENTANETO,PORCENCOMI,[DESC],COSTOULTIMO, COSTOPROMEDIO,LINEANUMERO, LINEAPEDIDO) VALUES("
                            + CODPRODUCTO + ",@CODIGOV," + CODMONEDA + "," + CANTIDADVENTA + "," + PRECIOVENTABRUTO + "," + PRECIOVENTALISTA + "," + IVA + "," + PRECIOVENTANETO + "," + PORCENCOMI + "," + DESCUENTO + "," + COSTOULTIMO + "," + COSTOPROMEDIO + "," + LINEANUMERO + "," + LINEAPEDIDO + ")"


                            + "\n\n UPDATE PRODUCTOSUCURSAL SET CANTIDAD = CANTIDAD - " + CANTIDADVENTA + " WHERE CODPRODUCTO = " + CODPRODUCTO + " AND CODSUCURSAL = (SELECT CODSUCURSAL FROM SUCURSAL WHERE NUMSUCURSAL = ?  )";
                    valores.add(codigostock);

                }

                // The nine header text values are inserted at the front of valores, ahead of the
                // per-line branch codes already there, because the header's placeholders come
                // first in the joined batch. Across header, lines, cash entry, cards and cheques,
                // the order of the placeholders must match valores exactly.
                sqlVenta = "";
                //INSERTAR LA VENTA
                valores.addAll(0, Arrays.asList(NUMVENTA, FECHAVENTA, FECHAENVIO, FECGRA, DIRENVIO, NUMVENTATIMBRADO,
                        GPS_LATITUD, GPS_LONGITUD, NROTIMBRADO));

                // @CODIGOV becomes the server's max(CODVENTA) + 1, or 1 for an empty table. This
                // header is built after the line loop, so the totals it embeds are the ones just
                // accumulated.
                sqlVenta = sqlVenta + "\n DECLARE @CODIGOV AS NUMERIC(18) \n"
                        + "BEGIN \n"
                        + "       SET @CODIGOV = (SELECT ISNULL(MAX(CODVENTA), 0) + 1 FROM VENTAS) \n"
                        + "END \n"
                        + "INSERT INTO VENTAS (CODVENTA,CODMONEDA,CODVENDEDOR,CODCOMPROBANTE,CODCLIENTE,CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMVENTA,FECHAVENTA,FECHAENVIO,PORCENTAJEDESCUENTO,TOTALEXENTA,"
                        + "TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2,MODALIDADPAGO,FECGRA,ESTADO,TIPOVENTA,CODPRIORIDAD,DIRENVIO,TIPOPRECIO,"
                        + "CODCONVENTAS,NUMVENTATIMBRADO,CODCHOFER,CODLISTA,CODCONDICION,CODRUTA,PROMEDIOCOMISION,CODPEDIDO,GPS_LATITUD,GPS_LONGITUD,NROTIMBRADO,CANTIDADDETALLE) "
                        + "values (@CODIGOV,"
                        + CODMONEDA + ","
                        + CODVENDEDOR + ","
                        + CODCOMPROBANTE + ","
                        + CODCLIENTE + ","
                        + CODSUCURSAL + ","
                        + CODUSUARIO + ","
                        + CODEMPRESA + ","
                        + "?,"
                        + "?,"
                        + "?,"
                        + PORCENTAJEDESCUENTO + ","
                        + TOTALEXENTA + ","
                        + TOTALGRAVADA + ","
                        + TOTALIVA + ","
                        + TOTALDESCUENTO + ","
                        + COTIZACION1 + ","
                        + COTIZACION2 + ","
                        + MODALIDADPAGO + ","
                        + "?,"
                        + ESTADO + ","
                        + TIPOVENTA + ","
                        + CODPRIORIDAD + ","
                        + "?,"
                        + TIPOPRECIO + ","
                        + CODCONVENTAS + ","
                        + "?,"
                        + CODCHOFER + ","
                        + CODLISTA + ","
                        + CODCONDICION + ","
                        + CODRUTA + ","
                        + PROMEDIOCOMISION + ","
                        + CODPEDIDO + ","
                        + "?,"
                        + "?,"
                        + "?,"
                        + CANTIDADDETALLE + ")";

                // The next local cash entry code is max + 1, or 1 for an empty table. It is used
                // for the local cash, payment-form and card records.
                String selectQuery1 = "select max(CODINGRESO) from CAJAINGRESOS";
                Cursor cs = db.rawQuery(selectQuery1, null);
                if (cs.moveToFirst()) {
                    CODINGRESOIN = cs.getString(0);
                    if (CODINGRESOIN != null) {
                        CODINGRESOIN = cs.getString(0);
                    } else {
                        CODINGRESOIN = "0";
                    }
                    CODINGRESOIN = Integer.toString(Integer.parseInt(CODINGRESOIN) + 1);
                }

                cs.close();
                //PROCESO DE CAJAFACTURASCOBRADAS

                if (MODALIDADPAGO.equals("0")) {

                    // Only cash-mode ("0") sales get a local cash entry, its link to the sale, and
                    // one payment-form row per entry, with dots removed from each amount.
                    AjerureSQLite aju = new AjerureSQLite(getApplicationContext());
                    aju.InsertCajaIngresos(CODINGRESOIN, null, CODUSUARIO, CODEMPRESA, NUMCAJA, CODMONEDA, COTIZACION1, COTIZACION2, null, FECHAVENTA, "1", null, FECGRA);

                    db.execSQL("INSERT INTO CAJAFACTURASCOBRADAS VALUES(" + CODINGRESOIN + "," + CODVENTA + ")");

                    for (int i = 0; i < listaFormaCobro.size(); i++) {

                        String lineaFormacobro = listaFormaCobro.get(i);
                        String codforcobro = "";
                        String importe = "0";

                        for (int j = 0; j < lineaFormacobro.length(); j++) {
                            if (lineaFormacobro.charAt(j) == '|') {
                                codforcobro = lineaFormacobro.substring(0, j);
                                j++;
                                pos = j;
                                break;
                            }
                        }

                        for (int j = pos; j < lineaFormacobro.length(); j++) {
                            if (lineaFormacobro.charAt(j) == '|') {

                                j++;
                                pos = j;
                                break;

                            }
                        }

                        for (int j = pos; j < lineaFormacobro.length(); j++) {
                            if (lineaFormacobro.charAt(j) == '|') {
                                importe = lineaFormacobro.substring(pos, j).replace(".", "");
                                j++;
                                pos = j;
                                break;
                            }
                        }

                        String idformacobro = String.valueOf(i + 1);

                        aju.InsertCajaFormaCobro(idformacobro, CODINGRESOIN, codforcobro, CODMONEDA, COTIZACION1, COTIZACION2, importe, null);


                    }

                    aju.close();
                } else {

                    // Credit-mode batches end by selecting the new server sale code as VALUE.
                    // Cash-mode batches end with the select in consultaCajaingresos, which also
                    // returns VALUE.
                    sqlVenta = sqlVenta + "\n SELECT @CODIGOV AS VALUE ";
                }


                // These pieces are cleared so that a credit-mode batch holds only the header and
                // the lines.
                sqlCajaFormaCobro = "";
                sqlTarjeta = "";
                sqlCheque = "";
                consultaCajaingresos = "";

                if (MODALIDADPAGO.equals("0")) { //CONTADO
                    //CAJAINGRESOS
                    consultaCajaingresos = consultaCajaingresos
                            + "\n\n DECLARE @CODIGO AS NUMERIC(18) \n"
                            + "BEGIN \n"
                            + "       SET @CODIGO = (SELECT ISNULL(MAX(CODINGRESO), 0) + 1 FROM CAJAINGRESOS) \n"
                            + "END \n"
                            + "INSERT INTO CAJAINGRESOS(CODINGRESO, TIPOINGRESO, \n"
                            + "CODUSUARIO, CODEMPRESA, NUMCAJA, CODMONEDA, COTIZACION1, \n"
                            + "COTIZACION2, VUELTO, FECINGRESO, FECGRA, OBSERVACION, \n"
                            + "CODCOBRADOR) VALUES(@CODIGO,  \n"
                            + "0, 1, "
                            + CODEMPRESA + ", " + NUMCAJA + ", " + CODMONEDA + ", " + COTIZACION1 + ", " + COTIZACION2 + ", 0 , ?" +
                            ", GETDATE(), 'VENTA INGRESADA DESDE MOVIL AJERURE', 1)  \n"
                            + "INSERT INTO CAJAFACTURASCOBRADAS(CODINGRESO, CODVENTA) \n"
                            + "VALUES(@CODIGO, @CODIGOV) \n"
                            + "SELECT @CODIGO AS INGRESO, @CODIGOV AS VALUE";
                    // Value for the single placeholder in the cash entry SQL above, which is the
                    // sale date. It follows the line values because consultaCajaingresos comes
                    // after sqlVentaDetalle in the batch.
                    valores.add(FECHAVENTA);

                    //CAJA FORMA COBRO
                    for (int d = 0; d < listaFormaCobro.size(); d++) {

                        // Payment-form inserts carry their values inline with no placeholders, so
                        // valores is not touched here.
                        String codformacobro = listaFormaCobro.get(d);
                        String codforcobro = "";
                        String importe = "0";

                        for (int w = 0; w < codformacobro.length(); w++) {
                            if (codformacobro.charAt(w) == '|') {     //CODIGO FORMA COBRO
                                codforcobro = codformacobro.substring(0, w);
                                w++;
                                pos = w;
                                break;
                            }
                        }

                        for (int w = pos; w < codformacobro.length(); w++) {
                            if (codformacobro.charAt(w) == '|') {
                                w++;
                                pos = w;
                                break;
                            }
                        }

                        for (int w = pos; w < codformacobro.length(); w++) {
                            if (codformacobro.charAt(w) == '|') {            //TOTAL FORMA COBRO
                                importe = codformacobro.substring(pos, w);
                                w++;
                                pos = w;
                                break;
                            }
                        }


                        sqlCajaFormaCobro = sqlCajaFormaCobro + "\n\n INSERT INTO CAJAFORMACOBRO " +
                                "(CODFORMACOBRO, CODINGRESO, CODFORCOBRO, " +
                                "CODMONEDA, COTIZACION1, COTIZACION2, " +
                                "IMPORTE)" +
                                "VALUES(" + (d + 1) + ", @CODIGO, " + codforcobro + ", 1, 1, 4500, " + importe + ")";
                    }


                    //CAJA FORMA TARJETA
                    AjerureSQLite aju = new AjerureSQLite(getApplicationContext());
                    // Each card is written both locally and into the batch. Its number goes
                    // through one placeholder, added to valores in the same loop order.
                    for (int c = 0; c < listaTarjeta.size(); c++) {

                        String codtarjeta = listaTarjeta.get(c);
                        String codtarj = "0";
                        String numtarj = "";
                        String importe = "";
                        for (int w = 0; w < codtarjeta.length(); w++) {
                            if (codtarjeta.charAt(w) == '|') {     //CODIGO TARJETA
                                codtarj = codtarjeta.substring(0, w);
                                w++;
                                pos = w;
                                break;
                            }
                        }


                        for (int w = pos; w < codtarjeta.length(); w++) {
                            if (codtarjeta.charAt(w) == '|') {     //NRO TARJETA
                                numtarj = codtarjeta.substring(pos, w);
                                w++;
                                pos = w;
                                break;
                            }
                        }

                        for (int w = pos; w < codtarjeta.length(); w++) {
                            if (codtarjeta.charAt(w) == '|') {     //IMPORTE
                                importe = codtarjeta.substring(pos, w);
                                w++;
                                pos = w;
                                break;
                            }
                        }


                        sqlTarjeta = sqlTarjeta + "\n\n INSERT INTO CAJATARJETAS" +
                                "(CODFORMACOBRO, CODINGRESO, CODTARJETA, " +
                                "NUMTARJETA, IMPORTE, ESTADO, " +
                                "CODMONEDA, COTIZACION1, COTIZACION2)" +
                                "VALUES(" + (c + 1) + ",@CODIGO," + codtarj + ",?," + importe + ",0, 1, 1, 4500)";
                        valores.add(numtarj);
                        aju.InsertCajaTarjeta(String.valueOf(c + 1), CODINGRESOIN, codtarj, numtarj, importe, "0", "1", "1", "4500");
                    }
                    aju.close();

                    //CHEQUES
                    for (int c = 0; c < listaCheque.size(); c++) {
                        // Cheques go only to the batch. Each one adds three placeholders, filled
                        // in order by cheque number, due date and drawer.
                        String lineache = listaCheque.get(c);
                        String codbanco = "0";
                        String numcheque = "";
                        String fechavcto = "";
                        String librador = "";
                        String importe = "";
                        for (int k = 0; k < lineache.length(); k++) {
                            if (lineache.charAt(k) == '|') {     // CODIGO BANCO
                                codbanco = lineache.substring(0, k);
                                k++;
                                pos = k;
                                break;
                            }
                        }

                        for (int k = pos; k < lineache.length(); k++) {
                            if (lineache.charAt(k) == '|') {     // NUMERO CHEQUE
                                numcheque = lineache.substring(pos, k);
                                k++;
                                pos = k;
                                break;
                            }
                        }

                        for (int k = pos; k < lineache.length(); k++) {
                            if (lineache.charAt(k) == '|') {     // FECHA VENCIMIENTO
                                fechavcto = lineache.substring(pos, k);
                                k++;
                                pos = k;
                                break;
                            }
                        }

                        for (int k = pos; k < lineache.length(); k++) {
                            if (lineache.charAt(k) == '|') {     // LIBRADOR
                                librador = lineache.substring(pos, k);
                                k++;
                                pos = k;
                                break;
                            }
                        }
                        for (int k = pos; k < lineache.length(); k++) {
                            if (lineache.charAt(k) == '|') {     // IMPORTE
                                importe = lineache.substring(pos, k);
                                k++;
                                pos = k;
                                break;
                            }
                        }


                        sqlCheque = sqlCheque + "\n\n INSERT INTO CAJACHEQUESRECIBIDOS" +
                                "(CODFORMACOBRO, CODINGRESO,  CODBANCO, NUMCHEQUE, CODMONEDA, CODSUCURSAL" +
                                ", CODESTADO, CODUSUARIO, CODEMPRESA," +
                                "FECHAVCTO," +
                                "IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR)" +
                                "VALUES" +
                                "(" + (c + 1) + "," +
                                "@CODIGO" + "," +
                                codbanco + "," +
                                "?," +
                                "1" + "," +
                                CODSUCURSAL + "," + " 1,1,1," +
                                "?," +
                                importe + ", 1, 4500, GETDATE(),?)";
                        // Appended in the same order as the placeholders appear in this cheque's
                        // insert.
                        valores.addAll(Arrays.asList(numcheque, fechavcto, librador));


                    }
                }

                //INSERCION DE VENTA

                Intent intent = new Intent(this, EnviarVentaService.class);
                // Any running instance of the service is stopped before the start request that
                // carries this sale's batch.
                stopService(intent);

                Intent envio = new Intent(this, EnviarVentaService.class);
                envio.putExtra("sqlVenta", sqlVenta + sqlVentaDetalle + consultaCajaingresos + sqlCajaFormaCobro + sqlTarjeta + sqlCheque);

                // The service receives the joined batch, the local sale code and the placeholder
                // values, in the order they appear in the batch.
                envio.putExtra("codventa", CODVENTA);
                envio.putExtra("valores", valores);
                startService(envio);


                //        ACTUALIZA EL TOTAL DE LA VENTA

                CANTIDADDETALLE = cantidaddet.getText().toString();

                // Replaces the zero totals of the local header with the accumulated ones and
                // stores the final line count.
                db.execSQL("UPDATE VENTAS SET TOTALEXENTA=" + TOTALEXENTA + ", TOTALGRAVADA=" + TOTALGRAVADA + ", CANTIDADDETALLE=" + CANTIDADDETALLE + ", TOTALIVA=" + TOTALIVA + " WHERE CODVENTA=" + CODVENTA);

                //INICIO GENERAR EL CODIGO PARA la Configuracion
                SQLiteDatabase dbs = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

                String selectQuery12 = "SELECT MAX(INICIOFACTURA)  FROM CONFIGURACION where CODCONFIGURACION =1";

                Cursor cs1 = dbs.rawQuery(selectQuery12, null);

                if (cs1.moveToFirst()) {

                    String numero = cs1.getString(0);
                    int x = Integer.parseInt(numero);

                    // Builds x + 1 with leading zeros by the size of x, so 123 gives "0000124".
                    // The checks for 99 and 999 run last and give "0000100" and "0001000".
                    if (x >= 1000000 && x <= 10000000) {
                        num = "" + (x + 1);
                    }
                    if (x >= 100000 && x < 1000000) {
                        num = "0" + (x + 1);
                    }
                    if (x >= 10000 && x < 100000) {
                        num = "00" + (x + 1);
                    }
                    if (x >= 1000 && x < 10000) {
                        num = "000" + (x + 1);
                    }
                    if (x > 99 && x < 1000) {
                        num = "0000" + (x + 1);
                    }
                    if (x > 9 && x < 100) {
                        num = "00000" + (x + 1);
                    }
                    if (x <= 9) {
                        num = "000000" + (x + 1);
                    }
                    if (x == 99) {
                        num = "0000" + (x + 1);
                    }
                    if (x == 999) {
                        num = "000" + (x + 1);
                    }
                    // Only new sales advance the invoice counter.
                    if (Integer.parseInt(modificar) != 1) {
                        dbs.execSQL("update CONFIGURACION SET INICIOFACTURA = " + num + " where CODCONFIGURACION =1");
                    }


                }
                cs1.close();


                // After saving, the user either prints this sale or leaves through cancelar, which
                // returns to VentaActivity for a new sale.
                AlertDialog.Builder builder = new AlertDialog.Builder(VentaDetalle.this);
                builder.setTitle("Importante");// el titulo
                builder.setMessage("¿ Desea imprimir comprobante?");
                builder.setCancelable(false);

                builder.setPositiveButton("Confirmar",
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog, int which) {

                                imprimir(CODVENTA);
                            }
                        });

                builder.setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                cancelar();

                            }
                        });

                builder.show();

            } else {
                Toast.makeText(this, "No tiene un tipo de comprobante asignado !", Toast.LENGTH_SHORT).show();
            }
            db.close();
        } else {

            // No coordinates means nothing is written. Reintentar enables the button again and
            // asks for location through locationStart.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle("Atención");
            builder.setMessage("No se encuentra localizacion");
            builder.setCancelable(false);

            builder.setPositiveButton("Reintentar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            guardar.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();

                            locationStart();

                        }
                    });
            builder.show();
        }

    }

    /**
     * Lifts row codelim back into the entry fields for re-editing. It takes the line number from
     * the display row (the text before " |", so "3" from "3 | ..."), reloads that stored line of
     * codventa from VENTASDETALLE and fills name, quantity, price and barcode. It then locks the
     * barcode field, sets mod to 1 and removes the row through Borrar. AddCarrito later re-adds
     * the line under the same number.
     */
    public void Modificar() {
        SQLiteDatabase db1 = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String linea = ListaDetalleMostrar.get(codelim);
        for (int j = 0; j < linea.length(); j++) {
            if (linea.charAt(j) == '|') {
                pos = j + 1;
                LINEANUMERO = linea.substring(0, j - 1);
                break;
            }
        }

        // Both codventa and LINEANUMERO are concatenated unquoted, so they must be numeric text.
        String selectQuery1 = "SELECT VD.CODPRODUCTO, LINEANUMERO, RTRIM(P.DESPRODUCTO)AS DESPRODUCTO, VD.CANTIDADVENTA, \n" +
                "VD.PRECIOVENTABRUTO, VD.PRECIOVENTANETO, VD.PRECIOVENTALISTA,VD.IVA, VD.COSTOULTIMO, IVA.COHEFICIENTE, P.CODIGOBARRA \n" +
                "FROM VENTASDETALLE VD \n" +
                "INNER JOIN PRODUCTOS P ON VD.CODPRODUCTO = P.CODPRODUCTO\n" +
                "INNER JOIN IVA IVA ON P.CODIVA = IVA.CODIVA WHERE CODVENTA =  " + codventa + " AND LINEANUMERO = " + LINEANUMERO;
        Cursor c1 = db1.rawQuery(selectQuery1, null);
        if (c1.moveToNext()) {
            CODPRODUCTO = c1.getString(0);
            LINEANUMERO = c1.getString(1);
            DESPRODUCTO = c1.getString(2);
            CANTIDADVENTA = c1.getString(3);
            // Read as a double and turned back into text, so a stored 1100 becomes "1100.0", the
            // same form ConsultaProducto produces.
            PREBRUTO = Double.toString(c1.getDouble(4));
            PRENETO = c1.getString(5);

            PRECIOVENTALISTA = c1.getString(6);
            NUMIVA = c1.getString(7);
            COSTOULTIMO = c1.getString(8);
            COHEFICIENTE = c1.getString(9);
        }
        nomprod.setText(DESPRODUCTO);
        canprod.setText(CANTIDADVENTA);
        precprod.setText(PREBRUTO);
        codprod.setText(c1.getString(10));
        // The barcode stays fixed while a line is being modified, so only its quantity and
        // discount can change.
        codprod.setEnabled(false);
        mod = 1;
        Borrar();
    }

    /**
     * Print button. It prints codventa, which comes from the extras when editing and is also set
     * by Grabar_ANT after a send.
     */
    public void Mandar_impresion(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Importante");// el titulo
        builder.setMessage("¿ Desea imprimir comprobante?");
        builder.setCancelable(false);
        builder.setPositiveButton("Si",
                new DialogInterface.OnClickListener() {

                    public void onClick(
                            DialogInterface dialog, int which) {

                        imprimir(codventa);
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();


                    }
                });
        builder.show();

    }

    /**
     * Opens the print screen for the given sale code, passing modificar along with it.
     */
    public void imprimir(String cod) {

        Intent i = new Intent(this, Impresion.class);
        i.putExtra("codventa", cod);
        i.putExtra("modificar", modificar);
        this.startActivity(i);

    }

    /**
     * Editing simply closes the screen. A new sale opens VentaActivity with the same user and then
     * closes this screen, so the next sale starts fresh.
     */
    public void cancelar() {

        if (Integer.parseInt(modificar) == 1) {
            finish();
        } else {
            Intent intent = new Intent(this, VentaActivity.class);
            intent.putExtra("user", user);
            intent.putExtra("coduser", coduser);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Opens the location settings screen when the GPS provider is off, but still continues. With
     * permission granted, it registers a new Localizacion on the network and GPS providers with no
     * minimum time or distance. Without permission, it requests fine location with code 1000 and
     * returns.
     */
    public void locationStart() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final VentaDetalle.Localizacion Local = new VentaDetalle.Localizacion();
        Local.setMainActivity(this);
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }
        // Providers are registered only if the device lists them, because unknown providers make
        // requestLocationUpdates throw.
        if (mlocManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        if (mlocManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. A granted location permission restarts locationStart.
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationStart();
        }
    }

    /**
     * For a location whose latitude and longitude are both non-zero, it asks Geocoder for one
     * address. An IOException from the lookup is printed and not rethrown.
     */
    public void setLocation(Location loc) {
        //Obtener la direccion de la calle a partir de la latitud y la longitud
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder =
                        new Geocoder(this, Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(
                        loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty()) {
                    Address DirCalle = list.get(0);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Editing closes the screen at once. A new sale asks for confirmation first, and only Si runs
     * the default back behaviour.
     */
    @Override
    public void onBackPressed() {

        if (Integer.parseInt(modificar) == 1) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Importante");// el titulo
            builder.setMessage("¿ Desea Cancelar la Venta?");
            builder.setCancelable(false);
            builder.setPositiveButton("Si",
                    new DialogInterface.OnClickListener() {

                        public void onClick(
                                DialogInterface dialog, int which) {
                            VentaDetalle.super.onBackPressed();
                        }
                    });

            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {


                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();


                        }
                    });
            builder.show();
        }
    }


    /**
     * Search button handler. It runs the same lookup as Enter in the barcode field.
     */
    public void Busqueda(View v) {
        ConsultaProducto();
    }

    /**
     * Formats a number with "###,###.##" and then replaces commas with dots. With a locale that
     * groups with commas, 1234567 becomes "1.234.567". Callers remove the dots again before
     * parsing.
     */
    public String ponerPuntos(double numero) {
        return new DecimalFormat("###,###.##").format(numero).replace(",", ".");
    }

    /**
     * Inner, non-static listener, so onLocationChanged writes the enclosing activity's GPS fields
     * directly. mainActivity is only stored through setMainActivity, which locationStart calls.
     */
    public class Localizacion implements LocationListener {
        VentaDetalle mainActivity;


        public VentaDetalle getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(VentaDetalle mainActivity) {
            this.mainActivity = mainActivity;
        }

        /**
         * Each fix overwrites both coordinates with plain decimal text. The next Grabar call sends
         * whatever values are there at that moment.
         */
        @Override
        public void onLocationChanged(Location loc) {
            // Este metodo se ejecuta cada vez que el GPS recibe nuevas coordenadas
            // debido a la deteccion de un cambio de ubicacion
            GPS_LATITUD = loc.getLatitude() + "";
            GPS_LONGITUD = loc.getLongitude() + "";

        }

        @Override
        public void onProviderDisabled(String provider) {


        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        /**
         * Logs provider status changes under the tag "debug" and changes no state.
         */
        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;

            }


        }

    }


}
