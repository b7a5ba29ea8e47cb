/*
 * Loads a payment, its cancellations and its entregas from SQLite into public fields. It can then
 * turn them into a "Pago" XML element and record the payment's synchronisation state. ToXMLNode
 * and MarcarSincronizado read only the fields, so they see stored data only after
 * LoadDocumentoCompleto has run or the caller has filled the fields. All database work goes
 * through base(), which takes the connection from the getDB singleton the first time one is
 * needed, unless BasedeDatos was set beforehand.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumento;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A collection (table pagos): what a customer paid (its entregas, in facturas_caja) and the
 * documents it cancels (facturascancelaciones), both under the payment's key. Payments are always
 * emitted (emitido 1).
 */
public class PagoClass {
    /**
     * Used both to parse the stored fecha and to write the XML Fecha attribute, so a date that is
     * read and then sent keeps the same text form.
     */
    static final String FORMATO_FECHA = "yyyy-MM-dd HH:mm:ss";

    public SQLiteDatabase BasedeDatos;
    public int Empresa;
    public String Correlativo = "";
    public String Serie = "";
    public long Numero;
    public String IDUnico = "";
    public Date Fecha = new Date();
    public ClienteClass Cliente;
    public int Sucursal;
    public double Total;
    public int Moneda;
    public String CodigoCfeTipoContribuyente = "";
    public ArrayList<PagoCancelacionClass> Cancelaciones = new ArrayList<>();
    public ArrayList<EntregaDocumento> listaEntregas = new ArrayList<>();

    /**
     * A connection assigned by the caller is kept; otherwise the shared one is fetched once and
     * cached in BasedeDatos.
     */
    private SQLiteDatabase base() {
        if (BasedeDatos == null) BasedeDatos = getDB.getInstance().getAndroidApp();
        return BasedeDatos;
    }

