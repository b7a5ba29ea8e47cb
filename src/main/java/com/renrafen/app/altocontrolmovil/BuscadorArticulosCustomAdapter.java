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

/**
 * Dropdown adapter over maps keyed by "description". mArticulos is what is shown, and
 * mArticulos_Todos is what is restored when the filter is cleared.
 */
public class BuscadorArticulosCustomAdapter extends ArrayAdapter<HashMap<String, Object>>  {
    Context context;

    public BuscadorArticulosCustomAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> Pedro) {
        super(context, textViewResourceId, Pedro);
        mArticulos = new ArrayList<HashMap<String, Object>>(Pedro);
        mArticulos_Todos = new ArrayList<HashMap<String, Object>>(Pedro);
        this.context=context;
        // Replaces the copy made above, so mArticulos_Todos is the caller's own list. Later
        // changes to that list appear when the filter is cleared.
        mArticulos_Todos = Pedro;
    }

    private class ViewHolder {
        TextView txtArticuloNombre;
    }

    ArrayList<HashMap<String,Object>> mArticulos ;
    ArrayList<HashMap<String,Object>> mArticulos_Todos ;
private Integer[] imgid={
        R.drawable.clientesinventa3,
        R.drawable.clienteventa2,
        R.drawable.clientevisita2,

};

    /**
     * Count and items come from mArticulos, not from the list handed to super, so filtering
     * changes what is shown.
     */
    public int getCount() {
        return mArticulos.size();
    }

    public HashMap<String,Object> getItem(int position) {
        return mArticulos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        View listaItemView = convertView;
        try {
            if (listaItemView == null) {
                // context must be an Activity. A failed cast is caught and the row comes back
                // null.
                listaItemView = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.dropdown_test, parent, false);

            }
            getItem(position);


            TextView clientesNombre = (TextView) listaItemView.findViewById(R.id.text1Pe);
            // Each item needs a non-null "description". Otherwise the exception is caught and the
            // row keeps its old text.
            clientesNombre.setText(getItem(position).get("description").toString());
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
                return ((HashMap<String,Object>) resultValue).get("description").toString();
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns results with count 0 and no values.
                if (constraint != null) {
                    ArrayList<HashMap<String, Object>> sugerencias = new ArrayList<HashMap<String, Object>>();
                    String texto = constraint.toString().toLowerCase();
                    for (HashMap<String, Object> articulo : mArticulos_Todos) {
                        if (String.valueOf(articulo.get("description")).toLowerCase().contains(texto) || String.valueOf(articulo.get("codigo")).toLowerCase().contains(texto)) {
                            sugerencias.add(articulo);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = sugerencias;
                    filterResults.count = sugerencias.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mArticulos.clear();
                // Count 0 with a non-null constraint leaves the list empty. Only a null constraint
                // restores the full list.
                if (results != null && results.count > 0) {
                    // avoids unchecked cast warning when using mArticulos.addAll((ArrayList<HashMap<String, Object>>) results.values);
                    List<?> result = (List<?>) results.values;
                    for (Object object : result) {
                        // Entries that are not maps are dropped.
                        if (object instanceof HashMap) {
                            mArticulos.add((HashMap<String,Object>) object);
                        }
                    }
                } else if (constraint == null) {
                    // no filter, add entire original list back in
                    mArticulos.addAll(mArticulos_Todos);
                }
                notifyDataSetChanged();
            }
        };
    }
}
