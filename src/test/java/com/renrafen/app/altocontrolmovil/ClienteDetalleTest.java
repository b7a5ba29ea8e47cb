/*
 * Robolectric test of the customer search ClienteDetalle, started from the sale screen. It filters
 * the three customers down to one and picks it. The pick is handed back to the main window, and
 * the test checks that the sale then uses that customer and its price list.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClienteDetalleTest extends PruebaConApp {

    @Test
    public void laBusquedaDeClientesDevuelveElElegidoALaVentaQueCobraConSuLista() {
        // Set before the main window is built, so the user's ListaPrecio is -1 from the start. The
        // price checked at the end then follows the chosen customer.
        backOffice.usuarios.get(0).con("ListaPrecio", -1);
        MainActivityMostrador main = abrirPrincipal("1234").get();
        main.findViewById(R.id.articuloYClienteClienteConsultar).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        ClienteDetalle busqueda = Robolectric.buildActivity(ClienteDetalle.class, pedido.intent).setup().get();
        RecyclerView lista = busqueda.findViewById(R.id.cliente_detalle_card_recycler_view);
        // Three customers are listed before any search.
        assertEquals(3, lista.getAdapter().getItemCount());

        Toolbar barra = busqueda.findViewById(R.id.mibarrita);
        ((SearchView) barra.getMenu().findItem(R.id.search).getActionView()).setQuery("esquina", false);
        assertEquals(1, lista.getAdapter().getItemCount());
        lista.getChildAt(0).performClick();
        // The click only sets the search screen's result. Delivering that result to the main
        // window is what updates the sale.
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(busqueda).getResultIntent());

        assertEquals("Almacén La Esquina", ((TextView) main.findViewById(R.id.articuloYClienteCliente)).getText().toString());
        FragmentoInicial inicial = (FragmentoInicial) main.getSupportFragmentManager().findFragmentByTag("Home");
        // The customer picked by name carries the code 1001-1.
        assertEquals("1001-1", inicial.miDocumento.Cliente.codigo);
        ((TextView) main.findViewById(R.id.autoCompleteTextView1)).setText("7730000000035");
        main.findViewById(R.id.documentoVentaCajaAgregar).performClick();
        // The added line is priced at 43.0, the price this article has on the chosen customer's
        // list.
        assertEquals(43.0, inicial.miDocumento.Renglones.get(0).PrecioLista, 0.001);
    }
}
