package com.renrafen.app.altocontrolmovil.objetoslista;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The document lists shared by the explorers, the cash box and the quick pending tab, filled from
 * the local database: emitted documents (facturas with emitido 1 and the cash movements of
 * movcaja), pending documents (facturas with emitido 0) and the pending ones received from
 * another point of sale.
 */
public class DocumentoContenido {

    /** Emitted documents, filled by cargarDocumentos. */
    public static final List<DocumentoItem> ITEMS = new ArrayList<DocumentoItem>();
    /** Every pending document, filled by cargarPendientes(false). */
    public static final List<DocumentoItem> ITEMSPENDIENTES = new ArrayList<DocumentoItem>();
    /** Pending documents received from another point of sale, filled by cargarPendientes(true). */
    public static final List<DocumentoItem> ITEMSPENDIENTESRAPIDOS = new ArrayList<DocumentoItem>();

    /** "Emitidos" or "Pendientes": which set of actions the explorers offer. */
    public static String tipoExplorador = "Emitidos";

    /** Stored format of the dates in facturas, movcaja and documentossincronizados. */
    public static final String FORMATO_FECHA = "yyyy-MM-dd HH:mm:ss";

    public static class DocumentoItem {
        public final int id;
        public final String empresa;
        public final String correlativo;
        public final String serie;
        public final String numero;
        /** Document code (documentos.codigo). */
        public final String codigo;
        public final String cliente;
        /** Shown as "codigo serie-numero", e.g. "FC A-25". */
        public final String documento;
        public final String fecha;
        public final Date fechaSincro;
        public final String total;
        /** documentossincronizados.estado, 0 when the document was never marked. */
        public int estado;
        /** Icon index: "1" annulled, "4" under CFE, "0" otherwise. */
        public final String imagenId;
        public final boolean sincronizado;

        public DocumentoItem(int id, String empresa, String correlativo, String serie, String numero, String codigo,
                             String cliente, String fecha, Date fechaSincro, String total, int estado,
                             String imagenId, boolean sincronizado) {
            this.id = id;
            this.empresa = empresa;
            this.correlativo = correlativo;
            this.serie = serie;
            this.numero = numero;
            this.codigo = codigo;
            this.cliente = cliente;
            this.documento = codigo + " " + serie + "-" + numero;
            this.fecha = fecha;
            this.fechaSincro = fechaSincro;
            this.total = total;
            this.estado = estado;
            this.imagenId = imagenId;
            this.sincronizado = sincronizado;
        }

        public String regresaCliente() {
            return cliente;
        }

        public String regresaCodigoDocumento() {
            return codigo;
        }
    }

    /** Sync columns of one document: its mark, if any, in documentossincronizados. */
    private static final String COLUMNAS_SINCRO =
            "(SELECT MAX(ds.estado) FROM documentossincronizados ds WHERE ds.empresa = %1$s.empresa AND ds.correlativo = %1$s.correlativo AND ds.serie = %1$s.serie AND ds.numero = %1$s.numero) estadosincro, " +
            "(SELECT MAX(ds.fecha) FROM documentossincronizados ds WHERE ds.empresa = %1$s.empresa AND ds.correlativo = %1$s.correlativo AND ds.serie = %1$s.serie AND ds.numero = %1$s.numero) fechasincro ";

    /**
     * Emitted sales and cash movements, newest first.
     */
    public static void cargarDocumentos() {
        ITEMS.clear();
        String sql = "SELECT fa._id id, fa.empresa, fa.correlativo, fa.serie, fa.numero, fa.documento codigo, " +
                "IFNULL(cl.nombre, IFNULL(fa.cliente, '')) cliente, fa.fecha, fa.total, IFNULL(fa.anulado, 0) anulado, IFNULL(fa.cfe, 0) cfe, " +
                String.format(COLUMNAS_SINCRO, "fa") +
                "FROM facturas fa LEFT JOIN clientes cl ON cl.codigo = fa.cliente WHERE fa.emitido = 1 " +
                "UNION ALL " +
                "SELECT mc.rowid id, mc.empresa, mc.correlativo, mc.serie, mc.numero, mc.documento codigo, " +
                "IFNULL(rc.descripcion, IFNULL(mc.observacion, '')) cliente, mc.fecha, mc.monto total, IFNULL(mc.anulado, 0) anulado, 0 cfe, " +
                String.format(COLUMNAS_SINCRO, "mc") +
                "FROM movcaja mc LEFT JOIN rubroscaja rc ON rc.codigo = mc.rubro " +
                "ORDER BY fecha DESC";
        cargar(sql, null, ITEMS);
    }

