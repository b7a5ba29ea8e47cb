/*
 * Shows each dialog label in the platform's select-dialog row, with the icon at the same index
 * drawn left of the text and a fixed gap between them.
 */
package com.renrafen.app.altocontrolmovil.Menus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A list of labels for dialogs, each shown with its icon on the left. getItem returns the label.
 */
public class AdaptadorConIconos extends ArrayAdapter<String> {

    private final Integer[] iconos;

    public AdaptadorConIconos(Activity contexto, String[] etiquetas, Integer[] iconos) {
        super(contexto, android.R.layout.select_dialog_item, android.R.id.text1, etiquetas);
        this.iconos = iconos;
    }

    @Override
    public View getView(int posicion, View convertView, ViewGroup parent) {
        View vista = super.getView(posicion, convertView, parent);
        TextView texto = vista.findViewById(android.R.id.text1);
        // A missing array, an array shorter than the labels or a null entry gives 0, which sets no
        // drawable, so that row shows only its text.
        int icono = (iconos != null && posicion < iconos.length && iconos[posicion] != null) ? iconos[posicion] : 0;
        texto.setCompoundDrawablesWithIntrinsicBounds(icono, 0, 0, 0);
        // The gap is 12 dp converted to pixels: at density 2.0 it is 24 px.
        texto.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return vista;
    }
}
