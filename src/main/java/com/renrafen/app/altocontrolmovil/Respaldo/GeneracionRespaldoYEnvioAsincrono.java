/*
 * Backs up the app's database in the background. getInstancia fills in default name and
 * description. doInBackground zips the database file into the cache directory as a single entry,
 * uploads it with MetodosRemotos.SubirRespaldo, logs any failure through ManejadorRegistros and
 * always deletes the zip. onPostExecute then reports the result to the delegate on the UI thread.
 */
package com.renrafen.app.altocontrolmovil.Respaldo;

import android.os.AsyncTask;

import com.renrafen.app.altocontrolmovil.LocalDataBaseHelper;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the app's database and uploads it to the back-office ("a la nube"); the delegate learns
 * whether the server stored it.
 */
public class GeneracionRespaldoYEnvioAsincrono extends AsyncTask<Void, Void, Boolean> {

    /**
     * This is called on the UI thread with true only when the server returned resultado 1.
     */
    public interface RespuestaCarga {
        void processFinish(boolean resultado);
    }

    private final String nombre;
    private final String descripcion;
    private final RespuestaCarga delegado;

    private GeneracionRespaldoYEnvioAsincrono(String nombre, String descripcion, RespuestaCarga delegado) {
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.delegado = delegado;
    }

    /**
     * nombre "" names the backup after the seller and the time; descripcion "" says it was made
     * when receiving a load.
     */
    public static GeneracionRespaldoYEnvioAsincrono getInstancia(String nombre, String descripcion, RespuestaCarga delegado) {
        // A blank name becomes the trimmed seller plus a 14-digit timestamp; a seller of " V01 "
        // gives "V01_" followed by the digits.
        String nombreUsar = nombre == null || nombre.trim().isEmpty()
                ? MainScreen.s_vend.trim() + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                : nombre.trim();
        String descripcionUsar = descripcion == null || descripcion.trim().isEmpty() ? "Respaldo al recibir carga" : descripcion.trim();
        return new GeneracionRespaldoYEnvioAsincrono(nombreUsar, descripcionUsar, delegado);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zip = null;
        try {
            // The path is resolved from the helper's database name in the app's database folder.
            File base = Logico.getAppContext().getDatabasePath(LocalDataBaseHelper.NombreBase);
            zip = new File(Logico.getAppContext().getCacheDir(), nombre + ".zip");
            ZipOutputStream salida = new ZipOutputStream(new FileOutputStream(zip));
            try {
                // The entry is named after the backup, so the unzipped file carries the same name.
                salida.putNextEntry(new ZipEntry(nombre + ".db"));
                FileInputStream entrada = new FileInputStream(base);
                try {
                    byte[] buffer = new byte[8192];
                    int leidos;
                    while ((leidos = entrada.read(buffer)) > 0) salida.write(buffer, 0, leidos);
                } finally {
                    entrada.close();
                }
                salida.closeEntry();
            } finally {
                // Closing writes the zip's central directory. This must finish before the upload,
                // or the file is incomplete.
                salida.close();
            }
            MensajeWS respuesta = MetodosRemotos.getInstancia().SubirRespaldo(zip, nombre, descripcion);
            // Only resultado 1 counts as stored. Any other value is logged together with the
            // server's message.
            if (respuesta.resultado != 1) {
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Respaldo no enviado [" + respuesta.mensaje + "]");
            }
            return respuesta.resultado == 1;
        } catch (Exception ex) {
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Generando respaldo [" + ex.getMessage() + "]");
            return false;
        } finally {
            // This runs on success and on failure, so no backup is left in the cache.
            if (zip != null) zip.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean resultado) {
        // The null check avoids an unboxing NullPointerException and turns a null result into
        // false.
        if (delegado != null) delegado.processFinish(resultado != null && resultado);
    }
}