    /**
     * Pending documents (emitido 0). With soloDesdePDV only those received from another point of
     * sale are loaded, into ITEMSPENDIENTESRAPIDOS; otherwise all of them, into ITEMSPENDIENTES.
     */
    public static void cargarPendientes(boolean soloDesdePDV) {
        List<DocumentoItem> lista = soloDesdePDV ? ITEMSPENDIENTESRAPIDOS : ITEMSPENDIENTES;
        lista.clear();
        String sql = "SELECT fa._id id, fa.empresa, fa.correlativo, fa.serie, fa.numero, fa.documento codigo, " +
                "IFNULL(cl.nombre, IFNULL(fa.cliente, '')) cliente, fa.fecha, fa.total, IFNULL(fa.anulado, 0) anulado, IFNULL(fa.cfe, 0) cfe, " +
                String.format(COLUMNAS_SINCRO, "fa") +
                "FROM facturas fa LEFT JOIN clientes cl ON cl.codigo = fa.cliente WHERE fa.emitido = 0 ";
        if (soloDesdePDV) {
            sql += "AND fa.desdepdv = ? ";
        }
        sql += "ORDER BY fa._id DESC";
        cargar(sql, soloDesdePDV ? new String[]{"1"} : null, lista);
    }

    /**
     * Emitted documents assigned to one cash box (facturas and movcaja rows whose cajacierre is
     * idCaja), for the closing screen.
     */
    public static List<DocumentoItem> documentosDeCaja(String idCaja) {
        List<DocumentoItem> lista = new ArrayList<>();
        String sql = "SELECT fa._id id, fa.empresa, fa.correlativo, fa.serie, fa.numero, fa.documento codigo, " +
                "IFNULL(cl.nombre, IFNULL(fa.cliente, '')) cliente, fa.fecha, fa.total, IFNULL(fa.anulado, 0) anulado, IFNULL(fa.cfe, 0) cfe, " +
                String.format(COLUMNAS_SINCRO, "fa") +
                "FROM facturas fa LEFT JOIN clientes cl ON cl.codigo = fa.cliente WHERE fa.emitido = 1 AND fa.cajacierre = ? " +
                "UNION ALL " +
                "SELECT mc.rowid id, mc.empresa, mc.correlativo, mc.serie, mc.numero, mc.documento codigo, " +
                "IFNULL(rc.descripcion, IFNULL(mc.observacion, '')) cliente, mc.fecha, mc.monto total, IFNULL(mc.anulado, 0) anulado, 0 cfe, " +
                String.format(COLUMNAS_SINCRO, "mc") +
                "FROM movcaja mc LEFT JOIN rubroscaja rc ON rc.codigo = mc.rubro WHERE mc.cajacierre = ? " +
                "ORDER BY fecha DESC";
        cargar(sql, new String[]{idCaja, idCaja}, lista);
        return lista;
    }

    private static void cargar(String sql, String[] argumentos, List<DocumentoItem> lista) {
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(sql, argumentos);
        while (cursor.moveToNext()) {
            String fecha = texto(cursor, "fecha");
            int estado = cursor.isNull(cursor.getColumnIndex("estadosincro")) ? 0 : cursor.getInt(cursor.getColumnIndex("estadosincro"));
            // a document received from another point of sale is still to be worked on here
            boolean sincronizado = !cursor.isNull(cursor.getColumnIndex("estadosincro")) && estado != com.renrafen.app.altocontrolmovil.DocumentoClass.EstadoSincro.RecibidoDesdePDV.getValue();
            Date fechaSincro = leerFecha(texto(cursor, "fechasincro"));
            if (fechaSincro == null) {
                fechaSincro = leerFecha(fecha);
            }
            if (fechaSincro == null) {
                fechaSincro = new Date(0);
            }
            String imagenId;
            if (cursor.getInt(cursor.getColumnIndex("anulado")) == 1) {
                imagenId = "1";
            } else if (cursor.getInt(cursor.getColumnIndex("cfe")) == 1) {
                imagenId = "4";
            } else {
                imagenId = "0";
            }
            lista.add(new DocumentoItem(cursor.getInt(cursor.getColumnIndex("id")),
                    texto(cursor, "empresa"), texto(cursor, "correlativo"), texto(cursor, "serie"), texto(cursor, "numero"),
                    texto(cursor, "codigo"), texto(cursor, "cliente"), fecha, fechaSincro,
                    NumerosClass.redondearString(cursor.getDouble(cursor.getColumnIndex("total"))),
                    estado, imagenId, sincronizado));
        }
        cursor.close();
    }

    private static Date leerFecha(String fecha) {
        if (fecha == null || fecha.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(FORMATO_FECHA, Locale.US).parse(fecha);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String texto(Cursor cursor, String columna) {
        int indice = cursor.getColumnIndex(columna);
        return cursor.isNull(indice) ? "" : cursor.getString(indice).trim();
    }
}
