/*
 * Lists pending documents for quick access. A tap loads the tapped document into the fragment
 * tagged "Home" and marks it with a check icon. Only one document is marked at a time; the
 * selection is tracked by document id together with a list of every bound holder, which
 * desmarcarSeleccion walks to clear icons. A document that is already synchronized is refused with
 * a message. If the home fragment already holds a document with lines, the user is asked before it
 * is replaced.
 */
package com.renrafen.app.altocontrolmovil.Documentos;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;

import java.util.ArrayList;
import java.util.List;

public class AdaptadorPendientesRapidos extends RecyclerView.Adapter<AdaptadorPendientesRapidos.ViewHolder>
{
    private List<DocumentoContenido.DocumentoItem> mValues;
    private Context miContexto;
    /**
     * Looked up once in the constructor by the "Home" tag, so the context must be a
     * FragmentActivity hosting that fragment.
     */
    private final FragmentoInicial fragmentoInicial;
    public boolean tengoPendienteSeleccionado = false;
    /**
     * Id of the marked document, or -1 when none is marked.
     */
    private int idSeleccioando = -1;

    /**
     * Every holder bound so far, kept so that all check icons can be cleared at once.
     */
    private ArrayList<ViewHolder> listaView;

    public AdaptadorPendientesRapidos(List<DocumentoContenido.DocumentoItem> items, Context miContexto)
    {
        mValues = items;
        this.miContexto = miContexto;
        fragmentoInicial = (FragmentoInicial) ((FragmentActivity) miContexto).getSupportFragmentManager().findFragmentByTag("Home");
        listaView = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_explorador_documentos, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        DocumentoContenido.DocumentoItem documento = mValues.get(position);
        holder.mItem = documento;
        holder.vistaCliente.setText(documento.cliente);
        holder.vistaDocumento.setText(documento.documento);
        holder.vistaFecha.setText(documento.fecha);
        holder.vistaTotal.setText(documento.total);
        // The listener is set again on every bind so that it always refers to the holder's current
        // item.
        holder.mView.setOnClickListener(v -> modificarPendiente(holder));
        // Rows alternate background by position parity; for example position 3 gets the first
        // color and position 4 the second.
        if (position % 2 == 1)
            holder.contenedor.setBackgroundColor(Color.parseColor("#FAFAFA"));
        else
            holder.contenedor.setBackgroundColor(Color.parseColor("#8AD4F6F1"));

        // Rebinding the marked document first clears every icon. That clear also resets
        // idSeleccioando to -1, so the id is written back right after. estoySeleccionado is not
        // set on this path.
        if (holder.mItem.id == idSeleccioando)
        {
            desmarcarSeleccion();

            holder.seleccionado.setImageResource(R.drawable.apply);
            idSeleccioando = holder.mItem.id;
            tengoPendienteSeleccionado = true;
        }


        // Each holder is recorded once, so desmarcarSeleccion can clear all
        // icons drawn so far.
        if (!listaView.contains(holder))
            listaView.add(holder);

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public long getItemId(int position) {
        return mValues.get(position).id;
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only reused for a
     * row at that same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    /**
     * Caches the row views and the bound item. estoySeleccionado starts false and follows the
     * check icon.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView vistaCliente;
        final TextView vistaDocumento, vistaFecha, vistaTotal;
        public ConstraintLayout contenedor;
        DocumentoContenido.DocumentoItem mItem;
        private ImageView seleccionado;
        public Boolean estoySeleccionado;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            vistaCliente = view.findViewById(R.id.cliente);
            vistaDocumento = view.findViewById(R.id.documento);
            vistaFecha = view.findViewById(R.id.fecha);
            vistaTotal = view.findViewById(R.id.total);
            contenedor = view.findViewById(R.id.contenedor);
            seleccionado = view.findViewById(R.id.documentoImagen);
            estoySeleccionado = false;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + vistaDocumento.getText() + "'";
        }
    }

    /**
     * Takes one of three paths: a synchronized document only shows a message; if the current
     * document has lines, the user must confirm ("No" does nothing); otherwise the document loads
     * directly.
     */
    private void modificarPendiente(final ViewHolder holder)
    {
        if(holder.mItem.sincronizado)
        {
            // The message is attached to MainScreen.ventanaActual rather than to the adapter's own
            // context.
            new AlertDialog.Builder(MainScreen.ventanaActual)
                    .setMessage("El documento ya fue sincronizado y no es posible modificarlo")
                    .setPositiveButton("OK", null)
                    .show();
        }
        else
        {
            if(!fragmentoInicial.miDocumento.Renglones.isEmpty())
            {
                androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(miContexto);
                dialogoCaja
                        .setMessage("Ya tiene un documento en proceso \u00bfDesea limpiarlo y cargar el pendiente seleccionado?")
                        .setCancelable(false)
                        .setPositiveButton("Si", (dialog, which) -> marcarYCargarPendienteSeleccionado(holder))
                        .setNegativeButton("No", (dialog, which) -> {});
                dialogoCaja.show();

            }
            else
                marcarYCargarPendienteSeleccionado(holder);
        }
    }

    /**
     * Loads the document by its id as a string, then clears all icons before marking this holder,
     * so only one check is ever shown.
     */
    private void marcarYCargarPendienteSeleccionado(ViewHolder holder)
    {
        fragmentoInicial.cargarDocumento(String.valueOf(holder.mItem.id), true, true, false);
        desmarcarSeleccion();
        holder.seleccionado.setImageResource(R.drawable.apply);
        holder.estoySeleccionado = true;
        idSeleccioando = holder.mItem.id;
        tengoPendienteSeleccionado = true;
    }

    /**
     * setImageResource(0) removes the icon from each recorded holder, and the selection state
     * returns to none.
     */
    public void desmarcarSeleccion()
    {
        for (ViewHolder vista : listaView)
        {
            vista.seleccionado.setImageResource(0);
            vista.estoySeleccionado = false;
        }
        tengoPendienteSeleccionado = false;
        idSeleccioando = -1;
    }


}
