/*
 * One Robolectric test of "Sincronizar a PDV" in the pending-documents explorer. With the app
 * configured for the stub gateway as "_Movil2" with "2", a pending CON document (emitido 0) with
 * one line is inserted directly into the local tables. The test opens the explorer from the
 * drawer, long-presses the first row and picks the fourth option. It then checks the document the
 * gateway received and the local synchronisation state.
 */
package com.renrafen.app.altocontrolmovil.Documentos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.PruebaConGateway;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.stubs.ServidorGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** "Sincronizar a PDV" of a pending document, from the explorer of pending documents. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorPendientesTest extends PruebaConGateway {

    @Test
    public void unPendienteSeDejaEnElGatewayParaOtroPuntoDeVenta() {
        // The gateway configuration is set on the application before the principal screen is
        // opened.
        gateway.configurarApp(RuntimeEnvironment.getApplication(), "_Movil2", "2");
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        sql("INSERT INTO facturas (empresa, correlativo, serie, numero, emitido, cliente, fecha, documento, sucursal, lista, moneda, deposito, vendedor, caja, total) "
                + "VALUES (1, '1', 'B', 7, 0, '1-1', '2026-12-16 10:00:00', 'CON', 1, 1, 1, 2, '2', 2, 230)");
        sql("INSERT INTO facturasrenglones (empresa, correlativo, serie, numero, emitido, renglon, articulo, descripcion, cantidad, preciounitario, subtotal, total) "
                + "VALUES (1, '1', 'B', 7, 0, 1, '1002', 'Aceite girasol 900 ml', 2, 115, 230, 230)");

        ListView cajon = principal.findViewById(R.id.left_drawer);
        // The drawer entry is found by its menu text rather than by a fixed position.
        int posicion = Arrays.asList(principal.getResources().getStringArray(R.array.Menu)).indexOf("Explorador de pendientes");
        cajon.performItemClick(null, posicion, posicion);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = principal.getSupportFragmentManager().findFragmentByTag("ExploradorPendientes").getView().findViewById(R.id.lista);
        // Measuring and laying out the RecyclerView gives it a size, so it creates the child view
        // that is long-pressed next.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 1000);
        lista.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog opciones = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Sincronizar a PDV", opciones.getItems()[3].toString());
        opciones.clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();

        // The pending document reaches the gateway as a "Venta" document addressed to "ToPDV".
        ServidorGateway.DocumentoSubido enviado = gateway.documentosDeTipo("Venta").get(0);
        assertEquals("ToPDV", enviado.destino);
        // "2" is the seller the app was configured with for the gateway.
        assertEquals("2", enviado.vendedor);
        // The local id is built from the inserted row's values and ends with its serie B and
        // number 7.
        assertEquals("P#1-1-B-7", enviado.idLocal);
        // The local record of this send, found by serie and number, is expected to hold estado 3.
        assertEquals("3", getDB.getInstance().doScalar("SELECT estado FROM documentossincronizados WHERE serie = 'B' AND numero = 7"));
    }
}
