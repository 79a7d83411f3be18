/*
 * Copies master data from a remote database, reached over JDBC, into the device's SQLite tables
 * and reports counts for each table. onCreate reads the branch number from local CONFIGURACION and
 * seventeen flags from the launching intent, holds a wake lock, and starts the Sincronizar task.
 * Its doInBackground handles each selected table in a fixed order: count the local rows, take the
 * newest local FECGRA, fetch newer (or all) server rows, then update or insert each row by its
 * key. The counts sit in task fields that onProgressUpdate, onPostExecute and onCancelled copy
 * into three TextViews per table.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Hosts one sync run. The flags and TextViews filled in onCreate go to Sincronizar's constructor.
 * The flags arrive as boxed copies and the views as references, so the task's setText calls change
 * this screen. numerosucursal and tipolista are the two activity fields the task reads directly,
 * because it declares no fields of those names. The wake lock follows the activity lifecycle
 * callbacks rather than the task, so it can be released while the task is still writing to SQLite.
 */
public class Sincronizacion extends AppCompatActivity {

    protected PowerManager.WakeLock wakelock;
    /**
     * Branch number that TraerSucursal reads from CONFIGURACION in onCreate. The stock and
     * transfer blocks of doInBackground put it between single quotes inside server SQL to find the
     * branch's CODSUCURSAL. It must therefore be set before execute() is called, which onCreate
     * ensures by assigning it first.
     */
    public String numerosucursal;
    ProgressBar progressBar1;
    /**
     * Result views, three per table. The dis view shows the local row count taken before that
     * table was synced, ing shows the rows inserted and act the rows updated. The error view shows
     * the final message. The task keeps matching dis…cont, ing…cont and act…cont counters for each
     * row. The transfer row's update view is bound from R.id.actra, and the TIPOLISTA insert view
     * is named intipolis, so not every id follows the same prefix pattern.
     */
    public TextView ingven, dismo, ingmo, actmo, disemp, ingemp, actemp, disiva, ingiva, activa, distico, ingtico, actico, discob, ingcob, actcob, disven, actven;
    public TextView discli, ingcli, actcli, disticli, ingticli, acticli, distinot, ingtinot, actinot, disban, ingban, actban, distitar, ingtitar, actitar;
    public TextView dispro, ingpro, actpro, dispre, ingpre, actpre, disprosuc, ingprosuc, actprosuc, distra, ingtra, acttra, disnot, ingnot, actnot, error;
    public TextView distipolis, intipolis, acttipolis;
    /**
     * Which tables to sync, read from the intent extras checkBox1 to checkBox17 in onCreate. All
     * of them except tipolista are passed into Sincronizar's constructor, where they autobox to
     * Boolean. The task then works on its own copies, so changing these fields after execute() has
     * no effect on the run. notificacionventa reaches the task under the name notificacion_pedido.
     */
    public boolean clientes, productos, vendedores, precios, moneda, empresa, IVA, comprobantes, cobradores, tipos_cliente, tipos_notificacion, bancos, tarjetas;
    public boolean stock, tranferencia, notificacionventa, tipolista;
    Sincronizar sincronizar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_sincronizacion must be inflated before any findViewById call below, because
        // each lookup searches this content view.
        setContentView(R.layout.activity_sincronizacion);
        // Runs a local SQLite read on the UI thread before the task exists, so numerosucursal is
        // ready when the background queries need it.
        numerosucursal = TraerSucursal();
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen dimmed but on while the sync runs. It is released in onDestroy,
        // onSaveInstanceState and onBackPressed. Not reference counted, so the acquires here and
        // in onResume hold it once and one release lets it go.
        wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");
        wakelock.setReferenceCounted(false);
        wakelock.acquire();
        // Each view is looked up once here and handed to the task, which keeps references to these
        // same objects. A setText in the task therefore changes this screen. If an id is missing
        // from the layout, findViewById returns null, and the first setText on that field fails.
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        dismo = (TextView) findViewById(R.id.dismo);
        ingmo = (TextView) findViewById(R.id.ingmo);
        actmo = (TextView) findViewById(R.id.actmo);
        disemp = (TextView) findViewById(R.id.disemp);
        ingemp = (TextView) findViewById(R.id.ingemp);
        actemp = (TextView) findViewById(R.id.actemp);
        disiva = (TextView) findViewById(R.id.disiva);
        ingiva = (TextView) findViewById(R.id.ingiva);
        activa = (TextView) findViewById(R.id.activa);
        distico = (TextView) findViewById(R.id.distico);
        ingtico = (TextView) findViewById(R.id.ingtico);
        actico = (TextView) findViewById(R.id.actico);
        discob = (TextView) findViewById(R.id.discob);
        ingcob = (TextView) findViewById(R.id.ingcob);
        actcob = (TextView) findViewById(R.id.actcob);
        disven = (TextView) findViewById(R.id.disven);
        ingven = (TextView) findViewById(R.id.ingven);
        actven = (TextView) findViewById(R.id.actven);
        discli = (TextView) findViewById(R.id.discli);
        ingcli = (TextView) findViewById(R.id.ingcli);
        actcli = (TextView) findViewById(R.id.actcli);
        disticli = (TextView) findViewById(R.id.disticli);
        ingticli = (TextView) findViewById(R.id.ingticli);
        acticli = (TextView) findViewById(R.id.acticli);
        distinot = (TextView) findViewById(R.id.distinot);
        ingtinot = (TextView) findViewById(R.id.ingtinot);
        actinot = (TextView) findViewById(R.id.actinot);
        disban = (TextView) findViewById(R.id.disban);
        ingban = (TextView) findViewById(R.id.ingban);
        actban = (TextView) findViewById(R.id.actban);
        distitar = (TextView) findViewById(R.id.distitar);
        ingtitar = (TextView) findViewById(R.id.ingtitar);
        actitar = (TextView) findViewById(R.id.actitar);
        dispro = (TextView) findViewById(R.id.dispro);
        ingpro = (TextView) findViewById(R.id.ingpro);
        actpro = (TextView) findViewById(R.id.actpro);
        dispre = (TextView) findViewById(R.id.dispre);
        ingpre = (TextView) findViewById(R.id.ingpre);
        actpre = (TextView) findViewById(R.id.actpre);
        disprosuc = (TextView) findViewById(R.id.disprosuc);
        ingprosuc = (TextView) findViewById(R.id.ingprosuc);
        actprosuc = (TextView) findViewById(R.id.actprosuc);
        distra = (TextView) findViewById(R.id.distra);
        ingtra = (TextView) findViewById(R.id.ingtra);
        acttra = (TextView) findViewById(R.id.actra);
        disnot = (TextView) findViewById(R.id.disnot);
        ingnot = (TextView) findViewById(R.id.ingnot);
        actnot = (TextView) findViewById(R.id.actnot);
        distipolis = (TextView) findViewById(R.id.distipolis);
        intipolis = (TextView) findViewById(R.id.intipolis);
        acttipolis = (TextView) findViewById(R.id.acttipolis);
        error = (TextView) findViewById(R.id.error);
        // getExtras() supplies the flags set by the launching screen, and the Bundle must be
        // present. getBoolean returns false for a missing key, so the caller skips a table by
        // leaving its checkbox key out. The mapping is positional: checkBox1 sets clientes,
        // checkBox2 sets productos, and so on, in the order of the assignments below.
        Bundle bundle = getIntent().getExtras();
        clientes = bundle.getBoolean("checkBox1");
        productos = bundle.getBoolean("checkBox2");
        vendedores = bundle.getBoolean("checkBox3");
        precios = bundle.getBoolean("checkBox4");
        moneda = bundle.getBoolean("checkBox5");
        empresa = bundle.getBoolean("checkBox6");
        IVA = bundle.getBoolean("checkBox7");
        comprobantes = bundle.getBoolean("checkBox8");
        cobradores = bundle.getBoolean("checkBox9");
        tipos_cliente = bundle.getBoolean("checkBox10");
        tipos_notificacion = bundle.getBoolean("checkBox11");
        bancos = bundle.getBoolean("checkBox12");
        tarjetas = bundle.getBoolean("checkBox13");
        stock = bundle.getBoolean("checkBox14");
        tranferencia = bundle.getBoolean("checkBox15");
        notificacionventa = bundle.getBoolean("checkBox16");
        tipolista = bundle.getBoolean("checkBox17");
        // tipolista is overwritten right after it is read, so checkBox17 has no effect. The
        // TIPOLISTA block in doInBackground runs on every sync.
        tipolista = true;

