package com.renrafen.app.altocontrolmovil.Entregas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One payment (entrega) of a document: cash, card, cheque or discount voucher. The document keeps
 * its entregas in facturas_caja (same key as facturas: empresa, correlativo, serie, numero,
 * emitido): tipo holds the kind (EntregasTipo.getCodigo(), card = 2), monto the amount in the
 * document's currency, cotizacion the rate, the card data go in tarjeta, numerotarjeta and
 * transaccion, and detalles the entrega as XML (DetallesXML).
 */
public abstract class EntregaDocumento {

    public enum EntregasTipo {
        EFECTIVO(1), TARJETA(2), CHEQUE(3), VOUCHER(4);

        private final int codigo;

        EntregasTipo(int codigo) {
            this.codigo = codigo;
        }

        /** The value kept in facturas_caja.tipo. */
        public int getCodigo() {
            return codigo;
        }

        /** The kind of a facturas_caja.tipo value, or null for an unknown one. */
        public static EntregasTipo FromInteger(int codigo) {
            for (EntregasTipo tipo : values()) {
                if (tipo.codigo == codigo) return tipo;
            }
            return null;
        }
    }

    static final String FORMATO_FECHA = "yyyy-MM-dd HH:mm:ss";

    public EntregasTipo Tipo;
    public String idUnico = "";
    public int Empresa;
    public String Correlativo = "";
    public String Serie = "";
    public long Numero;
    public int Emitido;
    public int Renglon;
    /** The amount in the currency of the payment. */
    public BigDecimal Monto = BigDecimal.ZERO;
    public double Cotizacion = 1;
    public int Moneda;
    /** Description of the payment's currency (foreign currency), else "". */
    public String Descripcion = "";
    public BigDecimal Recibido = BigDecimal.ZERO;
    public SQLiteDatabase BasedeDatos;
    public String Comentario = "";
    public int anulado;
    public Date Fecha = new Date();
    public DocumentoClass.EstadoSincro Sincro;
    /** The amount in the document's currency: Monto times Cotizacion. */
    public Double Total = 0.0;
    /** The row (_id) in facturas_caja once saved or loaded, else "". */
    public String ROWID = "";

    protected EntregaDocumento() {
    }

    protected EntregaDocumento(EntregasTipo tipo, String idUnico, int empresa, String correlativo, String serie, long numero,
                               int renglon, BigDecimal monto, double cotizacion, int moneda, String descripcion,
                               BigDecimal recibido, SQLiteDatabase basedeDatos, String comentario, int anulado,
                               Date fecha, DocumentoClass.EstadoSincro sincro) {
        this.Tipo = tipo;
        this.idUnico = idUnico == null ? "" : idUnico;
        this.Empresa = empresa;
        this.Correlativo = correlativo == null ? "" : correlativo;
        this.Serie = serie == null ? "" : serie;
        this.Numero = numero;
        this.Renglon = renglon;
        this.Monto = monto == null ? BigDecimal.ZERO : monto;
        this.Cotizacion = cotizacion;
        this.Moneda = moneda;
        this.Descripcion = descripcion == null ? "" : descripcion;
        this.Recibido = recibido == null ? BigDecimal.ZERO : recibido;
        this.BasedeDatos = basedeDatos;
        this.Comentario = comentario == null ? "" : comentario;
        this.anulado = anulado;
        this.Fecha = fecha == null ? new Date() : fecha;
        this.Sincro = sincro;
        calcularTotal();
    }

    void calcularTotal() {
        Total = Monto.doubleValue() * Cotizacion;
    }

    private SQLiteDatabase base() {
        if (BasedeDatos == null) BasedeDatos = getDB.getInstance().getAndroidApp();
        return BasedeDatos;
    }

    /** The kind's own data, as attributes of its XML element. */
    protected abstract void escribirDetalles(WizardXML wiz, Element elemento);

    /** Reads back what escribirDetalles wrote. */
    protected abstract void leerDetalles(WizardXML wiz, Element elemento);

