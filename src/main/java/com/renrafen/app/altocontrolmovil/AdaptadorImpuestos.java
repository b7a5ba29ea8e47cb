package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A spinner of rows with "Codigo" and "Descripcion", each shown by its description in a layout
 * whose root is a TextView. The taxes, price lists and lines of a new article use it.
 */
public class AdaptadorImpuestos extends ArrayAdapter<HashMap<String, Object>> {
    private final int layout;

    public AdaptadorImpuestos(Context contexto, int layout, ArrayList<HashMap<String, Object>> filas) {
        super(contexto, layout, filas);
        this.layout = layout;
    }

    @Override
    public View getView(int posicion, View vista, ViewGroup padre) {
        TextView texto = (TextView) (vista != null ? vista : LayoutInflater.from(getContext()).inflate(layout, padre, false));
        texto.setText(String.valueOf(getItem(posicion).get("Descripcion")));
        return texto;
    }

    @Override
    public View getDropDownView(int posicion, View vista, ViewGroup padre) {
        return getView(posicion, vista, padre);
    }
}
