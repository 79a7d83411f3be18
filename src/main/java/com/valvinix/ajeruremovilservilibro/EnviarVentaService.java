/*
 * Uploads one sale in the background. Each start command carries an SQL text, its bind values and
 * a local sale code, and the service hands the SQL to an AsyncTask that runs it over the
 * connection from MainActivity.ConexionBD(). A positive VALUE from the query marks the local
 * VENTAS row as sent. The outcome is then shown as a toast on the UI thread, and the task stops
 * the service for its own start id. onStartCommand must fill the fields before enviarVenta builds
 * the task, because the task copies them when it is created.
 */
package com.valvinix.ajeruremovilservilibro;

import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class EnviarVentaService extends Service {
    /**
     * Overwritten by every start command; each task keeps its own copy, so these only need to hold
     * until enviarVenta runs.
     */
    String codventa;
    ArrayList<String> valores;
    int inicio;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("servicioVenta: ","Sevicio Creado");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String sql = intent.getStringExtra("sqlVenta");
        codventa = intent.getStringExtra("codventa");
        valores = intent.getStringArrayListExtra("valores");
        inicio = startId;
        enviarVenta(sql);
        // Not sticky: if the process is killed, the system does not restart the service, and
        // nothing here retries an upload that was in flight.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    public void enviarVenta(String sql){
        new EnviarTask().execute(sql);
    }
    private class EnviarTask extends AsyncTask<String,Void,Void> {
        // The sale and start of the command that made this task: a later command changes the service's.
        String codventa = EnviarVentaService.this.codventa;
        ArrayList<String> valores = EnviarVentaService.this.valores;
        int inicio = EnviarVentaService.this.inicio;
        String mensaje;
        MainActivity Main= new MainActivity();
        private ProgressBar miprogress;
        private ObjectAnimator anim;
        String CODVENTAFINAL="";
        @Override
        protected Void doInBackground(String... sql){
            try{
                Main.ConexionBD();
                // Any CONEX other than 1 leaves the local row unmarked, and the message says the
                // sale will be sent later.
                if (Main.CONEX==1){
                    // ConexionBD() is called a second time here to get the connection the
                    // statement is prepared on.
                    PreparedStatement st1= Main.ConexionBD().prepareStatement(sql[0]);
                    for (int k = 0; k < valores.size(); k++) {
                        // JDBC parameters are 1-based, so valores.get(0) fills the first '?' and
                        // the list order must match the placeholders in the SQL.
                        st1.setString(k + 1, valores.get(k));
                    }
                    ResultSet rs1=st1.executeQuery();
                    if(rs1.next()){
                        CODVENTAFINAL= rs1.getString("VALUE");
                        // VALUE is read as an integer code. For example, "15" marks the sale as
                        // sent and "0" or "-1" only reports the code. If no row comes back,
                        // mensaje is never set.
                        if (Integer.parseInt(CODVENTAFINAL)>0){
                            mensaje="Venta Enviada";
                            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
                            SQLiteDatabase bd = admin.getWritableDatabase();
                            ContentValues registro=new ContentValues();
                            registro.put("ENVIADO","1");
                            bd.update("VENTAS",registro,"CODVENTA=?",new String[]{codventa});
                            bd.close();
                            admin.close();
                        }else{
                            mensaje="No se ha podido Enviar, codigo: "+CODVENTAFINAL;
                        }
                    }
                }else{
                    mensaje="Se enviara despues, No se encuentra Conexión";
                }
            }catch (SQLException throwables) {
                Log.e("venta: ", throwables.toString());
                mensaje="No se ha podido Enviar";
            }
            return  null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Toast.makeText(getApplicationContext(),mensaje, Toast.LENGTH_LONG).show();
            cancel(true);
            // stopSelf(int) only stops the service when inicio is the most recent start id, so if
            // another sale arrived meanwhile, the service keeps running for that task.
            stopSelf(inicio);
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
