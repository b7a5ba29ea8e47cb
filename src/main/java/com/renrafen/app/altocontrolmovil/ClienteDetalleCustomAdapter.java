/*
 * RecyclerView adapter that shows each client's nombre from a list of maps and reports the tapped
 * row's map through ClienteDetalle_Interface. setFilter swaps in a new list and redraws.
 */
package com.renrafen.app.altocontrolmovil;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class ClienteDetalleCustomAdapter extends RecyclerView.Adapter<ClienteDetalleCustomAdapter.ViewHolder> {

    private ArrayList<HashMap<String, Object>> listaClientes;
    private ClienteDetalle_Interface clienteDetalle_interface;

    public ClienteDetalleCustomAdapter(ArrayList<HashMap<String, Object>> listaClientes, ClienteDetalle_Interface clienteDetalle_interface) {
        this.listaClientes = listaClientes;
        this.clienteDetalle_interface = clienteDetalle_interface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cliente_detalle_card_view, viewGroup, false);

        return new ClienteDetalleCustomAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        viewHolder.nombre.setText(listaClientes.get(i).get("nombre").toString());


        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time but reads the list at click time, so the
                // map comes from whichever list setFilter last installed.
                clienteDetalle_interface.retornarCliente(listaClientes.get(i));
            }
        });
    }

    @Override
    public int getItemCount() {
        return listaClientes.size();
    }

    /**
     * Keeps the given list by reference without copying it, and notifyDataSetChanged rebinds every
     * visible row.
     */
    public void setFilter(ArrayList<HashMap<String, Object>> clientes){
        listaClientes = clientes;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nombre;
        private TextView codigo;

        public ViewHolder(View view) {
            super(view);
            nombre = (TextView) view.findViewById(R.id.clienteDetalleNombre);
        }
    }
}
