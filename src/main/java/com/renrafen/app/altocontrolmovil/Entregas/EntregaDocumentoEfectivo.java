/*
 * A cash payment line that adds the change given (Cambio) and the amount the customer handed over
 * (Entregado) to what EntregaDocumento holds. Both are BigDecimal values that start at zero. They
 * travel to and from the XML element as the attributes Cambio and Entregado.
 */
package com.renrafen.app.altocontrolmovil.Entregas;

import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A cash payment, in the document's currency or a foreign one (Cotizacion, Descripcion), with the
 * change given and the amount the customer handed over.
 */
public class EntregaDocumentoEfectivo extends EntregaDocumento {
    public BigDecimal Cambio = BigDecimal.ZERO;
    public BigDecimal Entregado = BigDecimal.ZERO;

    /**
     * The package-level constructor sets only the type, so both amounts stay at zero until
     * leerDetalles or the caller fills them.
     */
    EntregaDocumentoEfectivo() {
        Tipo = EntregasTipo.EFECTIVO;
    }

    public EntregaDocumentoEfectivo(String idUnico, int empresa, String correlativo, String serie, long numero, int renglon,
                                    BigDecimal monto, double cotizacion, int moneda, String descripcion, BigDecimal recibido,
                                    SQLiteDatabase basedeDatos, String comentario, int anulado, Date fecha,
                                    BigDecimal cambio, BigDecimal entregado, DocumentoClass.EstadoSincro sincro) {
        super(EntregasTipo.EFECTIVO, idUnico, empresa, correlativo, serie, numero, renglon, monto, cotizacion, moneda,
                descripcion, recibido, basedeDatos, comentario, anulado, fecha, sincro);
        // A null from the caller becomes zero, so escribirDetalles can call toPlainString on both
        // fields.
        this.Cambio = cambio == null ? BigDecimal.ZERO : cambio;
        this.Entregado = entregado == null ? BigDecimal.ZERO : entregado;
    }

    @Override
    protected void escribirDetalles(WizardXML wiz, Element elemento) {
        // toPlainString writes no exponent, so a value held as 1E+3 goes out as "1000".
        wiz.AgregarAtributo(elemento, "Cambio", Cambio.toPlainString());
        wiz.AgregarAtributo(elemento, "Entregado", Entregado.toPlainString());
    }

    @Override
    protected void leerDetalles(WizardXML wiz, Element elemento) {
        Cambio = decimal(wiz.ObtenerAtributo(elemento, "Cambio"));
        Entregado = decimal(wiz.ObtenerAtributo(elemento, "Entregado"));
    }
}
