/*
 * Shows clients from ClienteContenido in a RecyclerView list and passes taps and long presses on
 * to other screens. The constructor copies the given items into mValues, which is the list that
 * binding and item counts read. setFilter later rebuilds mValues from the shared
 * ClienteContenido.ITEMS store and redraws the list. A tap is sent to the fragment listener. A
 * long press opens a dialog that can start CrearClientePop.
 */
package com.renrafen.app.altocontrolmovil.Clientes;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.objetoslista.ClienteContenido;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} que se puede utilizar para mostrar una lista de los clientes
 */
public class MyClienteRecyclerViewAdapter extends RecyclerView.Adapter<MyClienteRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the rows on screen. It is replaced in place by the constructor and by setFilter, never
     * swapped for a new list.
     */
    public List<ClienteContenido.ClienteItem> mValues;
    private final ClienteFragment.OnListFragmentInteractionListener mListener;
    /**
     * Holds a fresh copy of ClienteContenido.ITEMS, made on each setFilter call. The filter loop
     * reads from this copy.
     */
    private List<ClienteContenido.ClienteItem> listaCopia;

    public MyClienteRecyclerViewAdapter(List<ClienteContenido.ClienteItem> items, ClienteFragment.OnListFragmentInteractionListener listener) {
        mValues = new ArrayList<>();
        mValues.addAll(items);
        mListener = listener;

    }

    @Override
    public MyClienteRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                      int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the layout's params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_cliente, parent, false);
        return new MyClienteRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyClienteRecyclerViewAdapter.ViewHolder holder, int position) {
        // The listeners below read holder.mItem when the event fires, not when they are bound. So
        // after a holder is recycled, a tap acts on the item it now shows.
        holder.mItem = mValues.get(position);
        holder.vistaNombre.setText(mValues.get(position).nombre);
        holder.vistaCodigo.setText(mValues.get(position).codigo);
        holder.vistaDireccion.setText(mValues.get(position).direccion);
        holder.vistaRut.setText(mValues.get(position).rut);
        holder.vistaRazon.setText(mValues.get(position).razon);
        // A tipoContribuyente of 0 labels the number "Rut:". Any other value, for example 1, gives
        // "C.I.:".
        holder.rutOCedula.setText(mValues.get(position).tipoContribuyente==0?"Rut:":"C.I.:");

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mView.setOnLongClickListener (new View.OnLongClickListener () {
            @Override
            public boolean onLongClick(final View v) {

                CharSequence[] opciones= {"Editar cliente"};
                // The dialog is built on the static MainScreen.ventanaActual rather than on the
                // context of the pressed view.
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.ventanaActual);
                builder.setTitle(holder.mItem.nombre + " - " + holder.mItem.razon);
                builder.setItems(opciones, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent edit;
                        // which is the index of the chosen entry in opciones. Only index 0 exists,
                        // so only one case is handled.
                        switch (which) {
                            case 0:
                                /* Editar */
                                edit=new Intent(v.getContext(),CrearClientePop.class);
                                // The client is identified to the started activity only by its
                                // codigo, under the key "codigo".
                                edit.putExtra("codigo", holder.mItem.codigo);
                                v.getContext().startActivity(edit);
                                break;
                        }
                    }
                });
                builder.show();

                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });
    }

    public void setFilter(String texto){
        // Clearing first means each call filters the full store again rather than narrowing the
        // previous result.
        mValues.clear();
        listaCopia=new ArrayList<ClienteContenido.ClienteItem>();
        // An empty store triggers a load. If it is still empty afterwards, the list simply shows
        // no rows. A null texto throws at isEmpty below.
        if(ClienteContenido.ITEMS.size()==0)ClienteContenido.cargarClientes();
        listaCopia.addAll(ClienteContenido.ITEMS);
        // An empty query restores every client.
        if(texto.isEmpty()){
            mValues.addAll(listaCopia);
        }
        else{
            // Name, razon, codigo and rut all match case-insensitively. For
            // example, "ana" matches the name "Ana" and the code "ANA1".
            texto=texto.toLowerCase();
            for(ClienteContenido.ClienteItem item:listaCopia){
                if(
                        item.regresaNombre().toLowerCase().contains(texto) ||
                                item.regresaRazon().toLowerCase().contains(texto)||
                                item.regresaCodigo().toLowerCase().contains(texto)||
                                item.regresaRut().toLowerCase().contains(texto)
                )mValues.add(item);
            }
        }
        // A full refresh is used because the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView vistaNombre,
        vistaCodigo,vistaDireccion,rutOCedula,vistaRut,vistaRazon;
        public ClienteContenido.ClienteItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            vistaNombre = (TextView) view.findViewById(R.id.nombre);
            vistaCodigo = (TextView) view.findViewById(R.id.codigo);
            vistaDireccion = (TextView) view.findViewById(R.id.direccion);
            rutOCedula = (TextView) view.findViewById(R.id.tvRut);
            vistaRut = (TextView) view.findViewById(R.id.rut);
            vistaRazon = (TextView) view.findViewById(R.id.razon);
        }

        @Override
        public String toString() {
            // Appends the shown code to the default description, for example "ViewHolder{...}
            // 'C001'".
            return super.toString() + " '" + vistaCodigo.getText() + "'";
        }
    }
}
