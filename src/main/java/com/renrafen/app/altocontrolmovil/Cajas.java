/*
 * Each public total resolves a box with idCaja (the open one, or the last closed one when anterior
 * is true). It passes that idunico to package-level helpers that run SUM or COUNT queries filtered
 * on cajacierre = id, and each returns 0 for a null id. The lifecycle is abroCaja, then
 * asignoDocumentosaCaja to stamp pending documents and movements with the open box's id, then
 * cierroCaja. Stamping must come before closing, since assignment only targets an open box.
 * Payment totals join facturas_caja to emitted, non-annulled facturas on empresa, correlativo,
 * serie and numero. CajaCierre uses the same helpers to recompute each closed box's totals when it
 * uploads it.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumento;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;

import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The cash box: one row of cajacierre from its opening to its closing. Emitted documents
 * (facturas) and cash movements (movcaja) are assigned to the open box through their cajacierre
 * column; the closing totals are summed from their payments (facturas_caja), movements and taxes.
 * "Actual" is the open box; "anterior" is the last closed one.
 */
public class Cajas {

    /** Payment types of facturas_caja.tipo (EntregaDocumento.EntregasTipo). */
    public static final int ENTREGA_EFECTIVO = EntregaDocumento.EntregasTipo.EFECTIVO.getCodigo();
    public static final int ENTREGA_TARJETA = EntregaDocumento.EntregasTipo.TARJETA.getCodigo();
    public static final int ENTREGA_CHEQUE = EntregaDocumento.EntregasTipo.CHEQUE.getCodigo();
    public static final int ENTREGA_VOUCHER_DESCUENTO = EntregaDocumento.EntregasTipo.VOUCHER.getCodigo();
    /** A meal ticket is a card entrega whose detalles XML says EsTicket="1". */
    static final String MARCA_TICKET = "%EsTicket=\"1\"%";

    /** movcaja.tipo of a cash-in and of a cash-out. */
    public static final String MOV_INGRESO = "INC";
    /**
     * Only movcaja rows with one of these two types enter cantidadMovCaja and totalMovCaja.
     */
    public static final String MOV_SALIDA = "SAC";

    /**
     * Read once in the constructor; the inner CajaCierre uses it too.
     */
    private final SQLiteDatabase BasedeDatos;

    public Cajas() {
        BasedeDatos = getDB.getInstance().getAndroidApp();
    }

    static String ahora() {
        // Locale.US keeps ASCII digits whatever the device locale; these stamps are stored as text
        // and sorted in idCaja.
        return new SimpleDateFormat(DocumentoContenido.FORMATO_FECHA, Locale.US).format(new Date());
    }

    /**
     * Opens a new box for the user. Returns false when a box is already open.
     */
    public boolean abroCaja(String usuario) {
        // This guard keeps a second box from being opened through this method.
        if (existeCajaAbierta()) {
            return false;
        }
        ContentValues reg = new ContentValues();
        reg.put("idunico", UUID.randomUUID().toString());
        // Box number of the current seller, 0 when none is loaded.
        reg.put("caja", MainScreen.miVendedor != null ? MainScreen.miVendedor.caja : 0);
        reg.put("apertura", ahora());
        // Stays empty until cierroCaja stamps the closing time.
        reg.put("cierre", "");
        reg.put("usuario", usuario == null ? "" : usuario.trim());
        reg.put("cerrada", 0);
        reg.put("sincronizado", 0);
        reg.put("recuento", 0.0);
        // insert returns -1 on failure, which is reported as false, just like an already open box.
        return BasedeDatos.insert("cajacierre", null, reg) != -1;
    }

    public boolean existeCajaAbierta() {
        return idCaja(false) != null;
    }

    /**
     * True when at least one box has been closed.
     */
    public static boolean tengoCajaCerrada() {
        // Static, so it can be asked without an instance; it reads the same shared database.
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT COUNT(*) FROM cajacierre WHERE cerrada = ?", new String[]{"1"});
        boolean hay = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return hay;
    }

