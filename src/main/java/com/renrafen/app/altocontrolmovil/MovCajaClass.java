/*
 * Creates, reloads, voids, prints and uploads cash movements kept in table movcaja. GuardoMovcaja
 * resolves the document code and the correlative. Then, in one transaction, it takes the next
 * number from siguienteNumero and inserts the row, linking it to the newest open cajacierre row.
 * LoadDocumentoCompleto fills the public fields from a stored row. AnularDocumento,
 * MarcarSincronizado, ToXMLNode, textoImpresion and imprimirCaja all work on those fields, so a
 * movement must be saved or loaded before any of them runs. sincronizarDocumentosCajaPDV sends
 * each movement that has no documentossincronizados row, as compressed XML, and marks it when the
 * upload succeeds.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.Communication;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A cash movement: a cash-in ("INC") or cash-out ("SAC") with its item (rubroscaja), amount and
 * note, stored in movcaja under the document code configured for it (CodigoIngresoCaja /
 * CodigoSalidaCaja) and numbered from correlativos.
 */
public class MovCajaClass {

    /**
     * Set from the getDB singleton in the constructor; every query and write of an instance goes
     * through it.
     */
    public SQLiteDatabase BasedeDatos;
    /** "INC" for a cash-in, "SAC" for a cash-out. */
    public String Documento = "";
    /** documentos.codigo the movement is emitted under. */
    public String CodigoDocumento = "";
    public int Empresa;
    /**
     * Key of the row together with Empresa, Serie and Numero. clave() and the load, update and
     * delete WHERE clauses always use these four, in that order.
     */
    public String Correlativo = "";
    public String Serie = "";
    public int Numero;
    /**
     * GuardoMovcaja sets this to the save time. After a load it is null when the stored text does
     * not parse, and ToXMLNode and textoImpresion then print an empty date.
     */
    public Date Fecha;
    public double Monto;
    public int Rubro;
    public String observacion = "";
    public String detalle = "";
    /**
     * True only when the stored column is 1; GuardoMovcaja always writes 0.
     */
    public boolean anulado;

    public MovCajaClass() {
        BasedeDatos = getDB.getInstance().getAndroidApp();
    }

    /**
     * Static so a screen can count the items without building a movement. It returns 0 when the
     * query yields no row.
     */
    public static int cantidadRubros() {
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT COUNT(*) FROM rubroscaja", null);
        int cantidad = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return cantidad;
    }

    /**
     * The items as "codigo-descripcion" in column "tipo", by code.
     */
    public Cursor regresaRubros() {
        // The caller owns the returned cursor and must close it.
        return BasedeDatos.rawQuery("SELECT codigo||'-'||descripcion tipo FROM rubroscaja ORDER BY codigo", null);
    }

