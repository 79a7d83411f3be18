/*
 * Shows the sales notifications stored in the local NOTIFICACIONVENTA table for one day, chosen by
 * a spinner filter and a date typed into a masked field. The TextWatcher rewrites the date text on
 * every keystroke into the DD-MM-YYYY shape and resets the spinner to its placeholder. Choosing a
 * filter again then runs one of four query methods. Each query opens the database through
 * AjerureSQLite, builds one display string per row, and replaces the ListView adapter with a fresh
 * list.
 */
package com.valvinix.ajeruremovilservilibro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;

public class HistorialVentas_Notificacion extends AppCompatActivity {

    private EditText fecha;
    private Spinner filtro;
    /**
     * Text of the spinner item last picked; the switch compares it against the exact labels in
     * filtros.
     */
    String Opcion;
    ListView ListViewNoEnviadas;
    /**
     * Replaced by a new list on every query, so each filter shows only its own rows and never adds
     * to earlier results.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas_notificacion);

        // Date mask: strips the input to digits, fills the missing positions from a template or
        // clamps a complete date to a real calendar day, then writes it back with dashes and moves
        // the cursor.
        TextWatcher tw = new TextWatcher() {
            // Last text the watcher wrote itself; setText below fires onTextChanged again, and the
            // equality check stops that second call from reformatting.
            private String current = "";
            // Template whose tail fills positions not yet typed, so the field always has eight
            // characters before the dashes are added.
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, even the watcher's own setText, and puts the spinner back
                // on the placeholder, which matches no case; the list is only reloaded when the
                // user picks a filter again.
                filtro.setSelection(0);
                if (!s.toString().equals(current)) {
                    // Removes every character that is not a digit, including the dashes the mask
                    // added earlier.
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");
                    int cl = clean.length();
                    int sel = cl;
                    // Moves the cursor past the dashes already reached: with 1 digit sel is 1,
                    // with 2 or 3 digits one dash is added, and from 4 digits on two are, so 4
                    // digits give 4 + 2 = 6.
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix para que borre de 1 en 1 el caracter
                    if (clean.equals(cleanC)) sel--;
                    // Partial input is padded from the template: "1203" becomes "1203" + "YYYY" =
                    // "1203YYYY", which shows as "12-03-YYYY".
                    if (clean.length() < 8){
                        clean = clean + ddmmyyyy.substring(clean.length());
                    }else{
                        // Only the first eight digits are read, so further typing past a full date
                        // is dropped.
                        int day  = Integer.parseInt(clean.substring(0,2));
                        int mon  = Integer.parseInt(clean.substring(2,4));
                        int year = Integer.parseInt(clean.substring(4,8));
                        if(mon < 1) mon = 1;
                                else if(mon > 12) mon = 12;
                        // The day is set to 1 before the month and year so the calendar cannot
                        // roll into another month, and getActualMaximum then reports the length of
                        // the month actually typed.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon-1);
                        // Keeps the year within 1900 to 2100, so it always formats as four digits.
                        if(year<1900) year = 1900;
                                else if(year>2100) year = 2100;
                        cal.set(Calendar.YEAR, year);
                        // Caps the day at the month's real length, leap years included: "31022023"
                        // gives 28, so the text becomes "28022023", while February 2024 allows 29.
                        day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;

                        clean = String.format("%02d%02d%02d",day, mon, year);
                    }
                    // Inserts the dashes, e.g. "28022023" becomes "28-02-2023".
                    clean = String.format("%s-%s-%s", clean.substring(0, 2), clean.substring(2, 4), clean.substring(4, 8));
                    // sel can drop to -1 when the first digit is deleted, so it is floored at 0.
                    sel = sel < 0 ? 0:sel;
                    current = clean;
                    fecha.setText(current);
                    // The cursor is capped at the text length so setSelection stays in range.
                    fecha.setSelection(sel < current.length() ? sel:current.length());

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        fecha = (EditText) findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);
        ListViewNoEnviadas = (ListView)findViewById(R.id.lista);
        filtro = (Spinner) findViewById(R.id.filtro);

        // Index 0 is a placeholder that no case handles; the labels must match the switch strings
        // exactly.
        String filtros [] = {"   OPCIONES", "TODAS", "ENVIADAS", "NO ENVIADAS", "INICIO - FIN"};

        ArrayAdapter<String> adapterF = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filtros);

        filtro.setAdapter(adapterF);
        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also called for the spinner's starting item, which is the placeholder and so
                // loads nothing.
                Opcion = filtro.getSelectedItem().toString();

                switch (Opcion){
                    case "TODAS":
                        Todas();
                        break;
                    case "ENVIADAS":
                        Enviadas();
                        break;
                    case "NO ENVIADAS":
                        NoEnviadas();
                        break;
                    case "INICIO - FIN":
                        InicioFin();
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Lists every notification whose date text equals the field's text, whatever its sent state.
     */
    private void Todas() {
        ListaSQlite = new ArrayList<>();
        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase queryBase = base.getWritableDatabase();
        String dato = fecha.getText().toString();

        String query = "SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM NOTIFICACIONVENTA WHERE FECHANOTIFICACION = ?";
        // The field text is bound as the parameter, so a row matches only if FECHANOTIFICACION is
        // stored as that same string, e.g. "28-02-2023"; a partly typed value such as "12-03-YYYY"
        // is sent as it is.
        Cursor cursor = queryBase.rawQuery(query, new String[]{dato});

        if (cursor.moveToFirst()) {
            do {
                // Each row is shown as the four columns joined by "  |  ".
                ListaSQlite.add(cursor.getString(0) + "  |  " + cursor.getString(1) + "  |  " + cursor.getString(2) + "  |  " + cursor.getString(3));
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database, and a new adapter is set so the list view
        // shows the new rows.
        cursor.close();
        queryBase.close();
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    private void Enviadas(){
        ListaSQlite = new ArrayList<>();
        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase queryBase = base.getWritableDatabase();
        String dato = fecha.getText().toString();

        // Same lookup as Todas, limited to rows with ENVIADO equal to 1.
        String query = "SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM NOTIFICACIONVENTA WHERE ENVIADO = 1 AND FECHANOTIFICACION = ?";
        Cursor cursor = queryBase.rawQuery(query, new String[]{dato});

        if (cursor.moveToFirst()) {
            do {
                ListaSQlite.add(cursor.getString(0) + "  |  " + cursor.getString(1) + "  |  " + cursor.getString(2) + "  |  " + cursor.getString(3));
            } while (cursor.moveToNext());
        }
        cursor.close();
        queryBase.close();
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    private void NoEnviadas(){
        ListaSQlite = new ArrayList<>();
        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase queryBase = base.getWritableDatabase();
        String dato = fecha.getText().toString();
        // Same lookup as Todas, limited to rows with ENVIADO equal to 0.
        String query = "SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM NOTIFICACIONVENTA WHERE ENVIADO = 0 AND FECHANOTIFICACION = ?";
        Cursor cursor = queryBase.rawQuery(query, new String[]{dato});

        if (cursor.moveToFirst()) {
            do {
                ListaSQlite.add(cursor.getString(0) + "  |  " + cursor.getString(1) + "  |  " + cursor.getString(2) + "  |  " + cursor.getString(3));
            } while (cursor.moveToNext());
        }
        cursor.close();
        queryBase.close();
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Ignores the date field and lists every row in NOTIFICACIONVENTA.
     */
    private void InicioFin(){
        ListaSQlite = new ArrayList<>();
        AjerureSQLite base = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase queryBase = base.getWritableDatabase();
        String query = "SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM NOTIFICACIONVENTA";
        Cursor cursor = queryBase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                ListaSQlite.add(cursor.getString(0) + "  |  " + cursor.getString(1) + "  |  " + cursor.getString(2) + "  |  " + cursor.getString(3));
            } while (cursor.moveToNext());
        }
        cursor.close();
        queryBase.close();
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }
}
