/*
 * Lists every sale notification that has a matching type, joined to TIPONOTIFICACION for its
 * description, and lets an admin flip its ENVIADO flag. onCreate reads "user" from the intent
 * extras, fills ListaSQlite with one text line per notification, and adds a long-press handler
 * only for "admin". That handler confirms, stores the pressed position in codelim and calls
 * CambiarEstado. CambiarEstado reads the notification code back out of the line text, toggles the
 * flag and reloads the list. Row text format and parsing must stay in step, because the code the
 * update uses comes only from that text.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ConfigAvanzadaNot extends AppCompatActivity {

    ListView lista;
    /**
     * Backing list for the adapter; entry i is the text of ListView row i and is the source of the
     * code that CambiarEstado updates.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;

    public String user;
    public String coduser;
    public int codelim;
    public String codnotificacion;
    public String enviado;
    public String numnotificacion;
    /**
     * Index where the parsed code ends in the selected line, set by CambiarEstado.
     */
    public int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avanzada_not);

        lista = (ListView) findViewById(R.id.lista);

        ListaSQlite = new ArrayList<String>();

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with a "user" string, because user.equals is called on it
        // below.
        user = extras.getString("user");
        coduser = extras.getString("coduser");

        AjerureSQLite ajerureSQL=new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = ajerureSQL.getWritableDatabase();

        // The inner join leaves out notifications whose CODTIPONOTIFICACION has no row in
        // TIPONOTIFICACION, so they never appear and cannot be toggled here.
        Cursor cursor = db.rawQuery("SELECT NV.CODNOTIFICACION, NV.ENVIADO," +
                "TN.DESTIPONOTIFICACION, NV.FECHANOTIFICACION " +
                "FROM NOTIFICACIONVENTA NV " +
                "JOIN TIPONOTIFICACION TN ON NV.CODTIPONOTIFICACION = TN.CODTIPONOTIFICACION", null);

        if (cursor.moveToFirst() == true){
            do{
                // Each line is "CODNOTIFICACION  |  ENVIADO  |  DESTIPONOTIFICACION  |
                // FECHANOTIFICACION", with two spaces before each '|'.
                ListaSQlite.add(cursor.getString(0)+"  |  "+cursor.getString(1)+"  |  "+cursor.getString(2)+"  |  "+cursor.getString(3));
            }while(cursor.moveToNext() == true);
        }
        cursor.close();
        db.close();

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        lista.setAdapter(adapter);

        // Only the exact string "admin" gets the long-press handler; other users see the list and
        // a toast.
        if (user.equals("admin")){
            lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(ConfigAvanzadaNot.this);
                    dialogo1.setIcon(android.R.drawable.ic_dialog_alert);
                    dialogo1.setMessage("¿Cambiar estado?: ");
                    dialogo1.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            // Stored before the call because CambiarEstado gets the row index only
                            // from codelim.
                            codelim = position;
                            CambiarEstado();
                        }
                    });
                    dialogo1.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            dialogo1.cancel();
                        }
                    });
                    dialogo1.show();
                    // Returning true consumes the long press so no normal click follows.
                    return true;
                }
            });
        }else{
            Toast.makeText(this,"Requiere Permisos de Administrador",Toast.LENGTH_LONG).show();
        }

    }

    public void CambiarEstado(){
        AjerureSQLite ajerureSQL=new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = ajerureSQL.getWritableDatabase();

        // El codigo de notificacion es el texto antes del primer separador "  |"
        String datos = ListaSQlite.get(codelim);
        for (int i = 0; i<datos.length(); i++){
            char letra = datos.charAt(i);
            if (letra=='|'){
                // For "45  |  0  |  ..." the first '|' is at index 4, so pos is 2 and
                // numnotificacion is "45". A line without '|' leaves numnotificacion unchanged.
                pos = i-2;
                numnotificacion = datos.substring(0,pos);
                break;
            }
        }

        // The parsed code is placed directly into the SQL text, so the lookup matches it as a
        // literal such as 45.
        Cursor cursor = db.rawQuery("SELECT CODNOTIFICACION, ENVIADO" +
                " FROM NOTIFICACIONVENTA WHERE CODNOTIFICACION = "+numnotificacion, null);

        // When no notification has that code, nothing is updated and the list is not rebuilt.
        if (cursor.moveToFirst() == true) {
            codnotificacion = cursor.getString(0);
            enviado = cursor.getString(1);

            // A value of "1" becomes 0; any other value becomes 1. Both updates key on the parsed
            // code, not on the value read back from the cursor.
            if (enviado.equals("1")){
                db.execSQL("UPDATE NOTIFICACIONVENTA SET ENVIADO = 0 WHERE CODNOTIFICACION = "+numnotificacion);
                Toast.makeText(this, "El estado cambio a No-Enviado", Toast.LENGTH_SHORT).show();
            }else{
                db.execSQL("UPDATE NOTIFICACIONVENTA SET ENVIADO = 1 WHERE CODNOTIFICACION = "+numnotificacion);
                Toast.makeText(this, "El estado cambio a Enviado", Toast.LENGTH_SHORT).show();
            }

            // The list is cleared and filled again so the ENVIADO column shown reflects the
            // update.
            ListaSQlite.clear();
            lista.setAdapter(null);

            // Same join and line format as onCreate, which keeps the parsing valid for the next
            // long press.
            Cursor cursor1 = db.rawQuery("SELECT NV.CODNOTIFICACION, NV.ENVIADO," +
                    "TN.DESTIPONOTIFICACION, NV.FECHANOTIFICACION " +
                    "FROM NOTIFICACIONVENTA NV " +
                    "JOIN TIPONOTIFICACION TN ON NV.CODTIPONOTIFICACION = TN.CODTIPONOTIFICACION", null);

            if (cursor1.moveToFirst() == true) {
                do {
                    ListaSQlite.add(cursor1.getString(0) + "  |  " + cursor1.getString(1) + "  |  " + cursor1.getString(2) + "  |  " + cursor1.getString(3));
                } while (cursor1.moveToNext() == true);
            }
            cursor1.close();

            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
            lista.setAdapter(adapter);
        }
        cursor.close();
        db.close();
    }

}