    /** The kind's own columns of facturas_caja. */
    protected void completarValores(ContentValues valores) {
    }

    /** Reads the kind's own columns of facturas_caja. */
    protected void leerColumnas(Cursor c) {
    }

    /**
     * The entrega as an "Entrega" element of the wizard's document, with its data as attributes.
     */
    public Element ToXMLNode(WizardXML wiz) {
        Element e = wiz.CrearElemento("Entrega");
        wiz.AgregarAtributo(e, "Tipo", Tipo.name());
        wiz.AgregarAtributo(e, "IDUnico", idUnico);
        wiz.AgregarAtributo(e, "Renglon", Integer.toString(Renglon));
        wiz.AgregarAtributo(e, "Monto", Monto.toPlainString());
        wiz.AgregarAtributo(e, "Cotizacion", Double.toString(Cotizacion));
        wiz.AgregarAtributo(e, "Moneda", Integer.toString(Moneda));
        wiz.AgregarAtributo(e, "Descripcion", Descripcion);
        wiz.AgregarAtributo(e, "Recibido", Recibido.toPlainString());
        wiz.AgregarAtributo(e, "Comentario", Comentario);
        wiz.AgregarAtributo(e, "Anulado", Integer.toString(anulado));
        wiz.AgregarAtributo(e, "Fecha", new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(Fecha));
        wiz.AgregarAtributo(e, "Total", Double.toString(Total));
        escribirDetalles(wiz, e);
        return e;
    }

    /**
     * The entrega as an XML document (root "Entrega"), the form facturas_caja.detalles holds: the
     * synchronisation sends it as it is when a card payment is annulled after its document was
     * sent.
     */
    public String DetallesXML() {
        WizardXML wiz = new WizardXML();
        wiz.crearWiz("Paquete");
        Element e = ToXMLNode(wiz);
        wiz.XmlDocument.replaceChild(e, wiz.XmlDocument.getFirstChild());
        return wiz.getStringFromDocument(wiz.XmlDocument);
    }

    /**
     * Saves the entrega as a payment of the document given (its number is known only when the
     * document is saved) and keeps the new row's _id in ROWID.
     */
    public long Guardar(int empresa, String correlativo, String serie, long numero, int emitido) {
        Empresa = empresa;
        Correlativo = correlativo;
        Serie = serie;
        Numero = numero;
        Emitido = emitido;
        ContentValues valores = new ContentValues();
        valores.put("empresa", Empresa);
        valores.put("correlativo", Correlativo);
        valores.put("serie", Serie);
        valores.put("numero", Numero);
        valores.put("emitido", Emitido);
        valores.put("tipo", Tipo.getCodigo());
        valores.put("monto", Total);
        valores.put("detalles", DetallesXML());
        valores.put("anulado", anulado);
        valores.put("renglon", Renglon);
        valores.put("moneda", Moneda);
        valores.put("cotizacion", Cotizacion);
        valores.put("fecha", new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(Fecha));
        completarValores(valores);
        long fila = base().insertOrThrow("facturas_caja", null, valores);
        ROWID = Long.toString(fila);
        return fila;
    }

    /**
     * Marks the entrega annulled. When its document was already synchronised the annulment is
     * queued in documentosanuladossincronizados (estado 0) to be sent on its own.
     */
    public void AnularEntrega() {
        anulado = 1;
        if (ROWID == null || ROWID.trim().length() == 0) return;
        SQLiteDatabase db = base();
        db.execSQL("UPDATE facturas_caja SET anulado = 1, detalles = ? WHERE _id = ?", new Object[]{DetallesXML(), ROWID});
        Cursor c = db.rawQuery("SELECT 1 FROM documentossincronizados WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?",
                new String[]{Integer.toString(Empresa), Correlativo, Serie, Long.toString(Numero)});
        boolean sincronizado = c.moveToFirst();
        c.close();
        if (sincronizado) {
            Cursor p = db.rawQuery("SELECT 1 FROM documentosanuladossincronizados WHERE _id = ?", new String[]{ROWID});
            boolean pendiente = p.moveToFirst();
            p.close();
            if (!pendiente) {
                db.execSQL("INSERT INTO documentosanuladossincronizados (_id, estado) VALUES (?, 0)", new Object[]{ROWID});
            }
        }
    }

