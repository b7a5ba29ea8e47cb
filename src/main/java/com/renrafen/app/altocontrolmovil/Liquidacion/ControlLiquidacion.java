/*
 * Answers whether a truck load or unload control of a seller's liquidación is still open, by
 * counting the matching rows of controlliquidacion. The two public checks differ only in the type
 * they pass.
 */
package com.renrafen.app.altocontrolmovil.Liquidacion;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The truck load and unload controls of a liquidación (table controlliquidacion: vendedor,
 * liquidacion, tipo, finalizado).
 */
public class ControlLiquidacion {
    public enum TipoControlLiquidacion {
        CargaCamion, DescargaCamion;

        @Override
        public String toString() {
            return name();
        }
    }

    private static boolean ExisteSinFinalizar(String vendedor, long liquidacion, TipoControlLiquidacion tipo, SQLiteDatabase base) {
        // The seller is compared trimmed on both sides, with null taken as "", and a null
        // finalizado counts as open. The type is matched by the constant's name, so renaming a
        // constant changes which rows match.
        Cursor c = base.rawQuery("SELECT COUNT(*) FROM controlliquidacion WHERE TRIM(IFNULL(vendedor, '')) = ? AND liquidacion = ? AND tipo = ? AND IFNULL(finalizado, 0) = 0",
                new String[]{vendedor == null ? "" : vendedor.trim(), String.valueOf(liquidacion), tipo.name()});
        try {
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }

    public static boolean ExisteControlLiquidacionCargaCamionSinFinalizar(String vendedor, long liquidacion, SQLiteDatabase base) {
        return ExisteSinFinalizar(vendedor, liquidacion, TipoControlLiquidacion.CargaCamion, base);
    }

    public static boolean ExisteControlLiquidacionDescargaCamionSinFinalizar(String vendedor, long liquidacion, SQLiteDatabase base) {
        return ExisteSinFinalizar(vendedor, liquidacion, TipoControlLiquidacion.DescargaCamion, base);
    }
}
