package com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Logico;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Sends commands to the Star printer and reads its status through the StarIO port. The result of
 * each attempt is kept as the printer's state (PrinterSetting.getEstado); a failed send is told to
 * the user.
 */
public class Communication {

    /**
     * Opens the port, checks that the printer is online, writes the commands and waits for the
     * printer to finish them. False, with a message, when no printer answers or it is offline.
     */
    public static boolean sendCommands(byte[] comandos, String puerto, String puertoSetting, int timeout, Context contexto) {
        StarIOPort port = null;
        String error = null;
        try {
            port = StarIOPort.getPort(puerto, puertoSetting, timeout, contextoValido(contexto));
            StarPrinterStatus estado = port.beginCheckedBlock();
            if (estado.offline) {
                error = mensajeEstado(estado);
            } else {
                port.writePort(comandos, 0, comandos.length);
                port.setEndCheckedBlockTimeoutMillis(30000);
                estado = port.endCheckedBlock();
                if (estado.offline) {
                    error = mensajeEstado(estado);
                }
            }
        } catch (StarIOPortException | RuntimeException e) {
            error = "No se encontró la impresora (" + puerto + ")";
        } finally {
            liberar(port);
        }
        PrinterSetting.guardarEstado(contexto, error == null);
        if (error != null) {
            avisar(contexto, error);
        }
        return error == null;
    }

    /**
     * The printer's status, or null when it cannot be reached.
     */
    public static StarPrinterStatus retrieveStatus(String puerto, String puertoSetting, int timeout, Context contexto) {
        StarIOPort port = null;
        StarPrinterStatus estado = null;
        try {
            port = StarIOPort.getPort(puerto, puertoSetting, timeout, contextoValido(contexto));
            estado = port.retreiveStatus();
        } catch (StarIOPortException | RuntimeException e) {
            estado = null;
        } finally {
            liberar(port);
        }
        PrinterSetting.guardarEstado(contexto, estado != null && !estado.offline);
        return estado;
    }

    static String mensajeEstado(StarPrinterStatus estado) {
        if (estado.coverOpen) return "La impresora tiene la tapa abierta";
        if (estado.receiptPaperEmpty) return "La impresora no tiene papel";
        return "La impresora está fuera de línea";
    }

    static void liberar(StarIOPort port) {
        if (port != null) {
            try {
                StarIOPort.releasePort(port);
            } catch (StarIOPortException e) {
                // Already closed
            }
        }
    }

    static Context contextoValido(Context contexto) {
        return contexto != null ? contexto : Logico.getAppContext();
    }

    /**
     * A toast on the main thread, as the senders run on worker threads too.
     */
    static void avisar(Context contexto, String mensaje) {
        final Context c = contextoValido(contexto);
        if (c == null) return;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c, mensaje, Toast.LENGTH_LONG).show());
    }
}
