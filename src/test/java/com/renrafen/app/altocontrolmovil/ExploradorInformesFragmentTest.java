/*
 * One Robolectric test of the reports explorer. The back office supplies two rows in table
 * "informe". After the app opens, drawer entry 6 shows fragment "Explorador_Informes", which lists
 * both rows, each with its description in text1 and its code in text2.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The reports of the load, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorInformesFragmentTest extends PruebaConVentas {

    @Test
    public void listaLosInformesDeLaCarga() {
        backOffice.tablasAdicionales.put("informe", List.of(new ServidorBackOffice.Fila().con("codigo", "VD").con("descripcion", "Ventas del día"),
                new ServidorBackOffice.Fila().con("codigo", "SA").con("descripcion", "Saldos de clientes")));
        abrir("1234");
        // The explorer is opened from drawer entry 6, and its list is the view with id
        // listinforme.
        RecyclerView lista = explorador(6, "Explorador_Informes", R.id.listinforme);
        assertEquals(2, lista.getAdapter().getItemCount());
        // The first row's text1 holds the description.
        assertEquals("Ventas del día", ((TextView) lista.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // The second row's text2 holds the code.
        assertEquals("SA", ((TextView) lista.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
    }
}