    /**
     * idunico of the open box (anterior false) or of the last closed one (anterior true); null when
     * there is none.
     */
    String idCaja(boolean anterior) {
        // Among several candidates the latest apertura (open) or cierre (closed) wins, with ties
        // going to the highest rowid.
        String sql = anterior
                ? "SELECT idunico FROM cajacierre WHERE cerrada = ? ORDER BY cierre DESC, rowid DESC LIMIT 1"
                : "SELECT idunico FROM cajacierre WHERE cerrada = ? ORDER BY apertura DESC, rowid DESC LIMIT 1";
        Cursor c = BasedeDatos.rawQuery(sql, new String[]{anterior ? "1" : "0"});
        String id = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return id;
    }

    /**
     * Assigns to the open box every emitted document and cash movement not assigned to a box yet.
     */
    public void asignoDocumentosaCaja() {
        // With no open box nothing is assigned, and the rows wait for a later box.
        String id = idCaja(false);
        if (id == null) {
            return;
        }
        ContentValues reg = new ContentValues();
        reg.put("cajacierre", id);
        // Only emitted facturas are taken; NULL and '' both mean unassigned. Rows already in a box
        // are left alone, so a second run changes nothing more.
        BasedeDatos.update("facturas", reg, "emitido = ? AND (cajacierre IS NULL OR cajacierre = '')", new String[]{"1"});
        // Movements are stamped whatever their state; the totals filter out annulled ones.
        BasedeDatos.update("movcaja", reg, "cajacierre IS NULL OR cajacierre = ''", null);
    }

    /**
     * Closes the open box with the counted local cash.
     */
    public void cierroCaja(Double recuento) {
        String id = idCaja(false);
        if (id == null) {
            return;
        }
        ContentValues reg = new ContentValues();
        reg.put("cerrada", 1);
        reg.put("cierre", ahora());
        // A null count is stored as 0.0. After this update idCaja(false) no longer finds the box,
        // so later documents wait for the next open one.
        reg.put("recuento", recuento == null ? 0.0 : recuento);
        BasedeDatos.update("cajacierre", reg, "idunico = ?", new String[]{id});
    }

    /**
     * Counted local cash of the last closed box.
     */
    public double obtenerRecuentoAnterior() {
        String id = idCaja(true);
        if (id == null) {
            return 0;
        }
        // sumar reads the first column of the first row, so it also serves for a plain value.
        return sumar("SELECT recuento FROM cajacierre WHERE idunico = ?", new String[]{id});
    }

    /**
     * Stores the counted amount of a foreign currency for the open box.
     */
    public void guardoRecuentoExtranjero(Integer moneda, double monto) {
        String id = idCaja(false);
        if (id == null) {
            return;
        }
        // Delete then insert keeps one row per box and currency: saving 100 and then 120 for the
        // same currency leaves only 120.
        BasedeDatos.delete("cajacierremonedas", "idunico = ? AND moneda = ?", new String[]{id, String.valueOf(moneda)});
        ContentValues reg = new ContentValues();
        reg.put("idunico", id);
        reg.put("moneda", moneda);
        reg.put("recuento", monto);
        BasedeDatos.insert("cajacierremonedas", null, reg);
    }

    /**
     * Counted amount of a foreign currency in the last closed box.
     */
    public double cargoRecuentoExtranjero(Integer moneda) {
        // Reads the last closed box, so a count saved while the box was open is read back here
        // once cierroCaja has run.
        String id = idCaja(true);
        if (id == null) {
            return 0;
        }
        return sumar("SELECT recuento FROM cajacierremonedas WHERE idunico = ? AND moneda = ?", new String[]{id, String.valueOf(moneda)});
    }

    public List<DocumentoContenido.DocumentoItem> listaDocumentosEnCaja(boolean anterior) {
        String id = idCaja(anterior);
        if (id == null) {
            return new ArrayList<>();
        }
        return DocumentoContenido.documentosDeCaja(id);
    }

    /**
     * Number of cash-ins (ingreso true) or cash-outs not annulled in the box.
     */
    public int cantidadMovCaja(boolean ingreso, boolean anterior) {
        return cantidadMovCaja(idCaja(anterior), ingreso);
    }

