/*
 * A voucher payment line that adds only the voucher code to the base fields. The code goes to XML
 * as the attribute CodigoVoucher and is read back from it.
 */
package com.renrafen.app.altocontrolmovil.Entregas;

import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment with a discount voucher; the voucher's data also go in Comentario as an XML string.
 */
public class EntregaDocumentoVoucher extends EntregaDocumento {
    public String CodigoVoucher = "";

    /**
     * The package-level constructor sets only the type, and CodigoVoucher stays "" until
     * leerDetalles or the caller sets it.
     */
    EntregaDocumentoVoucher() {
        Tipo = EntregasTipo.VOUCHER;
    }

    public EntregaDocumentoVoucher(String idUnico, int empresa, String correlativo, String serie, long numero, int renglon,
                                   BigDecimal monto, double cotizacion, int moneda, String descripcion, BigDecimal recibido,
                                   SQLiteDatabase basedeDatos, String comentario, int anulado, Date fecha,
                                   String codigoVoucher, DocumentoClass.EstadoSincro sincro) {
        super(EntregasTipo.VOUCHER, idUnico, empresa, correlativo, serie, numero, renglon, monto, cotizacion, moneda,
                descripcion, recibido, basedeDatos, comentario, anulado, fecha, sincro);
        // A null code becomes "", so escribirDetalles always writes a text value.
        this.CodigoVoucher = codigoVoucher == null ? "" : codigoVoucher;
    }

    @Override
    protected void escribirDetalles(WizardXML wiz, Element elemento) {
        wiz.AgregarAtributo(elemento, "CodigoVoucher", CodigoVoucher);
    }

    @Override
    protected void leerDetalles(WizardXML wiz, Element elemento) {
        // Replaces the code with whatever ObtenerAtributo returns for the attribute, including
        // when the element lacks it.
        CodigoVoucher = wiz.ObtenerAtributo(elemento, "CodigoVoucher");
    }
}
