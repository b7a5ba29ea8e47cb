/*
 * Follows an article search from the cash sale screen. The consult button opens ArticuloDetalle
 * for a result, the search box filters its list, and the picked article comes back to the sale.
 * Adding it creates a line priced from the logged-in user's price list.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ArticuloDetalleTest extends PruebaConApp {

    @Test
    public void laBusquedaDeArticulosDevuelveElElegidoALaVentaQueLoCobraConLaListaDelUsuario() {
        // Gives the first back-office user price list 2, which the line's price must come from.
        backOffice.usuarios.get(0).con("ListaPrecio", 2);
        MainActivityMostrador main = abrirPrincipal("1234").get();
        Fragment venta = main.getSupportFragmentManager().findFragmentByTag("VentaCaja");
        venta.getView().findViewById(R.id.documentoVentaCajaConsultar).performClick();
        // The search is started for a result, and the test hands that result back to main itself
        // with receiveResult.
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        ArticuloDetalle busqueda = Robolectric.buildActivity(ArticuloDetalle.class, pedido.intent).setup().get();
        RecyclerView lista = busqueda.findViewById(R.id.articulo_detalle_card_recycler_view);
        // Four articles are listed before filtering; the query "agua" leaves one.
        assertEquals(4, lista.getAdapter().getItemCount());

        Toolbar barra = busqueda.findViewById(R.id.mibarrita);
        ((SearchView) barra.getMenu().findItem(R.id.search).getActionView()).setQuery("agua", false);
        assertEquals(1, lista.getAdapter().getItemCount());
        lista.getChildAt(0).performClick();
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(busqueda).getResultIntent());

        assertEquals("Agua mineral 2 l", ((TextView) venta.getView().findViewById(R.id.autoCompleteTextView1)).getText().toString());
        venta.getView().findViewById(R.id.documentoVentaCajaAgregar).performClick();
        FragmentoInicial inicial = (FragmentoInicial) main.getSupportFragmentManager().findFragmentByTag("Home");
        // The added line belongs to the document of the Home fragment, not to VentaCaja.
        assertEquals("2001", inicial.miDocumento.Renglones.get(0).Articulo.codigo);
        assertEquals("the user's list 2, not the customer's list 1", 43.0, inicial.miDocumento.Renglones.get(0).PrecioLista, 0.001);
    }
}
