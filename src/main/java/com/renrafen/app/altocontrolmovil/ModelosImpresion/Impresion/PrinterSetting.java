/*
 * Keeps the Star printer's port, port settings, emulation, drawer polarity and last answer in
 * shared preferences, each read back with a default when unset. The constructor and both
 * port-saving methods also copy the port into public statics, which the senders pass when they
 * open the port. Until one of these runs, the statics hold "USB:" and "". Communication and
 * ImpresionStar record each attempt's outcome through guardarEstado, and ImpresionStar stores a
 * port found on USB through guardarPuerto.
 */
package com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrafen.app.altocontrolmovil.Logico;
import com.starmicronics.starioextension.StarIoExt;

/**
 * The Star printer's settings and last known state, kept in the SharedPreferences "RenraFenMovil".
 * Creating one also loads the port into the statics puertoUsb / puertoUsbSetting that the senders use.
 */
public class PrinterSetting {
    static final String PREF_PUERTO = "star_puerto";
    static final String PREF_PUERTO_SETTING = "star_puertoSetting";
    static final String PREF_EMULACION = "star_emulacion";
    static final String PREF_CAJON_ACTIVO_ALTO = "star_cajonActivoAlto";
    static final String PREF_ESTADO = "star_estado";

    public static String puertoUsb = "USB:";
    public static String puertoUsbSetting = "";

    private final SharedPreferences prefs;

    /**
     * Every construction rereads the stored port and its settings. A new instance therefore
     * refreshes the statics after another component has saved a different port.
     */
    public PrinterSetting(Context contexto) {
        prefs = preferencias(contexto);
        puertoUsb = getPortName();
        puertoUsbSetting = getPortSettings();
    }

    static SharedPreferences preferencias(Context contexto) {
        // A null context falls back to the application context, so the static helpers work without
        // a window.
        Context c = contexto != null ? contexto : Logico.getAppContext();
        return c.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
    }

    public String getPortName() {
        return prefs.getString(PREF_PUERTO, "USB:");
    }

    public String getPortSettings() {
        return prefs.getString(PREF_PUERTO_SETTING, "");
    }

    public StarIoExt.Emulation getEmulation() {
        try {
            // A stored name that is not an Emulation constant falls back to StarPRNT instead of
            // throwing.
            return StarIoExt.Emulation.valueOf(prefs.getString(PREF_EMULACION, StarIoExt.Emulation.StarPRNT.name()));
        } catch (IllegalArgumentException e) {
            return StarIoExt.Emulation.StarPRNT;
        }
    }

    public boolean getCashDrawerOpenActiveHigh() {
        return prefs.getBoolean(PREF_CAJON_ACTIVO_ALTO, true);
    }

    /**
     * Whether the printer answered the last query or send.
     */
    public boolean getEstado() {
        // Stays false until some query or send has saved a result.
        return prefs.getBoolean(PREF_ESTADO, false);
    }

    /**
     * Saves the settings edited in Parametros_Impresion.
     */
    public void guardar(String puerto, String puertoSetting, StarIoExt.Emulation emulacion, boolean cajonActivoAlto) {
        // commit writes synchronously, so the values are stored before the statics change and
        // before the caller goes on.
        prefs.edit().putString(PREF_PUERTO, puerto).putString(PREF_PUERTO_SETTING, puertoSetting)
                .putString(PREF_EMULACION, emulacion.name()).putBoolean(PREF_CAJON_ACTIVO_ALTO, cajonActivoAlto).commit();
        puertoUsb = puerto;
        puertoUsbSetting = puertoSetting;
    }

    static void guardarEstado(Context contexto, boolean estado) {
        preferencias(contexto).edit().putBoolean(PREF_ESTADO, estado).commit();
    }

    /**
     * Only the port name changes; the stored port settings and puertoUsbSetting stay as they were.
     */
    static void guardarPuerto(Context contexto, String puerto) {
        preferencias(contexto).edit().putString(PREF_PUERTO, puerto).commit();
        puertoUsb = puerto;
    }
}
