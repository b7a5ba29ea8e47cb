package com.renrafen.app.altocontrolmovil.Tarjetas.Clases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A card charge or refund sent to a POS terminal, kept in table postransacciones (by IDUnico) from
 * the moment it is posted. The column proveedor says which terminal service it went to, so
 * ObtenerDesdeID gives back the right subclass.
 */
public abstract class POSTransaccion {
    public static final String FORMATO_FECHA = "yyyy-MM-dd HH:mm:ss";

    /**
     * A card brand: its code (the issuer number the terminals send) and its name.
     */
    public static class DatosTarjeta {
        public int Codigo;
        public String Nombre;
        public boolean Credito;

        public DatosTarjeta(int codigo, String nombre, boolean credito) {
            Codigo = codigo;
            Nombre = nombre;
            Credito = credito;
        }

        @Override
        public String toString() {
            return Nombre;
        }
    }

    /**
     * The brands the terminals report, by issuer number.
     */
    public static final ArrayList<DatosTarjeta> TARJETAS = new ArrayList<DatosTarjeta>();

    static {
        TARJETAS.add(new DatosTarjeta(1, "VISA", true));
        TARJETAS.add(new DatosTarjeta(2, "MASTERCARD", true));
        TARJETAS.add(new DatosTarjeta(3, "AMERICAN EXPRESS", true));
        TARJETAS.add(new DatosTarjeta(4, "OCA", true));
        TARJETAS.add(new DatosTarjeta(5, "CABAL", true));
        TARJETAS.add(new DatosTarjeta(6, "DINERS", true));
        TARJETAS.add(new DatosTarjeta(7, "CREDITEL", true));
        TARJETAS.add(new DatosTarjeta(8, "VISA DEBITO", false));
        TARJETAS.add(new DatosTarjeta(9, "MAESTRO", false));
        TARJETAS.add(new DatosTarjeta(10, "CABAL DEBITO", false));
    }

    public String IDUnico = "";
    public String NumeroTarjeta = "";
    public String NumeroTicket = "";
    /**
     * The brand code (see TARJETAS) as text.
     */
    public String TipoTarjeta = "";
    public String TipoCobro = "";
    public String CodigoAuth = "";
    public String Mensaje = "";
    public String TokenValidacion = "";
    /**
     * The terminal service's own id of the transaction (transaction id or token).
     */
    public String CodigoPOS = "";
    public double MontoCobrado;
    public double MontoFactura;
    public double MontoNeto;
    public double MontoIVA;
    public boolean ConsumidorFinal;
    public int Cuotas;
    public Date Fecha = new Date();
    public String POSHash = "";
    public String NumeroFactura = "";
    public String NombreTitular = "";
    /**
     * "VTA" for a charge, "DEV" for a refund of the transaction in IDOriginal.
     */
    public String Operacion = "VTA";
    public String IDOriginal = "";
    /**
     * The service address the transaction was posted to; queries go to the same one.
     */
    public String URLServicio = "";
    protected String Estado = "";

    protected abstract String Proveedor();

    public String get_Estado() {
        return Estado;
    }

