/*
 * Dropdown adapter for client search that shows each client map's nombre and rut and filters the
 * clients by typed text. The filter scans mClientes_Todos for a case-insensitive substring of
 * either field, and publishResults replaces the contents of mClientes. getCount, getItem and
 * getView read mClientes rather than the list given to the superclass, so filtering changes what
 * is shown. Picking a suggestion puts only the name into the text field.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuscadorClientesCustomAdapter extends ArrayAdapter<HashMap<String, Object>> {
    Context context;
    public BuscadorClientesCustomAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> Clientes) {
        super(context, textViewResourceId, Clientes);
        mClientes = new ArrayList<HashMap<String, Object>>(Clientes);
        mClientes_Todos = new ArrayList<HashMap<String, Object>>(Clientes);
        this.context =context;
    // Overwrites the copy made two lines up, so the full list is the caller's own list object and
    // later changes to it show up in filtering.
    this.mClientes_Todos = Clientes;
    }

    private class ViewHolder {
        TextView txtArticuloNombre;
    }

    ArrayList<HashMap<String,Object>> mClientes ;
    ArrayList<HashMap<String,Object>> mClientes_Todos ;
private Integer[] imgid={
        R.drawable.clientesinventa3,
        R.drawable.clienteventa2,
        R.drawable.clientevisita2,
};


    public int getCount() {
        return mClientes.size();
    }

    public HashMap<String,Object> getItem(int position) {
        return mClientes.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent){
        View listaItemView = convertView;

        try {
            if (listaItemView == null) {
                listaItemView = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.dropdown_test, parent, false);

            }
            getItem(position);

            TextView clientesNombre = (TextView) listaItemView.findViewById(R.id.text1Pe);


            // Multi-line mode lets the newline in the text below put the rut on a second line.
            clientesNombre.setSingleLine(false);
            // A missing nombre or rut throws inside the try; the exception is printed and the view
            // is returned without new text.
            clientesNombre.setText(getItem(position).get("nombre").toString()+"\n"+getItem(position).get("rut").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listaItemView;
    }



    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                return ((HashMap<String,Object>) resultValue).get("nombre").toString();

            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    ArrayList<HashMap<String, Object>> sugerencias = new ArrayList<HashMap<String, Object>>();
                    // Both sides are lowercased, so typing "Ana" matches a nombre of "MARIANA". A
                    // missing key is compared as the text "null".
                    String texto = constraint.toString().toLowerCase();
                    for (HashMap<String, Object> cliente : mClientes_Todos) {
                        if (String.valueOf(cliente.get("nombre")).toLowerCase().contains(texto) || String.valueOf(cliente.get("rut")).toLowerCase().contains(texto)) {
                            sugerencias.add(cliente);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = sugerencias;
                    filterResults.count = sugerencias.size();
                    return filterResults;
                } else {
                    // A null constraint returns count 0 with null values, which publishResults
                    // treats as a request for the full list.
                    return new FilterResults();
                }
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mClientes.clear();
                // With a non-null constraint and no matches, mClientes stays empty and the
                // dropdown shows nothing.
                if (results != null && results.count > 0) {
                    // avoids unchecked cast warning when using mClientes.addAll((ArrayList<HashMap<String, Object>>) results.values);
                    List<?> result = (List<?>) results.values;
                    for (Object object : result) {
                        if (object instanceof HashMap) {
                            mClientes.add((HashMap<String,Object>) object);
                        }
                    }
                } else if (constraint == null) {
                    // no filter, add entire original list back in

                    mClientes.addAll(mClientes_Todos);
                }
                notifyDataSetChanged();
            }
        };


    }
}
