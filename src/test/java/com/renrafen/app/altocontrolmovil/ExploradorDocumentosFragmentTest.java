/*
 * Robolectric tests of the emitted-documents explorer over sales made at the counter. The tests
 * cover listing and search, cancelling with a chosen type, refusing to cancel a CFE or an already
 * synchronised document, adding a card payment, reprinting, and building a new sale or a return
 * from an emitted one. Each action picks a row's option by index through opcion. Options that need
 * permission start IngresoPasswordSupervisor, and supervisorAutoriza answers that popup.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;
import com.zj.usbsdk.UsbController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The explorer of emitted documents, from the drawer, over sales emitted at the counter. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorDocumentosFragmentTest extends PruebaConVentas {

    @Test
    public void listaYBuscaLosEmitidos() {
        abrir("1234");
        leer("7730000000011");
        emitir();
        // With contado off, the second sale is made as a credit document.
        inicial.contado = false;
        leer("7730000000028");
        emitir();
        RecyclerView lista = explorador();
        assertEquals(2, lista.getAdapter().getItemCount());
        SearchView busqueda = (SearchView) ((Toolbar) main.findViewById(R.id.mibarrita)).getMenu().findItem(R.id.search).getActionView();
        // "cre" matches only the credit document, "consumidor" matches both, and "otro" matches
        // neither.
        busqueda.setQuery("cre", false);
        assertEquals(1, lista.getAdapter().getItemCount());
        busqueda.setQuery("consumidor", false);
        assertEquals(2, lista.getAdapter().getItemCount());
        busqueda.setQuery("otro", false);
        assertEquals(0, lista.getAdapter().getItemCount());
    }

    @Test
    public void anulaUnEmitidoConElTipoDeAnulacionElegido() {
        abrir("1234");
        leer("7730000000011");
        emitir();
        // Option 1 is cancellation; the two confirmations that follow lead to a cancellation of
        // type 1.
        opcion(explorador(), 0, 1);
        confirmar();
        confirmar();
        assertEquals("1|1", valor("SELECT anulado || '|' || tipoanulacion FROM facturas"));
        // Cancelling also marks the document's cash rows.
        assertEquals("1", valor("SELECT anulado FROM facturas_caja"));
    }

    @Test
    public void noAnulaUnDocumentoBajoCFENiUnoYaSincronizado() {
        // CFE is on, with code 101 for both client kinds and a range from 1 to 100, so the sale is
        // emitted under CFE.
        backOffice.parametrosGenerales.put("CFEActivo", "1");
        backOffice.documentos.get(0).con("codigocfeconsfinal", "101").con("codigocfeempresa", "101");
        backOffice.tablasAdicionales.put("CFEConstanciaEmpresa", List.of(new ServidorBackOffice.Fila().con("empresa", "1").con("tipo", "101")
                .con("serie", "A").con("desde", "1").con("hasta", "100")));
        abrir("1234");
        leer("7730000000011");
        emitir();
        opcion(explorador(), 0, 1);
        assertEquals("No pueden ser anulados los documentos bajo CFE", ShadowToast.getTextOfLatestToast());

        // After a real synchronisation to the stub back office, the same document is refused with
        // the synchronised message instead of the CFE one.
        MetodosRemotos.getInstancia().SincronizarDocumentosPDV(true);
        assertEquals(1, backOffice.documentosRecibidos().size());
        opcion(explorador(), 0, 1);
        assertEquals("Los documentos ya sincronizados no pueden ser anulados", ShadowToast.getTextOfLatestToast());
        // Neither attempt cancels the document; anulado is read as 0 even when it is null.
        assertEquals("0", valor("SELECT IFNULL(anulado, 0) FROM facturas"));
    }

    @Test
    public void agregaUnaTarjetaALosMediosDePagoDeUnEmitido() {
        conTarjetasManuales();
        abrir("9876");
        leer("7730000000011");
        emitir();
        agregarTarjeta();
        // The group_concat holds a single row: the card, tipo 2, tarjeta 1, for the full 75.64.
        assertEquals("2|75.64|1", valor("SELECT group_concat(tipo || '|' || monto || '|' || tarjeta) FROM facturas_caja"));
    }

    @Test
    public void reimprimeUnEmitido() {
        abrir("1234");
        leer("7730000000011");
        emitir();
        // The bytes sent earlier are cleared, so only the reprint is decoded.
        UsbController.limpiarBytesEnviados();
        opcion(explorador(), 0, 0);
        String impreso = UsbController.getTextoEnviado("IBM850");
        // The reprint names the document, "Contado A-1", and carries the "REIMPRESION" mark.
        assertTrue(impreso, impreso.contains("Contado A-1") && impreso.contains("REIMPRESION"));
    }

    @Test
    public void generaUnDocumentoYUnaDevolucionConElPermisoDeUnSupervisor() {
        abrir("1234");
        leer("7730000000011");
        leer("7730000000028");
        emitir();
        RecyclerView lista = explorador();
        // Option 3 builds a new CON sale with both lines of the emitted document and closes the
        // explorer.
        opcion(lista, 0, 3);
        supervisorAutoriza();
        assertEquals("CON", inicial.miDocumento.Documento);
        assertEquals(2, inicial.miDocumento.Renglones.size());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ExploradorDocumentos"));

        lista = explorador();
        // Option 4, after the supervisor and one confirmation, builds a DEV with negative
        // quantities, such as -1 on the second line.
        opcion(lista, 0, 4);
        supervisorAutoriza();
        confirmar();
        assertEquals("DEV", inicial.miDocumento.Documento);
        assertEquals(-1.0, inicial.miDocumento.Renglones.get(1).Cantidad, 0);
        emitir();
        // Emitting the return stores both of its lines under a DEV document.
        assertEquals("2", valor("SELECT COUNT(*) FROM facturasrenglones fr JOIN facturas fa ON fa.correlativo = fr.correlativo AND fa.numero = fr.numero WHERE fa.documento = 'DEV'"));
    }

    /** The supervisor's password in the popup the explorer opened; its answer goes back to the explorer. */
    void supervisorAutoriza() {
        // The popup is built from the intent the explorer started, so it receives the same extras,
        // and its result is fed back through that intent.
        Intent pedido = shadowOf(main).getNextStartedActivity();
        IngresoPasswordSupervisor popup = Robolectric.buildActivity(IngresoPasswordSupervisor.class, pedido).setup().get();
        ((EditText) popup.findViewById(R.id.etPassword)).setText("9876");
        popup.findViewById(R.id.botonAceptar).performClick();
        // Password 9876 must produce RESULT_OK before the result is passed on.
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        shadowOf(main).receiveResult(pedido, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        // The looper is idled so the explorer acts on the answer before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
