/*
 * Shows the lines of a cash-register sale in a list, one row per item map, and lets the user
 * delete or edit a line. Each row is filled from the map keys description, quantity, precio,
 * total, descuento, recargo, esDevolucion and esDevolucionVoucher. A tap on the row's delete icon
 * either removes the line through eliminarRenglon or opens a supervisor password screen for
 * result. Which path runs depends on the user's EliminaRenglon permission. A long press opens an
 * options dialog whose choice goes to the Home fragment. Removal goes through
 * DocumentoVentaCaja_Interface so the sale document stays in step with this list.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Menus.AdaptadorConIconos;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

public class DocumentoVentaCajaAdaptadorRecyclerView extends RecyclerView.Adapter<DocumentoVentaCajaAdaptadorRecyclerView.ViewHolder> {

    ArrayList<HashMap<String, Object>> feedItemList;
    DocumentoVentaCaja_Interface listener;
    private Context mContext;
    /**
     * Highest adapter position already given the slide-in animation; starting at -1 makes position
     * 0 animate on first bind.
     */
    private int lastPosition = -1;
    private ListAdapter opcionesRenglon;
    private DocumentoVentaCaja_Fragment fragmentoVenta;
    private FragmentoInicial fragmentoInicial;
    /**
     * Time in elapsedRealtime milliseconds of the last accepted delete tap, shared by every row's
     * delete icon.
     */
    private long mLastClickTime = 0;

    /**
     * miContexto must be a FragmentActivity whose fragment manager already holds the Home and
     * VentaCaja fragments. Home's activity is used right away to build the options adapter.
     * context is later cast to Activity to launch the supervisor screen, and it also loads
     * animations.
     */
    public DocumentoVentaCajaAdaptadorRecyclerView(Context context, ArrayList<HashMap<String, Object>> feedItemList, DocumentoVentaCaja_Interface listener, Context miContexto) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.listener = listener;

        fragmentoInicial = (FragmentoInicial)((FragmentActivity)miContexto).getSupportFragmentManager().findFragmentByTag("Home");
        fragmentoVenta = (DocumentoVentaCaja_Fragment)((FragmentActivity)miContexto).getSupportFragmentManager().findFragmentByTag("VentaCaja");

        // The dialog passes the chosen label text, not its index, to opcionesRenglonesSeleccion,
        // so these strings must match what that method expects.
        String[] opciones = { "Descuento", "Recargo", "Cambio de precio", "Cambiar cantidad" };
        Integer[] iconos = new Integer[4];
        iconos[0] = iconos[1] = R.drawable.percent;
        iconos[2] = R.drawable.cambio_precio;
        iconos[3] = R.drawable.masmenos;

        opcionesRenglon = new AdaptadorConIconos(fragmentoInicial.getActivity(), opciones, iconos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_detail, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder customViewHolder, int i) {
        setAnimation(customViewHolder.container, customViewHolder.getAdapterPosition());
        // The map is captured for the click handlers, while positions are re-read with
        // getAdapterPosition at click time because rows shift after removals.
        final HashMap<String,Object> feedItem = feedItemList.get(customViewHolder.getAdapterPosition());

        //Setear los valores
        customViewHolder.txtDetalle.setText(feedItemList.get(customViewHolder.getAdapterPosition()).get("description").toString());
        // Values are parsed from their string form and rounded half up. For example, quantity 3
        // shows as 3.00, precio 12.5 as 12.500 and total 10.005 as 10.01. A non-numeric value
        // throws NumberFormatException.
        customViewHolder.txtCantidad.setText(String.valueOf(BigDecimal.valueOf(Double.parseDouble(feedItemList.get(customViewHolder.getAdapterPosition()).get("quantity").toString())).setScale(2, RoundingMode.HALF_UP)));
        customViewHolder.txtPrecio.setText(String.valueOf(BigDecimal.valueOf(Double.parseDouble(feedItemList.get(customViewHolder.getAdapterPosition()).get("precio").toString())).setScale(3, RoundingMode.HALF_UP)));
        customViewHolder.txtTotal.setText(String.valueOf(BigDecimal.valueOf(Double.parseDouble(feedItemList.get(customViewHolder.getAdapterPosition()).get("total").toString())).setScale(2, RoundingMode.HALF_UP)));
        customViewHolder.imgAccion.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        customViewHolder.imgAccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // verficoPermiso returns a string that is parsed as an int; only the value 1
                // allows direct deletion.
                if(Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("EliminaRenglon")) == 1) {
                    try {
                        // Taps within 500 ms of the last accepted one are ignored, so a double tap
                        // cannot remove two lines.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        eliminarRenglon(feedItem, customViewHolder.getAdapterPosition());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else{
                    // Without permission, the item and its position go to the supervisor screen.
                    // Its result returns to mContext's onActivityResult with request code 2.
                    Intent i = new Intent(mContext, IngresoPasswordSupervisor.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("feedItem", feedItem);
                    i.putExtra("position", customViewHolder.getAdapterPosition());
                    i.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.QuitarRenglon);
                    ((Activity) mContext).startActivityForResult(i, 2);
                }
            }
        });

        //Color de fondo
        if ((customViewHolder.getAdapterPosition() % 2) == 1){
            // Odd and even positions get different shades. The color is set on every bind because
            // recycled views keep their previous background.
            customViewHolder.container.setBackgroundColor(Color.parseColor("#FAFAFA"));
        }else{
            customViewHolder.container.setBackgroundColor(Color.parseColor("#E0E0E0"));
        }

        //Menú de opciones del renglón
        customViewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // While the sale is not enabled, returning false leaves the long click unconsumed
                // and shows no dialog.
                if(!fragmentoVenta.habilitado)
                    return false;

                new AlertDialog.Builder(fragmentoInicial.getActivity())
                        .setTitle("Opciones del renglón")
                        .setAdapter(opcionesRenglon, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                fragmentoInicial.opcionesRenglonesSeleccion((String)opcionesRenglon.getItem(item), customViewHolder.getAdapterPosition());
                            }
                        }).show();
                return true;
            }
        });

        // These casts require the map to hold Double values under descuento and recargo; a missing
        // key fails on unboxing.
        double desc = (Double)feedItemList.get(customViewHolder.getAdapterPosition()).get("descuento");
        double rec = (Double)feedItemList.get(customViewHolder.getAdapterPosition()).get("recargo");
        String descuentoRenglon = "Desc: ".concat(String.valueOf(desc));
        descuentoRenglon = descuentoRenglon.concat("%");
        String recargoRenglon = "Rec: ".concat(String.valueOf(rec));
        recargoRenglon = recargoRenglon.concat("%");

        // A label shows only for a positive percentage; zero or negative hides it with GONE, so it
        // takes no space.
        if(desc > 0) {
            customViewHolder.tvDescuento.setText(descuentoRenglon);
            customViewHolder.tvDescuento.setVisibility(View.VISIBLE);
        }else {
            customViewHolder.tvDescuento.setVisibility(View.GONE);
        }

        if(rec > 0) {
            customViewHolder.tvRecargo.setText(recargoRenglon);
            customViewHolder.tvRecargo.setVisibility(View.VISIBLE);
        }else {
            customViewHolder.tvRecargo.setVisibility(View.GONE);
        }

        String simboloMoneda = MainActivityMostrador.monedaBase.simbolo;
        customViewHolder.tvMoneda.setText(simboloMoneda);
        customViewHolder.tvMoneda2.setText(simboloMoneda);

        // Both flags must be present as Boolean values in the map.
        boolean esDevolucion = (boolean)feedItemList.get(customViewHolder.getAdapterPosition()).get("esDevolucion");
        boolean esDevolucionVoucher = (boolean)feedItemList.get(customViewHolder.getAdapterPosition()).get("esDevolucionVoucher");
        customViewHolder.imgTipoDevolucion.setVisibility((esDevolucion || esDevolucionVoucher) ? View.VISIBLE : View.GONE);
        if(esDevolucion) {
            customViewHolder.imgTipoDevolucion.setImageResource(R.drawable.productreturn);
            customViewHolder.imgTipoDevolucion.getLayoutParams().width = 35;
            customViewHolder.imgTipoDevolucion.getLayoutParams().height = 35;
        }

        // When both flags are set, this block runs last, so the voucher image and its 40 px size
        // win.
        if(esDevolucionVoucher) {
            customViewHolder.imgTipoDevolucion.setImageResource(R.drawable.voucher_imagen);
            customViewHolder.imgTipoDevolucion.getLayoutParams().width = 40;
            customViewHolder.imgTipoDevolucion.getLayoutParams().height = 40;
        }
    }

    /**
     * Nothing happens unless listener.Bloqueado() returns true. The sale is told to drop the line
     * by its posicion value before the local list changes. If the removed line is the last one in
     * the list, limpiarImagen is also called. A non-numeric posicion is caught and the list is
     * left untouched.
     */
    public void eliminarRenglon(HashMap<String,Object> feedItem, final int adapterPosition){
        try {
            if (listener.Bloqueado()) {
                //Quitar de la lista de detalles
                this.listener.QuitarRenglon(Integer.parseInt(feedItem.get("posicion").toString()));
                if (feedItemList.get(feedItemList.size() - 1).get("posicion") == feedItem.get("posicion"))
                    listener.limpiarImagen();
                feedItemList.remove(feedItem);
                notifyItemRemoved(adapterPosition);
                // Rebinding the rows from the removed position onward refreshes their
                // position-based background and the positions their handlers read.
                notifyItemRangeChanged(adapterPosition, feedItemList.size());
                listener.ReOrdenarPosiciones();
                // Keeps the animation threshold in step with the shorter list, so a row that
                // shifts up is not animated again.
                lastPosition--;
            }
        }catch (NumberFormatException nfe){
            nfe.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of failing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Only positions beyond lastPosition animate, sliding in from the left for 100 ms, so
     * scrolling back to earlier rows does not replay the animation.
     */
    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
            animation.setDuration(100);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    private void setAnimation2(View viewToAnimate, int position)
    {
        /* If the bound view wasn't previously displayed on screen, it's animated*/

        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Looks up the row's views from list_item_detail once, so each bind reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        ConstraintLayout container;
        public TextView txtDetalle;
        public TextView txtCantidad;
        public TextView txtPrecio;
        public TextView txtTotal;
        public ImageView imgAccion;
        public TextView tvDescuento, tvRecargo, tvMoneda, tvMoneda2;
        public ImageView imgTipoDevolucion;

        public ViewHolder(View itemView) {
            super(itemView);
            container = (ConstraintLayout) itemView.findViewById(R.id.item_layout_container);
            txtDetalle = (TextView) itemView.findViewById(R.id.documentoVentaCajaListViewDetalle);
            txtCantidad = (TextView) itemView.findViewById(R.id.documentoVentaCajaListViewCantidad);
            txtPrecio = (TextView) itemView.findViewById(R.id.documentoVentaCajaListViewPrecio);
            txtTotal = (TextView) itemView.findViewById(R.id.documentoVentaCajaListViewTotal);
            imgAccion = (ImageView) itemView.findViewById(R.id.documentoVentaCajaListViewImagen);
            tvDescuento = (TextView) itemView.findViewById(R.id.tvDescuento);
            tvRecargo = (TextView) itemView.findViewById(R.id.tvRecargo);
            tvMoneda = (TextView) itemView.findViewById(R.id.tvMoneda1);
            tvMoneda2 = (TextView) itemView.findViewById(R.id.tvMoneda2);
            imgTipoDevolucion = itemView.findViewById(R.id.imgTipoDevolucion);
        }
    }
}
