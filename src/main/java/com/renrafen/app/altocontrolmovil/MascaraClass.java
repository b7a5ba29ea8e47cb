package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * Reads a scanned code with the sale masks (table mascaras, tipo "Venta") of a document. A mask is
 * a pattern as long as the code: a digit must match that position, A marks the article code, C the
 * quantity (e.g. a weight) with decimalescantidad decimals, P the price with decimalesprecio
 * decimals; any other letter (a check digit) is skipped. For example "20AAAAACCCCCX" reads
 * "2000123012508" as article "00123" with quantity 1.250 (3 decimals).
 */
public class MascaraClass {

    private String _articuloCodigo = "";
    private String _articuloCodigoConvertido = "";
    private double _cantidad = 1;
    private boolean _indicaPrecio;
    private double _precio;

    /**
     * Throws when no mask of the document (or of every document) fits the code.
     */
    public MascaraClass(String codigoLeido, String codigoDocumento) throws Exception {
        String codigo = codigoLeido == null ? "" : codigoLeido.trim();
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT mascara, IFNULL(decimalescantidad, 0), IFNULL(decimalesprecio, 0) FROM mascaras " +
                        "WHERE tipo = ? AND (documento = ? OR documento IS NULL OR documento = '') ORDER BY documento DESC",
                new String[]{"Venta", codigoDocumento == null ? "" : codigoDocumento.trim()});
        try {
            while (c.moveToNext()) {
                String mascara = c.isNull(0) ? "" : c.getString(0).trim();
                if (coincide(mascara, codigo)) {
                    leer(mascara, codigo, c.getInt(1), c.getInt(2));
                    return;
                }
            }
        } finally {
            c.close();
        }
        throw new Exception("El código " + codigo + " no corresponde a ningún artículo ni máscara");
    }

    /**
     * A mask fits when it is as long as the code, its digits match and the marked parts are digits.
     */
    static boolean coincide(String mascara, String codigo) {
        if (mascara.isEmpty() || mascara.length() != codigo.length()) {
            return false;
        }
        for (int i = 0; i < mascara.length(); i++) {
            char m = mascara.charAt(i);
            char d = codigo.charAt(i);
            if (Character.isDigit(m)) {
                if (m != d) {
                    return false;
                }
            } else if ((m == 'A' || m == 'C' || m == 'P') && !Character.isDigit(d)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The characters of the code at the positions marked with letra.
     */
    static String parte(String mascara, String codigo, char letra) {
        StringBuilder parte = new StringBuilder();
        for (int i = 0; i < mascara.length(); i++) {
            if (mascara.charAt(i) == letra) {
                parte.append(codigo.charAt(i));
            }
        }
        return parte.toString();
    }

    static double numero(String digitos, int decimales) {
        return Long.parseLong(digitos) / Math.pow(10, decimales);
    }

    private void leer(String mascara, String codigo, int decimalesCantidad, int decimalesPrecio) {
        _articuloCodigo = parte(mascara, codigo, 'A');
        String sinCeros = _articuloCodigo.replaceFirst("^0+(?=.)", "");
        // A distinct object only when stripping changed the code; callers compare by reference.
        _articuloCodigoConvertido = sinCeros.equals(_articuloCodigo) ? _articuloCodigo : sinCeros;
        String cantidad = parte(mascara, codigo, 'C');
        if (!cantidad.isEmpty()) {
            _cantidad = numero(cantidad, decimalesCantidad);
        }
        String precio = parte(mascara, codigo, 'P');
        if (!precio.isEmpty()) {
            _indicaPrecio = true;
            _precio = numero(precio, decimalesPrecio);
        }
    }

    public String get_articuloCodigo() {
        return _articuloCodigo;
    }

    /** The article code without leading zeros. */
    public String get_articuloCodigoConvertido() {
        return _articuloCodigoConvertido;
    }

    /** The quantity in the code, 1 when the mask has none. */
    public double get_cantidad() {
        return _cantidad;
    }

    /** True when the code carries the price. */
    public boolean get_indicaPrecio() {
        return _indicaPrecio;
    }

    /** The price in the code (tax included), 0 when it has none. */
    public double get_precio() {
        return _precio;
    }
}
