/*
 * Checks the drawer's data sync through the stub gateway. The first test prepares an emitted sale,
 * a cash movement, a cheque and a stock adjustment, and changes one article and one customer on
 * the gateway. It then syncs and checks the uploads, the sync log and the changes brought down.
 * The second test checks that a new customer the gateway refuses stays marked as new.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** "Sincronizar datos" from the drawer through the older gateway. */
@RunWith(RobolectricTestRunner.class)
public class MiSincronizacionGatewayTest extends PruebaConGateway {

    @Test
    public void loVendidoLaCajaLosChequesYElStockLleganAlGatewayYVuelvenLasNovedades() {
        // a stock document (tipo 2 without cash box, as Configuraciones reads it)
        gateway.cargas.documentos.add(new ServidorBackOffice.Fila().con("codigo", "AJS").con("descripcion", "Ajuste de stock").con("correlativo", "6").con("tipo", 2)
                .con("stock", 1).con("caja", 0).con("esmanual", "0"));
        // Every customer gets the same older stamp, so only the customer changed before syncing is
        // newer.
        gateway.cargas.clientes.values().forEach(cliente -> cliente.con("modificacion", "2026-01-01 00:00:00"));
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        MiSincronizacionTest.ventaEmitida();
        // A cash income of 500 under rubro 1: the one Caja upload expected.
        sql("INSERT INTO movcaja (empresa, correlativo, serie, numero, documento, tipo, fecha, rubro, monto, usuario, anulado) "
                + "VALUES (1, '4', 'A', 1, 'ING', 'INC', '2026-12-16 09:00:00', 1, 500, '10', 0)");
        // the cheque of the sale as the payment screen's cheque form keeps it (ModoDePagoChequeTest)
        sql("INSERT INTO cheques (empresa, banco, serie, numero, movi, seriemov, numeromov, cliente, fecha, vence, total, moneda, totalequivalente, cotizacion) "
                + "VALUES (1, '1', 'B', '778899', '1', 'A', 1, '1-1', '2026-12-16 10:00:00', '2026-12-16 10:00:00', 62, 1, 62, 1)");
        MovimientoStockClass ajuste = new MovimientoStockClass();
        ajuste.Empresa = 1;
        MovimientoStockRenglonClass renglon = new MovimientoStockRenglonClass();
        renglon.Articulo = new ArticuloClass();
        renglon.Articulo.Load("1001");
        renglon.Cantidad = 3;
        ajuste.AgregarRenglon(renglon, principal);
        // Three units of 1001 are saved under AJS, the stock document added to the gateway's load,
        // so the Stock XML must carry that code.
        ajuste.GuardoDocumento("AJS", principal);
        // Gateway-side changes made after the screen opened, which the sync has to bring down.
        gateway.modificarArticulo("1001", "Arroz 1 kg oferta", 1, 58);
        gateway.cargas.clientes.get("1001-1").con("modificacion", "2026-06-01 00:00:00");

        MiSincronizacionTest.elegirEnCajon(principal, "Sincronizar datos");
        // The sync runs in the background, and its final dialog begins with Sincronizacion
        // finalizada.
        esperar(() -> RecepcionCargaAzureTest.mensajeUltimoDialogo().startsWith("Sincronizacion finalizada"));

        assertEquals(1, gateway.documentosDeTipo("Venta").size());
        assertEquals(1, gateway.documentosDeTipo("Caja").size());
        assertTrue(gateway.documentosDeTipo("Cheque").get(0).xml().contains("778899"));
        assertTrue(gateway.documentosDeTipo("Stock").get(0).xml().contains("Documento=\"AJS\""));
        // Four log rows, matching the four uploads checked above.
        assertEquals("4", getDB.getInstance().doScalar("SELECT COUNT(*) FROM documentossincronizados"));
        assertEquals("Arroz 1 kg oferta", getDB.getInstance().doScalar("SELECT descripcion FROM articulos WHERE codigo = '1001'"));
        // The cast makes the comparison independent of how the decimal price is stored.
        assertEquals("58", getDB.getInstance().doScalar("SELECT CAST(precio AS INTEGER) FROM precios WHERE articulo = '1001' AND lista = 1"));
        // One alert for customer 1001-1, joined with the policy's code.
        assertEquals("P1 A1 1001-1", getDB.getInstance().doScalar("SELECT (SELECT codigo FROM politicas) || ' ' || codigo || ' ' || cliente FROM Cliente_Avisos"));
        // the customers changed since the newest local change are asked for and counted; the app stores none of them
        assertTrue(RecepcionCargaAzureTest.mensajeUltimoDialogo().contains("Clientes descargados -> 1"));
    }

    @Test
    public void unClienteNuevoQueElGatewayRechazaSeOfreceOtraVez() {
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        // made on the device under a code that the back office already gives to another customer
        sql("UPDATE clientes SET nuevo = 1 WHERE codigo = '1001-1'");
        MiSincronizacionTest.elegirEnCajon(principal, "Sincronizar datos");
        esperar(() -> RecepcionCargaAzureTest.mensajeUltimoDialogo().startsWith("Sincronizacion finalizada"));
        // The flag stays at 1, so the customer is offered again on the next sync.
        assertEquals("1", getDB.getInstance().doScalar("SELECT nuevo FROM clientes WHERE codigo = '1001-1'"));
    }
}
