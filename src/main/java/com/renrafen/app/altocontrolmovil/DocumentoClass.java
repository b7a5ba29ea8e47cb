/*
 * Builds, prices, stores, reloads, annuls, synchronises and prints one sale document, all through
 * public fields that screens set and read directly. Lines enter through AgregarRenglon and are
 * priced by RecalcularRenglon and CalcularDetalleRenglon; recalcularDocumento then folds every
 * line into the header totals and the CFE amounts by billing indicator. The checks (stock, credit,
 * discount cap, CAEs, certificate, indexed units) read those totals, so they belong after the
 * recalculation. GuardoDocumento takes the number and writes header, lines, taxes and payments in
 * one SQLite transaction, and the Load methods read them back by the same five-part key. For
 * synchronisation, ToXMLNode and New carry the document as XML, and MarcarSincronizado records its
 * state.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;

import com.renrafen.app.altocontrolmovil.CFE.CfeDocumento;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.CFE.CfeDocumento;
import com.renrafen.app.altocontrolmovil.CamposAdicionales.ItemCampoAdicional;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumento;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoTarjeta;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_modeloimpresion;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.Vouchers.VoucherClass;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A sale document: in memory while it is being built (customer, currency, lines, taxes, totals,
 * payments) and saved in facturas with its lines (facturasrenglones), taxes (facturasimpuestos)
 * and payments (facturas_caja). A document is keyed by empresa, correlativo, serie, numero and
 * emitido (1 emitted, 0 pending); its number comes from correlativos (correlativosa for the
 * alternative series). Its synchronisation state is kept in documentossincronizados.
 */
public class DocumentoClass {

    /**
     * Synchronisation states, stored as their number in documentossincronizados.estado.
     */
    public enum EstadoSincro {
        /**
         * Each number is what documentossincronizados.estado stores, so changing one makes saved
         * rows read as another state. No state has the numbers 5 to 9.
         */
        SinDescargar(0, "Pendiente de sincronizar"),
        Subido(1, "Enviado a central, sin confirmar su proceso"),
        RecibidoDesdePDV(2, "Recibido desde otro punto de venta"),
        EnviadoAPDV(3, "Enviado a otro punto de venta"),
        EstadoCuatro(4, "Enviado a central con CFE pendiente"),
        Finalizado(10, "Procesado en central"),
        FinalizadoSinConfirmar(11, "Procesado en central sin confirmar"),
        NoExiste(12, "No existe en central"),
        BorradoEnPC(13, "Borrado en central"),
        NoExisteYaFueRespaldado(14, "No existe en central, ya fue respaldado"),
        ConError(15, "Error al procesarlo en central"),
        Duplicado(16, "Duplicado en central");

        private final int valor;
        private final String comentario;

        EstadoSincro(int valor, String comentario) {
            this.valor = valor;
            this.comentario = comentario;
        }

        /**
         * MarcarSincronizado stores this number, and tengoPendientesDeOtrosPDV compares it in SQL.
         */
        public int getValue() {
            return valor;
        }

        public String comentario() {
            return comentario;
        }

        /**
         * The state of that number; SinDescargar for a number no state has.
         */
        public static EstadoSincro FromInteger(int numero) {
            // A linear search over the twelve constants. For example, 11 gives
            // FinalizadoSinConfirmar, while 7 falls through to SinDescargar, so an unknown number
            // reads as not yet synchronised.
            for (EstadoSincro estado : values()) {
                if (estado.valor == numero) return estado;
            }
            return SinDescargar;
        }
    }

    /**
     * Format of every date this class writes to or reads from the database and the XML.
     * cargarCabezal and New fall back to the current time when a text does not match it.
     */
    private static final String FORMATO_FECHA = "yyyy-MM-dd HH:mm:ss";

    /**
     * Taken from the singleton when the object is built. The static methods call getDB directly
     * instead of using this field.
     */
    public SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();

    // Header
    public String Documento = "";
    public int Empresa;
    public String Correlativo = "";
    public String Serie = "";
    /**
     * NumeroDocPendiente is the number printed and used in the upload id. It equals Numero after a
     * normal save, takes the received Numero for a document from another point of sale, and
     * sincronizarUno copies Numero into it.
     */
    public int Numero;
    public int NumeroDocPendiente;
    /**
     * 1 for emitted, 0 for pending; part of the key of every table this class writes.
     */
    public int Emitido;
    /**
     * A random UUID given on the first save, and anew by guardarDocumento. It is written with the
     * header, logged and sent in the XML.
     */
    public String IDUnico;
    /**
     * The facturas._id of the loaded row, set by cargarCabezal. AnularDocumento parses it as an
     * integer to queue the annulment.
     */
    public String idPendiente;
    /**
     * On save, Fecha is replaced with the current time unless the document came from another point
     * of sale. A null Entrega or Vencimiento is saved as Fecha.
     */
    public Date Fecha = new Date();
    public Date Entrega = new Date();
    public Date Vencimiento = new Date();
    public int Deposito;
    /**
     * The price list that RecalcularRenglon reads prices from when asked to refresh them.
     */
    public int Lista;
    public boolean EsCaja;
    public boolean documentoEnvase;
    /**
     * Set for a document received from another point of sale. GuardoDocumento then keeps its
     * correlative, series, number and date instead of taking new ones.
     */
    public boolean desdePDV;
    public String Observacion1 = "";
    /**
     * Where ControlStockenLinea and ControlLimiteCredito leave the reason for a false answer. Both
     * clear it first.
     */
    public String Respuesta = "";
    public double c_latitud;
    public double c_longitud;
    /** 1 when the document type goes to the customer's account (documentos.ctacte). */
    public int Ccd;
    /**
     * Currency code: 1 unless set, loaded or received. It is reached only through getMoneda and
     * setMoneda.
     */
    private int moneda = 1;

    // Customer
    public ClienteClass Cliente;
    /**
     * The numeric part of the customer code, for example 123 for "123-2". The XML uses it only
     * when Cliente is null.
     */
    public int ClienteCodigo;
    /**
     * Branch saved and sent when Cliente is null; otherwise Cliente.sucursal is used.
     */
    public int Sucursal;
    /**
     * Percentage of the customer's extra tax. 0 means none and skips it in every calculation.
     */
    public double ClienteImpuesto;
    public int ClienteImpuestoCodigo;
    public String ClienteImpuestoDescripcion = "";
    /** 1: the customer's tax is taken on the net amount; otherwise on the amount with taxes. */
    public double ImpuestoClienteCalculaSubtotal;

    // Lines, discounts and totals
    public List<DocumentoRenglonClass> Renglones = new ArrayList<DocumentoRenglonClass>();
    /**
     * Global discount and surcharge, as percentages. recalcularDocumento applies them to every
     * line through one factor, and VerificoTopeDto checks Descglobal against the user's cap.
     */
    public double Descglobal;
    public double Recglobal;
    /**
     * Only recalcularDocumento computes these header totals; cargarCabezal, cargarDetalle and
     * GuardoDocumento also set Total. TotalSinRedondear keeps the amount before rounding to units.
     */
    public double Subtotal;
    public double Totaldesc;
    public double impuestos;
    public double Total;
    public double TotalSinRedondear;
    public Object politemtmp;

    // Payments
    public List<EntregaDocumento> listaEntregas = new ArrayList<EntregaDocumento>();
    /**
     * Documents this one settles. AgregarCancelacion keeps one per iddoc, and GuardoDocumento
     * writes them to facturascancelaciones.
     */
    public ArrayList<PagoCancelacionClass> Cancelaciones = new ArrayList<PagoCancelacionClass>();
    /**
     * Saved by GuardoDocumento after the payments, under the same key.
     */
    public ArrayList<ChequeClass> listaDeCheques = new ArrayList<ChequeClass>();
    public ArrayList<VoucherClass> listaDeVouchersDescuento = new ArrayList<VoucherClass>();
    /**
     * Saved in facturas.camposadicionales as code=value lines, one per field, and read back by
     * cargarCabezal.
     */
    public List<ItemCampoAdicional> listaCamposAdicionales = new ArrayList<ItemCampoAdicional>();

    // Electronic document (CFE)
    public String CodigoCfeTipoContribuyente = "";
    /**
     * Series and number of the CAE range taken, joined by a comma. Empty when no CFE number was
     * taken.
     */
    public String NumeroCfe = "";
    /**
     * Set to 0 when a CFE number is taken; saved as facturas.estadocfe.
     */
    public int EstadoCfe;
    /**
     * Net and tax amounts by billing indicator, filled by recalcularDocumento. Only the basic-rate
     * and minimum-rate pairs go to the facturas row.
     */
    public double CFE_MontoNetoIvaTasaBasica;
    public double CFE_MntIVATasaBasica;
    public double CFE_MontoNetoIvaTasaMinima;
    public double CFE_MntIVATasaMinima;
    public double CFE_MontoNetoIvaOtraTasa;
    public double CFE_MntIVAOtraTasa;
    public double CFE_MontoIVAPercibido;
    public double CFE_MntIVAPercibido;
    public double CFE_MontoIVASuspenso;
    public double CFE_MntIVASuspenso;
    public double CFE_MontoNoGravado;

    public int getMoneda() {
        return moneda;
    }

    public void setMoneda(int moneda) {
        this.moneda = moneda;
    }

    /**
     * A new random UUID on each call; callers store it in IDUnico.
     */
    public String GetRandomId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Rounds half up at the given scale. BigDecimal.valueOf goes through the double's shortest
     * decimal text, so 2.345 with 2 decimals gives 2.35, not the 2.34 its binary value would round
     * to.
     */
    public static double Redondear(double valor, int decimales) {
        return BigDecimal.valueOf(valor).setScale(decimales, RoundingMode.HALF_UP).doubleValue();
    }

    //region Configuración del tipo de documento

    private String valorDocumento(String columna, String codigo) {
        // columna is placed in the SQL text, so callers pass a fixed column of documentos. Only
        // the code is bound, trimmed on both sides, with null treated as an empty code.
        Cursor c = BasedeDatos.rawQuery("SELECT " + columna + " FROM documentos WHERE trim(codigo) = ?", new String[]{codigo == null ? "" : codigo.trim()});
        // A missing row or a null value gives "", which callers read as not set. The flags treat
        // only "1" as on.
        String valor = c.moveToFirst() && !c.isNull(0) ? c.getString(0).trim() : "";
        c.close();
        return valor;
    }

    /**
     * "1" when the type of this document bills containers (compxdocumento, propiedad
     * "FacturaEnvases"); "0" otherwise.
     */
    public String getDocumentoEnvase() {
        // Looks up the code held in Documento, so that field must be set first; a null Documento
        // searches for an empty code.
        Cursor c = BasedeDatos.rawQuery("SELECT valor FROM compxdocumento WHERE trim(documento) = ? AND propiedad = 'FacturaEnvases'", new String[]{Documento == null ? "" : Documento.trim()});
        String valor = c.moveToFirst() && !c.isNull(0) ? c.getString(0).trim() : "0";
        c.close();
        return valor;
    }

    /**
     * The next number the cash sale would take, without taking it.
     */
    public String ObtengoSiguienteNumeroFacturaCaja() {
        // Uses the current document type, or the cash-sale code from the general parameters when
        // none is set yet.
        String codigo = Documento;
        if (codigo == null || codigo.trim().length() == 0) {
            ParametrosGenerales.ParametroItem contado = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado");
            codigo = contado == null || contado.Valor == null ? "" : contado.Valor;
        }
        String correlativo = valorDocumento("correlativo", codigo);
        // Falls back to the logged-in seller's company while the document has none.
        int empresa = Empresa != 0 ? Empresa : MainScreen.miVendedor.empresa;
        // Reads only the emitted row of the main table correlativos and writes nothing, so
        // repeated calls give the same answer. For example, a last number of 41 gives "42".
        return String.valueOf(ultimoNumero("correlativos", empresa, correlativo, 1) + 1);
    }

