package com.renrafen.app.altocontrolmovil;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * A line between the rows of an explorer's list.
 */
public class DivisorRecycler extends DividerItemDecoration {

    public DivisorRecycler(Context contexto) {
        super(contexto, VERTICAL);
    }
}
