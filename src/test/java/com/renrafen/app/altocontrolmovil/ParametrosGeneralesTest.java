/*
 * Checks that general parameters are loaded from parametrosgenerales, that a changed value is
 * written back so a separate ParametrosGenerales reading the same database sees it, and that a new
 * database asks for a load.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParametrosGeneralesTest extends PruebaConBase {

    @Test
    public void unParametroCambiadoQuedaEnLaBase() {
        sql("INSERT INTO parametrosgenerales (parametro, valor) VALUES (?,?)", "CodigoContado", "FC");
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        ParametrosGenerales.ParametroItem contado = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado");
        assertEquals("FC", contado.Valor);
        // A parameter with no row in the table comes back as null.
        assertNull(MainScreen.ParametrosGeneralesSistema.ObtengoParametro("FechaCarga"));

        contado.Valor = "FCC";
        MainScreen.ParametrosGeneralesSistema.ModificarParametroItem(contado);

        // A separate instance on the same database shows that the change reached the table and not
        // only the item in memory.
        ParametrosGenerales leidos = new ParametrosGenerales();
        leidos.BasedeDatos = getDB.getInstance().getAndroidApp();
        leidos.InicializarParametros();
        assertEquals("FCC", leidos.ObtengoParametro("CodigoContado").Valor);
    }

    @Test
    public void unaBaseNuevaPideRecibirCarga() {
        MainScreen.CargarConfiguracionesIniciales(RuntimeEnvironment.getApplication());
        // With no load received on this database, recibirCarga reads "0".
        assertEquals("0", MainScreen.ParametrosGeneralesSistema.ObtengoParametro("recibirCarga").Valor);
    }
}
