/*
 * Checks that a load received from the stub gateway replaces the app's data. The test looks at the
 * success dialog, the load state the gateway records, the seller, the vendedor counter, the stock,
 * and a login with the loaded users.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A load received through the older gateway: its package becomes the database the app works on. */
@RunWith(RobolectricTestRunner.class)
public class MiDescargaAsincronaTest extends PruebaConGateway {

    @Test
    public void laCargaDelGatewayQuedaComoBaseYSeConfirma() {
        InicioProgramaMostrador inicio = abrirInicio().get();
        recibirCargaGateway(inicio);

        assertEquals("La descarga se realizó con éxito", RecepcionCargaAzureTest.mensajeUltimoDialogo());
        // The gateway records seller 1's load as Finalizado, so the receipt was confirmed.
        assertEquals("Finalizado", gateway.vendedores.get("1").estadoCarga);
        assertEquals("Mostrador Centro", MainScreen.miVendedor.nombre);
        assertEquals("1", getDB.getInstance().doScalar("SELECT pendientesrecibe FROM vendedor"));
        // Article 2001's balance of 60 comes from the loaded package.
        assertEquals("60", getDB.getInstance().doScalar("SELECT saldo FROM articulos WHERE codigo = '2001'"));
        ingresar(inicio, "1234");
        // Key 1234 logging in as user 10 shows that the user table came with the load.
        assertEquals("10", InicioProgramaMostrador.usuario.codigo);
    }
}
