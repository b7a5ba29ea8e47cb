/*
 * Pays part of a sale with a food ticket typed in by hand and the rest in cash, after an amount
 * above what a ticket may cover is refused. It checks both payment rows in facturas_caja.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.renrafen.app.altocontrolmovil.PruebaDeVenta;
import com.renrafen.app.altocontrolmovil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModoDePagoTicketManualTest extends PruebaDeVenta {

    @Test
    public void unTicketDeAlimentacionTecleadoYElRestoEnEfectivo() {
        abrir("9876", true);
        vender("7730000000011", 2); // 151.28
        irAlCobro();
        tocar(R.id.btnAgregarTicket);
        View forma = forma();
        ((EditText) forma.findViewById(R.id.montoPagarTicket)).setText("200");
        tocar(forma.findViewById(R.id.btnAceptar));
        // 200 is more than the 151.28 balance, so the ticket is refused with the message for the
        // balance allowed with a ticket.
        assertEquals("Debe ingresar un monto menor o igual al total del saldo permitido con ticket", ShadowToast.getTextOfLatestToast());

        ((EditText) forma.findViewById(R.id.montoPagarTicket)).setText("100");
        tocar(forma.findViewById(R.id.btnAceptar));
        ((EditText) main.findViewById(R.id.entregaCliente)).setText("51");
        assertEquals("Facturación finalizada", emitir());
        // The ticket row is tipo 2, and its tarjeta column holds 2.
        assertEquals("2|100.0|2", valor("SELECT tipo || '|' || monto || '|' || tarjeta FROM facturas_caja WHERE tipo = 2"));
        // The cash row holds the 51 handed over for the 51.28 left after the 100 ticket.
        assertEquals("51", valor("SELECT monto FROM facturas_caja WHERE tipo = 1"));
    }
}
