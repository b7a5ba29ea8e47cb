/*
 * Fills the navigation drawer rows from a list of ItemDrawer objects, setting each row's icon and
 * name. The "Inicio" row gets a bottom border and a fixed 60-pixel height, and every other row
 * gets no background and its original height back.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class AdaptadorDrawer extends ArrayAdapter {

    public AdaptadorDrawer(Context contexto, List objects) {
        super(contexto, 0, objects);
    }

    @Override
    public View getView(int posicion, View convertView, ViewGroup parent) {

        // Recycled rows are reused, so any height or background set for an earlier item must be
        // reset below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_lista_drawer, null);
        }

        ImageView icono = (ImageView) convertView.findViewById(R.id.icon);
        TextView nombre = (TextView) convertView.findViewById(R.id.name);
        RelativeLayout relativeLayout = convertView.findViewById(R.id.item_lista_drawerID);

        ItemDrawer itemDrawer = (ItemDrawer) getItem(posicion);
        icono.setImageResource(itemDrawer.getIconId());
        nombre.setText(itemDrawer.getName());

        if (itemDrawer.getName().equals("Inicio")) {
            relativeLayout.setBackgroundResource(R.drawable.borderbot);

            ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
            // The row's first height is stored in a tag only once, so later binds cannot overwrite
            // it with 60. For example, if the layout gave 80, the tag keeps 80 while the row shows
            // 60.
            if (relativeLayout.getTag(R.id.item_lista_drawerID) == null) {
                relativeLayout.setTag(R.id.item_lista_drawerID, params.height);
            }
            // Changes the height to the specified *pixels*
            params.height = 60;

            relativeLayout.setLayoutParams(params);
        } else {
            // Clears any border left from an earlier "Inicio" bind of this recycled view.
            relativeLayout.setBackgroundResource(0);
            Object alturaOriginal = relativeLayout.getTag(R.id.item_lista_drawerID);
            // A row that was never bound as "Inicio" has no tag and keeps its height. A row that
            // was gets its stored height back, for example from 60 to 80.
            if (alturaOriginal != null) {
                ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
                params.height = (Integer) alturaOriginal;
                relativeLayout.setLayoutParams(params);
            }
        }
        return convertView;
    }
}
