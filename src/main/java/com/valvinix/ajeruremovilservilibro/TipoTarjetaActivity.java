/*
 * Lists card types from TIPOTARJETA and returns the NUMTIPOTARJE of the tapped row. onCreate fills
 * ListaSQlite through ConsultarTarjetas, binds it to a CustomAdapter and filters that adapter as
 * the user types; unlike the other pickers, Enter runs no database search. A tap cuts the number
 * out of the "number  |  description" row, and PasarDatos hands it back.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TipoTarjetaActivity extends AppCompatActivity {

    /**
     * Taps return a result only when this is not 1; a missing key reads as 0.
     */
    int coduso;
    ListView ListViewTarjeta;
    EditText bustar;
    TextView tarjetas;

    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    private CustomAdapter mCustomAdapter;
    String numtarE;
    String codtarjeta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipo_tarjeta);

        // The launching intent must carry an extras bundle.
        coduso = getIntent().getExtras().getInt("coduso");
        ListViewTarjeta  = (ListView)findViewById(R.id.ListViewTarjeta);
        bustar = (EditText)findViewById(R.id.bustar);
        tarjetas = (TextView)findViewById(R.id.tarjeta);

        ConsultarTarjetas();
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewTarjeta.setAdapter(mCustomAdapter);

        bustar.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bustar.requestFocus();


        bustar.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // consume Enter so it does not leave the search field
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    return true;
                }
                return false;
            }
        });

        ListViewTarjeta.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) ListViewTarjeta.getItemAtPosition(position);
                int c = text.indexOf('|');
                // For "12  |  ABC" c is 4, so substring(0, 4) is "12  " and stripping spaces gives
                // "12".
                numtarE = text.substring(0, c).replace(" ","");
                PasarDatos();
            }
        });
    }

    private void PasarDatos() {
        // With coduso equal to 1, a tap records numtarE but leaves the screen open.
        if(coduso!=1){
            Intent intent = new Intent();
            intent.putExtra("datos",numtarE);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void ConsultarTarjetas() {
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db=admin.getWritableDatabase();
        // CODTARJETA is read but not put into the row text, so rows show only the number and
        // description.
        Cursor cursor=db.rawQuery("SELECT CODTARJETA, RTRIM(NUMTIPOTARJE), RTRIM(DESTARJETA) FROM TIPOTARJETA",null);
        if (cursor.moveToFirst()){
            do{
                ListaSQlite.add(
                        cursor.getString(1)+ "  |  "+
                                cursor.getString(2)
                );
                // Overwritten on each row, so after the loop it holds the last row's CODTARJETA,
                // or stays null when the table is empty.
                codtarjeta = cursor.getString(0);
            }while(cursor.moveToNext());

        }
        cursor.close();
        db.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