    public double totalMovCaja(boolean ingreso, boolean anterior) {
        return totalMovCaja(idCaja(anterior), ingreso);
    }

    /** Cash taken in the base currency. */
    public double totalCajaEfectivo(boolean anterior) {
        return sumaEntregas(idCaja(anterior), ENTREGA_EFECTIVO, monedaBase());
    }

    /** Card vouchers, tickets left out. */
    public double totalCajaVoucher(boolean anterior) {
        return sumaTarjetas(idCaja(anterior), false);
    }

    public double sumaCheques(boolean anterior) {
        // Cheques of every currency are summed as stored, in the documents' units.
        return sumaEntregas(idCaja(anterior), ENTREGA_CHEQUE, null);
    }

    /** Discount vouchers. */
    public double totalCajaVoucherDescuento(boolean anterior) {
        return sumaEntregas(idCaja(anterior), ENTREGA_VOUCHER_DESCUENTO, null);
    }

    public double totalCajaTickets(boolean anterior) {
        return sumaTarjetas(idCaja(anterior), true);
    }

    /**
     * Cash taken in one currency, in that currency's units.
     */
    public double sumaTotalDocumentosPorMoneda(Integer moneda, boolean anterior) {
        return sumaEntregas(idCaja(anterior), ENTREGA_EFECTIVO, moneda);
    }

    /**
     * Currencies other than the base one in the payments of the box's documents, by code. With
     * soloEfectivo only cash payments count.
     */
    public ArrayList<Integer> regresaMonedasExtranjerasEnDocumentos(boolean soloEfectivo, boolean anterior) {
        ArrayList<Integer> monedas = new ArrayList<>();
        String id = idCaja(anterior);
        if (id == null) {
            return monedas;
        }
        // A payment counts only when its factura is emitted and neither the factura nor the
        // payment is annulled; a NULL anulado counts as not annulled.
        String sql = "SELECT DISTINCT fc.moneda FROM facturas_caja fc JOIN facturas fa ON fa.empresa = fc.empresa AND fa.correlativo = fc.correlativo " +
                "AND fa.serie = fc.serie AND fa.numero = fc.numero AND fa.emitido = 1 " +
                "WHERE fa.cajacierre = ? AND IFNULL(fa.anulado, 0) = 0 AND IFNULL(fc.anulado, 0) = 0 AND fc.moneda <> ? ";
        // Arguments follow the order of the ? placeholders, so the optional tipo argument must
        // come after the base currency.
        ArrayList<String> argumentos = new ArrayList<>();
        argumentos.add(id);
        argumentos.add(String.valueOf(monedaBase()));
        if (soloEfectivo) {
            sql += "AND fc.tipo = ? ";
            argumentos.add(String.valueOf(ENTREGA_EFECTIVO));
        }
        sql += "ORDER BY fc.moneda";
        Cursor c = BasedeDatos.rawQuery(sql, argumentos.toArray(new String[0]));
        while (c.moveToNext()) {
            monedas.add(c.getInt(0));
        }
        c.close();
        return monedas;
    }

    /**
     * Net amount of the box's documents taxed at the "Basico" or "Minimo" rate.
     */
    public double calculoSubtotales(String tasa, boolean anterior) {
        String id = idCaja(anterior);
        if (id == null) {
            return 0;
        }
        // Any tasa other than "Minimo" (case ignored), null included, reads netobasico. The column
        // name only ever comes from these two literals.
        String columna = "Minimo".equalsIgnoreCase(tasa) ? "netominimo" : "netobasico";
        return sumar("SELECT SUM(" + columna + ") FROM facturas WHERE emitido = 1 AND IFNULL(anulado, 0) = 0 AND cajacierre = ?", new String[]{id});
    }

