/*
 * Pays a two-unit sale partly in a foreign currency at its exchange rate and the rest in cash. It
 * checks that a zero rate is refused and that facturas_caja then holds one row per currency, the
 * foreign one with its amount in local money and the rate used.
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
public class ModoDePagoMonedaTest extends PruebaDeVenta {

    @Test
    public void dolaresASuCotizacionYElRestoEnEfectivo() {
        abrir("9876", false);
        vender("7730000000011", 2); // 151.28
        irAlCobro();
        tocar(R.id.btnAgregarMonedaEx);
        View forma = forma();
        // The rate field already holds 40.25 when the form opens, before anything is typed.
        assertEquals("40.25", ((EditText) forma.findViewById(R.id.etCotizacion)).getText().toString());
        ((EditText) forma.findViewById(R.id.etCotizacion)).setText("0");
        ((EditText) forma.findViewById(R.id.etMonto)).setText("2");
        tocar(forma.findViewById(R.id.btnAceptar));
        // The zero rate is refused with a toast, and the same form is filled again below.
        assertEquals("Debe ingresar una cotización mayor a 0", ShadowToast.getTextOfLatestToast());

        ((EditText) forma.findViewById(R.id.etCotizacion)).setText("40.25");
        ((EditText) forma.findViewById(R.id.etMonto)).setText("2");
        tocar(forma.findViewById(R.id.btnAceptar)); // 80.50, 70.78 left: 71
        ((EditText) main.findViewById(R.id.entregaCliente)).setText("100");
        assertEquals("Facturación finalizada", emitir());
        // The foreign row (moneda 2) keeps 2 × 40.25 = 80.5 in local money, together with the rate
        // it was taken at.
        assertEquals("2|80.5|40.25", valor("SELECT moneda || '|' || monto || '|' || cotizacion FROM facturas_caja WHERE moneda = 2"));
        // The cash row (moneda 1) holds 71 and not the 70.78 left after the dollars; the 100
        // handed over is not what is stored.
        assertEquals("71", valor("SELECT monto FROM facturas_caja WHERE moneda = 1"));
    }
}
