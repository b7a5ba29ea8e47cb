package com.renrafen.app.altocontrolmovil;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The listas of a new article in a spinner, shown by their description.
 */
public class AdaptadorListas extends AdaptadorImpuestos {

    public AdaptadorListas(Context contexto, int layout, ArrayList<HashMap<String, Object>> filas) {
        super(contexto, layout, filas);
    }
}
