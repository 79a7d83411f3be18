/*
 * Login screen that first prepares the local configuration, checks that the app's serial is
 * activated, and then lets a seller sign in. On start it tests whether the AjerureDB file can be
 * opened. If it cannot, a default CONFIGURACION row is inserted and default server settings go to
 * a MainActivity instance. If it can, the stored settings are loaded into that instance. When the
 * stored activation flag is 0, a modal dialog takes a serial, checks it against the
 * AJERURESERIALES table on the remote server, and records the activation both there and locally.
 * Sellers are found by code in the local VENDEDOR table or picked in VendedoresActivity, whose
 * result comes back through onActivityResult.
 */
package com.valvinix.ajeruremovilservilibro;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LoginActivity extends AppCompatActivity {

    private EditText user, pass, codven;
    private ImageButton buscar;
    private TextView nomven;
    public String coduser;

    /**
     * Local activation flag: 1 once a serial has been accepted, 0 otherwise; while it is 0 the
     * back key sends the app to the background instead of leaving.
     */
    public int bandserial;
    /**
     * Set by checkDataBase: true when the AjerureDB file could be opened, which decides whether
     * settings are inserted or read.
     */
    public boolean siconex;
    public String codigoserial;
    private String consulta;
    private String estadoserial;
    private String idserial;
    /**
     * Instance created with new rather than started as an activity; here it only holds server
     * settings and opens remote connections through ConexionBD.
     */
    MainActivity Main = new MainActivity();
    Statement st;
    private String nuevo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must run first: siconex picks between inserting defaults and reading stored settings,
        // and either path makes sure the CONFIGURACION row exists before ConsultarSERIAL reads it.
        checkDataBase();
        traeIMEI();

        if(!siconex) {
            insertarSERIALPRUEBA();
        } else {
            traerDatosIp();
        }

       //Comprobar el serial activado o no
        if (ConsultarSERIAL() == 0) {
            // Opened only when ConsultarSERIAL returns 0, i.e. the stored ACTIVADO_SERIAL is 0 or
            // no row was found and bandserial kept its initial 0.
            createLoginDialogo();
        }

        user = (EditText) findViewById(R.id.user);
        pass = (EditText) findViewById(R.id.pass);
        codven = (EditText) findViewById(R.id.codven);
        nomven = (TextView) findViewById(R.id.nomven);
        buscar = (ImageButton) findViewById(R.id.buscar);
        user.requestFocus();
        // Seller code 1 is looked up at once, so the name shows without any input.
        codven.setText("1");
        ConsultaVendedor();

        // Pressing Enter in the code field runs the lookup and consumes the key.
        codven.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    ConsultaVendedor();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the seller picker; its "datos" extra is the picked code, which is then
        // looked up like a typed one.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String txtdatos = data.getStringExtra("datos");
                codven.setText(txtdatos);
                ConsultaVendedor();
            }
        }
    }
    /**
     * Returns early when READ_PHONE_STATE has not been granted.
     */
    public void traeIMEI() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (telephonyMgr.getDeviceId() != null) {
            telephonyMgr.getDeviceId();
        }
    }

    /**
     * An empty code opens the seller picker (coduso 2, request code 1); otherwise the code is
     * searched in VENDEDOR, and a miss clears the field, shows "..." and also opens the picker.
     */
    private void ConsultaVendedor() {
        if (codven.getText().toString().equals("")) {
            Intent I = new Intent(LoginActivity.this, VendedoresActivity.class);
            I.putExtra("coduso", 2);
            startActivityForResult(I, 1);
        } else {
            AjerureSQLite base = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase queryBase = base.getWritableDatabase();
            String dato = codven.getText().toString();
            // Both sides are trimmed with RTRIM, so a stored code padded with trailing spaces
            // still matches the typed "1".
            String query = "select RTRIM(NUMVENDEDOR), RTRIM(DESVENDEDOR) from VENDEDOR where RTRIM(NUMVENDEDOR)=?";
            Cursor cursor = queryBase.rawQuery(query, new String[]{dato});

            if (cursor.moveToFirst()) {
                coduser = cursor.getString(0);
                nomven.setText(cursor.getString(1));
            } else {
                // "..." is the marker Ingresar checks to refuse sign-in when the lookup failed.
                codven.setText("");
                nomven.setText("...");
                Toast.makeText(LoginActivity.this, "No existe Vendedor con el codigo ingresado", Toast.LENGTH_SHORT).show();
                Intent I = new Intent(LoginActivity.this, VendedoresActivity.class);
                I.putExtra("coduso", 2);
                startActivityForResult(I, 1);
            }
            cursor.close();
            queryBase.close();
        }

    }

    /**
     * A fixed user and password pair opens MainActivity with only the user extra; any other
     * sign-in needs a found seller and passes "code - name" as user plus coduser. finish removes
     * the login screen from the back stack.
     */
    public void Ingresar(View v){
        if(user.getText().toString().equals("admin")&&pass.getText().toString().equals("admin")){

            Intent I = new Intent(LoginActivity.this, MainActivity.class);
            I.putExtra("user", user.getText().toString());
            startActivity(I);
            finish();
        } else if(codven.getText().toString().equals("") || nomven.getText().toString().equals("...")) {
            Toast.makeText(LoginActivity.this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
        } else{
            Intent I = new Intent(LoginActivity.this, MainActivity.class);
            I.putExtra("user", codven.getText().toString()+" - "+nomven.getText().toString());
            I.putExtra("coduser", coduser);
            startActivity(I);
            finish();
        }
    }

    public void Busqueda(View v){
        ConsultaVendedor();
    }

    /**
     * Builds the serial activation dialog; it cannot be closed by touching outside, and it is
     * dismissed only after a serial is accepted.
     */
    public void createLoginDialogo(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(LoginActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.dialogo_serial, null);
        mBuilder.setView(mView);
        android.widget.Button aceptar = (android.widget.Button) mView.findViewById(R.id.buttonaceptar);
        final EditText serial = (EditText) mView.findViewById(R.id.serial_input);
        final android.support.v7.app.AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoserial = serial.getText().toString();

                if ((codigoserial.equals(""))) {
                    Toast.makeText(getApplicationContext(), "Ingrese un codigo serial", Toast.LENGTH_SHORT).show();
                } else {
                    // Looks up the entered serial through the server function applied to
                    // NUMSERIAL; a NULL ESTADO is read as "1", so such a serial counts as
                    // unavailable.
                    consulta = "SELECT RTRIM(isnull(ESTADO,1)) as ESTADO,CODIGOSERIAL AS CODIGOSERIAL FROM AJERURESERIALES WHERE RTRIM(ISNULL(dbo.fnLeeClave(CONVERT(VARBINARY(8000),NUMSERIAL ,0)),'')) = RTRIM(?)";
                    try {
                        // a turns 0 when preparing the statement fails, so the query is skipped
                        // and only the no-connection message is shown.
                        int a=1;

                        try {
                            st = Main.ConexionBD().prepareStatement(consulta);
                        }catch (Exception ex){
                            a=0;

                            Toast.makeText(getApplicationContext(), "No hay Conexion !", Toast.LENGTH_SHORT).show();

                        }
                        if (a==1){
                            PreparedStatement ps = (PreparedStatement) st;
                            ps.setString(1, codigoserial);
                            ResultSet rs = ps.executeQuery();
                            // If several rows match, the values of the last one are kept.
                            while (rs.next()) {
                                estadoserial = rs.getString("ESTADO");
                                idserial = rs.getString("CODIGOSERIAL");
                            }
                            rs.close();
                            st.close();
                        }
                    } catch (SQLException e1) {
                        Toast.makeText(getApplicationContext(), "No hay Conexion !", Toast.LENGTH_SHORT).show();
                    }

                    // A null state means no row matched, "1" means the serial is already in use,
                    // and any other state is accepted.
                    if(estadoserial==null){
                        Toast.makeText(getApplicationContext(), "El codigo serial no existe", Toast.LENGTH_SHORT).show();
                    }else if(estadoserial.equals("1")){
                        Toast.makeText(getApplicationContext(), "El codigo serial no esta disponible", Toast.LENGTH_SHORT).show();
                    }else{
                        try {
                            // Marks the serial as used on the server with the server's current
                            // date; a failure here is ignored and activation goes on locally.
                            consulta = "UPDATE AJERURESERIALES SET ESTADO = 1, FECACTIVACION = GETDATE() WHERE CODIGOSERIAL = ?";
                            PreparedStatement removeData = Main.ConexionBD().prepareStatement(consulta);
                            removeData.setString(1, idserial);
                            removeData.executeUpdate();
                        }catch (SQLException ons){

                        }
                        // Setting the flag before ConfirmarSERIAL makes it store 1, and it also
                        // stops the back key from sending the app to the background.
                        bandserial=1;
                        ConfirmarSERIAL();
                        Toast.makeText(getApplicationContext(), "CODIGO HABILITADO! BIENVENIDO", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                }
            }
        });
        // While no serial has been accepted, Back on the dialog moves the task to the background
        // and is consumed, so the dialog stays up.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && bandserial==0)
                {
                    moveTaskToBack(true);
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * With no activation the task is moved to the background first; the default back handling then
     * runs in both cases.
     */
    @Override
    public void onBackPressed() {
        if(bandserial==0) {
            moveTaskToBack(true);
        }
        super.onBackPressed();
    }

    //validar estado de serial

    public int ConsultarSERIAL() {
        // Reads the activation flag of configuration row 1 from the local database and returns it
        // through bandserial.
        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase queryBase = base.getReadableDatabase();
        String dato = "1";
        String query = "select ACTIVADO_SERIAL, FECACTIVACION,IDSERIAL from CONFIGURACION where CODCONFIGURACION = "+dato;
        Cursor cursor = queryBase.rawQuery(query, null);
        // When the row is missing, bandserial keeps its current value, which is 0 on first start.
        if (cursor.moveToFirst()) {
            bandserial = cursor.getInt(0);
        }
        queryBase.close();
        return bandserial;
    }

    /**
     * Writes the activation flag and the server's serial id into configuration row 1; a constraint
     * error is ignored.
     */
    public void ConfirmarSERIAL(){
        ContentValues datos = new ContentValues();
        datos.put("ACTIVADO_SERIAL", bandserial);
        datos.put("IDSERIAL", idserial);
        datos.put("FECACTIVACION", "SELECT date('now')");

        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase queryBase = base.getWritableDatabase();
        try {
            queryBase.update("CONFIGURACION", datos, "CODCONFIGURACION = 1", null);
        } catch (SQLiteConstraintException e){

        }
        queryBase.close();
    }

    /**
     * Inserts configuration row 1 with activation 0, default server settings and sign-in data,
     * then gives the same server settings to Main so remote queries can run on first start.
     */
    public void insertarSERIALPRUEBA() {
        ContentValues values = new ContentValues();

        values.put("CODCONFIGURACION", 1);
        values.put("ACTIVADO_SERIAL", 0);
        values.put("DIRECCIONIP", "empresademo.example");
        values.put("INSTANCIASQL", "EMPRESADEMO");
        values.put("USUARIOSQL", "MOV");
        values.put("PASSSQL", "SQL_PASSWORD_PLACEHOLDER");
        values.put("USUARIO", "admin");
        values.put("PASSUSUARIO", "admin");
        values.put("DESEMPRESA", "EMPRESADEMO S.R.L.");
        values.put("RUCCONTRIBUYENTE", "00000000-0");

        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase queryBase = base.getWritableDatabase();
        try {
            // A constraint error, such as row 1 already existing, is shown as a long toast instead
            // of stopping startup.
            queryBase.insert("CONFIGURACION", null, values);
        }catch (SQLiteConstraintException q){
            Toast.makeText(getApplicationContext(), q.getMessage(), Toast.LENGTH_LONG).show();
        }
        queryBase.close();

        Main.setIp("empresademo.example");
        Main.setBasedatos("EMPRESADEMO");
        Main.setUsuariobd("mov");
        Main.setPassbd("SQL_PASSWORD_PLACEHOLDER");
    }

    /**
     * Opening read-only only tests that the database file exists and can be opened; any
     * SQLiteException sets siconex to false and is logged.
     */
    public void checkDataBase(){
        String myPath = getDatabasePath("AjerureDB").toString();
        SQLiteDatabase checkDB = null;
        try{
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
            siconex = true;
        }catch(SQLiteException e){
            siconex = false;
            Log.e("Error", "No existe la base de datos " + e.getMessage());
        }
    }

    /**
     * Loads server address, instance, user and password from the first CONFIGURACION row into
     * Main; with no row all four are passed as null.
     */
    public void traerDatosIp(){
        String direccionip = null;
        String instancia = null;
        String usuario = null;
        String pass = null;

        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase queryBase = base.getWritableDatabase();
        String query = "SELECT DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL FROM CONFIGURACION";
        Cursor cursor = queryBase.rawQuery(query, null);

        if(cursor.moveToFirst()){
            direccionip = cursor.getString(0);
            instancia = cursor.getString(1);
            usuario = cursor.getString(2);
            pass = cursor.getString(3);
        }
        cursor.close();
        queryBase.close();

        Main.setIp(direccionip);
        Main.setBasedatos(instancia);
        Main.setUsuariobd(usuario);
        Main.setPassbd(pass);
    }
}
