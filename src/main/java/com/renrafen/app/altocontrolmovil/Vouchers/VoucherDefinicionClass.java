package com.renrafen.app.altocontrolmovil.Vouchers;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashMap;

/**
 * A kind of discount voucher of the load (table vouchers). Its code starts the barcode of its
 * vouchers, followed by the voucher's own code (largocodigo digits) and the amount in cents
 * (largomonto digits). The kind marked devolucion is the one given for returns.
 */
public class VoucherDefinicionClass {
    /** The kinds of the load by code, filled by CargarTiposVouchers. */
    public static HashMap<String, VoucherDefinicionClass> TiposDeVoucher = new HashMap<>();

    private String codigo = "";
    private String descripcion = "";
    private int largoCodigo;
    private int largoMonto;
    private boolean devolucion;

    /** Reads the kinds of voucher of the load again. */
    public static void CargarTiposVouchers() {
        HashMap<String, VoucherDefinicionClass> tipos = new HashMap<>();
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT codigo, descripcion, largocodigo, largomonto, devolucion FROM vouchers", null);
        while (c.moveToNext()) {
            VoucherDefinicionClass definicion = new VoucherDefinicionClass();
            definicion.codigo = c.isNull(0) ? "" : c.getString(0).trim();
            definicion.descripcion = c.isNull(1) ? "" : c.getString(1).trim();
            definicion.largoCodigo = c.getInt(2);
            definicion.largoMonto = c.getInt(3);
            definicion.devolucion = c.getInt(4) == 1;
            if (definicion.codigo.length() > 0) tipos.put(definicion.codigo, definicion);
        }
        c.close();
        TiposDeVoucher = tipos;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public int getLargoCodigo() {
        return largoCodigo;
    }

    public int getLargoMonto() {
        return largoMonto;
    }

    public boolean esDevolucion() {
        return devolucion;
    }
}
