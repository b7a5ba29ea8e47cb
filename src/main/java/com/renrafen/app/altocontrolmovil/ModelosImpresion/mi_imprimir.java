/*
 * Turns a saved document and a receipt model into styled lines. It then renders them either as a
 * Star command document or as raw ESC/POS bytes, repeated once per copy, with the configured feed
 * and cut after each copy. Document fields fill {Name} placeholders, and document lines become
 * fixed-width rows built from the model's columns. Text reports always go to the generic USB
 * printer. The drawer pulse goes there too, except in Usb mode, where the Star command is sent.
 * The static estoyImprimiendo is true only while a document or a text report is being built and
 * sent.
 */
package com.renrafen.app.altocontrolmovil.ModelosImpresion;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.ClienteClass;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.DocumentoRenglonClass;
import com.renrafen.app.altocontrolmovil.EmpresaClass;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.CashDrawerFunctions;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.Communication;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.zj.usbsdk.UsbController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prints documents, reports and the cash drawer pulse on the printer chosen by
 * MainScreen.modoimpresion: Usb is the Star printer (StarIO, through PrinterSetting and
 * Communication); UsbGral, Nativo and Apex are ESC/POS printers reached through the USB
 * controller (Apex is the 58 mm one, 32 characters a line). The thermal settings
 * (MainScreen.taco_*) give the copies and the paper fed before the cut.
 */
public class mi_imprimir {
    /** The generic USB printer's vendor and product id. */
    public static final int VID_USB_GRAL = 8401;
    /**
     * Together with VID_USB_GRAL, this is the pair enviarUsbGral looks up on every send.
     */
    public static final int PID_USB_GRAL = 28680;
    /**
     * The line width used when the model gives no column count of its own.
     */
    private static final int COLUMNAS = 48;
    /**
     * The cap for the 58 mm path and its reports: a model of 48 or 40 columns prints at 32 there.
     */
    private static final int COLUMNAS_M58 = 32;

    /**
     * Raised by imprimirDocumento and imprimirTexto and cleared in their finally blocks. The
     * drawer methods leave it untouched.
     */
    public static boolean estoyImprimiendo;
    private static mi_imprimir instancia;

    /**
     * Taken from the getDB singleton when the instance is built, and handed to each DocumentoClass
     * loaded here.
     */
    public SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();

    public mi_imprimir() {
    }

    /**
     * A lazily created shared instance; synchronized so two threads asking at once get the same
     * object.
     */
    public static synchronized mi_imprimir getInstancia() {
        if (instancia == null) {
            instancia = new mi_imprimir();
        }
        return instancia;
    }

    /** One printed line: text, alignment and style. */
    private static class LineaImpresa {
        final String texto;
        final mi_modeloimpresion.Alineacion alineacion;
        final boolean negrita;
        /**
         * Double width and height: ESC ! 0x30 on ESC/POS and a 2×2 multiple on Star. On ESC/POS it
         * also halves the wrap width.
         */
        final boolean doble;

        LineaImpresa(String texto, mi_modeloimpresion.Alineacion alineacion, boolean negrita, boolean doble) {
            this.texto = texto;
            this.alineacion = alineacion;
            this.negrita = negrita;
            this.doble = doble;
        }
    }

