/*
 * Runs the stock query helper of FuncionalidadesSegundoPlanoTest against the stub gateway: one
 * test expects the balances for each warehouse, the other expects a refused login.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** "Consultar stock" in the sale through the older gateway. */
@RunWith(RobolectricTestRunner.class)
public class FuncionalidadesSegundoPlanoGatewayTest extends PruebaConGateway {

    @Test
    public void elStockDeUnArticuloPorDepositoLlegaDelGateway() {
        // CFEActivo is set to 1 before the main screen opens, as in the back-office variant.
        gateway.cargas.parametrosGenerales.put("CFEActivo", "1");
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        assertEquals(List.of("1=40.0", "2=300.0"), FuncionalidadesSegundoPlanoTest.consultarStock(principal, "7730000000011"));
    }

    @Test
    public void unInicioDeSesionRechazadoSeAvisaComoTal() {
        gateway.cargas.parametrosGenerales.put("CFEActivo", "1");
        MainActivityMostrador principal = abrirPrincipalGateway("1234").get();
        gateway.cuentas.clear(); // the gateway no longer knows the user
        // With the account gone, no balances come back, and the toast names the failed login.
        assertEquals(List.of(), FuncionalidadesSegundoPlanoTest.consultarStock(principal, "7730000000011"));
        assertEquals("Inconveniente: no se pudo iniciar sesion", ShadowToast.getTextOfLatestToast());
    }
}
