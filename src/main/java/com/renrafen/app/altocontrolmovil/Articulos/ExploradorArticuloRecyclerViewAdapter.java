/*
 * Lists ArticuloItem rows with description, code and balance, and reports a tapped row's item to
 * the ExploradorArtFragmentInteractionListener. The adapter first shows the list passed to its
 * constructor; setFilter swaps in a copy of another list, after which myNotifyDataSetChanged
 * redraws only that copy.
 */
package com.renrafen.app.altocontrolmovil.Articulos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.R;

import java.util.ArrayList;
import java.util.List;

public class ExploradorArticuloRecyclerViewAdapter extends RecyclerView.Adapter<ExploradorArticuloRecyclerViewAdapter.ViewHolder> {

    /**
     * Not final because setFilter replaces it; until then it is the caller's own list, so outside
     * changes to it appear once myNotifyDataSetChanged is called.
     */
    private List<ArticuloContenido.ArticuloItem> mValues;
    private final ExploradorArticulosFragment.ExploradorArtFragmentInteractionListener mListener;


    public ExploradorArticuloRecyclerViewAdapter(List<ArticuloContenido.ArticuloItem> items, ExploradorArticulosFragment.ExploradorArtFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_articulo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.vistaDescripcion.setText(mValues.get(position).descripcion);
        holder.vistaCodigo.setText("Codigo:"+mValues.get(position).codigo);
        holder.vistaSaldo.setText("Saldo: "+mValues.get(position).saldo);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder.mItem is read at click time, so the callback gets the item the holder is
                // bound to now; with a null listener taps are ignored.
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.ExploradorArtFragmentInteractionListener(holder.mItem);
                }
            }
        });
    }

    public void myNotifyDataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * Copying into a new ArrayList keeps later changes to listaNueva from reaching the adapter;
     * passing a filtered list of 3 items shows exactly those 3 rows until the next setFilter.
     */
    public void setFilter(List<ArticuloContenido.ArticuloItem> listaNueva) {
        mValues = new ArrayList<>();
        mValues.addAll(listaNueva);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ArticuloContenido.ArticuloItem mItem;
        private final View mView;
        private final TextView vistaDescripcion;
        private final TextView vistaCodigo;
        private final TextView vistaSaldo;


        /**
         * The three text views are looked up once per holder, so onBindViewHolder only sets their
         * text.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            vistaDescripcion = (TextView) view.findViewById(R.id.articuloExploradorDescripcion);
            vistaCodigo = (TextView) view.findViewById(R.id.articuloExploradorCodigo);
            vistaSaldo = (TextView) view.findViewById(R.id.articuloExploradorSaldo);
        }

    }
}
