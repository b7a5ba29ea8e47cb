/*
 * Tests the sale screen's line actions: discount, surcharge, price change and quantity change
 * chosen from a line's long-press menu, line deletion, and the supervisor key that guards these
 * actions for a user without permissions. For every action, a test long-presses a row, picks the
 * menu entry by its text, types into the popup activity that opens and accepts it. renglones()
 * then lists the lines as code x quantity @ price. After a deletion, the static
 * FragmentoInicial.renglones is checked together with the list on screen.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.PopUps.CambiaCantidadPop;
import com.renrafen.app.altocontrolmovil.PopUps.CambiaPrecioPop;
import com.renrafen.app.altocontrolmovil.PopUps.DescuentoRecargoPop;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentoInicialTest extends PruebaVentaCaja {

    /**
     * Scrolls to the row and advances the main looper 600 ms so a view holder is bound.
     * findViewHolderForAdapterPosition returns null for a position with no attached view, so
     * reading itemView would throw without this step.
     */
    private View renglon(int posicion) {
        RecyclerView lista = main.findViewById(R.id.documentoVentaCajaListView);
        lista.scrollToPosition(posicion);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    /**
     * The long press has to land on item_layout_container. The idle lets the menu appear before
     * elegir picks the entry by its text.
     */
    private void opcion(int posicion, String opcion) {
        renglon(posicion).findViewById(R.id.item_layout_container).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        elegir(opcion);
    }

    /**
     * aceptar is passed in because the accept button's id differs by popup: CambiaCantidadPop uses
     * botonAceptarCantidadNueva and the others use botonAceptar.
     */
    private <T extends Activity> void ingresar(Class<T> clase, String valor, int aceptar) {
        T pop = abrirPop(clase);
        teclado(valor);
        pop.findViewById(aceptar).performClick();
        devolver(pop);
    }

    @Test
    public void descuentoRecargoPrecioYCantidadDeUnRenglonYRenglonBorrado() {
        abrirVenta("9876");
        leer("7730000000011");
        leer("7730000000028");
        leer("7730000000035");

        // 10 percent off 75.64 is 68.076, shown as 68.08.
        opcion(0, "Descuento");
        ingresar(DescuentoRecargoPop.class, "10", R.id.botonAceptar);
        opcion(1, "Recargo");
        // 147.32 is the line's price plus 5 percent.
        ingresar(DescuentoRecargoPop.class, "5", R.id.botonAceptar);
        opcion(2, "Cambio de precio");
        ingresar(CambiaPrecioPop.class, "60", R.id.botonAceptar);
        // The new quantity keeps the price of 60 set just before: 2001 x 4.0 @ 60.0.
        opcion(2, "Cambiar cantidad");
        ingresar(CambiaCantidadPop.class, "4", R.id.botonAceptarCantidadNueva);
        assertEquals(List.of("1001 x 1.0 @ 68.08", "1002 x 1.0 @ 147.32", "2001 x 4.0 @ 60.0"), renglones());

        pausa();
        renglon(0).findViewById(R.id.documentoVentaCajaListViewImagen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1002 x 1.0 @ 147.32", "2001 x 4.0 @ 60.0"), renglones());
        assertEquals(2, FragmentoInicial.renglones.size());
    }

    @Test
    public void sinPermisosSePideUnSupervisorYElDescuentoNoPasaElTopeDelUsuario() {
        // User 10 is the one behind key 1234, so removing all of that user's permission rows
        // leaves the cashier with no rights.
        backOffice.usuariosPermisos.removeIf(permiso -> "10".equals(permiso.get("usuario"))); // nor EliminaRenglon
        abrirVenta("1234");
        leer("7730000000011");

        opcion(0, "Descuento");
        // Without the permission, the discount first asks for a supervisor. The cashier's own key
        // 1234 is refused with a toast and the popup stays open, then 9876 is accepted.
        IngresoPasswordSupervisor supervisor = abrirPop(IngresoPasswordSupervisor.class);
        teclado("1234");
        supervisor.findViewById(R.id.botonAceptar).performClick();
        assertEquals("La constraseña ingresada no corresponde a ningun supervisor habilitado", ShadowToast.getTextOfLatestToast());
        assertFalse(supervisor.isFinishing());
        teclado("9876");
        supervisor.findViewById(R.id.botonAceptar).performClick();
        devolver(supervisor);

        DescuentoRecargoPop descuento = abrirPop(DescuentoRecargoPop.class);
        teclado("15");
        descuento.findViewById(R.id.botonAceptar).performClick();
        // 15 exceeds the user's 10.0% cap and is refused. The field is emptied before 10 is typed.
        assertEquals("No puede superar el descuento permitido para su usuario -> 10.0%", ShadowToast.getTextOfLatestToast());
        ((EditText) descuento.findViewById(R.id.etPrecioNuevo)).setText("");
        teclado("10");
        descuento.findViewById(R.id.botonAceptar).performClick();
        devolver(descuento);
        assertEquals(List.of("1001 x 1.0 @ 68.08"), renglones());

        pausa();
        renglon(0).findViewById(R.id.documentoVentaCajaListViewImagen).performClick();
        // Deleting also asks for a supervisor, and the line stays until the key is accepted.
        IngresoPasswordSupervisor borrar = abrirPop(IngresoPasswordSupervisor.class);
        assertEquals(1, renglones().size());
        teclado("9876");
        borrar.findViewById(R.id.botonAceptar).performClick();
        devolver(borrar);
        assertEquals(List.of(), renglones());
        assertEquals(0, FragmentoInicial.renglones.size());
    }

    @Test
    public void laCantidadCambiadaLlegaAlMontoQuePideElPago() {
        abrirVenta("9876");
        leer("7730000000011");
        leer("7730000000035");
        opcion(0, "Cambiar cantidad");
        ingresar(CambiaCantidadPop.class, "3", R.id.botonAceptarCantidadNueva);

        pausa();
        main.findViewById(R.id.articuloYClienteConfirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no printer
        shadowOf(Looper.getMainLooper()).idle();
        // 3 x 75.64 = 226.92, and the line read second brings the total to 280.27. The amount to
        // pay must equal the total after the quantity change.
        assertEquals("280.27", ((TextView) main.findViewById(R.id.documentoVentaCajaTxtTotal)).getText().toString());
        assertEquals("280.27", ((TextView) main.findViewById(R.id.montoPagar)).getText().toString());
    }
}
