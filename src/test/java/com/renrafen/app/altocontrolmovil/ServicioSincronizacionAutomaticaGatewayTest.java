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
        MiSincronizacionTest.ventaEmitida();

        ServicioSincronizacionAutomaticaTest.correrAlarma(principal);

        esperar(() -> MiSincronizacionTest.sincronizados() == 1);
        assertEquals("E#1-1-A-1", gateway.documentosDeTipo("Venta").get(0).idLocal);
        assertEquals("ToCentral", gateway.documentosDeTipo("Venta").get(0).destino);
    }
}
