/*
 * Keeps a stock movement in memory as a list of article lines, then saves, reloads, marks and
 * exports it. AgregarRenglon, RecuperarRenglon and QuitarRenglonArticulo find lines by trimmed
 * article code, ignoring case, so each article holds at most one line. ControlStockenLinea can be
 * run before GuardoDocumento. GuardoDocumento numbers the document, writes movstock and its lines,
 * and changes articulos.saldo and lotespallet, all inside one transaction. LoadDocumentoCompleto
 * refills the fields and the lines from storage. MarcarSincronizado and ToXMLNode then use the key
 * it leaves in Correlativo, Serie, Numero and Emitido.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A stock movement (table movstock with its lines): articles moved in or out of the seller's
 * deposit, or from one deposit to another when the document is a double-stock one (Origen,
 * Destino). Saving numbers it on the document's correlative and updates the balances.
 */
public class MovimientoStockClass {
    /**
     * The pattern for fecha in movstock, in the XML, and when the date is read back on load.
     */
    private static final String FORMATO_FECHA = "yyyy-MM-dd HH:mm:ss";

    public SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();
    public int Empresa;
    public String Documento = "";
    public Date Fecha = new Date();
    public int Origen;
    public int Destino;
    /** 1 once the origin and destination of a double-stock document are chosen. */
    public int dobleStock;
    /**
     * Stored as 1 or 0 in movstock.envase and read back as true only for 1.
     */
    public boolean documentoEnvase;
    public ArrayList<MovimientoStockRenglonClass> Renglones = new ArrayList<MovimientoStockRenglonClass>();
    /** Why the last check or save failed; "" when it did not. */
    public String Respuesta = "";

    /**
     * Filled only by GuardoDocumento or LoadDocumentoCompleto; until then MarcarSincronizado and
     * ToXMLNode would use the empty defaults.
     */
    private String Correlativo = "";
    private String Serie = "";
    private long Numero;
    /**
     * Both save paths keep this at 1; a load takes the stored value.
     */
    private int Emitido = 1;

    /**
     * Puts the line in the document: it replaces the line of the same article, whose quantity it
     * carries as the new total. A quantity of zero or less removes the line.
     */
    public void AgregarRenglon(MovimientoStockRenglonClass renglon, Context contexto) {
        // The earlier line object is dropped whole, lots included; the incoming object takes its
        // place in the same position.
        int posicion = posicionRenglon(renglon.Articulo.codigo);
        if (renglon.Cantidad <= 0) {
            if (posicion >= 0) Renglones.remove(posicion);
        } else if (posicion >= 0) {
            Renglones.set(posicion, renglon);
        } else {
            Renglones.add(renglon);
        }
    }

    /** The line of that article, or null. */
    public MovimientoStockRenglonClass RecuperarRenglon(String codigoArticulo, Context contexto) {
        int posicion = posicionRenglon(codigoArticulo);
        return posicion >= 0 ? Renglones.get(posicion) : null;
    }

    /**
     * Does nothing when the article has no line.
     */
    public void QuitarRenglonArticulo(String codigoArticulo, Object pantalla) {
        int posicion = posicionRenglon(codigoArticulo);
        if (posicion >= 0) Renglones.remove(posicion);
    }

    /**
     * The first match wins, and lines with a null code are skipped. For example, " a1 " matches a
     * line coded "A1".
     */
    private int posicionRenglon(String codigoArticulo) {
        if (codigoArticulo == null) return -1;
        for (int i = 0; i < Renglones.size(); i++) {
            String codigo = Renglones.get(i).Articulo.codigo;
            if (codigo != null && codigo.trim().equalsIgnoreCase(codigoArticulo.trim())) return i;
        }
        return -1;
    }

