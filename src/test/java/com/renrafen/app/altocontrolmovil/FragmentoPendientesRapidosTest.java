/*
 * Checks the pending-documents tab: a sale that another point of sale uploads to the gateway as
 * pending is downloaded, opened into the current sale and emitted with this device's own
 * numbering. The helper builds that upload the way the app builds one. It writes a series B sale
 * into the local tables and has DocumentoClass load the sale and serialize it into a WizardXML
 * package. It then deletes the local rows and uploads the compressed XML from a second session.
 * The test refreshes tab 3, opens its only row and emits the sale.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Tab "P": pending documents that another point of sale left at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class FragmentoPendientesRapidosTest extends PruebaConGateway {

    /** Point of sale 2 leaves for others a pending sale of two units of 1002, as the app's DocumentoClass writes it. */
    private void pendienteDelPuntoDeVenta2() {
        // One header and one line whose amounts agree: 2 x 115 = 230.
        sql("INSERT INTO facturas (empresa, correlativo, serie, numero, emitido, cliente, fecha, documento, sucursal, lista, moneda, deposito, vendedor, caja, total) "
                + "VALUES (1, '1', 'B', 7, 0, '1-1', '2026-12-16 10:00:00', 'CON', 1, 1, 1, 2, '2', 2, 230)");
        sql("INSERT INTO facturasrenglones (empresa, correlativo, serie, numero, emitido, renglon, articulo, descripcion, cantidad, preciounitario, subtotal, total) "
                + "VALUES (1, '1', 'B', 7, 0, 1, '1002', 'Aceite girasol 900 ml', 2, 115, 230, 230)");
        DocumentoClass documento = new DocumentoClass();
        documento.BasedeDatos = getDB.getInstance().getAndroidApp();
        // LoadDocumentoCompleto reads the rows just inserted, keyed by company 1, correlativo 1,
        // series B, number 7.
        documento.LoadDocumentoCompleto("1", "1", "B", "7", false, false, MainScreen.ventanaActual);
        WizardXML wiz = new WizardXML();
        wiz.crearWiz("Paquete");
        // The document node goes under a Paquete root so the whole package can be serialized. The
        // wrapper tags are then cut from the string, so the upload carries the document alone.
        wiz.XmlDocument.getFirstChild().appendChild(documento.ToXMLNode(wiz, MainScreen.ventanaActual));
        String xml = wiz.getStringFromDocument(wiz.XmlDocument).replace("<Paquete>", "").replace("</Paquete>", "");
        // With the local copies gone, the sale can only come back through the download. The later
        // query on emitted sales then sees only the one emitted here.
        sql("DELETE FROM facturas WHERE serie = 'B'");
        sql("DELETE FROM facturasrenglones WHERE serie = 'B'");
        LineaComandosCargaDescarga otroPDV = new LineaComandosCargaDescarga();
        // A second session, as _Movil2 with key 1234 against the stub gateway's address, plays the
        // other point of sale.
        otroPDV.IniciarSesion("_Movil2", "1234", true, gateway.getDireccion(), "", null);
        // The name P#1-1-B-7, destination ToPDV and state Nuevo upload it as a new document for
        // points of sale.
        otroPDV.SubirDocumento("P#1-1-B-7", "Venta", "2", "1", wiz.Comprimir3XML(xml), "", LineaComandosCargaDescarga.DestinoDocumentos.ToPDV,
                LineaComandosCargaDescarga.EstadosDocumentos.Nuevo, "", null);
    }

    @Test
    public void losPendientesDeOtroPuntoDeVentaSeDescarganSeAbrenEnLaVentaYSeEmitenConNumeroPropio() {
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        pendienteDelPuntoDeVenta2();

        FragmentoTabsCaja pestanas = (FragmentoTabsCaja) principal.getSupportFragmentManager().findFragmentByTag("FragmentoTabs");
        ((ViewPager) pestanas.getView().findViewById(R.id.viewpager)).setCurrentItem(3);
        // Idling lets the pager create the fragment at position 3 before the adapter is asked for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentoPendientesRapidos pendientes = (FragmentoPendientesRapidos) pestanas.adapter.getItem(3);
        pendientes.getView().findViewById(R.id.btnRefrescarPendientes).performClick();
        RecyclerView lista = pendientes.getView().findViewById(R.id.rvPendientesRapidos);
        esperar(() -> lista.getAdapter().getItemCount() == 1);
        // Once the list shows the document, the gateway has it marked as Descargado.
        assertEquals("Descargado", gateway.documentosSubidos.get(0).estado);

        lista.measure(0, 0);
        // As in the other list tests, the RecyclerView has no child views until it is measured and
        // laid out.
        lista.layout(0, 0, 1000, 1000);
        lista.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentoInicial inicial = (FragmentoInicial) principal.getSupportFragmentManager().findFragmentByTag("Home");
        // Opening the row loads its line into the Home fragment: article 1002, quantity 2. trim
        // ignores spaces around the stored code.
        assertEquals("1002", inicial.miDocumento.Renglones.get(0).Articulo.codigo.trim());
        assertEquals(2.0, inicial.miDocumento.Renglones.get(0).Cantidad, 0.001);

        // emitted here, it is numbered by this point of sale
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        principal.findViewById(R.id.articuloYClienteConfirmar).performClick();
        // Confirming raises a dialog, and it is answered with the negative button.
        PruebaDeVenta.responder(DialogInterface.BUTTON_NEGATIVE);
        ((EditText) principal.findViewById(R.id.entregaCliente)).setText("500");
        // The idles give the screen's delayed work time to finish before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        principal.findViewById(R.id.btnImprimir).performClick();
        assertEquals("Facturación finalizada", PruebaDeVenta.continuarSinImpresora());
        // The sale came in as B-7 but is stored as A-1, so emitting it here took this device's
        // series and number.
        assertEquals("CON A-1", valor("SELECT documento || ' ' || serie || '-' || numero FROM facturas WHERE emitido = 1"));
    }
}
