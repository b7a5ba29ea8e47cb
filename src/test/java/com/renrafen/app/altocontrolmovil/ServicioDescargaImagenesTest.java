/*
 * Receives a load through the gateway, takes the service the login screen started, and runs
 * ServicioDescargaImagenes by hand. It then waits until both article images are marked stored and
 * compares the file for article 1001 byte for byte with the image the gateway serves.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** After a load through the gateway the articles' pictures are downloaded in the background. */
@RunWith(RobolectricTestRunner.class)
public class ServicioDescargaImagenesTest extends PruebaConGateway {

    @Test
    public void lasImagenesDeLosArticulosSeDescarganTrasLaCarga() throws Exception {
        InicioProgramaMostrador inicio = abrirInicio().get();
        recibirCargaGateway(inicio);

        // Robolectric only records a started service, so the Intent is taken here and the service
        // built and started on it for its work to run.
        Intent servicio = shadowOf(inicio).getNextStartedService();
        assertEquals(ServicioDescargaImagenes.class.getName(), servicio.getComponent().getClassName());
        Robolectric.buildIntentService(ServicioDescargaImagenes.class, servicio).create().startCommand(0, 1);

        // Two rows with VersionMovil above 0 mean both images were saved; doScalar gives text,
        // hence the "2".
        esperar(() -> "2".equals(getDB.getInstance().doScalar("SELECT COUNT(*) FROM ArticuloImagenes WHERE VersionMovil > 0")));
        String ruta = getDB.getInstance().doScalar("SELECT RutaMovil FROM ArticuloImagenes WHERE CodigoArticulo = '1001'");
        assertArrayEquals(ServidorBackOffice.Imagen(gateway.cargas.articulos.get("1001")), Files.readAllBytes(new File(ruta).toPath()));
    }
}
