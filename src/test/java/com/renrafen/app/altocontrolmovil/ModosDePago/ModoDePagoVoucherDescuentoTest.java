/*
 * Reads a discount voucher from its barcode on the payment screen, after an unusable code is
 * refused, and pays the rest in cash. It checks the voucher saved in vouchersdocumento and its
 * tipo 4 row in facturas_caja; leer plays a scanner's input into the code field.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.renrafen.app.altocontrolmovil.PruebaDeVenta;
import com.renrafen.app.altocontrolmovil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModoDePagoVoucherDescuentoTest extends PruebaDeVenta {

    @Test
    public void unVoucherLeidoPorSuCodigoDeBarrasYElRestoEnEfectivo() {
        abrir("1234", false);
        vender("7730000000011", 2); // 151 to pay
        irAlCobro();
        tocar(R.id.btnAgregarVoucher);
        EditText codigo = forma().findViewById(R.id.codigoBarras);
        leer(codigo, "10123");
        // The short code 10123 loads no voucher and shows an error toast, and the same field then
        // takes the full code.
        assertEquals("Error al cargar voucher con el codigo indicado", ShadowToast.getTextOfLatestToast());

        leer(codigo, "1012345605000"); // kind 10, voucher 123456, 50.00
        ((EditText) main.findViewById(R.id.entregaCliente)).setText("101");
        // With the voucher's 50 taken off the 151, the 101 in cash settles the rest and the sale
        // is emitted.
        assertEquals("Facturación finalizada", emitir());
        // The voucher is stored with its code, its kind as definicion, its 50.0 value and numero
        // 1.
        assertEquals("123456|10|50.0|1", valor("SELECT codigovoucher || '|' || definicion || '|' || monto || '|' || numero FROM vouchersdocumento"));
        // Its payment row in facturas_caja is tipo 4 for the voucher's 50.
        assertEquals("4|50.0", valor("SELECT tipo || '|' || monto FROM facturas_caja WHERE tipo = 4"));
    }

    /**
     * Feeds a code as a scanner would, text and then Enter, and runs the main looper so the work
     * the key handler posts is done before the caller reads toasts or rows.
     */
    private static void leer(EditText campo, String codigo) {
        campo.setText(codigo);
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
