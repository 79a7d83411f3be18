package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Home screen that hosts the Menu, ConfigCuenta, Manual and Politica fragments. Other classes also
 * create it with "new MainActivity()" as the holder of the server connection; the settings are
 * static so that LoginActivity's setters reach every instance.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These are static so that every instance, including those made with "new MainActivity()",
     * sees LoginActivity's settings. They stay null until they are set.
     */
    private static String ip, basedatos, usuariobd, passbd;
    public int CONEX;
    String user, coduser;

    public void setIp(String ip) {
        MainActivity.ip = ip;
    }

    public void setBasedatos(String basedatos) {
        MainActivity.basedatos = basedatos;
    }

    public void setUsuariobd(String usuariobd) {
        MainActivity.usuariobd = usuariobd;
    }

    public void setPassbd(String passbd) {
        MainActivity.passbd = passbd;
    }

    /**
     * Opens a new connection to the company's SQL Server. CONEX is 1 when it opened; on any
     * failure it is 0 and null is returned. Callers use it on the UI thread, hence permitAll.
     */
    public Connection ConexionBD() {
        // This allows network on the calling thread, and the policy stays in force for that thread
        // after this call.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            Connection conexion = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + "/" + basedatos, usuariobd, passbd);
            CONEX = 1;
            return conexion;
        } catch (Exception e) {
            CONEX = 0;
            return null;
        }
    }

    public void enviarVenta(String sql) throws SQLException {
        // Each call opens a fresh connection through ConexionBD.
        ConexionBD().createStatement().execute(sql);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        user = getIntent().getStringExtra("user");
        coduser = getIntent().getStringExtra("coduser");
        // The home screen always opens on the menu fragment.
        mostrar(new Menu());
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.inicio) {
            mostrar(new Menu());
        } else if (id == R.id.cuenta) {
            mostrar(new ConfigCuenta());
        } else if (id == R.id.manual) {
            mostrar(new Manual());
        } else if (id == R.id.politica) {
            mostrar(new Politica());
        } else if (id == R.id.avanzada || id == R.id.avanzadanot) {
            // Both items pass on the logged-in user, and the item decides which screen opens.
            Intent intent = new Intent(this, id == R.id.avanzada ? ConfigAvanzada.class : ConfigAvanzadaNot.class);
            intent.putExtra("user", user);
            intent.putExtra("coduser", coduser);
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Shows a fragment with the logged-in user ("user", "coduser") as its arguments. */
    private void mostrar(Fragment fragmento) {
        Bundle datos = new Bundle();
        datos.putString("user", user);
        datos.putString("coduser", coduser);
        fragmento.setArguments(datos);
        // The new fragment replaces whatever the container showed.
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragmento).commit();
    }
}