    /** Reads the payment with its cancellations and entregas. */
    public void LoadDocumentoCompleto(String empresa, String correlativo, String serie, String numero, Context contexto) {
        SQLiteDatabase db = base();
        String[] clave = new String[]{empresa, correlativo, serie, numero};
        // Without a matching row the header fields keep their current values and Cliente is not
        // replaced, while the queries below still run.
        Cursor c = db.rawQuery("SELECT * FROM pagos WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave);
        if (c.moveToFirst()) {
            Empresa = c.getInt(c.getColumnIndex("empresa"));
            Correlativo = ChequeClass.texto(c, "correlativo");
            Serie = ChequeClass.texto(c, "serie");
            Numero = c.getLong(c.getColumnIndex("numero"));
            IDUnico = ChequeClass.texto(c, "idunico");
            try {
                // Locale.US fixes digit parsing whatever the device language is, and text that
                // cannot be parsed falls back to the current time instead of failing the load.
                Fecha = new SimpleDateFormat(FORMATO_FECHA, Locale.US).parse(ChequeClass.texto(c, "fecha"));
            } catch (ParseException e) {
                Fecha = new Date();
            }
            Sucursal = c.getInt(c.getColumnIndex("sucursal"));
            Total = c.getDouble(c.getColumnIndex("total"));
            Moneda = c.getInt(c.getColumnIndex("moneda"));
            CodigoCfeTipoContribuyente = ChequeClass.texto(c, "codigocfe");
            Cliente = new ClienteClass();
            Cliente.BasedeDatos = db;
            Cliente.Load(ChequeClass.texto(c, "cliente"));
        }
        c.close();

        // The list is replaced rather than appended to, so loading twice does not duplicate
        // cancellations.
        Cancelaciones = new ArrayList<>();
        Cursor cc = db.rawQuery("SELECT iddoc, importe, cancelacion FROM facturascancelaciones WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave);
        while (cc.moveToNext()) {
            PagoCancelacionClass cancelacion = new PagoCancelacionClass();
            cancelacion.iddoc = cc.isNull(0) ? "" : cc.getString(0).trim();
            // An iddoc of "1-FC-A-25" splits into Empresa 1, Correlativo "FC", Serie "A" and
            // Numero 25. Any other part count, such as a correlativo containing a hyphen, leaves
            // all four at 0 and "".
            String[] partes = cancelacion.iddoc.split("-");
            if (partes.length == 4) {
                // If Empresa fails to parse, Numero is never reached, so both stay 0, while
                // Correlativo and Serie are still filled below.
                try {
                    cancelacion.Empresa = Integer.parseInt(partes[0]);
                    cancelacion.Numero = Integer.parseInt(partes[3]);
                } catch (NumberFormatException e) {
                    // iddoc ajeno: quedan en 0
                }
                cancelacion.Correlativo = partes[1];
                cancelacion.Serie = partes[2];
            }
            cancelacion.ImporteDocumento = cc.getDouble(1);
            cancelacion.EstaCancelacion = cc.getDouble(2);
            Cancelaciones.add(cancelacion);
        }
        cc.close();

        // Entregas are looked up with the key fields read from the pagos row, not with the string
        // arguments.
        listaEntregas = EntregaDocumento.ObtenerEntregasDocumento(Empresa, Correlativo, Serie, Numero, 1, db);
    }

    /** The payment as a "Pago" element with its cancellations and entregas. */
    public Node ToXMLNode(WizardXML wiz, Context contexto) {
        Element e = wiz.CrearElemento("Pago");
        wiz.AgregarAtributo(e, "Empresa", Integer.toString(Empresa));
        wiz.AgregarAtributo(e, "Correlativo", Correlativo);
        wiz.AgregarAtributo(e, "Serie", Serie);
        wiz.AgregarAtributo(e, "Numero", Long.toString(Numero));
        wiz.AgregarAtributo(e, "IDUnico", IDUnico);
        // Same pattern and locale as when reading, so the attribute matches the stored text.
        wiz.AgregarAtributo(e, "Fecha", new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(Fecha));
        // A payment that has no Cliente, for example one loaded without a pagos row, gets an empty
        // attribute.
        wiz.AgregarAtributo(e, "Cliente", Cliente == null ? "" : Cliente.codigo);
        wiz.AgregarAtributo(e, "Sucursal", Integer.toString(Sucursal));
        wiz.AgregarAtributo(e, "Total", Double.toString(Total));
        wiz.AgregarAtributo(e, "Moneda", Integer.toString(Moneda));
        wiz.AgregarAtributo(e, "CodigoCfe", CodigoCfeTipoContribuyente);

        // The Cancelaciones and Entregas containers are always appended, and stay empty when there
        // are no items.
        Element cancelaciones = wiz.CrearElemento("Cancelaciones");
        for (PagoCancelacionClass cancelacion : Cancelaciones) {
            Element ec = wiz.CrearElemento("Cancelacion");
            wiz.AgregarAtributo(ec, "Empresa", Integer.toString(cancelacion.Empresa));
            wiz.AgregarAtributo(ec, "Correlativo", cancelacion.Correlativo);
            wiz.AgregarAtributo(ec, "Serie", cancelacion.Serie);
            wiz.AgregarAtributo(ec, "Numero", Integer.toString(cancelacion.Numero));
            wiz.AgregarAtributo(ec, "ImporteDocumento", Double.toString(cancelacion.ImporteDocumento));
            wiz.AgregarAtributo(ec, "Cancelacion", Double.toString(cancelacion.EstaCancelacion));
            cancelaciones.appendChild(ec);
        }
        e.appendChild(cancelaciones);

        Element entregas = wiz.CrearElemento("Entregas");
        for (EntregaDocumento entrega : listaEntregas) {
            entregas.appendChild(entrega.ToXMLNode(wiz));
        }
        e.appendChild(entregas);
        return e;
    }

    /** Records the payment in documentossincronizados with the state given. */
    public void MarcarSincronizado(DocumentoClass.EstadoSincro estado) {
        // Deleting any earlier row for the key first leaves one row per payment, so marking it
        // again replaces the state instead of adding a second row.
        base().delete("documentossincronizados", "empresa = ? AND correlativo = ? AND serie = ? AND numero = ?",
                new String[]{Integer.toString(Empresa), Correlativo, Serie, Long.toString(Numero)});
        ContentValues valores = new ContentValues();
        valores.put("empresa", Empresa);
        valores.put("correlativo", Correlativo);
        valores.put("serie", Serie);
        valores.put("numero", Numero);
        valores.put("emitido", 1);
        valores.put("estado", valorEstado(estado));
        // insert, unlike insertOrThrow, returns -1 on a constraint failure instead of throwing, so
        // a failed write is not reported here.
        base().insert("documentossincronizados", null, valores);
    }

    /** The value of a synchronisation state in documentossincronizados.estado. */
    static int valorEstado(DocumentoClass.EstadoSincro estado) {
        return estado.getValue();
    }
}
