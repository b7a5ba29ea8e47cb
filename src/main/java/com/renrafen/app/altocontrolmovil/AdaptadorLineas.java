package com.renrafen.app.altocontrolmovil;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lineas of a new article in a spinner, shown by their description.
 */
public class AdaptadorLineas extends AdaptadorImpuestos {

    public AdaptadorLineas(Context contexto, int layout, ArrayList<HashMap<String, Object>> filas) {
        super(contexto, layout, filas);
    }
}
