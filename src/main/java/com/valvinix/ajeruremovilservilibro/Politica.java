/*
 * Fragment whose only work is inflating the fragment_politica layout; inflate is passed false so
 * the fragment framework, not this method, attaches the view to container.
 */
package com.valvinix.ajeruremovilservilibro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Politica extends Fragment {

    public Politica() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_politica, container, false);
    }

}