    /**
     * Tax of the box's documents under "IVA Basico" and "IVA Minimo".
     */
    public Hashtable<String, String> calculoIva(boolean anterior) {
        Hashtable<String, String> iva = new Hashtable<>();
        String id = idCaja(anterior);
        if (id == null) {
            return iva;
        }
        Cursor c = BasedeDatos.rawQuery("SELECT SUM(ivabasico), SUM(ivaminimo) FROM facturas WHERE emitido = 1 AND IFNULL(anulado, 0) = 0 AND cajacierre = ?", new String[]{id});
        // An aggregate without GROUP BY always returns one row, so both keys are set for an
        // existing box. SUM over no documents is NULL and is stored as "0.0".
        if (c.moveToFirst()) {
            iva.put("IVA Basico", String.valueOf(c.isNull(0) ? 0.0 : c.getDouble(0)));
            iva.put("IVA Minimo", String.valueOf(c.isNull(1) ? 0.0 : c.getDouble(1)));
        }
        c.close();
        return iva;
    }

    int cantidadMovCaja(String id, boolean ingreso) {
        if (id == null) {
            return 0;
        }
        // COUNT comes back from sumar as a double and is cast to int.
        return (int) sumar("SELECT COUNT(*) FROM movcaja WHERE cajacierre = ? AND tipo = ? AND IFNULL(anulado, 0) = 0",
                new String[]{id, ingreso ? MOV_INGRESO : MOV_SALIDA});
    }

    double totalMovCaja(String id, boolean ingreso) {
        if (id == null) {
            return 0;
        }
        return sumar("SELECT SUM(monto) FROM movcaja WHERE cajacierre = ? AND tipo = ? AND IFNULL(anulado, 0) = 0",
                new String[]{id, ingreso ? MOV_INGRESO : MOV_SALIDA});
    }

    /**
     * Sum of the payments of one type in the box's emitted documents that are not annulled; when
     * moneda is given, in that currency's units (facturas_caja.monto is in the document's).
     */
    double sumaEntregas(String id, int tipo, Integer moneda) {
        if (id == null) {
            return 0;
        }
        if (moneda != null) {
            // monto is divided by the payment's cotizacion, with 0 or NULL read as 1: 4000 at
            // cotizacion 40 adds 100. The currency condition and its argument follow the tipo
            // placeholder.
            return sumar(sqlEntregas("fc.monto / IFNULL(NULLIF(fc.cotizacion, 0), 1)") + " AND fc.moneda = ?", new String[]{id, String.valueOf(tipo), String.valueOf(moneda)});
        }
        return sumar(sqlEntregas("fc.monto"), new String[]{id, String.valueOf(tipo)});
    }

    /** Card payments of the box: the meal tickets (tickets true) or the other cards. */
    double sumaTarjetas(String id, boolean tickets) {
        if (id == null) {
            return 0;
        }
        // IFNULL turns a NULL detalles into '', so a card payment without details counts among the
        // other cards. Without it, NULL NOT LIKE yields NULL and the row would be in neither
        // total.
        return sumar(sqlEntregas("fc.monto") + " AND IFNULL(fc.detalles, '') " + (tickets ? "" : "NOT ") + "LIKE ?",
                new String[]{id, String.valueOf(ENTREGA_TARJETA), MARCA_TICKET});
    }

    private static String sqlEntregas(String importe) {
        // Placeholders are the box id, then tipo; callers append further AND conditions and their
        // arguments after them.
        return "SELECT SUM(" + importe + ") FROM facturas_caja fc JOIN facturas fa ON fa.empresa = fc.empresa AND fa.correlativo = fc.correlativo " +
                "AND fa.serie = fc.serie AND fa.numero = fc.numero AND fa.emitido = 1 " +
                "WHERE fa.cajacierre = ? AND IFNULL(fa.anulado, 0) = 0 AND IFNULL(fc.anulado, 0) = 0 AND fc.tipo = ?";
    }

    private double sumar(String sql, String[] argumentos) {
        Cursor c = BasedeDatos.rawQuery(sql, argumentos);
        // SUM over no rows yields NULL, which is returned as 0.
        double total = (c.moveToFirst() && !c.isNull(0)) ? c.getDouble(0) : 0;
        c.close();
        return total;
    }

