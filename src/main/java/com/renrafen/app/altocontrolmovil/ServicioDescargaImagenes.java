/*
 * Downloads an image for each article in the local database. It first logs in to the remote
 * service with the credentials and endpoint settings held in MainScreen, then empties the private
 * "Imagenes" directory. It then requests the image for each article code and hands the returned
 * XML to ArticuloClass to create the image. IntentService runs onHandleIntent on its worker
 * thread, and MainScreen.ventanaActual serves as the Context for these calls and the toast.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;

public class ServicioDescargaImagenes extends IntentService {

    public ServicioDescargaImagenes() {
        super("imagenes_thread");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only a completed run shows the toast; a failed run shows nothing here.
        boolean EstadoSincro = false;
        EstadoSincro = descargarImagenes();
        if (EstadoSincro) {
            Toast.makeText(MainScreen.ventanaActual, "Imagenes descargadas con exito", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int idInicio) {
        return super.onStartCommand(intent, flag, idInicio);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean descargarImagenes() {
        Resultado resLogueoMovil = new Resultado();
        boolean descargaOk = false;
        LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
        try {
            // If the login throws, the message goes into MainScreen.ErrorCarga and resLogueoMovil
            // keeps the Resultado created above.
            resLogueoMovil = linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(),
                    MainScreen.ingresarWsManual,
                    MainScreen.WsDesdePc,
                    MainScreen.WsFijo,
                    MainScreen.ventanaActual);
        } catch (Exception e) {
            MainScreen.ErrorCarga = "Inconveniente:" + e.getMessage();
        }

        if (resLogueoMovil != null && resLogueoMovil.StatusBoolean == true) {
            try {
                ContextWrapper cw = new ContextWrapper(MainScreen.ventanaActual);
                // borra las imagenes descargadas anteriormente
                File dirImages = cw.getDir("Imagenes", MODE_PRIVATE);
                // Old images are deleted before any download, so an article whose new download
                // fails is left with no image.
                for (File imagen : dirImages.listFiles()) {
                    if (imagen.delete()) {
                        Log.i("Imagenes", imagen.getAbsolutePath() + " borrada");
                    }
                }
                String sqlConsulta = "SELECT codigo FROM articulos  ";
                Cursor arLista = getDB.getInstance().getAndroidApp().rawQuery(sqlConsulta, null);
                while (arLista.moveToNext()) {
                    // Each article has its own try block, so a failed request or parse is logged
                    // and the loop moves on to the next code.
                    try {
                        String codigo = arLista.getString(arLista.getColumnIndex("codigo"));
                        Resultado resultadoObtenerImagen = linea.ObtenerArticuloImagen(codigo, MainScreen.ventanaActual);
                        if (resultadoObtenerImagen.StatusBoolean) {
                            ArticuloClass articuloDescargado = new ArticuloClass();
                            String objetoXMLArticuloImagen = resultadoObtenerImagen.ObtenerAtributo("ObjetoXML");
                            articuloDescargado.crearImagenDesdeXML(objetoXMLArticuloImagen, codigo, MainScreen.ventanaActual);
                        }
                    } catch (Exception e) {
                        Log.i("", "Error al descargar la imagen del articulo");
                    }


                }
                arLista.close();
                // Set once the loop finishes, even if some articles failed individually.
                descargaOk = true;
            } catch (Exception e) {
                MainScreen.ErrorCarga = "Inconveniente:" + e.getMessage();
                Log.i("", "Error general " + e.getMessage() + e.getCause());
            }

        }
        // Failure details are reported through MainScreen.ErrorCarga and the log; this return value
        // only tells whether the download ran.
        return descargaOk;
    }

}