    /**
     * When the seller controls stock en línea (vendedor.stocklinea), a document that takes stock
     * out of the seller's deposit cannot move more of an article than its balance. Returns false
     * and leaves the lines over their balance in Respuesta.
     */
    public boolean ControlStockenLinea(Object pantalla, String codigoDocumento) {
        // Respuesta is cleared first, so an earlier failure message never survives a successful
        // check.
        Respuesta = "";
        String stockLinea = "";
        int depositoVendedor = 0;
        // Only the first vendedor row is read. With no row, the flag is "" and the check is
        // skipped.
        Cursor v = BasedeDatos.rawQuery("SELECT stocklinea, deposito FROM vendedor", null);
        if (v.moveToFirst()) {
            stockLinea = v.isNull(0) ? "" : v.getString(0).trim();
            depositoVendedor = v.getInt(1);
        }
        v.close();
        // "1", "true" or "S" (the last two ignoring case) turn the check on; any other value lets
        // every document through.
        if (!(stockLinea.equals("1") || stockLinea.equalsIgnoreCase("true") || stockLinea.equalsIgnoreCase("S"))) {
            return true;
        }
        // In a double-stock document, stock leaves the seller only when the origin is the seller's
        // deposit. Otherwise the document's stock sign in documentos decides, and a negative sign
        // means an exit.
        boolean saleDelVendedor = dobleStock == 1 ? Origen == depositoVendedor : afectacionStock(codigoDocumento) < 0;
        if (!saleDelVendedor) {
            return true;
        }
        StringBuilder faltantes = new StringBuilder();
        for (MovimientoStockRenglonClass renglon : Renglones) {
            double saldo = saldoArticulo(renglon.Articulo.codigo);
            // Each line is compared with the article's current saldo on its own. For example,
            // quantity 5 against saldo 3 adds a line for that article, while quantity 3 against
            // saldo 3 passes.
            if (renglon.Cantidad > saldo) {
                faltantes.append("\n").append(renglon.Articulo.codigo).append(" ").append(renglon.Articulo.descripcion)
                        .append(": saldo ").append(NumerosClass.redondearString(saldo))
                        .append(", cantidad ").append(NumerosClass.redondearString(renglon.Cantidad));
            }
        }
        if (faltantes.length() > 0) {
            Respuesta = "Stock insuficiente:" + faltantes;
            return false;
        }
        return true;
    }

    /**
     * 0 when no documentos row has that trimmed code. In GuardoDocumento a single-stock document
     * then changes no saldo.
     */
    private int afectacionStock(String codigoDocumento) {
        Cursor c = BasedeDatos.rawQuery("SELECT stock FROM documentos WHERE codigo = ?", new String[]{codigoDocumento.trim()});
        int afectacion = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return afectacion;
    }

    private double saldoArticulo(String codigoArticulo) {
        // Matched on the right-trimmed stored code, so trailing blanks in articulos.codigo still
        // match.
        Cursor c = BasedeDatos.rawQuery("SELECT saldo FROM articulos WHERE rtrim(codigo) = ?", new String[]{codigoArticulo.trim()});
        double saldo = 0;
        // A null or blank saldo counts as 0; any other value is parsed as text.
        if (c.moveToFirst() && !c.isNull(0) && c.getString(0).trim().length() > 0) {
            saldo = Double.parseDouble(c.getString(0).trim());
        }
        c.close();
        return saldo;
    }

