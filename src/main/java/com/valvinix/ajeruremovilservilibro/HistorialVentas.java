/*
 * Sale history menu: each of the three handlers opens one HistorialVentas_ screen, passing no
 * extras and waiting for no result.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class HistorialVentas extends AppCompatActivity {
    TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas);
        textView=(TextView)findViewById(R.id.textView41);
    }

    /**
     * The View parameter is ignored; it only gives the method the shape of a click handler.
     */
    public void Ventas(View view) {
        Intent intent = new Intent(this, HistorialVentas_Ventas.class);
        startActivity(intent);
    }

    public void Detalles(View view) {
        Intent intent = new Intent(this, HistorialVentas_Detalle.class);
        startActivity(intent);
    }

    public void Notificacion(View view) {
        Intent intent = new Intent(this, HistorialVentas_Notificacion.class);
        startActivity(intent);
    }
}
