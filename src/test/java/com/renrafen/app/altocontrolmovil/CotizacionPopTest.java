/*
 * Robolectric test of the CotizacionPop rate form. The first currency shows a rate of 1 that
 * cannot be edited, and choosing the second shows its stored rate. An empty value is refused, and
 * a new value is saved to the monedas table.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CotizacionPopTest extends PruebaConApp {

    /** The drawer has no entry for it in this build, so the pop-up is started directly. */
    @Test
    public void laCotizacionDeUnaMonedaExtranjeraSeGuarda() {
        // The main window is opened first, and its controller is not kept. The pop-up is then
        // built on its own.
        abrirPrincipal("1234");
        CotizacionPop cotizacion = Robolectric.buildActivity(CotizacionPop.class).setup().get();
        Spinner monedas = cotizacion.findViewById(R.id.spinnMoneda);
        EditText valor = cotizacion.findViewById(R.id.editCotizacion);
        shadowOf(Looper.getMainLooper()).idle();
        // The first currency starts selected, with rate 1 and the field disabled.
        assertEquals("Pesos 1", monedas.getSelectedItem() + " " + valor.getText());
        assertFalse(valor.isEnabled());

        monedas.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting position 1 fills the field with that currency's stored rate.
        assertEquals("40.25", valor.getText().toString());
        valor.setText("");
        cotizacion.findViewById(R.id.botonAceptar).performClick();
        // Empty text is refused with the cotizacion_valida message.
        assertEquals(cotizacion.getString(R.string.cotizacion_valida), ShadowToast.getTextOfLatestToast());
        valor.setText("41.5");
        cotizacion.findViewById(R.id.botonAceptar).performClick();
        assertEquals("Cotización guardada correctamente", ShadowToast.getTextOfLatestToast());
        // Rates in code order: the first currency keeps 1.0 and the second now holds 41.5.
        assertEquals("1.0 41.5", getDB.getInstance().doScalar("SELECT GROUP_CONCAT(cotizacion, ' ') FROM (SELECT cotizacion FROM monedas ORDER BY codigo)"));
    }
}
