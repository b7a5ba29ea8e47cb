/*
 * Records a cash income and a cash withdrawal through the pop-up that the main window's drawer
 * entries open. It then reads movcaja to check each row's document, type, item, amount, note,
 * number and link to the open register, and waits for both documents to reach the back office.
 * movimiento opens the pop-up from the intent the entry started, emitir fills and submits it, and
 * fila flattens a result row for comparison. The sincroAlFacturar setting is stored before login,
 * and the final wait relies on it.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MovimientoCajaPopTest extends PruebaConApp {

    /** The drawer entry opens the pop-up; it gets the item, amount and note and emits. */
    static MovimientoCajaPop movimiento(MainActivityMostrador principal, String entrada) {
        CajasTest.menu(principal, entrada);
        Intent pedido = shadowOf(principal).getNextStartedActivity();
        // Fails here if the drawer entry started any screen other than the pop-up.
        assertEquals(MovimientoCajaPop.class.getName(), pedido.getComponent().getClassName());
        return Robolectric.buildActivity(MovimientoCajaPop.class, pedido).setup().get();
    }

    /**
     * rubro is a spinner position and not an item code; the same pop-up can be filled again after
     * a refused attempt.
     */
    static void emitir(MovimientoCajaPop pop, int rubro, String monto, String nota) {
        ((Spinner) pop.findViewById(R.id.spinner_rubro)).setSelection(rubro);
        EditText campoMonto = pop.findViewById(R.id.et_monto);
        // The amount field gets focus before it is filled, as it would when the user types in it.
        shadowOf(pop).setCurrentFocus(campoMonto);
        campoMonto.setText(monto);
        ((EditText) pop.findViewById(R.id.et_observacion)).setText(nota);
        // taps closer than 3 s to the last one are dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        pop.findViewById(R.id.btn_emitir).performClick();
        // Idles after the tap so the emission's posted work and its toast are finished before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ingresoYSalidaDeCajaConRubroYNotaQuedanEnLaCajaAbiertaYLleganAlBackOffice() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("sincroAlFacturar", "1").commit();
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        // A register is opened first; the query below checks that both movements point at it.
        CajasTest.menu(principal, "Abrir caja");

        MovimientoCajaPop ingreso = movimiento(principal, "Ingreso de caja");
        emitir(ingreso, 0, "", "sin monto");
        // With no amount the pop-up refuses to emit and stays open, so the same instance is filled
        // again with 500.
        assertEquals("Ingrese un monto antes de emitir el documento", ShadowToast.getTextOfLatestToast());
        emitir(ingreso, 0, "500", "Fondo inicial");
        assertTrue(ingreso.isFinishing());
        emitir(movimiento(principal, "Salida de caja"), 1, "120.5", "Limpieza");

        // The LEFT JOIN takes the open register (cerrada = 0), and the last column is 1 when a
        // movement points at it. Ordering by tipo puts INC before SAC.
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT m.documento, m.tipo, m.rubro, m.monto, m.observacion, m.numero, m.cajacierre = k.idunico "
                + "FROM movcaja m LEFT JOIN cajacierre k ON k.cerrada = 0 ORDER BY m.tipo", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Spinner position 0 is saved as rubro 1 and position 1 as rubro 2; each document gets
        // numero 1.
        assertEquals("ING INC 1 500.0 Fondo inicial 1 1", fila(c));
        c.moveToNext();
        assertEquals("SAL SAC 2 120.5 Limpieza 1 1", fila(c));
        c.close();
        // sent as they are saved, each under its document's correlative (ING 4, SAL 5)
        esperar(() -> backOffice.documentosRecibidos().size() == 2);
        // The local ids are sorted because the two uploads may arrive in either order.
        assertEquals("[MC#1-4-A-1, MC#1-5-A-1]", backOffice.documentosRecibidos().stream().map(d -> d.idLocal).sorted().collect(Collectors.toList()).toString());
    }

    /**
     * Joins the columns with spaces; the amount is read as a double, so 500 prints as 500.0.
     */
    private static String fila(Cursor c) {
        return c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getDouble(3) + " " + c.getString(4) + " " + c.getInt(5) + " " + c.getInt(6);
    }
}