    /**
     * The last number used for that company, correlative and emitted flag, or 0 when there is no
     * such row. tabla is correlativos or correlativosa and goes into the SQL text.
     */
    private long ultimoNumero(String tabla, int empresa, String correlativo, int emitido) {
        // MAX with IFNULL returns one row even when nothing matches, so the no-row case reads as
        // 0.
        Cursor c = BasedeDatos.rawQuery("SELECT IFNULL(MAX(numero), 0) FROM " + tabla + " WHERE empresa = ? AND trim(corr) = ? AND emitido = ?",
                new String[]{String.valueOf(empresa), correlativo.trim(), String.valueOf(emitido)});
        long numero = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return numero;
    }

    /**
     * Takes the next number of the correlative and stores it as the last one used.
     */
    private int tomarNumero(String tabla, int empresa, String correlativo, int emitido) {
        // Runs inside GuardoDocumento's transaction, so a later failure rolls the number back too.
        // For example, a stored 41 becomes 42 and 42 is returned.
        long siguiente = ultimoNumero(tabla, empresa, correlativo, emitido) + 1;
        ContentValues valores = new ContentValues();
        valores.put("numero", siguiente);
        int filas = BasedeDatos.update(tabla, valores, "empresa = ? AND trim(corr) = ? AND emitido = ?", new String[]{String.valueOf(empresa), correlativo.trim(), String.valueOf(emitido)});
        // No row yet for this key: the first number is 1 (0 + 1), and the row is created with it
        // and psw set to 0.
        if (filas == 0) {
            valores.put("empresa", empresa);
            valores.put("corr", correlativo.trim());
            valores.put("emitido", emitido);
            valores.put("psw", 0);
            BasedeDatos.insert(tabla, null, valores);
        }
        // The counter is read as a long and narrowed to int for Numero.
        return (int) siguiente;
    }

    //endregion

    //region Renglones y cálculos

    private double porcentajeImpuesto(int codigo) {
        // Code 0 means no tax and skips the query; an unknown code also gives 0.
        if (codigo == 0) return 0;
        Cursor c = BasedeDatos.rawQuery("SELECT porcentaje FROM impuestos WHERE codigo = ?", new String[]{String.valueOf(codigo)});
        double porcentaje = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return porcentaje;
    }

    private int indiceFacturacion(int codigoImpuesto, double porcentaje) {
        // The codtraducciondgi column wins whenever it holds anything but 0.
        Cursor c = BasedeDatos.rawQuery("SELECT codtraducciondgi FROM impuestos WHERE codigo = ?", new String[]{String.valueOf(codigoImpuesto)});
        int indice = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        if (indice != 0) return indice;
        // Without it the percentage decides: 0% gives 1, below 20% gives 2, and 20% or more gives
        // 3. recalcularDocumento books 2 as minimum rate, 3 as basic rate and 1 as not taxed; for
        // example, 10% gives 2 and 22% gives 3.
        if (porcentaje == 0) return 1;
        return porcentaje < 20 ? 2 : 3;
    }

    /**
     * The factor that turns a net amount into the amount with the article's tax and the
     * customer's tax.
     */
    private double factorImpuestos(double porcentajeArticulo) {
        // Example with a 22% article and a 10% customer tax. On the net amount (flag 1) the factor
        // is 1.22 + 0.10 = 1.32. Otherwise the customer tax is taken on the taxed amount: 1.22 +
        // 1.22 × 0.10 = 1.342.
        double factor = 1 + porcentajeArticulo / 100;
        // A customer tax of 0 leaves only the article's tax, whatever the flag says.
        if (ClienteImpuesto != 0) {
            if (ImpuestoClienteCalculaSubtotal == 1) {
                factor += ClienteImpuesto / 100;
            } else {
                factor += (1 + porcentajeArticulo / 100) * ClienteImpuesto / 100;
            }
        }
        return factor;
    }

    /**
     * Discount and surcharge compound rather than add: 10% off and 5% on give 0.9 × 1.05 = 0.945,
     * not 0.95.
     */
    private static double factorDescuentos(double dto, double rec) {
        return (1 - dto / 100) * (1 + rec / 100);
    }

    /**
     * The unit price with taxes of a plain article from its net list price, discount and
     * surcharge. PlRef keeps the list price and gets the taxes of one unit.
     */
    public double CalcularArticuloPU(String codigoArticulo, double precioLista, double dto, double rec, boolean soloNeto, double cantidad,
                                     PrecioPorReferencia PlRef, Object pantalla, int lista, boolean desdeSincronizacion) {
        // The article is read from this document's database on each call. The checks below take
        // codigo staying null as the sign of an unknown code.
        ArticuloClass articulo = new ArticuloClass();
        articulo.BasedeDatos = BasedeDatos;
        articulo.Load(codigoArticulo);
        double precio = precioLista;
        // A list price of 0 means the price is taken from the list given, when there is one and
        // the article was found.
        if (precio == 0 && lista != 0 && articulo.codigo != null) {
            precio = articulo.Precio(lista);
        }
        // Example: list price 100, a 10% discount and no surcharge give a net of 90. With a 22%
        // article tax and no customer tax the result is 109.8, or 90 with soloNeto.
        double neto = precio * factorDescuentos(dto, rec);
        double unitario = soloNeto ? neto : neto * factorImpuestos(articulo.impuestoporcentaje);
        if (PlRef != null) {
            PlRef.setPrecio(precio);
            // The taxes stored are those of one unit (19.8 in the example above), whatever
            // soloNeto and cantidad say.
            PlRef.setTotalImpuestos(neto * factorImpuestos(articulo.impuestoporcentaje) - neto);
        }
        return unitario;
    }

    /**
     * The unit price with taxes of an article billed with its container, at the list given. The
     * taxes of one unit go to PlRef.
     */
    public double CalcularArticuloconEnvasePU(String codigoArticulo, double dto, double rec, boolean soloNeto, double cantidad, Object pantalla,
                                              String lista, PrecioPorReferencia PlRef) {
        ArticuloClass articulo = new ArticuloClass();
        articulo.BasedeDatos = BasedeDatos;
        articulo.Load(codigoArticulo);
        // The list comes as text and must hold an integer, or parseInt throws. An article that is
        // not found is priced at 0.
        double precio = articulo.codigo == null ? 0 : articulo.Precio(Integer.parseInt(lista.trim()));
        // Passes list 0, so CalcularArticuloPU uses the price read here and does not look up a
        // list again.
        return CalcularArticuloPU(codigoArticulo, precio, dto, rec, soloNeto, cantidad, PlRef, pantalla, 0, false);
    }

    /**
     * The unit price with taxes of an open combo, from its own price in the list.
     */
    public double CalcularCombosPU(String codigoArticulo, int dto, int rec, boolean soloNeto, int cantidad, Object pantalla, String lista) {
        ArticuloClass articulo = new ArticuloClass();
        articulo.BasedeDatos = BasedeDatos;
        articulo.Load(codigoArticulo);
        // dto and rec arrive as whole percentages and widen to double. The price comes from the
        // list given, and no PrecioPorReferencia is filled.
        double precio = articulo.codigo == null ? 0 : articulo.Precio(Integer.parseInt(lista.trim()));
        return CalcularArticuloPU(codigoArticulo, precio, dto, rec, soloNeto, cantidad, null, pantalla, 0, false);
    }

    /**
     * Adds a line. When the list groups articles, a line of the same article and sign takes the
     * quantity and totals instead.
     */
    public void AgregarRenglon(DocumentoRenglonClass renglon, Object pantalla, boolean desdeSincronizacion, boolean esBonificacion, boolean esCombo) {
        // Lines are grouped unless the article list screen is in list mode; in that mode every
        // call adds a separate line.
        if (MainScreen.modoListadoArticulos != MainScreen.modoListado.lista) {
            for (DocumentoRenglonClass existente : Renglones) {
                // Codes match ignoring case and surrounding spaces, and type and quantity sign
                // must match too. So a return of an article (negative) never merges into its sale
                // line (positive), and a line never merges with itself.
                if (existente != renglon && existente.Articulo.codigo.trim().equalsIgnoreCase(renglon.Articulo.codigo.trim())
                        && existente.tipoDocumentoRenglon == renglon.tipoDocumentoRenglon
                        && Math.signum(existente.Cantidad) == Math.signum(renglon.Cantidad)) {
                    // Both the selling and the stock quantities add up. The merged line is
                    // repriced at its current list price, not refreshed from the list, and the
                    // caller's line takes its position.
                    existente.Cantidad += renglon.Cantidad;
                    existente.CantidadStock += renglon.CantidadStock;
                    RecalcularRenglon(existente, null, documentoEnvase, false, false);
                    renglon.PosicionLista = existente.PosicionLista;
                    recalcularDocumento(false);
                    return;
                }
            }
        }
        // Positions equal list indices; QuitarRenglonPosicion keeps that after removals.
        renglon.PosicionLista = Renglones.size();
        Renglones.add(renglon);
        recalcularDocumento(false);
    }

    public void QuitarRenglonPosicion(int posicion) {
        // Removes the first line at that position. A position that matches none removes nothing,
        // but the lines are still renumbered and recalculated.
        for (int i = 0; i < Renglones.size(); i++) {
            if (Renglones.get(i).PosicionLista == posicion) {
                Renglones.remove(i);
                break;
            }
        }
        // Renumbers from 0 so positions stay equal to indices; for example, removing position 1 of
        // 0, 1, 2 leaves 0, 1.
        for (int i = 0; i < Renglones.size(); i++) {
            Renglones.get(i).PosicionLista = i;
        }
        recalcularDocumento(false);
    }

    /**
     * Recomputes a line from its list price, quantity, discount and surcharge. With
     * actualizarPrecio the list price is read again from the document's list (not for a price
     * typed by hand).
     */
    public void RecalcularRenglon(DocumentoRenglonClass renglon, Context contexto, boolean conEnvase, boolean actualizarPrecio, boolean desdeSincronizacion) {
        // Refreshes the price only when asked, when the price was not typed by hand and when the
        // article exists. Lista is the document's list at that moment.
        if (actualizarPrecio && !renglon.esPrecioManual && renglon.Articulo != null && renglon.Articulo.codigo != null) {
            renglon.PrecioLista = renglon.Articulo.Precio(Lista);
        }
        double factor = factorImpuestos(renglon.Articulo == null ? 0 : renglon.Articulo.impuestoporcentaje);
        // These values are provisional. CalcularDetalleRenglon below recomputes SubTotal, and for
        // a non-zero quantity also Total and PrecioUnitario; precioTotalSinDescuentos keeps the
        // value set here.
        renglon.PrecioUnitario = renglon.PrecioLista * factorDescuentos(renglon.Dto, renglon.Rec) * factor;
        // List price with taxes times quantity, before discount and surcharge; for example, 100 ×
        // 1.22 × 2 = 244.
        renglon.precioTotalSinDescuentos = renglon.PrecioLista * factor * renglon.Cantidad;
        renglon.Total = renglon.PrecioUnitario * renglon.Cantidad;
        renglon.SubTotal = renglon.PrecioLista * renglon.Cantidad;
        CalcularDetalleRenglon(renglon, null, false, false, 0);
    }

