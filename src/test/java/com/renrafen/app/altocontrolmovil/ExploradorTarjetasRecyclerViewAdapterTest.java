/*
 * Runs a card sale against a simulated card terminal server, then annuls its voucher from the
 * vouchers explorer and checks both the app and the server. The sale goes through the static
 * helpers of ModoDePagoTarjetaTest. The explorer is opened from the drawer by its menu title, and
 * a long press on its only row offers the annul option. The server is kept in a field so the
 * @After method can stop it after every test, passed or failed.
 */
package com.renrafen.app.altocontrolmovil;

import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.agregarTarjeta;
import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.cobrar;
import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.emitir;
import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.venta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.stubs.ServidorGeocomITD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The vouchers explorer: a card voucher annulled is refunded at its terminal. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorTarjetasRecyclerViewAdapterTest extends PruebaConApp {

    private ServidorGeocomITD geocom;

    @After
    public void geocomDetenido() {
        // Stays null when the test fails before the server is created, so the teardown only stops
        // a server that exists.
        if (geocom != null) geocom.detener();
    }

    @Test
    public void anularUnVoucherGeocomLoDevuelveEnElPOSYLoMarcaAnulado() throws Exception {
        geocom = ModoDePagoTarjetaTest.conGeocom(backOffice);
        // The server answers payments with its automatic test card, so no card has to be typed in.
        geocom.setTarjetaAutomatica(ServidorGeocomITD.TARJETA_AUTOMATICA, 500);
        MainActivityMostrador main = abrirPrincipal("9876").get();
        venta(main, "7730000000011");
        assertEquals("OPERACION APROBADA", cobrar(agregarTarjeta(main)));
        emitir(main);
        // the sale's summary comes last, after the emission's progress
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Facturación finalizada".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        ListView menu = main.findViewById(R.id.left_drawer);
        // The position is looked up by title, so a change in the order of R.array.Menu does not
        // break the click.
        int opcion = Arrays.asList(main.getResources().getStringArray(R.array.Menu)).indexOf("Explorador de vouchers");
        menu.performItemClick(null, opcion, opcion);
        esperar(() -> true);
        RecyclerView lista = main.getSupportFragmentManager().findFragmentByTag("ExploradorTarjetas").getView().findViewById(R.id.list);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1);
        // The RecyclerView gets no child views until it is measured and laid out. The 1000 by 1000
        // box is enough for the single row, so getChildAt(0) is not null.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 1000);
        lista.getChildAt(0).performLongClick();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Anular voucher"
        // The annulment ends asynchronously, so the test waits until the local record of tipo 2
        // shows anulado = 1.
        esperar(() -> "1".equals(valor("SELECT anulado FROM facturas_caja WHERE tipo = 2")));

        // On the server, transaction 5001 is flagged annulled, and the balance the emitter holds
        // for the automatic card reads 5000000 after the refund.
        assertTrue(geocom.obtener(5001).anulada);
        assertEquals(5000000, geocom.getEmisor().saldo(ServidorGeocomITD.TARJETA_AUTOMATICA));
    }
}
