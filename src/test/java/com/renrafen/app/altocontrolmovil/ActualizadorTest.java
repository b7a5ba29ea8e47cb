package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A newer version required by the back office: Actualizador downloads it and asks to install it. */
@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest extends PruebaConApp {

    @Test
    public void laVersionQueExigeElServidorSeDescargaYSeOfreceInstalar() throws Exception {
        byte[] apk = ServidorBackOffice.ArmarApk("3.10.32.0");
        // The served bytes are kept so they can be compared with the downloaded file.
        backOffice.exigirVersion("3.10.32.0", apk);
        InicioProgramaMostrador inicio = abrirInicio().get();
        opcion(inicio, R.id.menurecibircarga);
        confirmar();
        // The first confirmation accepts the receive-load prompt; the second accepts this update
        // notice.
        esperar(() -> RecepcionCargaAzureTest.mensajeUltimoDialogo().startsWith("La versión que está utilizando debe ser actualizada"));
        confirmar();

        Intent pedido = shadowOf(inicio).getNextStartedActivity();
        assertEquals(Actualizador.class.getName(), pedido.getComponent().getClassName());
        Actualizador actualizador = Robolectric.buildActivity(Actualizador.class, pedido).setup().get();
        esperar(() -> actualizador.isFinishing());

        Intent instalar = shadowOf(actualizador).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, instalar.getAction());
        File descargado = new File(actualizador.getExternalFilesDir(null), "LogicoMovil310320.apk");
        assertArrayEquals(apk, Files.readAllBytes(descargado.toPath()));
        // After the update path, the recibirCarga parameter holds "1".
        assertEquals("1", MainScreen.ParametrosGeneralesSistema.ObtengoParametro("recibirCarga").Valor);
    }
}