    /**
     * Code of the base currency, as MonedasClass gives it.
     */
    static int monedaBase() {
        // Builds a new Moneda on every call and reads its codigo.
        return new MonedasClass().new Moneda().codigo;
    }

    /**
     * Sends the closed boxes not yet synchronised to the gateway.
     */
    public class CajaCierre {

        /**
         * A non-static inner class: create it through a Cajas instance, whose database and sum
         * helpers it uses.
         */
        public CajaCierre() {
        }

        /**
         * Uploads every closed, unsynchronised box and marks it. Returns false when the gateway
         * cannot be reached or any upload fails.
         */
        public boolean sincronizarTodo() {
            // Pending boxes are copied into memory and the cursor closed before any network call.
            ArrayList<ContentValues> pendientes = new ArrayList<>();
            Cursor c = BasedeDatos.rawQuery("SELECT idunico, caja, apertura, cierre, usuario, recuento FROM cajacierre WHERE cerrada = ? AND IFNULL(sincronizado, 0) = 0",
                    new String[]{"1"});
            while (c.moveToNext()) {
                ContentValues reg = new ContentValues();
                reg.put("idunico", c.getString(0));
                reg.put("caja", c.getInt(1));
                reg.put("apertura", c.getString(2));
                reg.put("cierre", c.getString(3));
                reg.put("usuario", c.getString(4));
                reg.put("recuento", c.getDouble(5));
                pendientes.add(reg);
            }
            c.close();
            if (pendientes.isEmpty()) {
                // Nothing pending counts as success, and no session is opened.
                return true;
            }

            LineaComandosCargaDescarga lineaWS = new LineaComandosCargaDescarga();
            Resultado sesion = lineaWS.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual,
                    MainScreen.WsDesdePc, MainScreen.WsFijo, MainScreen.ventanaActual);
            // If the session fails, no box is uploaded and none is marked.
            if (sesion == null || !sesion.StatusBoolean) {
                return false;
            }

            boolean todoSincronizado = true;
            for (ContentValues caja : pendientes) {
                String id = caja.getAsString("idunico");
                WizardXML XMLWiz = new WizardXML();
                // The Paquete root only holds the element while building; its tags are stripped
                // from the text, leaving the CierreCaja element as the payload.
                XMLWiz.crearWiz("Paquete");
                XMLWiz.XmlDocument.getFirstChild().appendChild(toXMLNode(XMLWiz, caja));
                String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
                tmpxml = tmpxml.replace("<Paquete>", "").replace("</Paquete>", "");
                String codificado = XMLWiz.Comprimir3XML(tmpxml).trim().replace(" ", "").replace("\n", "");
                // Summary sent with the upload, e.g. "Caja=3|Cierre=...|Recuento=1500.0"; a double
                // always prints with a decimal part.
                String info = "Caja=" + caja.getAsInteger("caja") + "|Cierre=" + caja.getAsString("cierre") + "|Recuento=" + caja.getAsDouble("recuento");

                // The box's idunico is the document id, so the gateway can tell boxes apart.
                Resultado respuesta = lineaWS.SubirDocumento(id, "CierreCaja", MainScreen.vendedor, Integer.toString(MainScreen.numeroliquidacion),
                        codificado, info, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, LineaComandosCargaDescarga.EstadosDocumentos.Nuevo,
                        "", MainScreen.ventanaActual);
                // Only a successful upload marks its row. The loop goes on after a failure, and a
                // later call resends only the unmarked boxes.
                if (respuesta != null && respuesta.StatusBoolean) {
                    ContentValues marca = new ContentValues();
                    marca.put("sincronizado", 1);
                    BasedeDatos.update("cajacierre", marca, "idunico = ?", new String[]{id});
                } else {
                    todoSincronizado = false;
                }
            }
            return todoSincronizado;
        }

