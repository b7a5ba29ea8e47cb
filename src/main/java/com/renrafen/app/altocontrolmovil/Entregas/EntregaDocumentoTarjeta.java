/*
 * A card or meal-ticket payment line that keeps four values beside the base fields: the card code,
 * the card number, a ticket flag and the terminal's transaction code. The three text values go
 * into table columns through completarValores and come back through leerColumnas. All four are
 * written to XML through escribirDetalles. Only the ticket flag is read back from XML, through
 * leerDetalles.
 */
package com.renrafen.app.altocontrolmovil.Entregas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment by card or meal ticket (esTicket), typed in by hand or approved by a card terminal
 * (codigoTransaccionPOS links it to that transaction). Card data go in facturas_caja's columns
 * tarjeta, numerotarjeta and transaccion.
 */
public class EntregaDocumentoTarjeta extends EntregaDocumento {
    public String tarjetaCodigo = "";
    public String numeroTarjeta = "";
    public boolean esTicket;
    public String codigoTransaccionPOS = "";

    /**
     * The package-level constructor sets only the type; the text fields keep "" and esTicket keeps
     * false until they are filled.
     */
    EntregaDocumentoTarjeta() {
        Tipo = EntregasTipo.TARJETA;
    }

    public EntregaDocumentoTarjeta(String idUnico, int empresa, String correlativo, String serie, long numero, int renglon,
                                   BigDecimal monto, double cotizacion, int moneda, String descripcion, BigDecimal recibido,
                                   SQLiteDatabase basedeDatos, String comentario, int anulado, String tarjetaCodigo,
                                   String numeroTarjeta, boolean esTicket, String codigoTransaccionPOS, Date fecha,
                                   DocumentoClass.EstadoSincro sincro) {
        super(EntregasTipo.TARJETA, idUnico, empresa, correlativo, serie, numero, renglon, monto, cotizacion, moneda,
                descripcion, recibido, basedeDatos, comentario, anulado, fecha, sincro);
        // A null argument becomes "", so the ContentValues and the XML attributes never receive
        // null for these three fields.
        this.tarjetaCodigo = tarjetaCodigo == null ? "" : tarjetaCodigo;
        this.numeroTarjeta = numeroTarjeta == null ? "" : numeroTarjeta;
        this.esTicket = esTicket;
        this.codigoTransaccionPOS = codigoTransaccionPOS == null ? "" : codigoTransaccionPOS;
    }

    @Override
    protected void completarValores(ContentValues valores) {
        valores.put("tarjeta", tarjetaCodigo);
        valores.put("numerotarjeta", numeroTarjeta);
        valores.put("transaccion", codigoTransaccionPOS);
    }

    @Override
    protected void leerColumnas(Cursor c) {
        // esTicket has no column here, so reading a row leaves it as it was.
        tarjetaCodigo = columna(c, "tarjeta");
        numeroTarjeta = columna(c, "numerotarjeta");
        codigoTransaccionPOS = columna(c, "transaccion");
    }

    /**
     * Gives "" when the cursor has no such column (index -1) or the value is SQL NULL. Otherwise
     * it gives the text trimmed, so a stored "AB12  " comes back as "AB12".
     */
    private static String columna(Cursor c, String nombre) {
        int indice = c.getColumnIndex(nombre);
        if (indice < 0 || c.isNull(indice)) return "";
        return c.getString(indice).trim();
    }

    @Override
    protected void escribirDetalles(WizardXML wiz, Element elemento) {
        wiz.AgregarAtributo(elemento, "Tarjeta", tarjetaCodigo);
        wiz.AgregarAtributo(elemento, "NumeroTarjeta", numeroTarjeta);
        // The flag is written as "1" or "0", which is the only form leerDetalles recognises.
        wiz.AgregarAtributo(elemento, "EsTicket", esTicket ? "1" : "0");
        wiz.AgregarAtributo(elemento, "Transaccion", codigoTransaccionPOS);
    }

    @Override
    protected void leerDetalles(WizardXML wiz, Element elemento) {
        // Only an exact "1" gives true; "0", any other text or a missing attribute gives false.
        // The card code, number and transaction keep their values from the constructor or the
        // columns.
        esTicket = "1".equals(wiz.ObtenerAtributo(elemento, "EsTicket"));
    }
}
