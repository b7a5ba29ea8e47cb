/*
 * Robolectric tests of the cash-sale screen, driven through the helpers of PruebaVentaCaja. The
 * first test uses the price-query toggle and its popup, and expects the consulted article to be
 * added only after a quantity is typed. The second cancels a sale that already has lines, and
 * expects the supervisor popup to reject a non-supervisor password before it accepts one and
 * clears the sale.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrafen.app.altocontrolmovil.PopUps.ConsultaPrecioPop;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevolucionConsultaFragmentoTest extends PruebaVentaCaja {

    @Test
    public void consultarPrecioMuestraElPrecioYAgregaLaCantidadElegida() {
        abrirVenta("1234");
        // Query mode is switched on before the barcode, so reading it opens ConsultaPrecioPop
        // instead of adding a line.
        ToggleButton consultar = main.findViewById(R.id.articuloYClienteConsultar);
        consultar.performClick();

        leer("7730000000028");
        ConsultaPrecioPop pop = abrirPop(ConsultaPrecioPop.class);
        assertEquals("Aceite girasol 900 ml", ((TextView) pop.findViewById(R.id.textoDescripcion)).getText().toString());
        assertEquals("$ 140.30", ((TextView) pop.findViewById(R.id.textoPrecio)).getText().toString());
        // Query mode turns itself off once used, and the consulted article is not yet a line.
        assertFalse(consultar.isChecked());
        assertTrue(renglones().isEmpty());
        ((EditText) pop.findViewById(R.id.etPrecioNuevo)).setText("");
        // With the new-price field emptied, the line keeps the consulted price: quantity 2 at
        // 140.30 gives "1002 x 2.0 @ 140.3".
        teclado("2");
        pop.findViewById(R.id.botonAceptar).performClick();
        // The line is checked only after the popup has been handed back to the sale screen.
        devolver(pop);
        assertEquals(List.of("1002 x 2.0 @ 140.3"), renglones());
    }

    @Test
    public void cancelarLaVentaPideUnSupervisorAlCajero() {
        abrirVenta("1234");
        leer("7730000000011");
        leer("7730000000035");
        pausa();
        main.findViewById(R.id.articuloYClienteCancelar).performClick();
        confirmar();
        IngresoPasswordSupervisor pop = abrirPop(IngresoPasswordSupervisor.class);
        // 1234 is the user code that opened the sale, and it is expected to be refused as a
        // supervisor password; 9876 is then accepted.
        teclado("1234");
        pop.findViewById(R.id.botonAceptar).performClick();
        assertEquals("La constraseña ingresada no corresponde a ningun supervisor habilitado", ShadowToast.getTextOfLatestToast());
        teclado("9876");
        pop.findViewById(R.id.botonAceptar).performClick();
        devolver(pop);
        assertTrue(renglones().isEmpty());
        // Cancelling empties both the lines shown on screen and the static
        // FragmentoInicial.renglones list, and resets the total to "0.00".
        assertTrue(FragmentoInicial.renglones.isEmpty());
        assertEquals("0.00", ((TextView) main.findViewById(R.id.documentoVentaCajaTxtTotal)).getText().toString());
    }
}
