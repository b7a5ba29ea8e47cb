/*
 * Binds article maps to card rows showing the description and "Saldo:" balance, and reports a
 * tapped row to ArticuloDetalle_Interface. setFilter swaps in a new list and redraws, which is how
 * the search results reach the screen.
 */
package com.renrafen.app.altocontrolmovil;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class ArticuloDetalleCustomAdapter extends RecyclerView.Adapter<ArticuloDetalleCustomAdapter.ViewHolder> {

    private ArrayList<HashMap<String, Object>> listaArticulos;
    private ArticuloDetalle_Interface articuloDetalle_interface;

    public ArticuloDetalleCustomAdapter(final ArrayList<HashMap<String, Object>> listaArticulos, final ArticuloDetalle_Interface articuloDetalleInterface) {
        this.listaArticulos = listaArticulos;
        this.articuloDetalle_interface = articuloDetalleInterface;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.articulo_detalle_card_view, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Each map must hold non-null "description" and "saldo" values.
        viewHolder.detalle.setText(listaArticulos.get(viewHolder.getAdapterPosition()).get("description").toString());
        viewHolder.saldo.setText("Saldo: "+listaArticulos.get(position).get("saldo").toString());

        // The listener keeps the position from bind time and reads listaArticulos when clicked.
        // Because setFilter calls notifyDataSetChanged, rows are rebound to the new list before
        // they can be tapped.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                articuloDetalle_interface.retornarArticulo(listaArticulos.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return listaArticulos.size();
    }

    /**
     * Caches the two TextViews so the lookup happens once per inflated card, not on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView detalle,saldo;

        public ViewHolder(View view) {
            super(view);
            detalle = (TextView)view.findViewById(R.id.articuloDetalleDetalle);
            saldo = (TextView)view.findViewById(R.id.articuloDetalleSaldo);
        }
    }

    /**
     * Replaces the list reference instead of copying, so the caller's filtered list becomes the
     * adapter's data.
     */
    public void setFilter(final ArrayList<HashMap<String, Object>> renglones) {
        this.listaArticulos = renglones;
        notifyDataSetChanged();
    }

}
