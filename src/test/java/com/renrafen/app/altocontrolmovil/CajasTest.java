package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CajasTest extends PruebaConApp {

    /** Chooses the entry of the main window's drawer with this title. */
    static void menu(MainActivityMostrador principal, String titulo) {
        ListView lista = principal.findViewById(R.id.left_drawer);
        int posicion = Arrays.asList(principal.getResources().getStringArray(R.array.Menu)).indexOf(titulo);
        lista.performItemClick(null, posicion, posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int cajasAbiertas() {
        return Integer.parseInt(com.renrafen.app.altocontrolmovil.Singletons.getDB.getInstance().doScalar("SELECT COUNT(*) FROM cajacierre WHERE cerrada = 0"));
    }

    @Test
    public void abrirCajaDesdeElMenuAbreUnaSolaCaja() {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        menu(principal, "Abrir caja");
        assertEquals("Caja abierta", ShadowToast.getTextOfLatestToast());
        menu(principal, "Abrir caja");
        assertEquals("Ya existe una caja activa, debe cerrarla para abrir una nueva", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cajasAbiertas());
    }
}
