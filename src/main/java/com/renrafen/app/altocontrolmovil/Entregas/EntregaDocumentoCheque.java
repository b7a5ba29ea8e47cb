/*
 * Adds the cheque's own fields to the common payment data. They travel only as attributes of the
 * "Entrega" XML element stored in facturas_caja.detalles, because the class overrides neither
 * completarValores nor leerColumnas. escribirDetalles and leerDetalles mirror each other: dates go
 * out through escribirFecha as yyyy-MM-dd HH:mm:ss and come back through leerFecha.
 */
package com.renrafen.app.altocontrolmovil.Entregas;

import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment by cheque: bank, account, the cheque's series and number, issue and due dates. The
 * cheque itself is kept in table cheques (ChequeClass).
 */
public class EntregaDocumentoCheque extends EntregaDocumento {
    public String Banco = "";
    public String Cuenta = "";
    public String SerieCheque = "";
    public long NumeroCheque;
    public Date FechaEmision = new Date();
    public Date Vencimiento = new Date();

    /**
     * Used by desdeCursor, which fills the common fields and then calls leerDetalles. If the
     * detalles text does not start with "<", the cheque fields keep these defaults.
     */
    EntregaDocumentoCheque() {
        Tipo = EntregasTipo.CHEQUE;
    }

    /**
     * The payment's own Fecha is always the moment of creation; only the cheque dates come from
     * the caller. Null strings become "" and null dates become now. The base constructor works out
     * Total, for example monto 100 at cotizacion 40 gives 4000.
     */
    public EntregaDocumentoCheque(String idUnico, int empresa, String correlativo, String serie, long numero, int renglon,
                                  BigDecimal monto, double cotizacion, int moneda, String descripcion, BigDecimal recibido,
                                  SQLiteDatabase basedeDatos, String comentario, int anulado, String banco, String cuenta,
                                  String serieCheque, long numeroCheque, Date fechaEmision, Date vencimiento,
                                  DocumentoClass.EstadoSincro sincro) {
        super(EntregasTipo.CHEQUE, idUnico, empresa, correlativo, serie, numero, renglon, monto, cotizacion, moneda,
                descripcion, recibido, basedeDatos, comentario, anulado, new Date(), sincro);
        this.Banco = banco == null ? "" : banco;
        this.Cuenta = cuenta == null ? "" : cuenta;
        this.SerieCheque = serieCheque == null ? "" : serieCheque;
        this.NumeroCheque = numeroCheque;
        this.FechaEmision = fechaEmision == null ? new Date() : fechaEmision;
        this.Vencimiento = vencimiento == null ? new Date() : vencimiento;
    }

    @Override
    protected void escribirDetalles(WizardXML wiz, Element elemento) {
        // Runs from ToXMLNode after the common attributes, on the same element.
        wiz.AgregarAtributo(elemento, "Banco", Banco);
        wiz.AgregarAtributo(elemento, "Cuenta", Cuenta);
        wiz.AgregarAtributo(elemento, "SerieCheque", SerieCheque);
        wiz.AgregarAtributo(elemento, "NumeroCheque", Long.toString(NumeroCheque));
        wiz.AgregarAtributo(elemento, "FechaEmision", escribirFecha(FechaEmision));
        wiz.AgregarAtributo(elemento, "Vencimiento", escribirFecha(Vencimiento));
    }

    @Override
    protected void leerDetalles(WizardXML wiz, Element elemento) {
        Banco = wiz.ObtenerAtributo(elemento, "Banco");
        Cuenta = wiz.ObtenerAtributo(elemento, "Cuenta");
        SerieCheque = wiz.ObtenerAtributo(elemento, "SerieCheque");
        try {
            // A missing or non-numeric attribute, such as "" or "12a", leaves NumeroCheque at 0
            // instead of failing the whole load.
            NumeroCheque = Long.parseLong(wiz.ObtenerAtributo(elemento, "NumeroCheque"));
        } catch (NumberFormatException e) {
            NumeroCheque = 0;
        }
        // An empty or unparsable date is read as the current date.
        FechaEmision = leerFecha(wiz.ObtenerAtributo(elemento, "FechaEmision"));
        Vencimiento = leerFecha(wiz.ObtenerAtributo(elemento, "Vencimiento"));
    }
}
