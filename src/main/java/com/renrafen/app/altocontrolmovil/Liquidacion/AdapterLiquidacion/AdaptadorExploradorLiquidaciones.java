/*
 * Shows liquidaciones as two-line rows of the platform's simple_list_item_2 layout, with the
 * number on top and the state below. Counts, binding and position lookups all read only the
 * filtered copy. Callers swap lists through the Enlazar and Limpiar methods, and none of these
 * notifies the adapter, so the caller must do it. Taps are wired once per row in the holder, so
 * the read-only choice made at construction holds for the adapter's whole life.
 */
package com.renrafen.app.altocontrolmovil.Liquidacion.AdapterLiquidacion;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.ProductListRecyclerViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list of liquidaciones: the number and the state of each. It keeps the original
 * list and the filtered one it shows; a tap or a long tap on a row goes to the listener with the
 * row's position in the filtered list.
 */
public class AdaptadorExploradorLiquidaciones extends RecyclerView.Adapter<AdaptadorExploradorLiquidaciones.ViewHolder> {

    private List<LiquidacionViewModel> ListaOriginal;
    private List<LiquidacionViewModel> ListaFiltrada;
    private ProductListRecyclerViewClickListener Listener;
    private final boolean SoloLectura;

    /** With soloLectura the rows take no taps. */
    public AdaptadorExploradorLiquidaciones(List<LiquidacionViewModel> lista, ProductListRecyclerViewClickListener listener, boolean soloLectura) {
        // Both lists are copies, so later changes to the caller's list do not reach the adapter,
        // and each list can be cleared without touching the other.
        ListaOriginal = new ArrayList<>(lista);
        ListaFiltrada = new ArrayList<>(lista);
        Listener = listener;
        SoloLectura = soloLectura;
    }

    public void setListener(ProductListRecyclerViewClickListener listener) {
        Listener = listener;
    }

    public void LimpiarListaOriginal() {
        ListaOriginal.clear();
    }

    public void LimpiarLitraFiltrada() {
        ListaFiltrada.clear();
    }

    public void EnlazarListaOriginalNueva(List<LiquidacionViewModel> lista) {
        ListaOriginal = new ArrayList<>(lista);
    }

    public void EnlazarListaFiltradaNueva(List<LiquidacionViewModel> lista) {
        ListaFiltrada = new ArrayList<>(lista);
    }

    /** The liquidación shown at that position, or null outside the list. */
    public LiquidacionViewModel ItemViewEnCordenada(int posicion) {
        // This also covers RecyclerView.NO_POSITION (-1), which getAdapterPosition gives for a row
        // that is no longer bound, so a listener can pass its position here directly.
        if (posicion < 0 || posicion >= ListaFiltrada.size()) return null;
        return ListaFiltrada.get(posicion);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LiquidacionViewModel item = ListaFiltrada.get(position);
        holder.Numero.setText("Liquidación " + item.Numero);
        holder.Estado.setText(item.Estado);
    }

    @Override
    public int getItemCount() {
        return ListaFiltrada.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView Numero;
        final TextView Estado;

        ViewHolder(View vista) {
            super(vista);
            Numero = vista.findViewById(android.R.id.text1);
            Estado = vista.findViewById(android.R.id.text2);
            // The inner holder reads the outer flag, which the constructor has already set.
            // Read-only rows get no listeners at all, so they neither react to taps nor consume
            // them.
            if (!SoloLectura) {
                vista.setOnClickListener(this);
                vista.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (Listener != null) Listener.recyclerViewListClicked(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (Listener != null) Listener.recyclerViewListLongClicked(v, getAdapterPosition());
            // The long tap counts as handled only when a listener took it; without one, the system
            // may go on to its default handling.
            return Listener != null;
        }
    }
}
