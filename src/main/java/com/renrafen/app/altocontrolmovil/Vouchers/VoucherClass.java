package com.renrafen.app.altocontrolmovil.Vouchers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A discount voucher used to pay a document: read from its barcode (definition code, voucher code,
 * amount in cents), or made for a return. The vouchers used by a document are kept with it in
 * table vouchersdocumento.
 */
public class VoucherClass {
    private String codigoBarras = "";
    private String codigoVoucher = "";
    private VoucherDefinicionClass definicion;
    private Date fecha = new Date();
    private Double monto = 0.0;
    private double porcentaje;

    public VoucherClass(String codigoBarras) {
        this.codigoBarras = codigoBarras == null ? "" : codigoBarras.trim();
    }

    /**
     * Takes the definition, the voucher's code and its amount from the barcode; false when no
     * definition of the load matches it (the longest matching code wins) or the amount is not
     * positive.
     */
    public boolean GenerarDatosDesdeCodigoBarras() {
        if (VoucherDefinicionClass.TiposDeVoucher.isEmpty()) VoucherDefinicionClass.CargarTiposVouchers();
        VoucherDefinicionClass encontrada = null;
        for (VoucherDefinicionClass posible : VoucherDefinicionClass.TiposDeVoucher.values()) {
            int largo = posible.getCodigo().length() + posible.getLargoCodigo() + posible.getLargoMonto();
            if (codigoBarras.startsWith(posible.getCodigo()) && codigoBarras.length() == largo
                    && posible.getLargoCodigo() > 0 && posible.getLargoMonto() > 0
                    && codigoBarras.substring(posible.getCodigo().length()).matches("[0-9]+")) {
                if (encontrada == null || posible.getCodigo().length() > encontrada.getCodigo().length()) encontrada = posible;
            }
        }
        if (encontrada == null) return false;

        int inicioCodigo = encontrada.getCodigo().length();
        int inicioMonto = inicioCodigo + encontrada.getLargoCodigo();
        double montoLeido = Long.parseLong(codigoBarras.substring(inicioMonto)) / 100.0;
        if (montoLeido <= 0) return false;

        definicion = encontrada;
        codigoVoucher = codigoBarras.substring(inicioCodigo, inicioMonto);
        monto = montoLeido;
        porcentaje = 0;
        fecha = new Date();
        return true;
    }

    /**
     * A new voucher of the kind given for returns (the first kind when none is marked), or with no
     * definition when the load has no kinds.
     */
    public static VoucherClass ObtenerVoucherParaDevolucion() {
        if (VoucherDefinicionClass.TiposDeVoucher.isEmpty()) VoucherDefinicionClass.CargarTiposVouchers();
        VoucherClass voucher = new VoucherClass("");
        for (VoucherDefinicionClass posible : VoucherDefinicionClass.TiposDeVoucher.values()) {
            if (voucher.definicion == null || (posible.esDevolucion() && !voucher.definicion.esDevolucion())) voucher.definicion = posible;
        }
        return voucher;
    }

    /** True when a document already used this voucher (same definition and code). */
    public boolean existeEnBD() {
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT 1 FROM vouchersdocumento WHERE definicion = ? AND codigovoucher = ?",
                new String[]{definicion == null ? "" : definicion.getCodigo(), codigoVoucher});
        boolean existe = c.moveToFirst();
        c.close();
        return existe;
    }

    /** Keeps the voucher as used by the document given. */
    public void Guardar(SQLiteDatabase db, int empresa, String correlativo, String serie, long numero, int emitido) {
        ContentValues valores = new ContentValues();
        valores.put("codigovoucher", codigoVoucher);
        valores.put("codigobarras", codigoBarras);
        valores.put("definicion", definicion == null ? "" : definicion.getCodigo());
        valores.put("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(fecha));
        valores.put("monto", monto);
        valores.put("porcentaje", porcentaje);
        valores.put("empresa", empresa);
        valores.put("correlativo", correlativo);
        valores.put("serie", serie);
        valores.put("numero", numero);
        valores.put("emitido", emitido);
        db.insertOrThrow("vouchersdocumento", null, valores);
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getCodigoVoucher() {
        return codigoVoucher;
    }

    public void setCodigoVoucher(String codigoVoucher) {
        this.codigoVoucher = codigoVoucher;
    }

    public VoucherDefinicionClass getDefinicion() {
        return definicion;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Double getMonto() {
        return monto;
    }

    public void setMonto(double monto) {
        this.monto = monto;
    }

    public double getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(double porcentaje) {
        this.porcentaje = porcentaje;
    }
}