    /**
     * Fills the line's taxes (the article's and the customer's), its net amounts and its DGI
     * billing indicator from its list price, quantity, discount and surcharge.
     */
    public void CalcularDetalleRenglon(DocumentoRenglonClass renglon, Object pantalla, boolean desdeSincronizacion, boolean esBonificacion, double descuentoAdicional) {
        double porcentaje = renglon.Articulo == null ? 0 : renglon.Articulo.impuestoporcentaje;
        int codigoImpuesto = renglon.Articulo == null ? 0 : renglon.Articulo.impuesto;
        // descuentoAdicional is a third percentage, compounded after discount and surcharge.
        // RecalcularRenglon passes 0.
        double neto = renglon.PrecioLista * factorDescuentos(renglon.Dto, renglon.Rec) * (1 - descuentoAdicional / 100);
        renglon.PrecioSinImpuestos = neto;
        renglon.SubTotal = renglon.PrecioLista * renglon.Cantidad;
        renglon.SubTotalSinImpuestos = neto * renglon.Cantidad;
        // The list is rebuilt on each call, so taxes never pile up between recalculations.
        renglon.Impuestos = new ArrayList<DocumentoImpuestoClass>();
        double totalImpuestos = 0;
        // A line has at most two taxes: the article's first and the customer's second.
        // recalcularDocumento takes index 0 as the line's VAT for the CFE amounts.
        if (porcentaje != 0 || codigoImpuesto != 0) {
            DocumentoImpuestoClass impuesto = new DocumentoImpuestoClass();
            impuesto.ImpuestoCodigo = codigoImpuesto;
            impuesto.Porcentaje = porcentaje;
            impuesto.Base = renglon.SubTotalSinImpuestos;
            // Tax on the line's net subtotal: 2 units at 90 with 22% give a base of 180 and a tax
            // of 39.6.
            impuesto.Total = renglon.SubTotalSinImpuestos * porcentaje / 100;
            renglon.Impuestos.add(impuesto);
            totalImpuestos += impuesto.Total;
        }
        if (ClienteImpuesto != 0) {
            DocumentoImpuestoClass impuestoCliente = new DocumentoImpuestoClass();
            impuestoCliente.ImpuestoCodigo = ClienteImpuestoCodigo;
            impuestoCliente.Porcentaje = ClienteImpuesto;
            // Taken on the net amount when the flag is 1, otherwise on the net amount plus the
            // article tax. With 180 net, 22% and a 10% customer tax this gives 18 or 21.96.
            impuestoCliente.Base = ImpuestoClienteCalculaSubtotal == 1 ? renglon.SubTotalSinImpuestos : renglon.SubTotalSinImpuestos * (1 + porcentaje / 100);
            impuestoCliente.Total = impuestoCliente.Base * ClienteImpuesto / 100;
            renglon.Impuestos.add(impuestoCliente);
            totalImpuestos += impuestoCliente.Total;
        }
        renglon.TotalImpuestos = totalImpuestos;
        renglon.IndiceFacturacion = indiceFacturacion(codigoImpuesto, porcentaje);
        // With quantity 0, Total and PrecioUnitario keep what RecalcularRenglon set, so there is
        // no division by zero. Otherwise, for example, 180 + 39.6 = 219.6 and the unit price is
        // 109.8.
        if (renglon.Cantidad != 0) {
            renglon.Total = renglon.SubTotalSinImpuestos + totalImpuestos;
            renglon.PrecioUnitario = renglon.Total / renglon.Cantidad;
        }
    }

    /**
     * Recomputes every line; with actualizarPrecios their list prices are read again from the
     * document's list.
     */
    public void recalcularRenglones(Context contexto, boolean actualizarPrecios, boolean desdeSincronizacion, boolean conEnvase) {
        // Each line is recomputed in place, then the header once rather than once per line.
        for (DocumentoRenglonClass renglon : Renglones) {
            RecalcularRenglon(renglon, contexto, conEnvase, actualizarPrecios, desdeSincronizacion);
        }
        recalcularDocumento(false);
    }

    /**
     * Totals from the lines: net subtotal, discounts (negative for surcharges), taxes, the global
     * discount and surcharge, the CFE amounts by billing indicator, and Total. With redondear the
     * total is rounded to units when the document type rounds.
     */
    public void recalcularDocumento(boolean redondear) {
        // Every total and CFE amount starts from 0, so repeated calls give the same result.
        double subtotal = 0, descuentos = 0, totalImpuestos = 0, total = 0;
        CFE_MontoNetoIvaTasaBasica = 0;
        CFE_MntIVATasaBasica = 0;
        CFE_MontoNetoIvaTasaMinima = 0;
        CFE_MntIVATasaMinima = 0;
        CFE_MontoNetoIvaOtraTasa = 0;
        CFE_MntIVAOtraTasa = 0;
        CFE_MontoIVAPercibido = 0;
        CFE_MntIVAPercibido = 0;
        CFE_MontoIVASuspenso = 0;
        CFE_MntIVASuspenso = 0;
        CFE_MontoNoGravado = 0;
        // One factor for the global discount and surcharge, applied to each line's net, tax and
        // total; a 10% global discount gives 0.9.
        double factorGlobal = factorDescuentos(Descglobal, Recglobal);
        for (DocumentoRenglonClass renglon : Renglones) {
            // Taken from Total, SubTotal and the taxes, the values whose sign a return flips.
            double impuestosRenglon = 0;
            for (DocumentoImpuestoClass impuesto : renglon.Impuestos) {
                impuestosRenglon += impuesto.Total;
            }
            // Example with Descglobal 10: a line with Total 219.6 and taxes of 39.6 adds a net of
            // 162, VAT of 35.64 and a total of 197.64. With a SubTotal of 200 it adds 38 to the
            // discounts.
            double neto = (renglon.Total - impuestosRenglon) * factorGlobal;
            // Only the first tax counts as the line's VAT. A customer tax, second in the list,
            // reaches impuestos and Total but no CFE tax amount.
            double iva = renglon.Impuestos.isEmpty() ? 0 : renglon.Impuestos.get(0).Total * factorGlobal;
            subtotal += neto;
            // SubTotal is list price times quantity, so a surcharge that lifts the net above list
            // price makes this negative.
            descuentos += renglon.SubTotal - neto;
            totalImpuestos += impuestosRenglon * factorGlobal;
            total += renglon.Total * factorGlobal;
            // Indicators 2, 3, 4, 11 and 12 each feed their own pair. Any other value, including 1
            // and 0, counts as not taxed and adds only its net amount.
            switch (renglon.IndiceFacturacion) {
                case 2:
                    CFE_MontoNetoIvaTasaMinima += neto;
                    CFE_MntIVATasaMinima += iva;
                    break;
                case 3:
                    CFE_MontoNetoIvaTasaBasica += neto;
                    CFE_MntIVATasaBasica += iva;
                    break;
                case 4:
                    CFE_MontoNetoIvaOtraTasa += neto;
                    CFE_MntIVAOtraTasa += iva;
                    break;
                case 11:
                    CFE_MontoIVAPercibido += neto;
                    CFE_MntIVAPercibido += iva;
                    break;
                case 12:
                    CFE_MontoIVASuspenso += neto;
                    CFE_MntIVASuspenso += iva;
                    break;
                default:
                    CFE_MontoNoGravado += neto;
                    break;
            }
        }
        Subtotal = subtotal;
        Totaldesc = descuentos;
        impuestos = totalImpuestos;
        Total = total;
        // TotalSinRedondear always takes the computed total, even when Total is rounded next.
        TotalSinRedondear = total;
        // Rounding needs both the argument and the document type's redondea column set to "1";
        // NumerosClass does the rounding to units.
        if (redondear && "1".equals(valorDocumento("redondea", Documento))) {
            Total = NumerosClass.redondearEntero(Total);
        }
    }

    /**
     * The CFE net amount: the total without the taxes of the lines.
     */
    public double totalSinImpuestosCFE() {
        // Unlike Subtotal, this sum is not scaled by the global discount and surcharge.
        double neto = 0;
        for (DocumentoRenglonClass renglon : Renglones) {
            neto += renglon.Total - renglon.TotalImpuestos;
        }
        return neto;
    }

    /**
     * True when a line's discount, or the global one, is above the discount cap of the user
     * logged in.
     */
    public boolean VerificoTopeDto() {
        // A null user, or a user without a cap, means no cap, so nothing is above it.
        UsuarioClass usuario = InicioProgramaMostrador.usuario;
        if (usuario == null || usuario.topeDescuento == null) return false;
        double tope = usuario.topeDescuento.doubleValue();
        for (DocumentoRenglonClass renglon : Renglones) {
            // Strictly above: with a cap of 15, a line at 15% passes and one at 15.5% does not.
            if (renglon.Dto > tope) return true;
        }
        return Descglobal > tope;
    }

    /**
     * False, with the reason in Respuesta, when a line sells more than the stock of the article
     * in the document's deposit and the document type moves stock.
     */
    public boolean ControlStockenLinea(Object pantalla, String codigoDocumento) {
        Respuesta = "";
        // Document types that do not move stock, or are not found, pass without any further query.
        if (!"1".equals(valorDocumento("stock", codigoDocumento))) return true;
        for (DocumentoRenglonClass renglon : Renglones) {
            // Returns, zero quantities and lines without a known article are skipped.
            if (renglon.Cantidad <= 0 || renglon.Articulo == null || renglon.Articulo.codigo == null) continue;
            Cursor c = BasedeDatos.rawQuery("SELECT saldo FROM articulos WHERE rtrim(codigo) = ?", new String[]{renglon.Articulo.codigo.trim()});
            // A null balance, or an article missing from articulos, is not checked. The balance is
            // compared with CantidadStock, not Cantidad.
            Double saldo = c.moveToFirst() && !c.isNull(0) ? c.getDouble(0) : null;
            c.close();
            // Stops at the first line short of stock, so Respuesta names only that article.
            if (saldo != null && saldo < renglon.CantidadStock) {
                Respuesta = "Sin stock suficiente de " + renglon.Articulo.codigo.trim() + " " + renglon.Articulo.descripcion;
                return false;
            }
        }
        return true;
    }

    /**
     * False, with the reason in Respuesta, when a credit document takes the customer above its
     * credit limit (clientes.limitecredito; 0 is no limit), counting the credit documents saved on
     * this device.
     */
    public boolean ControlLimiteCredito(Object pantalla, String codigoDocumento) {
        Respuesta = "";
        // Only document types that go to the customer's account are checked, and only when a
        // customer is set.
        if (!"1".equals(valorDocumento("ctacte", codigoDocumento)) || Cliente == null) return true;
        Cursor c = BasedeDatos.rawQuery("SELECT IFNULL(limitecredito, 0) FROM clientes WHERE codigo = ?", new String[]{Cliente.codigo});
        double limite = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        // A limit of 0 or below means no limit.
        if (limite <= 0) return true;
        // Adds every emitted, non-annulled credit document of this customer stored on the device.
        // The document being checked counts through Total, which must already be recalculated.
        c = BasedeDatos.rawQuery("SELECT IFNULL(SUM(fa.total), 0) FROM facturas fa JOIN documentos d ON trim(d.codigo) = trim(fa.documento) "
                + "WHERE fa.cliente = ? AND fa.emitido = 1 AND d.ctacte = 1 AND IFNULL(fa.anulado, 0) = 0", new String[]{Cliente.codigo});
        double usado = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        // Example: a limit of 10000, 9500 already used and a Total of 600 give 10100, so the check
        // fails; exactly 10000 passes.
        if (usado + Total > limite) {
            Respuesta = "El documento supera el límite de crédito del cliente (" + NumerosClass.redondearString(limite) + ")";
            return false;
        }
        return true;
    }

    //endregion

    //region Entregas

    public void agregarEntrega(EntregaDocumento entrega) {
        // Kept only in memory until GuardoDocumento or actualizarEntregas writes it.
        listaEntregas.add(entrega);
    }

    public void eliminarEntrega(EntregaDocumento entrega) {
        // Removes by equals; nothing changes when the payment is not in the list.
        listaEntregas.remove(entrega);
    }

    public double getMontoEntregas() {
        double monto = 0;
        for (EntregaDocumento entrega : listaEntregas) {
            // Payments without an amount are skipped rather than counted as 0.
            if (entrega.Total != null) monto += entrega.Total;
        }
        return NumerosClass.redondearDouble(monto);
    }

    /**
     * What is already paid with meal tickets.
     */
    public double getMontoTicket() {
        double monto = 0;
        for (EntregaDocumento entrega : listaEntregas) {
            // Counts only card payments flagged as tickets.
            if (entrega instanceof EntregaDocumentoTarjeta && ((EntregaDocumentoTarjeta) entrega).esTicket && entrega.Total != null) {
                monto += entrega.Total;
            }
        }
        return NumerosClass.redondearDouble(monto);
    }

    /**
     * What may be paid with meal tickets: the sale lines.
     */
    public double calcularTotalTickets() {
        double total = 0;
        for (DocumentoRenglonClass renglon : Renglones) {
            // Return lines (negative quantity) and zero lines are left out, so tickets never pay
            // for them.
            if (renglon.Cantidad > 0) total += renglon.Total;
        }
        return NumerosClass.redondearDouble(total);
    }

