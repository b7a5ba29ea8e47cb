/*
 * Charges a meal ticket for the full 75.64 through the Geocom ITD stub, then cancels the ticket
 * from its form. It checks that the stub marked the purchase as voided and gave the card's balance
 * back. The helpers come from ModoDePagoTarjetaTest.
 */
package com.renrafen.app.altocontrolmovil;

import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.pulsar;
import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.texto;
import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.venta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoTicket;
import com.renrafen.app.altocontrolmovil.stubs.ServidorGeocomITD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A meal ticket charged on the ITD terminal (POS2000) from the payment screen, and its void. */
@RunWith(RobolectricTestRunner.class)
public class ModoDePagoTicketTest extends PruebaConApp {

    private ServidorGeocomITD geocom;

    @After
    public void geocomDetenido() {
        if (geocom != null) geocom.detener();
    }

    @Test
    public void elTicketSeCobraEnElPOSYSuAnulacionLoDevuelve() throws Exception {
        geocom = ModoDePagoTarjetaTest.conGeocom(backOffice);
        geocom.setTarjetaAutomatica(ServidorGeocomITD.TARJETA_AUTOMATICA, 500);
        MainActivityMostrador main = abrirPrincipal("9876").get();
        venta(main, "7730000000011");
        pulsar(main.findViewById(R.id.btnAgregarTicket));
        // The form is found by type among the activity's fragments; get() throws if no such
        // fragment was added.
        Fragment ticket = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ModoDePagoTicket).findFirst().get();
        ((EditText) ticket.getView().findViewById(R.id.etMonto)).setText("75.64");

        pulsar(ticket.getView().findViewById(R.id.btnIniciarLectura));
        esperar(() -> texto(ticket.getView(), R.id.tvStatusProceso).matches("(OPERACION|ERROR).*"));
        assertEquals("OPERACION APROBADA", texto(ticket.getView(), R.id.tvStatusProceso));
        ServidorGeocomITD.Transaccion compra = geocom.obtener(5001);
        assertTrue(compra.aprobada());
        // Approval takes 7564 hundredths off the card's balance of 5000000.
        assertEquals(5000000 - 7564, geocom.getEmisor().saldo(ServidorGeocomITD.TARJETA_AUTOMATICA));

        pulsar(ticket.getView().findViewById(R.id.btnCancelarTicket));
        // The cancel is done once the form is being removed or is already detached.
        esperar(() -> ticket.isRemoving() || !ticket.isAdded());
        assertTrue(compra.anulada);
        // After the void, the balance is back to 5000000.
        assertEquals(5000000, geocom.getEmisor().saldo(ServidorGeocomITD.TARJETA_AUTOMATICA));
    }
}
