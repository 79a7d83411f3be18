/*
 * Shows one product's details and its per-list prices, looked up by the barcode passed in as
 * codbarraE. onCreate binds the TextViews and then calls ConsultarProductos, which runs two
 * queries in order. The first fills code, description, IVA text, stock and codproducto. The second
 * reads prices keyed on the barcode now shown in codigo, multiplies each price by its IVA
 * coefficient, rounds it to a whole number and writes it into the TextView matching its CODLISTA.
 */
package com.valvinix.ajeruremovilservilibro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class ProductosDetalle extends AppCompatActivity {

    private TextView codigo;
    private TextView descripcion;
    private TextView iva;
    private TextView unidad;
    private TextView cantidadstock;
    private TextView proveedor;
    private TextView precio1;
    private TextView precio2;
    private TextView precio3;
    private TextView precio4;
    private TextView precio5;
    private TextView precio6;
    private TextView precio7;
    private TextView precio8;
    private TextView precio9;
    private TextView precio10;
    private TextView precio11;
    String codbarraE;
    String codproducto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos_detalle);

        // Starting this activity needs an extras bundle holding codbarraE, as ProductosActivity
        // sends.
        codbarraE = getIntent().getExtras().getString("codbarraE");
        codigo = (TextView)findViewById(R.id.codigo);
        descripcion = (TextView)findViewById(R.id.descripcion);
        iva = (TextView)findViewById(R.id.iva);
        unidad = (TextView)findViewById(R.id.unidad);
        cantidadstock = (TextView)findViewById(R.id.cantidadstock);
        proveedor = (TextView)findViewById(R.id.proveedor);
        precio1 = (TextView)findViewById(R.id.precio1);
        precio2 = (TextView)findViewById(R.id.precio2);
        precio3 = (TextView)findViewById(R.id.precio3);
        precio4 = (TextView)findViewById(R.id.precio4);
        precio5 = (TextView)findViewById(R.id.precio5);
        precio6 = (TextView)findViewById(R.id.precio6);
        precio7 = (TextView)findViewById(R.id.precio7);
        precio8 = (TextView)findViewById(R.id.precio8);
        precio9 = (TextView)findViewById(R.id.precio9);
        precio10 = (TextView)findViewById(R.id.precio10);
        precio11 = (TextView)findViewById(R.id.precio11);

        ConsultarProductos();

    }

    private void ConsultarProductos() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getReadableDatabase();

        // Barcodes are compared after RTRIM, so trailing blanks stored in CODIGOBARRA do not stop
        // a match; IFNULL shows 0 when the stock quantity is null.
        Cursor cursor = db.rawQuery("select RTRIM(PRO.CODIGOBARRA), RTRIM(PRO.DESPRODUCTO), IVA.NUMIVA, IVA.COHEFICIENTE, IFNULL(RTRIM(PS.CANTIDAD),0), RTRIM(PRO.CODPRODUCTO)" +
                " from PRODUCTOS PRO, IVA IVA , PRECIO PRE, PRODUCTOSUCURSAL PS" +
                " where PRO.CODIVA=IVA.CODIVA AND PRO.CODPRODUCTO = PS.CODPRODUCTO " +
                " AND RTRIM(PRO.CODIGOBARRA)=?", new String[]{codbarraE});

        // Only the first returned row is shown; if none matches, these views keep their layout
        // text.
        if (cursor.moveToFirst()){
            codigo.setText(cursor.getString(0));
            descripcion.setText(cursor.getString(1));
            // Spaces are stripped from NUMIVA, so a stored "10 " shows as "IVA AL 10 % coef: "
            // followed by the coefficient.
            iva.setText("IVA AL "+cursor.getString(2).replace(" ","")+" % coef: "+cursor.getString(3) );
            proveedor.setText("GENERAL");
            cantidadstock.setText(cursor.getString(4));
            codproducto = cursor.getString(5);
        }
        cursor.close();


        // prices with IVA applied, one row per price list (CODLISTA 1..11)
        Cursor cursor2 = db.rawQuery("select  PRE.PRECIOVENTA * IVA.COHEFICIENTE, PRE.CODLISTA\n" +
                "from PRODUCTOS PRO, PRECIO PRE, IVA IVA \n" +
                "where PRE.CODPRODUCTO = PRO.CODPRODUCTO \n" +
                "AND PRO.CODIVA = IVA.CODIVA AND RTRIM(PRO.CODIGOBARRA) = ?", new String[]{codigo.getText().toString()});

        // A new cursor starts before the first row, so moveToNext visits every row, including the
        // first.
        while (cursor2.moveToNext()){
            // CODLISTA is compared as text, so only "1" to "11" reach a view and other values are
            // ignored; if a list appears in several rows, the last one wins.
            if(cursor2.getString(1).equals("1")) {
                // Math.round returns a long that is cast to int; for example, 250.0 * 1.1 shows as
                // "275", and a product of 137.5 rounds up to "138".
                precio1.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("2")) {
                precio2.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("3")) {
                precio3.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("4")) {
                precio4.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("5")) {
                precio5.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("6")) {
                precio6.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("7")) {
                precio7.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("8")) {
                precio8.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("9")) {
                precio9.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("10")) {
                precio10.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }if(cursor2.getString(1).equals("11")) {
                precio11.setText(Integer.toString((int) Math.round(cursor2.getDouble(0))));
            }
        }
        cursor2.close();
        db.close();
    }


}
