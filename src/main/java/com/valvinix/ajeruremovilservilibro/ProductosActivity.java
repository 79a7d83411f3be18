/*
 * Lists in-stock products for one branch, lets the user narrow the list, and then either opens or
 * returns the chosen product. onCreate loads ListaSQlite through ConsultarProductos and binds it
 * to a CustomAdapter. Typing filters that adapter, while Enter runs FiltrarProductos, which
 * rebuilds ListaSQlite from a database search and swaps in a new adapter. Each row is the text
 * "barcode  |  description", and tapping one cuts the barcode back out into codbarraE before
 * PasarDatos uses coduso to choose between opening ProductosDetalle and handing the barcode back
 * to the caller.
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

public class ProductosActivity extends AppCompatActivity {

    /**
     * Mode read from the launching intent: 1 means show details of the tapped product, and any
     * other value means return it as a result.
     */
    int coduso;

    ListView ListViewProductos;
    EditText buspro;
    TextView productos;

    ArrayList<String> ListaSQlite;
    private CustomAdapter mCustomAdapter;
    String codbarraE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        // The caller must supply an extras bundle; getInt yields 0 if the coduso key is missing,
        // which leads to the return-result branch of PasarDatos.
        coduso = getIntent().getExtras().getInt("coduso");
        ListViewProductos  = (ListView)findViewById(R.id.ListViewProductos);
        buspro = (EditText)findViewById(R.id.bustipoformacobro);
        productos = (TextView)findViewById(R.id.productos);

        // ConsultarProductos must run before the adapter is built, because it creates the
        // ListaSQlite list the adapter receives.
        ConsultarProductos();
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewProductos.setAdapter(mCustomAdapter);

        buspro.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Filters the CustomAdapter on screen on each keystroke.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        buspro.requestFocus();



        buspro.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking ACTION_DOWN runs the search once per key press rather than again on key
                // release; returning true keeps Enter from reaching the EditText.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    FiltrarProductos();
                    return true;
                }
                return false;
            }
        });

        ListViewProductos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) ListViewProductos.getItemAtPosition(position);
                // Rows built here contain "  |  ", so for "123  |  ARROZ" c is 5, substring(0, 5)
                // is "123  " and removing spaces gives "123".
                int c = text.indexOf('|');
                codbarraE = text.substring(0, c).replace(" ","");
                PasarDatos();
            }
        });

    }

    private void PasarDatos() {
        if(coduso==1){
            Intent intent = new Intent(this,ProductosDetalle.class);
            intent.putExtra("codbarraE",codbarraE);
            // Started for a result with request code 1, so this activity stays open underneath the
            // detail screen.
            startActivityForResult(intent,1);
        }else{
            Intent intent = new Intent();
            intent.putExtra("datos",codbarraE);
            // The barcode goes back under the key "datos", and finish returns control to the
            // caller.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void ConsultarProductos() {
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db=admin.getReadableDatabase();

        String codSuc="";
        Cursor cursorSucursal = db.rawQuery("SELECT CODIGOSUCURSAL FROM CONFIGURACION", null);
        if(cursorSucursal.moveToFirst()){
            codSuc = cursorSucursal.getString(0);
            // some configured branch codes map to a different stock branch
            if(codSuc.equals("002")){
                codSuc = "5";
            }else if(codSuc.equals("195")){
                codSuc = "186";
            }
        }
        cursorSucursal.close();

        // Lists only products with CANTIDAD above zero in the branch codSuc names, as "barcode  |
        // description" strings with trailing blanks trimmed by RTRIM.
        Cursor cursor=db.rawQuery("SELECT RTRIM(P.CODIGOBARRA), RTRIM(P.DESPRODUCTO) " +
                "FROM PRODUCTOS P JOIN PRODUCTOSUCURSAL PS ON P.CODPRODUCTO = PS.CODPRODUCTO " +
                "WHERE PS.CANTIDAD > 0 AND PS.CODSUCURSAL IN ( "+codSuc+")",null);

        if (cursor.moveToFirst()){
            do{
                ListaSQlite.add(
                        cursor.getString(0)+ "  |  "+
                                cursor.getString(1)
                );
            }while(cursor.moveToNext());
        }

        cursor.close();

        // The count covers every row of PRODUCTOS, not only the in-stock rows listed above.
        Cursor cur=db.rawQuery("SELECT COUNT(CODPRODUCTO) FROM PRODUCTOS",null);
        if(cur.moveToFirst()){
            productos.setText("PRODUCTOS: "+cur.getString(0));
        }
        cur.close();
        db.close();
    }

    /**
     * Runs on Enter and searches all of PRODUCTOS, without the stock or branch join, for
     * descriptions or barcodes that start with the typed text, ordered by barcode.
     */
    private void FiltrarProductos() {

        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db=admin.getReadableDatabase();
        String producto=buspro.getText().toString();

        // Each pattern is the text plus "%", which makes a prefix match; empty text gives "%",
        // which matches every non-null value, and SQLite LIKE ignores ASCII case.
        Cursor cursor=db.rawQuery("SELECT RTRIM(CODIGOBARRA), RTRIM(DESPRODUCTO) FROM PRODUCTOS " +
                "WHERE DESPRODUCTO LIKE ? OR CODIGOBARRA LIKE ? " +
                "ORDER BY CODIGOBARRA", new String[]{producto + "%", producto + "%"});

        if (cursor.moveToFirst()){
            do{
                ListaSQlite.add(
                        cursor.getString(0)+ "  |  "+
                                cursor.getString(1)
                );
            }while(cursor.moveToNext());
        }

        // A new CustomAdapter shows the result, so later typing filters the list on screen.
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewProductos.setAdapter(mCustomAdapter);

        cursor.close();
        db.close();
    }
}
