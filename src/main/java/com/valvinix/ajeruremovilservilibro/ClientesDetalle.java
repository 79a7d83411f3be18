/*
 * Shows the details of one client, looked up in the local CLIENTES table by the "numcliE" extra,
 * and can open the client's stored coordinates in a map app. ConsultarClientes fills the text
 * views and keeps the latitude, the longitude and the full name in fields that verMapa reads
 * later, so the lookup in onCreate has to run before the map action.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ClientesDetalle extends AppCompatActivity {
    String numcliE, nom, lon, lat;
    private TextView codigo, nombre, cedula, ruc, direccion, telefono;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes_detalle);

        numcliE = getIntent().getExtras().getString("numcliE");

         codigo = (TextView) findViewById(R.id.codigo);
         nombre = (TextView) findViewById(R.id.nombre);
         cedula = (TextView) findViewById(R.id.cedula);
         ruc = (TextView) findViewById(R.id.ruc);
         direccion = (TextView) findViewById(R.id.direccion);
         telefono = (TextView) findViewById(R.id.telefono);

        ConsultarClientes();
    }

    private void ConsultarClientes() {
        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();

        // String.valueOf turns a missing extra into the text "null". The WHERE clause compares
        // RTRIM(NUMCLIENTE), so stored numbers with trailing spaces still match the trimmed number
        // that ClientesActivity passes.
        String numcli = String.valueOf(numcliE);
        Cursor cursor = db.rawQuery("SELECT RTRIM(NUMCLIENTE), RTRIM(NOMBRE), RTRIM(APELLIDO), NUMCEDULA, RUC, RTRIM(DIRECCION), RTRIM(TELEFONO), RTRIM(GPS_LATITUD), RTRIM(GPS_LONGITUD) FROM CLIENTES WHERE RTRIM(NUMCLIENTE)=?", new String[]{numcli});
        // When no row matches, the fields stay empty and lat, lon and nom stay null, so verMapa
        // opens no map.
        if (cursor.moveToFirst()) {
            codigo.setText(cursor.getString(0));
            nombre.setText(cursor.getString(1)+" "+cursor.getString(2));
            cedula.setText(cursor.getString(3));
            ruc.setText(cursor.getString(4));
            direccion.setText(cursor.getString(5));
            telefono.setText(cursor.getString(6));
            lat = cursor.getString(7);
            lon = cursor.getString(8);
            nom = cursor.getString(1)+" "+cursor.getString(2);
        }
        cursor.close();
        db.close();
    }

    public void verMapa (View v){
        // A client without stored coordinates (none, or the quick client's "...") has no place to show.
        if (lat == null || lon == null || lat.equals("...")) {
            Toast.makeText(this, "CLIENTE SIN UBICACION", Toast.LENGTH_SHORT).show(); return; }
        // Example: lat "1.5", lon "2.5" and nom "A B" give "geo:1.5,2.5?q=1.5%2C2.5(A%20B)".
        // Uri.encode escapes the comma and the space but keeps the parentheses, which carry the
        // label.
        String uriBegin = "geo:" + lat + "," + lon;
        String query = lat + "," + lon + "(" + nom + ")";
        //La función codifica la variable query
        String encodedQuery = Uri.encode(query);
        String uriString = uriBegin + "?q=" + encodedQuery;
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
