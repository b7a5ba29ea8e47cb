/*
 * Pays a two-item sale with a bank cheque and checks the form's validation order. A missing serie
 * is refused first, then a non-integer number. Once both are valid, the sale is emitted with a
 * tipo 3 payment row and a cheques row.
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
public class ModoDePagoChequeTest extends PruebaDeVenta {

    @Test
    public void unChequeDelBancoPagaElTotalYQuedaGuardado() {
        abrir("9876", false);
        vender("7730000000011", 2); // 151 to pay
        irAlCobro();
        tocar(R.id.btnAgregarCheque);
        View forma = forma();
        ((EditText) forma.findViewById(R.id.etNumero)).setText("778899");
        ((EditText) forma.findViewById(R.id.etMonto)).setText("151");
        tocar(forma.findViewById(R.id.btnAceptar));
        // Serie is checked before number, so this message appears even though 778899 is valid.
        assertEquals("Debe ingresar una serie valida", ShadowToast.getTextOfLatestToast());

        ((EditText) forma.findViewById(R.id.etSerie)).setText("B");
        ((EditText) forma.findViewById(R.id.etNumero)).setText("12.5");
        tocar(forma.findViewById(R.id.btnAceptar));
        assertEquals("Debe ingresar un numero valido", ShadowToast.getTextOfLatestToast());
        ((EditText) forma.findViewById(R.id.etNumero)).setText("778899");
        tocar(forma.findViewById(R.id.btnAceptar));
        assertEquals("Facturación finalizada", continuarSinImpresora());
        // tipo 3 is the cheque row, against 1 for cash and 2 for cards in the other payment tests.
        assertEquals("3|151.0", valor("SELECT tipo || '|' || monto FROM facturas_caja"));
        assertEquals("1|B|778899|1-1|1|151.0", valor("SELECT banco || '|' || serie || '|' || numero || '|' || cliente || '|' || numeromov || '|' || total FROM cheques"));
    }
}
