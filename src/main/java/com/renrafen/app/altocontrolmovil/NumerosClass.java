package com.renrafen.app.altocontrolmovil;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of amounts: two decimals, halves away from zero. esNumero tells whether a text is a
 * number.
 */
public class NumerosClass {

    public static double redondearDouble(double numero) {
        return BigDecimal.valueOf(numero).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double redondearEntero(double numero) {
        return BigDecimal.valueOf(numero).setScale(0, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Always two decimals with a point, e.g. 12.5 gives "12.50".
     */
    public static String redondearString(double numero) {
        return BigDecimal.valueOf(numero).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static boolean esNumero(String texto) {
        try {
            Double.parseDouble(texto);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