    /**
     * Saves the movement as a new document of that code: the next number of its correlative
     * (table correlativos, emitido 1) in the seller's series, its lines and lots, and the new
     * balances of the seller's deposit (articulos.saldo) and of the pallets moved. On failure
     * nothing is saved and Respuesta holds the error.
     */
    public void GuardoDocumento(String codigoDocumento, Context contexto) {
        // Empresa is not set here; it must already hold the company before the call.
        Respuesta = "";
        Documento = codigoDocumento.trim();
        Fecha = new Date();
        Emitido = 1;
        Correlativo = Configuraciones.ObtenerCorrelativoDocumento(Documento, BasedeDatos);
        // An empty correlative from the configuration falls back to the document code itself.
        if (Correlativo.length() == 0) Correlativo = Documento;

        int depositoVendedor = 0;
        // Only the first vendedor row gives the series and the seller's deposit used below.
        Cursor v = BasedeDatos.rawQuery("SELECT serie, deposito FROM vendedor", null);
        if (v.moveToFirst()) {
            Serie = v.isNull(0) ? "" : v.getString(0).trim();
            depositoVendedor = v.getInt(1);
        }
        v.close();
        int afectacion = afectacionStock(Documento);

        // Everything up to setTransactionSuccessful is one unit. Any exception skips it, so
        // endTransaction rolls back the number, the rows and the balance changes together.
        BasedeDatos.beginTransaction();
        try {
            Numero = siguienteNumero();

            ContentValues valores = new ContentValues();
            valores.put("empresa", Empresa);
            valores.put("correlativo", Correlativo);
            valores.put("serie", Serie);
            valores.put("numero", Numero);
            valores.put("emitido", Emitido);
            valores.put("documento", Documento);
            valores.put("fecha", new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(Fecha));
            valores.put("origen", Origen);
            valores.put("destino", Destino);
            valores.put("doblestock", dobleStock);
            valores.put("envase", documentoEnvase ? 1 : 0);
            valores.put("vendedor", MainScreen.vendedor);
            valores.put("liquidacion", MainScreen.numeroliquidacion);
            BasedeDatos.insertOrThrow("movstock", null, valores);

            for (int i = 0; i < Renglones.size(); i++) {
                MovimientoStockRenglonClass renglon = Renglones.get(i);
                renglon.BasedeDatos = BasedeDatos;
                // Lines are numbered 1, 2, … in list order, the same numbers ToXMLNode writes.
                renglon.Guardar(Empresa, Correlativo, Serie, Numero, i + 1);

                double movimiento;
                if (dobleStock == 1) {
                    // Only the seller's deposit is tracked in articulos.saldo. For example, with
                    // the seller on deposit 2, Origen 2, Destino 5 and quantity 4, the change is
                    // -4; Origen 5 and Destino 2 give +4; a move that does not touch deposit 2
                    // gives 0.
                    movimiento = (Destino == depositoVendedor ? renglon.Cantidad : 0) - (Origen == depositoVendedor ? renglon.Cantidad : 0);
                } else {
                    // The document's sign times the quantity; for example, sign -1 and quantity 4
                    // give -4.
                    movimiento = afectacion * renglon.Cantidad;
                }
                if (movimiento != 0) {
                    // saldo is read again inside the transaction, so it includes changes already
                    // made by earlier lines.
                    double saldo = saldoArticulo(renglon.Articulo.codigo) + movimiento;
                    BasedeDatos.execSQL("UPDATE articulos SET saldo = ? WHERE rtrim(codigo) = ?",
                            new Object[]{NumerosClass.redondearString(saldo), renglon.Articulo.codigo.trim()});
                }
                // Each saved lot is {lot code, pallet, deposit, quantity}, the order moverPallet
                // unpacks.
                for (String[] lote : renglon.lotesGuardados) {
                    moverPallet(renglon.Articulo.codigo, lote, afectacion);
                }
            }
            BasedeDatos.setTransactionSuccessful();
        } catch (Exception ex) {
            // Respuesta reports the failure to the caller, since the exception is caught here and
            // not rethrown.
            Respuesta = "No se pudo guardar el documento: " + ex.getMessage();
            Log.e("MovimientoStock", Respuesta, ex);
        } finally {
            BasedeDatos.endTransaction();
        }
    }

    /**
     * Takes the quantity off the pallet it was moved from (or adds it, for a document that brings
     * stock in); a double-stock document puts it on the same pallet in the destination deposit.
     */
    private void moverPallet(String articulo, String[] lote, int afectacion) {
        // In lotespallet the pallet goes in column codigo and the lot code in column lote.
        String codigoLote = lote[0], pallet = lote[1], deposito = lote[2];
        double cantidad = Double.parseDouble(lote[3]);
        // A double-stock document always takes the quantity off the source pallet. Otherwise the
        // document's sign applies: for example, a lot of 3 with sign -1 lowers saldo by 3, and
        // sign 0 leaves it as it was.
        double signo = dobleStock == 1 ? -1 : afectacion;
        // cantidadavender on the source row is reset to 0 every time, whatever the sign.
        BasedeDatos.execSQL("UPDATE lotespallet SET saldo = saldo + ?, cantidadavender = 0 WHERE codigo = ? AND lote = ? AND articulo = ? AND deposito = ?",
                new Object[]{signo * cantidad, pallet, codigoLote, articulo, deposito});
        // The same pallet and lot are added to, or created in, the destination deposit, so the
        // total across deposits stays the same.
        if (dobleStock == 1) {
            String[] destino = new String[]{pallet, codigoLote, articulo, String.valueOf(Destino)};
            Cursor c = BasedeDatos.rawQuery("SELECT COUNT(*) FROM lotespallet WHERE codigo = ? AND lote = ? AND articulo = ? AND deposito = ?", destino);
            boolean existe = c.moveToFirst() && c.getInt(0) > 0;
            c.close();
            if (existe) {
                BasedeDatos.execSQL("UPDATE lotespallet SET saldo = saldo + ? WHERE codigo = ? AND lote = ? AND articulo = ? AND deposito = ?",
                        new Object[]{cantidad, pallet, codigoLote, articulo, String.valueOf(Destino)});
            } else {
                ContentValues valores = new ContentValues();
                valores.put("codigo", pallet);
                valores.put("lote", codigoLote);
                valores.put("articulo", articulo);
                valores.put("saldo", cantidad);
                valores.put("deposito", Destino);
                valores.put("cantidadavender", 0);
                BasedeDatos.insertOrThrow("lotespallet", null, valores);
            }
        }
    }

