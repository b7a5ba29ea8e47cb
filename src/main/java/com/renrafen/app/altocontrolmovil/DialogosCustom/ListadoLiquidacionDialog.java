/*
 * Shows the active liquidations in a single-column list inside a title-less dialog and hands the
 * tapped one to the caller through CallbackLiquidacionDialog. onCreate builds the window, sets up
 * the list and loads the data. The caller may then size the window as a share of the parent
 * activity's screen, and should call LiberarRecursos to drop the adapter, callback and context.
 * Almost every step catches and discards its exceptions, so a failure leaves the dialog partly
 * built or unsized instead of throwing.
 */
package com.renrafen.app.altocontrolmovil.DialogosCustom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.renrafen.app.altocontrolmovil.Liquidacion.AdapterLiquidacion.AdaptadorExploradorLiquidaciones;
import com.renrafen.app.altocontrolmovil.Liquidacion.AdapterLiquidacion.LiquidacionViewModel;
import com.renrafen.app.altocontrolmovil.ProductListRecyclerViewClickListener;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.SimpleDividerItemDecoration;

import java.util.List;

public class ListadoLiquidacionDialog extends Dialog implements ProductListRecyclerViewClickListener
{

    /**
     * Created on the first load and reused after that; it is null again after LiberarRecursos.
     */
    private AdaptadorExploradorLiquidaciones AdaptadorLiquidacionesDialog;
    /**
     * Used for the list divider and, cast to Activity, for reading the screen size. Sizing only
     * works when the dialog is built with an Activity context.
     */
    private Context ActivityContext;
    /**
     * Receives the liquidation the user tapped; LiberarRecursos clears it.
     */
    private CallbackLiquidacionDialog CallbackLiquidacionSeleccionada;

    RecyclerView RecyclerViewLiquidaciones;

    /**
     * Implemented by the owner of the dialog to learn which liquidation was picked.
     */
    public interface CallbackLiquidacionDialog
    {
        void LiquidacionSeleccionadaClick(LiquidacionViewModel Liquidacion);
    }


    /**
     * The same context goes to the base Dialog and is kept for later sizing and decoration.
     */
    public ListadoLiquidacionDialog(Context context,CallbackLiquidacionDialog CallbackLiquidacionSeleccionada)
    {
        super(context);
        ActivityContext = context;
        this.CallbackLiquidacionSeleccionada = CallbackLiquidacionSeleccionada;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any failure while building the content is swallowed, so the dialog can still show empty.
        try
        {
            super.onCreate(savedInstanceState);
            AplicarConfiguracionesInstanciaDialogo();
        }
        catch (Exception ignored)
        {

        }
    }

