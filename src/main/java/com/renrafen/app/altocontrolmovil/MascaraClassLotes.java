package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * Reads a scanned lot label with the lot masks (table mascaras, tipo "Pallet" or "Caja"): as in
 * MascaraClass, a digit must match, A marks the article, L the lot, T the pallet and C the
 * quantity with decimalescantidad decimals; any other letter is skipped. A "Pallet" mask names one
 * pallet; a "Caja" mask names a box of the lot.
 */
public class MascaraClassLotes {

    public enum tipoMascaraDef {
        Pallet,
        Caja
    }

    private String _articuloCodigo = "";
    private String _loteCodigo = "";
    private String _palletCodigo;
    private double _cantidad = 1;
    private tipoMascaraDef _tipoMascara;

    /**
     * Throws when no lot mask of the document (or of every document) fits the code.
     */
    public MascaraClassLotes(String codigoLeido, String codigoDocumento) throws Exception {
        String codigo = codigoLeido == null ? "" : codigoLeido.trim();
        Cursor c = consultar(codigoDocumento);
        try {
            while (c.moveToNext()) {
                String mascara = c.isNull(1) ? "" : c.getString(1).trim();
                if (coincide(mascara, codigo)) {
                    _tipoMascara = "Pallet".equalsIgnoreCase(c.getString(0).trim()) ? tipoMascaraDef.Pallet : tipoMascaraDef.Caja;
                    _articuloCodigo = MascaraClass.parte(mascara, codigo, 'A');
                    _loteCodigo = MascaraClass.parte(mascara, codigo, 'L');
                    if (_tipoMascara == tipoMascaraDef.Pallet) {
                        _palletCodigo = MascaraClass.parte(mascara, codigo, 'T');
                    }
                    String cantidad = MascaraClass.parte(mascara, codigo, 'C');
                    if (!cantidad.isEmpty()) {
                        _cantidad = MascaraClass.numero(cantidad, c.getInt(2));
                    }
                    return;
                }
            }
        } finally {
            c.close();
        }
        throw new Exception("El código " + codigo + " no corresponde a ninguna máscara de lotes");
    }

    /**
     * True when some lot mask fits the code.
     */
    public static boolean VerificarMascara(String codigoLeido) {
        String codigo = codigoLeido == null ? "" : codigoLeido.trim();
        Cursor c = consultar(null);
        try {
            while (c.moveToNext()) {
                if (coincide(c.isNull(1) ? "" : c.getString(1).trim(), codigo)) {
                    return true;
                }
            }
        } finally {
            c.close();
        }
        return false;
    }

    private static Cursor consultar(String codigoDocumento) {
        String sql = "SELECT tipo, mascara, IFNULL(decimalescantidad, 0) FROM mascaras WHERE tipo IN (?, ?)";
        if (codigoDocumento == null) {
            return getDB.getInstance().getAndroidApp().rawQuery(sql, new String[]{"Pallet", "Caja"});
        }
        return getDB.getInstance().getAndroidApp().rawQuery(sql + " AND (documento = ? OR documento IS NULL OR documento = '') ORDER BY documento DESC",
                new String[]{"Pallet", "Caja", codigoDocumento.trim()});
    }

    private static boolean coincide(String mascara, String codigo) {
        if (!MascaraClass.coincide(mascara, codigo)) {
            return false;
        }
        for (int i = 0; i < mascara.length(); i++) {
            if ((mascara.charAt(i) == 'L' || mascara.charAt(i) == 'T') && !Character.isLetterOrDigit(codigo.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public String get_articuloCodigo() {
        return _articuloCodigo;
    }

    public double get_cantidad() {
        return _cantidad;
    }

    public String get_loteCodigo() {
        return _loteCodigo;
    }

    /** The pallet of a "Pallet" mask; null for a "Caja" mask. */
    public String get_palletCodigo() {
        return _palletCodigo;
    }

    public tipoMascaraDef get_tipoMascara() {
        return _tipoMascara;
    }
}
