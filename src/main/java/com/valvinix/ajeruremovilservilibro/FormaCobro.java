/*
 * Collects how a sale total is paid, as a list of payment rows that may mix several types. The
 * total arrives in the "total" extra. Payment type, card type and bank are each looked up by code
 * in local SQLite tables, or picked on a list screen when their field is empty, and the picked
 * code comes back through onActivityResult to rerun the lookup. agregarFormaCobro adds a row and
 * updates the paid and change totals, borrar removes one, and aceptarFormaCobro returns the rows
 * plus the card and cheque details to the caller. Four lists share one index per row and must grow
 * and shrink together.
 */
package com.valvinix.ajeruremovilservilibro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FormaCobro extends AppCompatActivity {
    EditText tipcobro,edittipotar,importecodcob,editnrotar,editbanco,editnroban,editvenc,editlib;
    TextView destipocobro,texttipotar,textdestar,totalfactura,totalpagado,totalvuelto,textnrotar,txtbanco,txtnroban,txtdesban,txtvenc,txtlib;
    Button btnAgregar;
    /**
     * Internal code of the last type ConsultaTipoCobro found: "3" shows the card fields and "2"
     * the cheque fields. It is only written on a match.
     */
    String CODIGOTIPOFORMACOBRO;
    String CODIGOTIPOTARJETA;
    String CODIGOBANCO;
    /**
     * Raw total text from the caller; it is parsed to show the invoice total and to prefill the
     * amount.
     */
    String totalgral;
    ListView lista;
    int  coduso;
    /**
     * One entry per row as "code | typed type | amount | ", with '.' stripped from the amount;
     * borrar parses this exact layout back.
     */
    ArrayList<String> listaDetalle;
    /**
     * Text shown in the ListView, at the same index as listaDetalle.
     */
    ArrayList<String> listaDetalleMostrar;
    /**
     * Card rows only, as "card code | card number | amount | "; returned as the "tarjeta" extra.
     */
    ArrayList<String> tarjetaDetalle;
    /**
     * Cheque rows only, as "bank code | cheque number | editvenc text | editlib text | amount | ";
     * returned as the "cheque" extra.
     */
    ArrayList<String> chequeDetalle;
    /**
     * One entry per row in both position lists: the row's card or cheque line, or "" for other
     * rows. borrar uses them to find which detail line to drop.
     */
    ArrayList<String> tarjetaDetallepos;
    ArrayList<String> chequeDetallepos;
    ArrayAdapter adapter;
    private CustomAdapter mCustomAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formacobros);
        tipcobro=(EditText) findViewById(R.id.tipcobro);
        edittipotar=(EditText)findViewById(R.id.edittipotar);
        importecodcob=(EditText) findViewById(R.id.importecodcob);
        editnrotar=(EditText) findViewById(R.id.editnrotar);
        editbanco=(EditText) findViewById(R.id.editbanco);
        editnroban=(EditText) findViewById(R.id.editnroban);
        editvenc=(EditText) findViewById(R.id.editvenc);
        editlib=(EditText) findViewById(R.id.editlib);
        destipocobro=(TextView) findViewById(R.id.destipocobro);
        texttipotar=(TextView) findViewById(R.id.texttipotar);
        textdestar=(TextView) findViewById(R.id.textdestar);
        totalfactura=(TextView) findViewById(R.id.totalfactura);
        totalpagado=(TextView) findViewById(R.id.totalpagado);
        totalvuelto = (TextView) findViewById(R.id.vuelto);
        textnrotar=(TextView) findViewById(R.id.textnrotar);
        txtbanco=(TextView) findViewById(R.id.textbanco);
        txtnroban=(TextView) findViewById(R.id.textnroban);
        txtdesban=(TextView) findViewById(R.id.textdesbanco);
        txtvenc=(TextView) findViewById(R.id.textvenc);
        txtlib=(TextView) findViewById(R.id.textlib);
        btnAgregar=(Button) findViewById(R.id.btnAgregar);
        lista = (ListView) findViewById(R.id.lista);
        listaDetalle = new ArrayList<String>();
        listaDetalleMostrar = new ArrayList<String>();
        tarjetaDetalle = new ArrayList<String>();
        chequeDetalle = new ArrayList<String>();
        tarjetaDetallepos = new ArrayList<String>();
        chequeDetallepos = new ArrayList<String>();
        Bundle extras;
        extras = getIntent().getExtras();
        // The extras and a numeric "total" are required; a missing bundle or a non-number text
        // throws before the screen is usable.
        coduso = extras.getInt("coduso");
        totalgral = extras.getString("total");
        totalfactura.setText(ponerPuntos(Double.parseDouble(totalgral)));
        // Prefilling the amount with the whole total lets a single-payment sale be added without
        // typing.
        importecodcob.setText(ponerPuntos(Double.parseDouble(totalgral)));

        // If the type field starts out empty, this opens the type picker at once.
        ConsultaTipoCobro();
        tipcobro.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ENTER on key-down runs the lookup and is consumed; other keys return false
                // so the field still receives them.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            ConsultaTipoCobro();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        edittipotar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            ConsultarTipoTarjeta();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        editbanco.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            ConsultarBanco();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // A long press asks for confirmation before calling borrar; returning true keeps the press
        // from also counting as a click.
        lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position, long arg) {
                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(FormaCobro.this);
                dialogo1.setIcon(android.R.drawable.ic_dialog_alert);
                dialogo1.setMessage("Seleccione: ");
                dialogo1.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo1, int id) {
                        // position is final in the enclosing method, so the dialog deletes the row
                        // that was pressed.
                        borrar(position);
                    }
                });
                dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo1, int id) {
                    }
                });
                dialogo1.show();
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1, 2 and 3 match the pickers started by ConsultaTipoCobro,
        // ConsultarTipoTarjeta and ConsultarBanco. The picked code goes into its field so the
        // rerun lookup takes the query branch. A cancelled picker changes nothing.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            String mensaje = data.getStringExtra("datos");
            tipcobro.setText(mensaje);
            ConsultaTipoCobro();
        }
        if ((requestCode == 2) && (resultCode == RESULT_OK)) {
            String mensaje = data.getStringExtra("datos");
            edittipotar.setText(mensaje);
            ConsultarTipoTarjeta();
        }
        if ((requestCode == 3) && (resultCode == RESULT_OK)) {
            String mensaje = data.getStringExtra("datos");
            editbanco.setText(mensaje);
            ConsultarBanco();
        }
    }
    public void ConsultaTipoCobro() {
        String numforcobro = tipcobro.getText().toString().trim();
        // The empty check uses the untrimmed text, so a field holding only spaces goes to the
        // query rather than the picker.
        if (tipcobro.getText().toString().equals("")) {
            Intent intent = new Intent(this, TipoFormaCobroActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent, 1);
        } else {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            // rtrim on the column lets a stored code padded with trailing spaces match the trimmed
            // input.
            String Sql = "  SELECT NUMFORCOBRO,DESFORCOBRO,CODFORCOBRO FROM TIPOFORMACOBRO WHERE rtrim(NUMFORCOBRO) = ?";
            Cursor fila = bd.rawQuery(Sql, new String[]{tipcobro.getText().toString().trim()});
            if (fila.moveToFirst()) {
                tipcobro.setText(fila.getString(0));
                destipocobro.setText(fila.getString(1));
                CODIGOTIPOFORMACOBRO = fila.getString(2);
            } else {
                // An empty description is what agregarFormaCobro checks before refusing to add a
                // row.
                tipcobro.setText("");
                destipocobro.setText("");
                Toast.makeText(this, "No existe Tipo Forma Cobro con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }
            // The extra fields are only shown here; agregarFormaCobro hides them again after
            // adding a "TAR" or "CHE" row.
            if ("3".equals(CODIGOTIPOFORMACOBRO)) {
                texttipotar.setVisibility(View.VISIBLE);
                textdestar.setVisibility(View.VISIBLE);
                edittipotar.setVisibility(View.VISIBLE);
                textnrotar.setVisibility(View.VISIBLE);
                editnrotar.setVisibility(View.VISIBLE);
            }
            if ("2".equals(CODIGOTIPOFORMACOBRO)) {
                txtdesban.setVisibility(View.VISIBLE);
                txtnroban.setVisibility(View.VISIBLE);
                txtbanco.setVisibility(View.VISIBLE);
                txtlib.setVisibility(View.VISIBLE);
                txtvenc.setVisibility(View.VISIBLE);
                editnroban.setVisibility(View.VISIBLE);
                editbanco.setVisibility(View.VISIBLE);
                editvenc.setVisibility(View.VISIBLE);
                editlib.setVisibility(View.VISIBLE);
            }
            fila.close();
            bd.close();
        }
    }
    public void agregarFormaCobro(View view){
        if (importecodcob.getText().toString().equals("")){
            Toast.makeText(this, "Ingrese el monto", Toast.LENGTH_SHORT).show();
        }else if (destipocobro.getText().toString().equals("")){
            // No type found since the last line: CODIGOTIPOFORMACOBRO still holds an earlier one.
            Toast.makeText(this, "Ingrese una Forma de Cobro", Toast.LENGTH_SHORT).show();
        }else{
            // Amounts are kept as text with '.' thousand marks and stripped before parsing.
            // Example: paid "0" plus "60.000" gives 60000, shown as "60.000". Against an invoice
            // of "100.000" the change is 60000 - 100000 = -40000, so a negative change means money
            // still owed.
            double total=Integer.parseInt(totalpagado.getText().toString().replace(".",""))+Double.parseDouble(importecodcob.getText().toString().replace(".",""));
            totalpagado.setText(ponerPuntos(total));
            double vuelto = Double.parseDouble(totalpagado.getText().toString().replace(".","")) - Double.parseDouble(totalfactura.getText().toString().replace(".",""));
            totalvuelto.setText(ponerPuntos(vuelto));
            // The shown line and the stored line are built from the same field values, so both
            // lists describe the same row.
            listaDetalleMostrar.add(tipcobro.getText().toString()+"\t\t\tGS"+"\t\t\t"+importecodcob.getText().toString());
            listaDetalle.add(CODIGOTIPOFORMACOBRO+" | "+tipcobro.getText().toString()+" | "+importecodcob.getText().toString().replace(".","")+" | ");
            // Each new row gets "" in both position lists to keep them aligned with listaDetalle;
            // a card or cheque row then swaps its "" for its detail line.
            chequeDetallepos.add("");
            tarjetaDetallepos.add("");
            // A fresh adapter each time rebuilds the ListView from listaDetalleMostrar.
            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, listaDetalleMostrar);
            lista.setAdapter(adapter);
            // Card and cheque details are chosen by the typed text ("TAR", "CHE"), while field
            // visibility went by the internal code.
            if (tipcobro.getText().toString().trim().equals("TAR")) {
                tarjetaDetalle.add(CODIGOTIPOTARJETA+" | "+editnrotar.getText().toString()+" | "+importecodcob.getText().toString().replace(".","")+" | ");
                // la última posición guarda el detalle de tarjeta de la fila
                tarjetaDetallepos.remove(listaDetalle.size()-1);
                tarjetaDetallepos.add(tarjetaDetalle.get(tarjetaDetalle.size()-1));
                textnrotar.setVisibility(View.INVISIBLE);
                textdestar.setVisibility(View.INVISIBLE);
                textdestar.setVisibility(View.INVISIBLE);
                edittipotar.setText("");
                editnrotar.setVisibility(View.INVISIBLE);
                editnrotar.setText("");
                edittipotar.setVisibility(View.INVISIBLE);
                texttipotar.setVisibility(View.INVISIBLE);
            }
            if (tipcobro.getText().toString().trim().equals("CHE")) {
                chequeDetalle.add(CODIGOBANCO + " | " + editnroban.getText().toString() + " | " + editvenc.getText().toString() + " | "+ editlib.getText().toString() + " | " + importecodcob.getText().toString().replace(".","") + " | ");
                // la última posición guarda el detalle de cheque de la fila
                chequeDetallepos.remove(listaDetalle.size()-1);
                chequeDetallepos.add(listaDetalle.size()-1,chequeDetalle.get(chequeDetalle.size()-1));
                txtdesban.setVisibility(View.INVISIBLE);
                txtnroban.setVisibility(View.INVISIBLE);
                txtbanco.setVisibility(View.INVISIBLE);
                editnroban.setVisibility(View.INVISIBLE);
                editbanco.setVisibility(View.INVISIBLE);
                txtvenc.setVisibility(View.INVISIBLE);
                txtlib.setVisibility(View.INVISIBLE);
                editvenc.setVisibility(View.INVISIBLE);
                editlib.setVisibility(View.INVISIBLE);
                editbanco.setText("");
                editnroban.setText("");
                editvenc.setText("");
                editlib.setText("");
            }
            // Clearing the inputs readies the next row; the paid and change totals carry over.
            importecodcob.setText("");
            tipcobro.setText("");
            destipocobro.setText("");
            tipcobro.requestFocus();
        }
    }
    /**
     * Undoes one row: the amount is parsed back out of its listaDetalle line and taken off the
     * paid total, then the row is removed from every parallel list at the same index.
     */
    public void borrar(int posicion){
        String cadena=listaDetalle.get(posicion);
        int acumulador=0;
        String numforcobro="";
        String importe="";
        // código de forma de cobro: texto antes del primer '|'
        for (int i=0;i<cadena.length();i++){
            if(cadena.charAt(i)=='|'){
                numforcobro=cadena.substring(0,i);
                break;
            }
        }
        // Example: for "3 | TAR | 50000 | ", numforcobro is "3 ", the last '|' is at index 16 so
        // acumulador is 15, the '|' before it is at index 8, and importe becomes substring(10, 15)
        // = "50000".
        for(int i=cadena.length()-1;i>0;i--){
            if(cadena.charAt(i)=='|'){
                acumulador=i-1;
                break;
            }
        }

        // importe: campo entre los dos últimos '|'
        for(int i=acumulador;i>0;i--){
            if(cadena.charAt(i)=='|'){
                // i+2 skips the '|' and the space after it; acumulador already stops before the
                // space ahead of the last '|'.
                importe=cadena.substring(i+2,acumulador);
                break;
            }
        }
        int calculo=Integer.parseInt(totalpagado.getText().toString().replace(".",""))-Integer.parseInt(importe);
        totalpagado.setText(ponerPuntos(calculo));
        int totalrestado=Integer.parseInt(totalpagado.getText().toString().replace(".",""))-Integer.parseInt(totalfactura.getText().toString().replace(".",""));
        totalvuelto.setText(ponerPuntos(totalrestado));
        // The text before the first '|' is the internal type code: "3" drops the row's card line
        // and "2" its cheque line. List.remove(Object) removes the first equal entry.
        if (numforcobro.trim().equals("3")){
            tarjetaDetalle.remove(tarjetaDetallepos.get(posicion));
        }else{
            if (numforcobro.trim().equals("2")){
                chequeDetalle.remove(chequeDetallepos.get(posicion));
            }
        }
        // Both position lists lose an entry for every row, since every row added one to each.
        tarjetaDetallepos.remove(posicion);
        chequeDetallepos.remove(posicion);

        listaDetalleMostrar.remove(posicion);

        listaDetalle.remove(posicion);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, listaDetalleMostrar);
        lista.setAdapter(adapter);
    }
    public void aceptarFormaCobro(View view){
        // At least one row is required. The three lists go back to the caller as extras with
        // RESULT_OK.
        if(lista.getCount()==0){
            Toast.makeText(this, "Ingrese una Forma de Cobro", Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent();
            intent.putExtra("detalle", listaDetalle);
            intent.putExtra("tarjeta", tarjetaDetalle);
            intent.putExtra("cheque", chequeDetalle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    private void ConsultarTipoTarjeta() {
        String NUMBANCO = editbanco.getText().toString().trim();
        // Same lookup pattern as ConsultaTipoCobro, with request code 2; on a match,
        // CODIGOTIPOTARJETA feeds the next card line.
        if (edittipotar.getText().toString().equals("")) {
            Intent intent = new Intent(this, TipoTarjetaActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent, 2);
        } else {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            String Sql = "  SELECT NUMTIPOTARJE,DESTARJETA,CODTARJETA FROM TIPOTARJETA WHERE rtrim(NUMTIPOTARJE) = ?";
            Cursor fila = bd.rawQuery(Sql, new String[]{edittipotar.getText().toString().trim()});
            if (fila.moveToFirst()) {
                edittipotar.setText(fila.getString(0));
                textdestar.setText(fila.getString(1));
                CODIGOTIPOTARJETA = fila.getString(2);
            } else {
                edittipotar.setText("");
                textdestar.setText("");
                Toast.makeText(this, "No existe Tipo de Tarjeta con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }
            fila.close();
            bd.close();
        }
    }
    private void ConsultarBanco() {
        String NUMTIPOTARJE = edittipotar.getText().toString();
        // Same lookup pattern with request code 3; on a match, CODIGOBANCO feeds the next cheque
        // line.
        if (editbanco.getText().toString().equals("")) {
            Intent intent = new Intent(this, BancoActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent, 3);
        } else {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            String Sql = "  SELECT NUMBANCO,DESBANCO,CODBANCO FROM BANCO WHERE rtrim(NUMBANCO) = ?";
            Cursor fila = bd.rawQuery(Sql, new String[]{editbanco.getText().toString().trim()});
            if (fila.moveToFirst()) {
                editbanco.setText(fila.getString(0));
                txtdesban.setText(fila.getString(1));
                CODIGOBANCO = fila.getString(2);
            } else {
                editbanco.setText("");
                txtdesban.setText("");
                Toast.makeText(this, "No existe el Banco con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }
            fila.close();
            bd.close();
        }
    }
    public String ponerPuntos(double numero){
        // Groups thousands and keeps up to two decimals, then turns every ',' into '.'. For
        // example, 1234567 becomes "1,234,567" and then "1.234.567" where ',' is the grouping
        // mark; callers strip the '.' to parse the value back.
        DecimalFormat formato = new DecimalFormat("###,###.##");
        String nuevoNumero = formato.format(numero);
        nuevoNumero=nuevoNumero.replace(",",".");
        return nuevoNumero;
    }
    @Override
    public void onBackPressed() {
        AlertDialog.Builder mensaje = new AlertDialog.Builder(FormaCobro.this);
        mensaje.setTitle("Importante");
        mensaje.setMessage("¿ Desea Cancelar el Cobro?");
        // Not cancelable, so only a button closes it. "Si" runs the default back action, which
        // finishes without setting a result, so the caller gets RESULT_CANCELED.
        mensaje.setCancelable(false);
        mensaje.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                FormaCobro.super.onBackPressed();
            }
        });
        mensaje.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.cancel();
            }
        });
        mensaje.show();
    }
}
