/*
 * Downloads a URL on OkHttp's background thread into a temporary file beside the target, and gives
 * it the target name only after the whole body has arrived. One shared client, with a 30-second
 * connect timeout and a 120-second read timeout, serves every download. The callback gets onStart
 * on the caller's thread, progress and errors on OkHttp's callback thread, and success posted to
 * the main thread through a Handler. A failure before the rename deletes the temporary file and
 * leaves any earlier target as it was.
 */
package com.renrafen.app.altocontrolmovil.DescargaArchivos;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file with OkHttp, asynchronously, to rutaDestino/nombreArchivo.extension, telling
 * the progress (percentage of Content-Length) as it goes.
 */
public class OkHttpDownloader {
    /**
     * Every download shares this client, so connections and threads are reused. The read timeout
     * applies to each read, not to the whole transfer.
     */
    private static final OkHttpClient cliente = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build();

    public static void Descargar(String url, String nombreArchivo, String extension, String rutaDestino, final OnArchivoDescargado callback) {
        File carpeta = new File(rutaDestino);
        // Creates the folder and any parents. If that fails, the error shows up when the temporary
        // file is opened and goes to onError.
        carpeta.mkdirs();
        final File destino = new File(carpeta, nombreArchivo + "." + extension);
        // Writing to name.ext.descarga means a half-downloaded file never carries the real name.
        final File temporal = new File(carpeta, nombreArchivo + "." + extension + ".descarga");
        final Handler principal = new Handler(Looper.getMainLooper());
        Request pedido = new Request.Builder().url(url).build();
        // Called on the caller's thread, before the request is queued.
        callback.onStart("Descargando " + destino.getName());
        cliente.newCall(pedido).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response respuesta) {
                OutputStream salida = null;
                try {
                    // Any status outside 200-299 is an error, with the code in its message.
                    if (!respuesta.isSuccessful()) {
                        throw new IOException("El servidor respondió " + respuesta.code());
                    }
                    ResponseBody cuerpo = respuesta.body();
                    long total = cuerpo.contentLength();
                    InputStream entrada = cuerpo.byteStream();
                    salida = new FileOutputStream(temporal);
                    byte[] buffer = new byte[8192];
                    long recibidos = 0;
                    int ultimoPorcentaje = -1;
                    int leidos;
                    while ((leidos = entrada.read(buffer)) != -1) {
                        salida.write(buffer, 0, leidos);
                        recibidos += leidos;
                        // Percent of Content-Length by integer division: 8192 of 200000 bytes
                        // gives 4. When the length is unknown it stays 0.
                        int porcentaje = total > 0 ? (int) (recibidos * 100 / total) : 0;
                        // Reports only when the whole percentage changes. The text reads, for
                        // example, "8 KB de 195 KB", or just "8 KB" when the length is unknown.
                        if (porcentaje != ultimoPorcentaje) {
                            ultimoPorcentaje = porcentaje;
                            callback.onUpdate(porcentaje, (recibidos / 1024) + " KB" + (total > 0 ? " de " + (total / 1024) + " KB" : ""));
                        }
                    }
                    salida.close();
                    entrada.close();
                    // When the length is known, a byte count different from the announced one
                    // fails the download.
                    if (total > 0 && recibidos != total) {
                        throw new IOException("La descarga quedó incompleta");
                    }
                    // Any existing target is deleted just before the temporary file takes its
                    // name.
                    destino.delete();
                    if (!temporal.renameTo(destino)) {
                        throw new IOException("No se pudo guardar " + destino.getPath());
                    }
                    // Success is the only report posted to the main thread.
                    principal.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(destino.getAbsolutePath());
                        }
                    });
                } catch (Exception ex) {
                    // The output is closed before the temporary file, which may be partial, is
                    // deleted.
                    if (salida != null) {
                        try {
                            salida.close();
                        } catch (IOException ignorado) {
                        }
                    }
                    temporal.delete();
                    callback.onError(ex);
                } finally {
                    // Closing the response releases the connection whether the body was read or
                    // not.
                    respuesta.close();
                }
            }
        });
    }
}
