/*
 * Runs the header step of a sale: it resolves a seller and a customer from typed codes against
 * local SQLite tables, builds the next invoice number from configuration row 1, and shows the
 * device coordinates. An empty code field opens a list screen, whose result comes back through
 * onActivityResult and reruns the same lookup. On confirmation the collected values go as extras
 * to VentaDetalle. On refusal, NotificacionVenta stores a reason row locally and, when
 * MainActivity reports a connection, also on a remote database. Two listeners write into lat and
 * lon. locationListenerGPS is started in onCreate and removes itself once lat no longer reads
 * "...". Localizacion is started by locationStart and stays until it is replaced or onDestroy
 * runs.
 */
package com.valvinix.ajeruremovilservilibro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VentaActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    private RadioButton contado;
    private RadioButton credito;
    private EditText codven;
    private EditText codcli;
    private TextView user;
    private TextView lat;
    private TextView lon;
    private TextView fecven;
    private TextView dir;
    private TextView nomven;
    private TextView nomcli;
    private TextView tipo;
    private TextView ruc;
    private TextView direccion;
    private TextView telefono;
    private TextView nrofac;

    /**
     * Last coordinates received by locationListenerGPS, stored here before the UI-thread runnable
     * copies them into lon and lat.
     */
    double latitudeGPS, longitudeGPS;
    /**
     * Invoice number without separators, built by generarNumearacionFactura from the branch, the
     * point of sale and the next counter digits, and sent to VentaDetalle as NROVENTA.
     */
    public String numVentas;
    /**
     * Seller code taken from the "coduser" extra. It is sent back as "coduser" and stored as
     * CODVENDEDOR in notification rows, while codvenE holds the CODVENDEDOR column of the row
     * matched in ConsultaVendedor.
     */
    public String CODVENDEDOR;
    /**
     * CODCLIENTE of the customer matched by ConsultaCliente; the CODCLIENTE field below receives
     * the same value for notification rows.
     */
    public String codcliE;
    public String codvenE;
    /**
     * CODLISTA column of the matched customer, sent to VentaDetalle as LISTA.
     */
    public String CODLISTA;
    public String CODCLIENTE;
    public String  codruta;
    /**
     * Values from CONFIGURACION row 1: the invoice counter that generarNumearacionFactura
     * increments, the point of sale, the branch and TIMBRADO. They are read in onCreate and read
     * again in generarNumearacionFactura.
     */
    private String facinicio;
    private String puntoventa;
    private String sucursal;
    private String Nrotimbrado;
    private TextView timbradonumero;
    /**
     * Fields of the NOTIFICACIONVENTA row built when a reason is picked; the same values feed both
     * the local insert and the remote insert.
     */
    public String CODTIPONOTIFICACION;
    public String GPS_LATITUD;
    public String GPS_LONGITUD;
    public String FECHANOTIFICACION;
    public String FECGRA;
    public String CODNOTIFICACION;
    public String CODUSUARIO;
    public String CODEMPRESA;
    /**
     * Write index into the reason array while NotificacionVenta fills it.
     */
    int conteo;
    public String codchofer;

    /**
     * Fetched in onCreate and used by toggleGPSUpdates and onDestroy, while locationStart fetches
     * its own reference.
     */
    LocationManager locationManager;
    /**
     * Listener created by locationStart. A previous one is removed before it is replaced, and the
     * current one is removed in onDestroy.
     */
    Localizacion Local;
    /**
     * Activity instance made with new, used only to call ConexionBD and read CONEX in
     * NotificacionVenta.
     */
    MainActivity Main = new MainActivity();


    /**
     * Binds the views, fills in the seller from the launching intent, starts location updates,
     * shows today's date and loads the invoice configuration. The screen closes at once if any of
     * the four configuration values is empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venta);
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        contado = (RadioButton)findViewById(R.id.contado);
        credito = (RadioButton)findViewById(R.id.credito);
        codven  = (EditText)findViewById(R.id.codven);
        codcli  = (EditText)findViewById(R.id.codcli);
        dir     = (TextView)findViewById(R.id.dir);
        user    = (TextView)findViewById(R.id.user);
        lat     = (TextView)findViewById(R.id.lat);
        lon     = (TextView)findViewById(R.id.lon);
        fecven  = (TextView)findViewById(R.id.fecven);
        nomven = (TextView)findViewById(R.id.nomven);
        nomcli = (TextView)findViewById(R.id.nomcli);
        tipo   = (TextView)findViewById(R.id.tipo);
        ruc    = (TextView)findViewById(R.id.ruc);
        direccion = (TextView)findViewById(R.id.direccion);
        telefono = (TextView)findViewById(R.id.telefono);
        nrofac  =  (TextView)findViewById(R.id.nrofac);
        timbradonumero  =  (TextView)findViewById(R.id.timbradonumero);
        // A seller is filled in only when the intent carries both "user" and "coduser".
        // ConsultaVendedor then resolves the name; for an unknown code it clears codven, and that
        // sends focus to codven below.
        Bundle extras = getIntent().getExtras();
        if (extras.getString("coduser") != null && extras.getString("user") != null ) {
            user.setText(extras.getString("user"));
            CODVENDEDOR = extras.getString("coduser");
            codven.setText(CODVENDEDOR);
            ConsultaVendedor();
        }

        // The date is shown as day-month-year with dashes, and the same text goes to VentaDetalle
        // as fecven.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String fechaActual = sdf.format(new Date());

        toggleGPSUpdates();

        fecven.setText(fechaActual);
        if(codven.getText().toString().equals("")){
            codven.requestFocus();
        }
        else {
            codcli.requestFocus();
        }

        // Enter runs the lookup on key down only, and returning true consumes the event. All other
        // keys fall through to normal handling.
        codven.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    ConsultaVendedor();
                    return true;                }
                return false;
            }
        });
        codcli.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    ConsultaCliente();
                    return true;                }
                return false;
            }
        });

        // A tap on the customer field also runs the lookup, which opens the customer list when the
        // field is empty.
        codcli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConsultaCliente();
            }
        });
        AjerureSQLite obj = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = obj.getWritableDatabase();


        // MAX with no GROUP BY always yields exactly one result row, and IFNULL turns a missing
        // row or a NULL column into an empty string, so the four fields are never null after this
        // query.
        Cursor c = db.rawQuery("SELECT IFNULL(MAX(INICIOFACTURA),''),IFNULL(MAX(PUNTOVENTA), ''), IFNULL(MAX(NUMSUCURSAL),''),IFNULL(MAX(TIMBRADO),'') " +
                "FROM CONFIGURACION where CODCONFIGURACION =1 ", null);


        // The break makes this run at most once, like an if. The raw number shown here is replaced
        // by the padded one from generarNumearacionFactura.
        while(c.moveToFirst()) {
            facinicio=c.getString(0);
            puntoventa=c.getString(1);
            sucursal=c.getString(2);
            Nrotimbrado=c.getString(3);

            nrofac.setText(sucursal+"--"+puntoventa+"-"+facinicio);
            timbradonumero.setText(Nrotimbrado);
            break;
        }
        c.close();
        db.close();

        // An empty value means row 1 is missing or incomplete. The Toast is shown and finish
        // closes the screen, but the method still runs to its end.
        if(facinicio.equals("") || puntoventa.equals("") || sucursal.equals("") || Nrotimbrado.equals("")){
            Toast.makeText(this, "Verificar Configuracion", Toast.LENGTH_LONG).show();
           finish();
        }
        else{
            generarNumearacionFactura();
        }
    contado.requestFocus();

    }

    /**
     * Request code 1 comes from ConsultaVendedor and code 2 from ConsultaCliente. The picked code
     * arrives in the "datos" extra and is looked up again so the name fields refresh. A cancelled
     * pick leaves the fields unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String codigo = data.getStringExtra("datos");
                codven.setText(codigo);
                ConsultaVendedor();
            }
        }

        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String codigo = data.getStringExtra("datos");
                codcli.setText(codigo);
                ConsultaCliente();
            }
        }

    }

    /**
     * While lat reads "...", updates are requested from the network and GPS providers every 5000
     * ms with no minimum distance. Once lat holds anything else, the same listener is removed, so
     * a later call turns updates off. If both location permissions are missing, a fine-location
     * request with code 1000 is made instead, and its result leads to locationStart rather than
     * back here.
     */
    public void toggleGPSUpdates() {        //Evento que solicita las actualizaciones de ubicacion mediante GPS y la red
        if(!lat.getText().toString().equals("...")) {
            locationManager.removeUpdates(locationListenerGPS);
        } else {
            if (ActivityCompat.checkSelfPermission(VentaActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(VentaActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION  }, 1000);
                return;
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locationListenerGPS );
            }
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListenerGPS);
            }
        }
    }

    private final LocationListener locationListenerGPS = new LocationListener() {//Evento que se encarga de leer las cordenadas conforme las va obteniendo independientemente de la ubicacion realizada
        public void onLocationChanged(Location location) {
            longitudeGPS = location.getLongitude();
            latitudeGPS = location.getLatitude();
            runOnUiThread(new Runnable() { //Método propio de las activity
                public void run() {
                    lon.setText(longitudeGPS+"");
                    lat.setText(latitudeGPS+"");
                }
            });
                // The listener is registered from onCreate on the main thread, so its callbacks
                // arrive there and runOnUiThread sets the text at once. This check then sees the
                // new latitude, and toggleGPSUpdates removes the listener after the first reading.
                if(!lat.getText().toString().equals("...")) {
                    toggleGPSUpdates();
                }
        }
        // Provider and status changes are ignored by this listener.
        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras){}
    };

    /**
     * Rereads row 1 and builds the displayed invoice number as branch-point-counter, padding the
     * branch and point to three digits and the incremented counter to seven. For example, sucursal
     * "1", puntoventa "2" and facinicio "42" give "001-002-0000043" on screen and "0010020000043"
     * in numVentas. The counter stored in CONFIGURACION is not changed here.
     */
    public void generarNumearacionFactura() {
        AjerureSQLite obj = new AjerureSQLite(getApplicationContext());

        SQLiteDatabase db = obj.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT MAX(INICIOFACTURA),MAX(PUNTOVENTA), MAX(NUMSUCURSAL),MAX(TIMBRADO) " +
                "FROM CONFIGURACION where CODCONFIGURACION =1",null);

        // Same one-pass read as in onCreate; onCreate calls this method only when all four values
        // were non-empty.
        while(c.moveToFirst()) {
            facinicio=c.getString(0);
            puntoventa=c.getString(1);
            sucursal=c.getString(2);
            Nrotimbrado=c.getString(3);
            break;
        }
        String sucurs = "";

        // A code that is already three characters long is used as it is.
        if(sucursal.length()==3){
            sucurs=sucursal;

        }

        // Codes with fewer than three characters are padded with leading zeros, so "1" becomes
        // "001" and "12" becomes "012". parseInt throws if the column holds text that is not a number.
        if(sucursal.length()<3){
            sucurs=String.format("%03d", Integer.parseInt(sucursal.toString()));
        }

        String punto = "";
        // The point of sale follows the same padding rule as the branch, so "7" becomes "007".
        if(puntoventa.length()==3){
            punto=puntoventa;
        }

        if(puntoventa.length()<3){
            punto=String.format("%03d", Integer.parseInt(puntoventa.toString()));
        }

        // Each range adds as many zeros as keep the incremented counter at seven digits. For
        // example, 1234 falls in 1000 to 9999 and gives "000" + 1235 = "0001235". Values from
        // 1000000 to 10000000 get no padding.
        String inifactura = "";
        if(Integer.parseInt(facinicio.toString())>=1000000 && Integer.parseInt(facinicio.toString())<=10000000){
            inifactura=""+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())>=100000 && Integer.parseInt(facinicio.toString())<1000000){
            inifactura="0"+(Integer.parseInt(facinicio.toString())+1);
        }
        if(Integer.parseInt(facinicio.toString())>=10000 && Integer.parseInt(facinicio.toString())<100000){
            inifactura="00"+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())>=1000 && Integer.parseInt(facinicio.toString())<10000){
            inifactura="000"+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())>=100 && Integer.parseInt(facinicio.toString())<1000){
            inifactura="0000"+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())>9 && Integer.parseInt(facinicio.toString())<100){
            inifactura="00000"+(Integer.parseInt(facinicio.toString())+1);
        }
        // Values 0 to 8 get six zeros, so 0 gives "0000001". The value 9 matches none of the
        // ranges above and is settled by the exact checks below.
        if(Integer.parseInt(facinicio.toString())<9){
            inifactura="000000"+(Integer.parseInt(facinicio.toString())+1);
        }

        // The exact values 9, 99, 999, 9999, 99999 and 999999 roll over to one more digit when
        // incremented, so they take one zero fewer than their range. For example, 9 gives
        // "00000" + 10 = "0000010" and 999 gives "000" + 1000 = "0001000".
        if(Integer.parseInt(facinicio.toString())==9){
            inifactura="00000"+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())==99){
            inifactura="0000"+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())==999){
            inifactura="000"+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())==9999){
            inifactura="00"+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())==99999){
            inifactura="0"+(Integer.parseInt(facinicio.toString())+1);
        }

        if(Integer.parseInt(facinicio.toString())==999999){
            inifactura=""+(Integer.parseInt(facinicio.toString())+1);
        }


        // The dashes are only for display; numVentas joins the same three parts without them.
        nrofac.setText(sucurs+"-"+punto+"-"+inifactura);
        numVentas = sucurs+punto+inifactura;
        timbradonumero.setText(Nrotimbrado);
        c.close();
        db.close();

    }

    /**
     * With an empty field, opens VendedoresActivity with "coduso" 2 and request code 1. Otherwise
     * it matches the typed text against NUMVENDEDOR with trailing spaces removed and shows the
     * seller's name.
     */
    public void ConsultaVendedor(){
        if(codven.getText().toString().equals("")){
            Intent intent = new Intent(VentaActivity.this, VendedoresActivity.class);
            intent.putExtra("coduso",2);
            startActivityForResult(intent,1);
        }
        else{
            AjerureSQLite obj = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = obj.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT CODVENDEDOR, NUMVENDEDOR, RTRIM(DESVENDEDOR) AS DESVENDEDOR from VENDEDOR " +
                    "where RTRIM(NUMVENDEDOR)=?", new String[]{codven.getText().toString()});
            // On a match, locationStart is called only when the customer is resolved too, judged
            // by both names differing from "..." and both code fields being non-empty. This is the
            // only lookup that calls locationStart.
            if(c.moveToFirst()){
                codvenE = c.getString(0);
                nomven.setText(c.getString(2));
                if(!nomven.getText().toString().equals("...") && !nomcli.getText().toString().equals("...") && !codcli.getText().toString().equals("")&& !codven.getText().toString().equals("") ){
                    Toast.makeText(this, "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                    locationStart();
                }
            }
            else{
                // An unknown code clears the field and resets the name to "...", which the check
                // above treats as unresolved. The empty field also blocks GuardarCabecera.
                codven.setText("");
                nomven.setText("...");
                Toast.makeText(this, "No existe Vendedor con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }
            c.close();
            db.close();
        }
    }

    /**
     * With an empty field, opens ClientesActivity with "coduso" 2 and request code 2. Otherwise it
     * looks up the customer by trimmed NUMCLIENTE, joined with its type.
     */
    public void ConsultaCliente(){
        if(codcli.getText().toString().equals("")){
            Intent intent = new Intent(VentaActivity.this, ClientesActivity.class);
            intent.putExtra("coduso",2);
            startActivityForResult(intent,2);
        }
        else{
            AjerureSQLite obj = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = obj.getWritableDatabase();
            // The join is an inner one, so a customer whose CODTIPOCLIENTE has no TIPOCLIENTE row
            // is reported as not existing. IFNULL applies to name, surname, RUC, address and
            // phone.
            Cursor c = db.rawQuery("   SELECT IFNULL(RTRIM(CLI.NOMBRE),'') AS NOMBRE, IFNULL(RTRIM(CLI.APELLIDO),'') AS APELLIDO, \n" +
                    "RTRIM(TIP.DESTIPOCLIENTE) AS TIPOCLIENTE, IFNULL(RTRIM (CLI.RUC),'') AS RUC, \n" +
                    "IFNULL(RTRIM(CLI.DIRECCION),'') AS DIRECCION, IFNULL (RTRIM(CLI.TELEFONO),'') AS TELEEFONO,\n" +
                    "(CLI.CODLISTA) AS CODLISTA, (CLI.CODCLIENTE) AS CODCLIENTE\n" +
                    "from CLIENTES CLI, TIPOCLIENTE TIP\n" +
                    "where CLI.CODTIPOCLIENTE = TIP.CODTIPOCLIENTE AND RTRIM(CLI.NUMCLIENTE) = ?", new String[]{codcli.getText().toString()});
            if(c.moveToFirst()){
                // The shown name is the name and surname joined by a space, so when both are empty
                // it is a single space, not "...".
                nomcli.setText(c.getString(0)+" "+c.getString(1));
                tipo.setText(c.getString(2));
                ruc.setText(c.getString(3));
                direccion.setText(c.getString(4));
                telefono.setText(c.getString(5));
                CODLISTA = c.getString(6);
                codcliE = c.getString(7);
                CODCLIENTE = codcliE;
            }
            else{
                // Same reset as for the seller: an empty code and a "..." name.
                codcli.setText("");
                nomcli.setText("...");
                Toast.makeText(this, "No existe Cliente con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }
            c.close();
            db.close();
        }
    }

    /**
     * Bound to a view, this checks only that both code fields hold text and then asks whether the
     * sale happened. YES opens VentaDetalle with the header values and closes this screen. NO
     * opens the reason picker in NotificacionVenta and keeps the screen open.
     */
    public void GuardarCabecera(View v) {
        if (codcli.getText().toString().equals("") || codven.getText().toString().equals("")){
            Toast.makeText (this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder msg = new AlertDialog.Builder(this);
            msg.setIcon(android.R.drawable.ic_menu_help);
            msg.setMessage("Pudo realizar la venta ?");
            msg.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(VentaActivity.this, VentaDetalle.class);
                    intent.putExtra("codvenE", codvenE);
                    intent.putExtra("codcliE", codcliE);
                    intent.putExtra("nomven", nomven.getText().toString());
                    intent.putExtra("nomcli", nomcli.getText().toString());
                    intent.putExtra("fecven", fecven.getText().toString());
                    intent.putExtra("LISTA", CODLISTA);
                    intent.putExtra("LAT", lat.getText().toString());
                    intent.putExtra("LON", lon.getText().toString());
                    intent.putExtra("NROVENTA", numVentas);
                    intent.putExtra("Nrotimbrado", Nrotimbrado);
                    // Cash sends payment code "0". Anything else, including no selection, counts
                    // as credit with code "1".
                    if (contado.isChecked() == true) {
                        intent.putExtra("modpag", "CONTADO");
                        intent.putExtra("codpag", "0");
                    } else {
                        intent.putExtra("modpag", "CREDITO");
                        intent.putExtra("codpag", "1");
                    }
                    intent.putExtra("modificar", "0");
                    intent.putExtra("user", user.getText().toString());
                    // VentaDetalle receives the same "user" and "coduser" values that this screen
                    // shows and holds.
                    intent.putExtra("coduser", CODVENDEDOR);
                    startActivity(intent);
                    finish();
                }
            });

            msg.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NotificacionVenta();
                }
            });
            msg.show();
        }

    }

    /**
     * Lists the reasons from TIPONOTIFICACION as "NUM | description". When one is picked, it
     * writes a NOTIFICACIONVENTA row with the seller, customer, coordinates and timestamps.
     */
    private void NotificacionVenta(){
        conteo = 0;
        AjerureSQLite obj = new AjerureSQLite(getApplicationContext());
        final SQLiteDatabase db = obj.getWritableDatabase();
        // The array is sized by a separate count query, and the second query fills it in cursor
        // order; both queries read the same table with no filter.
        Cursor contador = db.rawQuery("SELECT count(CODTIPONOTIFICACION) FROM TIPONOTIFICACION",null);
        contador.moveToFirst();
        final CharSequence [] items = new CharSequence[contador.getInt(0)];
        conteo=0;
        Cursor c = db.rawQuery("select RTRIM(NUMTIPONOTIFICACION), RTRIM(DESTIPONOTIFICACION) from TIPONOTIFICACION",null);
        while(c.moveToNext()){
            items[conteo]=c.getString(0)+" | "+c.getString(1);
            conteo++;
        }
        // The database is closed before the dialog shows, and the click handler opens its own.
        contador.close();
        c.close();
        db.close();

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Seleccione el motivo:")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CharSequence item = items[which];
                        // The code is the text before the first bar, minus the single space before
                        // it. For example, "07 | X" has the bar at index 3, so subSequence(0, 2)
                        // gives "07". The items are Strings, so the cast holds.
                        for (int i =0; i < item.length(); i++){
                            if (item.charAt(i) == '|'){
                                CharSequence elegido = items[which].subSequence(0,i-1);
                                CODTIPONOTIFICACION = (String)elegido;
                                break;
                            }
                        }
                        AjerureSQLite obj = new AjerureSQLite(getApplicationContext());
                        SQLiteDatabase db = obj.getWritableDatabase();
                        ContentValues valores = new ContentValues();

                        // User and company are fixed at "1", and the coordinates are whatever text
                        // lat and lon show at the moment of the pick.
                        CODUSUARIO = "1";
                        CODEMPRESA = "1";
                        GPS_LATITUD = lat.getText().toString();
                        GPS_LONGITUD = lon.getText().toString();

                        // FECGRA holds the date and time, FECHANOTIFICACION only the date; the
                        // connected branch recomputes the date before sending it.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        FECGRA = sdf.format(new Date());
                        FECHANOTIFICACION = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
                        valores.put("FECHANOTIFICACION",FECHANOTIFICACION);

                        // The call decides the connection flag CONEX, and its connection serves
                        // both statements and is closed at the end.
                        Connection conexion = Main.ConexionBD();
                        if (Main.CONEX == 1){
                            try {
                                java.sql.Statement stmt = conexion.createStatement();
                                // ISNULL gives 0 on an empty server table, so the first code there
                                // is 1.
                                String sql ="select ISNULL(max(CODNOTIFICACION), 0) as MAXCOD from NOTIFICACIONVENTA";
                                ResultSet rs = stmt.executeQuery(sql);
                                if(rs.next()) {
                                    // With a connection, the new code is the server maximum plus
                                    // one. The row is saved locally first with ENVIADO "0" and
                                    // the day's date, so if the server insert throws, a local copy
                                    // remains unsent. Only after the server accepts it is the local
                                    // row marked ENVIADO "1".
                                    CODNOTIFICACION = String.valueOf(Integer.parseInt(rs.getString("MAXCOD")) + 1);
                                    valores.put("CODNOTIFICACION",CODNOTIFICACION);
                                    valores.put("CODTIPONOTIFICACION",CODTIPONOTIFICACION);
                                    valores.put("CODVENDEDOR",CODVENDEDOR);
                                    valores.put("CODCLIENTE",CODCLIENTE);
                                    valores.put("CODUSUARIO",CODUSUARIO);
                                    valores.put("CODEMPRESA",CODEMPRESA);
                                    valores.put("GPS_LATITUD",GPS_LATITUD);
                                    valores.put("GPS_LONGITUD",GPS_LONGITUD);
                                    valores.put("FECGRA",FECGRA);
                                    valores.put("ENVIADO","0");
                                    db.insert("NOTIFICACIONVENTA", null, valores);

                                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
                                    FECHANOTIFICACION= sdf2.format(new Date());

                                    PreparedStatement preparedStatement = conexion.prepareStatement("INSERT INTO NOTIFICACIONVENTA (CODNOTIFICACION,CODTIPONOTIFICACION,CODVENDEDOR,CODCLIENTE,CODUSUARIO,CODEMPRESA,GPS_LATITUD,GPS_LONGITUD,FECGRA,FECHANOTIFICACION) VALUES (?,?,?,?,?,?,?,?,?,?)");
                                    preparedStatement.setString(1,CODNOTIFICACION);
                                    preparedStatement.setString(2,CODTIPONOTIFICACION);
                                    preparedStatement.setString(3,CODVENDEDOR);
                                    preparedStatement.setString(4,CODCLIENTE);
                                    preparedStatement.setString(5,CODUSUARIO);
                                    preparedStatement.setString(6,CODEMPRESA);
                                    preparedStatement.setString(7,GPS_LATITUD);
                                    preparedStatement.setString(8,GPS_LONGITUD);
                                    preparedStatement.setString(9,FECGRA);
                                    preparedStatement.setString(10,FECHANOTIFICACION);

                                    preparedStatement.execute();

                                    ContentValues actualizar = new ContentValues();
                                    actualizar.put("ENVIADO","1");
                                    actualizar.put("FECHANOTIFICACION",FECHANOTIFICACION);
                                    db.update("NOTIFICACIONVENTA",actualizar,"CODNOTIFICACION="+CODNOTIFICACION,null);
                                    Toast.makeText(getApplicationContext(),"GUARDADO Y ENVIADO !",Toast.LENGTH_SHORT).show();
                                }

                            } catch (SQLException throwables) {
                                // A failure in the max query, which runs before the local insert,
                                // leaves nothing saved on either side.
                                Toast.makeText(getApplicationContext(),"NO SE PUDO ENVIAR, INTENTELO DE NUEVO !",Toast.LENGTH_SHORT).show();
                            } finally {
                                // The connection is closed whether or not sending worked, and an
                                // error on close is ignored.
                                try {
                                    conexion.close();
                                } catch (SQLException e) {
                                }
                            }
                        }
                        else {
                            // Without a connection, the code is the local maximum of
                            // CODNOTIFICACION plus one (1 on an empty table), and the row is kept
                            // with ENVIADO "0" to be sent later.
                            Cursor ultimo = db.rawQuery("select max(CODNOTIFICACION) as ultimo from NOTIFICACIONVENTA",null);
                            if(ultimo.moveToFirst()) {
                                CODNOTIFICACION = String.valueOf(ultimo.getInt(0) + 1);
                            }
                            ultimo.close();
                            valores.put("CODNOTIFICACION",CODNOTIFICACION);
                            valores.put("CODTIPONOTIFICACION",CODTIPONOTIFICACION);
                            valores.put("CODVENDEDOR",CODVENDEDOR);
                            valores.put("CODCLIENTE",CODCLIENTE);
                            valores.put("CODUSUARIO",CODUSUARIO);
                            valores.put("CODEMPRESA",CODEMPRESA);
                            valores.put("GPS_LATITUD",GPS_LATITUD);
                            valores.put("GPS_LONGITUD",GPS_LONGITUD);
                            valores.put("FECGRA",FECGRA);
                            valores.put("ENVIADO","0");
                            db.insert("NOTIFICACIONVENTA", null, valores);
                            Toast.makeText(getApplicationContext(),"GUARDADO INTERNAMENTE, SE ENVIARA DESPUES !",Toast.LENGTH_SHORT).show();
                        }
                        // Closes the database opened for this pick, after either branch.
                        db.close();
                    }
                });
        builder.create().show();
    }


    /**
     * Unlike locationListenerGPS, this listener never removes itself. It writes every reading to
     * lat and lon until locationStart replaces it or onDestroy removes it.
     */
    public class Localizacion implements LocationListener {//Clase que se implementa la clase LocationListener para obtener la ubicacion

        /**
         * Set by locationStart to this activity.
         */
        VentaActivity mainActivity;

        public VentaActivity getMainActivity() {
            return mainActivity;
        }

        public void setMainActivity(VentaActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onLocationChanged(Location loc) {
            // Este metodo se ejecuta cuando el GPS recibe nuevas coordenadas
            // debido a cambios en la localización.
            String Text = "" + loc.getLatitude();
            String Text2 = "" + loc.getLongitude();
            lat.setText(Text);
            lon.setText(Text2);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es desactivado.
        }
        @Override
        public void onProviderEnabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es activado.
        }
        /**
         * Status changes are only logged under the tag "debug", and other status values are
         * ignored.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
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

    /**
     * If GPS is off, the system location settings are opened, but updates are still requested.
     * Both providers are asked for updates every 5000 ms and every 10 m. These updates are not
     * removed by toggleGPSUpdates because they use a separate listener; the listener of an earlier
     * call is removed here, and the last one in onDestroy.
     */
    public void locationStart() {//Metodo que al llamarse, ejecuta el localizacion start y realiza una verificacion de permisos
        LocationManager mlocManager = (LocationManager)getSystemService(this.LOCATION_SERVICE);
        if (Local != null) {
            mlocManager.removeUpdates(Local);
        }
        Local = new Localizacion();
        Local.setMainActivity(this);
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        // Missing permissions lead to a fine-location request with code 1000 and an early return.
        // onRequestPermissionsResult calls this method again when the first result is granted, and
        // the new listener is registered then.
        if (ActivityCompat.checkSelfPermission(VentaActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(VentaActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }
        if (mlocManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, Local);
        }
        if (mlocManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, Local);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No location updates once the screen is gone.
        locationManager.removeUpdates(locationListenerGPS);
        if (Local != null) {
            locationManager.removeUpdates(Local);
        }
    }

    /**
     * Handles only request code 1000, which toggleGPSUpdates and locationStart share, and looks
     * only at the first result. A grant always restarts through locationStart, never through
     * toggleGPSUpdates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1000) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationStart();
            }
        }
    }

    /**
     * Writes the first address line for the coordinates into dir. Coordinates with either value
     * exactly 0.0 are skipped, and a Geocoder I/O error only prints its trace, leaving dir as it
     * was.
     */
    public void setLocation(Location loc) {//Muestra la direccion correspondiente a las coordenadas recibidas
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0){
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty()) {
                    Address DirCalle = list.get(0);
                    dir.setText(DirCalle.getAddressLine(0));
                }
            } catch (IOException e) {e.printStackTrace();}
        }
    }
}
