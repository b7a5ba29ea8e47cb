/*
 * Checks that a sale paid by card shows up as a single row in the card vouchers explorer. The test
 * builds the sale through the inherited sale helpers, then opens the explorer and reads the first
 * row's document, customer and amount.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The explorer of card vouchers, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorTarjetasFragmentTest extends PruebaConVentas {

    @Test
    public void listaLosVouchersDeTarjeta() {
        conTarjetasManuales();
        abrir("9876");
        leer("7730000000011");
        emitir();
        agregarTarjeta();
        // Only the voucher from the sale above may be listed.
        RecyclerView lista = explorador(5, "ExploradorTarjetas", R.id.list);
        assertEquals(1, lista.getAdapter().getItemCount());
        View fila = lista.getChildAt(0);
        assertEquals("1-1-A-1", ((TextView) fila.findViewById(R.id.documento)).getText().toString());
        assertEquals("1-1 Consumidor final", ((TextView) fila.findViewById(R.id.cliente)).getText().toString());
        // 75.64 is the price of the one article read, which is 1001 at one unit.
        assertEquals("75.64", ((TextView) fila.findViewById(R.id.et_monto)).getText().toString());
    }
}
