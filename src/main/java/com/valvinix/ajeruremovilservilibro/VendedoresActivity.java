/*
 * Shows a searchable list built from a query on the local SQLite database. A tap either returns
 * the tapped row's number to the caller or, when "coduso" is 1, does nothing. onCreate loads every
 * row once through Consultar, wraps the rows in CustomAdapter, filters that adapter as the search
 * text changes, and parses the number back out of the tapped row's text. Subclasses such as
 * BancoActivity reuse the whole flow by overriding layout and consulta.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the sellers as "NUMVENDEDOR  |  DESVENDEDOR" and, when "coduso" is not 1, returns the
 * chosen number under "datos".
 */
public class VendedoresActivity extends AppCompatActivity {

    int coduso;
    ListView lista;
    EditText busqueda;
    ArrayList<String> ListaSQlite;
    private CustomAdapter mCustomAdapter;
    String numero;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());

        // Reading getExtras() assumes the screen was started with extras. If "coduso" is absent,
        // getInt gives 0, which counts as "not 1", so a tap then returns a result.
        coduso = getIntent().getExtras().getInt("coduso");
        lista = (ListView) findViewById(R.id.lista);
        busqueda = (EditText) findViewById(R.id.busqueda);

        // Must run before the adapter is built, because Consultar is what assigns ListaSQlite.
        Consultar();
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        lista.setAdapter(mCustomAdapter);

        busqueda.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) lista.getItemAtPosition(position);
                // Depends on the row format Consultar writes. For "2  |  X" the text before '|' is
                // "2  ", and trim leaves "2". A number that itself contains '|' would be cut
                // short.
                numero = text.substring(0, text.indexOf('|')).trim();
                PasarDatos();
            }
        });
    }

    protected int layout() {
        return R.layout.activity_vendedores;
    }

    /** Number and description of each row. */
    protected String consulta() {
        return "SELECT RTRIM(NUMVENDEDOR), RTRIM(DESVENDEDOR) FROM VENDEDOR";
    }

    private void PasarDatos() {
        // A coduso of 1 means browse only: the tap sets numero, but no result is set and the
        // screen stays open.
        if (coduso != 1) {
            Intent intent = new Intent();
            intent.putExtra("datos", numero);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void Consultar() {
        ListaSQlite = new ArrayList<String>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        Cursor cursor = db.rawQuery(consulta(), null);
        while (cursor.moveToNext()) {
            // Each row is the number, two spaces, a bar, two spaces, then the description. The
            // click handler parses exactly this layout.
            ListaSQlite.add(cursor.getString(0) + "  |  " + cursor.getString(1));
        }
        cursor.close();
        db.close();
    }
}
