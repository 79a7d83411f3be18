/*
 * Fragment that shows the account settings in CONFIGURACION (user, password, branch code) and lets
 * an admin edit and save them. onCreateView binds the views, reads the "user" argument, shows the
 * modify button only for "admin", and fills the fields when a configuration row exists. Modificar
 * enables the fields and shows save and cancel. Save asks for confirmation and then calls Guardar,
 * which updates row "1" if any row exists or inserts a full row otherwise. Cancelar locks the
 * fields again and reloads them from the database, so it also runs after each save.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigCuenta extends Fragment {

    /**
     * The views are cast to EditText when bound but held as TextView, which is enough for setText,
     * getText and setEnabled.
     */
    public TextView usuario, contraseña, codigo, codsucursal;
    public Button guardar, modificar, cancelar;
    String user;

    /**
     * The upper-case fields hold one value per CONFIGURACION column in the order the INSERT in
     * Guardar uses.
     */
    public String CODCONFIGURACION;
    public String FECGRA;
    public String NUMSUCURSAL;
    public String PUNTOVENTA;
    public String INICIOFACTURA;
    public String DIRECCIONIP;
    public String DIASLIMPIEZA;
    public String HORASINCROAUTO;
    public String FECHALIMPIEZA;
    public String INSTANCIASQL;
    public String USUARIO;
    public String PASSSQL;
    public String DESEMPRESA;
    public String RUCCONTRIBUYENTE;
    public String TELEFONO;
    public String DIRECCION;
    public String PASSUSUARIO;
    public String CODIGOSUCURSAL;
    public String ESVENDEDOR;
    public String ESCOBRADOR;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_config_cuenta, container, false);

        usuario = (EditText) view.findViewById(R.id.usuario);
        contraseña = (EditText) view.findViewById(R.id.contraseña);
        codigo = (EditText) view.findViewById(R.id.codigo);
        codsucursal = (EditText) view.findViewById(R.id.codsucursal);

        guardar = (Button) view.findViewById(R.id.guardar);
        modificar = (Button) view.findViewById(R.id.modificar);
        cancelar = (Button) view.findViewById(R.id.cancelar);

        // The fragment must be created with arguments holding a "user" string, because user.equals
        // is called on it below.
        user = getArguments().getString("user");

        // Only "admin" has the modify button made visible here; for anyone else it keeps the
        // visibility set by the layout.
        if (user.equals("admin")){
            modificar.setVisibility(View.VISIBLE);
        }

        SQLiteDatabase db = new AjerureSQLite(getActivity().getApplicationContext()).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION", null);

        // Fields are filled only when a configuration row already exists; otherwise they stay as
        // inflated.
        if (cursor.moveToFirst() == true) {
            CargarDatos();
        }
        cursor.close();
        db.close();

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Confirmar");
                builder.setMessage("¿Desea guardar esta configuracion?");
                // Not cancelable, so the dialog closes only through Confirmar or Cancelar.
                builder.setCancelable(false);
                builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Guardar();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        modificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Modificar();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cancelar();
            }
        });

        return view;
    }

    private void CargarDatos() {
        SQLiteDatabase db = new AjerureSQLite(getActivity().getApplicationContext()).getWritableDatabase();
        // IFNULL shows "002" as the branch code when CODIGOSUCURSAL is null.
        Cursor cursor = db.rawQuery("SELECT USUARIO, PASSUSUARIO, ESVENDEDOR, IFNULL(CODIGOSUCURSAL,'002') " +
                " FROM CONFIGURACION", null);

        if (cursor.moveToFirst() == true){
            usuario.setText(cursor.getString(0));
            contraseña.setText(cursor.getString(1));
            // The codigo field shows the "user" argument, not a column, and Guardar does not save
            // it.
            codigo.setText(user);
            codsucursal.setText(cursor.getString(3));
        }
        cursor.close();
        db.close();
    }

    public void Guardar(){

        // Fixed key: the UPDATE targets only row "1" and the INSERT creates row "1".
        CODCONFIGURACION = "1";

        //Obtener Fecha y hora actual
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date = new Date();
        FECGRA = dateFormat.format(date);

        // Columns this screen does not edit are written as empty strings, and only when a new row
        // is inserted.
        NUMSUCURSAL = "";
        PUNTOVENTA = "";
        INICIOFACTURA = "";
        DIRECCIONIP = "";
        DIASLIMPIEZA = "";
        HORASINCROAUTO = "";
        FECHALIMPIEZA = "";
        INSTANCIASQL = "";
        USUARIO = usuario.getText().toString();
        PASSSQL = "";
        DESEMPRESA = "";
        RUCCONTRIBUYENTE = "";
        TELEFONO = "";
        DIRECCION = "";
        PASSUSUARIO = contraseña.getText().toString();
        CODIGOSUCURSAL = codsucursal.getText().toString();
        ESVENDEDOR = "1";
        ESCOBRADOR = "";

        SQLiteDatabase db = new AjerureSQLite(getActivity().getApplicationContext()).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION", null);

        // If any row exists, only row "1" is updated, and only FECGRA, USUARIO, PASSUSUARIO,
        // ESVENDEDOR and CODIGOSUCURSAL change.
        if (cursor.moveToFirst() == true) {
            db.execSQL("UPDATE CONFIGURACION SET FECGRA = ?, USUARIO = ?, " +
                       "PASSUSUARIO = ?, ESVENDEDOR = ?, " +
                       "CODIGOSUCURSAL = ?" +
                       " WHERE CODCONFIGURACION = "+CODCONFIGURACION,
                       new Object[]{FECGRA, USUARIO, PASSUSUARIO, ESVENDEDOR, CODIGOSUCURSAL});
            Toast.makeText(getActivity(),"Configuracion Actualizada Exitosamente",Toast.LENGTH_LONG).show();
            Cancelar();
        }else{
            // With no column list, the 20 values map to the table's columns by position, so this
            // array must match the table's column order and count.
            db.execSQL("INSERT INTO CONFIGURACION VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                    CODCONFIGURACION,
                    FECGRA,
                    NUMSUCURSAL,
                    PUNTOVENTA,
                    INICIOFACTURA,
                    DIRECCIONIP,
                    DIASLIMPIEZA,
                    HORASINCROAUTO,
                    FECHALIMPIEZA,
                    INSTANCIASQL,
                    USUARIO,
                    PASSSQL,
                    DESEMPRESA,
                    RUCCONTRIBUYENTE,
                    TELEFONO,
                    DIRECCION,
                    PASSUSUARIO,
                    CODIGOSUCURSAL,
                    ESVENDEDOR,
                    ESCOBRADOR});
            Toast.makeText(getActivity(),"Configuracion Guardada Exitosamente",Toast.LENGTH_LONG).show();
            Cancelar();
        }
        cursor.close();
        db.close();

    }

    public void Modificar(){
        // Turns editing on. The codigo field becomes editable too, although Guardar does not read
        // it.
        usuario.setEnabled(true);
        contraseña.setEnabled(true);
        codigo.setEnabled(true);
        codsucursal.setEnabled(true);
        guardar.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
    }

    public void Cancelar(){
        usuario.setEnabled(false);
        contraseña.setEnabled(false);
        codigo.setEnabled(false);
        codsucursal.setEnabled(false);
        guardar.setVisibility(View.GONE);
        cancelar.setVisibility(View.GONE);
        // Reloading discards any unsaved edits and, after a save, shows what the database now
        // holds.
        CargarDatos();
    }

}
