/*
 * Walks the main screen's drawer. Every explorer entry shows its fragment and hides Home; the cash
 * box entries open a dialog, an activity or a toast; both sync entries ask for confirmation; and
 * logging out finishes the activity unless printing is under way. Entries are clicked by their
 * title in R.array.Menu, and each check looks up a fragment by tag or reads the latest dialog,
 * toast or started intent.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMostradorTest extends PruebaConApp {

    /**
     * The position comes from the title. The child view at that position and the position as id
     * are passed, as a tap would pass them, and the idle lets the resulting fragment change run.
     */
    private static void menu(MainActivityMostrador principal, String titulo) {
        ListView drawer = principal.findViewById(R.id.left_drawer);
        List<String> titulos = List.of(principal.getResources().getStringArray(R.array.Menu));
        int posicion = titulos.indexOf(titulo);
        drawer.performItemClick(drawer.getChildAt(posicion), posicion, posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(MainActivityMostrador principal, String tag) {
        Fragment fragmento = principal.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment counts as visible only when it is found, added and not hidden.
        return fragmento != null && fragmento.isAdded() && !fragmento.isHidden();
    }

    private static String mensajeDelDialogo() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        android.widget.TextView mensaje = dialogo.findViewById(android.R.id.message);
        // A dialog without the standard message view yields an empty string, so the equality check
        // fails instead of throwing.
        return mensaje == null ? "" : mensaje.getText().toString();
    }

    @Test
    public void laPantallaRecreadaAbreElMenu() {
        // recreate() rebuilds the activity, and the drawer must still work on the new instance.
        MainActivityMostrador principal = abrirPrincipal("1234").recreate().get();
        menu(principal, "Informes");
        assertTrue(visible(principal, "Explorador_Informes"));
    }

    @Test
    public void cadaEntradaDelMenuAbreSuPantallaOAccion() {
        // rubroscaja gets one category, Varios, before the screen opens.
        backOffice.tablasAdicionales.put("rubroscaja", new ArrayList<>(List.of(new ServidorBackOffice.Fila().con("codigo", 1).con("descripcion", "Varios"))));
        MainActivityMostrador principal = abrirPrincipal("1234").get();

        String[][] exploradores = {{"Explorador de clientes", "ExploradorClientes"}, {"Explorador de articulos", "ExploradorArticulos"},
                {"Explorador de documentos", "ExploradorDocumentos"}, {"Explorador de pendientes", "ExploradorPendientes"},
                {"Explorador de vouchers", "ExploradorTarjetas"}, {"Informes", "Explorador_Informes"}};
        for (String[] explorador : exploradores) {
            menu(principal, explorador[0]);
            // The entry's title is the assertion message, so a failure names the entry.
            assertTrue(explorador[0], visible(principal, explorador[1]));
            assertTrue(explorador[0], !visible(principal, "Home"));
        }
        menu(principal, "Inicio");
        assertTrue(visible(principal, "Home"));

        menu(principal, "Abrir caja");
        assertEquals("Caja abierta", ShadowToast.getTextOfLatestToast());
        // The open cash box is also confirmed through Cajas, not only by the toast.
        assertTrue(new Cajas().existeCajaAbierta());
        menu(principal, "Opciones de caja");
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnCerrarCaja) != null);
        // The options dialog is recognized by its close-box button and dismissed before the next
        // entry.
        ShadowDialog.getLatestDialog().dismiss();

        menu(principal, "Ingreso de caja");
        // Both cash movements start MovimientoCajaPop, and the outflow is told apart by its
        // TipoDocumento extra.
        assertEquals(MovimientoCajaPop.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        menu(principal, "Salida de caja");
        assertEquals("Salida de caja", shadowOf(principal).getNextStartedActivity().getStringExtra("TipoDocumento"));

        menu(principal, "Sincronizar datos");
        assertEquals(principal.getString(R.string.Seguro_Sincronizar), mensajeDelDialogo());
        // Both sync dialogs are dismissed without confirming, so no sync runs.
        ShadowDialog.getLatestDialog().dismiss();
        menu(principal, "Sincronización forzada");
        assertEquals(principal.getString(R.string.Seguro_Sincronizar_Forzada), mensajeDelDialogo());
        ShadowDialog.getLatestDialog().dismiss();

        menu(principal, "Cerrar sesion");
        confirmar();
        assertTrue(principal.isFinishing());
    }

    @Test
    public void noSeCierraLaSesionMientrasSeImprime() {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        // The flag is static and shared by every test, so it is cleared in finally even when an
        // assertion fails.
        mi_imprimir.estoyImprimiendo = true;
        try {
            menu(principal, "Cerrar sesion");
            assertEquals("Impresión en proceso, espere a que termine para cerrar la sesion", ShadowToast.getTextOfLatestToast());
            assertTrue(!principal.isFinishing());
        } finally {
            mi_imprimir.estoyImprimiendo = false;
        }
    }
}
