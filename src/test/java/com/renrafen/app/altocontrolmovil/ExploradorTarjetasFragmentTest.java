package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The explorer of card vouchers, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorTarjetasFragmentTest extends PruebaConVentas {

    @Test
    public void listaLosVouchersDeTarjeta() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("modoIngresoTarjetas", "manual").commit();
        backOffice.tablasAdicionales.put("tarjetas", List.of(new ServidorBackOffice.Fila().con("codigo", "1").con("descripcion", "Visa").con("tipo", 1)));
        abrir("9876");
        vender("7730000000011");
        emitir();
        agregarTarjeta();
        RecyclerView lista = explorador(5, "ExploradorTarjetas", R.id.list);
        assertEquals(1, lista.getAdapter().getItemCount());
        View fila = lista.getChildAt(0);
        assertEquals("1-1-A-1", ((TextView) fila.findViewById(R.id.documento)).getText().toString());
        assertEquals("1-1 Consumidor final", ((TextView) fila.findViewById(R.id.cliente)).getText().toString());
        assertEquals("75.64", ((TextView) fila.findViewById(R.id.et_monto)).getText().toString());
    }
}
