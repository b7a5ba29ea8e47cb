package com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido.ControladorProcesoAsincronos;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The queue that runs the app's background processes one after another; it is shut down before
 * the app restarts.
 */
public class ControladorColaProcesos {
    private static ControladorColaProcesos instancia = null;
    private final ExecutorService cola = Executors.newSingleThreadExecutor();

    public static synchronized ControladorColaProcesos getInstance() {
        if (instancia == null) {
            instancia = new ControladorColaProcesos();
        }
        return instancia;
    }

    public synchronized void shutdown() {
        cola.shutdownNow();
        instancia = null;
    }
}
