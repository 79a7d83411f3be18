/*
 * Lists collection types from TIPOFORMACOBRO and returns the NUMFORCOBRO of the one the user taps.
 * onCreate loads ListaSQlite through ConsultarTipoFormaCobro and binds it to a CustomAdapter.
 * Typing filters that adapter, and Enter runs FiltrarTipoCobro, which rebuilds the list from a
 * database search and installs a new adapter. Each row reads "number  |  description ", and a tap
 * cuts the number back out before calling PasarDatos.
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

public class TipoFormaCobroActivity extends AppCompatActivity {

    /**
     * Mode from the launching intent; only a value other than 1 makes a tap return a result.
     */
    int coduso;

    ListView ListViewtTipoFormaCobro;
    EditText bustipoformacobro;
    TextView tipoformapago;

    ArrayList<String> ListaSQlite;
    private CustomAdapter mCustomAdapter;
    String numforcobroE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipoformacobro);

        // Needs an extras bundle; a missing coduso key reads as 0, which lets taps return a
        // result.
        coduso = getIntent().getExtras().getInt("coduso");
        ListViewtTipoFormaCobro  = (ListView)findViewById(R.id.ListViewtTipoFormaCobro);
        bustipoformacobro = (EditText)findViewById(R.id.bustipoformacobro);
        tipoformapago = (TextView)findViewById(R.id.tipoformacobro);

        ConsultarTipoFormaCobro();
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewtTipoFormaCobro.setAdapter(mCustomAdapter);

        bustipoformacobro.addTextChangedListener(new TextWatcher() {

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

        bustipoformacobro.requestFocus();

        bustipoformacobro.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking ACTION_DOWN alone keeps one Enter press from searching twice, and
                // returning true stops the key from reaching the EditText.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    FiltrarTipoCobro();
                    return true;
                }
                return false;
            }
        });

        ListViewtTipoFormaCobro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) ListViewtTipoFormaCobro.getItemAtPosition(position);
                int c = text.indexOf('|');
                // For "7  |  ABC " c is 3, substring(0, 3) is "7  ", and stripping spaces leaves
                // "7", so the trailing blank on each row never reaches the result.
                numforcobroE = text.substring(0, c).replace(" ","");
                PasarDatos();
            }
        });
    }

    private void PasarDatos() {
        // With coduso equal to 1, a tap sets numforcobroE but neither returns a result nor closes
        // the screen.
        if(coduso!=1){
            Intent intent = new Intent();
            // The chosen number goes back under the key "datos".
            intent.putExtra("datos",numforcobroE);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void ConsultarTipoFormaCobro() {
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db=admin.getWritableDatabase();
        Cursor cursor=db.rawQuery("SELECT RTRIM(NUMFORCOBRO), RTRIM(DESFORCOBRO) FROM TIPOFORMACOBRO",null);
        if (cursor.moveToFirst()){
            do{
                ListaSQlite.add(
                        cursor.getString(0)+ "  |  "+
                                cursor.getString(1)+" "
                );
            }while(cursor.moveToNext());
        }

        cursor.close();

        Cursor cur=db.rawQuery("SELECT COUNT(CODFORCOBRO) FROM TIPOFORMACOBRO",null);
        cur.close();
        db.close();
    }

    private void FiltrarTipoCobro() {

        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db=admin.getWritableDatabase();
        String tipo=bustipoformacobro.getText().toString();

        // Unlike the prefix search in ProductosActivity, both patterns wrap the text in "%", so
        // typed text matches anywhere in the number or description; empty text matches every
        // non-null value.
        Cursor cursor=db.rawQuery("SELECT RTRIM(NUMFORCOBRO), RTRIM(DESFORCOBRO) FROM TIPOFORMACOBRO " +
                " WHERE NUMFORCOBRO LIKE ? " +
                " OR DESFORCOBRO LIKE ?", new String[]{"%" + tipo + "%", "%" + tipo + "%"});

        if (cursor.moveToFirst()){
            do{
                ListaSQlite.add(
                        cursor.getString(0)+ "  |  "+
                                cursor.getString(1)+" "
                );
            }while(cursor.moveToNext());
        }

        // A new CustomAdapter shows the result, so later typing filters the list on screen.
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewtTipoFormaCobro.setAdapter(mCustomAdapter);

        cursor.close();
        db.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
