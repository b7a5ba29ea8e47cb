package com.renrafen.app.altocontrolmovil.DescargaArchivos;

/**
 * Reports of a download. onStart, onUpdate and onError come from the download's thread;
 * onSuccess comes on the main thread.
 */
public interface OnArchivoDescargado {
    void onSuccess(String rutaArchivo);

    void onError(Exception e);

    void onUpdate(int percent, String texto);

    void onStart(String texto);
}