    /**
     * Prints the saved document (empresa, correlativo, serie, numero) with the model, on the
     * counter's printer; Apex goes through imprimir. esOriginal false fills {Copia} with
     * "REIMPRESION". The drawer opens with the receipt when MainScreen.abrirCajon is set (UsbGral
     * opens it before saving).
     */
    public boolean imprimirPDV(String empresa, String correlativo, String serie, String numero, Context contexto,
                               boolean esOriginal, mi_modeloimpresion modelo, String tipo) {
        // Only Apex mode goes through imprimir, which caps the width at 32 columns.
        if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Apex) {
            return imprimir(empresa, correlativo, serie, numero, contexto, esOriginal, modelo, tipo);
        }
        return imprimirDocumento(empresa, correlativo, serie, numero, contexto, esOriginal, modelo, tipo, false);
    }

    /**
     * The same on the 58 mm (Apex) printer.
     */
    public boolean imprimir(String empresa, String correlativo, String serie, String numero, Context contexto,
                            boolean esOriginal, mi_modeloimpresion modelo, String tipo) {
        return imprimirDocumento(empresa, correlativo, serie, numero, contexto, esOriginal, modelo, tipo, true);
    }

    private boolean imprimirDocumento(String empresa, String correlativo, String serie, String numero, Context contexto,
                                      boolean esOriginal, mi_modeloimpresion modelo, String tipo, boolean m58) {
        // Set before loading the document, so the flag also covers the database work.
        estoyImprimiendo = true;
        try {
            DocumentoClass documento = new DocumentoClass();
            documento.BasedeDatos = BasedeDatos;
            documento.LoadDocumentoCompleto(empresa, correlativo, serie, numero, true, false, contexto);

            // A model with 0 columns gets 48. With m58 the result is then capped at 32, so 0
            // becomes 48 and then 32.
            int columnas = modelo.columnas > 0 ? modelo.columnas : COLUMNAS;
            if (m58) columnas = Math.min(columnas, COLUMNAS_M58);
            List<LineaImpresa> lineas = armarRecibo(documento, modelo, camposDocumento(documento, esOriginal, tipo), columnas);
            // A model with no elements yields no lines; nothing is sent and no message is shown.
            if (lineas.isEmpty()) {
                return false;
            }
            // In UsbGral mode no drawer pulse goes into the receipt bytes, even when abrirCajon is
            // set.
            boolean abrirCajon = MainScreen.abrirCajon && MainScreen.modoimpresion != MainScreen.modoimpresiondef.UsbGral;
            // Usb alone selects the Star path. UsbGral, Nativo and Apex all end in ESC/POS bytes
            // sent to the generic USB printer.
            if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb) {
                return imprimirStar(lineas, contexto, abrirCajon);
            }
            return enviarUsbGral(escPos(lineas, columnas, copias(), abrirCajon), contexto);
        } catch (Exception e) {
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion,
                    "Imprimiendo el documento " + serie + "-" + numero + ": " + e.getMessage());
            avisar(contexto, "No fue posible imprimir el documento");
            return false;
        } finally {
            estoyImprimiendo = false;
        }
    }

    /**
     * The fields a model's lines can use, from the document.
     */
    private Map<String, String> camposDocumento(DocumentoClass documento, boolean esOriginal, String tipo) {
        // The keys are the names a model line writes inside braces, for example {Total} or
        // {ClienteNombre}.
        Map<String, String> campos = new HashMap<String, String>();
        EmpresaClass empresa = new EmpresaClass(documento.Empresa);
        campos.put("Empresa", Integer.toString(documento.Empresa));
        campos.put("EmpresaNombre", texto(empresa.nombre));
        campos.put("EmpresaRazon", texto(empresa.razon));
        campos.put("EmpresaRut", texto(empresa.rut));
        campos.put("EmpresaDireccion", texto(empresa.direccion));
        campos.put("EmpresaTelefono", texto(empresa.telefono));
        // Trimmed here because the same code is the key for the description lookup below.
        campos.put("Documento", texto(documento.Documento).trim());
        campos.put("DocumentoDescripcion", descripcionDocumento(texto(documento.Documento).trim()));
        campos.put("Serie", texto(documento.Serie));
        campos.put("Numero", Integer.toString(documento.Numero));
        campos.put("Correlativo", texto(documento.Correlativo));
        campos.put("NumeroCfe", texto(documento.NumeroCfe));
        // A document without a date prints the current date and time instead.
        Date fecha = documento.Fecha != null ? documento.Fecha : new Date();
        // Locale.US keeps the digits and separators fixed whatever the device language is.
        campos.put("Fecha", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(fecha));
        campos.put("Hora", new SimpleDateFormat("HH:mm", Locale.US).format(fecha));
        // Without a client, every client field is an empty string rather than a missing key, so
        // its placeholder prints as nothing.
        ClienteClass cliente = documento.Cliente;
        campos.put("Cliente", cliente != null ? texto(cliente.codigo) : "");
        campos.put("ClienteNombre", cliente != null ? texto(cliente.nombre) : "");
        campos.put("ClienteRazon", cliente != null ? texto(cliente.razon) : "");
        campos.put("ClienteRut", cliente != null ? texto(cliente.ruc) : "");
        campos.put("ClienteDireccion", cliente != null ? texto(cliente.direccion) : "");
        // The subtotal is derived as total minus taxes. For example, a total of 122 with 22 of
        // taxes prints the rounding of 100.
        campos.put("Subtotal", NumerosClass.redondearString(documento.Total - documento.impuestos));
        campos.put("Impuestos", NumerosClass.redondearString(documento.impuestos));
        campos.put("Total", NumerosClass.redondearString(documento.Total));
        campos.put("Observacion", texto(documento.Observacion1));
        campos.put("Vendedor", texto(MainScreen.vendedor));
        campos.put("Tipo", texto(tipo));
        // The field is empty on an original, so a {Copia} line prints blank.
        campos.put("Copia", esOriginal ? "" : "REIMPRESION");
        return campos;
    }

    private String descripcionDocumento(String codigo) {
        Cursor c = BasedeDatos.rawQuery("SELECT descripcion FROM documentos WHERE codigo = ?", new String[]{codigo});
        try {
            // Falls back to the code itself when no documents row matches or its description is
            // null.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0).trim() : codigo;
        } finally {
            c.close();
        }
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }

    private static String cantidad(double valor) {
        // Whole quantities print without decimals, so 3.0 gives "3"; 2.5 goes through the usual
        // rounding.
        return valor == Math.rint(valor) ? Long.toString((long) valor) : NumerosClass.redondearString(valor);
    }

    /**
     * The receipt's lines: the model's elements in order, fields replaced, the document lines as
     * rows of the model's columns.
     */
    private List<LineaImpresa> armarRecibo(DocumentoClass documento, mi_modeloimpresion modelo, Map<String, String> campos, int columnas) {
        List<LineaImpresa> lineas = new ArrayList<LineaImpresa>();
        for (mi_modeloimpresion.Elemento elemento : modelo.elementos) {
            switch (elemento.tipo) {
                case Linea:
                    // Placeholders are replaced before splitting. A value holding a newline
                    // therefore yields several lines, all with the element's style. The -1 limit
                    // keeps trailing empty parts as blank lines.
                    for (String parte : reemplazarCampos(elemento.texto.trim(), campos).split("\n", -1)) {
                        lineas.add(new LineaImpresa(parte.trim(), elemento.alineacion, elemento.negrita, elemento.doble));
                    }
                    break;
                case Separador:
                    // The element's text is repeated to the full width; for example, "-=" over 5
                    // columns gives "-=-=-".
                    lineas.add(new LineaImpresa(repetir(elemento.texto, columnas), mi_modeloimpresion.Alineacion.Izquierda, false, false));
                    break;
                case Avance:
                    // A count of zero or less adds no lines.
                    for (int i = 0; i < elemento.lineas; i++) {
                        lineas.add(new LineaImpresa("", mi_modeloimpresion.Alineacion.Izquierda, false, false));
                    }
                    break;
                case Renglones:
                    // One row per document line, with column cells joined without separators. Rows
                    // are never double-size. A row wider than the line is cut by partir on
                    // ESC/POS.
                    for (DocumentoRenglonClass renglon : documento.Renglones) {
                        StringBuilder fila = new StringBuilder();
                        for (mi_modeloimpresion.Columna columna : elemento.columnas) {
                            fila.append(ajustar(campoRenglon(renglon, columna.campo), columna.ancho, columna.alineacion));
                        }
                        lineas.add(new LineaImpresa(fila.toString(), mi_modeloimpresion.Alineacion.Izquierda, elemento.negrita, false));
                    }
                    break;
            }
        }
        return lineas;
    }

    private static String campoRenglon(DocumentoRenglonClass renglon, String campo) {
        // A column naming an unknown field gets an empty cell, which ajustar pads to blanks.
        switch (campo) {
            case "Codigo":
                return renglon.Articulo != null ? texto(renglon.Articulo.codigo) : "";
            case "Descripcion":
                return renglon.Articulo != null ? texto(renglon.Articulo.descripcion) : "";
            case "Cantidad":
                return cantidad(renglon.Cantidad);
            case "Precio":
                return NumerosClass.redondearString(renglon.PrecioUnitario);
            case "Descuento":
                return NumerosClass.redondearString(renglon.Dto);
            case "Total":
                return NumerosClass.redondearString(renglon.Total);
            default:
                return "";
        }
    }

    private static String reemplazarCampos(String texto, Map<String, String> campos) {
        // Only word characters are allowed inside the braces. An unknown name is written back
        // unchanged, so "{Xyz}" stays in the output.
        Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(texto);
        StringBuffer resultado = new StringBuffer();
        while (m.find()) {
            String valor = campos.containsKey(m.group(1)) ? campos.get(m.group(1)) : m.group(0);
            // quoteReplacement makes a $ or \ inside a value print literally instead of acting as
            // a group reference.
            m.appendReplacement(resultado, Matcher.quoteReplacement(valor));
        }
        m.appendTail(resultado);
        return resultado.toString();
    }

    private static String repetir(String caracter, int veces) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < veces) sb.append(caracter);
        // Builds the text past the target and then trims it to the exact count: "ab" to 5 gives
        // "ababa".
        return sb.substring(0, veces);
    }

    /** The value cut or padded to the width, aligned. */
    private static String ajustar(String valor, int ancho, mi_modeloimpresion.Alineacion alineacion) {
        if (valor.length() >= ancho) {
            // Right-aligned values keep their last characters, so "12345" at width 3 gives "345";
            // the others keep the first characters.
            return alineacion == mi_modeloimpresion.Alineacion.Derecha ? valor.substring(valor.length() - ancho) : valor.substring(0, ancho);
        }
        String relleno = repetir(" ", ancho - valor.length());
        if (alineacion == mi_modeloimpresion.Alineacion.Derecha) return relleno + valor;
        if (alineacion == mi_modeloimpresion.Alineacion.Centro) {
            // Odd padding puts the extra space on the right: 5 spaces become 2 on the left and 3
            // on the right.
            int izq = relleno.length() / 2;
            return relleno.substring(0, izq) + valor + relleno.substring(izq);
        }
        return valor + relleno;
    }

    /** The text broken into lines of at most columnas characters. */
    private static List<String> partir(String texto, int columnas) {
        List<String> partes = new ArrayList<String>();
        for (String linea : texto.split("\n", -1)) {
            // Lines are cut at the width with no regard for words: 50 characters at 48 give parts
            // of 48 and 2. An empty text still yields one empty part, which prints as a blank
            // line.
            while (linea.length() > columnas) {
                partes.add(linea.substring(0, columnas));
                linea = linea.substring(columnas);
            }
            partes.add(linea);
        }
        return partes;
    }

    private static int copias() {
        // A copy count of zero or less still prints once.
        return Math.max(1, MainScreen.taco_cantidad);
    }

    // ------------------------------------------------------------------ ESC/POS

    private static final byte[] ESC_INICIAR = {0x1B, 0x40, 0x1B, 0x74, 0x02};
    /**
     * ESC p on pin 0 followed by its two pulse-timing bytes.
     */
    private static final byte[] ESC_CAJON = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    /** ESC/POS text is sent in code page 850 (ESC t 2). */
    private static byte[] bytesTexto(String texto, String charset) {
        try {
            // When this charset name is not available, the text falls back to ASCII with accents
            // stripped ("Ñandú" becomes "Nandu"). Characters that ASCII still cannot encode become
            // '?'.
            return texto.getBytes(Charset.forName(charset));
        } catch (RuntimeException e) {
            String sinAcentos = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            return sinAcentos.getBytes(Charset.forName("US-ASCII"));
        }
    }

    /** Feed: taco_cantidad2 lines, then taco_avance dots (ESC J), then a partial cut. */
    private static void agregarCorte(ByteArrayOutputStream salida) {
        // ESC d n prints and feeds n lines. ESC J n feeds n motion units. GS V 1 makes a partial
        // cut.
        if (MainScreen.taco_cantidad2 > 0) {
            salida.write(0x1B);
            salida.write(0x64);
            // n is a single byte, so a value of 300 is sent as 255.
            salida.write(Math.min(MainScreen.taco_cantidad2, 255));
        }
        if (MainScreen.taco_avance > 0) {
            salida.write(0x1B);
            salida.write(0x4A);
            salida.write(Math.min(MainScreen.taco_avance, 255));
        }
        salida.write(0x1D);
        salida.write(0x56);
        salida.write(0x01);
    }

    /**
     * The reset and the drawer pulse are written once, before all copies, so the drawer opens once
     * however many copies print. Each copy then ends with its own feed and cut.
     */
    private static byte[] escPos(List<LineaImpresa> lineas, int columnas, int copias, boolean abrirCajon) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        salida.write(ESC_INICIAR, 0, ESC_INICIAR.length);
        if (abrirCajon) salida.write(ESC_CAJON, 0, ESC_CAJON.length);
        for (int copia = 0; copia < copias; copia++) {
            for (LineaImpresa linea : lineas) {
                salida.write(0x1B);
                salida.write(0x61);
                // ESC a reads 0 as left, 1 as centre and 2 as right, so Alineacion's declaration
                // order is what the printer receives.
                salida.write(linea.alineacion.ordinal());
                salida.write(0x1B);
                salida.write(0x21);
                // ESC ! bit 0x08 selects bold, and 0x30 selects double height plus double width.
                salida.write((linea.negrita ? 0x08 : 0) | (linea.doble ? 0x30 : 0));
                // Double-width lines hold half as many characters: 48 columns wrap at 24.
                for (String parte : partir(linea.texto, linea.doble ? columnas / 2 : columnas)) {
                    byte[] b = bytesTexto(parte + "\n", "IBM850");
                    salida.write(b, 0, b.length);
                }
            }
            // Plain style is restored before the feed and cut, so the next copy does not inherit
            // it.
            salida.write(0x1B);
            salida.write(0x21);
            salida.write(0);
            agregarCorte(salida);
        }
        return salida.toByteArray();
    }

    /**
     * Each report line prints left-aligned in plain style, with no drawer pulse.
     */
    private static byte[] escPosTexto(String texto, int columnas, int copias) {
        List<LineaImpresa> lineas = new ArrayList<LineaImpresa>();
        for (String parte : texto.split("\n", -1)) {
            lineas.add(new LineaImpresa(parte, mi_modeloimpresion.Alineacion.Izquierda, false, false));
        }
        return escPos(lineas, columnas, copias, false);
    }

    /**
     * Sends ESC/POS bytes to the generic USB printer (VID 8401 / PID 28680), looked up again on
     * each call; false, with a message, when it is not attached or has no permission yet.
     */
    public static boolean enviarUsbGral(byte[] datos, Context contexto) {
        // The first non-null of the given context, the current window and the application context
        // is used.
        Context c = contexto != null ? contexto : (MainScreen.ventanaActual != null ? MainScreen.ventanaActual : Logico.getAppContext());
        if (MainScreen.usbCtrl == null) {
            // The controller is created once and kept in MainScreen.usbCtrl, with a main-looper
            // handler, for later sends.
            MainScreen.usbCtrl = new UsbController(c, new Handler(Looper.getMainLooper()));
        }
        // The device is looked up again on each call, so a reattached printer is found.
        // MainScreen.dev is overwritten, with null when the printer is absent.
        UsbDevice dispositivo = MainScreen.usbCtrl.getDev(VID_USB_GRAL, PID_USB_GRAL);
        MainScreen.dev = dispositivo;
        if (dispositivo == null) {
            avisar(c, "No se encontró la impresora USB");
            return false;
        }
        if (!MainScreen.usbCtrl.isHasPermission(dispositivo)) {
            // The permission request only starts here. This call still fails, and the user must
            // print again after accepting.
            MainScreen.usbCtrl.getPermission(dispositivo);
            avisar(c, "Sin permiso para la impresora USB, acepte el permiso e intente nuevamente");
            return false;
        }
        MainScreen.usbCtrl.sendByte(datos, dispositivo);
        // True only means the device was found with permission and the bytes were handed to the
        // controller; sendByte's outcome is not checked.
        return true;
    }

    // ------------------------------------------------------------------ Star

    private boolean imprimirStar(List<LineaImpresa> lineas, Context contexto, boolean abrirCajon) {
        // Creating the settings reloads PrinterSetting.puertoUsb and its settings from
        // preferences, and the send below reads those statics; the two steps must stay in this
        // order.
        PrinterSetting configuracion = new PrinterSetting(contexto);
        ICommandBuilder builder = StarIoExt.createCommandBuilder(configuracion.getEmulation());
        builder.beginDocument();
        // CP858 must match the IBM00858 encoding used for the text below, or accented letters
        // print wrong.
        builder.appendCodePage(ICommandBuilder.CodePageType.CP858);
        builder.appendInternational(ICommandBuilder.InternationalType.Spain);
        // The drawer is opened once, before all copies.
        if (abrirCajon) builder.appendPeripheral(ICommandBuilder.PeripheralChannel.No1);
        for (int copia = 0; copia < copias(); copia++) {
            for (LineaImpresa linea : lineas) {
                builder.appendAlignment(linea.alineacion == mi_modeloimpresion.Alineacion.Centro ? ICommandBuilder.AlignmentPosition.Center
                        : linea.alineacion == mi_modeloimpresion.Alineacion.Derecha ? ICommandBuilder.AlignmentPosition.Right
                        : ICommandBuilder.AlignmentPosition.Left);
                builder.appendEmphasis(linea.negrita);
                builder.appendMultiple(linea.doble ? 2 : 1, linea.doble ? 2 : 1);
                builder.append(bytesTexto(linea.texto + "\n", "IBM00858"));
            }
            builder.appendMultiple(1, 1);
            builder.appendEmphasis(false);
            // Feeds taco_cantidad2 blank lines, then taco_avance units, then makes a partial cut
            // with feed for each copy.
            for (int i = 0; i < MainScreen.taco_cantidad2; i++) builder.append((byte) '\n');
            if (MainScreen.taco_avance > 0) builder.appendUnitFeed(MainScreen.taco_avance);
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        }
        builder.endDocument();
        // Waits up to 10000 ms for the port. sendCommands saves the printer's state and shows any
        // failure itself.
        return Communication.sendCommands(builder.getCommands(), PrinterSetting.puertoUsb, PrinterSetting.puertoUsbSetting, 10000, contexto);
    }

    // ------------------------------------------------------------------ drawer and reports

    /**
     * Opens the cash drawer on the configured printer: the Star command in Usb mode, the ESC/POS
     * pulse on the USB printer otherwise.
     */
    public boolean abrirCajonGenerico() {
        // The current window may be null here; both send paths then fall back to the application
        // context.
        Context contexto = MainScreen.ventanaActual;
        if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb) {
            PrinterSetting configuracion = new PrinterSetting(contexto);
            // Uses the stored emulation on peripheral channel 1, the same channel the receipt
            // uses.
            byte[] comandos = CashDrawerFunctions.createData(configuracion.getEmulation(), ICommandBuilder.PeripheralChannel.No1);
            return Communication.sendCommands(comandos, PrinterSetting.puertoUsb, PrinterSetting.puertoUsbSetting, 10000, contexto);
        }
        return AbreCajonDirectaUSBGral(contexto);
    }

    /**
     * The ESC/POS drawer pulse (ESC p 0) straight to the USB printer.
     */
    public boolean AbreCajonDirectaUSBGral(Context contexto) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // Only the ESC @ reset is taken from ESC_INICIAR, with no code page, since no text
        // follows.
        salida.write(ESC_INICIAR, 0, 2);
        salida.write(ESC_CAJON, 0, ESC_CAJON.length);
        return enviarUsbGral(salida.toByteArray(), contexto);
    }

    /**
     * A text report on the 58 mm printer (32 characters a line), copias times.
     */
    public boolean imprimirInformeM58(String copias, Context contexto, String texto) {
        int cantidad;
        try {
            // The copy count is parsed from text: " 3 " gives 3, while "0" and "abc" both give 1.
            cantidad = Math.max(1, Integer.parseInt(copias.trim()));
        } catch (NumberFormatException e) {
            cantidad = 1;
        }
        // Goes to the generic USB printer whatever MainScreen.modoimpresion is set to.
        return imprimirTexto(escPosTexto(texto, COLUMNAS_M58, cantidad), contexto);
    }

    /**
     * A text report straight to the generic USB printer.
     */
    public boolean ImpresionDirectaUSBGral(String texto, Context contexto) {
        // Full 48-column width, one copy, sent to the generic USB printer.
        return imprimirTexto(escPosTexto(texto, COLUMNAS, 1), contexto);
    }

    private boolean imprimirTexto(byte[] datos, Context contexto) {
        // The flag is cleared in finally, even when the send throws.
        estoyImprimiendo = true;
        try {
            return enviarUsbGral(datos, contexto);
        } finally {
            estoyImprimiendo = false;
        }
    }

    private static void avisar(Context contexto, String mensaje) {
        final Context c = contexto != null ? contexto : Logico.getAppContext();
        if (c == null) return;
        // The toast is posted to the main looper because the callers may run on worker threads.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c, mensaje, Toast.LENGTH_LONG).show());
    }
}
