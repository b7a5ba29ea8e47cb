/*
 * Robolectric tests of the pending-documents explorer over sales left pending at the counter. The
 * tests cover listing and search, emitting a pending sale, loading one back into the sale to
 * change it, and deleting one. dejarPendiente leaves the current sale pending, and pendientes
 * opens the explorer from drawer entry 4. Each test then checks the facturas rows or the
 * explorer's list.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The explorer of pending documents, from the drawer, over sales left pending at the counter. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorPendientesTest extends PruebaConVentas {

    /** "Pendiente" on the sale, confirmed. */
    void dejarPendiente() {
        // Three seconds of main-looper time run before the pending button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The pending button receives a single ACTION_DOWN touch event at position 0,0.
        main.findViewById(R.id.fbPendiente).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        confirmar();
    }

    RecyclerView pendientes() {
        return explorador(4, "ExploradorPendientes", R.id.lista);
    }

    @Test
    public void listaYBuscaLosPendientes() {
        abrir("1234");
        leer("7730000000011");
        dejarPendiente();
        inicial.contado = false;
        leer("7730000000028");
        dejarPendiente();
        // Both sales are stored unemitted: the first as CON, and the second as CRE once contado is
        // off.
        assertEquals("0|CON,0|CRE", valor("SELECT group_concat(emitido || '|' || documento) FROM facturas"));
        RecyclerView lista = pendientes();
        assertEquals(2, lista.getAdapter().getItemCount());
        SearchView busqueda = (SearchView) ((Toolbar) main.findViewById(R.id.mibarrita)).getMenu().findItem(R.id.search).getActionView();
        busqueda.setQuery("cre", false);
        // "cre" matches only the credit document, and "otro" matches neither.
        assertEquals(1, lista.getAdapter().getItemCount());
        busqueda.setQuery("otro", false);
        assertEquals(0, lista.getAdapter().getItemCount());
    }

    @Test
    public void emiteUnPendiente() {
        abrir("1234");
        leer("7730000000011");
        dejarPendiente();
        opcion(pendientes(), 0, 0);
        // Option 0 emits the pending sale in place: it becomes number 1 with a stored total of
        // 76.0 for the single 75.64 article.
        assertEquals("1|CON|1|76.0", valor("SELECT group_concat(emitido || '|' || documento || '|' || numero || '|' || total) FROM facturas"));
    }

    @Test
    public void cargaUnPendienteEnLaVentaParaModificarlo() {
        abrir("1234");
        leer("7730000000011");
        dejarPendiente();
        // Option 1 loads the pending document's one line back into the sale.
        opcion(pendientes(), 0, 1);
        assertEquals(1, inicial.miDocumento.Renglones.size());
        leer("7730000000028");
        emitir();
        // Only one facturas row remains, now emitted and holding two lines, so the pending
        // document was reused rather than copied.
        assertEquals("1|2", valor("SELECT group_concat(fa.emitido || '|' || (SELECT COUNT(*) FROM facturasrenglones fr WHERE fr.numero = fa.numero AND fr.emitido = fa.emitido)) FROM facturas fa"));
    }

    @Test
    public void eliminaUnPendiente() {
        abrir("1234");
        leer("7730000000011");
        dejarPendiente();
        RecyclerView lista = pendientes();
        opcion(lista, 0, 2);
        confirmar();
        // Deleting after confirmation removes the facturas row.
        assertEquals("0", valor("SELECT COUNT(*) FROM facturas"));
        // The explorer's adapter is emptied as well.
        assertEquals(0, lista.getAdapter().getItemCount());
    }
}
