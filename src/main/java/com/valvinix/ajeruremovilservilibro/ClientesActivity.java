/*
 * Lists the clients of the local CLIENTES table as "NUMCLIENTE  |  NOMBRE APELLIDO" lines and lets
 * the user narrow the list by typing or by a database search on Enter. The number of the chosen
 * client is passed on. The "coduso" extra decides what a choice does: 1 opens ClientesDetalle with
 * the number, and any other value returns it to the caller as the "datos" result. A client created
 * in ClienteRapidoActivity comes back through onActivityResult and is handled like a tapped row.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ClientesActivity extends AppCompatActivity {
    ListView ListViewClientes;
    /**
     * Each query builds a new list, and FiltrarClientes also builds a new adapter around its list
     * instead of changing the old one.
     */
    ArrayList<String> ListaSQlite;
    /**
     * Holds the selected client number, set by a tapped row or by the quick-client result and then
     * read by PasarDatos.
     */
    String numcliE;
    EditText buscli;
    TextView clientes;
    private CustomAdapter mCustomAdapter;
    /**
     * 1 selects the detail screen. Bundle.getInt gives 0 for an absent key, which selects the
     * return-result mode.
     */
    int coduso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes);

        coduso = getIntent().getExtras().getInt("coduso");
        ListViewClientes = (ListView) findViewById(R.id.ListViewtTipoFormaCobro);
        buscli = (EditText) findViewById(R.id.bustipoformacobro);
        clientes = (TextView) findViewById(R.id.tipoformacobro);

        ConsultarClientes();
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewClientes.setAdapter(mCustomAdapter);

        // Aquí se produce el filtrado
        buscli.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing filters the custom adapter shown. Enter instead runs a new database
                // query through FiltrarClientes.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


      buscli.requestFocus();
        buscli.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter shows the search in a new custom adapter, which the typed-text
                            // filter above then narrows.
                            FiltrarClientes();

                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
// Clic sobre el Listado
        ListViewClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The number is the text before the first '|', trimmed: "123  |  MARIA LOPEZ"
                // gives "123".
                String strCurrentLine = (String) ListViewClientes.getItemAtPosition(position);
                int posicion = strCurrentLine.indexOf('|');
                numcliE= strCurrentLine.substring(0,posicion).trim();
                PasarDatos();
            }

           });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dato) {
        // Request code 1 matches llamarCliente; a cancelled quick-client screen changes nothing
        // here.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) { //RECIBIR DATOS DEL ACTIVITY CLIENTE RAPIDO
                numcliE = dato.getStringExtra("datos");
                PasarDatos();
            }
        }
    }

    public void llamarCliente(View v) {
        Intent intent = new Intent(ClientesActivity.this, ClienteRapidoActivity.class );
        startActivityForResult(intent,1);
    }

    private void PasarDatos() {
        // In detail mode this screen stays open beneath ClientesDetalle; in any other mode it
        // returns the number and closes.
        if(coduso == 1){
            Intent intent = new Intent(this, ClientesDetalle.class);
            intent.putExtra("numcliE",numcliE);
            startActivity(intent);
        } else{
            Intent intent =  new Intent();
            intent.putExtra("datos", numcliE);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    private void ConsultarClientes() {

        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());

        SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT RTRIM(NUMCLIENTE), RTRIM(NOMBRE), RTRIM(APELLIDO) FROM CLIENTES", null);
        if (cursor.moveToFirst()) {
            /* Recorremos el cursor hasta que no haya mas registros */
            do {
                // String concatenation turns a NULL column into the text "null" in the row.
                ListaSQlite.add( cursor.getString(0)+"  |  "+cursor.getString(1)+" "+cursor.getString(2));
            } while(cursor.moveToNext());
        }
        cursor.close();

        // The label always shows the total in the table; neither kind of filtering updates it.
        Cursor cursor2 = db.rawQuery("SELECT COUNT(CODCLIENTE) FROM CLIENTES", null);
        if (cursor2.moveToFirst()) {
            clientes.setText("CLIENTES: "+cursor2.getString(0));    }
        cursor2.close();
        db.close();

    }

    private void FiltrarClientes(){

        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());

        SQLiteDatabase db = conn.getWritableDatabase();
        String texto = buscli.getText().toString();
        // The pattern matches any part of the text: typing "PER" finds rows whose name, surname or
        // number contains PER. An empty box gives "%%", which matches every row whose NOMBRE,
        // APELLIDO or NUMCLIENTE is not NULL.
        String patron = "%"+texto+"%";
        Cursor cursor = db.rawQuery("SELECT RTRIM(NUMCLIENTE), RTRIM(NOMBRE), RTRIM(APELLIDO) FROM CLIENTES WHERE NOMBRE LIKE ? OR APELLIDO LIKE ? OR NUMCLIENTE LIKE ?", new String[]{patron, patron, patron});
        if (cursor.moveToFirst()) {
            /* Recorremos el cursor hasta que no haya mas registros */
            do {
                ListaSQlite.add( cursor.getString(0)+"  |  "+cursor.getString(1)+" "+cursor.getString(2));
            } while(cursor.moveToNext());
        }

        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewClientes.setAdapter(mCustomAdapter);
        cursor.close();
        db.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