    public static String GenerarID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The brand of the card, looked up by TipoTarjeta; unknown codes give a brand named after
     * TipoCobro (or "Tarjeta").
     */
    public DatosTarjeta get_DatosTarjeta() {
        try {
            int codigo = Integer.parseInt(TipoTarjeta.trim());
            for (DatosTarjeta t : TARJETAS) {
                if (t.Codigo == codigo)
                    return t;
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        return new DatosTarjeta(0, TipoCobro != null && TipoCobro.length() > 0 ? TipoCobro : "Tarjeta", true);
    }

    /**
     * Writes the transaction (insert or replace by IDUnico).
     */
    public void Guardar() {
        ContentValues valores = new ContentValues();
        valores.put("idunico", IDUnico);
        valores.put("proveedor", Proveedor());
        valores.put("codigopos", CodigoPOS);
        valores.put("estado", Estado);
        valores.put("numerotarjeta", NumeroTarjeta);
        valores.put("numeroticket", NumeroTicket);
        valores.put("tipotarjeta", TipoTarjeta);
        valores.put("tipocobro", TipoCobro);
        valores.put("codigoauth", CodigoAuth);
        valores.put("mensaje", Mensaje);
        valores.put("tokenvalidacion", TokenValidacion);
        valores.put("montocobrado", MontoCobrado);
        valores.put("montofactura", MontoFactura);
        valores.put("montoneto", MontoNeto);
        valores.put("montoiva", MontoIVA);
        valores.put("consumidorfinal", ConsumidorFinal ? 1 : 0);
        valores.put("cuotas", Cuotas);
        valores.put("fecha", new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(Fecha == null ? new Date() : Fecha));
        valores.put("poshash", POSHash);
        valores.put("numerofactura", NumeroFactura);
        valores.put("nombretitular", NombreTitular);
        valores.put("operacion", Operacion);
        valores.put("idoriginal", IDOriginal);
        valores.put("url", URLServicio);
        try {
            getDB.getInstance().getAndroidApp().insertWithOnConflict("postransacciones", null, valores, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException ex) {
            // A load without the table: the POS answer still goes on to the screen.
            Log.e("POSTransaccion", "No se pudo guardar la transacción " + IDUnico, ex);
        }
    }

    /**
     * The saved transaction with that IDUnico, or null.
     */
    public static POSTransaccion ObtenerDesdeID(String idUnico) {
        if (idUnico == null || idUnico.length() == 0)
            return null;
        Cursor c = null;
        try {
            c = getDB.getInstance().getAndroidApp().rawQuery("SELECT * FROM postransacciones WHERE idunico = ?", new String[]{idUnico});
            if (!c.moveToFirst())
                return null;
            POSTransaccion t;
            String proveedor = texto(c, "proveedor");
            if (POSTransaccionGetNet.PROVEEDOR.equalsIgnoreCase(proveedor)) {
                POSTransaccionGetNet g = new POSTransaccionGetNet();
                g.set_Estado(texto(c, "estado"));
                t = g;
            } else {
                POSTransaccionGeocom g = new POSTransaccionGeocom();
                g.set_Estado(texto(c, "estado"));
                t = g;
            }
            t.IDUnico = texto(c, "idunico");
            t.CodigoPOS = texto(c, "codigopos");
            t.NumeroTarjeta = texto(c, "numerotarjeta");
            t.NumeroTicket = texto(c, "numeroticket");
            t.TipoTarjeta = texto(c, "tipotarjeta");
            t.TipoCobro = texto(c, "tipocobro");
            t.CodigoAuth = texto(c, "codigoauth");
            t.Mensaje = texto(c, "mensaje");
            t.TokenValidacion = texto(c, "tokenvalidacion");
            t.MontoCobrado = c.getDouble(c.getColumnIndex("montocobrado"));
            t.MontoFactura = c.getDouble(c.getColumnIndex("montofactura"));
            t.MontoNeto = c.getDouble(c.getColumnIndex("montoneto"));
            t.MontoIVA = c.getDouble(c.getColumnIndex("montoiva"));
            t.ConsumidorFinal = c.getInt(c.getColumnIndex("consumidorfinal")) == 1;
            t.Cuotas = c.getInt(c.getColumnIndex("cuotas"));
            try {
                t.Fecha = new SimpleDateFormat(FORMATO_FECHA, Locale.US).parse(texto(c, "fecha"));
            } catch (Exception ex) {
                t.Fecha = new Date();
            }
            t.POSHash = texto(c, "poshash");
            t.NumeroFactura = texto(c, "numerofactura");
            t.NombreTitular = texto(c, "nombretitular");
            t.Operacion = texto(c, "operacion");
            t.IDOriginal = texto(c, "idoriginal");
            t.URLServicio = texto(c, "url");
            return t;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    private static String texto(Cursor c, String columna) {
        String valor = c.getString(c.getColumnIndex(columna));
        return valor == null ? "" : valor;
    }
}
