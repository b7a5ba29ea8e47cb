package com.renrafen.app.altocontrolmovil.Liquidacion;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A seller's liquidación (table liquidacion: numero, vendedor, estado). The back-office sets its
 * state: "Nuevo" (not yet confirmed for the seller), "Activo", "Finalizado".
 */
public class LiquidacionClass {
    public static final String EstadoFinalizado = "Finalizado";

    /**
     * The state of the seller's liquidación, "" when the base does not have it.
     */
    public static String EstadoLiquidacion(String vendedor, long numero, SQLiteDatabase base) {
        Cursor c = base.rawQuery("SELECT IFNULL(estado, '') FROM liquidacion WHERE TRIM(IFNULL(vendedor, '')) = ? AND numero = ?",
                new String[]{vendedor == null ? "" : vendedor.trim(), String.valueOf(numero)});
        try {
            return c.moveToFirst() ? c.getString(0).trim() : "";
        } finally {
            c.close();
        }
    }

    public static boolean ExisteLiquidacionSinFinalizar(SQLiteDatabase base) {
        Cursor c = base.rawQuery("SELECT COUNT(*) FROM liquidacion WHERE IFNULL(estado, '') <> ?", new String[]{EstadoFinalizado});
        try {
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Removes the finished liquidaciones of the seller (of every seller when vendedor is null).
     */
    public static void BorrarLiquidacionesFinalizadas(String vendedor, SQLiteDatabase base) {
        if (vendedor == null) {
            base.delete("liquidacion", "estado = ?", new String[]{EstadoFinalizado});
        } else {
            base.delete("liquidacion", "estado = ? AND TRIM(IFNULL(vendedor, '')) = ?", new String[]{EstadoFinalizado, vendedor.trim()});
        }
    }

    /**
     * True when an emitted stock document of the device has not yet been received by the central.
     * Stock documents belong to the liquidación in force, the one the load brought.
     */
    public static boolean DocumentosStockEmitidosAsociadosALiquidacionSinFinalizarEnCentral(String vendedor, long numero, SQLiteDatabase base) {
        if (EstadoLiquidacion(vendedor, numero, base).isEmpty()) return false;
        Cursor c = base.rawQuery("SELECT COUNT(*) FROM movstock ms WHERE ms.emitido = 1 AND NOT EXISTS(SELECT * FROM documentossincronizados ds " +
                "WHERE ds.empresa = ms.empresa AND ds.correlativo = ms.correlativo AND ds.serie = ms.serie AND ds.numero = ms.numero)", null);
        try {
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }
}
