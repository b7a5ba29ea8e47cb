/*
 * Checks the login screen: before any data load every key is refused, after it a wrong or empty
 * key is refused, and key 1234 opens the main screen as user 10.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InicioProgramaMostradorTest extends PruebaConApp {

    @Test
    public void sinCargaNoSeIngresaYConCargaLaClaveDelUsuarioAbreLaVentanaPrincipal() {
        InicioProgramaMostrador inicio = abrirInicio().get();
        ingresar(inicio, "1234");
        // Even the valid key 1234 is refused until recibirCarga has run.
        assertEquals("Realize una carga antes de ingresar al sistema", ShadowToast.getTextOfLatestToast());

        recibirCarga(inicio);
        ingresar(inicio, "5555");
        assertEquals(inicio.getString(R.string.pass_incorrecto), ShadowToast.getTextOfLatestToast());
        // Resetting the toast record keeps the empty-key check from passing on the previous toast,
        // which has the same text.
        ShadowToast.reset();
        ingresar(inicio, "");
        assertEquals(inicio.getString(R.string.pass_incorrecto), ShadowToast.getTextOfLatestToast());
        // No refused attempt started an activity.
        assertNull(shadowOf(inicio).getNextStartedActivity());

        ingresar(inicio, "1234");
        Intent siguiente = shadowOf(inicio).getNextStartedActivity();
        assertEquals(MainActivityMostrador.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("10", InicioProgramaMostrador.usuario.codigo);
    }
}