        // Starts the background sync. The constructor is positional and most of its arguments
        // share the TextView type, so a shifted argument still compiles and binds a row's text to
        // another table's counter. Keep this list in step with the constructor, where error comes
        // before progressBar1 and the three tipolista views come last. execute() runs onPreExecute
        // right away on the UI thread, then doInBackground on a worker thread. The boolean flags
        // are autoboxed at this call.
        new Sincronizar(this, clientes, productos, vendedores, precios, moneda, empresa, IVA, comprobantes, cobradores, tipos_cliente, tipos_notificacion, bancos, tarjetas, stock, tranferencia, notificacionventa, dismo, ingmo, actmo, disemp, ingemp, actemp, disiva, ingiva, activa, distico, ingtico, actico, discob, ingcob, actcob, disven, ingven, actven, discli, ingcli, actcli, disticli, ingticli, acticli, distinot, ingtinot, actinot, disban, ingban, actban, distitar, ingtitar, actitar, dispro, ingpro, actpro, dispre, ingpre, actpre, disprosuc, ingprosuc, actprosuc, distra, ingtra, acttra, disnot, ingnot, actnot, error, progressBar1, distipolis, intipolis, acttipolis).execute();
    }

    /**
     * Returns the branch code stored in the CONFIGURACION row whose CODCONFIGURACION is 1. It
     * opens its own readable handle, reads only the first column of the first row, and closes the
     * cursor and then the database before returning. When no row matches, moveToFirst returns
     * false and the initial value is returned unchanged.
     */
    public String TraerSucursal() {
        String CodSuc = "";
        SQLiteDatabase db;
        AjerureSQLite usdbh =
                new AjerureSQLite(getApplicationContext());
        db = usdbh.getReadableDatabase();
        Cursor c = db.rawQuery("select CODIGOSUCURSAL  from CONFIGURACION where CODCONFIGURACION = 1", null);
        if (c.moveToFirst()) {
            CodSuc = c.getString(0);
        }
        c.close();
        db.close();
        return CodSuc;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the wake lock when the activity is torn down. onBackPressed or
        // onSaveInstanceState may already have released it. Because reference counting was turned
        // off in onCreate, releasing a lock that is not held does not throw here.
        wakelock.release();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-acquires the lock on each return to the foreground. This restores it after
        // onSaveInstanceState let it go while the activity was in the background.
        wakelock.acquire();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Android calls this when the activity may soon be stopped, so the screen may turn off
        // from this point. A running task keeps working without the lock until onResume takes it
        // again.
        wakelock.release();
    }

    @Override
    public void onBackPressed() {
        // Releases the lock and closes the screen. This method does not cancel the running task,
        // so doInBackground can keep writing to SQLite after this activity has finished.
        super.onBackPressed();
        wakelock.release();
        finish();
    }

    /**
     * Runs the whole sync off the UI thread. AsyncTask calls onPreExecute, then doInBackground,
     * then onProgressUpdate once per publishProgress, and finally onPostExecute, or onCancelled if
     * the task was cancelled. As a non-static inner class it reads the activity's numerosucursal
     * and tipolista and calls the activity's getApplicationContext. All counters are plain fields
     * written by doInBackground and read by the UI callbacks. AsyncTask makes the final values
     * visible to onPostExecute.
     */
    public class Sincronizar extends AsyncTask<Void, Void, Void> {

        /**
         * Final status text. It holds the success line, a zero-stock notice, the server's error
         * message or the no-connection line. It is set on every path that reaches the end of
         * doInBackground and is read only in onPostExecute.
         */
        String mensaje;
        /**
         * Counters for each table, named with the dis, ing or act prefix plus a table suffix, in
         * the same way as the TextViews. As int fields they start at 0. A table whose flag is off,
         * or whose block never ran because an exception ended the run early, shows 0 in all three
         * of its views.
         */
        int dismocont, ingmocont, actmocont, disempcont, ingempcont, actempcont, disivacont, ingivacont, activacont, disticocont, ingticocont, acticocont;
        int discobcont, ingcobcont, actcobcont, disvencont, ingvencont, actvencont, disclicont, ingclicont, actclicont, disticlicont, ingticlicont, acticlicont;
        int distinotcont, ingtinotcont, actinotcont, disbancont, ingbancont, actbancont, distitarcont, ingtitarcont, actitarcont, disprocont, ingprocont, actprocont;
        int intipoliscont, distipoliscont, acttipoliscont;
        int disprecont, ingprecont, actprecont, disprosuccont, ingprosuccont, actprosuccont, distracont, ingtracont, acttracont, disnotcont, ingnotcont;
        /**
         * Scratch state shared by every table block. pos is the parse cursor into the FECGRA
         * string, disconteo is the local count, and ingconteo and actconteo are the insert and
         * update tallies for the current block. These are fields, not locals, so a value left by
         * one block stays visible to the next until it is reassigned. The = 0 initializer belongs
         * only to actnotcont; the other fields start at 0 anyway as int fields.
         */
        int pos, disconteo, ingconteo, actconteo, actnotcont = 0;
        /**
         * ano, mes, dia and hora are the pieces of the newest local FECGRA. Consulta is the server
         * query and ConsultaDisp the local one. Like pos, these values carry over between blocks,
         * so a block that finds no separator keeps the previous table's piece.
         */
        String mes, ano, dia, hora, Consulta, ConsultaDisp;
        /**
         * Used only for its ConexionBD method and its CONEX field at the start of doInBackground.
         */
        MainActivity Main = new MainActivity();
        Context context;

        /**
         * Task copies of the activity flags, boxed as Boolean. Each block tests flag == true,
         * which unboxes the value. The only constructor call, in onCreate, passes autoboxed
         * primitives, so none of these fields is null.
         */
        Boolean clientes, productos, vendedores, precios, moneda, empresa, IVA, comprobantes, cobradores, tipos_cliente, tipos_notificacion, bancos, tarjetas;
        Boolean stock, tranferencia, notificacion_pedido;
        TextView dismo, ingmo, actmo, disemp, ingemp, actemp, disiva, ingiva, activa, distico, ingtico, actico, discob, ingcob, actcob, disven, ingven, actven;
        TextView discli, ingcli, actcli, disticli, ingticli, acticli, distinot, ingtinot, actinot, disban, ingban, actban, distitar, ingtitar, actitar;
        TextView dispro, ingpro, actpro, dispre, ingpre, actpre, disprosuc, ingprosuc, actprosuc, distra, ingtra, acttra, disnot, ingnot, actnot, error;
        TextView distipolis, intipolis, acttipolis;
        ProgressBar progressBar1;

        /**
         * Copies each argument into the field of the same name. No database or network work
         * happens until execute().
         */
        public Sincronizar(Context context, Boolean clientes, Boolean productos, Boolean vendedores, Boolean precios, Boolean moneda, Boolean empresa, Boolean IVA, Boolean comprobantes, Boolean cobradores, Boolean tipos_cliente, Boolean tipos_notificacion, Boolean bancos, Boolean tarjetas, Boolean stock, Boolean tranferencia, Boolean notificacion_pedido, TextView dismo, TextView ingmo, TextView actmo, TextView disemp, TextView ingemp, TextView actemp, TextView disiva, TextView ingiva, TextView activa, TextView distico, TextView ingtico, TextView actico, TextView discob, TextView ingcob, TextView actcob, TextView disven, TextView ingven, TextView actven, TextView discli, TextView ingcli, TextView actcli, TextView disticli, TextView ingticli, TextView acticli, TextView distinot, TextView ingtinot, TextView actinot, TextView disban, TextView ingban, TextView actban, TextView distitar, TextView ingtitar, TextView actitar, TextView dispro, TextView ingpro, TextView actpro, TextView dispre, TextView ingpre, TextView actpre, TextView disprosuc, TextView ingprosuc, TextView actprosuc, TextView distra, TextView ingtra, TextView acttra, TextView disnot, TextView ingnot, TextView actnot, TextView error, ProgressBar progressBar1, TextView distipolis, TextView intipolis, TextView acttipolis) {
            this.context = context;
            this.clientes = clientes;
            this.productos = productos;
            this.vendedores = vendedores;
            this.precios = precios;
            this.moneda = moneda;
            this.empresa = empresa;
            this.IVA = IVA;
            this.comprobantes = comprobantes;
            this.cobradores = cobradores;
            this.tipos_cliente = tipos_cliente;
            this.tipos_notificacion = tipos_notificacion;
            this.bancos = bancos;
            this.tarjetas = tarjetas;
            this.stock = stock;
            this.tranferencia = tranferencia;
            this.notificacion_pedido = notificacion_pedido;
            this.dismo = dismo;
            this.ingmo = ingmo;
            this.actmo = actmo;
            this.disemp = disemp;
            this.ingemp = ingemp;
            this.actemp = actemp;
            this.disiva = disiva;
            this.ingiva = ingiva;
            this.activa = activa;
            this.distico = distico;
            this.ingtico = ingtico;
            this.actico = actico;
            this.discob = discob;
            this.ingcob = ingcob;
            this.actcob = actcob;
            this.disven = disven;
            this.ingven = ingven;
            this.actven = actven;
            this.discli = discli;
            this.ingcli = ingcli;
            this.actcli = actcli;
            this.disticli = disticli;
            this.ingticli = ingticli;
            this.acticli = acticli;
            this.distinot = distinot;
            this.ingtinot = ingtinot;
            this.actinot = actinot;
            this.disban = disban;
            this.ingban = ingban;
            this.actban = actban;
            this.distitar = distitar;
            this.ingtitar = ingtitar;
            this.actitar = actitar;
            this.dispro = dispro;
            this.ingpro = ingpro;
            this.actpro = actpro;
            this.dispre = dispre;
            this.ingpre = ingpre;
            this.actpre = actpre;
            this.disprosuc = disprosuc;
            this.ingprosuc = ingprosuc;
            this.actprosuc = actprosuc;
            this.distra = distra;
            this.ingtra = ingtra;
            this.acttra = acttra;
            this.disnot = disnot;
            this.ingnot = ingnot;
            this.actnot = actnot;
            this.progressBar1 = progressBar1;
            this.distipolis = distipolis;
            this.intipolis = intipolis;
            this.acttipolis = acttipolis;
            this.error = error;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the spinner is visible for
            // the whole run. onPostExecute and onCancelled hide it again.
            progressBar1.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Gets a JDBC connection from MainActivity on this worker thread, which keeps the
            // network I/O off the UI thread. CONEX is read only after that call. Only the value 1
            // leads into the sync; any other value skips straight to the no-connection message
            // without opening SQLite.
            Connection conexion = Main.ConexionBD();
            if (Main.CONEX == 1) {

                SQLiteDatabase bd;
                AjerureSQLite usdbh =
                        new AjerureSQLite(getApplicationContext());
                // One writable handle serves every block, so all local reads and writes share it,
                // and it is closed once in the finally block. No transaction is opened, so each
                // insert and update commits on its own. Rows written before a failure stay in
                // their tables.
                bd = usdbh.getWritableDatabase();
                try {

                    // The connection opened above serves the statement. One Statement is reused
                    // for every table, so each executeQuery replaces the previous ResultSet.
                    Statement sentencia = conexion.createStatement();
                    // Declared once here and created again at the top of each block. Within a
                    // block, the same object is refilled for every server row.
                    ContentValues nuevo_registro;

                    // Reset before each block so the count from the previous table is not carried
                    // into this one.
                    disconteo = 0;
                    // The MONEDA block sets the pattern the other blocks repeat. It counts local
                    // rows for the dis counter and finds the newest local FECGRA. It then builds a
                    // server query for newer rows only. For each server row it updates the local
                    // row with the same key, or inserts the row when no such key exists.
                    if (moneda == true) {

                        nuevo_registro = new ContentValues();
                        // COUNT(CODMONEDA) counts rows whose CODMONEDA is not NULL, taken before
                        // any server row is written. Example: with 10 local rows, the server sends
                        // 4, and 3 of their keys already exist. The screen then shows En
                        // dispositivo: 10, Ingresados: 1 and Actualizados: 3, and the table ends
                        // with 11 rows.
                        ConsultaDisp = "select COUNT(CODMONEDA) from MONEDA";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            // An aggregate query returns exactly one row, so this do-while runs
                            // once and leaves disconteo at that count.
                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        // The local count is fixed here, before any server row arrives, and is not
                        // refreshed after the inserts.
                        dismocont = disconteo;
                        // Ultima FECGRA local, para traer del servidor solo lo modificado despues
                        ConsultaDisp = "select max(FECGRA) as ultimo from MONEDA";
                        // max() over an empty table still returns one row, whose value is NULL.
                        // The null test below relies on this to fall back to a full download.
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            // A NULL maximum means no local row has a FECGRA, so the else branch
                            // requests the whole server table. c.getString(0) is called again on
                            // every loop test, and each call returns the same text from the
                            // cursor's current row.
                            if (c.getString(0) != null) {

                                // Splits the stored timestamp at its separators. The text before
                                // the first '-' is the year, the text up to the second '-' is the
                                // month, the text up to the first space is the day, and the rest
                                // is the time. For a value shaped YYYY-MM-DD hh:mm:ss this gives
                                // ano YYYY, mes MM, dia DD and hora hh:mm:ss. pos carries the
                                // index just after each separator into the next loop.
                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                // Starts at pos, so it sees only the text after the year. If there
                                // is no second '-', mes keeps the value from an earlier block and
                                // pos does not move.
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                // Looks for the space between the date and the time. For a
                                // date-only value shaped YYYY-MM-DD there is no space. dia is then
                                // not reassigned and pos stays just after the month, so hora below
                                // becomes DD.
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                // Everything after the space becomes hora unchanged, including any
                                // fraction after the seconds.
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // Rebuilds the literal in the order ano, dia, mes, then hora, so
                                // YYYY-MM-DD hh:mm:ss is sent as 'YYYY-DD-MM hh:mm:ss'. The server
                                // converts that text for the comparison, so any change to this
                                // order must match the format the server accepts. The comparison
                                // is strictly greater, so the row whose FECGRA equals the local
                                // maximum is not fetched again.
                                Consulta = "SELECT * FROM MONEDA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                // With no local timestamp, every server row is fetched. This is
                                // the path taken when the local table is empty.
                                Consulta = "SELECT * FROM MONEDA";
                            }
                        }

                        // Consulta is always assigned in this block before this call. The
                        // aggregate query above always returns a row, so one of the two branches
                        // runs.
                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        // The tallies start at zero for each table, so ingconteo and actconteo
                        // count only this block's rows.
                        ingconteo = 0;
                        actconteo = 0;
                        // Server rows are read one at a time, and each is written to SQLite before
                        // the next is fetched. An exception partway through a table leaves the
                        // earlier rows of that table already stored.
                        while (resultado.next()) {

                            // Every value is read with getString whatever its server type, and
                            // SQLite applies the column's affinity when writing. Each row puts the
                            // same keys, so every value from the previous row is overwritten and
                            // nothing carries over. A NULL server column arrives as a null put and
                            // is written as NULL locally.
                            nuevo_registro.put("CODMONEDA", resultado.getString("CODMONEDA"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMMONEDA", resultado.getString("NUMMONEDA"));
                            nuevo_registro.put("DESMONEDA", resultado.getString("DESMONEDA"));
                            nuevo_registro.put("SIMBOLO", resultado.getString("SIMBOLO"));
                            // FECGRA must be copied. The next sync's max(FECGRA) is taken from
                            // these stored values, so without it every later run would be a full
                            // download.
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("PRIORIDAD", resultado.getString("PRIORIDAD"));
                            nuevo_registro.put("DECIMALES", resultado.getString("DECIMALES"));
                            // The key is bound as a selection argument, so quotes inside codes
                            // need no escaping. The same array is reused as the whereArgs of
                            // update, so the row found by the select is the row that gets updated.
                            String[] clave = new String[]{resultado.getString("CODMONEDA")};
                            String Con = "select * from MONEDA where CODMONEDA=?";
                            // Checks existence by key. A match means the local row is overwritten
                            // column by column; no match means a new row. The cursor is used only
                            // for moveToFirst.
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                // update sets only the columns put into nuevo_registro, so any
                                // local column not listed keeps its value. The key column is
                                // rewritten with the value it already has.
                                bd.update("MONEDA", nuevo_registro, "CODMONEDA=?", clave);
                                actconteo++;
                            } else {
                                // A new row receives the listed columns, and any local column not
                                // listed takes its table default.
                                bd.insert("MONEDA", null, nuevo_registro);
                                ingconteo++;
                            }
                            // Closed on each iteration because a new cursor is opened for every
                            // server row. Without this, one cursor per row would stay open until
                            // the database closes.
                            cv.close();
                        }
                        // Copied into this table's own fields so the shared tallies can be reused
                        // by the next block.
                        ingmocont = ingconteo;
                        actmocont = actconteo;
                        // Both local cursors stay open through the whole server loop and are
                        // closed only here.
                        cd.close();
                        c.close();
                        // Posts to onProgressUpdate on the UI thread, which repaints every row
                        // from the current field values. publishProgress returns at once, so the
                        // next block starts without waiting for the repaint.
                        publishProgress();
                    }

                    disconteo = 0;
                    // EMPRESA block, keyed on CODEMPRESA and otherwise following the MONEDA steps.
                    // It ends without publishProgress, so its counts first reach the screen at the
                    // next block's progress update or in onPostExecute.
                    if (empresa == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODEMPRESA) from EMPRESA";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disempcont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from EMPRESA";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // Same ano-dia-mes literal as the MONEDA block, compared with
                                // FECGRA on the server's EMPRESA table.
                                Consulta = "SELECT * FROM EMPRESA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM EMPRESA";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Sixteen EMPRESA columns are copied. A server column not named here
                            // is not stored, and on update a local column not named here keeps its
                            // value.
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("USUGRA", resultado.getString("USUGRA"));
                            nuevo_registro.put("NOMFANTASIA", resultado.getString("NOMFANTASIA"));
                            nuevo_registro.put("NOMCONTRIBUYENTE", resultado.getString("NOMCONTRIBUYENTE"));
                            nuevo_registro.put("RUCCONTRIBUYENTE", resultado.getString("RUCCONTRIBUYENTE"));
                            nuevo_registro.put("DESEMPRESA", resultado.getString("DESEMPRESA"));
                            nuevo_registro.put("DIRECCION", resultado.getString("DIRECCION"));
                            nuevo_registro.put("TELEFONO", resultado.getString("TELEFONO"));
                            nuevo_registro.put("EMAIL", resultado.getString("EMAIL"));
                            nuevo_registro.put("NUMREGPATRONAL", resultado.getString("NUMREGPATRONAL"));
                            nuevo_registro.put("RETENTOR", resultado.getString("RETENTOR"));
                            nuevo_registro.put("NOMREPRESENTANTE", resultado.getString("NOMREPRESENTANTE"));
                            nuevo_registro.put("RUCREPRESENTANTE", resultado.getString("RUCREPRESENTANTE"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("LOCALIDAD", resultado.getString("LOCALIDAD"));
                            nuevo_registro.put("NUMREGISTRO", resultado.getString("NUMREGISTRO"));
                            String[] clave = new String[]{resultado.getString("CODEMPRESA")};
                            String Con = "select * from EMPRESA where CODEMPRESA=?";
                            Cursor cv = bd.rawQuery(Con, clave);

                            if (cv.moveToFirst()) {
                                // Each server row goes through exactly one of these two branches.
                                // ingconteo plus actconteo therefore equals the number of EMPRESA
                                // rows the server returned.
                                bd.update("EMPRESA", nuevo_registro, "CODEMPRESA=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("EMPRESA", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // Stored for the disemp, ingemp and actemp views. Because no progress
                        // update follows this block, these values first appear at the next
                        // publishProgress.
                        ingempcont = ingconteo;
                        actempcont = actconteo;
                        cd.close();
                        c.close();
                    }

                    disconteo = 0;
                    // IVA block, keyed on CODIVA. It follows the same count, timestamp, fetch and
                    // upsert steps as MONEDA, and it does publish progress at the end.
                    if (IVA == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODIVA) from IVA";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disivacont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from IVA";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // For an IVA table whose newest FECGRA has the shape YYYY-MM-DD
                                // hh:mm:ss, this sends WHERE FECGRA>'YYYY-DD-MM hh:mm:ss' to the
                                // server.
                                Consulta = "SELECT * FROM IVA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM IVA";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Eleven IVA columns, PORCENTAJEIVA and COHEFICIENTE among them, are
                            // copied as text. Any numeric conversion is left to the local column's
                            // affinity.
                            nuevo_registro.put("CODIVA", resultado.getString("CODIVA"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMIVA", resultado.getString("NUMIVA"));
                            nuevo_registro.put("DESIVA", resultado.getString("DESIVA"));
                            nuevo_registro.put("PORCENTAJEIVA", resultado.getString("PORCENTAJEIVA"));
                            nuevo_registro.put("COHEFICIENTE", resultado.getString("COHEFICIENTE"));
                            nuevo_registro.put("PRIORIDAD", resultado.getString("PRIORIDAD"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("CUENTADEBE", resultado.getString("CUENTADEBE"));
                            nuevo_registro.put("CUENTAHABER", resultado.getString("CUENTAHABER"));
                            String[] clave = new String[]{resultado.getString("CODIVA")};
                            String Con = "select * from IVA where CODIVA=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("IVA", nuevo_registro, "CODIVA=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("IVA", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // These fill the disiva, ingiva and activa views at the progress update
                        // below.
                        ingivacont = ingconteo;
                        activacont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // TIPOCOMPROBANTE block, keyed on CODCOMPROBANTE. Its counts go to the
                    // disticocont, ingticocont and acticocont fields and so to the distico row.
                    if (comprobantes == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODCOMPROBANTE) from TIPOCOMPROBANTE";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disticocont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from TIPOCOMPROBANTE";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // Same literal construction as the other blocks, run against the
                                // server's TIPOCOMPROBANTE.FECGRA.
                                Consulta = "SELECT * FROM TIPOCOMPROBANTE WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOCOMPROBANTE";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // All nineteen columns are put before the key lookup, so the same
                            // ContentValues serves both the update branch and the insert branch.
                            nuevo_registro.put("CODCOMPROBANTE", resultado.getString("CODCOMPROBANTE"));
                            nuevo_registro.put("CODPLANCUENTA", resultado.getString("CODPLANCUENTA"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMTIPOCOMPRO", resultado.getString("NUMTIPOCOMPRO"));
                            nuevo_registro.put("DESCOMPROBANTE", resultado.getString("DESCOMPROBANTE"));
                            nuevo_registro.put("COMPRAS", resultado.getString("COMPRAS"));
                            nuevo_registro.put("VENTAS", resultado.getString("VENTAS"));
                            nuevo_registro.put("COBROS", resultado.getString("COBROS"));
                            nuevo_registro.put("PAGOS", resultado.getString("PAGOS"));
                            nuevo_registro.put("INVENTARIO", resultado.getString("INVENTARIO"));
                            nuevo_registro.put("CONVENTAS", resultado.getString("CONVENTAS"));
                            nuevo_registro.put("CONCOMPRAS", resultado.getString("CONCOMPRAS"));
                            nuevo_registro.put("NCREDITO", resultado.getString("NCREDITO"));
                            nuevo_registro.put("NDEBITO", resultado.getString("NDEBITO"));
                            nuevo_registro.put("OTROS", resultado.getString("OTROS"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("MODALIDADPAGO", resultado.getString("MODALIDADPAGO"));
                            nuevo_registro.put("CONDICIONVENTA", resultado.getString("CONDICIONVENTA"));
                            String[] clave = new String[]{resultado.getString("CODCOMPROBANTE")};
                            String Con = "select * from TIPOCOMPROBANTE where CODCOMPROBANTE=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                // Only rows whose CODCOMPROBANTE equals the server row's key are
                                // touched.
                                bd.update("TIPOCOMPROBANTE", nuevo_registro, "CODCOMPROBANTE=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("TIPOCOMPROBANTE", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        ingticocont = ingconteo;
                        acticocont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // COBRADOR block, keyed on CODCOBRADOR, with the same steps as MONEDA and a
                    // progress update at the end.
                    if (cobradores == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODCOBRADOR) from COBRADOR";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        discobcont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from COBRADOR";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                Consulta = "SELECT * FROM COBRADOR WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM COBRADOR";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Twelve columns are copied. No server-side filter is applied to this
                            // table, unlike CLIENTES and PRODUCTOS, so every row newer than the
                            // local maximum is taken whatever its ESTADOCOBRADOR.
                            nuevo_registro.put("CODCOBRADOR", resultado.getString("CODCOBRADOR"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMCOBRADOR", resultado.getString("NUMCOBRADOR"));
                            nuevo_registro.put("USUARIO", resultado.getString("USUARIO"));
                            nuevo_registro.put("DESCOBRADOR", resultado.getString("DESCOBRADOR"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("PORCENCOMI", resultado.getString("PORCENCOMI"));
                            nuevo_registro.put("NROPLANILLA", resultado.getString("NROPLANILLA"));
                            nuevo_registro.put("NROCUENTA", resultado.getString("NROCUENTA"));
                            nuevo_registro.put("ESTADOCOBRADOR", resultado.getString("ESTADOCOBRADOR"));
                            nuevo_registro.put("ZONA", resultado.getString("ZONA"));
                            String[] clave = new String[]{resultado.getString("CODCOBRADOR")};
                            String Con = "select * from COBRADOR where CODCOBRADOR=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("COBRADOR", nuevo_registro, "CODCOBRADOR=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("COBRADOR", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // Stored for the discob, ingcob and actcob views.
                        ingcobcont = ingconteo;
                        actcobcont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // VENDEDOR block, keyed on CODVENDEDOR, with the same steps as MONEDA.
                    if (vendedores == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODVENDEDOR) from VENDEDOR";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disvencont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from VENDEDOR";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                Consulta = "SELECT * FROM VENDEDOR WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM VENDEDOR";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Thirteen columns are copied. Every seller newer than the local
                            // maximum is taken, not only those whose CODSUCURSALPERTENECE is this
                            // device's branch. numerosucursal is used only by the stock and
                            // transfer blocks.
                            nuevo_registro.put("CODVENDEDOR", resultado.getString("CODVENDEDOR"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMVENDEDOR", resultado.getString("NUMVENDEDOR"));
                            nuevo_registro.put("USUARIO", resultado.getString("USUARIO"));
                            nuevo_registro.put("DESVENDEDOR", resultado.getString("DESVENDEDOR"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("CODSUCURSALPERTENECE", resultado.getString("CODSUCURSALPERTENECE"));
                            nuevo_registro.put("CODSUPERVISOR", resultado.getString("CODSUPERVISOR"));
                            nuevo_registro.put("CEDULA", resultado.getString("CEDULA"));
                            nuevo_registro.put("PORCENCOMI", resultado.getString("PORCENCOMI"));
                            nuevo_registro.put("ESTADOVENDEDOR", resultado.getString("ESTADOVENDEDOR"));
                            nuevo_registro.put("TIENEDESCUENTO", resultado.getString("TIENEDESCUENTO"));
                            String[] clave = new String[]{resultado.getString("CODVENDEDOR")};
                            String Con = "select * from VENDEDOR where CODVENDEDOR=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("VENDEDOR", nuevo_registro, "CODVENDEDOR=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("VENDEDOR", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        ingvencont = ingconteo;
                        actvencont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // CLIENTES block, keyed on CODCLIENTE. It differs from the others by filtering
                    // on ESTADOCLIENTE on the server.
                    if (clientes == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODCLIENTE) from CLIENTES";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disclicont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from CLIENTES";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // The parentheses make the AND apply to both halves of the OR.
                                // Without them, every client with ESTADOCLIENTE 0 would come down
                                // regardless of FECGRA.
                                Consulta = "SELECT * FROM CLIENTES WHERE (ESTADOCLIENTE = 0 OR ESTADOCLIENTE IS NULL) AND FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                // The full download uses the same state filter, without the date
                                // condition.
                                Consulta = "SELECT * FROM CLIENTES WHERE ESTADOCLIENTE = 0 OR ESTADOCLIENTE IS NULL";
                            }
                        }

                        // Only clients with ESTADOCLIENTE 0 or NULL are fetched. A client whose
                        // state changes on the server to another value is not fetched again, so
                        // its local copy keeps the values from its last sync.
                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Every column, GPS coordinates included, is read with getString. The
                            // stored text is whatever the JDBC driver produces for that server
                            // type.
                            nuevo_registro.put("CODCLIENTE", resultado.getString("CODCLIENTE"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("CODPLANCUENTA", resultado.getString("CODPLANCUENTA"));
                            nuevo_registro.put("CODZONA", resultado.getString("CODZONA"));
                            nuevo_registro.put("CODCOBRADOR", resultado.getString("CODCOBRADOR"));
                            nuevo_registro.put("CODVENDEDOR", resultado.getString("CODVENDEDOR"));
                            nuevo_registro.put("CODTIPOCLIENTE", resultado.getString("CODTIPOCLIENTE"));
                            nuevo_registro.put("NUMCLIENTE", resultado.getString("NUMCLIENTE"));
                            nuevo_registro.put("NOMBRE", resultado.getString("NOMBRE"));
                            nuevo_registro.put("APELLIDO", resultado.getString("APELLIDO"));
                            nuevo_registro.put("NUMCEDULA", resultado.getString("NUMCEDULA"));
                            nuevo_registro.put("RUC", resultado.getString("RUC"));
                            nuevo_registro.put("DIRECCION", resultado.getString("DIRECCION"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("TELEFONO", resultado.getString("TELEFONO"));
                            nuevo_registro.put("CELULAR", resultado.getString("CELULAR"));
                            nuevo_registro.put("FAX", resultado.getString("FAX"));
                            nuevo_registro.put("EMAIL", resultado.getString("EMAIL"));
                            nuevo_registro.put("WEB", resultado.getString("WEB"));
                            nuevo_registro.put("LIMCREDITO", resultado.getString("LIMCREDITO"));
                            nuevo_registro.put("FECHAINGRESO", resultado.getString("FECHAINGRESO"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("PORCENTAJE", resultado.getString("PORCENTAJE"));
                            nuevo_registro.put("OBSERVACION", resultado.getString("OBSERVACION"));
                            nuevo_registro.put("DIASVENCIMIENTO", resultado.getString("DIASVENCIMIENTO"));
                            nuevo_registro.put("CONDICIONVENTA", resultado.getString("CONDICIONVENTA"));
                            nuevo_registro.put("DIRENVIO", resultado.getString("DIRENVIO"));
                            nuevo_registro.put("CLIENTEEXENTO", resultado.getString("CLIENTEEXENTO"));
                            nuevo_registro.put("CODIGOCOMISION", resultado.getString("CODIGOCOMISION"));
                            nuevo_registro.put("NUMEROTOL", resultado.getString("NUMEROTOL"));
                            nuevo_registro.put("CODSUCURSAL", resultado.getString("CODSUCURSAL"));
                            nuevo_registro.put("FECHANACIMIENTO", resultado.getString("FECHANACIMIENTO"));
                            nuevo_registro.put("CODEJECUTIVOCTA", resultado.getString("CODEJECUTIVOCTA"));
                            nuevo_registro.put("CODCIRCUITO", resultado.getString("CODCIRCUITO"));
                            nuevo_registro.put("CODLISTA", resultado.getString("CODLISTA"));
                            nuevo_registro.put("ESTADOCLIENTE", resultado.getString("ESTADOCLIENTE"));
                            nuevo_registro.put("CODCIUDAD", resultado.getString("CODCIUDAD"));
                            nuevo_registro.put("BARRIO", resultado.getString("BARRIO"));
                            nuevo_registro.put("CODCHOFER", resultado.getString("CODCHOFER"));
                            nuevo_registro.put("CODRUTA", resultado.getString("CODRUTA"));
                            nuevo_registro.put("CODRUBROCLIENTE", resultado.getString("CODRUBROCLIENTE"));
                            nuevo_registro.put("TIPOCLIENTE", resultado.getString("TIPOCLIENTE"));
                            nuevo_registro.put("MAYORISTA", resultado.getString("MAYORISTA"));
                            nuevo_registro.put("GPS_LATITUD", resultado.getString("GPS_LATITUD"));
                            nuevo_registro.put("GPS_LONGITUD", resultado.getString("GPS_LONGITUD"));
                            String[] clave = new String[]{resultado.getString("CODCLIENTE")};
                            String Con = "select * from CLIENTES where CODCLIENTE=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("CLIENTES", nuevo_registro, "CODCLIENTE=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("CLIENTES", null, nuevo_registro);
                                ingconteo++;
                                // Logs at error level once per inserted client, with the running
                                // count. These lines are diagnostics only and do not change the
                                // counters.
                                Log.e("Cliente", String.valueOf(ingconteo));
                            }
                            cv.close();
                        }
                        // Stored for the discli, ingcli and actcli views.
                        ingclicont = ingconteo;
                        actclicont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // TIPOCLIENTE block, keyed on CODTIPOCLIENTE. It is independent of the
                    // CLIENTES block, so syncing clients does not bring in the client types they
                    // refer to unless this flag is also set.
                    if (tipos_cliente == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODTIPOCLIENTE) from TIPOCLIENTE";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disticlicont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from TIPOCLIENTE";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                Consulta = "SELECT * FROM TIPOCLIENTE WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOCLIENTE";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Nine columns are copied for each client type.
                            nuevo_registro.put("CODTIPOCLIENTE", resultado.getString("CODTIPOCLIENTE"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMTIPOCLIENTE", resultado.getString("NUMTIPOCLIENTE"));
                            nuevo_registro.put("DESTIPOCLIENTE", resultado.getString("DESTIPOCLIENTE"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("RUC", resultado.getString("RUC"));
                            nuevo_registro.put("DIRECCION", resultado.getString("DIRECCION"));
                            nuevo_registro.put("TELEFONO", resultado.getString("TELEFONO"));
                            String[] clave = new String[]{resultado.getString("CODTIPOCLIENTE")};
                            String Con = "select * from TIPOCLIENTE where CODTIPOCLIENTE=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("TIPOCLIENTE", nuevo_registro, "CODTIPOCLIENTE=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("TIPOCLIENTE", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // Stored for the disticli, ingticli and acticli views.
                        ingticlicont = ingconteo;
                        acticlicont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // TIPONOTIFICACION block, keyed on CODTIPONOTIFICACION. Its counts go to
                    // distinotcont, ingtinotcont and actinotcont, which are shown in the distinot,
                    // ingtinot and actinot views.
                    if (tipos_notificacion == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODTIPONOTIFICACION) from TIPONOTIFICACION";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        distinotcont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from TIPONOTIFICACION";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                Consulta = "SELECT * FROM TIPONOTIFICACION WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPONOTIFICACION";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Six columns: key, user, company, number, description and FECGRA.
                            nuevo_registro.put("CODTIPONOTIFICACION", resultado.getString("CODTIPONOTIFICACION"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMTIPONOTIFICACION", resultado.getString("NUMTIPONOTIFICACION"));
                            nuevo_registro.put("DESTIPONOTIFICACION", resultado.getString("DESTIPONOTIFICACION"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            String[] clave = new String[]{resultado.getString("CODTIPONOTIFICACION")};
                            String Con = "select * from TIPONOTIFICACION where CODTIPONOTIFICACION=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("TIPONOTIFICACION", nuevo_registro, "CODTIPONOTIFICACION=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("TIPONOTIFICACION", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        ingtinotcont = ingconteo;
                        actinotcont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // BANCO block, keyed on CODBANCO, with the same steps as MONEDA.
                    if (bancos == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODBANCO) from BANCO";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disbancont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from BANCO";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                Consulta = "SELECT * FROM BANCO WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM BANCO";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Ten bank columns, copied as text.
                            nuevo_registro.put("CODBANCO", resultado.getString("CODBANCO"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMBANCO", resultado.getString("NUMBANCO"));
                            nuevo_registro.put("DESBANCO", resultado.getString("DESBANCO"));
                            nuevo_registro.put("DIRECCION", resultado.getString("DIRECCION"));
                            nuevo_registro.put("TELEFONO", resultado.getString("TELEFONO"));
                            nuevo_registro.put("WEB", resultado.getString("WEB"));
                            nuevo_registro.put("EMAIL", resultado.getString("EMAIL"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            String[] clave = new String[]{resultado.getString("CODBANCO")};
                            String Con = "select * from BANCO where CODBANCO=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("BANCO", nuevo_registro, "CODBANCO=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("BANCO", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // Stored for the disban, ingban and actban views.
                        ingbancont = ingconteo;
                        actbancont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // TIPOTARJETA block, keyed on CODTARJETA.
                    if (tarjetas == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODTARJETA) from TIPOTARJETA";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        distitarcont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from TIPOTARJETA";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                Consulta = "SELECT * FROM TIPOTARJETA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOTARJETA";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Six columns, the same set of kinds as TIPONOTIFICACION.
                            nuevo_registro.put("CODTARJETA", resultado.getString("CODTARJETA"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMTIPOTARJE", resultado.getString("NUMTIPOTARJE"));
                            nuevo_registro.put("DESTARJETA", resultado.getString("DESTARJETA"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            String[] clave = new String[]{resultado.getString("CODTARJETA")};
                            String Con = "select * from TIPOTARJETA where CODTARJETA=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("TIPOTARJETA", nuevo_registro, "CODTARJETA=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("TIPOTARJETA", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // Stored for the distitar, ingtitar and actitar views.
                        ingtitarcont = ingconteo;
                        actitarcont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // PRODUCTOS block, keyed on CODPRODUCTO. The server query is limited to active
                    // products.
                    if (productos == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODPRODUCTO) from PRODUCTOS";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disprocont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from PRODUCTOS";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);

                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // Only rows with PRODUCTOACTIVO = 1 come down, on both the
                                // incremental path and the full path. A product later switched to
                                // another value on the server is not fetched again, so its local
                                // copy keeps the PRODUCTOACTIVO value stored while it was active.
                                Consulta = "SELECT * FROM PRODUCTOS WHERE PRODUCTOACTIVO = 1 AND FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM PRODUCTOS WHERE PRODUCTOACTIVO = 1";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            // Fifty-one columns are copied for each product. The amount of work
                            // per row grows with this list, since every value passes through
                            // getString and a put.
                            nuevo_registro.put("CODPRODUCTO", resultado.getString("CODPRODUCTO"));
                            nuevo_registro.put("CODRUBRO", resultado.getString("CODRUBRO"));
                            nuevo_registro.put("CODFAMILIA", resultado.getString("CODFAMILIA"));
                            nuevo_registro.put("CODLINEA", resultado.getString("CODLINEA"));
                            nuevo_registro.put("NUMCOLOR", resultado.getString("NUMCOLOR"));
                            nuevo_registro.put("COL_CODEMPRESA", resultado.getString("COL_CODEMPRESA"));
                            nuevo_registro.put("NUMTALLE", resultado.getString("NUMTALLE"));
                            nuevo_registro.put("TAL_CODEMPRESA", resultado.getString("TAL_CODEMPRESA"));
                            nuevo_registro.put("CODIVA", resultado.getString("CODIVA"));
                            nuevo_registro.put("CODMEDIDA", resultado.getString("CODMEDIDA"));
                            nuevo_registro.put("CODMONEDA", resultado.getString("CODMONEDA"));
                            nuevo_registro.put("CODESTADOPRODUCTO", resultado.getString("CODESTADOPRODUCTO"));
                            nuevo_registro.put("CUENTAMERCADERIA", resultado.getString("CUENTAMERCADERIA"));
                            nuevo_registro.put("CUENTAVENTA", resultado.getString("CUENTAVENTA"));
                            nuevo_registro.put("CUENTACOSTO", resultado.getString("CUENTACOSTO"));
                            nuevo_registro.put("CODDESCUENTO", resultado.getString("CODDESCUENTO"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("CODPROVEEDOR", resultado.getString("CODPROVEEDOR"));
                            nuevo_registro.put("DESPRODUCTO", resultado.getString("DESPRODUCTO"));
                            nuevo_registro.put("CODIGOBARRA", resultado.getString("CODIGOBARRA"));
                            nuevo_registro.put("COSTOANTERIOR", resultado.getString("COSTOANTERIOR"));
                            nuevo_registro.put("STOCKMINIMO", resultado.getString("STOCKMINIMO"));
                            nuevo_registro.put("STOCKMAXIMO", resultado.getString("STOCKMAXIMO"));
                            nuevo_registro.put("FECHAINGRESO", resultado.getString("FECHAINGRESO"));
                            nuevo_registro.put("CODIGOORIGINAL", resultado.getString("CODIGOORIGINAL"));
                            nuevo_registro.put("PRODUCTOACTIVO", resultado.getString("PRODUCTOACTIVO"));
                            nuevo_registro.put("ULTIMOCOSTO", resultado.getString("ULTIMOCOSTO"));
                            nuevo_registro.put("PORCENCOMI", resultado.getString("PORCENCOMI"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("COSTOPP", resultado.getString("COSTOPP"));
                            nuevo_registro.put("FECHAPP", resultado.getString("FECHAPP"));
                            nuevo_registro.put("USUPP", resultado.getString("USUPP"));
                            nuevo_registro.put("ORDPRE", resultado.getString("ORDPRE"));
                            nuevo_registro.put("EMPREUSUPP", resultado.getString("EMPREUSUPP"));
                            nuevo_registro.put("PESOMINIMO", resultado.getString("PESOMINIMO"));
                            nuevo_registro.put("PESOMAXIMO", resultado.getString("PESOMAXIMO"));
                            nuevo_registro.put("CANTIDADMAYORISTA", resultado.getString("CANTIDADMAYORISTA"));
                            nuevo_registro.put("ACTUALIZARSTOCK", resultado.getString("ACTUALIZARSTOCK"));
                            nuevo_registro.put("CODCATEGORIA", resultado.getString("CODCATEGORIA"));
                            nuevo_registro.put("CODSUBCATEGORIA", resultado.getString("CODSUBCATEGORIA"));
                            nuevo_registro.put("CODMARCA", resultado.getString("CODMARCA"));
                            nuevo_registro.put("STOCKPAQUETE", resultado.getString("STOCKPAQUETE"));
                            nuevo_registro.put("CANTIDAD", resultado.getString("CANTIDAD"));
                            nuevo_registro.put("PORCENCANTIDAD", resultado.getString("PORCENCANTIDAD"));
                            nuevo_registro.put("GARANTIA", resultado.getString("GARANTIA"));
                            nuevo_registro.put("TAMANO", resultado.getString("TAMANO"));
                            nuevo_registro.put("AEDICION", resultado.getString("AEDICION"));
                            nuevo_registro.put("ISBN", resultado.getString("ISBN"));
                            nuevo_registro.put("CANTPAGINAS", resultado.getString("CANTPAGINAS"));
                            nuevo_registro.put("UBICACION", resultado.getString("UBICACION"));
                            String[] clave = new String[]{resultado.getString("CODPRODUCTO")};
                            String Con = "select * from PRODUCTOS where CODPRODUCTO=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("PRODUCTOS", nuevo_registro, "CODPRODUCTO=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("PRODUCTOS", null, nuevo_registro);
                                ingconteo++;
                                // Logs at error level for each new product, with the running
                                // count, as a diagnostic only.
                                Log.e("Prod", String.valueOf(ingconteo));
                            }
                            cv.close();
                        }
                        ingprocont = ingconteo;
                        actprocont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // PRECIO block. Unlike the earlier blocks, its key is made of several columns,
                    // set out below.
                    if (precios == true) {

                        nuevo_registro = new ContentValues();
                        // Counts local rows with a non-NULL CODTIPOCLIENTE and uses that as the
                        // device total for prices.
                        ConsultaDisp = "select COUNT(CODTIPOCLIENTE) from PRECIO";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        // moveToNext from the before-first position reaches the single aggregate
                        // row. This has the same effect as the moveToFirst and do-while used in
                        // the other blocks.
                        while (cd.moveToNext()) {
                            disconteo = cd.getInt(0);
                        }
                        disprecont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from PRECIO";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);

                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // Same date literal, compared with the server's PRECIO.FECGRA.
                                Consulta = "SELECT * FROM PRECIO WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM PRECIO  ";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            nuevo_registro.put("CODTIPOCLIENTE", resultado.getString("CODTIPOCLIENTE"));
                            nuevo_registro.put("CODSUCURSAL", resultado.getString("CODSUCURSAL"));
                            nuevo_registro.put("CODPRIORIDAD", resultado.getString("CODPRIORIDAD"));
                            nuevo_registro.put("CODPRODUCTO", resultado.getString("CODPRODUCTO"));
                            nuevo_registro.put("CODMONEDA", resultado.getString("CODMONEDA"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("PRECIOVENTA", resultado.getString("PRECIOVENTA"));
                            nuevo_registro.put("CODLISTA", resultado.getString("CODLISTA"));
                            nuevo_registro.put("PORCENTAJE", resultado.getString("PORCENTAJE"));
                            nuevo_registro.put("CODLISTABASE", resultado.getString("CODLISTABASE"));
                            nuevo_registro.put("REDONDEO", resultado.getString("REDONDEO"));
                            nuevo_registro.put("ESTADO", resultado.getString("ESTADO"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            // Eight columns together identify a price row. A server row that
                            // differs from a local one in any of them, CODUSUARIO included, is
                            // inserted as a new row instead of updating the old one.
                            String[] clave = new String[]{resultado.getString("CODTIPOCLIENTE"), resultado.getString("CODSUCURSAL"), resultado.getString("CODPRIORIDAD"), resultado.getString("CODPRODUCTO"), resultado.getString("CODMONEDA"), resultado.getString("CODUSUARIO"), resultado.getString("CODEMPRESA"), resultado.getString("CODLISTA")};
                            // One condition string serves both the lookup and the update, with
                            // clave in the same order, so the placeholders line up. Adding a key
                            // column means adding it to clave and to condicion in the same
                            // position.
                            String condicion = "CODTIPOCLIENTE=? AND CODSUCURSAL=? AND CODPRIORIDAD=? AND CODPRODUCTO=? AND CODMONEDA=? AND CODUSUARIO=? AND CODEMPRESA=? AND CODLISTA=?";
                            String Con = "select * from PRECIO where " + condicion;
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("PRECIO", nuevo_registro, condicion, clave);
                                actconteo++;
                            } else {
                                bd.insert("PRECIO", null, nuevo_registro);
                                ingconteo++;
                                // Logs at error level for each new price row, with the running
                                // count, as a diagnostic only.
                                Log.e("Precio", String.valueOf(ingconteo));
                            }
                            cv.close();
                        }
                        ingprecont = ingconteo;
                        actprecont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // PRODUCTOSUCURSAL block, keyed on CODPRODUCTO together with CODSUCURSAL and
                    // limited to this device's branch.
                    if (stock == true) {

                        nuevo_registro = new ContentValues();
                        // The device total counts every local stock row, including rows for other
                        // branches if any are stored.
                        ConsultaDisp = "select COUNT(CODPRODUCTO) from PRODUCTOSUCURSAL";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);
                        if (cd.moveToFirst()) {

                            do {

                                disconteo = cd.getInt(0);
                            }
                            while (cd.moveToNext());
                        }
                        disprosuccont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from PRODUCTOSUCURSAL";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);

                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // Both branches build the same text, so the FECGRA parsed above
                                // does not narrow this table. Each run downloads every
                                // PRODUCTOSUCURSAL row for the branch whose numsucursal equals
                                // numerosucursal. The update count therefore grows with the size
                                // of that branch's stock list.
                                Consulta = "SELECT * FROM PRODUCTOSUCURSAL WHERE CODSUCURSAL = (SELECT CODSUCURSAL FROM SUCURSAL WHERE numsucursal = '" + numerosucursal + "')";
                            } else {
                                Consulta = "SELECT * FROM PRODUCTOSUCURSAL WHERE CODSUCURSAL = (SELECT CODSUCURSAL FROM SUCURSAL WHERE numsucursal = '" + numerosucursal + "')";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;

                        // With this query, a table that was already synced mostly produces updates
                        // rather than inserts.
                        while (resultado.next()) {
                            nuevo_registro.put("CODPRODUCTO", resultado.getString("CODPRODUCTO"));
                            nuevo_registro.put("CODSUCURSAL", resultado.getString("CODSUCURSAL"));
                            nuevo_registro.put("CANTIDAD", resultado.getString("CANTIDAD"));
                            nuevo_registro.put("STOCKINICIAL", resultado.getString("STOCKINICIAL"));
                            nuevo_registro.put("ULTIMOINVENTARIO", resultado.getString("ULTIMOINVENTARIO"));
                            nuevo_registro.put("UBICACION", resultado.getString("UBICACION"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("COSTOPPALCIERRE", resultado.getString("COSTOPPALCIERRE"));
                            nuevo_registro.put("CANTIDADLIMITE", resultado.getString("CANTIDADLIMITE"));


                            // Two-part key: the product and the branch. The condition in the
                            // select and the one in the update list the two columns in the same
                            // order as clave.
                            String[] clave = new String[]{resultado.getString("CODPRODUCTO"), resultado.getString("CODSUCURSAL")};
                            String Con = "select * from PRODUCTOSUCURSAL where CODPRODUCTO=? AND CODSUCURSAL = ?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("PRODUCTOSUCURSAL", nuevo_registro, "CODPRODUCTO=? AND CODSUCURSAL=?", clave);
                                actconteo++;
                                // Logs each update and each insert separately, with their running
                                // counts, as diagnostics only.
                                Log.e("StockUP", String.valueOf(actconteo));
                            } else {
                                bd.insert("PRODUCTOSUCURSAL", null, nuevo_registro);
                                ingconteo++;
                                Log.e("Stock", String.valueOf(ingconteo));
                            }
                            cv.close();
                        }
                        ingprosuccont = ingconteo;
                        actprosuccont = actconteo;
                        cd.close();
                        c.close();
                        publishProgress();
                    }

                    disconteo = 0;
                    // TRANFERENCIA block, keyed on CODTRANSFERENCIA and limited to transfers whose
                    // SUCURSALDESTINO is this device's branch.
                    if (tranferencia == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODTRANSFERENCIA) from TRANFERENCIA";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);

                        if (cd.moveToFirst()) {
                            // A single moveToFirst is enough to read the one aggregate row.
                            disconteo = cd.getInt(0);
                        }
                        distracont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from TRANFERENCIA";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);

                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());
                                // Fetches transfers addressed to this branch that changed after
                                // the newest local FECGRA. The subquery turns numerosucursal into
                                // a branch code. If no branch matches, the subquery yields no
                                // value and no transfer matches.
                                Consulta = "SELECT * FROM TRANFERENCIA WHERE SUCURSALDESTINO = (select isnull(codsucursal, 0)  from sucursal where numsucursal = '" + numerosucursal + "') AND FECGRA > '" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                // With no local transfers, only the single transfer with the
                                // highest CODTRANSFERENCIA for this branch is fetched. Later runs
                                // then pick up any transfer whose FECGRA is newer than the newest
                                // one stored.
                                Consulta = "SELECT * FROM TRANFERENCIA WHERE CODTRANSFERENCIA =(SELECT MAX(CODTRANSFERENCIA) FROM TRANFERENCIA WHERE SUCURSALDESTINO = (select isnull(codsucursal, 0)  from sucursal where numsucursal = '" + numerosucursal + "'))";
                            }
                        }

                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            nuevo_registro.put("CODTRANSFERENCIA", resultado.getString("CODTRANSFERENCIA"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("CODSUCURSAL", resultado.getString("CODSUCURSAL"));
                            nuevo_registro.put("NUMTRANSFERENCIA", resultado.getString("NUMTRANSFERENCIA"));
                            nuevo_registro.put("FECHATRANSFERENCIA", resultado.getString("FECHATRANSFERENCIA"));
                            nuevo_registro.put("SUCURSALDESTINO", resultado.getString("SUCURSALDESTINO"));
                            nuevo_registro.put("COTIZACION1", resultado.getString("COTIZACION1"));
                            nuevo_registro.put("COTIZACION2", resultado.getString("COTIZACION2"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));
                            nuevo_registro.put("CODCOMPROBANTE", resultado.getString("CODCOMPROBANTE"));
                            nuevo_registro.put("CODMONEDA", resultado.getString("CODMONEDA"));
                            nuevo_registro.put("ASR", resultado.getString("ASR"));
                            nuevo_registro.put("OBSERVACION", resultado.getString("OBSERVACION"));

                            String[] clave = new String[]{resultado.getString("CODTRANSFERENCIA")};
                            String Con = "select * from TRANFERENCIA where CODTRANSFERENCIA=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("TRANFERENCIA", nuevo_registro, "CODTRANSFERENCIA=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("TRANFERENCIA", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // Stored for the distra, ingtra and acttra views. No progress update
                        // follows this block.
                        ingtracont = ingconteo;
                        acttracont = actconteo;
                        cd.close();
                        c.close();
                        // disconteo is reset here, after the block, rather than before the next
                        // one; the TIPOLISTA block has no reset of its own. If tranferencia is
                        // off, the value comes from the reset before this block instead.
                        disconteo = 0;
                    }


                    // Tests the activity's own field, which onCreate forces to true, so this block
                    // runs on every sync. It is keyed on CODLISTA.
                    if (tipolista) {
                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODLISTA) from TIPOLISTA";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);

                        // The COUNT query always returns a row, so disconteo is overwritten here
                        // whatever the previous block left in it.
                        if (cd.moveToFirst()) {
                            disconteo = cd.getInt(0);
                        }
                        distipoliscont = disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from TIPOLISTA";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);

                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());

                                Consulta = "SELECT * FROM TIPOLISTA WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOLISTA";
                            }
                        }

                        // Same fetch and upsert steps as the other single-key tables.
                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            nuevo_registro.put("CODLISTA", resultado.getString("CODLISTA"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMLISTA", resultado.getString("NUMLISTA"));
                            nuevo_registro.put("DESLISTA", resultado.getString("DESLISTA"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));


                            String[] clave = new String[]{resultado.getString("CODLISTA")};
                            String Con = "select * from TIPOLISTA where CODLISTA=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("TIPOLISTA", nuevo_registro, "CODLISTA=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("TIPOLISTA", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // The insert count goes to intipoliscont, which feeds the intipolis view.
                        intipoliscont = ingconteo;
                        acttipoliscont = actconteo;
                        // No progress update follows, so the TIPOLISTA counts appear at the next
                        // publishProgress or in onPostExecute.
                        c.close();
                        cd.close();

                    }

                    // A second block under the moneda flag that syncs TIPOFORMACOBRO. It adds its
                    // counts to dismocont, ingmocont and actmocont, so the "Monedas y formas de
                    // cobro" row shows both tables.
                    if (moneda == true) {

                        nuevo_registro = new ContentValues();
                        ConsultaDisp = "select COUNT(CODFORCOBRO) from TIPOFORMACOBRO";
                        Cursor cd = bd.rawQuery(ConsultaDisp, null);

                        // disconteo is not reset before this block, but COUNT always yields one
                        // row, so the value is overwritten here.
                        if (cd.moveToFirst()) {
                            disconteo = cd.getInt(0);
                        }
                        // Example: 3 local MONEDA rows and 5 local TIPOFORMACOBRO rows make the
                        // row read En dispositivo: 8.
                        dismocont += disconteo;
                        ConsultaDisp = "select max(FECGRA) as ultimo from TIPOFORMACOBRO";
                        Cursor c = bd.rawQuery(ConsultaDisp, null);
                        if (c.moveToFirst()) {
                            if (c.getString(0) != null) {

                                for (int i = 0; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        ano = c.getString(0).substring(0, i);

                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == '-') {
                                        mes = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < c.getString(0).length(); i++) {
                                    if (c.getString(0).charAt(i) == ' ') {
                                        dia = c.getString(0).substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                hora = c.getString(0).substring(pos, c.getString(0).length());

                                Consulta = "SELECT * FROM TIPOFORMACOBRO WHERE FECGRA>'" + ano + "-" + dia + "-" + mes + " " + hora + "'";
                            } else {
                                Consulta = "SELECT * FROM TIPOFORMACOBRO";
                            }
                        }

                        // The FECGRA filter here comes from the local TIPOFORMACOBRO table, not
                        // from MONEDA, so the two tables advance independently.
                        ResultSet resultado = sentencia.executeQuery(Consulta);
                        ingconteo = 0;
                        actconteo = 0;
                        while (resultado.next()) {

                            nuevo_registro.put("CODFORCOBRO", resultado.getString("CODFORCOBRO"));
                            nuevo_registro.put("CODUSUARIO", resultado.getString("CODUSUARIO"));
                            nuevo_registro.put("CODEMPRESA", resultado.getString("CODEMPRESA"));
                            nuevo_registro.put("NUMFORCOBRO", resultado.getString("NUMFORCOBRO"));
                            nuevo_registro.put("DESFORCOBRO", resultado.getString("DESFORCOBRO"));
                            nuevo_registro.put("FECGRA", resultado.getString("FECGRA"));


                            String[] clave = new String[]{resultado.getString("CODFORCOBRO")};
                            String Con = "select * from TIPOFORMACOBRO where CODFORCOBRO=?";
                            Cursor cv = bd.rawQuery(Con, clave);
                            if (cv.moveToFirst()) {
                                bd.update("TIPOFORMACOBRO", nuevo_registro, "CODFORCOBRO=?", clave);
                                actconteo++;
                            } else {
                                bd.insert("TIPOFORMACOBRO", null, nuevo_registro);
                                ingconteo++;
                            }
                            cv.close();
                        }
                        // Adds to the MONEDA tallies in the same way. For example, 1 MONEDA insert
                        // plus 2 here shows Ingresados: 3.
                        ingmocont += ingconteo;
                        actmocont += actconteo;
                        cd.close();
                        c.close();
                        // When moneda is on, this is the last progress update, and it also shows
                        // the TIPOLISTA and transfer counts. When moneda is off, those counts
                        // first appear in onPostExecute.
                        publishProgress();

                    }
                    // Default message for a run that reaches this point without a JDBC error.
                    mensaje = "Sincronizacion Exitosa";
                    // Runs after every successful sync, whether or not stock was selected. It
                    // counts rows with CANTIDAD <= 0 across the whole local PRODUCTOSUCURSAL
                    // table, not only this branch.
                    Cursor c = bd.rawQuery("select count(codproducto) from PRODUCTOSUCURSAL where CANTIDAD <= 0", null);
                    if (c.moveToFirst()) {
                        if (c.getInt(0) > 0) {
                            // Replaces the success text. Example: 7 matching rows give a message
                            // that begins Hay 7 productos.
                            mensaje = "Hay " + c.getString(0) + " productos en esta Sucursal que no tienen Stock,\n FAVOR CONSULTAR CON LA CENTRAL ";
                        }
                    }
                    c.close();
                } catch (SQLException e) {
                    // Only java.sql.SQLException, thrown by the JDBC calls, arrives here, and its
                    // message replaces mensaje. Blocks that finished before the failure keep their
                    // counters and their local writes. Errors from the SQLite calls are
                    // android.database.SQLException, an unchecked type that this clause does not
                    // catch.
                    mensaje = e.getMessage();
                } finally {
                    // Closing the connection also closes its statement and result sets.
                    bd.close();
                    // A failure while closing the server connection is ignored, so it cannot
                    // replace the message already chosen.
                    try {
                        conexion.close();
                    } catch (SQLException e) {
                    }
                }
            } else {

                // Reached when CONEX is not 1. SQLite is never opened and every counter stays at
                // 0.
                mensaje = "NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR";

            }

            // Results travel through the task's fields rather than the return value, so the Void
            // result is always null.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, with its field writes visible.
            // It hides the spinner and then shows every counter, including 0 for tables whose flag
            // was off.
            progressBar1.setVisibility(View.GONE);

            dismo.setText("En dispositivo: " + String.valueOf(dismocont));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont));
            actmo.setText("Actualizados: " + String.valueOf(actmocont));
            disven.setText("En dispositivo: " + String.valueOf(disvencont));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont));
            actven.setText("Actualizados: " + String.valueOf(actvencont));
            disemp.setText("En dispositivo: " + String.valueOf(disempcont));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont));
            actemp.setText("Actualizados: " + String.valueOf(actempcont));
            disiva.setText("En dispositivo: " + String.valueOf(disivacont));
            ingiva.setText("Ingresados: " + String.valueOf(ingivacont));
            activa.setText("Actualizados: " + String.valueOf(activacont));
            distico.setText("En dispositivo: " + String.valueOf(disticocont));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont));
            actico.setText("Actualizados: " + String.valueOf(acticocont));
            discob.setText("En dispositivo: " + String.valueOf(discobcont));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont));
            discli.setText("En dispositivo: " + String.valueOf(disclicont));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont));
            actcli.setText("Actualizados: " + String.valueOf(actclicont));
            disticli.setText("En dispositivo: " + String.valueOf(disticlicont));
            ingticli.setText("Ingresados: " + String.valueOf(ingticlicont));
            acticli.setText("Actualizados: " + String.valueOf(acticlicont));
            distinot.setText("En dispositivo: " + String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont));
            disban.setText("En dispositivo: " + String.valueOf(disbancont));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont));
            actban.setText("Actualizados: " + String.valueOf(actbancont));
            distitar.setText("En dispositivo: " + String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont));
            dispro.setText("En dispositivo: " + String.valueOf(disprocont));
            ingpro.setText("Ingresados: " + String.valueOf(ingprocont));
            actpro.setText("Actualizados: " + String.valueOf(actprocont));
            dispre.setText("En dispositivo: " + String.valueOf(disprecont));
            ingpre.setText("Ingresados: " + String.valueOf(ingprecont));
            actpre.setText("Actualizados: " + String.valueOf(actprecont));
            disprosuc.setText("En dispositivo: " + String.valueOf(disprosuccont));
            ingprosuc.setText("Ingresados: " + String.valueOf(ingprosuccont));
            actprosuc.setText("Actualizados: " + String.valueOf(actprosuccont));
            distra.setText("En dispositivo: " + String.valueOf(distracont));
            ingtra.setText("Ingresados: " + String.valueOf(ingtracont));
            acttra.setText("Actualizados: " + String.valueOf(acttracont));
            disnot.setText("En dispositivo: " + String.valueOf(disnotcont));
            ingnot.setText("Ingresados: " + String.valueOf(ingnotcont));
            actnot.setText("Actualizados: " + String.valueOf(actnotcont));
            distipolis.setText("En dispositivo: " + String.valueOf(distipoliscont));
            intipolis.setText("Ingresados: " + String.valueOf(intipoliscont));
            acttipolis.setText("Actualizados: " + String.valueOf(acttipoliscont));
            // mensaje holds the success text, the stock warning, the server error or the
            // no-connection text. The error view is made visible for all of them.
            error.setText(mensaje);
            error.setVisibility(View.VISIBLE);
            // The same text is also shown as a long Toast, built with the application context.
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            progressBar1.setVisibility(View.GONE);

            dismo.setText("En dispositivo: " + String.valueOf(dismocont));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont));
            actmo.setText("Actualizados: " + String.valueOf(actmocont));
            disven.setText("En dispositivo: " + String.valueOf(disvencont));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont));
            actven.setText("Actualizados: " + String.valueOf(actvencont));
            disemp.setText("En dispositivo: " + String.valueOf(disempcont));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont));
            actemp.setText("Actualizados: " + String.valueOf(actempcont));
            disiva.setText("En dispositivo: " + String.valueOf(disivacont));
            ingiva.setText("Ingresados: " + String.valueOf(ingivacont));
            activa.setText("Actualizados: " + String.valueOf(activacont));
            distico.setText("En dispositivo: " + String.valueOf(disticocont));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont));
            actico.setText("Actualizados: " + String.valueOf(acticocont));
            discob.setText("En dispositivo: " + String.valueOf(discobcont));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont));
            discli.setText("En dispositivo: " + String.valueOf(disclicont));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont));
            actcli.setText("Actualizados: " + String.valueOf(actclicont));
            disticli.setText("En dispositivo: " + String.valueOf(disticlicont));
            ingticli.setText("Ingresados: " + String.valueOf(ingticlicont));
            acticli.setText("Actualizados: " + String.valueOf(acticlicont));
            distinot.setText("En dispositivo: " + String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont));
            disban.setText("En dispositivo: " + String.valueOf(disbancont));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont));
            actban.setText("Actualizados: " + String.valueOf(actbancont));
            distitar.setText("En dispositivo: " + String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont));
            dispro.setText("En dispositivo: " + String.valueOf(disprocont));
            ingpro.setText("Ingresados: " + String.valueOf(ingprocont));
            actpro.setText("Actualizados: " + String.valueOf(actprocont));
            dispre.setText("En dispositivo: " + String.valueOf(disprecont));
            ingpre.setText("Ingresados: " + String.valueOf(ingprecont));
            actpre.setText("Actualizados: " + String.valueOf(actprecont));
            disprosuc.setText("En dispositivo: " + String.valueOf(disprosuccont));
            ingprosuc.setText("Ingresados: " + String.valueOf(ingprosuccont));
            actprosuc.setText("Actualizados: " + String.valueOf(actprosuccont));
            distra.setText("En dispositivo: " + String.valueOf(distracont));
            ingtra.setText("Ingresados: " + String.valueOf(ingtracont));
            acttra.setText("Actualizados: " + String.valueOf(acttracont));
            disnot.setText("En dispositivo: " + String.valueOf(disnotcont));
            ingnot.setText("Ingresados: " + String.valueOf(ingnotcont));
            actnot.setText("Actualizados: " + String.valueOf(actnotcont));
            distipolis.setText("En dispositivo: " + String.valueOf(distipoliscont));
            intipolis.setText("Ingresados: " + String.valueOf(intipoliscont));
            acttipolis.setText("Actualizados: " + acttipoliscont);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            dismo.setText("En dispositivo: " + String.valueOf(dismocont));
            ingmo.setText("Ingresados: " + String.valueOf(ingmocont));
            actmo.setText("Actualizados: " + String.valueOf(actmocont));
            disven.setText("En dispositivo: " + String.valueOf(disvencont));
            ingven.setText("Ingresados: " + String.valueOf(ingvencont));
            actven.setText("Actualizados: " + String.valueOf(actvencont));
            disemp.setText("En dispositivo: " + String.valueOf(disempcont));
            ingemp.setText("Ingresados: " + String.valueOf(ingempcont));
            actemp.setText("Actualizados: " + String.valueOf(actempcont));
            disiva.setText("En dispositivo: " + String.valueOf(disivacont));
            ingiva.setText("Ingresados: " + String.valueOf(ingivacont));
            activa.setText("Actualizados: " + String.valueOf(activacont));
            distico.setText("En dispositivo: " + String.valueOf(disticocont));
            ingtico.setText("Ingresados: " + String.valueOf(ingticocont));
            actico.setText("Actualizados: " + String.valueOf(acticocont));
            discob.setText("En dispositivo: " + String.valueOf(discobcont));
            ingcob.setText("Ingresados: " + String.valueOf(ingcobcont));
            actcob.setText("Actualizados: " + String.valueOf(actcobcont));
            discli.setText("En dispositivo: " + String.valueOf(disclicont));
            ingcli.setText("Ingresados: " + String.valueOf(ingclicont));
            actcli.setText("Actualizados: " + String.valueOf(actclicont));
            disticli.setText("En dispositivo: " + String.valueOf(disticlicont));
            ingticli.setText("Ingresados: " + String.valueOf(ingticlicont));
            acticli.setText("Actualizados: " + String.valueOf(acticlicont));
            distinot.setText("En dispositivo: " + String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: " + String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: " + String.valueOf(actinotcont));
            disban.setText("En dispositivo: " + String.valueOf(disbancont));
            ingban.setText("Ingresados: " + String.valueOf(ingbancont));
            actban.setText("Actualizados: " + String.valueOf(actbancont));
            distitar.setText("En dispositivo: " + String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: " + String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: " + String.valueOf(actitarcont));
            dispro.setText("En dispositivo: " + String.valueOf(disprocont));
            ingpro.setText("Ingresados: " + String.valueOf(ingprocont));
            actpro.setText("Actualizados: " + String.valueOf(actprocont));
            dispre.setText("En dispositivo: " + String.valueOf(disprecont));
            ingpre.setText("Ingresados: " + String.valueOf(ingprecont));
            actpre.setText("Actualizados: " + String.valueOf(actprecont));
            disprosuc.setText("En dispositivo: " + String.valueOf(disprosuccont));
            ingprosuc.setText("Ingresados: " + String.valueOf(ingprosuccont));
            actprosuc.setText("Actualizados: " + String.valueOf(actprosuccont));
            distra.setText("En dispositivo: " + String.valueOf(distracont));
            ingtra.setText("Ingresados: " + String.valueOf(ingtracont));
            acttra.setText("Actualizados: " + String.valueOf(acttracont));
            disnot.setText("En dispositivo: " + String.valueOf(disnotcont));
            ingnot.setText("Ingresados: " + String.valueOf(ingnotcont));
            actnot.setText("Actualizados: " + String.valueOf(actnotcont));
            distipolis.setText("En dispositivo: " + String.valueOf(distipoliscont));
            intipolis.setText("Ingresados: " + String.valueOf(intipoliscont));
            acttipolis.setText("Actualizados: " + acttipoliscont);
        }
    }
}