    /**
     * Only wraps the base method so that an exception while setting the listener is dropped.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        try
        {
            super.setOnDismissListener(listener);
        }
        catch (Exception ignored)
        {

        }

    }

    public void AplicarConfiguracionesInstanciaDialogo()
    {
        try
        {

            this.setCanceledOnTouchOutside(true);
            this.setCancelable(true);
            // Must run before setContentView, because Android rejects window features requested
            // after content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialogo_listado_liquidaciones);

            RecyclerViewLiquidaciones = findViewById(R.id.IdListadoLiquidaciones);
            // One column with vertical orientation, which gives a plain vertical list.
            StaggeredGridLayoutManager layoutManagerLiquidaciones = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            RecyclerViewLiquidaciones.setLayoutManager(layoutManagerLiquidaciones);
            RecyclerViewLiquidaciones.addItemDecoration(new SimpleDividerItemDecoration(ActivityContext));
            // Runs last, after the layout manager exists. CargarLiquidaciones does nothing if the
            // list view was not found.
            CargarLiquidaciones();

        }
        catch (Exception ignored)
        {

        }
    }

    private void CargarLiquidaciones()
    {
        try
        {
            if (RecyclerViewLiquidaciones != null)
            {
                // Only liquidations in the active state are loaded.
                List<LiquidacionViewModel> listaliquidaciones = LiquidacionViewModel.CargarListadoLiquidacionesViewModel(LiquidacionViewModel.LiquidacionesViewModelVisualizar.Activas);
                // When reloading, both adapter lists are emptied and the same new list is bound as
                // both original and filtered, then the whole view is refreshed.
                if (AdaptadorLiquidacionesDialog != null)
                {
                    AdaptadorLiquidacionesDialog.LimpiarListaOriginal();
                    AdaptadorLiquidacionesDialog.LimpiarLitraFiltrada();
                    AdaptadorLiquidacionesDialog.EnlazarListaOriginalNueva(listaliquidaciones);
                    AdaptadorLiquidacionesDialog.EnlazarListaFiltradaNueva(listaliquidaciones);
                    AdaptadorLiquidacionesDialog.notifyDataSetChanged();
                }
                else
                {
                    // The dialog passes itself as the click listener, so row taps come back to
                    // recyclerViewListClicked.
                    AdaptadorLiquidacionesDialog = new AdaptadorExploradorLiquidaciones(listaliquidaciones, this, false);
                    RecyclerViewLiquidaciones.setAdapter(AdaptadorLiquidacionesDialog);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the dialog window to the given percentage of the parent activity's screen width and
     * height. For example, 80 on a 1080×1920 screen gives 0.8, so 864×1536. Any missing context,
     * missing window or failure ends the method without changing the size.
     */
    public void AplicarTamanioDialogoSegunActivityPadre(int PorcentajeAplicar)
    {
        try
        {
            if (ActivityContext == null)
            {
                return;
            }
        }
        catch (Exception ignored)
        {
            return;
        }

        // The int is cast before dividing, so 80 becomes 0.8 instead of the 0 that integer
        // division would give.
        Double DecimalPorcentaje = (double)PorcentajeAplicar / 100;

        Window WindowInstanciaDialog;

        try
        {
            WindowInstanciaDialog = getWindow();
            if (WindowInstanciaDialog == null)
            {
                return;
            }
        }
        catch (Exception ignored)
        {
            return;
        }

        DisplayMetrics DisplayMetricsDevice = new DisplayMetrics();

        try
        {
            //Obtengo el tamano del display a apartir de la activity que contiene la instancia del dialogo.
            ((Activity) ActivityContext).getWindowManager().getDefaultDisplay().getMetrics(DisplayMetricsDevice);
        }
        catch (Exception ignored)
        {
            return;
        }

        //Aplico el tamano obtenido en relacion al padre y multiplico por el porcentaje enviado por parametro.
        Double WithDialog = DisplayMetricsDevice.widthPixels * DecimalPorcentaje;

        // Obtengo el widht a aplicar.
        int WithParametrizadoDialog = WithDialog.intValue();

        Double HeightDialog;
        try
        {
            //Aplico el tamano obtenido en relacion al padre y multiplico por el porcentaje enviado por parametro.
            HeightDialog = DisplayMetricsDevice.heightPixels * DecimalPorcentaje;
        }
        catch (Exception ignored)
        {
            return;
        }

        // Obtengo el height a aplicar.
        int HeightParametrizadoDialog = HeightDialog.intValue();

        try
        {
            //Aplico el tamano final obtenido a la ventana de la instancia del dialogo.
            WindowInstanciaDialog.setLayout(WithParametrizadoDialog, HeightParametrizadoDialog);
        }
        catch (Exception ignored)
        {
            return;
        }
    }

    /**
     * Detaches the dialog from the adapter and empties its lists. The callback is only cleared
     * when an adapter exists, and the context is always cleared. After this, a row tap hits a null
     * adapter and the caught exception ends the handler silently.
     */
    public void LiberarRecursos()
    {
        try
        {
            if (AdaptadorLiquidacionesDialog != null)
            {
                AdaptadorLiquidacionesDialog.setListener(null);
                AdaptadorLiquidacionesDialog.LimpiarListaOriginal();
                AdaptadorLiquidacionesDialog.LimpiarLitraFiltrada();
                AdaptadorLiquidacionesDialog = null;
                CallbackLiquidacionSeleccionada = null;
            }

            ActivityContext = null;

        }
        catch (Exception ignored)
        {

        }
    }

    public boolean DialogoEnVisualizacion()
    {
        return isShowing();
    }

    /**
     * cancel runs any cancel listener and then dismisses the dialog.
     */
    public void CerrarDialogo()
    {
        cancel();
    }

    /**
     * Maps the tapped position to its item through the adapter. The callback call is skipped once
     * the callback has been cleared.
     */
    @Override
    public void recyclerViewListClicked(View RefItemViewSeleccionado, int PosicionItemViewEnListado)
    {
        try
        {
            LiquidacionViewModel LiquidacionView = AdaptadorLiquidacionesDialog.ItemViewEnCordenada(PosicionItemViewEnListado);
            if (CallbackLiquidacionSeleccionada != null)
            {
                CallbackLiquidacionSeleccionada.LiquidacionSeleccionadaClick(LiquidacionView);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Long presses on a row are ignored.
     */
    @Override
    public void recyclerViewListLongClicked(View RefItemViewSeleccionado, int PosicionItemViewEnListado)
    {

    }
}
