/*
 * One Robolectric test of ListadoLiquidacionDialog, opened directly over the main screen of user
 * 1234. A liquidacion in state Activo for seller "otro" is inserted first, and the dialog's list
 * must still hold a single item, so that row has to be left out.
 */
package com.renrafen.app.altocontrolmovil.DialogosCustom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.PruebaConApp;
import com.renrafen.app.altocontrolmovil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialog of the seller's active liquidaciones (no screen opens it in this flavour). */
@RunWith(RobolectricTestRunner.class)
public class ListadoLiquidacionDialogTest extends PruebaConApp {

    @Test
    public void soloListaLasLiquidacionesDelVendedor() {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        // This row matches on state but belongs to another seller, so it must not be counted.
        sql("INSERT INTO liquidacion (numero, vendedor, estado) VALUES (?, ?, ?)", 99, "otro", "Activo");
        ListadoLiquidacionDialog dialogo = new ListadoLiquidacionDialog(principal, liquidacion -> { });
        dialogo.show();
        // The main looper is idled so that the dialog fills its adapter before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = dialogo.findViewById(R.id.IdListadoLiquidaciones);
        // The one item that is listed comes from the loaded data, not from the inserted row.
        assertEquals(1, lista.getAdapter().getItemCount());
    }
}