    /**
     * The customer of the entrega's document: keys "cliente_codigo" and "cliente_nombre" ("" when
     * the document is not found).
     */
    public HashMap<String, String> ObtenerClienteAsociado() {
        HashMap<String, String> mapa = new HashMap<>();
        mapa.put("cliente_codigo", "");
        mapa.put("cliente_nombre", "");
        Cursor c = base().rawQuery("SELECT f.cliente, c.nombre FROM facturas f LEFT JOIN clientes c ON c.codigo = f.cliente " +
                        "WHERE f.empresa = ? AND f.correlativo = ? AND f.serie = ? AND f.numero = ? ORDER BY f.emitido DESC",
                new String[]{Integer.toString(Empresa), Correlativo, Serie, Long.toString(Numero)});
        if (c.moveToFirst()) {
            mapa.put("cliente_codigo", c.isNull(0) ? "" : c.getString(0).trim());
            mapa.put("cliente_nombre", c.isNull(1) ? "" : c.getString(1).trim());
        }
        c.close();
        return mapa;
    }

    /** The date as dd/MM/yyyy HH:mm. */
    public String fechaString() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Fecha);
    }

    /** The entrega kept in row rowid of facturas_caja, or null. */
    public static EntregaDocumento ObtenerEntrega(String rowid) {
        SQLiteDatabase db = getDB.getInstance().getAndroidApp();
        Cursor c = db.rawQuery("SELECT _id, * FROM facturas_caja WHERE _id = ?", new String[]{rowid});
        EntregaDocumento entrega = null;
        if (c.moveToFirst()) entrega = desdeCursor(c, db);
        c.close();
        return entrega;
    }

    /** Every saved entrega of the kinds given, newest first. */
    public static ArrayList<EntregaDocumento> ObtenerEntregas(ArrayList<EntregasTipo> tipos, SQLiteDatabase db) {
        ArrayList<EntregaDocumento> lista = new ArrayList<>();
        if (tipos == null || tipos.isEmpty()) return lista;
        StringBuilder marcas = new StringBuilder();
        String[] argumentos = new String[tipos.size()];
        for (int i = 0; i < tipos.size(); i++) {
            marcas.append(i == 0 ? "?" : ",?");
            argumentos[i] = Integer.toString(tipos.get(i).getCodigo());
        }
        Cursor c = db.rawQuery("SELECT _id, * FROM facturas_caja WHERE tipo IN (" + marcas + ") ORDER BY _id DESC", argumentos);
        while (c.moveToNext()) {
            EntregaDocumento entrega = desdeCursor(c, db);
            if (entrega != null) lista.add(entrega);
        }
        c.close();
        return lista;
    }

    /** The entregas of one document, in their order. */
    public static ArrayList<EntregaDocumento> ObtenerEntregasDocumento(int empresa, String correlativo, String serie, long numero, int emitido, SQLiteDatabase db) {
        ArrayList<EntregaDocumento> lista = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT _id, * FROM facturas_caja WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND IFNULL(emitido, CAST(? AS INTEGER)) = CAST(? AS INTEGER) ORDER BY renglon, _id",
                new String[]{Integer.toString(empresa), correlativo, serie, Long.toString(numero), Integer.toString(emitido), Integer.toString(emitido)});
        while (c.moveToNext()) {
            EntregaDocumento entrega = desdeCursor(c, db);
            if (entrega != null) lista.add(entrega);
        }
        c.close();
        return lista;
    }

    /** Deletes the entregas of one document (before they are saved again). */
    public static void EliminarEntregasDocumento(int empresa, String correlativo, String serie, long numero, int emitido, SQLiteDatabase db) {
        db.delete("facturas_caja", "empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND IFNULL(emitido, CAST(? AS INTEGER)) = CAST(? AS INTEGER)",
                new String[]{Integer.toString(empresa), correlativo, serie, Long.toString(numero), Integer.toString(emitido), Integer.toString(emitido)});
    }

    private static EntregaDocumento desdeCursor(Cursor c, SQLiteDatabase db) {
        EntregasTipo tipo = EntregasTipo.FromInteger(c.getInt(c.getColumnIndex("tipo")));
        if (tipo == null) return null;
        EntregaDocumento entrega;
        switch (tipo) {
            case TARJETA:
                entrega = new EntregaDocumentoTarjeta();
                break;
            case CHEQUE:
                entrega = new EntregaDocumentoCheque();
                break;
            case VOUCHER:
                entrega = new EntregaDocumentoVoucher();
                break;
            default:
                entrega = new EntregaDocumentoEfectivo();
                break;
        }
        entrega.Tipo = tipo;
        entrega.BasedeDatos = db;
        entrega.ROWID = Long.toString(c.getLong(0));
        entrega.Empresa = c.getInt(c.getColumnIndex("empresa"));
        entrega.Correlativo = texto(c, "correlativo");
        entrega.Serie = texto(c, "serie");
        entrega.Numero = c.getLong(c.getColumnIndex("numero"));
        entrega.Emitido = c.getInt(c.getColumnIndex("emitido"));
        entrega.Renglon = c.getInt(c.getColumnIndex("renglon"));
        entrega.Cotizacion = c.isNull(c.getColumnIndex("cotizacion")) ? 1 : c.getDouble(c.getColumnIndex("cotizacion"));
        entrega.Total = c.getDouble(c.getColumnIndex("monto"));
        entrega.Monto = entrega.Cotizacion == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(entrega.Total / entrega.Cotizacion);
        entrega.Recibido = entrega.Monto;
        entrega.Moneda = c.getInt(c.getColumnIndex("moneda"));
        entrega.anulado = c.getInt(c.getColumnIndex("anulado"));
        entrega.Fecha = leerFecha(texto(c, "fecha"));
        entrega.leerColumnas(c);
        String detalles = texto(c, "detalles");
        if (detalles.startsWith("<")) {
            WizardXML wiz = new WizardXML();
            wiz.crearWizCompleto(new ByteArrayInputStream(detalles.getBytes(StandardCharsets.UTF_8)));
            Element e = (Element) wiz.ObtenerElementoRaiz("Entrega");
            if (e != null) {
                entrega.idUnico = wiz.ObtenerAtributo(e, "IDUnico");
                entrega.Descripcion = wiz.ObtenerAtributo(e, "Descripcion");
                if (wiz.ObtenerAtributo(e, "Monto").length() > 0) entrega.Monto = decimal(wiz.ObtenerAtributo(e, "Monto"));
                entrega.Recibido = decimal(wiz.ObtenerAtributo(e, "Recibido"));
                entrega.Comentario = wiz.ObtenerAtributo(e, "Comentario");
                entrega.leerDetalles(wiz, e);
            }
        }
        return entrega;
    }

    private static String texto(Cursor c, String columna) {
        int indice = c.getColumnIndex(columna);
        if (indice < 0 || c.isNull(indice)) return "";
        return c.getString(indice).trim();
    }

    static Date leerFecha(String texto) {
        if (texto == null || texto.trim().length() == 0) return new Date();
        try {
            return new SimpleDateFormat(FORMATO_FECHA, Locale.US).parse(texto.trim());
        } catch (ParseException e) {
            return new Date();
        }
    }

    static String escribirFecha(Date fecha) {
        return fecha == null ? "" : new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(fecha);
    }

    static BigDecimal decimal(String texto) {
        try {
            return new BigDecimal(texto.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
