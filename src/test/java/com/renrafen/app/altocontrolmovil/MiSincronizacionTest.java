/*
 * Checks both drawer syncs against the back-office stub. A sale written straight into the database
 * must reach the back office once and be recorded in documentossincronizados. The forced sync must
 * then send it again without adding a second record.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** "Sincronizar datos" and "Sincronización forzada" from the drawer, through the back office's web service. */
@RunWith(RobolectricTestRunner.class)
public class MiSincronizacionTest extends PruebaConApp {

    /** A cash sale emitted earlier: number 1 of serie A, one line. */
    static void ventaEmitida() {
        // Written with SQL so the sale is already emitted (emitido = 1) without going through the
        // sales screens; the total of 62 is 50.82 plus 11.18 tax.
        sql("INSERT INTO facturas (empresa, correlativo, serie, numero, emitido, cliente, fecha, documento, idunico, sucursal, lista, moneda, deposito, vendedor, caja, subtotal, impuestos, total, totalsinredondear) "
                + "VALUES (1, '1', 'A', 1, 1, '1-1', '2026-12-16 10:00:00', 'CON', 'V1', 1, 1, 1, 1, '1', 1, 50.82, 11.18, 62, 62)");
        sql("INSERT INTO facturasrenglones (empresa, correlativo, serie, numero, emitido, renglon, articulo, descripcion, cantidad, preciounitario, subtotal, total) "
                + "VALUES (1, '1', 'A', 1, 1, 1, '1001', 'Arroz 1 kg', 1, 62, 62, 62)");
    }

    /** Chooses an entry of the main window's drawer by its title and confirms its question. */
    static void elegirEnCajon(MainActivityMostrador principal, String titulo) {
        ListView cajon = principal.findViewById(R.id.left_drawer);
        // The drawer position is the title's index in the Menu array; a title not in that array
        // gives -1.
        int posicion = Arrays.asList(principal.getResources().getStringArray(R.array.Menu)).indexOf(titulo);
        cajon.performItemClick(null, posicion, posicion);
        // Runs the click's queued work so the question is showing before confirmar answers it.
        shadowOf(Looper.getMainLooper()).idle();
        confirmar();
    }

    static int sincronizados() {
        return Integer.parseInt(getDB.getInstance().doScalar("SELECT COUNT(*) FROM documentossincronizados WHERE numero = 1 AND serie = 'A'"));
    }

    @Test
    public void loVendidoLlegaAlBackOfficeYQuedaSincronizadoYLaForzadaLoVuelveAEnviar() {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        ventaEmitida();

        elegirEnCajon(principal, "Sincronizar datos");
        esperar(() -> RecepcionCargaAzureTest.mensajeUltimoDialogo().startsWith("Sincronizacion finalizada"));
        assertEquals(1, backOffice.documentosRecibidos().size());
        ServidorBackOffice.DocumentoRecibido primero = backOffice.documentosRecibidos().get(0);
        assertEquals("E#1-1-A-1", primero.idLocal);
        assertEquals(1, sincronizados());

        elegirEnCajon(principal, "Sincronización forzada");
        // Ends when the first entry is a new object, meaning the document arrived again, and the
        // sync table still has one row for it.
        esperar(() -> backOffice.documentosRecibidos().get(0) != primero && sincronizados() == 1);
        // Still one entry: the resend replaced the first delivery instead of being added beside
        // it.
        assertEquals(1, backOffice.documentosRecibidos().size());
    }
}
