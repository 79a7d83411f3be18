/*
 * Main menu fragment that shows the signed-in user and turns each image button into a launch of
 * another screen. It needs arguments holding "user" and "coduser", read once when the view is
 * created. Sales receives the seller code and the shown user text, while clients, products and
 * sellers are opened with coduso 1, unlike the login screen's picker, which uses 2. Sync and
 * history are started with no extras.
 */
package com.valvinix.ajeruremovilservilibro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class Menu extends Fragment {
    /**
     * The clientes button is looked up under the tipoformacobro view id.
     */
    private ImageButton ventas, cobros, historial, clientes, sincro, responsa, productos;
    private TextView user;
    public String coduser;



    public Menu() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_menu, container, false);
        ventas=(ImageButton)v.findViewById(R.id.ventas);
        productos=(ImageButton)v.findViewById(R.id.productos);
        cobros=(ImageButton)v.findViewById(R.id.cobros);
        historial=(ImageButton)v.findViewById(R.id.historial);
        clientes=(ImageButton)v.findViewById(R.id.tipoformacobro);
        sincro=(ImageButton)v.findViewById(R.id.sincro);
        responsa=(ImageButton)v.findViewById(R.id.responsa);
        user=(TextView)v.findViewById(R.id.user);

        // getArguments must not be null here; with user "1 - NAME" the label reads "Usuario:  1 -
        // NAME".
        user.setText("Usuario:  "+getArguments().getString("user"));
        // Kept in a field so the sales click handler can pass it on later.
        coduser = getArguments().getString("coduser");

        ventas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user extra is the label text, prefix included, e.g. "Usuario:  1 - NAME".
                Intent I = new Intent(getActivity(), VentaActivity.class);
                I.putExtra("coduser", coduser);
                I.putExtra("user", user.getText().toString());
                startActivity(I);
            }
        });

        clientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // coduso 1 is the value this menu passes to clients, products and sellers.
                Intent I = new Intent(getActivity(), ClientesActivity.class);
                I.putExtra("coduso", 1);
                startActivity(I);
            }
        });

        productos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent I = new Intent(getActivity(), ProductosActivity.class);
                I.putExtra("coduso", 1);
                startActivity(I);
            }
        });

        sincro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sync screen with no extras.
                Intent I = new Intent(getActivity(), Sincronizando.class);
                startActivity(I);
            }
        });
        responsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent I = new Intent(getActivity(), VendedoresActivity.class);
                I.putExtra("coduso", 1);
                startActivity(I);
            }
        });
        historial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens HistorialVentas with no extras.
                Intent I = new Intent(getActivity(), HistorialVentas.class);
                startActivity(I);
            }
        });
        return v;
    }

}
