/*
 * Drives the Parametros tab screen opened from the login options. Edits on the General, Termico
 * and Impresión tabs are saved and read back into MainScreen's statics on a new start, and the
 * "Otros" page's buttons write and restore a database backup and send it to a local gateway and to
 * an FTP server. A shadow puts Parametros' TabHost into the window so its tabs exist, and pestana
 * starts a tab's screen from that tab's intent. Backups are read from renrafen in external
 * storage.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.stubs.ServidorFtp;
import com.renrafen.app.altocontrolmovil.stubs.ServidorGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

/**
 * The settings (Parametros, from the login screen's options) and the database backups of its
 * "Otros" page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParametrosTest.TabActivityConPestanas.class)
public class ParametrosTest extends PruebaConApp {

    /**
     * Robolectric's TabActivity keeps its TabHost out of the window, so the tab bar that
     * Parametros lays out is missing: here the TabHost is the content, with its TabWidget, as on a
     * device. Robolectric starts no tab's screen; the tests start them from the tabs' intents.
     */
    @Implements(TabActivity.class)
    public static class TabActivityConPestanas extends ShadowTabActivity {
        /**
         * The activity this shadow belongs to, used as the context for the new views and to set
         * the content.
         */
        @RealObject
        private TabActivity actividad;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            TabHost pestanas = super.getTabHost();
            // Runs only on the first call, while the host has no parent; once it is the content it
            // has one, so later calls return it as it is.
            if (pestanas.getParent() == null) {
                TabWidget barra = new TabWidget(actividad);
                // TabHost finds its bar and its content frame by these platform ids.
                barra.setId(android.R.id.tabs);
                pestanas.addView(barra);
                FrameLayout contenido = new FrameLayout(actividad);
                contenido.setId(android.R.id.tabcontent);
                pestanas.addView(contenido);
                pestanas.setId(android.R.id.tabhost);
                actividad.setContentView(pestanas);
            }
            return pestanas;
        }
    }

    /**
     * Set by each test before abrirParametros is called, since Parametros is opened from this
     * login screen.
     */
    private InicioProgramaMostrador inicio;

    /** Parametros as the login screen's "menuparametros" opens it. */
    private ActivityController<Parametros> abrirParametros() {
        // The menu entry only starts Parametros; the intent it started is taken from the shadow
        // and built with setup.
        opcion(inicio, R.id.menuparametros);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        return Robolectric.buildActivity(Parametros.class, intent).setup();
    }

    /** The screen of a tab, started from the tab's intent. */
    private static <T extends Activity> ActivityController<T> pestana(Parametros parametros, String tab, Class<T> pantalla) {
        // Finds the tab by its tag and fails early if the tab's intent starts a screen other than
        // the one expected.
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(parametros.getTabHost()).getSpecByTag(tab));
        assertEquals(pantalla.getName(), spec.getContentAsIntent().getComponent().getClassName());
        return Robolectric.buildActivity(pantalla, spec.getContentAsIntent()).setup();
    }

    /**
     * The General tab's screen, which holds the two fragments that the tests edit.
     */
    private static Parametros_General general(Parametros parametros) {
        return pestana(parametros, "General", Parametros_General.class).get();
    }

    /** The "Otros" page of the General tab, after a load has been received. */
    private Parametros_General_Dos otrosTrasUnaCarga() {
        // Kept in the field so that abrirParametros opens Parametros from this login screen.
        inicio = abrirInicio().get();
        recibirCarga(inicio);
        return general(abrirParametros().get()).segundoFragmento;
    }

    private static File respaldo(String nombre) {
        // For example, respaldo("LogicoBak") is renrafen/LogicoBak.db under external storage.
        return new File(Environment.getExternalStorageDirectory(), "renrafen/" + nombre + ".db");
    }

    private static void pulsar(android.view.View boton) {
        // Idles after the click so the handlers it posts run before the checks.
        boton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void losAjustesEditadosSeGuardanYSeLeenAlVolverAEmpezar() {
        inicio = abrirInicio().get();
        Parametros parametros = abrirParametros().get();
        Parametros_General general = general(parametros);
        Parametros_General_Uno uno = general.primerFragmento;
        uno.etUsuario.setText("_Caja2");
        uno.etVendedor.setText("2");
        // Spinner position 1 is read back below as 3 × 60000 ms.
        uno.spTiempoEnvio.setSelection(1);
        uno.rbLimitado.setChecked(true);
        // 500 is outside the 0..400 that is accepted, so saving puts 400 back in the field.
        uno.etCantidadArticulos.setText("500");
        Parametros_General_Dos otros = general.segundoFragmento;
        otros.radioPOSManual.setChecked(true);
        otros.chkIngresoManual.setChecked(true);
        // The web service button asks for the address in a dialog whose view is the edit field.
        pulsar(otros.btnWebService);
        AlertDialog direccion = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(direccion).getView()).setText("http://127.0.0.1:8099/ACGateway/");
        confirmar();
        // The General tab's save button stores the edits of both of its fragments.
        pulsar(general.findViewById(R.id.p_btnguardar));
        assertEquals("el límite fuera de 0..400 no se acepta", "400", uno.etCantidadArticulos.getText().toString());

        ActivityController<Parametros_Termico> termico = pestana(parametros, "Termico", Parametros_Termico.class);
        termico.get().t_cantidad.setText("2");
        termico.get().t_avance.setText("40");
        termico.get().t_tamQRImagen.setText("300");
        termico.get().t_tamContenedor.setText("220");
        // No save is pressed on Termico or Impresión; the asserts below expect their values stored
        // once each screen is paused, stopped and destroyed.
        termico.pause().stop().destroy();
        ActivityController<Parametros_Impresion> impresion = pestana(parametros, "Impresión", Parametros_Impresion.class);
        impresion.get().spModo.setSelection(MainScreen.modoimpresiondef.UsbGral.ordinal());
        impresion.pause().stop().destroy();

        // The statics are given other values so the asserts below pass only if a new start reads
        // the settings back from storage.
        MainScreen.s_user = "";
        MainScreen.modoimpresion = MainScreen.modoimpresiondef.Usb;
        MainScreen.taco_cantidad = 1;
        MainScreen.TamanioQR = 350;
        MainScreen.TamanioContenedor = 250;
        // A new login screen loads the stored settings into MainScreen.
        abrirInicio();
        assertEquals("_Caja2", MainScreen.s_user);
        assertEquals("2", MainScreen.s_vend);
        // Spinner position 1 gives a 3-minute automatic sync.
        assertEquals(3 * 60000L, MainScreen.milisegundosSincroAutomatica);
        assertEquals(400, MainScreen.cantidadArticulosFiltrosRapidos);
        assertEquals(MainScreen.modoTarjetas.manual, MainScreen.modoIngresoTarjetas);
        assertTrue(MainScreen.ingresarWsManual);
        assertEquals("http://127.0.0.1:8099/ACGateway/", MainScreen.WsDesdePc);
        assertEquals(2, MainScreen.taco_cantidad);
        assertEquals(40, MainScreen.taco_avance);
        assertEquals(300, MainScreen.TamanioQR);
        assertEquals(220, MainScreen.TamanioContenedor);
        assertEquals(MainScreen.modoimpresiondef.UsbGral, MainScreen.modoimpresion);
    }

    @Test
    public void laBaseSeRespaldaYSeRestaura() throws Exception {
        Parametros_General_Dos otros = otrosTrasUnaCarga();
        // The backup is written as LogicoBak.db.
        pulsar(otros.btnRespaldo);
        assertTrue(respaldo("LogicoBak").isFile());

        // Deleting the clients after the backup shows that the restore really brings the data
        // back.
        sql("DELETE FROM clientes");
        // The app's connection is closed before the restore is run over the database.
        getDB.getInstance().getAndroidApp().close();
        pulsar(otros.btnRestauraRespaldo);
        confirmar();
        // The 3 clients of the load come back from the backup.
        assertEquals("3", getDB.getInstance().doScalar("SELECT COUNT(*) FROM clientes"));
    }

    @Test
    public void elRespaldoSeEnviaAlGateway() throws Exception {
        ServidorGateway gateway = new ServidorGateway(0);
        gateway.iniciar();
        try {
            Parametros_General_Dos otros = otrosTrasUnaCarga();
            // Points the app at the gateway as user _Movil and seller 1.
            gateway.configurarApp(RuntimeEnvironment.getApplication(), "_Movil", "1");
            new MainScreen().load(); // as the login screen does on coming back to it
            pulsar(otros.btnEnviarRespaldo);

            // Exactly one upload arrives, of kind envio_bd for seller 1.
            assertEquals(1, gateway.infosDebug.size());
            ServidorGateway.InfoDebug enviado = gateway.infosDebug.get(0);
            assertEquals("envio_bd", enviado.tipo);
            assertEquals("1", enviado.vendedor);
            // The content is a zip whose first entry is the backup, byte for byte the same as the
            // local LogicoBak.db.
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(enviado.contenido));
            assertTrue(zip.getNextEntry().getName().endsWith("renrafen/LogicoBak.db"));
            assertArrayEquals(Files.readAllBytes(respaldo("LogicoBak").toPath()), zip.readAllBytes());
        } finally {
            gateway.detener();
        }
    }

    @Test
    public void elRespaldoSeSubePorFtp() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        // Builds the FTP server from the app's settings, with its files under a new temporary
        // directory.
        ServidorFtp ftp = ServidorFtp.desdeAjustes(contexto, 0, Files.createTempDirectory("ftp").toFile());
        ftp.iniciar();
        try {
            // The settings are aimed at this FTP server before any screen opens.
            ftp.apuntarAjustes(contexto);
            Parametros_General_Dos otros = otrosTrasUnaCarga();
            pulsar(otros.btnRespaldoServidor);

            // The upload lands in the _Movil folder, its name led by seller 1.
            File subido = ftp.archivo("_Movil", "1_LogicoBak");
            assertTrue(subido.isFile());
            // Opened read-only to show that the upload is a usable database still holding the 3
            // clients.
            SQLiteDatabase copia = SQLiteDatabase.openDatabase(subido.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            assertEquals("3", copia.compileStatement("SELECT COUNT(*) FROM clientes").simpleQueryForString());
            copia.close();
        } finally {
            ftp.detener();
        }
    }
}
