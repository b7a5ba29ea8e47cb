/*
 * Stand-in for the Gprinter SDK's byte helpers (com.gprinter.command), which no registry serves.
 * Only the member the app calls.
 */
package com.gprinter.command;

import java.util.Vector;

public class GpUtils {

    public static byte[] ByteTo_byte(Vector<Byte> datos) {
        byte[] resultado = new byte[datos.size()];
        for (int i = 0; i < resultado.length; i++) {
            resultado[i] = datos.get(i);
        }
        return resultado;
    }
}
