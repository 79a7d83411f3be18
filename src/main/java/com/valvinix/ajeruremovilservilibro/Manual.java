package com.valvinix.ajeruremovilservilibro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple {@link Fragment} subclass.
 */
public class Manual extends Fragment {


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public Manual() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_manual, container, false);
    }

}
