package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;
import com.renrafen.app.altocontrolmovil.stubs.ServidorFtp;
import com.renrafen.app.altocontrolmovil.stubs.ServidorGateway;
import com.renrafen.app.altocontrolmovil.stubs.ServidorGeocomITD;
import com.renrafen.app.altocontrolmovil.stubs.ServidorTransact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/**
 * The start of the program (README): the stand-ins of stubs/ run on this machine, the app's
 * settings and the load's card terminal parameters point at them, and Robolectric launches the
 * launcher, InicioProgramaMostrador; what the screen shows is printed. Not part of the test suite (its name is no test's):
 * mvn -B -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        ServidorBackOffice backOffice = new ServidorBackOffice(0);
        ServidorGateway gateway = new ServidorGateway(0);
        ServidorTransact transact = new ServidorTransact(0);
        ServidorFtp ftp = ServidorFtp.desdeAjustes(contexto, 0, Files.createTempDirectory("ftp").toFile());
        backOffice.iniciar();
        gateway.iniciar();
        // Built from the back office after that server has started, and stopped with the others at
        // the end.
        ServidorGeocomITD geocom = ModoDePagoTarjetaTest.conGeocom(backOffice);
        transact.iniciar();
        backOffice.parametrosGenerales.put("ConfiguracionTransact", "{\"IDEmpresa\":\"" + ServidorTransact.EMPRESA + "\",\"Hash\":\"" + ServidorTransact.HASH_EMPRESA
                + "\",\"URLTrans\":\"" + transact.getUrl() + "\",\"URLTransTesting\":\"" + transact.getUrl() + "\",\"POS\":[{\"CodigoHASH\":\""
                + ServidorTransact.TERMINAL_1 + "\",\"Descripcion\":\"Caja 1\"}]}");
        ftp.iniciar();
        try {
            ftp.apuntarAjustes(contexto);
            PruebaConApp.apuntarAlBackOffice(backOffice)
                    .putString("ingresarWsManual", "true")
                    .putString("WsRemoto", gateway.getDireccion())
                    .putString("urlGeocomProductivo", geocom.getUrl())
                    .putString("urlGeocomTesting", geocom.getUrl())
                    .commit();
            System.out.println("Back office " + backOffice.getURLBase() + ", gateway " + gateway.getDireccion() + ", Geocom " + geocom.getUrl()
                    + ", Transact " + transact.getUrl() + ", FTP 127.0.0.1:" + ftp.getPuerto());
            // setup takes the activity through create, start and resume, so the printed views are
            // those of the resumed screen.
            InicioProgramaMostrador inicio = Robolectric.buildActivity(InicioProgramaMostrador.class).setup().get();
            System.out.println("Pantalla " + inicio.getClass().getSimpleName() + ":");
            mostrar(inicio.getWindow().getDecorView(), "  ");
        } finally {
            // The servers are stopped in the reverse of the order in which they started.
            ftp.detener();
            transact.detener();
            geocom.detener();
            gateway.detener();
            backOffice.detener();
        }
    }

    private static void mostrar(View vista, String sangria) {
        // A hidden view is left out together with its whole subtree.
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            // A view without an id prints an empty id.
            String id = vista.getId() == View.NO_ID ? "" : vista.getResources().getResourceEntryName(vista.getId());
            // An empty EditText prints its hint in brackets instead; for example, an empty field
            // with the hint "PIN" prints "[PIN]".
            String valor = texto.getText().length() > 0 || !(vista instanceof EditText) ? texto.getText().toString() : "[" + texto.getHint() + "]";
            System.out.println(sangria + vista.getClass().getSimpleName() + " " + id + ": " + valor);
        } else if (vista instanceof ImageButton) {
            System.out.println(sangria + "ImageButton " + vista.getResources().getResourceEntryName(vista.getId()));
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            // The same indent is passed down, so the output is a flat list in tree order.
            for (int i = 0; i < grupo.getChildCount(); i++) mostrar(grupo.getChildAt(i), sangria);
        }
    }
}