    /**
     * Saves the movement under the next number of its document and assigns it to the open cash
     * box, if any.
     */
    public void GuardoMovcaja(Context contexto) {
        // When Documento equals Cajas.MOV_INGRESO (ignoring case), the cash-in parameter is read;
        // any other value, including "", reads the cash-out one.
        String parametro = Cajas.MOV_INGRESO.equalsIgnoreCase(Documento) ? "CodigoIngresoCaja" : "CodigoSalidaCaja";
        // Documento is the fallback code, used when the parameters are not loaded or the parameter
        // is missing or blank.
        CodigoDocumento = Documento;
        if (MainScreen.ParametrosGeneralesSistema != null) {
            ParametrosGenerales.ParametroItem item = MainScreen.ParametrosGeneralesSistema.ObtengoParametro(parametro);
            if (item != null && item.Valor != null && !item.Valor.trim().isEmpty()) {
                CodigoDocumento = item.Valor.trim();
            }
        }
        Cursor c = BasedeDatos.rawQuery("SELECT correlativo FROM documentos WHERE codigo = ?", new String[]{CodigoDocumento});
        // With no documentos row, or a null correlativo, the document code doubles as the
        // correlative. For example, code "IC1" with stored correlativo " IC " gives "IC".
        Correlativo = (c.moveToFirst() && !c.isNull(0)) ? c.getString(0).trim() : CodigoDocumento;
        c.close();
        Empresa = MainScreen.miVendedor.empresa;
        Serie = MainScreen.miVendedor.serie == null ? "" : MainScreen.miVendedor.serie.trim();
        Fecha = new Date();

        // The number update in correlativos and the insert share this transaction. If
        // insertOrThrow throws, endTransaction rolls back the number as well, so no number is
        // consumed without a row.
        BasedeDatos.beginTransaction();
        try {
            Numero = siguienteNumero();
            ContentValues reg = new ContentValues();
            reg.put("empresa", Empresa);
            reg.put("correlativo", Correlativo);
            reg.put("serie", Serie);
            reg.put("numero", Numero);
            reg.put("documento", CodigoDocumento);
            reg.put("tipo", Documento);
            reg.put("fecha", formatear(Fecha));
            reg.put("rubro", Rubro);
            reg.put("monto", Monto);
            reg.put("observacion", observacion);
            reg.put("detalle", detalle);
            reg.put("usuario", MainScreen.vendedor);
            reg.put("anulado", 0);
            // Picks the most recently opened box still marked cerrada '0'. When no box is open,
            // the cajacierre column is left out of the row.
            Cursor cCaja = BasedeDatos.rawQuery("SELECT idunico FROM cajacierre WHERE cerrada = ? ORDER BY apertura DESC LIMIT 1", new String[]{"0"});
            if (cCaja.moveToFirst()) {
                reg.put("cajacierre", cCaja.getString(0));
            }
            cCaja.close();
            BasedeDatos.insertOrThrow("movcaja", null, reg);
            BasedeDatos.setTransactionSuccessful();
        } finally {
            BasedeDatos.endTransaction();
        }
    }

    /**
     * The last number used by this correlative (in correlativos or in movcaja), plus one; it is
     * stored back into correlativos.
     */
    private int siguienteNumero() {
        // The next number is the larger of the two stored maxima, plus one. For example,
        // correlativos at 15 and movcaja at 17 for this correlative and series give 18, and 18 is
        // written back to correlativos.
        String empresa = String.valueOf(Empresa);
        int ultimo = 0;
        Cursor c = BasedeDatos.rawQuery("SELECT MAX(numero) FROM correlativos WHERE empresa = ? AND corr = ? AND emitido = ?", new String[]{empresa, Correlativo, "1"});
        if (c.moveToFirst() && !c.isNull(0)) {
            ultimo = c.getInt(0);
        }
        c.close();
        // Checking movcaja as well keeps a number already used in this series from being reused
        // when correlativos lags behind.
        c = BasedeDatos.rawQuery("SELECT MAX(numero) FROM movcaja WHERE empresa = ? AND correlativo = ? AND serie = ?", new String[]{empresa, Correlativo, Serie});
        if (c.moveToFirst() && !c.isNull(0)) {
            ultimo = Math.max(ultimo, c.getInt(0));
        }
        c.close();
        int siguiente = ultimo + 1;
        ContentValues reg = new ContentValues();
        reg.put("numero", siguiente);
        int filas = BasedeDatos.update("correlativos", reg, "empresa = ? AND corr = ? AND emitido = ?", new String[]{empresa, Correlativo, "1"});
        // No correlativos row matched, so one is created, with psw -1 and the new number.
        if (filas == 0) {
            reg.put("empresa", Empresa);
            reg.put("corr", Correlativo);
            reg.put("emitido", 1);
            reg.put("psw", -1);
            BasedeDatos.insert("correlativos", null, reg);
        }
        return siguiente;
    }

