/*
 * Holds one cheque received as payment and moves it between memory, the cheques table and XML.
 * setearVariables fills the fields, and verificoExistenciaEnLista and existeChequeEnBD look for
 * the same bank, series and number in a list or in the table. Guardar stores the cheque tied to
 * the receiving document's correlativo, series and number, and Load reads it back along with its
 * client. MarcarSincronizado writes that document's row into documentossincronizados, and
 * ToXMLNode sends the fields as attributes. Every database call goes through base(), and dates
 * travel as yyyy-MM-dd text.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A cheque taken as payment (table cheques), kept with the document that received it (movi,
 * seriemov, numeromov: that document's correlativo, serie and numero). It counts as synchronised
 * when that movement is in documentossincronizados.
 */
public class ChequeClass {
    /**
     * Both escribirFecha and leerFecha use this pattern, so a stored date reads back as the same
     * day but loses its time of day.
     */
    static final String FORMATO_FECHA = "yyyy-MM-dd";

    public SQLiteDatabase BasedeDatos;
    public int Empresa;
    public ClienteClass Cliente;
    public String Banco = "";
    public String Serie = "";
    public long Numero;
    public Date Fecha = new Date();
    public Date Vence = new Date();
    public BigDecimal Total = BigDecimal.ZERO;
    public int Moneda;
    public BigDecimal TotalEquivalente = BigDecimal.ZERO;
    public double Cotizacion = 1;
    public String Movi = "";
    public String SerieMov = "";
    public long NumeroMov;

    public void setearVariables(int empresa, ClienteClass cliente, String banco, String serie, long numero, Date fecha, Date vence,
                                BigDecimal total, int moneda, BigDecimal totalEquivalente, double cotizacion) {
        Empresa = empresa;
        Cliente = cliente;
        // Trimming here lets the duplicate checks match a bank or series typed with stray spaces;
        // null becomes "" so later comparisons never meet null.
        Banco = banco == null ? "" : banco.trim();
        Serie = serie == null ? "" : serie.trim();
        Numero = numero;
        Fecha = fecha;
        Vence = vence;
        Total = total;
        Moneda = moneda;
        TotalEquivalente = totalEquivalente;
        Cotizacion = cotizacion;
    }

    /**
     * Takes the app's database on first use when none was set, then keeps using that same base for
     * later calls.
     */
    private SQLiteDatabase base() {
        if (BasedeDatos == null) BasedeDatos = getDB.getInstance().getAndroidApp();
        return BasedeDatos;
    }

    /** True when the list already has this cheque (same bank, series and number). */
    public boolean verificoExistenciaEnLista(ArrayList<ChequeClass> lista) {
        if (lista == null) return false;
        for (ChequeClass otro : lista) {
            // otro != this skips the cheque itself when it is already in the list; bank and series
            // match ignoring case, so "abc" and "ABC" with the same number count as one cheque.
            if (otro != this && otro.Banco.equalsIgnoreCase(Banco) && otro.Serie.equalsIgnoreCase(Serie) && otro.Numero == Numero) {
                return true;
            }
        }
        return false;
    }

    /** True when another document already took this cheque. */
    public boolean existeChequeEnBD() {
        // Numero goes as text because Guardar stores it as text; a row left by any document of any
        // company counts as taken.
        Cursor c = base().rawQuery("SELECT 1 FROM cheques WHERE banco = ? AND serie = ? AND numero = ?",
                new String[]{Banco, Serie, Long.toString(Numero)});
        boolean existe = c.moveToFirst();
        c.close();
        return existe;
    }

    /** Keeps the cheque as taken by the document given. */
    public void Guardar(String movi, String serieMov, long numeroMov) {
        Movi = movi;
        SerieMov = serieMov;
        NumeroMov = numeroMov;
        ContentValues valores = new ContentValues();
        valores.put("empresa", Empresa);
        valores.put("banco", Banco);
        valores.put("serie", Serie);
        // Kept as text; Load parses it back and falls back to 0 when the stored text is not a
        // number.
        valores.put("numero", Long.toString(Numero));
        valores.put("movi", Movi);
        valores.put("seriemov", SerieMov);
        valores.put("numeromov", NumeroMov);
        valores.put("cliente", Cliente == null ? "" : Cliente.codigo);
        valores.put("fecha", escribirFecha(Fecha));
        valores.put("vence", escribirFecha(Vence));
        valores.put("total", Total == null ? 0 : Total.doubleValue());
        valores.put("moneda", Moneda);
        valores.put("totalequivalente", TotalEquivalente == null ? 0 : TotalEquivalente.doubleValue());
        valores.put("cotizacion", Cotizacion);
        // insertOrThrow raises an SQLException when the row cannot be written, so a failed save
        // reaches the caller instead of returning -1.
        base().insertOrThrow("cheques", null, valores);
    }

