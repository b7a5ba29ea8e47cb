/*
 * Shows one RecyclerView row per deposit, each row taken from a ContentValues with the keys
 * deposito, saldo and descripcion. Rows are inflated from the stock detail item layout and bound
 * by position. The adapter keeps the list reference it was given, and setFilter swaps in a new
 * list and redraws every row.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ConsultaStockDetalleCustomAdapter extends RecyclerView.Adapter<ConsultaStockDetalleCustomAdapter.ViewHolder>
{
    public ArrayList<ContentValues> listaDepositos;

    public ConsultaStockDetalleCustomAdapter(ArrayList<ContentValues> listaDepositos)
    {
        
        this.listaDepositos = listaDepositos;
    }


    @Override
    public ConsultaStockDetalleCustomAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view=layoutInflater.inflate(R.layout.activity_detalle_consulta_stock_item,viewGroup,false);
        return new ConsultaStockDetalleCustomAdapter.ViewHolder (view);
    }

    @Override
    public void onBindViewHolder(ConsultaStockDetalleCustomAdapter.ViewHolder viewHolder, final int position)
    {

        // getAsString turns a stored number into text, so a numeric saldo is shown as its string
        // form.
        viewHolder.codigo.setText(listaDepositos.get(position).getAsString("deposito"));
        viewHolder.saldo.setText(listaDepositos.get(position).getAsString("saldo"));
        viewHolder.descripcion.setText(listaDepositos.get(position).getAsString("descripcion"));

    }


    @Override
    public int getItemCount() {
        // The list must be non-null from construction or from setFilter onward, since its size is
        // read directly.
        return listaDepositos.size();
    }

    /**
     * notifyDataSetChanged refreshes every visible row, because the new list may differ in length
     * and order.
     */
    public void setFilter(ArrayList<ContentValues> renglones) {
        listaDepositos=renglones;
        notifyDataSetChanged();
    }

    /**
     * Looks up the three TextViews once, when the row is created, so that binding only sets text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private TextView codigo;
        private TextView saldo;
        private TextView descripcion;


        public ViewHolder(View itemView) {
            super(itemView);


            codigo =(TextView) itemView.findViewById(R.id.txtCodigoDeposito);
            saldo =(TextView) itemView.findViewById(R.id.txtSaldoDeposito);
            descripcion=(TextView) itemView.findViewById(R.id.txtDescripcionDeposito);

        }
    }
}
