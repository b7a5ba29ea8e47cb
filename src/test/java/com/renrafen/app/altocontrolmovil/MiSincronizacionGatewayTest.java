package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Sincronizar datos" from the drawer through the older gateway. */
@RunWith(RobolectricTestRunner.class)
public class MiSincronizacionGatewayTest extends PruebaConGateway {

    @Test
    public void loVendidoYLaCajaLleganAlGatewayYVuelvenLosArticulosCambiados() {
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        MiSincronizacionTest.ventaEmitida();
        sql("INSERT INTO movcaja (empresa, correlativo, serie, numero, documento, tipo, fecha, rubro, monto, usuario, anulado) "
                + "VALUES (1, '4', 'A', 1, 'ING', 'Ingreso', '2026-12-16 09:00:00', 1, 500, '10', 0)");
        gateway.modificarArticulo("1001", "Arroz 1 kg oferta", 1, 58);

        MiSincronizacionTest.elegirEnCajon(principal, "Sincronizar datos");
        esperar(() -> RecepcionCargaAzureTest.mensajeUltimoDialogo().startsWith("Sincronizacion finalizada"));

        assertEquals(1, gateway.documentosDeTipo("Venta").size());
        assertEquals(1, gateway.documentosDeTipo("Caja").size());
        assertEquals("2", getDB.getInstance().doScalar("SELECT COUNT(*) FROM documentossincronizados"));
        assertEquals("Arroz 1 kg oferta", getDB.getInstance().doScalar("SELECT descripcion FROM articulos WHERE codigo = '1001'"));
        assertEquals("58", getDB.getInstance().doScalar("SELECT CAST(precio AS INTEGER) FROM precios WHERE articulo = '1001' AND lista = 1"));
    }
}