    public boolean voucherDescuentoExiste(VoucherClass voucher) {
        for (VoucherClass existente : listaDeVouchersDescuento) {
            // Voucher codes are compared ignoring case.
            if (existente.getCodigoVoucher().equalsIgnoreCase(voucher.getCodigoVoucher())) return true;
        }
        return false;
    }

    public void AgregarCancelacion(PagoCancelacionClass cancelacion, Object pantalla) {
        for (PagoCancelacionClass existente : Cancelaciones) {
            // A document this one already settles is not added twice; the first amounts stay.
            if (existente.iddoc.equals(cancelacion.iddoc)) return;
        }
        Cancelaciones.add(cancelacion);
    }

    /**
     * Replaces the saved payments of this document with listaEntregas.
     */
    public void actualizarEntregas() {
        // Delete and rewrite form one transaction, so if writing fails the old payments are kept.
        BasedeDatos.beginTransaction();
        try {
            EntregaDocumento.EliminarEntregasDocumento(Empresa, Correlativo, Serie, Numero, Emitido, BasedeDatos);
            guardarEntregas();
            BasedeDatos.setTransactionSuccessful();
        } finally {
            BasedeDatos.endTransaction();
        }
        // Logged only after the commit; an exception above skips the log and reaches the caller.
        ManejadorRegistros.RegistrarDocumento(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, Empresa, Serie, Correlativo, String.valueOf(Numero), "Actualiza medios de pago", Emitido, IDUnico);
    }

    private String[] clave() {
        // Same order as every WHERE clause that uses it: company, correlative, series, number,
        // emitted. Correlative and series are trimmed, as they are stored.
        return new String[]{String.valueOf(Empresa), Correlativo.trim(), Serie.trim(), String.valueOf(Numero), String.valueOf(Emitido)};
    }

    /**
     * Writes the payments, cheques and discount vouchers under this document's key.
     */
    private void guardarEntregas() {
        // Opens no transaction of its own; it runs inside the one GuardoDocumento or
        // actualizarEntregas opens.
        for (EntregaDocumento entrega : listaEntregas) {
            entrega.Guardar(Empresa, Correlativo.trim(), Serie.trim(), Numero, Emitido);
        }
    }

    //endregion

    //region Guardado

