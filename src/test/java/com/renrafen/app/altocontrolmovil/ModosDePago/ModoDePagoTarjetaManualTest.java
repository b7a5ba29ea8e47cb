/*
 * Pays a whole sale with a card typed in by hand, after an amount above the balance is refused,
 * and checks the invoice and its single payment row.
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
public class ModoDePagoTarjetaManualTest extends PruebaDeVenta {

    @Test
    public void unaTarjetaTecleadaPagaElTotalYSeEmite() {
        abrir("9876", true);
        vender("7730000000011", 2); // 151 to pay
        irAlCobro();
        tocar(R.id.agregarVoucher);
        View forma = forma();
        ((EditText) forma.findViewById(R.id.montoPagarTarjetaManual)).setText("500");
        ((EditText) forma.findViewById(R.id.cantidadCuotasManual)).setText("3");
        tocar(forma.findViewById(R.id.buttonAceptarTarjetaManual));
        // 500 against a balance of 151 is rejected with a toast, and the same form is used again
        // for the valid amount.
        assertEquals("Debe ingresar un monto menor o igual al total del saldo", ShadowToast.getTextOfLatestToast());

        ((EditText) forma.findViewById(R.id.montoPagarTarjetaManual)).setText("151");
        tocar(forma.findViewById(R.id.buttonAceptarTarjetaManual));
        // Paying the full balance by card leads straight to emission, and continarSinImpresora
        // gets past the printer step.
        assertEquals("Facturación finalizada", continuarSinImpresora());
        assertEquals("CON|151.0", valor("SELECT documento || '|' || total FROM facturas"));
        // The card payment is stored as tipo 2 with tarjeta 1; the three instalments typed are not
        // part of this check.
        assertEquals("2|151.0|1", valor("SELECT tipo || '|' || monto || '|' || tarjeta FROM facturas_caja"));
    }
}
