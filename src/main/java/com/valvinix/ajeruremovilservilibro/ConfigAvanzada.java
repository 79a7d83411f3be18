/*
 * Shows every row of the VENTAS table as one text line and lets an admin flip a sale's ENVIADO
 * flag between 1 and 0. onCreate reads "user" from the intent extras, builds the lines, and
 * attaches a long-press handler only when user is "admin". The handler asks for confirmation,
 * stores the pressed position in codelim and calls CambiarEstado. CambiarEstado takes the sale
 * number back out of that line's text, updates the row and rebuilds the list. ListaSQlite is the
 * shared state: its index matches the ListView position, and its text format is what CambiarEstado
 * parses.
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

public class ConfigAvanzada extends AppCompatActivity {

    ListView lista;
    /**
     * Backing list for the adapter; entry i is the text of ListView row i, and CambiarEstado reads
     * the selected sale from it.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;

    public String user;
    public String coduser;
    public int codelim;
    /**
     * Set by CambiarEstado from the lookup of the parsed sale number and used as the key of the
     * UPDATE.
     */
    public String codventa;
    public String enviado;
    public String numventa;
    /**
     * Index where the parsed sale number ends in the selected line, set by CambiarEstado.
     */
    public int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avanzada);

        lista = (ListView) findViewById(R.id.lista);

        ListaSQlite = new ArrayList<String>();

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with a "user" string, because user.equals is
        // called on it below.
        user = extras.getString("user");
        coduser = extras.getString("coduser");

        AjerureSQLite ajerureSQL=new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = ajerureSQL.getWritableDatabase();

        // TOTAL is computed as exenta plus gravada plus IVA minus discount. For example,
        // 10 + 100 + 12 - 5 gives 117.
        Cursor cursor = db.rawQuery("SELECT NUMVENTA, ENVIADO," +
                                    "(TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM VENTAS", null);

        // On an empty VENTAS table moveToFirst is false, nothing is added and the list shows no
        // rows.
        if (cursor.moveToFirst() == true){
            do{
                // Each line is "NUMVENTA  |  ENVIADO  |  TOTAL  |  FECGRA"; CambiarEstado depends
                // on exactly two spaces before the first '|'.
                ListaSQlite.add(cursor.getString(0)+"  |  "+cursor.getString(1)+"  |  "+cursor.getString(2)+"  |  "+cursor.getString(3));
            }while(cursor.moveToNext() == true);
        }
        cursor.close();
        db.close();

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        lista.setAdapter(adapter);

        // Only the exact string "admin" gets the long-press handler; any other user only sees the
        // list and a toast.
        if (user.equals("admin")){
            lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(ConfigAvanzada.this);
                    dialogo1.setIcon(android.R.drawable.ic_dialog_alert);
                    dialogo1.setMessage("¿Cambiar estado?: ");
                    dialogo1.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            // The position must be stored before CambiarEstado runs, since that
                            // method reads the row index only from codelim.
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
                    // Returning true consumes the long press so it is not also treated as a normal
                    // click.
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

        // El numero de venta es el texto antes del primer separador "  |"
        String datos = ListaSQlite.get(codelim);
        for (int i = 0; i<datos.length(); i++){
            char letra = datos.charAt(i);
            if (letra=='|'){
                // Steps back over the two spaces before the separator: in "123  |  1  |  ..." the
                // first '|' is at index 5, so pos is 3 and numventa is "123". If the line has no
                // '|', numventa keeps its previous value.
                pos = i-2;
                numventa = datos.substring(0,pos);
                break;
            }
        }

        Cursor cursor = db.rawQuery("SELECT CODVENTA, ENVIADO" +
                                    " FROM VENTAS WHERE NUMVENTA = ?", new String[]{numventa});

        // If no sale matches, nothing is updated, no toast is shown and the list is left as it
        // was.
        if (cursor.moveToFirst() == true) {
            // Only the first matching row is used when several sales share the same NUMVENTA.
            codventa = cursor.getString(0);
            enviado = cursor.getString(1);

            // Only "1" becomes 0; any other stored value is set to 1.
            if (enviado.equals("1")){
                db.execSQL("UPDATE VENTAS SET ENVIADO = 0 WHERE CODVENTA = "+codventa);
                Toast.makeText(this, "El estado cambio a No-Enviado", Toast.LENGTH_SHORT).show();
            }else{
                db.execSQL("UPDATE VENTAS SET ENVIADO = 1 WHERE CODVENTA = "+codventa);
                Toast.makeText(this, "El estado cambio a Enviado", Toast.LENGTH_SHORT).show();
            }

            // Rebuilds the list from scratch so the displayed ENVIADO column matches the database
            // after the update.
            ListaSQlite.clear();
            lista.setAdapter(null);

            // Same query and line format as onCreate, so the parsing above keeps working for later
            // long presses.
            Cursor cursor1 = db.rawQuery("SELECT NUMVENTA, ENVIADO," +
                    "(TOTALEXENTA+TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM VENTAS", null);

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
