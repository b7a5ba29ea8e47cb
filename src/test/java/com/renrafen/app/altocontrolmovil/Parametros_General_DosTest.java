/*
 * Follows company 1's CFE certificate through the app. The load brings its key store, a missing
 * store is reported when the main window opens, downloading an expired certificate is refused with
 * its expiry date, and downloading a current one replaces the store file. registrar publishes
 * certificates on the back office, and ultimoMensaje reads the text of the last dialog.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.viewpager.widget.ViewPager;

import com.renrafen.app.altocontrolmovil.stubs.CertificadoEmpresaCFE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

/** The CFE certificates: checked when the main window opens, downloaded from Parametros ("Otros"). */
@RunWith(RobolectricTestRunner.class)
public class Parametros_General_DosTest extends PruebaConApp {

    private void registrar(CertificadoEmpresaCFE c) {
        // Gives the back office every part of a generated certificate, including the BKS store
        // that the app downloads.
        backOffice.registrarCertificado(c.empresa, c.nombre, c.claveAlmacen, c.claveCertificado, c.alias, c.almacenBKS);
    }

    private static String ultimoMensaje() {
        android.app.Dialog dialogo = ShadowDialog.getLatestDialog();
        // Gives "" when there is no dialog or no message view, so the contains() checks can be
        // polled before any dialog appears.
        android.widget.TextView mensaje = dialogo == null ? null : dialogo.findViewById(android.R.id.message);
        return mensaje == null ? "" : mensaje.getText().toString();
    }

    @Test
    public void unCertificadoFaltanteOVencidoSeAvisaYElDescargadoVigenteSeAcepta() throws Exception {
        // CFE is switched on in the parameters the load brings, so the main window checks the
        // certificates.
        backOffice.parametrosGenerales.put("CFEActivo", "1");
        registrar(CertificadoEmpresaCFE.generar(1, "210000000011", "Empresa Uno"));
        InicioProgramaMostrador inicio = abrirInicio().get();
        recibirCarga(inicio);
        File almacen = new File(Environment.getExternalStorageDirectory(), "renrafen/CFE_1.BKS");
        // Removing the store the load wrote makes the certificate missing when the main window
        // opens.
        assertTrue(almacen.delete()); // the load brought it; it goes missing
        ingresar(inicio, "1234");
        Intent siguiente = shadowOf(inicio).getNextStartedActivity();
        Robolectric.buildActivity(MainActivityMostrador.class, siguiente).setup();
        assertTrue(ultimoMensaje(), ultimoMensaje().contains("Empresa 1: no se pudo acceder al certificado"));

        long dia = 86400000L;
        // Valid from 400 days ago until yesterday, so it is already expired when it is downloaded.
        registrar(CertificadoEmpresaCFE.generar(1, "210000000011", "Empresa Uno", new Date(System.currentTimeMillis() - 400 * dia), new Date(System.currentTimeMillis() - dia)));
        // Opened directly and not from the login options.
        Parametros_General parametros = Robolectric.buildActivity(Parametros_General.class).setup().get();
        ((ViewPager) parametros.findViewById(R.id.viewpager)).setCurrentItem(1); // "Otros"
        esperar(() -> true);
        parametros.findViewById(R.id.btnDescargarCertificado).performClick();
        // Polled until the expiry message appears after the download.
        esperar(() -> ultimoMensaje().contains("certificado expirado el"));
        assertTrue(ultimoMensaje().contains("Empresa 1: certificado expirado el"));

        // Generated with no dates, and current, unlike the expired one.
        CertificadoEmpresaCFE vigente = CertificadoEmpresaCFE.generar(1, "210000000011", "Empresa Uno");
        registrar(vigente);
        parametros.findViewById(R.id.btnDescargarCertificado).performClick();
        esperar(() -> "Certificados obtenidos correctamente".equals(ShadowToast.getTextOfLatestToast()));
        // The store on disk is now the downloaded one, the same length as the one registered.
        assertEquals(vigente.almacenBKS.length, almacen.length());
    }
}