    /** The next number of the correlative, which it then keeps as the last one used. */
    private long siguienteNumero() {
        // Reads only the correlativos row for this company and correlative, with emitido 1.
        String[] clave = new String[]{String.valueOf(Empresa), Correlativo};
        Cursor c = BasedeDatos.rawQuery("SELECT numero FROM correlativos WHERE empresa = ? AND corr = ? AND emitido = 1", clave);
        boolean existe = c.moveToFirst();
        long ultimo = existe ? c.getLong(0) : 0;
        c.close();
        long siguiente = ultimo + 1;
        // For example, a stored 41 becomes 42, which is written back and returned. With no row,
        // one is created at 1, with psw -1.
        if (existe) {
            BasedeDatos.execSQL("UPDATE correlativos SET numero = ? WHERE empresa = ? AND corr = ? AND emitido = 1",
                    new Object[]{siguiente, Empresa, Correlativo});
        } else {
            ContentValues valores = new ContentValues();
            valores.put("empresa", Empresa);
            valores.put("corr", Correlativo);
            valores.put("emitido", 1);
            valores.put("numero", siguiente);
            valores.put("psw", -1);
            BasedeDatos.insertOrThrow("correlativos", null, valores);
        }
        return siguiente;
    }

    /**
     * Loads a saved movement by its row id (movstock's rowid), with its lines.
     */
    public void LoadDocumentoCompleto(String id, Context contexto) {
        // The cursor is closed in the finally block even on the early return. When the rowid
        // matches nothing, no field changes.
        Cursor c = BasedeDatos.rawQuery("SELECT empresa, correlativo, serie, numero, emitido FROM movstock WHERE rowid = ?", new String[]{id.trim()});
        try {
            if (!c.moveToFirst()) return;
            LoadDocumentoCompleto(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), contexto);
        } finally {
            c.close();
        }
    }

    /**
     * All five key values are matched, the first four trimmed.
     */
    public void LoadDocumentoCompleto(String empresa, String correlativo, String serie, String numero, int emitido, Context contexto) {
        Cursor c = BasedeDatos.rawQuery("SELECT * FROM movstock WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ?",
                new String[]{empresa.trim(), correlativo.trim(), serie.trim(), numero.trim(), String.valueOf(emitido)});
        try {
            // On no match the method returns before the lines are reloaded, so the current lines
            // stay as they are.
            if (!c.moveToFirst()) return;
            Empresa = c.getInt(c.getColumnIndex("empresa"));
            Correlativo = ClienteClass.texto(c, "correlativo");
            Serie = ClienteClass.texto(c, "serie");
            Numero = c.getLong(c.getColumnIndex("numero"));
            Emitido = c.getInt(c.getColumnIndex("emitido"));
            Documento = ClienteClass.texto(c, "documento");
            try {
                Fecha = new SimpleDateFormat(FORMATO_FECHA, Locale.US).parse(ClienteClass.texto(c, "fecha"));
            } catch (ParseException ex) {
                // A fecha that does not parse is replaced by the current time, so Fecha is never
                // null after a load.
                Fecha = new Date();
            }
            Origen = c.getInt(c.getColumnIndex("origen"));
            Destino = c.getInt(c.getColumnIndex("destino"));
            dobleStock = c.getInt(c.getColumnIndex("doblestock"));
            documentoEnvase = c.getInt(c.getColumnIndex("envase")) == 1;
        } finally {
            c.close();
        }
        // The lines are loaded after the header cursor is closed, replacing the whole list.
        Renglones = MovimientoStockRenglonClass.Cargar(BasedeDatos, String.valueOf(Empresa), Correlativo, Serie, String.valueOf(Numero));
    }

    /**
     * Records the movement's sync state in documentossincronizados, replacing an earlier one.
     */
    public void MarcarSincronizado(DocumentoClass.EstadoSincro estado) {
        // Unlike the cash movements, the key includes emitido, and no date is written with the
        // state.
        String[] clave = new String[]{String.valueOf(Empresa), Correlativo, Serie, String.valueOf(Numero), String.valueOf(Emitido)};
        BasedeDatos.execSQL("DELETE FROM documentossincronizados WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ?", clave);
        ContentValues valores = new ContentValues();
        valores.put("empresa", Empresa);
        valores.put("correlativo", Correlativo);
        valores.put("serie", Serie);
        valores.put("numero", Numero);
        valores.put("emitido", Emitido);
        valores.put("estado", valorEstado(estado));
        BasedeDatos.insert("documentossincronizados", null, valores);
    }

    /** The number the state is stored as: the one DocumentoClass.EstadoSincro.FromInteger reads back. */
    private static int valorEstado(DocumentoClass.EstadoSincro estado) {
        // Tries codes 0 to 50 and returns the first one FromInteger maps back to this state; codes
        // that make it throw are skipped.
        for (int i = 0; i <= 50; i++) {
            try {
                if (DocumentoClass.EstadoSincro.FromInteger(i) == estado) return i;
            } catch (Exception ex) {
                // valor sin estado
            }
        }
        // Reached only when no code up to 50 maps to the state; the enum position is stored
        // instead.
        return estado.ordinal();
    }

    /**
     * {@code <MovimientoStock Empresa Correlativo Serie Numero Emitido Documento Fecha Origen
     * Destino DobleStock Envase Vendedor><Renglon Numero Articulo Descripcion Cantidad><Lote Codigo
     * Pallet Deposito Cantidad/>...</Renglon>...</MovimientoStock>}
     */
    public Node ToXMLNode(WizardXML XMLWiz, Context contexto) {
        // The caller appends the returned element to its own document; Fecha must not be null
        // here.
        Element eMovimiento = XMLWiz.CrearElemento("MovimientoStock");
        XMLWiz.AgregarAtributo(eMovimiento, "Empresa", String.valueOf(Empresa));
        XMLWiz.AgregarAtributo(eMovimiento, "Correlativo", Correlativo);
        XMLWiz.AgregarAtributo(eMovimiento, "Serie", Serie);
        XMLWiz.AgregarAtributo(eMovimiento, "Numero", String.valueOf(Numero));
        XMLWiz.AgregarAtributo(eMovimiento, "Emitido", String.valueOf(Emitido));
        XMLWiz.AgregarAtributo(eMovimiento, "Documento", Documento);
        XMLWiz.AgregarAtributo(eMovimiento, "Fecha", new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(Fecha));
        XMLWiz.AgregarAtributo(eMovimiento, "Origen", String.valueOf(Origen));
        XMLWiz.AgregarAtributo(eMovimiento, "Destino", String.valueOf(Destino));
        XMLWiz.AgregarAtributo(eMovimiento, "DobleStock", String.valueOf(dobleStock));
        XMLWiz.AgregarAtributo(eMovimiento, "Envase", documentoEnvase ? "1" : "0");
        XMLWiz.AgregarAtributo(eMovimiento, "Vendedor", MainScreen.vendedor);
        for (int i = 0; i < Renglones.size(); i++) {
            MovimientoStockRenglonClass renglon = Renglones.get(i);
            Element eRenglon = XMLWiz.CrearElemento("Renglon");
            // Renumbers the lines by list position, matching the numbers GuardoDocumento saves.
            XMLWiz.AgregarAtributo(eRenglon, "Numero", String.valueOf(i + 1));
            XMLWiz.AgregarAtributo(eRenglon, "Articulo", renglon.Articulo.codigo);
            XMLWiz.AgregarAtributo(eRenglon, "Descripcion", renglon.Articulo.descripcion);
            XMLWiz.AgregarAtributo(eRenglon, "Cantidad", String.valueOf(renglon.Cantidad));
            // Each lot becomes a child element of its line, with the four values in the stored
            // array order.
            for (String[] lote : renglon.lotesGuardados) {
                Element eLote = XMLWiz.CrearElemento("Lote");
                XMLWiz.AgregarAtributo(eLote, "Codigo", lote[0]);
                XMLWiz.AgregarAtributo(eLote, "Pallet", lote[1]);
                XMLWiz.AgregarAtributo(eLote, "Deposito", lote[2]);
                XMLWiz.AgregarAtributo(eLote, "Cantidad", lote[3]);
                eRenglon.appendChild(eLote);
            }
            eMovimiento.appendChild(eRenglon);
        }
        return eMovimiento;
    }
}
