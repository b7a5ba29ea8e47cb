/*
 * Asks the remote methods for the list of article pictures, with their article, order and version.
 * For each entry it checks the local ArticuloImagenes row and file through Necesita. Only the
 * missing or outdated pictures are downloaded and stored with ImagenArticulo.GuardarImagen.
 * IniciarWorker runs DescargarImagenes on one background thread, and only when the Azure web
 * service is in use. Failures go to ManejadorRegistros as error records.
 */
package com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Brings the article pictures from the back-office in the background: each picture the server
 * has in a newer version than the device (ArticuloImagenes.VersionMovil), or that the device
 * lacks, is downloaded and kept through ImagenArticulo.GuardarImagen. One run at a time.
 */
public class WorkerImagenes {
    /**
     * The last thread started; it is read and replaced only inside the synchronized IniciarWorker.
     */
    private static Thread trabajo = null;

    public static synchronized void IniciarWorker(Context contexto) {
        // Through the older gateway the pictures come with ServicioDescargaImagenes instead.
        if (!MainScreen.usaWSAzure) return;
        // A call made while a run is still alive does nothing. A finished thread is replaced by a
        // new one.
        if (trabajo != null && trabajo.isAlive()) return;
        // The application context outlives the screen that called, so the thread does not keep
        // that screen alive.
        final Context aplicacion = contexto.getApplicationContext() != null ? contexto.getApplicationContext() : contexto;
        trabajo = new Thread(new Runnable() {
            @Override
            public void run() {
                DescargarImagenes(aplicacion);
            }
        }, "WorkerImagenes");
        trabajo.start();
    }

    /**
     * Returns how many pictures were downloaded.
     */
    public static int DescargarImagenes(Context contexto) {
        int descargadas = 0;
        // Two levels of failure: an error while listing stops the whole loop, while an error on
        // one picture is logged and the loop goes on to the next entry.
        try {
            MetodosRemotos remotos = MetodosRemotos.getInstancia();
            JSONArray imagenes = remotos.ListarImagenes();
            SQLiteDatabase base = getDB.getInstance().getAndroidApp();
            for (int i = 0; i < imagenes.length(); i++) {
                JSONObject imagen = imagenes.getJSONObject(i);
                String articulo = imagen.getString("Articulo");
                int orden = imagen.getInt("Orden");
                int version = imagen.getInt("Version");
                // Skipping the entries that are up to date means a rerun downloads only what is
                // missing or changed.
                if (!Necesita(base, articulo, orden, version)) continue;
                try {
                    byte[] datos = remotos.DescargarImagen(articulo, orden);
                    // The count rises only after the picture is written and its row replaced, so a
                    // failed save is not counted.
                    ImagenArticulo.GuardarImagen(articulo, orden, version, datos, contexto, base);
                    descargadas++;
                } catch (Exception ex) {
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Imagen " + articulo + "/" + orden + " [" + ex.getMessage() + "]");
                }
            }
        } catch (Exception ex) {
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Descarga de imágenes [" + ex.getMessage() + "]");
        }
        // Counts only successful saves, so after a listing failure it reports how many were saved
        // before it.
        return descargadas;
    }

    /**
     * True when the device has no row, the row's path is null or the file is gone, or the stored
     * version is null or lower. For example, a stored 2 against server 3 gives true, while 3
     * against 3 gives false.
     */
    private static boolean Necesita(SQLiteDatabase base, String articulo, int orden, int version) {
        Cursor c = base.rawQuery("SELECT VersionMovil, RutaMovil FROM ArticuloImagenes WHERE CodigoArticulo = ? AND Orden = ?",
                new String[]{articulo.trim(), String.valueOf(orden)});
        try {
            if (!c.moveToFirst()) return true;
            String ruta = c.getString(1);
            if (ruta == null || !new File(ruta).exists()) return true;
            return c.isNull(0) || c.getInt(0) < version;
        } finally {
            c.close();
        }
    }
}