        /**
         * The closing with its totals, movements, foreign counts and documents.
         */
        Element toXMLNode(WizardXML XMLWiz, ContentValues caja) {
            String id = caja.getAsString("idunico");
            Element eCaja = XMLWiz.CrearElemento("CierreCaja");
            XMLWiz.AgregarAtributo(eCaja, "IdUnico", id);
            XMLWiz.AgregarAtributo(eCaja, "Caja", String.valueOf(caja.getAsInteger("caja")));
            XMLWiz.AgregarAtributo(eCaja, "Vendedor", MainScreen.vendedor);
            XMLWiz.AgregarAtributo(eCaja, "Usuario", caja.getAsString("usuario"));
            XMLWiz.AgregarAtributo(eCaja, "Apertura", caja.getAsString("apertura"));
            XMLWiz.AgregarAtributo(eCaja, "Cierre", caja.getAsString("cierre"));
            XMLWiz.AgregarAtributo(eCaja, "Recuento", String.valueOf(caja.getAsDouble("recuento")));
            // Totals are recomputed from the current rows at upload time through the same helpers
            // the screen uses; they are not stored at closing.
            XMLWiz.AgregarAtributo(eCaja, "Efectivo", String.valueOf(sumaEntregas(id, ENTREGA_EFECTIVO, monedaBase())));
            XMLWiz.AgregarAtributo(eCaja, "Tarjetas", String.valueOf(sumaTarjetas(id, false)));
            XMLWiz.AgregarAtributo(eCaja, "Cheques", String.valueOf(sumaEntregas(id, ENTREGA_CHEQUE, null)));
            XMLWiz.AgregarAtributo(eCaja, "Vouchers", String.valueOf(sumaEntregas(id, ENTREGA_VOUCHER_DESCUENTO, null)));
            XMLWiz.AgregarAtributo(eCaja, "Tickets", String.valueOf(sumaTarjetas(id, true)));
            XMLWiz.AgregarAtributo(eCaja, "CantidadIngresos", String.valueOf(cantidadMovCaja(id, true)));
            XMLWiz.AgregarAtributo(eCaja, "TotalIngresos", String.valueOf(totalMovCaja(id, true)));
            XMLWiz.AgregarAtributo(eCaja, "CantidadSalidas", String.valueOf(cantidadMovCaja(id, false)));
            XMLWiz.AgregarAtributo(eCaja, "TotalSalidas", String.valueOf(totalMovCaja(id, false)));

            Element eMonedas = XMLWiz.CrearElemento("Monedas");
            // Only currencies with a saved count are listed, each with the cash taken in it,
            // converted by cotizacion.
            Cursor c = BasedeDatos.rawQuery("SELECT moneda, recuento FROM cajacierremonedas WHERE idunico = ?", new String[]{id});
            while (c.moveToNext()) {
                Element eMoneda = XMLWiz.CrearElemento("Moneda");
                XMLWiz.AgregarAtributo(eMoneda, "Codigo", String.valueOf(c.getInt(0)));
                XMLWiz.AgregarAtributo(eMoneda, "Recuento", String.valueOf(c.getDouble(1)));
                XMLWiz.AgregarAtributo(eMoneda, "Total", String.valueOf(sumaEntregas(id, ENTREGA_EFECTIVO, c.getInt(0))));
                eMonedas.appendChild(eMoneda);
            }
            c.close();
            eCaja.appendChild(eMonedas);

            Element eDocumentos = XMLWiz.CrearElemento("Documentos");
            // Lists the box's documents by key, code and total, as DocumentoContenido returns them
            // for this idunico.
            for (DocumentoContenido.DocumentoItem item : DocumentoContenido.documentosDeCaja(id)) {
                Element eDocumento = XMLWiz.CrearElemento("Documento");
                XMLWiz.AgregarAtributo(eDocumento, "Empresa", item.empresa);
                XMLWiz.AgregarAtributo(eDocumento, "Correlativo", item.correlativo);
                XMLWiz.AgregarAtributo(eDocumento, "Serie", item.serie);
                XMLWiz.AgregarAtributo(eDocumento, "Numero", item.numero);
                XMLWiz.AgregarAtributo(eDocumento, "Codigo", item.codigo);
                XMLWiz.AgregarAtributo(eDocumento, "Total", item.total);
                eDocumentos.appendChild(eDocumento);
            }
            eCaja.appendChild(eDocumentos);
            return eCaja;
        }
    }
}
