/*
 * Collects which of the seventeen table checkboxes are ticked and starts Sincronizacion with those
 * flags. Each box is read only when Sincronizar runs, and Sincronizar takes a View, the form a
 * layout's onClick handler uses.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

/**
 * Lets the user tick the tables to pull from the server, then starts Sincronizacion with one
 * boolean extra "checkBoxN" per table.
 */
public class Sincronizando extends AppCompatActivity {

    /**
     * Position i becomes the extra "checkBox" + (i + 1), so the first id is sent as checkBox1 and
     * the seventeenth as checkBox17. Reordering this array changes which table each flag names.
     */
    private static final int[] TABLAS = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4,
            R.id.checkBox5, R.id.checkBox6, R.id.checkBox7, R.id.checkBox8, R.id.checkBox9, R.id.checkBox10,
            R.id.checkBox11, R.id.checkBox12, R.id.checkBox13, R.id.checkBox14, R.id.checkBox15, R.id.checkBox16,
            R.id.checkBox17};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizando);
    }

    public void Sincronizar(View v) {
        Intent intent = new Intent(this, Sincronizacion.class);
        for (int i = 0; i < TABLAS.length; i++) {
            intent.putExtra("checkBox" + (i + 1), ((CheckBox) findViewById(TABLAS[i])).isChecked());
        }
        startActivity(intent);
    }
}
