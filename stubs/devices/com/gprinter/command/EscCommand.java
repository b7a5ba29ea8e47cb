/*
 * Stand-in for the Gprinter SDK's ESC/POS command builder (com.gprinter.command), which no registry
 * serves: each call appends the ESC/POS bytes of the command. Only the members the app calls.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

    public enum JUSTIFICATION {LEFT, CENTER, RIGHT}

    public enum FONT {FONTA}

    public enum ENABLE {OFF, ON}

    private final Vector<Byte> comando = new Vector<Byte>();

    public EscCommand() {
    }

    private void agregar(byte... datos) {
        for (byte b : datos) {
            comando.add(b);
        }
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public void addSelectJustification(JUSTIFICATION justificacion) {
        agregar((byte) 0x1B, (byte) 0x61, (byte) justificacion.ordinal());
    }

    /** The text in GB2312, the SDK's encoding (characters outside it become '?'). */
    public void addText(String texto) {
        agregar(texto.getBytes(Charset.forName("GB2312")));
    }

    /** ESC ! n with font A: emphasized 8, double height 16, double width 32, underline 128. */
    public void addSelectPrintModes(FONT fuente, ENABLE enfatizado, ENABLE dobleAlto, ENABLE dobleAncho, ENABLE subrayado) {
        int modo = 0;
        if (enfatizado == ENABLE.ON) modo |= 0x08;
        if (dobleAlto == ENABLE.ON) modo |= 0x10;
        if (dobleAncho == ENABLE.ON) modo |= 0x20;
        if (subrayado == ENABLE.ON) modo |= 0x80;
        agregar((byte) 0x1B, (byte) 0x21, (byte) modo);
    }

    /** ESC d n: prints the buffer and feeds n lines. */
    public void addPrintAndFeedLines(byte lineas) {
        agregar((byte) 0x1B, (byte) 0x64, lineas);
    }

    public Vector<Byte> getCommand() {
        return comando;
    }
}
