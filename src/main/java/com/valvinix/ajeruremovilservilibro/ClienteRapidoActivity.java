/*
 * Registers a new client from a short form (document number, RUC, first and last names) and fills
 * every other client column with fixed values. grabarClienteNuevo checks the input and refuses a
 * NUMCLIENTE already in the local CLIENTES table. It then asks MainActivity for a database
 * connection: when Main.CONEX is 0 the client goes only into the local SQLite store, otherwise it
 * is inserted on the remote server first and then copied locally. After a save, pasarDatos returns
 * NUMCLIENTE to the calling screen as the "datos" extra and closes this one. The public fields
 * hold the row being built and are set again on each save.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClienteRapidoActivity extends AppCompatActivity {

    /**
     * Used only for ConexionBD() and its CONEX field, which together choose between the remote
     * save and the local-only save.
     */
    MainActivity Main = new MainActivity();

    EditText nrodocumento, nroruc, nombre, apellidos;
    Button btngrabar, btncancelar;
    /**
     * The field names match the CLIENTES columns, and the same values feed both the local
     * InsertClientes call and the remote INSERT, so a column added to one path has to be added in
     * the same position to the other.
     */
    public String CODCLIENTE, CODUSUARIO, CODEMPRESA, CODTIPOCLIENTE, CODPLANCUENTA, NUMCLIENTE,CODZONA , CODVENDEDOR ;

    public String NOMBRE, APELLIDO, NUMCEDULA, RUC, DIRECCION, TELEFONO, TIPOCLIENTE, PORCENTAJE;
    public String CELULAR, FAX, EMAIL, WEB, LIMCREDITO, FECHAINGRESO, FECGRA, OBSERVACION, CODCOBRADOR;
    public String DIASVENCIMIENTO, CONDICIONVENTA, DIRENVIO, CLIENTEEXENTO, CODIGOCOMISION, NUMEROTOL;
    public String CODSUCURSAL, FECHANACIMIENTO, CODEJECUTIVOCTA, CODCIRCUITO, CODLISTA, ESTADOCLIENTE, CODCIUDAD;
    public String BARRIO, CODCHOFER, CODRUTA,  MAYORISTA, CODRUBROCLIENTE, GPS_LATITUD, GPS_LONGITUD;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only binds the views; saving and cancelling run through grabarClienteNuevo and
        // salirClienteRapido, which receive the clicked View.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_rapido);

        nrodocumento = (EditText)findViewById(R.id.nrodocumento);
        nroruc = (EditText)findViewById(R.id.nroruc);
        nombre = (EditText)findViewById(R.id.nombre);
        apellidos = (EditText)findViewById(R.id.apellidos);
        btngrabar = (Button)findViewById(R.id.btnagrabar);
        btncancelar = (Button)findViewById(R.id.btncancelar);
        
 
    }

    public void pasarDatos() {
        // ClientesActivity reads the "datos" extra in onActivityResult for request code 1 and
        // treats it like a tapped client row.
        Intent intent =  new Intent();
        intent.putExtra("datos", NUMCLIENTE);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void salirClienteRapido(View v) {
        // No result is set, so the caller gets RESULT_CANCELED and, because it acts only on
        // RESULT_OK, opens no client.
        finish();
    }

    public void grabarClienteNuevo(View v) {
        // The local database opened here is closed on every exit that follows: the empty-number
        // return, the duplicate return, the failed-send return and the normal end.
        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();

         // Both FECGRA and FECHAINGRESO use this day-first text form with 24-hour time, not an ISO
         // timestamp.
         SimpleDateFormat dateformat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date2 = new Date();
        FECGRA = dateformat2.format(date2);
        // These codes are the same for every quick client; none of them comes from the form.
        CODUSUARIO="1";
        CODEMPRESA="1";
        CODPLANCUENTA="286";
        CODZONA="1";
        CODCOBRADOR="1";
        CODVENDEDOR="8";
        CODTIPOCLIENTE="2";

        NUMCLIENTE=nrodocumento.getText().toString().trim();
        // Names are trimmed and upper-cased, so "  maria " is stored as "MARIA". NUMCEDULA keeps
        // the typed document number even when it is empty and only the RUC was given.
        NOMBRE=nombre.getText().toString().trim().toUpperCase();
        APELLIDO=apellidos.getText().toString().trim().toUpperCase();
        TIPOCLIENTE="";
        NUMCEDULA=nrodocumento.getText().toString().trim();
        RUC=nroruc.getText().toString().trim();
        // A blank document number falls back to the RUC, so NUMCLIENTE is empty only when both
        // fields are empty, and such a client is refused.
        if (NUMCLIENTE.equals("")){
            NUMCLIENTE=RUC;
        }
        if (NUMCLIENTE.equals("")){
            Toast.makeText(getApplicationContext(),"INGRESE EL NRO. DE DOCUMENTO O EL RUC",Toast.LENGTH_LONG).show(); db.close(); return; }
        // The empty strings set here are stored locally as they are, but the remote insert sends
        // SQL NULL for most of these columns.
        DIRECCION="";
        TELEFONO="";
        CELULAR="";
        FAX="";
        WEB="";
        LIMCREDITO="0";
        FECHAINGRESO =dateformat2.format(new Date());
        PORCENTAJE="0";
        OBSERVACION= "";
        DIASVENCIMIENTO="0";
        CONDICIONVENTA="";
        DIRENVIO="";
        CLIENTEEXENTO="";
        CODIGOCOMISION="";
        NUMEROTOL="";
        CODSUCURSAL= "";
        FECHANACIMIENTO="";
        CODEJECUTIVOCTA="";
        CODCIRCUITO="";
        CODLISTA="1";
        ESTADOCLIENTE="";
        CODCIUDAD="";
        BARRIO="";
        CODCHOFER="1";
        CODRUTA="1";
        MAYORISTA="0";
        CODRUBROCLIENTE="1";



        // No coordinates are taken on this screen; ClientesDetalle checks for this exact value
        // before opening a map.
        GPS_LONGITUD = "...";
        GPS_LATITUD = "...";



        // A client with the same NUMCLIENTE is rejected here, online or offline, before the insert.
        // The return skips pasarDatos(), so the screen stays open.
        Cursor cur = db.rawQuery("select NUMCLIENTE from CLIENTES WHERE NUMCLIENTE = ?", new String[]{NUMCLIENTE});
        if (cur.moveToFirst()){
            cur.close(); db.close();
            Toast.makeText(getApplicationContext(),"ESTE CLIENTE YA FUE CARGADO",Toast.LENGTH_LONG).show(); return; }
        cur.close();

        // The branch depends on Main.CONEX as it stands after this ConexionBD() call; 0 selects
        // the local-only save.
        Main.ConexionBD();
        if (Main.CONEX==0){
            // The new code is the local maximum plus one: with codes 1 to 41 stored, the client
            // gets 42. max() over an empty table yields one row holding null, which is taken as 0,
            // so the first code is 1.
            Cursor cursor_cli = db.rawQuery("select max(CODCLIENTE) from CLIENTES", null);
            if (cursor_cli.moveToFirst()){
                if(cursor_cli.getString(0) != null){
                    CODCLIENTE = cursor_cli.getString(0);} else{ CODCLIENTE = "0";}
                CODCLIENTE= Integer.toString((Integer.parseInt(CODCLIENTE) + 1)); }
            cursor_cli.close();


            AjerureSQLite conexion_cli = new AjerureSQLite(getApplicationContext());
            // Here the row exists only locally; the message tells the user it will be sent later.
            conexion_cli.InsertClientes(CODCLIENTE,CODUSUARIO, CODEMPRESA,  CODPLANCUENTA, CODZONA,  CODCOBRADOR,  CODVENDEDOR,
                    CODTIPOCLIENTE,  NUMCLIENTE, NOMBRE,  APELLIDO,  NUMCEDULA, RUC,  DIRECCION,  TELEFONO,
                    CELULAR,  FAX, EMAIL,  WEB,  LIMCREDITO,  FECHAINGRESO, FECGRA,  PORCENTAJE, OBSERVACION, DIASVENCIMIENTO,
                    CONDICIONVENTA,  DIRENVIO,  CLIENTEEXENTO, CODIGOCOMISION,  NUMEROTOL,  CODSUCURSAL,
                    FECHANACIMIENTO,  CODEJECUTIVOCTA,  CODCIRCUITO, CODLISTA,  ESTADOCLIENTE,  CODCIUDAD, BARRIO,
                    CODCHOFER, CODRUTA, CODRUBROCLIENTE,TIPOCLIENTE,  MAYORISTA, GPS_LATITUD, GPS_LONGITUD);

            Toast.makeText(getApplicationContext(),"GUARDADO, SE ENVIARA DESPUES !",Toast.LENGTH_SHORT).show();
        } else {

            try {
                Connection dbCon = Main.ConexionBD();
                Statement my_stmt = dbCon.createStatement();

                ResultSet my_resultset;
                // The aggregate always returns one row, so next() is true whenever the query
                // itself succeeds.
                my_resultset = my_stmt.executeQuery("select ISNULL(max(CODCLIENTE), 0) as MAXCOD from CLIENTES");

                if(my_resultset.next()) {
                    // An empty remote table gives MAXCOD 0. The code follows the larger of the remote
                    // and the local maximum, so it never reuses the code of a client saved offline.
                    long maxlocal = DatabaseUtils.longForQuery(db, "select ifnull(max(CODCLIENTE), 0) from CLIENTES", null);
                    // Example: remote MAXCOD 40 and local maximum 42 give CODCLIENTE "43".
                    CODCLIENTE = String.valueOf(Math.max(Integer.parseInt(my_resultset.getString("MAXCOD")), maxlocal) + 1 );
                    // There are 45 placeholders, one per listed column, and they are bound below
                    // by index 1 to 45 in the same order.
                    PreparedStatement stmt = Main.ConexionBD().prepareStatement("INSERT INTO CLIENTES (CODCLIENTE,  CODUSUARIO,  CODEMPRESA,  CODPLANCUENTA, CODZONA,  CODCOBRADOR,  CODVENDEDOR,   CODTIPOCLIENTE,  NUMCLIENTE, " +
                            "NOMBRE,  APELLIDO,  NUMCEDULA, RUC,   DIRECCION,  TELEFONO, CELULAR,  FAX, EMAIL,  WEB,  LIMCREDITO,  FECHAINGRESO, FECGRA,  PORCENTAJE, OBSERVACION,  " +
                            "DIASVENCIMIENTO,  CONDICIONVENTA,  DIRENVIO,  CLIENTEEXENTO, CODIGOCOMISION,  NUMEROTOL,  CODSUCURSAL, FECHANACIMIENTO, CODEJECUTIVOCTA,   " +
                            "CODCIRCUITO,  CODLISTA,  ESTADOCLIENTE,  CODCIUDAD,  BARRIO,   CODCHOFER, CODRUTA, CODRUBROCLIENTE,  TIPOCLIENTE,  MAYORISTA," +
                            "GPS_LATITUD, GPS_LONGITUD) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                    stmt.setString(1, CODCLIENTE);
                    stmt.setString(2, CODUSUARIO);
                    stmt.setString(3, CODEMPRESA);
                    stmt.setString(4, CODPLANCUENTA);
                    stmt.setString(5, CODZONA);
                    stmt.setString(6, CODCOBRADOR);
                    stmt.setString(7, CODVENDEDOR);
                    stmt.setString(8, CODTIPOCLIENTE);
                    stmt.setString(9, NUMCLIENTE);
                    stmt.setString(10, NOMBRE);
                    stmt.setString(11, APELLIDO);
                    stmt.setString(12, NUMCEDULA);
                    stmt.setString(13, RUC);
                    // Parameters 14 to 19 (address, phone, mobile, fax, email, web) go to the
                    // server as NULL, while the local copy receives the field values: empty
                    // strings, and null for EMAIL, which is never assigned.
                    stmt.setString(14, null);
                    stmt.setString(15, null);
                    stmt.setString(16, null);
                    stmt.setString(17, null);
                    stmt.setString(18, null);
                    stmt.setString(19, null);
                    stmt.setString(20, LIMCREDITO);
                    stmt.setString(21, FECHAINGRESO);
                    stmt.setString(22, FECGRA);
                    stmt.setString(23, PORCENTAJE);
                    stmt.setString(24, null);
                    stmt.setString(25, DIASVENCIMIENTO);
                    stmt.setString(26, null);
                    stmt.setString(27, null);
                    stmt.setString(28, null);
                    stmt.setString(29, null);
                    stmt.setString(30, null);
                    stmt.setString(31, null);
                    stmt.setString(32, null);
                    stmt.setString(33, null);
                    stmt.setString(34, null);
                    stmt.setString(35, CODLISTA);
                    stmt.setString(36, null);
                    stmt.setString(37, null);
                    stmt.setString(38, null);
                    stmt.setString(39, CODCHOFER);
                    stmt.setString(40, CODRUTA);
                    stmt.setString(41, CODRUBROCLIENTE);
                    // TIPOCLIENTE is NULL on the server, while the local copy stores the empty
                    // string.
                    stmt.setString(42, null);
                    stmt.setString(43, MAYORISTA);
                    stmt.setString(44, GPS_LATITUD);
                    stmt.setString(45, GPS_LONGITUD);


                    // A failing insert throws SQLException, so the local copy below is never
                    // written for a client the server refused.
                    stmt.execute();
                    // The local copy is written only once the remote insert has gone through.
                    AjerureSQLite conexion_cli = new AjerureSQLite(getApplicationContext());
                    conexion_cli.InsertClientes(CODCLIENTE,CODUSUARIO, CODEMPRESA,  CODPLANCUENTA, CODZONA,  CODCOBRADOR,  CODVENDEDOR,
                            CODTIPOCLIENTE,  NUMCLIENTE, NOMBRE,  APELLIDO,  NUMCEDULA, RUC,  DIRECCION,  TELEFONO,
                            CELULAR,  FAX, EMAIL,  WEB,  LIMCREDITO,  FECHAINGRESO, FECGRA,  PORCENTAJE, OBSERVACION, DIASVENCIMIENTO,
                            CONDICIONVENTA,  DIRENVIO,  CLIENTEEXENTO, CODIGOCOMISION,  NUMEROTOL,  CODSUCURSAL,
                            FECHANACIMIENTO,  CODEJECUTIVOCTA,  CODCIRCUITO, CODLISTA,  ESTADOCLIENTE,  CODCIUDAD, BARRIO,
                            CODCHOFER, CODRUTA, CODRUBROCLIENTE,TIPOCLIENTE,  MAYORISTA, GPS_LATITUD, GPS_LONGITUD);
                    Toast.makeText(this, "Registro Grabado con éxito!!", Toast.LENGTH_SHORT).show();
                }
            } catch (SQLException throwables) {
                // After a failure nothing is saved and the screen stays open for another try.
                Toast.makeText(getApplicationContext(),"NO SE PUDO ENVIAR, INTENTELO DE NUEVO! "+ throwables.getMessage(),Toast.LENGTH_LONG).show();
                db.close(); return;
            }
        }
        // Both branches come here, either after a local-only save or after a completed remote
        // save; the caller then receives NUMCLIENTE.
        pasarDatos();
        db.close();
    }


}
