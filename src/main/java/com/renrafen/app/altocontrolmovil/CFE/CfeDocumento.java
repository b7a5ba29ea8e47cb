package com.renrafen.app.altocontrolmovil.CFE;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.PagoClass;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WizardXML;

/**
 * The signed CFE of an emitted document, kept in CFEDocumentos (one row per document key:
 * empresa, correlativo, serie, numero): built by FacturaElectronica.New, signed by CfeFirma with
 * the company's certificate, and sent to the gateway (SubirDocumento, type "CFE", id
 * "CFE#empresa-correlativo-serie-numero") when the document has been synchronised.
 */
public class CfeDocumento {

    /**
     * Builds and signs the CFE of the document and keeps it, replacing an earlier one. Returns ""
     * or the reason it could not be made.
     */
    public static String GenerarYFirmar(DocumentoClass documento, Context contexto) {
        try {
            String xml = new FacturaElectronica().New(documento, contexto);
            CfeFirma firma = new CfeFirma(documento.Empresa);
            String firmado = firma.firmar(xml);
            SQLiteDatabase base = getDB.getInstance().getAndroidApp();
            String[] clave = clave(documento.Empresa, documento.Correlativo, documento.Serie, String.valueOf(documento.Numero));
            base.delete("CFEDocumentos", "empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave);
            ContentValues valores = new ContentValues();
            valores.put("empresa", documento.Empresa);
            valores.put("correlativo", clave[1]);
            valores.put("serie", clave[2]);
            valores.put("numero", documento.Numero);
            valores.put("tipocfe", documento.CodigoCfeTipoContribuyente.trim());
            valores.put("numerocfe", documento.NumeroCfe);
            valores.put("xmlfirmado", firmado);
            valores.put("codigoseguridad", firma.CodigoSeguridadQR);
            valores.put("enviado", 0);
            base.insertOrThrow("CFEDocumentos", null, valores);
            return "";
        } catch (Exception ex) {
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion,
                    "CFE del documento " + documento.Serie + " " + documento.Numero + ": " + ex.getMessage());
            return "No se pudo generar el CFE: " + ex.getMessage();
        }
    }

    /** The signed CFE kept for the document, or null when there is none. */
    public static String ObtenerFirmado(int empresa, String correlativo, String serie, String numero) {
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(
                "SELECT xmlfirmado FROM CFEDocumentos WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ?",
                clave(empresa, correlativo, serie, numero));
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Sends the CFE of a synchronised invoice, signing it first when it was not kept at emission.
     * True when the gateway took it.
     */
    public static boolean Enviar(DocumentoClass documento, LineaComandosCargaDescarga linea, Context contexto) {
        String numero = String.valueOf(documento.Numero);
        if (ObtenerFirmado(documento.Empresa, documento.Correlativo, documento.Serie, numero) == null
                && GenerarYFirmar(documento, contexto).length() > 0) {
            return false;
        }
        return EnviarGuardado(documento.Empresa, documento.Correlativo, documento.Serie, numero, documento.CodigoCfeTipoContribuyente, linea, contexto);
    }

    /** Sends the CFE kept for a synchronised payment. False when there is none or it was refused. */
    public static boolean Enviar(PagoClass pago, LineaComandosCargaDescarga linea, Context contexto) {
        return EnviarGuardado(pago.Empresa, pago.Correlativo, pago.Serie, String.valueOf(pago.Numero), pago.CodigoCfeTipoContribuyente, linea, contexto);
    }

    private static boolean EnviarGuardado(int empresa, String correlativo, String serie, String numero, String tipoCfe,
                                          LineaComandosCargaDescarga linea, Context contexto) {
        String[] clave = clave(empresa, correlativo, serie, numero);
        String firmado = ObtenerFirmado(empresa, correlativo, serie, numero);
        if (firmado == null || linea == null) return false;
        String id = "CFE#" + clave[0] + "-" + clave[1] + "-" + clave[2] + "-" + clave[3];
        String comprimido = new WizardXML().Comprimir3XML(firmado).trim().replace(" ", "").replace("\n", "");
        Resultado respuesta = linea.SubirDocumento(id, "CFE", MainScreen.vendedor, Integer.toString(MainScreen.numeroliquidacion),
                comprimido, "TipoCFE=" + tipoCfe.trim(), LineaComandosCargaDescarga.DestinoDocumentos.ToCentral,
                LineaComandosCargaDescarga.EstadosDocumentos.Nuevo, tipoCfe.trim(), contexto);
        if (respuesta == null || !respuesta.StatusBoolean) {
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion,
                    "CFE " + id + " no enviado" + (respuesta == null || respuesta.Detalle == null ? "" : ": " + respuesta.Detalle));
            return false;
        }
        ContentValues valores = new ContentValues();
        valores.put("enviado", 1);
        getDB.getInstance().getAndroidApp().update("CFEDocumentos", valores,
                "empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave);
        return true;
    }

    private static String[] clave(int empresa, String correlativo, String serie, String numero) {
        return new String[]{String.valueOf(empresa), correlativo == null ? "" : correlativo.trim(),
                serie == null ? "" : serie.trim(), numero == null ? "" : numero.trim()};
    }
}
