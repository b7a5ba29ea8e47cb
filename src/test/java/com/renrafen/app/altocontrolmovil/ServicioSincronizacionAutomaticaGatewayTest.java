/*
 * Runs the periodic sync against the older gateway and checks what the gateway received. Each test
 * logs in after a gateway load, puts a document into the local database, runs the alarm through
 * ServicioSincronizacionAutomaticaTest.correrAlarma, and waits for the outcome.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The periodic sync through the older gateway. */
@RunWith(RobolectricTestRunner.class)
public class ServicioSincronizacionAutomaticaGatewayTest extends PruebaConGateway {

    @Test
    public void laAlarmaEnviaLoVendidoAlGatewayYLoMarcaSincronizado() throws Exception {
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        // A sale is emitted that the alarm must send and mark synced, so sincronizados reaches 1.
        MiSincronizacionTest.ventaEmitida();

        ServicioSincronizacionAutomaticaTest.correrAlarma(principal);

        esperar(() -> MiSincronizacionTest.sincronizados() == 1);
        // The gateway holds the sale under local id E#1-1-A-1, bound for the central office.
        assertEquals("E#1-1-A-1", gateway.documentosDeTipo("Venta").get(0).idLocal);
        assertEquals("ToCentral", gateway.documentosDeTipo("Venta").get(0).destino);
    }

    @Test
    public void unMovimientoDeCajaEnviadoPorLaAlarmaYLuegoPorUnaSincronizacionForzadaQuedaUnaVez() throws Exception {
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        // A cash movement inserted directly: company 1, correlativo '4', series A, number 1, which
        // gives the gateway id MC#1-4-A-1.
        sql("INSERT INTO movcaja (empresa, correlativo, serie, numero, documento, tipo, fecha, rubro, monto, usuario, anulado) "
                + "VALUES (1, '4', 'A', 1, 'ING', 'INC', '2026-12-16 09:00:00', 1, 350, '10', 0)");
        ServicioSincronizacionAutomaticaTest.correrAlarma(principal);
        esperar(() -> gateway.documentosDeTipo("Caja").size() == 1);

        // A forced sync after the alarm has already sent the movement must not send it again, so
        // the gateway still has one Caja document.
        MiSincronizacionTest.elegirEnCajon(principal, "Sincronización forzada");
        esperar(() -> RecepcionCargaAzureTest.mensajeUltimoDialogo().startsWith("Sincronizacion finalizada"));
        assertEquals(1, gateway.documentosDeTipo("Caja").size());
        assertEquals("MC#1-4-A-1", gateway.documentosDeTipo("Caja").get(0).idLocal);
    }
}
