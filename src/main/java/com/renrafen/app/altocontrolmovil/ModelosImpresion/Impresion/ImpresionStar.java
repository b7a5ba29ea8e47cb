package com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion;

import android.content.Context;
import android.os.AsyncTask;

import com.renrafen.app.altocontrolmovil.Logico;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;

/**
 * Finds the Star printer and keeps whether it answers (PrinterSetting.getEstado).
 */
public class ImpresionStar {
    private static Context mContext;
    private static boolean conMensaje = true;

    public static void setmContext(Context contexto) {
        mContext = contexto;
    }

    public static void setConMensaje(boolean mensaje) {
        conMensaje = mensaje;
    }

    private static Context contexto() {
        return mContext != null ? mContext : Logico.getAppContext();
    }

    /**
     * Looks for the printer now, on the calling thread, and saves the state before returning, so
     * a PrinterSetting made right after reads it. With mensaje the user is told the result.
     */
    public static void ConsultarImpresora(boolean mensaje) {
        boolean conectada = buscar(contexto(), new PrinterSetting(contexto()).getPortName());
        if (mensaje) {
            Communication.avisar(contexto(), conectada ? "Impresora conectada" : "No se encontró la impresora");
        }
    }

    /**
     * For a USB port the printers on "USB:" are searched and the first one found becomes the
     * port; then the port is opened and the printer's status read. Returns and saves whether the
     * printer is online.
     */
    static boolean buscar(Context contexto, String puerto) {
        boolean conectada = false;
        try {
            if (puerto == null || puerto.toUpperCase().startsWith("USB")) {
                ArrayList<PortInfo> encontradas = StarIOPort.searchPrinter("USB:", contexto);
                if (encontradas != null && !encontradas.isEmpty()) {
                    puerto = encontradas.get(0).getPortName();
                    PrinterSetting.guardarPuerto(contexto, puerto);
                } else {
                    puerto = null;
                }
            }
            if (puerto != null) {
                StarIOPort port = null;
                try {
                    port = StarIOPort.getPort(puerto, new PrinterSetting(contexto).getPortSettings(), 10000, contexto);
                    StarPrinterStatus estado = port.retreiveStatus();
                    conectada = !estado.offline;
                } finally {
                    Communication.liberar(port);
                }
            }
        } catch (StarIOPortException | RuntimeException e) {
            conectada = false;
        }
        PrinterSetting.guardarEstado(contexto, conectada);
        return conectada;
    }

    /**
     * The same search on a worker thread, for the port prefix given to execute ("USB:").
     */
    public static class SearchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... puertos) {
            String puerto = puertos.length > 0 ? puertos[0] : "USB:";
            return buscar(contexto(), puerto);
        }

        @Override
        protected void onPostExecute(Boolean conectada) {
            if (conMensaje) {
                Communication.avisar(contexto(), conectada ? "Impresora conectada" : "No se encontró la impresora");
            }
        }
    }
}
