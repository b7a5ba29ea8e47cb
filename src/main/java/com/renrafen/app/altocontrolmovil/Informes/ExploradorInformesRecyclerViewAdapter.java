/*
 * A RecyclerView adapter for a list of maps, one per report, using the platform's two-line item
 * layout. Each row shows the map's "Nombre" in the first line and its "Codigo" in the second.
 */
package com.renrafen.app.altocontrolmovil.Informes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

/**
 * Lists the reports of the informe table: each row shows "Nombre" with its "Codigo" below.
 */
public class ExploradorInformesRecyclerViewAdapter extends RecyclerView.Adapter<ExploradorInformesRecyclerViewAdapter.ViewHolder> {

    /**
     * Keeps the caller's list itself. Any change to it shows only after the adapter is notified.
     */
    private final List<HashMap<String, String>> mValues;

    public ExploradorInformesRecyclerViewAdapter(List<HashMap<String, String>> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_2 supplies the views text1 and text2 that the ViewHolder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The bound map is kept on the holder, so code that has the holder can reach the row's
        // report.
        holder.mItem = mValues.get(position);
        holder.vistaNombre.setText(holder.mItem.get("Nombre"));
        holder.vistaCodigo.setText(holder.mItem.get("Codigo"));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView vistaNombre;
        final TextView vistaCodigo;
        HashMap<String, String> mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            vistaNombre = view.findViewById(android.R.id.text1);
            vistaCodigo = view.findViewById(android.R.id.text2);
        }

        @Override
        public String toString() {
            // Adds the shown name to the default text to help tell holders apart in logs.
            return super.toString() + " '" + vistaNombre.getText() + "'";
        }
    }
}
