package com.valvinix.ajeruremovilservilibro;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The list adapter of the search screens: one text row per item. Its inherited filter keeps the
 * rows with a word that starts with the typed text.
 */
public class CustomAdapter extends ArrayAdapter<String> {

    public CustomAdapter(Context context, ArrayList<String> lista) {
        // Each string is one row of simple_list_item_1, and the list given here is what the filter
        // narrows.
        super(context, android.R.layout.simple_list_item_1, lista);
    }
}
