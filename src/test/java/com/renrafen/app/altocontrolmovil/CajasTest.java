/*
 * Robolectric tests of opening a cash box. The static helpers menu and cajasAbiertas are also used
 * by CajasFragmentoTest. One test opens a box twice from the drawer and expects the second attempt
 * to be refused. The other sets the synced seller in shared preferences, sells one article, and
 * checks that moving to payment opens a box on its own.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CajasTest extends PruebaConApp {

    /** Chooses the entry of the main window's drawer with this title. */
    static void menu(MainActivityMostrador principal, String titulo) {
        ListView lista = principal.findViewById(R.id.left_drawer);
        // The position is looked up by title in the same string array the drawer shows, so callers
        // do not depend on the menu's order. A title that is not in the array gives -1.
        int posicion = Arrays.asList(principal.getResources().getStringArray(R.array.Menu)).indexOf(titulo);
        lista.performItemClick(null, posicion, posicion);
        // Runs the work the click posts, such as fragment transactions and toasts, before the
        // caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int cajasAbiertas() {
        // Counts boxes with cerrada = 0. doScalar returns the count as text, hence the parse.
        return Integer.parseInt(getDB.getInstance().doScalar("SELECT COUNT(*) FROM cajacierre WHERE cerrada = 0"));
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

    /** Seller 2 controls the cash closing: passing to payment opens a box when none is open. */
    @Test
    public void pasarAlPagoAbreUnaCajaSiElVendedorControlaElCierre() {
        // Written with commit before the main window is built, so the value is already stored when
        // the window starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("sinc_vend", "2").commit();
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        View venta = principal.getSupportFragmentManager().findFragmentByTag("VentaCaja").getView();
        AutoCompleteTextView articulo = venta.findViewById(R.id.autoCompleteTextView1);
        articulo.setText("7730000000011");
        articulo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Advances the clock three seconds so delayed work after the key press can run. The check
        // below shows that adding the article alone opens no box.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, cajasAbiertas());

        principal.findViewById(R.id.articuloYClienteConfirmar).performClick();
        // the printer is not found: "No" goes on to payment
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button was pressed on the dialog above. Idling lets the move to payment and
        // its toast happen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Al no encontrar cajas abiertas, se a creado una automaticamente", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cajasAbiertas());
        // The new box takes the seller number "2" from the preferences as its caja.
        assertEquals("2", getDB.getInstance().doScalar("SELECT caja FROM cajacierre"));
        assertNotNull(principal.getSupportFragmentManager().findFragmentByTag("ModoPago"));
    }
}
