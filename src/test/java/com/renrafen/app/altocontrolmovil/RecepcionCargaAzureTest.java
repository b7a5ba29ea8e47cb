/*
 * Drives "Recibir carga" from the login screen against the back office helper and checks what the
 * local database holds afterwards. Each test first receives one load with recibirCarga, then picks
 * the menu option again, confirms, and waits in esperar until the latest dialog's text shows the
 * outcome. mensajeUltimoDialogo is also how other tests read the text of the last dialog.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/** "Recibir carga" from the login screen through the back office's web service. */
@RunWith(RobolectricTestRunner.class)
public class RecepcionCargaAzureTest extends PruebaConApp {

    /** The message of the last alert dialog (platform or androidx), whether plain or in a text view of its own. */
    static String mensajeUltimoDialogo() {
        // getLatestDialog can give null before any dialog; null fails both instanceof checks, so
        // the result is then "".
        Dialog ultimo = ShadowDialog.getLatestDialog();
        // An androidx AlertDialog is not an android.app.AlertDialog, so it is checked first and
        // its text is read from the message view; the shadow cast below fits only the platform
        // class.
        if (ultimo instanceof androidx.appcompat.app.AlertDialog) {
            TextView texto = ultimo.findViewById(android.R.id.message);
            return texto == null ? "" : texto.getText().toString();
        }
        if (!(ultimo instanceof AlertDialog)) return "";
        AlertDialog dialogo = (AlertDialog) ultimo;
        CharSequence mensaje = Shadows.shadowOf(dialogo).getMessage();
        // A dialog built with its own view instead of a message still yields text when that view
        // is a TextView.
        if (mensaje == null && Shadows.shadowOf(dialogo).getView() instanceof TextView) {
            mensaje = ((TextView) Shadows.shadowOf(dialogo).getView()).getText();
        }
        // Never null, so callers can use startsWith or contains inside esperar without a check.
        return mensaje == null ? "" : mensaje.toString();
    }

    @Test
    public void unaCargaRechazadaOQueNoEsUnaBaseSQLiteDejaLaBaseAnteriorYDiceElMotivo() throws Exception {
        InicioProgramaMostrador inicio = abrirInicio().get();
        recibirCarga(inicio);
        // The number of the first load, kept to prove that both failed loads leave the database as
        // it was.
        int liquidacion = backOffice.estadoCarga("1").liquidacion;

        // First failure: the back office refuses the load with a reason, and the dialog must begin
        // with that reason.
        backOffice.rechazarCargas("1", "El vendedor 1 tiene la caja sin cerrar en la central");
        opcion(inicio, R.id.menurecibircarga);
        confirmar();
        esperar(() -> mensajeUltimoDialogo().startsWith("El vendedor 1 tiene"));

        // Second failure: the refusal is lifted and a load generated, but its file holds plain
        // text, not an SQLite database.
        backOffice.rechazarCargas("1", null);
        backOffice.generarCarga("1");
        backOffice.reemplazarArchivoCarga("1", "esto no es una base".getBytes(StandardCharsets.UTF_8));
        opcion(inicio, R.id.menurecibircarga);
        confirmar();
        esperar(() -> mensajeUltimoDialogo().contains("formato incorrecto"));

        // After both failures the first load's liquidacion and its user (code 10 for key 1234) are
        // still there.
        assertEquals(String.valueOf(liquidacion), getDB.getInstance().doScalar("SELECT numero FROM liquidacion"));
        ingresar(inicio, "1234");
        assertEquals("10", InicioProgramaMostrador.usuario.codigo);
        assertTrue(backOffice.estadoCarga("1").historial.contains("ConError"));
    }

    @Test
    public void dosCargasSeguidasEnLaMismaPantallaLleganAmbas() throws Exception {
        InicioProgramaMostrador inicio = abrirInicio().get();
        recibirCarga(inicio);
        // The number of the second load, which must replace the first one's in the liquidacion
        // table.
        int liquidacion = backOffice.generarCarga("1").liquidacion;

        opcion(inicio, R.id.menurecibircarga);
        confirmar();
        esperar(() -> mensajeUltimoDialogo().startsWith("La descarga se realizó"));

        assertEquals(String.valueOf(liquidacion), getDB.getInstance().doScalar("SELECT numero FROM liquidacion"));
        // The back office sees the second load as finished, not only the app.
        assertEquals("Finalizada", backOffice.estadoCarga("1").estado);
    }
}