    /**
     * The four keys are trimmed before matching. When no row matches, every field keeps its
     * earlier value, and the context is not used.
     */
    public void LoadDocumentoCompleto(String empresa, String correlativo, String serie, String numero, Context contexto) {
        Cursor c = BasedeDatos.rawQuery("SELECT empresa, correlativo, serie, numero, documento, tipo, fecha, rubro, monto, observacion, detalle, anulado " +
                "FROM movcaja WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", new String[]{empresa.trim(), correlativo.trim(), serie.trim(), numero.trim()});
        if (c.moveToFirst()) {
            Empresa = c.getInt(0);
            Correlativo = texto(c, 1);
            Serie = texto(c, 2);
            Numero = c.getInt(3);
            CodigoDocumento = texto(c, 4);
            Documento = texto(c, 5);
            Fecha = leerFecha(texto(c, 6));
            Rubro = c.getInt(7);
            Monto = c.getDouble(8);
            observacion = texto(c, 9);
            detalle = texto(c, 10);
            // Any stored value other than 1 loads as not voided.
            anulado = c.getInt(11) == 1;
        }
        c.close();
    }

    /**
     * Matches the row by the current key fields, so the movement must have been saved or loaded
     * first. The in-memory flag is set even when no row matched.
     */
    public void AnularDocumento(Context contexto) {
        ContentValues reg = new ContentValues();
        reg.put("anulado", 1);
        BasedeDatos.update("movcaja", reg, "empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave());
        anulado = true;
    }

    /**
     * Records the movement's sync state in documentossincronizados, replacing any earlier mark.
     */
    public void MarcarSincronizado(DocumentoClass.EstadoSincro estado) {
        // Deleting before inserting leaves at most one sync row per movement. That row is what
        // takes the movement out of sincronizarDocumentosCajaPDV's pending list.
        BasedeDatos.delete("documentossincronizados", "empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave());
        ContentValues reg = new ContentValues();
        reg.put("empresa", Empresa);
        reg.put("correlativo", Correlativo);
        reg.put("serie", Serie);
        reg.put("numero", Numero);
        reg.put("emitido", 1);
        reg.put("estado", codigoEstado(estado));
        reg.put("fecha", formatear(new Date()));
        BasedeDatos.insert("documentossincronizados", null, reg);
    }

    /**
     * The integer DocumentoClass.EstadoSincro.FromInteger maps to this state.
     */
    static int codigoEstado(DocumentoClass.EstadoSincro estado) {
        // Tries codes 0 to 99 and returns the first one FromInteger maps back to this state. Codes
        // that make FromInteger throw a RuntimeException are skipped.
        for (int i = 0; i < 100; i++) {
            try {
                if (DocumentoClass.EstadoSincro.FromInteger(i) == estado) {
                    return i;
                }
            } catch (RuntimeException e) {
                // not a code of any state
            }
        }
        // Reached only when no code up to 99 maps to the state; the enum position is stored
        // instead.
        return estado.ordinal();
    }

    /**
     * Builds a MovimientoCaja element whose attributes all come from the current fields, plus the
     * seller from MainScreen. The caller appends it to its own document.
     */
    public Node ToXMLNode(WizardXML XMLWiz, Context contexto) {
        Element eMovimiento = XMLWiz.CrearElemento("MovimientoCaja");
        XMLWiz.AgregarAtributo(eMovimiento, "Empresa", String.valueOf(Empresa));
        XMLWiz.AgregarAtributo(eMovimiento, "Correlativo", Correlativo);
        XMLWiz.AgregarAtributo(eMovimiento, "Serie", Serie);
        XMLWiz.AgregarAtributo(eMovimiento, "Numero", String.valueOf(Numero));
        XMLWiz.AgregarAtributo(eMovimiento, "Documento", CodigoDocumento);
        XMLWiz.AgregarAtributo(eMovimiento, "Tipo", Documento);
        XMLWiz.AgregarAtributo(eMovimiento, "Fecha", Fecha == null ? "" : formatear(Fecha));
        XMLWiz.AgregarAtributo(eMovimiento, "Vendedor", MainScreen.vendedor);
        XMLWiz.AgregarAtributo(eMovimiento, "RubroCaja", String.valueOf(Rubro));
        XMLWiz.AgregarAtributo(eMovimiento, "Monto", String.valueOf(Monto));
        XMLWiz.AgregarAtributo(eMovimiento, "Observacion", observacion);
        XMLWiz.AgregarAtributo(eMovimiento, "Detalle", detalle);
        XMLWiz.AgregarAtributo(eMovimiento, "Anulado", anulado ? "1" : "0");
        return eMovimiento;
    }

    /**
     * Prints the loaded movement on the configured printer: the Star printer (Usb), the generic
     * USB printer (UsbGral) or the M58 (Apex).
     */
    public void imprimirCaja(Context contexto) {
        // The text is built before the printer mode is checked. A mode other than the three
        // handled prints nothing.
        String texto = textoImpresion();
        if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb) {
            PrinterSetting configuracion = new PrinterSetting(contexto);
            ICommandBuilder builder = StarIoExt.createCommandBuilder(configuracion.getEmulation());
            builder.beginDocument();
            builder.appendInternational(ICommandBuilder.InternationalType.Spain);
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
            // getBytes() uses the platform default charset for the Star builder, after the Spain
            // international character set and left alignment are set.
            builder.append(texto.getBytes());
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            builder.endDocument();
            Communication.sendCommands(builder.getCommands(), PrinterSetting.puertoUsb, PrinterSetting.puertoUsbSetting, 10000, contexto);
        } else if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.UsbGral) {
            new mi_imprimir().ImpresionDirectaUSBGral(texto, contexto);
        } else if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Apex) {
            new mi_imprimir().imprimirInformeM58("1", contexto, texto);
        }
    }

    /**
     * Builds plain text lines with no printer commands, so the same text serves all three printer
     * paths.
     */
    String textoImpresion() {
        String rubro = String.valueOf(Rubro);
        Cursor c = BasedeDatos.rawQuery("SELECT descripcion FROM rubroscaja WHERE codigo = ?", new String[]{rubro});
        if (c.moveToFirst() && !c.isNull(0)) {
            // For example, Rubro 3 with description "Fletes" prints "3-Fletes"; without a
            // rubroscaja row only "3" is printed.
            rubro = rubro + "-" + c.getString(0).trim();
        }
        c.close();
        String fecha = Fecha == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Fecha);
        String texto = fecha + "\n";
        texto += (Cajas.MOV_INGRESO.equalsIgnoreCase(Documento) ? "INGRESO DE CAJA" : "SALIDA DE CAJA") + "\n";
        if (anulado) {
            texto += "ANULADO\n";
        }
        texto += CodigoDocumento + " " + Serie + "-" + Numero + "\n";
        // The box and seller lines are printed only when a seller is loaded.
        if (MainScreen.miVendedor != null) {
            texto += "CAJA: " + MainScreen.miVendedor.caja + "\n" + "VENDEDOR: " + MainScreen.miVendedor.nombre + "\n";
        }
        texto += "RUBRO: " + rubro + "\n";
        texto += "MONTO: " + NumerosClass.redondearString(Monto) + "\n";
        if (observacion != null && !observacion.isEmpty()) {
            texto += "OBSERVACION: " + observacion + "\n";
        }
        // The blank lines leave room around the signature line before the paper is fed and cut.
        texto += "\n\n\n\nFirma:_____________________\n\n\n\n\n";
        return texto;
    }

    /**
     * Uploads to the gateway every movement not yet in documentossincronizados and marks each one
     * sent as Subido. Returns false when the gateway cannot be reached or an upload fails.
     */
    public static boolean sincronizarDocumentosCajaPDV() {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        ArrayList<String[]> pendientes = new ArrayList<>();
        // Pending means having no documentossincronizados row with the same four key values. Any
        // sync state, not only Subido, therefore counts as sent.
        Cursor c = base.rawQuery("SELECT mc.empresa, mc.correlativo, mc.serie, mc.numero FROM movcaja mc WHERE NOT EXISTS " +
                "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = mc.empresa AND ds.correlativo = mc.correlativo AND ds.serie = mc.serie AND ds.numero = mc.numero)", null);
        while (c.moveToNext()) {
            pendientes.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
        }
        c.close();
        // With nothing pending, no session is opened and the call counts as a success.
        if (pendientes.isEmpty()) {
            return true;
        }

        LineaComandosCargaDescarga lineaWS = new LineaComandosCargaDescarga();
        Resultado sesion = lineaWS.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual,
                MainScreen.WsDesdePc, MainScreen.WsFijo, MainScreen.ventanaActual);
        if (sesion == null || !sesion.StatusBoolean) {
            return false;
        }

        boolean todoSubido = true;
        for (String[] clave : pendientes) {
            // Each movement is reloaded into its own instance, so the upload uses the stored row
            // and not any movement being edited.
            MovCajaClass documento = new MovCajaClass();
            documento.LoadDocumentoCompleto(clave[0], clave[1], clave[2], clave[3], MainScreen.ventanaActual);

            WizardXML XMLWiz = new WizardXML();
            XMLWiz.crearWiz("Paquete");
            XMLWiz.XmlDocument.getFirstChild().appendChild(documento.ToXMLNode(XMLWiz, MainScreen.ventanaActual));
            String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
            // The Paquete wrapper only serves to build the XML; stripping its tags leaves the
            // MovimientoCaja element alone as the payload.
            tmpxml = tmpxml.replace("<Paquete>", "").replace("</Paquete>", "");
            // Spaces and newlines are removed from the compressed text before it is sent.
            String codificado = XMLWiz.Comprimir3XML(tmpxml).trim().replace(" ", "").replace("\n", "");
            String info = "Fecha=" + (documento.Fecha == null ? "" : documento.Fecha.toGMTString()) + "|RubroCaja=" + documento.Rubro + "|Total=" + documento.Monto;
            // For example, key 1, "IC", "A", 7 gives "MC#1-IC-A-7".
            String idDocumentoLocal = "MC#" + clave[0].trim() + "-" + clave[1].trim() + "-" + clave[2].trim() + "-" + clave[3].trim();

            Resultado respuesta = lineaWS.SubirDocumento(idDocumentoLocal, "Caja", MainScreen.vendedor, Integer.toString(MainScreen.numeroliquidacion),
                    codificado, info, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, LineaComandosCargaDescarga.EstadosDocumentos.Nuevo,
                    "", MainScreen.ventanaActual);
            if (respuesta != null && respuesta.StatusBoolean) {
                documento.MarcarSincronizado(DocumentoClass.EstadoSincro.Subido);
            } else {
                // A failed upload stays unmarked and is retried on the next call, and the loop
                // still goes on with the remaining movements.
                todoSubido = false;
            }
        }
        return todoSubido;
    }

    /**
     * The order matches the empresa, correlativo, serie, numero placeholders used in
     * AnularDocumento and MarcarSincronizado.
     */
    private String[] clave() {
        return new String[]{String.valueOf(Empresa), Correlativo, Serie, String.valueOf(Numero)};
    }

    /**
     * Uses the same pattern as leerFecha, so a saved fecha reads back the same way on load.
     */
    private static String formatear(Date fecha) {
        return new SimpleDateFormat(DocumentoContenido.FORMATO_FECHA, Locale.US).format(fecha);
    }

    private static Date leerFecha(String fecha) {
        try {
            return new SimpleDateFormat(DocumentoContenido.FORMATO_FECHA, Locale.US).parse(fecha);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Null columns come back as "", and other values are trimmed.
     */
    private static String texto(Cursor c, int columna) {
        return c.isNull(columna) ? "" : c.getString(columna).trim();
    }
}