    /** Reads the cheque by bank, series and number. */
    public void Load(String banco, String serie, String numero, Context contexto) {
        Cursor c = base().rawQuery("SELECT * FROM cheques WHERE banco = ? AND serie = ? AND numero = ?", new String[]{banco, serie, numero});
        if (c.moveToFirst()) {
            Empresa = c.getInt(c.getColumnIndex("empresa"));
            Banco = texto(c, "banco");
            Serie = texto(c, "serie");
            try {
                // Text such as "12A" cannot be parsed and leaves Numero at 0.
                Numero = Long.parseLong(texto(c, "numero"));
            } catch (NumberFormatException e) {
                Numero = 0;
            }
            Movi = texto(c, "movi");
            SerieMov = texto(c, "seriemov");
            NumeroMov = c.getLong(c.getColumnIndex("numeromov"));
            Fecha = leerFecha(texto(c, "fecha"));
            Vence = leerFecha(texto(c, "vence"));
            Total = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("total")));
            Moneda = c.getInt(c.getColumnIndex("moneda"));
            TotalEquivalente = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("totalequivalente")));
            // A NULL cotizacion reads as 1, the same value a new cheque starts with.
            Cotizacion = c.isNull(c.getColumnIndex("cotizacion")) ? 1 : c.getDouble(c.getColumnIndex("cotizacion"));
            // The client is loaded from the same base by the stored code; when no row matches the
            // code, the client keeps whatever Load leaves in it.
            Cliente = new ClienteClass();
            Cliente.BasedeDatos = base();
            Cliente.Load(texto(c, "cliente"));
        }
        c.close();
    }

    /** Records the cheque's movement in documentossincronizados with the state given. */
    public void MarcarSincronizado(DocumentoClass.EstadoSincro estado) {
        // Drops any earlier pending row (emitido IS NULL) for this movement first, so repeated
        // calls leave one row holding the latest state; rows that already have emitido set are
        // kept.
        base().delete("documentossincronizados", "empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido IS NULL",
                new String[]{Integer.toString(Empresa), Movi, SerieMov, Long.toString(NumeroMov)});
        ContentValues valores = new ContentValues();
        valores.put("empresa", Empresa);
        valores.put("correlativo", Movi);
        valores.put("serie", SerieMov);
        valores.put("numero", NumeroMov);
        valores.putNull("emitido");
        // The state is stored as the value PagoClass.valorEstado gives for it.
        valores.put("estado", PagoClass.valorEstado(estado));
        base().insert("documentossincronizados", null, valores);
    }

    /** The cheque as a "Cheque" element with its data as attributes. */
    public Node ToXMLNode(WizardXML wiz, Context contexto) {
        Element e = wiz.CrearElemento("Cheque");
        wiz.AgregarAtributo(e, "Empresa", Integer.toString(Empresa));
        wiz.AgregarAtributo(e, "Banco", Banco);
        wiz.AgregarAtributo(e, "Serie", Serie);
        wiz.AgregarAtributo(e, "Numero", Long.toString(Numero));
        wiz.AgregarAtributo(e, "Cliente", Cliente == null ? "" : Cliente.codigo);
        wiz.AgregarAtributo(e, "Fecha", escribirFecha(Fecha));
        wiz.AgregarAtributo(e, "Vence", escribirFecha(Vence));
        // Total and TotalEquivalente must not be null here, unlike in Guardar; toPlainString
        // writes 1E+3 as "1000", without an exponent.
        wiz.AgregarAtributo(e, "Total", Total.toPlainString());
        wiz.AgregarAtributo(e, "Moneda", Integer.toString(Moneda));
        wiz.AgregarAtributo(e, "TotalEquivalente", TotalEquivalente.toPlainString());
        wiz.AgregarAtributo(e, "Cotizacion", Double.toString(Cotizacion));
        wiz.AgregarAtributo(e, "Movimiento", Movi);
        wiz.AgregarAtributo(e, "SerieMovimiento", SerieMov);
        wiz.AgregarAtributo(e, "NumeroMovimiento", Long.toString(NumeroMov));
        return e;
    }

    static String texto(Cursor c, String columna) {
        int indice = c.getColumnIndex(columna);
        // A missing column (index -1) and a NULL value both give "", so callers never receive
        // null.
        if (indice < 0 || c.isNull(indice)) return "";
        return c.getString(indice).trim();
    }

    static String escribirFecha(Date fecha) {
        // A fresh formatter each call means no SimpleDateFormat instance is shared between calls;
        // a null date becomes "".
        return fecha == null ? "" : new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(fecha);
    }

    static Date leerFecha(String texto) {
        try {
            return new SimpleDateFormat(FORMATO_FECHA, Locale.US).parse(texto);
        } catch (ParseException e) {
            // Text that does not match the pattern, including a NULL column read through texto,
            // gives the current moment instead of null.
            return new Date();
        }
    }
}
