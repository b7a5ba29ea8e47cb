package com.renrafen.app.altocontrolmovil;

import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * A print job on the generic USB ESC/POS printer: the commands are gathered between init() and
 * close(), and close() sends them to the printer in one transfer.
 */
public class EscposPrinter {

    public enum ALIGNMENT {LEFT, CENTER, RIGHT}

    public enum FONT {FONT_A}

    private ByteArrayOutputStream comandos;

    public EscposPrinter() {
    }

    /** ESC @ and code page 850 (ESC t 2). */
    public void init() {
        comandos = new ByteArrayOutputStream();
        agregar(0x1B, 0x40, 0x1B, 0x74, 0x02);
    }

    private void agregar(int... datos) {
        for (int b : datos) {
            comandos.write(b);
        }
    }

    public void selectAlignment(ALIGNMENT alineacion) {
        agregar(0x1B, 0x61, alineacion.ordinal());
    }

    /**
     * The text with ESC ! for font A, emphasized, underlined, double height and double width; the
     * mode is reset after it.
     */
    public void printString(String texto, FONT fuente, boolean negrita, boolean subrayado, boolean dobleAlto, boolean dobleAncho) {
        int modo = (negrita ? 0x08 : 0) | (dobleAlto ? 0x10 : 0) | (dobleAncho ? 0x20 : 0) | (subrayado ? 0x80 : 0);
        agregar(0x1B, 0x21, modo);
        byte[] bytes = texto.getBytes(Charset.forName("IBM850"));
        comandos.write(bytes, 0, bytes.length);
        agregar(0x1B, 0x21, 0);
    }

    /** ESC d n */
    public void feedLine(int lineas) {
        agregar(0x1B, 0x64, Math.max(0, Math.min(lineas, 255)));
    }

    /**
     * Sends what was gathered; nothing when init() was not called.
     */
    public void close() {
        if (comandos != null && comandos.size() > 0) {
            mi_imprimir.enviarUsbGral(comandos.toByteArray(), MainScreen.ventanaActual);
        }
        comandos = null;
    }
}