    /**
     * Saves the document as emitted (1) or pending (0) under the type "documento": the next
     * number of its correlative goes to NumeroDocPendiente (a document received from another
     * point of sale keeps its own), the CFE number is taken when electronic documents are in use,
     * and the header, lines, taxes, payments and settled documents are written in one
     * transaction. With redondeo the total is rounded to units. Returns "" when saved, or the
     * reason it was not.
     */
    public String GuardoDocumento(int emitido, String documento, boolean serieAlternativa, Context contexto, boolean esPendiente, boolean redondeo,
                                  Object pantalla, boolean imprimir) {
        // Every exception below, including those from the insertOrThrow calls, ends in the outer
        // catch, which logs it and returns its message.
        try {
            // A document without lines is refused before anything is written.
            if (Renglones.isEmpty()) return "El documento no tiene renglones";
            Documento = documento.trim();
            Emitido = emitido;
            // Company and unique id are filled in only when the caller left them unset.
            if (Empresa == 0 && MainScreen.miVendedor != null) Empresa = MainScreen.miVendedor.empresa;
            if (IDUnico == null || IDUnico.trim().length() == 0) IDUnico = GetRandomId();
            String correlativo = valorDocumento("correlativo", Documento);
            // An unknown document type has no correlative, so nothing can be numbered.
            if (correlativo.length() == 0) return "El documento " + Documento + " no está configurado";
            Ccd = "1".equals(valorDocumento("ctacte", Documento)) ? 1 : 0;

            // TotalSinRedondear keeps the amount before rounding, for example 197.64, while Total
            // becomes what NumerosClass rounds it to.
            if (redondeo) {
                TotalSinRedondear = Total;
                Total = NumerosClass.redondearEntero(Total);
            }

            // From here on, the number, the CFE number and all the rows share one transaction. Any
            // early return or exception reaches endTransaction without success, which also rolls
            // back the number taken.
            BasedeDatos.beginTransaction();
            try {
                // A document received from another point of sale keeps its key, date and number;
                // any other gets the current date and a new number.
                if (desdePDV) {
                    NumeroDocPendiente = Numero;
                } else {
                    Fecha = new Date();
                    Correlativo = correlativo;
                    String tablaCorrelativos = "correlativos";
                    Serie = MainScreen.miVendedor == null ? "" : MainScreen.miVendedor.serie;
                    // The alternative series uses the first row of seriesaux and its own counter
                    // table. With no row there, the seller's series and correlativos stay.
                    if (serieAlternativa) {
                        Cursor c = BasedeDatos.rawQuery("SELECT serie FROM seriesaux LIMIT 1", null);
                        if (c.moveToFirst()) {
                            Serie = c.getString(0).trim();
                            tablaCorrelativos = "correlativosa";
                        }
                        c.close();
                    }
                    // Numbered per company, correlative and emitted flag, so pending and emitted
                    // documents count separately.
                    NumeroDocPendiente = tomarNumero(tablaCorrelativos, Empresa, Correlativo, emitido);
                    Numero = NumeroDocPendiente;
                }

                // Cleared first, so a document saved pending or without CFE writes empty CFE
                // fields.
                CodigoCfeTipoContribuyente = "";
                NumeroCfe = "";
                if (MainScreen.UtilizaCFE && emitido == 1) {
                    String respuestaCfe = tomarNumeroCfe();
                    // No CAE left aborts the save; returning inside the try rolls back the
                    // correlative number already taken.
                    if (respuestaCfe.length() > 0) return respuestaCfe;
                }

                // Header first, then lines with their taxes, then payments, cheques, vouchers and
                // settled documents, all under the key fixed above.
                guardarCabezal();
                guardarRenglones();
                guardarEntregas();
                for (ChequeClass cheque : listaDeCheques) {
                    cheque.Guardar(Correlativo.trim(), Serie.trim(), Numero);
                }
                for (VoucherClass voucher : listaDeVouchersDescuento) {
                    voucher.Guardar(BasedeDatos, Empresa, Correlativo.trim(), Serie.trim(), Numero, Emitido);
                }
                for (PagoCancelacionClass cancelacion : Cancelaciones) {
                    ContentValues valores = new ContentValues();
                    valores.put("empresa", Empresa);
                    valores.put("correlativo", Correlativo);
                    valores.put("serie", Serie);
                    valores.put("numero", Numero);
                    valores.put("emitido", Emitido);
                    valores.put("iddoc", cancelacion.iddoc);
                    valores.put("importe", cancelacion.ImporteDocumento);
                    valores.put("cancelacion", cancelacion.EstaCancelacion);
                    // insertOrThrow turns a failed row into an exception, so one bad row rolls
                    // back the whole document.
                    BasedeDatos.insertOrThrow("facturascancelaciones", null, valores);
                }
                BasedeDatos.setTransactionSuccessful();
            } finally {
                BasedeDatos.endTransaction();
            }

            // Written after the commit, so only saved documents are logged.
            ManejadorRegistros.RegistrarDocumento(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, Empresa, Serie, Correlativo,
                    String.valueOf(NumeroDocPendiente), emitido == 1 ? "Emite documento" : "Guarda pendiente", emitido, IDUnico);

            // The CFE is generated and signed after the commit, and only when a CFE type was found
            // for the document type. An exception here lands in the outer catch and returns an
            // error, though the document stays saved.
            if (MainScreen.UtilizaCFE && emitido == 1 && CodigoCfeTipoContribuyente.length() > 0) {
                CfeDocumento.GenerarYFirmar(this, contexto == null ? MainScreen.ventanaActual : contexto);
            }
            // Pending documents are never printed here.
            if (imprimir && emitido == 1) {
                // The document is saved by now: a printing failure is logged, not returned.
                try {
                    imprimirDocumento(contexto == null ? MainScreen.ventanaActual : contexto, true);
                } catch (Exception ex) {
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion,
                            "Imprimiendo documento " + Documento + " " + NumeroDocPendiente + ": " + ex.getMessage());
                }
            }
            // An empty string means the document was saved.
            return "";
        } catch (Exception ex) {
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion,
                    "Guardando documento " + Documento + ": " + ex.getMessage() + " - " + Log.getStackTraceString(ex));
            return "Ocurrió un error al guardar el documento: " + ex.getMessage();
        }
    }

    /**
     * Emits a pending document loaded from facturas: it is saved as a new document of the type
     * given and printed. Returns "" when saved.
     */
    public String guardarDocumento(int emitido, boolean pendiente, boolean enviarCFE, String id, String codigoDocumento, boolean serieAlternativa,
                                   String observacion, Date vencimiento, Context contexto) {
        // The given note and due date replace the loaded ones; a null due date becomes the current
        // time.
        Observacion1 = observacion == null ? "" : observacion;
        Vencimiento = vencimiento == null ? new Date() : vencimiento;
        // idPendiente takes the given id and IDUnico a fresh UUID, so the emitted copy is a new
        // facturas row with its own number.
        idPendiente = id;
        IDUnico = GetRandomId();
        // Totals are recomputed from the loaded lines first, because GuardoDocumento saves the
        // fields as they are.
        recalcularDocumento(false);
        // With pendiente the document is saved as pending and emitido is ignored. The total is
        // always rounded and printing is always asked for, though only emitted documents print.
        return GuardoDocumento(pendiente ? 0 : emitido, codigoDocumento, serieAlternativa, contexto, pendiente, true, null, true);
    }

    /**
     * Takes the next number of the CAE range of the document's CFE type. Returns "" or the
     * reason there is none.
     */
    private String tomarNumeroCfe() {
        // The customer decides which column gives the CFE type: the final-consumer one or the
        // company one.
        CodigoCfeTipoContribuyente = valorDocumento(esConsumidorFinal() ? "codigocfeconsfinal" : "codigocfeempresa", Documento);
        // A document type with no CFE type takes no number and is not an error; GuardoDocumento
        // then skips the CFE generation.
        if (CodigoCfeTipoContribuyente.length() == 0) return "";
        // Ranges with numbers left, ordered by their start; desde, hasta and ultimoNumero are
        // compared as integers.
        Cursor c = BasedeDatos.rawQuery("SELECT rowid, serie, desde, hasta, IFNULL(ultimoNumero, 0) FROM CFEConstanciaEmpresa WHERE trim(empresa) = ? AND trim(tipo) = ? "
                        + "AND IFNULL(ultimoNumero, 0) < CAST(hasta AS INTEGER) ORDER BY CAST(desde AS INTEGER)",
                new String[]{String.valueOf(Empresa), CodigoCfeTipoContribuyente});
        try {
            if (!c.moveToFirst()) {
                return "No hay CAEs disponibles para el tipo " + CodigoCfeTipoContribuyente;
            }
            // The next number is one past the last used, but never below the range start: with
            // desde 1001, a fresh range gives 1001 and a last number of 1005 gives 1006.
            long siguiente = Math.max(c.getLong(4) + 1, Long.parseLong(c.getString(2).trim()));
            ContentValues valores = new ContentValues();
            valores.put("ultimoNumero", siguiente);
            // Updated by rowid, so only the range used moves, inside GuardoDocumento's
            // transaction.
            BasedeDatos.update("CFEConstanciaEmpresa", valores, "rowid = ?", new String[]{String.valueOf(c.getLong(0))});
            // Stored as series, comma and number, for example "A,1006".
            NumeroCfe = c.getString(1).trim() + "," + siguiente;
            EstadoCfe = 0;
            return "";
        } finally {
            c.close();
        }
    }

    /**
     * Throws when the CFE type that this document's customer gets with that document type (e-ticket
     * for a final consumer, e-invoice for a company) has no CAE numbers left.
     */
    public void controloCaes(String codigoDocumento) throws Exception {
        // Uses the seller's company while the document has none, and checks the document type
        // given rather than Documento.
        int empresa = Empresa != 0 ? Empresa : MainScreen.miVendedor.empresa;
        String tipo = valorDocumento(esConsumidorFinal() ? "codigocfeconsfinal" : "codigocfeempresa", codigoDocumento);
        // No CFE type for this document type means there is nothing to check.
        if (tipo.length() == 0) return;
        Cursor c = BasedeDatos.rawQuery("SELECT COUNT(*) FROM CFEConstanciaEmpresa WHERE trim(empresa) = ? AND trim(tipo) = ? AND IFNULL(ultimoNumero, 0) < CAST(hasta AS INTEGER)",
                new String[]{String.valueOf(empresa), tipo});
        long disponibles = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        // Counts ranges with numbers left, not the numbers themselves.
        if (disponibles == 0) throw new Exception("No hay CAEs disponibles para el tipo de CFE " + tipo + " del documento " + codigoDocumento);
    }

    /**
     * A customer with a CFE contributor type other than 0 gets e-tickets.
     */
    private boolean esConsumidorFinal() {
        // No customer at all is treated as a final consumer.
        return Cliente == null || Cliente.tipoContribuyenteCFE != 0;
    }

    /**
     * Throws when the company has no signing certificate.
     */
    public void controlaCertificados() throws Exception {
        int empresa = Empresa != 0 ? Empresa : MainScreen.miVendedor.empresa;
        // Only whether a row exists for the company is checked, not its content.
        Cursor c = BasedeDatos.rawQuery("SELECT COUNT(*) FROM CFECertificadoMovil WHERE empresa = ?", new String[]{String.valueOf(empresa)});
        long certificados = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        if (certificados == 0) throw new Exception("La empresa " + empresa + " no tiene certificado para firmar los CFE");
    }

    /**
     * Throws when an e-ticket without a customer document goes above the amount the DGI allows
     * (parameter MontoUI, in indexed units, by the parameter CotizacionUI).
     */
    public void controlUnidadesIndexadas() throws Exception {
        // A customer with a tax id (ruc) is identified, so no cap applies.
        if (Cliente != null && Cliente.ruc != null && Cliente.ruc.trim().length() > 0) return;
        ParametrosGenerales.ParametroItem montoUI = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("MontoUI");
        ParametrosGenerales.ParametroItem cotizacionUI = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CotizacionUI");
        // No MontoUI parameter means no cap, and a missing CotizacionUI counts as 1. A value that
        // is not a number throws NumberFormatException to the caller.
        if (montoUI == null || montoUI.Valor == null || montoUI.Valor.trim().length() == 0) return;
        double cotizacion = cotizacionUI == null || cotizacionUI.Valor == null || cotizacionUI.Valor.trim().length() == 0 ? 1 : Double.parseDouble(cotizacionUI.Valor.trim());
        // Example: 5000 units at 6 give a cap of 30000, compared with the lines' total without
        // taxes.
        double tope = Double.parseDouble(montoUI.Valor.trim()) * cotizacion;
        if (totalSinImpuestosCFE() > tope) {
            throw new Exception("El total supera el monto permitido sin identificar al cliente, ingrese su documento");
        }
    }

    private void guardarCabezal() {
        // The US locale keeps the date digits and format independent of the device language.
        SimpleDateFormat formato = new SimpleDateFormat(FORMATO_FECHA, Locale.US);
        ContentValues valores = new ContentValues();
        valores.put("empresa", Empresa);
        valores.put("correlativo", Correlativo.trim());
        valores.put("serie", Serie.trim());
        valores.put("numero", Numero);
        valores.put("emitido", Emitido);
        // Without a customer, the code is saved empty and the branch comes from Sucursal.
        valores.put("cliente", Cliente == null ? "" : Cliente.codigo);
        valores.put("sucursal", Cliente == null ? Sucursal : Cliente.sucursal);
        valores.put("fecha", formato.format(Fecha));
        valores.put("documento", Documento);
        valores.put("idunico", IDUnico);
        valores.put("lista", Lista);
        valores.put("moneda", moneda);
        valores.put("deposito", Deposito);
        // Seller and cash register come from the session in MainScreen, not from the document.
        valores.put("vendedor", MainScreen.vendedor);
        valores.put("caja", MainScreen.miVendedor == null ? 0 : MainScreen.miVendedor.caja);
        valores.put("entrega", formato.format(Entrega == null ? Fecha : Entrega));
        valores.put("vencimiento", formato.format(Vencimiento == null ? Fecha : Vencimiento));
        valores.put("subtotal", Subtotal);
        valores.put("descuentos", Totaldesc);
        valores.put("impuestos", impuestos);
        valores.put("total", Total);
        valores.put("totalsinredondear", TotalSinRedondear);
        valores.put("descglobal", Descglobal);
        valores.put("recglobal", Recglobal);
        valores.put("clienteimpuesto", ClienteImpuesto);
        valores.put("clienteimpuestocodigo", ClienteImpuestoCodigo);
        valores.put("impuestoclientesubtotal", ImpuestoClienteCalculaSubtotal);
        valores.put("observacion", Observacion1 == null ? "" : Observacion1);
        // Additional fields go as code=value lines joined by newlines, the format cargarCabezal
        // splits.
        StringBuilder campos = new StringBuilder();
        for (ItemCampoAdicional campo : listaCamposAdicionales) {
            if (campos.length() > 0) campos.append('\n');
            campos.append(campo.codigo).append('=').append(campo.valor == null ? "" : campo.valor);
        }
        valores.put("camposadicionales", campos.toString());
        valores.put("documentoenvase", documentoEnvase ? 1 : 0);
        valores.put("codigocfe", CodigoCfeTipoContribuyente);
        valores.put("numerocfe", NumeroCfe);
        valores.put("estadocfe", EstadoCfe);
        // A new document is saved as not annulled; AnularDocumento changes this later.
        valores.put("anulado", 0);
        valores.put("latitud", c_latitud);
        valores.put("longitud", c_longitud);
        valores.put("desdepdv", desdePDV ? 1 : 0);
        // The cfe flag is 1 only when a CFE number was taken.
        valores.put("cfe", NumeroCfe.length() > 0 ? 1 : 0);
        valores.put("netobasico", CFE_MontoNetoIvaTasaBasica);
        valores.put("netominimo", CFE_MontoNetoIvaTasaMinima);
        valores.put("ivabasico", CFE_MntIVATasaBasica);
        valores.put("ivaminimo", CFE_MntIVATasaMinima);
        // insertOrThrow throws on failure, which aborts GuardoDocumento's transaction.
        BasedeDatos.insertOrThrow("facturas", null, valores);
    }

    private void guardarRenglones() {
        // Lines are numbered from 1 in list order, and the same number links each tax row in
        // facturasimpuestos to its line.
        int numeroRenglon = 1;
        for (DocumentoRenglonClass renglon : Renglones) {
            ContentValues valores = new ContentValues();
            valores.put("empresa", Empresa);
            valores.put("correlativo", Correlativo.trim());
            valores.put("serie", Serie.trim());
            valores.put("numero", Numero);
            valores.put("emitido", Emitido);
            valores.put("renglon", numeroRenglon);
            // Code and description are stored so cargarDetalle can rebuild the line when the
            // article is not in the catalogue.
            valores.put("articulo", renglon.Articulo.codigo);
            valores.put("descripcion", renglon.Articulo.descripcion);
            // The type is saved by ordinal and cargarDetalle reads it back with values()[n], so
            // reordering TipoDocumentoRenglon changes the type of saved lines.
            valores.put("tipo", renglon.tipoDocumentoRenglon.ordinal());
            valores.put("cantidad", renglon.Cantidad);
            valores.put("cantidad2", renglon.Cantidad2);
            valores.put("cantidadstock", renglon.CantidadStock);
            valores.put("preciolista", renglon.PrecioLista);
            valores.put("preciounitario", renglon.PrecioUnitario);
            valores.put("preciosinimpuestos", renglon.PrecioSinImpuestos);
            valores.put("dto", renglon.Dto);
            valores.put("rec", renglon.Rec);
            valores.put("subtotal", renglon.SubTotal);
            valores.put("subtotalsinimpuestos", renglon.SubTotalSinImpuestos);
            valores.put("totalimpuestos", renglon.TotalImpuestos);
            valores.put("total", renglon.Total);
            valores.put("preciomanual", renglon.esPrecioManual ? 1 : 0);
            valores.put("indicefacturacion", renglon.IndiceFacturacion);
            valores.put("bonificacion", renglon.Bonificacion);
            BasedeDatos.insertOrThrow("facturasrenglones", null, valores);
            for (DocumentoImpuestoClass impuesto : renglon.Impuestos) {
                ContentValues valoresImpuesto = new ContentValues();
                valoresImpuesto.put("empresa", Empresa);
                valoresImpuesto.put("correlativo", Correlativo.trim());
                valoresImpuesto.put("serie", Serie.trim());
                valoresImpuesto.put("numero", Numero);
                valoresImpuesto.put("emitido", Emitido);
                valoresImpuesto.put("renglon", numeroRenglon);
                valoresImpuesto.put("impuesto", impuesto.ImpuestoCodigo);
                valoresImpuesto.put("porcentaje", impuesto.Porcentaje);
                valoresImpuesto.put("base", impuesto.Base);
                valoresImpuesto.put("total", impuesto.Total);
                BasedeDatos.insertOrThrow("facturasimpuestos", null, valoresImpuesto);
            }
            numeroRenglon++;
        }
    }

    /**
     * Links two documents emitted together, e.g. a sale and the return it was paid with.
     */
    public static void asociarDocumentoDevolucion(int empresa, String serie, String correlativo, int numero, int empresaAsociado, String serieAsociado,
                                                  String correlativoAsociado, int numeroAsociado) {
        // Static and written through the singleton's database directly, so it needs no loaded
        // document.
        ContentValues valores = new ContentValues();
        valores.put("empresa", empresa);
        valores.put("serie", serie);
        valores.put("correlativo", correlativo);
        valores.put("numero", numero);
        valores.put("empresaasociado", empresaAsociado);
        valores.put("serieasociado", serieAsociado);
        valores.put("correlativoasociado", correlativoAsociado);
        valores.put("numeroasociado", numeroAsociado);
        getDB.getInstance().getAndroidApp().insert("documentosasociados", null, valores);
    }

    //endregion

    //region Carga y borrado

    /**
     * Reads the header of the document with that facturas._id.
     */
    public void LoadDocumento(String id, Object pantalla) {
        // An id with no row leaves every field as it was.
        Cursor c = BasedeDatos.rawQuery("SELECT * FROM facturas WHERE _id = ?", new String[]{id.trim()});
        try {
            if (c.moveToFirst()) cargarCabezal(c);
        } finally {
            c.close();
        }
    }

    /**
     * Reads the document with that facturas._id, with its customer, lines, taxes and payments.
     */
    public void LoadDocumentoCompleto(String id, Context contexto, boolean esGeneracion, boolean desdeSincronizacion) {
        // The detail is read by the key that cargarCabezal sets, so the two steps must run in this
        // order.
        LoadDocumento(id, contexto);
        cargarDetalle();
    }

    /**
     * Reads the emitted (or pending) document with that key, with its customer, lines, taxes and
     * payments.
     */
    public void LoadDocumentoCompleto(String empresa, String correlativo, String serie, String numero, boolean emitido, boolean desdeSincronizacion, Context contexto) {
        // Correlative and series are matched trimmed; emitido picks the emitted or the pending
        // copy of the number.
        Cursor c = BasedeDatos.rawQuery("SELECT * FROM facturas WHERE empresa = ? AND trim(correlativo) = ? AND trim(serie) = ? AND numero = ? AND emitido = ?",
                new String[]{empresa.trim(), correlativo.trim(), serie.trim(), numero.trim(), emitido ? "1" : "0"});
        try {
            if (c.moveToFirst()) cargarCabezal(c);
        } finally {
            c.close();
        }
        // Runs even when no header was found, using whatever key the object already holds.
        cargarDetalle();
    }

    private void cargarCabezal(Cursor c) {
        SimpleDateFormat formato = new SimpleDateFormat(FORMATO_FECHA, Locale.US);
        // The row id goes to idPendiente, which AnularDocumento uses.
        idPendiente = c.getString(c.getColumnIndex("_id"));
        Empresa = c.getInt(c.getColumnIndex("empresa"));
        Correlativo = ClienteClass.texto(c, "correlativo");
        Serie = ClienteClass.texto(c, "serie");
        Numero = c.getInt(c.getColumnIndex("numero"));
        Emitido = c.getInt(c.getColumnIndex("emitido"));
        Documento = ClienteClass.texto(c, "documento");
        IDUnico = ClienteClass.texto(c, "idunico");
        Sucursal = c.getInt(c.getColumnIndex("sucursal"));
        Lista = c.getInt(c.getColumnIndex("lista"));
        moneda = c.getInt(c.getColumnIndex("moneda"));
        Deposito = c.getInt(c.getColumnIndex("deposito"));
        // Dates that do not parse become the current time rather than failing the load.
        Fecha = fecha(formato, ClienteClass.texto(c, "fecha"));
        Entrega = fecha(formato, ClienteClass.texto(c, "entrega"));
        Vencimiento = fecha(formato, ClienteClass.texto(c, "vencimiento"));
        Total = c.getDouble(c.getColumnIndex("total"));
        TotalSinRedondear = c.getDouble(c.getColumnIndex("totalsinredondear"));
        Descglobal = c.getDouble(c.getColumnIndex("descglobal"));
        Recglobal = c.getDouble(c.getColumnIndex("recglobal"));
        ClienteImpuesto = c.getDouble(c.getColumnIndex("clienteimpuesto"));
        ClienteImpuestoCodigo = c.getInt(c.getColumnIndex("clienteimpuestocodigo"));
        ImpuestoClienteCalculaSubtotal = c.getDouble(c.getColumnIndex("impuestoclientesubtotal"));
        Observacion1 = ClienteClass.texto(c, "observacion");
        documentoEnvase = c.getInt(c.getColumnIndex("documentoenvase")) == 1;
        CodigoCfeTipoContribuyente = ClienteClass.texto(c, "codigocfe");
        NumeroCfe = ClienteClass.texto(c, "numerocfe");
        EstadoCfe = c.getInt(c.getColumnIndex("estadocfe"));
        c_latitud = c.getDouble(c.getColumnIndex("latitud"));
        c_longitud = c.getDouble(c.getColumnIndex("longitud"));
        // Not saved in facturas; taken again from the document type's current configuration.
        Ccd = "1".equals(valorDocumento("ctacte", Documento)) ? 1 : 0;
        listaCamposAdicionales = new ArrayList<ItemCampoAdicional>();
        // Each line splits at its first '=': "OC=12=3" gives code "OC" and value "12=3". Lines
        // without '=', or starting with it, are skipped.
        for (String linea : ClienteClass.texto(c, "camposadicionales").split("\n")) {
            int igual = linea.indexOf('=');
            if (igual > 0) listaCamposAdicionales.add(new ItemCampoAdicional(linea.substring(0, igual), linea.substring(igual + 1)));
        }
        String codigoCliente = ClienteClass.texto(c, "cliente");
        // A new customer object is loaded from the database each time, even for an empty code.
        Cliente = new ClienteClass();
        Cliente.BasedeDatos = BasedeDatos;
        Cliente.Load(codigoCliente);
        ClienteCodigo = numeroCliente(codigoCliente);
    }

    private static int numeroCliente(String codigoCliente) {
        try {
            // Takes the part before the first dash: "123-2" gives 123. Text that is not a number,
            // including an empty code, gives 0.
            return Integer.parseInt(codigoCliente.split("-")[0].trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static Date fecha(SimpleDateFormat formato, String texto) {
        try {
            // Any parse failure, including an empty text, gives the current time.
            return formato.parse(texto);
        } catch (Exception ex) {
            return new Date();
        }
    }

    private void cargarDetalle() {
        // Starts a new list, so loading twice never duplicates lines.
        Renglones = new ArrayList<DocumentoRenglonClass>();
        String[] clave = clave();
        // Compared without trim() in SQL; this matches because guardarRenglones and clave both
        // trim correlative and series.
        Cursor c = BasedeDatos.rawQuery("SELECT * FROM facturasrenglones WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ? ORDER BY renglon", clave);
        while (c.moveToNext()) {
            DocumentoRenglonClass renglon = new DocumentoRenglonClass();
            renglon.Articulo = new ArticuloClass();
            renglon.Articulo.BasedeDatos = BasedeDatos;
            renglon.Articulo.Load(ClienteClass.texto(c, "articulo"));
            // An article no longer in the catalogue is rebuilt from the code and description saved
            // on the line.
            if (renglon.Articulo.codigo == null) {
                renglon.Articulo.codigo = ClienteClass.texto(c, "articulo");
                renglon.Articulo.descripcion = ClienteClass.texto(c, "descripcion");
            }
            renglon.PosicionLista = Renglones.size();
            // The stored ordinal indexes the enum, as guardarRenglones wrote it.
            renglon.tipoDocumentoRenglon = DocumentoRenglonClass.TipoDocumentoRenglon.values()[c.getInt(c.getColumnIndex("tipo"))];
            renglon.Cantidad = c.getDouble(c.getColumnIndex("cantidad"));
            renglon.Cantidad2 = c.getDouble(c.getColumnIndex("cantidad2"));
            renglon.CantidadStock = c.getDouble(c.getColumnIndex("cantidadstock"));
            renglon.PrecioLista = c.getDouble(c.getColumnIndex("preciolista"));
            renglon.PrecioUnitario = c.getDouble(c.getColumnIndex("preciounitario"));
            renglon.PrecioSinImpuestos = c.getDouble(c.getColumnIndex("preciosinimpuestos"));
            renglon.Dto = c.getDouble(c.getColumnIndex("dto"));
            renglon.Rec = c.getDouble(c.getColumnIndex("rec"));
            renglon.SubTotal = c.getDouble(c.getColumnIndex("subtotal"));
            renglon.SubTotalSinImpuestos = c.getDouble(c.getColumnIndex("subtotalsinimpuestos"));
            renglon.TotalImpuestos = c.getDouble(c.getColumnIndex("totalimpuestos"));
            renglon.Total = c.getDouble(c.getColumnIndex("total"));
            // Rebuilt from the saved amounts as list price × quantity × (Total ÷ net subtotal);
            // for example, 100 × 2 × (219.6 ÷ 180) = 244. A net subtotal of 0 uses a ratio of 1.
            renglon.precioTotalSinDescuentos = renglon.PrecioLista * renglon.Cantidad * (renglon.SubTotalSinImpuestos == 0 ? 1 : (renglon.Total / renglon.SubTotalSinImpuestos));
            renglon.esPrecioManual = c.getInt(c.getColumnIndex("preciomanual")) == 1;
            renglon.IndiceFacturacion = c.getInt(c.getColumnIndex("indicefacturacion"));
            renglon.Bonificacion = c.getDouble(c.getColumnIndex("bonificacion"));
            // One more cursor per line, closed before the next line is read.
            Cursor ci = BasedeDatos.rawQuery("SELECT * FROM facturasimpuestos WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ? AND renglon = ?",
                    new String[]{clave[0], clave[1], clave[2], clave[3], clave[4], String.valueOf(c.getInt(c.getColumnIndex("renglon")))});
            while (ci.moveToNext()) {
                DocumentoImpuestoClass impuesto = new DocumentoImpuestoClass();
                impuesto.ImpuestoCodigo = ci.getInt(ci.getColumnIndex("impuesto"));
                impuesto.Porcentaje = ci.getDouble(ci.getColumnIndex("porcentaje"));
                impuesto.Base = ci.getDouble(ci.getColumnIndex("base"));
                impuesto.Total = ci.getDouble(ci.getColumnIndex("total"));
                renglon.Impuestos.add(impuesto);
            }
            ci.close();
            Renglones.add(renglon);
        }
        c.close();
        // The amounts by tax come from the lines; the total stays as it was saved (it may be
        // rounded).
        double totalGuardado = Total;
        double sinRedondearGuardado = TotalSinRedondear;
        // For example, a saved total of 198 stays 198 even though the lines add up to 197.64.
        recalcularDocumento(false);
        Total = totalGuardado;
        TotalSinRedondear = sinRedondearGuardado;
        // Payments come from EntregaDocumento using the untrimmed key fields.
        listaEntregas = EntregaDocumento.ObtenerEntregasDocumento(Empresa, Correlativo, Serie, Numero, Emitido, BasedeDatos);
        Cancelaciones = new ArrayList<PagoCancelacionClass>();
        Cursor cc = BasedeDatos.rawQuery("SELECT * FROM facturascancelaciones WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ?", clave);
        while (cc.moveToNext()) {
            PagoCancelacionClass cancelacion = new PagoCancelacionClass();
            cancelacion.iddoc = ClienteClass.texto(cc, "iddoc");
            // An iddoc is company-correlative-series-number, for example "1-FC-A-42". Any other
            // shape leaves those four fields unset, and a non-numeric company or number part makes
            // parseInt throw.
            String[] partes = cancelacion.iddoc.split("-");
            if (partes.length == 4) {
                cancelacion.Empresa = Integer.parseInt(partes[0]);
                cancelacion.Correlativo = partes[1];
                cancelacion.Serie = partes[2];
                cancelacion.Numero = Integer.parseInt(partes[3]);
            }
            cancelacion.ImporteDocumento = cc.getDouble(cc.getColumnIndex("importe"));
            cancelacion.EstaCancelacion = cc.getDouble(cc.getColumnIndex("cancelacion"));
            Cancelaciones.add(cancelacion);
        }
        cc.close();
    }

    private void borrar(String emitido) {
        // Deletes by this object's key with the emitted value given, so the pending and emitted
        // rows of one number are deleted separately.
        String[] clave = new String[]{String.valueOf(Empresa), Correlativo.trim(), Serie.trim(), String.valueOf(Numero), emitido};
        String condicion = "empresa = ? AND trim(correlativo) = ? AND trim(serie) = ? AND numero = ? AND emitido = ?";
        BasedeDatos.beginTransaction();
        try {
            // Child rows go before the header, all in one transaction; any exception rolls back
            // the whole deletion and reaches the caller.
            BasedeDatos.delete("facturasimpuestos", condicion, clave);
            BasedeDatos.delete("facturasrenglones", condicion, clave);
            BasedeDatos.delete("facturas_caja", condicion, clave);
            BasedeDatos.delete("facturascancelaciones", condicion, clave);
            BasedeDatos.delete("documentossincronizados", condicion, clave);
            BasedeDatos.delete("facturas", condicion, clave);
            BasedeDatos.setTransactionSuccessful();
        } finally {
            BasedeDatos.endTransaction();
        }
    }

    /**
     * Deletes the pending document with this key, with its lines, taxes and payments.
     */
    public void BorraDocumentoPendiente(Object pantalla) {
        // Always the pending row (0), whatever Emitido holds.
        borrar("0");
    }

    /**
     * Deletes the document loaded, pending or not.
     */
    public void BorraDocumento(Object pantalla) {
        // The row of the same kind as the loaded document.
        borrar(String.valueOf(Emitido));
    }

    /**
     * Marks the document annulled with the type ("codigo-descripcion" of tipoanulacion) and
     * reason given, and its payments too. One already synchronised is queued so its annulment is
     * sent.
     */
    public void AnularDocumento(Context contexto, String tipoAnulacion, String motivo) {
        ContentValues valores = new ContentValues();
        valores.put("anulado", 1);
        // Only the code part of "codigo-descripcion" is stored: "3-Error" stores "3".
        valores.put("tipoanulacion", tipoAnulacion == null ? "" : tipoAnulacion.split("-")[0].trim());
        valores.put("motivoanulacion", motivo == null ? "" : motivo);
        String[] clave = clave();
        String condicion = "empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ?";
        BasedeDatos.beginTransaction();
        try {
            BasedeDatos.update("facturas", valores, condicion, clave);
            ContentValues anulada = new ContentValues();
            anulada.put("anulado", 1);
            // The document's rows in facturas_caja are marked annulled in the same transaction.
            BasedeDatos.update("facturas_caja", anulada, condicion, clave);
            Cursor c = BasedeDatos.rawQuery("SELECT COUNT(*) FROM documentossincronizados WHERE " + condicion, clave);
            boolean sincronizado = c.moveToFirst() && c.getLong(0) > 0;
            c.close();
            // Queued only when a synchronisation row exists and the document was loaded from
            // facturas, so idPendiente holds its _id; estado 0 marks it to be sent.
            if (sincronizado && idPendiente != null) {
                ContentValues pendienteEnvio = new ContentValues();
                // A non-numeric id makes parseInt throw, and the transaction then rolls back.
                pendienteEnvio.put("_id", Integer.parseInt(idPendiente));
                pendienteEnvio.put("estado", 0);
                BasedeDatos.insert("documentosanuladossincronizados", null, pendienteEnvio);
            }
            BasedeDatos.setTransactionSuccessful();
        } finally {
            BasedeDatos.endTransaction();
        }
        // Logged after the commit, with the annulment type and reason as given.
        ManejadorRegistros.RegistrarDocumento(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, Empresa, Serie, Correlativo,
                String.valueOf(Numero), "Anula documento " + tipoAnulacion + " " + motivo, Emitido, IDUnico);
    }

    //endregion

    //region Sincronización

    /**
     * Records the state (and when) in documentossincronizados.
     */
    public void MarcarSincronizado(EstadoSincro estado) {
        ContentValues valores = new ContentValues();
        // The state's number and the current time. Updating first and inserting only when no row
        // matched keeps one row per document.
        valores.put("estado", estado.getValue());
        valores.put("fecha", new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(new Date()));
        String[] clave = clave();
        int filas = BasedeDatos.update("documentossincronizados", valores, "empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ?", clave);
        // No row yet: the key columns are added to the same values and inserted.
        if (filas == 0) {
            valores.put("empresa", Empresa);
            valores.put("correlativo", Correlativo.trim());
            valores.put("serie", Serie.trim());
            valores.put("numero", Numero);
            valores.put("emitido", Emitido);
            BasedeDatos.insert("documentossincronizados", null, valores);
        }
    }

    public void desmarcarSincronizado() {
        // Without its row, the document is again among those not synchronised, so sincronizarUno
        // picks it up again.
        BasedeDatos.delete("documentossincronizados", "empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ?", clave());
    }

    /**
     * Shared FROM clause: facturas rows with no documentossincronizados row for the same five-part
     * key. Callers append their own conditions with AND.
     */
    private static final String SIN_SINCRONIZAR = "FROM facturas fa WHERE NOT EXISTS (SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND "
            + "ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido)";

    public static int cuentoDocumentosSinSincronizar() {
        // Pending and emitted documents are counted alike.
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT COUNT(*) " + SIN_SINCRONIZAR, null);
        int cantidad = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return cantidad;
    }

    /**
     * True when a pending document of this point of sale has not been sent anywhere.
     */
    public static boolean tengoPendientesSinEnviar() {
        // Counts only pending documents without any state row.
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT COUNT(*) " + SIN_SINCRONIZAR + " AND fa.emitido = 0", null);
        boolean hay = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return hay;
    }

    /**
     * True when there are pending documents received from other points of sale.
     */
    public static boolean tengoPendientesDeOtrosPDV() {
        // Pending documents whose state row says RecibidoDesdePDV (2).
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT COUNT(*) FROM facturas fa JOIN documentossincronizados ds ON ds.empresa = fa.empresa AND "
                        + "ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido WHERE fa.emitido = 0 AND ds.estado = ?",
                new String[]{String.valueOf(EstadoSincro.RecibidoDesdePDV.getValue())});
        boolean hay = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return hay;
    }

    /**
     * Sends the emitted documents not yet synchronised to central through the gateway.
     */
    public static boolean sincronizarDocumentosPDV() {
        // The empty list makes sincronizarUno gather every emitted document not yet marked;
        // MainScreen.CFE_Logico decides whether the CFE type goes with each.
        return sincronizarUno(new ArrayList<DocumentoClass>(), MainScreen.CFE_Logico, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, MainScreen.ventanaActual);
    }

    /**
     * Sends the documents given (all the emitted ones not yet synchronised when the list is empty)
     * to central or to another point of sale, as the synchronisation does. Documents sent to
     * central are marked Subido; the caller marks those sent to another point of sale. Returns
     * false when the session cannot start or a document is refused.
     */
    public static boolean sincronizarUno(ArrayList<DocumentoClass> documentos, boolean conCFE, LineaComandosCargaDescarga.DestinoDocumentos destino, Context contexto) {
        try {
            // Each unsynchronised emitted document is loaded in full, and NumeroDocPendiente is
            // set to Numero because the upload id uses it.
            if (documentos.isEmpty()) {
                Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT fa._id " + SIN_SINCRONIZAR + " AND fa.emitido = 1", null);
                while (c.moveToNext()) {
                    DocumentoClass documento = new DocumentoClass();
                    documento.LoadDocumentoCompleto(c.getString(0), contexto, false, true);
                    documento.NumeroDocPendiente = documento.Numero;
                    documentos.add(documento);
                }
                c.close();
                // Nothing to send counts as success and opens no session.
                if (documentos.isEmpty()) return true;
            }
            LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
            Resultado sesion = linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, contexto);
            // Without a session, nothing is sent.
            if (sesion == null || !sesion.StatusBoolean) return false;
            boolean todos = true;
            for (DocumentoClass documento : documentos) {
                WizardXML XMLWiz = new WizardXML();
                // Each document is wrapped in a Paquete root to serialise it; the wrapper tags are
                // then stripped and the text compressed with spaces and newlines removed.
                XMLWiz.crearWiz("Paquete");
                XMLWiz.XmlDocument.getFirstChild().appendChild(documento.ToXMLNode(XMLWiz, contexto));
                String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument).replace("<Paquete>", "").replace("</Paquete>", "");
                String codificado = XMLWiz.Comprimir3XML(tmpxml).trim().replace(" ", "").replace("\n", "");
                // Summary sent with the document: customer-branch, the date as GMT text, and the
                // total.
                String info = "Cliente=" + documento.Cliente.codigo + "-" + documento.Sucursal + "/Fecha=" + documento.Fecha.toGMTString() + "/Total=" + BigDecimal.valueOf(documento.Total);
                // Upload id: E# or P#, then company-correlative-series-number, for example
                // "E#1-FC-A-42".
                String id = (documento.Emitido == 1 ? "E#" : "P#") + documento.Empresa + "-" + documento.Correlativo.trim() + "-" + documento.Serie.trim() + "-" + documento.NumeroDocPendiente;
                Resultado respuesta = linea.SubirDocumento(id, "Venta", MainScreen.vendedor, Integer.toString(MainScreen.numeroliquidacion), codificado, info, destino,
                        LineaComandosCargaDescarga.EstadosDocumentos.Nuevo, conCFE ? documento.CodigoCfeTipoContribuyente.trim() : "", contexto);
                // A refused document does not stop the loop: the others are still sent, and the
                // method returns false at the end.
                if (respuesta != null && respuesta.StatusBoolean) {
                    // Only uploads to central are marked Subido here.
                    if (destino == LineaComandosCargaDescarga.DestinoDocumentos.ToCentral) {
                        documento.MarcarSincronizado(EstadoSincro.Subido);
                    }
                } else {
                    todos = false;
                }
            }
            return todos;
        } catch (Exception ex) {
            // An exception stops the loop: documents already sent keep their Subido mark, and the
            // rest stay unsent.
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Sincronizando documentos: " + ex.getMessage());
            return false;
        }
    }

    /**
     * The document as an element "Documento" with its lines, their taxes and its payments.
     */
    public Element ToXMLNode(WizardXML XMLWiz, Context contexto) {
        SimpleDateFormat formato = new SimpleDateFormat(FORMATO_FECHA, Locale.US);
        Element documento = XMLWiz.CrearElemento("Documento");
        // New reads these attributes back by name, so renaming one breaks the exchange.
        XMLWiz.AgregarAtributo(documento, "Documento", Documento);
        XMLWiz.AgregarAtributo(documento, "Empresa", String.valueOf(Empresa));
        XMLWiz.AgregarAtributo(documento, "Correlativo", Correlativo.trim());
        XMLWiz.AgregarAtributo(documento, "Serie", Serie.trim());
        XMLWiz.AgregarAtributo(documento, "Numero", String.valueOf(Numero));
        XMLWiz.AgregarAtributo(documento, "NumeroDocPendiente", String.valueOf(NumeroDocPendiente));
        XMLWiz.AgregarAtributo(documento, "Emitido", String.valueOf(Emitido));
        XMLWiz.AgregarAtributo(documento, "IDUnico", IDUnico == null ? "" : IDUnico);
        // Without a customer, the numeric ClienteCodigo is sent.
        XMLWiz.AgregarAtributo(documento, "Cliente", Cliente == null ? String.valueOf(ClienteCodigo) : Cliente.codigo);
        XMLWiz.AgregarAtributo(documento, "Sucursal", String.valueOf(Cliente == null ? Sucursal : Cliente.sucursal));
        // The seller comes from the session, not from the saved header.
        XMLWiz.AgregarAtributo(documento, "Vendedor", MainScreen.vendedor);
        XMLWiz.AgregarAtributo(documento, "Fecha", formato.format(Fecha));
        XMLWiz.AgregarAtributo(documento, "Entrega", formato.format(Entrega == null ? Fecha : Entrega));
        XMLWiz.AgregarAtributo(documento, "Vencimiento", formato.format(Vencimiento == null ? Fecha : Vencimiento));
        XMLWiz.AgregarAtributo(documento, "Lista", String.valueOf(Lista));
        XMLWiz.AgregarAtributo(documento, "Moneda", String.valueOf(moneda));
        XMLWiz.AgregarAtributo(documento, "Deposito", String.valueOf(Deposito));
        XMLWiz.AgregarAtributo(documento, "Descglobal", String.valueOf(Descglobal));
        XMLWiz.AgregarAtributo(documento, "Recglobal", String.valueOf(Recglobal));
        // Header totals are sent, but New recomputes them from the lines instead of reading them.
        XMLWiz.AgregarAtributo(documento, "Subtotal", String.valueOf(Subtotal));
        XMLWiz.AgregarAtributo(documento, "Impuestos", String.valueOf(impuestos));
        XMLWiz.AgregarAtributo(documento, "Total", String.valueOf(Total));
        XMLWiz.AgregarAtributo(documento, "TotalSinRedondear", String.valueOf(TotalSinRedondear));
        XMLWiz.AgregarAtributo(documento, "ClienteImpuesto", String.valueOf(ClienteImpuesto));
        XMLWiz.AgregarAtributo(documento, "ClienteImpuestoCodigo", String.valueOf(ClienteImpuestoCodigo));
        XMLWiz.AgregarAtributo(documento, "ImpuestoClienteCalculaSubtotal", String.valueOf(ImpuestoClienteCalculaSubtotal));
        XMLWiz.AgregarAtributo(documento, "Observacion", Observacion1 == null ? "" : Observacion1);
        XMLWiz.AgregarAtributo(documento, "DocumentoEnvase", documentoEnvase ? "1" : "0");
        XMLWiz.AgregarAtributo(documento, "CodigoCfe", CodigoCfeTipoContribuyente);
        XMLWiz.AgregarAtributo(documento, "NumeroCfe", NumeroCfe);
        XMLWiz.AgregarAtributo(documento, "Latitud", String.valueOf(c_latitud));
        XMLWiz.AgregarAtributo(documento, "Longitud", String.valueOf(c_longitud));
        for (DocumentoRenglonClass renglon : Renglones) {
            Element nodoRenglon = XMLWiz.CrearElemento("Renglon");
            XMLWiz.AgregarAtributo(nodoRenglon, "Articulo", renglon.Articulo.codigo);
            XMLWiz.AgregarAtributo(nodoRenglon, "Descripcion", renglon.Articulo.descripcion);
            // In the XML the line type goes by enum name, while the database stores its ordinal.
            XMLWiz.AgregarAtributo(nodoRenglon, "Tipo", renglon.tipoDocumentoRenglon.name());
            XMLWiz.AgregarAtributo(nodoRenglon, "Cantidad", String.valueOf(renglon.Cantidad));
            XMLWiz.AgregarAtributo(nodoRenglon, "Cantidad2", String.valueOf(renglon.Cantidad2));
            XMLWiz.AgregarAtributo(nodoRenglon, "CantidadStock", String.valueOf(renglon.CantidadStock));
            XMLWiz.AgregarAtributo(nodoRenglon, "PrecioLista", String.valueOf(renglon.PrecioLista));
            XMLWiz.AgregarAtributo(nodoRenglon, "PrecioUnitario", String.valueOf(renglon.PrecioUnitario));
            XMLWiz.AgregarAtributo(nodoRenglon, "Dto", String.valueOf(renglon.Dto));
            XMLWiz.AgregarAtributo(nodoRenglon, "Rec", String.valueOf(renglon.Rec));
            XMLWiz.AgregarAtributo(nodoRenglon, "SubTotal", String.valueOf(renglon.SubTotal));
            XMLWiz.AgregarAtributo(nodoRenglon, "SubTotalSinImpuestos", String.valueOf(renglon.SubTotalSinImpuestos));
            XMLWiz.AgregarAtributo(nodoRenglon, "TotalImpuestos", String.valueOf(renglon.TotalImpuestos));
            XMLWiz.AgregarAtributo(nodoRenglon, "Total", String.valueOf(renglon.Total));
            XMLWiz.AgregarAtributo(nodoRenglon, "PrecioManual", renglon.esPrecioManual ? "1" : "0");
            XMLWiz.AgregarAtributo(nodoRenglon, "IndiceFacturacion", String.valueOf(renglon.IndiceFacturacion));
            for (DocumentoImpuestoClass impuesto : renglon.Impuestos) {
                Element nodoImpuesto = XMLWiz.CrearElemento("Impuesto");
                XMLWiz.AgregarAtributo(nodoImpuesto, "Codigo", String.valueOf(impuesto.ImpuestoCodigo));
                XMLWiz.AgregarAtributo(nodoImpuesto, "Porcentaje", String.valueOf(impuesto.Porcentaje));
                XMLWiz.AgregarAtributo(nodoImpuesto, "Base", String.valueOf(impuesto.Base));
                XMLWiz.AgregarAtributo(nodoImpuesto, "Total", String.valueOf(impuesto.Total));
                nodoRenglon.appendChild(nodoImpuesto);
            }
            documento.appendChild(nodoRenglon);
        }
        // Each payment builds its own element; New does not read payment elements back.
        for (EntregaDocumento entrega : listaEntregas) {
            documento.appendChild(entrega.ToXMLNode(XMLWiz));
        }
        for (ItemCampoAdicional campo : listaCamposAdicionales) {
            Element nodoCampo = XMLWiz.CrearElemento("CampoAdicional");
            XMLWiz.AgregarAtributo(nodoCampo, "Codigo", campo.codigo);
            XMLWiz.AgregarAtributo(nodoCampo, "Valor", campo.valor == null ? "" : campo.valor);
            documento.appendChild(nodoCampo);
        }
        return documento;
    }

    /**
     * Fills the document from the compressed XML that ToXMLNode wrote (a document received from
     * another point of sale). Cliente stays null when the customer is not in this load;
     * ClienteCodigo and Sucursal then say which one it is.
     */
    public void New(String xmlComprimido, Context contexto) {
        // The text is decompressed, parsed as UTF-8, and its Documento element read.
        WizardXML XMLWiz = new WizardXML();
        String xml = XMLWiz.DescomprimirXML(xmlComprimido);
        XMLWiz.crearWizCompleto(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element nodo = (Element) XMLWiz.ObtenerElementoRaiz("Documento");
        SimpleDateFormat formato = new SimpleDateFormat(FORMATO_FECHA, Locale.US);
        Documento = nodo.getAttribute("Documento");
        // Numbers go through entero and real, so a missing or malformed attribute reads as 0.
        Empresa = entero(nodo.getAttribute("Empresa"));
        Correlativo = nodo.getAttribute("Correlativo");
        Serie = nodo.getAttribute("Serie");
        Numero = entero(nodo.getAttribute("Numero"));
        NumeroDocPendiente = entero(nodo.getAttribute("NumeroDocPendiente"));
        Emitido = entero(nodo.getAttribute("Emitido"));
        IDUnico = nodo.getAttribute("IDUnico");
        // Dates that do not parse become the current time.
        Fecha = fecha(formato, nodo.getAttribute("Fecha"));
        Entrega = fecha(formato, nodo.getAttribute("Entrega"));
        Vencimiento = fecha(formato, nodo.getAttribute("Vencimiento"));
        Lista = entero(nodo.getAttribute("Lista"));
        moneda = entero(nodo.getAttribute("Moneda"));
        Deposito = entero(nodo.getAttribute("Deposito"));
        Descglobal = real(nodo.getAttribute("Descglobal"));
        Recglobal = real(nodo.getAttribute("Recglobal"));
        ClienteImpuesto = real(nodo.getAttribute("ClienteImpuesto"));
        ClienteImpuestoCodigo = entero(nodo.getAttribute("ClienteImpuestoCodigo"));
        ImpuestoClienteCalculaSubtotal = real(nodo.getAttribute("ImpuestoClienteCalculaSubtotal"));
        Observacion1 = nodo.getAttribute("Observacion");
        documentoEnvase = "1".equals(nodo.getAttribute("DocumentoEnvase"));
        CodigoCfeTipoContribuyente = nodo.getAttribute("CodigoCfe");
        NumeroCfe = nodo.getAttribute("NumeroCfe");
        c_latitud = real(nodo.getAttribute("Latitud"));
        c_longitud = real(nodo.getAttribute("Longitud"));
        String codigoCliente = nodo.getAttribute("Cliente");
        // ClienteCodigo and Sucursal keep the sender's customer even when it is not in this load.
        ClienteCodigo = numeroCliente(codigoCliente);
        Sucursal = entero(nodo.getAttribute("Sucursal"));
        Cliente = null;
        if (ClienteClass.existeCliente(codigoCliente)) {
            Cliente = new ClienteClass();
            Cliente.BasedeDatos = BasedeDatos;
            Cliente.Load(codigoCliente);
        }
        Renglones = new ArrayList<DocumentoRenglonClass>();
        listaCamposAdicionales = new ArrayList<ItemCampoAdicional>();
        NodeList hijos = nodo.getChildNodes();
        for (int i = 0; i < hijos.getLength(); i++) {
            // Only element children count; whitespace text between them is skipped.
            if (hijos.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            Element hijo = (Element) hijos.item(i);
            if (hijo.getNodeName().equals("Renglon")) {
                DocumentoRenglonClass renglon = new DocumentoRenglonClass();
                renglon.Articulo = new ArticuloClass();
                renglon.Articulo.BasedeDatos = BasedeDatos;
                // Same article lookup as in cargarDetalle: when the code is unknown, the sent code
                // and description are used.
                renglon.Articulo.Load(hijo.getAttribute("Articulo"));
                if (renglon.Articulo.codigo == null) {
                    renglon.Articulo.codigo = hijo.getAttribute("Articulo");
                    renglon.Articulo.descripcion = hijo.getAttribute("Descripcion");
                }
                renglon.PosicionLista = Renglones.size();
                // Matched by name; a type name this enum lacks leaves the line's default type.
                for (DocumentoRenglonClass.TipoDocumentoRenglon tipo : DocumentoRenglonClass.TipoDocumentoRenglon.values()) {
                    if (tipo.name().equals(hijo.getAttribute("Tipo"))) renglon.tipoDocumentoRenglon = tipo;
                }
                renglon.Cantidad = real(hijo.getAttribute("Cantidad"));
                renglon.Cantidad2 = real(hijo.getAttribute("Cantidad2"));
                renglon.CantidadStock = real(hijo.getAttribute("CantidadStock"));
                renglon.PrecioLista = real(hijo.getAttribute("PrecioLista"));
                renglon.PrecioUnitario = real(hijo.getAttribute("PrecioUnitario"));
                renglon.Dto = real(hijo.getAttribute("Dto"));
                renglon.Rec = real(hijo.getAttribute("Rec"));
                renglon.esPrecioManual = "1".equals(hijo.getAttribute("PrecioManual"));
                renglon.IndiceFacturacion = entero(hijo.getAttribute("IndiceFacturacion"));
                // Amounts are recomputed here with this device's article taxes and the sent
                // customer tax, at the sent list price, which is not refreshed. The sent
                // PrecioUnitario and other line totals are not kept.
                RecalcularRenglon(renglon, contexto, documentoEnvase, false, true);
                Renglones.add(renglon);
            } else if (hijo.getNodeName().equals("CampoAdicional")) {
                listaCamposAdicionales.add(new ItemCampoAdicional(hijo.getAttribute("Codigo"), hijo.getAttribute("Valor")));
            }
        }
        // Header totals come from the recomputed lines.
        recalcularDocumento(false);
    }

    private static int entero(String texto) {
        try {
            // Parses as a double first, so "3.0" gives 3 and "3.9" gives 3 by truncation; null,
            // empty or malformed text gives 0.
            return (int) Double.parseDouble(texto.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static double real(String texto) {
        try {
            // Null, empty or malformed text gives 0.
            return Double.parseDouble(texto.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    //endregion

    //region Impresión

    /**
     * Prints the document again through its print model.
     */
    public void ReimprimirDocumento(Object pantalla, boolean abrirCajon, Context contexto) {
        imprimirDocumento(contexto, abrirCajon);
    }

    /**
     * Prints through the print model of this document type and company, or the general one
     * (modelosimpconf 0); nothing when there is neither.
     */
    private void imprimirDocumento(Context contexto, boolean abrirCajon) {
        // A model tied to this document type and company wins, and its objetoxml text is what gets
        // loaded.
        Cursor ccondoc = BasedeDatos.rawQuery("SELECT objetoxml FROM mi_modelosimpresion mm JOIN mi_modelosxdocumento md ON md.modelo = mm.codigo WHERE md.documento = ? AND md.empresa = ?",
                new String[]{Documento.trim(), Integer.toString(Empresa)});
        String consulta = "";
        if (ccondoc.moveToFirst()) {
            consulta = ccondoc.getString(0).trim();
        } else {
            // Otherwise the general configuration with codigo 0 is used, and its consulta column
            // feeds the same loader.
            Cursor ccon = BasedeDatos.rawQuery("SELECT consulta FROM modelosimpconf WHERE codigo = 0", null);
            if (ccon.moveToFirst()) consulta = ccon.getString(0).trim();
            ccon.close();
        }
        ccondoc.close();
        // With no model at all, nothing is printed and no error is raised.
        if ("".equals(consulta)) return;

        mi_modeloimpresion modelo = new mi_modeloimpresion();
        modelo.LoadPPC(consulta);
        mi_imprimir impresion = mi_imprimir.getInstancia();
        impresion.BasedeDatos = BasedeDatos;
        // Prints under NumeroDocPendiente, falling back to Numero when it is 0.
        String numero = Integer.toString(NumeroDocPendiente != 0 ? NumeroDocPendiente : Numero);
        // The Apex print mode uses imprimir and every other mode uses imprimirPDV, both with the
        // same arguments.
        if (MainScreen.modoimpresion != MainScreen.modoimpresiondef.Apex) {
            impresion.imprimirPDV(Integer.toString(Empresa), Correlativo, Serie, numero, contexto, abrirCajon, modelo, "venta");
        } else {
            impresion.imprimir(Integer.toString(Empresa), Correlativo, Serie, numero, contexto, abrirCajon, modelo, "venta");
        }
    }

    //endregion
}
