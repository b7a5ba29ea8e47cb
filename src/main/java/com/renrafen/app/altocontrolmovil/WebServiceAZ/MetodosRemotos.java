package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.MovCajaClass;
import com.renrafen.app.altocontrolmovil.PagoClass;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.CargaWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.VersionWS;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The calls of the back-office REST web service (AzureRESTApi carries them): ping, version, the
 * seller's load, uploads of documents, payments, cash movements, cash closings and customers,
 * the upload control, stock by warehouse and the CFE certificates of a load. One upload runs at a
 * time, whichever task asks for it (after a sale, the periodic service, by hand).
 */
public class MetodosRemotos {
    public enum TipoCarga {CargaVendedor, CargaControlador}

    /**
     * SinSincronizar: only what is not marked as synchronised; Todos: everything, again.
     */
    public enum ModoSincronizacionDocumentos {SinSincronizar, Todos}

    /**
     * Progress of a full synchronisation: a percentage, or a text.
     */
    public static abstract class CallBackAzure {
        public abstract void Notificar(int progreso);

        public abstract void Notificar(String MensajeProgreso);
    }

    /**
     * documentossincronizados.estado of a document the server does not have and that went to the
     * cloud inside a backup instead.
     */
    public static final int EstadoRespaldado = 5;

    private static MetodosRemotos instancia = null;
    public CallBackAzure callBack = null;

    /**
     * What an upload run did: sent, refused by the server (with its reasons), still pending.
     */
    public static class ResultadoEnvio {
        public int enviados;
        public int rechazados;
        public int pendientes;
        public String errores = "";
        public boolean sinConexion;
    }

    private MetodosRemotos() {
    }

    public static synchronized MetodosRemotos getInstancia() {
        if (instancia == null) instancia = new MetodosRemotos();
        return instancia;
    }

    private static Map<String, String> Parametros(String... claveValor) {
        Map<String, String> parametros = new HashMap<String, String>();
        for (int i = 0; i + 1 < claveValor.length; i += 2) parametros.put(claveValor[i], claveValor[i + 1]);
        return parametros;
    }

    /**
     * The standard answer {"resultado":n,"mensaje":"...","contenido":...} as a MensajeWS.
     */
    private static MensajeWS AMensaje(AzureRESTApi.Respuesta respuesta) {
        if (respuesta.codigo == AzureRESTApi.CodigoActualizarVersion) {
            return AVersion(respuesta);
        }
        JSONObject json = respuesta.json();
        MensajeWS mensaje = new MensajeWS();
        mensaje.resultado = respuesta.codigo == 200 ? json.optInt("resultado", 0) : 0;
        mensaje.mensaje = json.optString("mensaje", respuesta.codigo == 200 ? "" : "El servidor respondió " + respuesta.codigo);
        Object contenido = json.opt("contenido");
        mensaje.contenido = contenido == null || contenido == JSONObject.NULL ? "" : contenido.toString();
        return mensaje;
    }

    private static VersionWS AVersion(AzureRESTApi.Respuesta respuesta) {
        JSONObject json = respuesta.json();
        VersionWS versionWS = new VersionWS();
        versionWS.URLApk = json.optString("URLApk", "");
        versionWS.Version = json.optString("Version", "");
        versionWS.mensaje = json.optString("mensaje", "");
        versionWS.resultado = versionWS.URLApk.length() > 0 ? 1 : 0;
        return versionWS;
    }

    private static MensajeWS Error(Exception ex) {
        String detalle = ex.getMessage() == null ? ex.toString() : ex.getMessage();
        return new MensajeWS(0, "No se pudo conectar al servidor: " + detalle, "");
    }

    public MensajeWS Ping() {
        try {
            AzureRESTApi.Respuesta respuesta = AzureRESTApi.LlamarSinToken("GET", "api/ping");
            if (respuesta.codigo != 200) return new MensajeWS(0, "No se pudo conectar al servidor (" + respuesta.codigo + ")", "");
            return AMensaje(respuesta);
        } catch (Exception ex) {
            return Error(ex);
        }
    }

    public void limpiarToken() {
        AzureRESTApi.limpiarToken();
    }

    /**
     * A VersionWS when the server requires another version of the app, null when this one may go on.
     */
    public VersionWS ControlarVersion() throws Exception {
        AzureRESTApi.Respuesta respuesta = AzureRESTApi.Llamar("GET", "api/version", null, null);
        if (respuesta.codigo == AzureRESTApi.CodigoActualizarVersion) return AVersion(respuesta);
        return null;
    }

    /**
     * The version a VersionWS offers; "" for other answers.
     */
    public String VersionActualizar(MensajeWS mensaje) {
        if (mensaje instanceof VersionWS) return ((VersionWS) mensaje).Version;
        return "";
    }

    // ------------------------------------------------------------------ load

    /**
     * Asks for the seller's load; when there is one, downloads it as the copy database
     * (getDB.NombreBaseCopia) and returns resultado 1. Otherwise resultado 0 with the server's
     * reason and whether it can generate one.
     */
    public CargaWS SolicitarCarga(String vendedor, TipoCarga tipo) throws Exception {
        CargaWS carga = new CargaWS();
        AzureRESTApi.Respuesta estado = AzureRESTApi.Llamar("GET", "api/carga", Parametros("vendedor", vendedor.trim(), "tipo", tipo.name()), null);
        MensajeWS mensaje = AMensaje(estado);
        carga.mensaje = mensaje.mensaje;
        carga.contenido = mensaje.contenido;
        JSONObject contenido = mensaje.contenido.length() > 0 ? new JSONObject(mensaje.contenido) : new JSONObject();
        carga.setGeneraCarga(contenido.optBoolean("GeneraCarga", false));
        carga.liquidacion = contenido.optInt("Liquidacion", 0);
        if (mensaje.resultado != 1) {
            carga.resultado = 0;
            return carga;
        }
        File copia = Logico.getAppContext().getDatabasePath(getDB.NombreBaseCopia);
        copia.getParentFile().mkdirs();
        File temporal = new File(copia.getPath() + ".descarga");
        AzureRESTApi.Respuesta archivo = AzureRESTApi.LlamarBytes("GET", "api/carga/archivo",
                Parametros("vendedor", vendedor.trim(), "tipo", tipo.name()), null, null, temporal);
        if (archivo.codigo != 200 || !temporal.exists() || temporal.length() == 0) {
            temporal.delete();
            carga.resultado = 0;
            carga.mensaje = AMensaje(archivo).mensaje;
            if (carga.mensaje.length() == 0) carga.mensaje = "No se pudo descargar la carga";
            return carga;
        }
        if (!EsBaseSQLite(temporal)) {
            temporal.delete();
            ActualizarEstadoCarga(vendedor, "ConError", tipo, "Se intento recibir la carga en el movil y se detecto que la misma no tiene el formato correcto, tiene que ser una base de datos SQLite");
            carga.resultado = 0;
            carga.mensaje = "La carga tiene formato incorrecto debe enviar una solicitud nueva";
            return carga;
        }
        copia.delete();
        new File(copia.getPath() + "-journal").delete();
        if (!temporal.renameTo(copia)) {
            temporal.delete();
            carga.resultado = 0;
            carga.mensaje = "No se pudo guardar la carga recibida";
            return carga;
        }
        carga.resultado = 1;
        return carga;
    }

    /**
     * An SQLite database file starts with "SQLite format 3" and a zero byte.
     */
    private static boolean EsBaseSQLite(File archivo) {
        byte[] esperado = "SQLite format 3\u0000".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] leido = new byte[esperado.length];
        try (java.io.FileInputStream entrada = new java.io.FileInputStream(archivo)) {
            if (entrada.read(leido) != leido.length) return false;
        } catch (Exception ex) {
            return false;
        }
        return java.util.Arrays.equals(esperado, leido);
    }

    public MensajeWS GenerarCarga(String vendedor, TipoCarga tipo) {
        try {
            JSONObject cuerpo = new JSONObject();
            cuerpo.put("Vendedor", vendedor.trim());
            cuerpo.put("Tipo", tipo.name());
            return AMensaje(AzureRESTApi.Llamar("POST", "api/carga/generar", null, cuerpo));
        } catch (Exception ex) {
            return Error(ex);
        }
    }

    public MensajeWS ActualizarEstadoCarga(String vendedor, String estado, TipoCarga tipo, String observacion) {
        try {
            JSONObject cuerpo = new JSONObject();
            cuerpo.put("Vendedor", vendedor.trim());
            cuerpo.put("Estado", estado);
            cuerpo.put("Tipo", tipo.name());
            cuerpo.put("Observacion", observacion == null ? "" : observacion);
            return AMensaje(AzureRESTApi.Llamar("POST", "api/carga/estado", null, cuerpo));
        } catch (Exception ex) {
            return Error(ex);
        }
    }

    public MensajeWS MarcarCargaComoFinalizada(String vendedor, int liquidacion, TipoCarga tipo) {
        try {
            JSONObject cuerpo = new JSONObject();
            cuerpo.put("Vendedor", vendedor.trim());
            cuerpo.put("Estado", "Finalizada");
            cuerpo.put("Tipo", tipo.name());
            cuerpo.put("Liquidacion", liquidacion);
            cuerpo.put("Observacion", "");
            return AMensaje(AzureRESTApi.Llamar("POST", "api/carga/estado", null, cuerpo));
        } catch (Exception ex) {
            return Error(ex);
        }
    }

    /**
     * Downloads the keystore of each certificate the received load lists (CFECertificadoMovil)
     * into <external storage>/renrafen/<nombre>.BKS, where the CFE signing reads it.
     */
    public void ProcesarCertificadosCargaAzure() {
        SQLiteDatabase base = getDB.getInstance().getAndroidAppRecepcionCarga();
        if (base == null || !base.isOpen()) base = getDB.getInstance().getAndroidApp();
        ArrayList<String> nombres = new ArrayList<String>();
        Cursor c = null;
        try {
            c = base.rawQuery("SELECT nombre FROM CFECertificadoMovil", null);
            while (c.moveToNext()) {
                if (c.getString(0) != null && c.getString(0).trim().length() > 0) nombres.add(c.getString(0).trim());
            }
        } catch (Exception ex) {
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Certificados de la carga [" + ex.getMessage() + "]");
            return;
        } finally {
            if (c != null) c.close();
        }
        if (nombres.isEmpty()) return;
        File carpeta = new File(Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen");
        carpeta.mkdirs();
        for (String nombre : nombres) {
            try {
                DescargarCertificado(nombre, new File(carpeta, nombre + ".BKS"));
            } catch (Exception ex) {
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Certificado " + nombre + " [" + ex.getMessage() + "]");
            }
        }
    }

    /**
     * The certificates the back-office holds for the seller: [{"empresa","nombre","claveAlmacen",
     * "claveCertificado","alias"}] (the rows of CFECertificadoMovil).
     */
    public JSONArray ListarCertificados() throws Exception {
        MensajeWS respuesta = AMensaje(AzureRESTApi.Llamar("GET", "api/certificados", Parametros("vendedor", MainScreen.s_vend.trim()), null));
        if (respuesta.resultado != 1) throw new Exception(respuesta.mensaje);
        return new JSONArray(respuesta.contenido);
    }

    /**
     * Downloads a certificate's keystore to destino; throws with the server's reason when it has none.
     */
    public void DescargarCertificado(String nombre, File destino) throws Exception {
        File temporal = new File(destino.getPath() + ".descarga");
        AzureRESTApi.Respuesta respuesta = AzureRESTApi.LlamarBytes("GET", "api/certificados/archivo",
                Parametros("nombre", nombre, "vendedor", MainScreen.s_vend.trim()), null, null, temporal);
        if (respuesta.codigo == 200 && temporal.length() > 0) {
            destino.delete();
            if (!temporal.renameTo(destino)) throw new Exception("No se pudo guardar " + destino.getPath());
        } else {
            temporal.delete();
            throw new Exception("Certificado " + nombre + " no descargado: " + AMensaje(respuesta).mensaje);
        }
    }

    // ------------------------------------------------------------------ uploads

    private static String Texto(Cursor c, String columna) {
        String valor = c.getString(c.getColumnIndex(columna));
        return valor == null ? "" : valor.trim();
    }

    /**
     * Sends one document; true when the server kept it. A refusal adds its reason to the result.
     */
    private boolean SubirDocumento(String idLocal, String tipo, String empresa, String correlativo, String serie, String numero,
                                   int emitido, String contenido, String info, ResultadoEnvio resultado) {
        try {
            JSONObject cuerpo = new JSONObject();
            cuerpo.put("Vendedor", MainScreen.vendedor.trim());
            cuerpo.put("Liquidacion", MainScreen.numeroliquidacion);
            cuerpo.put("IdLocal", idLocal);
            cuerpo.put("Tipo", tipo);
            cuerpo.put("Empresa", empresa);
            cuerpo.put("Correlativo", correlativo);
            cuerpo.put("Serie", serie);
            cuerpo.put("Numero", numero);
            cuerpo.put("Emitido", emitido);
            cuerpo.put("Info", info);
            cuerpo.put("Contenido", contenido);
            MensajeWS respuesta = AMensaje(AzureRESTApi.Llamar("POST", "api/documentos", null, cuerpo));
            if (respuesta.resultado == 1) {
                resultado.enviados++;
                return true;
            }
            resultado.rechazados++;
            resultado.errores += idLocal + ": " + respuesta.mensaje + "\n";
        } catch (Exception ex) {
            resultado.pendientes++;
            resultado.sinConexion = true;
            resultado.errores += idLocal + ": " + ex.getMessage() + "\n";
        }
        return false;
    }

    private static String ComprimirNodo(WizardXML wiz) {
        String xml = wiz.getStringFromDocument(wiz.XmlDocument);
        xml = xml.replace("<Paquete>", "").replace("</Paquete>", "");
        return wiz.Comprimir3XML(xml).trim().replace(" ", "").replace("\n", "");
    }

    /**
     * Sales (E#) and pending orders (P#) not yet synchronised, then, with caja, the cash movements.
     */
    private synchronized void SubirVentas(boolean caja, ResultadoEnvio resultado) {
        Context contexto = MainScreen.ventanaActual != null ? MainScreen.ventanaActual : Logico.getAppContext();
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        Cursor dt = base.rawQuery("SELECT fa.empresa, fa.correlativo, fa.serie, fa.numero, fa.emitido FROM facturas fa WHERE NOT EXISTS" +
                "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido)", null);
        ArrayList<String[]> ventas = new ArrayList<String[]>();
        while (dt.moveToNext()) {
            ventas.add(new String[]{Texto(dt, "empresa"), Texto(dt, "correlativo"), Texto(dt, "serie"), Texto(dt, "numero"), Texto(dt, "emitido")});
        }
        dt.close();
        for (String[] v : ventas) {
            boolean emitido = "1".equals(v[4]);
            String idLocal = (emitido ? "E#" : "P#") + v[0] + "-" + v[1] + "-" + v[2] + "-" + v[3];
            try {
                DocumentoClass documento = new DocumentoClass();
                documento.BasedeDatos = base;
                documento.LoadDocumentoCompleto(v[0], v[1], v[2], v[3], emitido, false, contexto);
                WizardXML wiz = new WizardXML();
                wiz.crearWiz("Paquete");
                wiz.XmlDocument.getFirstChild().appendChild(documento.ToXMLNode(wiz, contexto));
                String info = "Cliente=" + documento.Cliente.codigo + "-" + documento.Sucursal + "/Fecha=" + documento.Fecha.toGMTString() + "/Total=" + documento.Total;
                if (SubirDocumento(idLocal, "Venta", v[0], v[1], v[2], v[3], emitido ? 1 : 0, ComprimirNodo(wiz), info, resultado)) {
                    documento.MarcarSincronizado(documento.EstadoCfe == 3 ? DocumentoClass.EstadoSincro.EstadoCuatro : DocumentoClass.EstadoSincro.Subido);
                }
            } catch (Exception ex) {
                resultado.pendientes++;
                resultado.errores += idLocal + ": " + ex.getMessage() + "\n";
            }
        }
        if (!caja) return;
        dt = base.rawQuery("SELECT mc.empresa, mc.correlativo, mc.serie, mc.numero FROM movcaja mc WHERE NOT EXISTS" +
                "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = mc.empresa AND ds.correlativo = mc.correlativo AND ds.serie = mc.serie AND ds.numero = mc.numero)", null);
        ArrayList<String[]> movimientos = new ArrayList<String[]>();
        while (dt.moveToNext()) {
            movimientos.add(new String[]{Texto(dt, "empresa"), Texto(dt, "correlativo"), Texto(dt, "serie"), Texto(dt, "numero")});
        }
        dt.close();
        for (String[] m : movimientos) {
            String idLocal = "MC#" + m[0] + "-" + m[1] + "-" + m[2] + "-" + m[3];
            try {
                MovCajaClass movimiento = new MovCajaClass();
                movimiento.BasedeDatos = base;
                movimiento.LoadDocumentoCompleto(m[0], m[1], m[2], m[3], contexto);
                WizardXML wiz = new WizardXML();
                wiz.crearWiz("Paquete");
                wiz.XmlDocument.getFirstChild().appendChild(movimiento.ToXMLNode(wiz, contexto));
                String info = "Fecha=" + movimiento.Fecha.toGMTString() + "|RubroCaja=" + movimiento.Rubro + "|Total=" + movimiento.Monto;
                if (SubirDocumento(idLocal, "Caja", m[0], m[1], m[2], m[3], 1, ComprimirNodo(wiz), info, resultado)) {
                    movimiento.MarcarSincronizado(DocumentoClass.EstadoSincro.Subido);
                }
            } catch (Exception ex) {
                resultado.pendientes++;
                resultado.errores += idLocal + ": " + ex.getMessage() + "\n";
            }
        }
    }

    private synchronized void SubirPagos(ModoSincronizacionDocumentos modo, ResultadoEnvio resultado) {
        Context contexto = MainScreen.ventanaActual != null ? MainScreen.ventanaActual : Logico.getAppContext();
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        String sql = "SELECT fa.empresa, fa.correlativo, fa.serie, fa.numero FROM pagos fa";
        if (modo == ModoSincronizacionDocumentos.SinSincronizar) {
            sql += " WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero)";
        }
        Cursor dt = base.rawQuery(sql, null);
        ArrayList<String[]> pagos = new ArrayList<String[]>();
        while (dt.moveToNext()) {
            pagos.add(new String[]{Texto(dt, "empresa"), Texto(dt, "correlativo"), Texto(dt, "serie"), Texto(dt, "numero")});
        }
        dt.close();
        for (String[] p : pagos) {
            String idLocal = "PA#" + p[0] + "-" + p[1] + "-" + p[2] + "-" + p[3];
            try {
                PagoClass pago = new PagoClass();
                pago.BasedeDatos = base;
                pago.LoadDocumentoCompleto(p[0], p[1], p[2], p[3], contexto);
                WizardXML wiz = new WizardXML();
                wiz.crearWiz("Paquete");
                wiz.XmlDocument.getFirstChild().appendChild(pago.ToXMLNode(wiz, contexto));
                String info = "Cliente=" + pago.Cliente.codigo + "-" + pago.Sucursal + "/Fecha=" + pago.Fecha.toGMTString() + "/Total=" + pago.Total;
                if (SubirDocumento(idLocal, "Cobranza", p[0], p[1], p[2], p[3], 1, ComprimirNodo(wiz), info, resultado)) {
                    pago.MarcarSincronizado(DocumentoClass.EstadoSincro.Subido);
                }
            } catch (Exception ex) {
                resultado.pendientes++;
                resultado.errores += idLocal + ": " + ex.getMessage() + "\n";
            }
        }
    }

    /**
     * Customers created on the device (nuevo = 1), with every column of their row.
     */
    private synchronized void SubirClientes(ResultadoEnvio resultado) {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        try {
            JSONArray clientes = new JSONArray();
            ArrayList<String> codigos = new ArrayList<String>();
            Cursor c = base.rawQuery("SELECT * FROM clientes WHERE nuevo = 1", null);
            while (c.moveToNext()) {
                JSONObject cliente = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    cliente.put(c.getColumnName(i), c.isNull(i) ? JSONObject.NULL : c.getString(i));
                }
                clientes.put(cliente);
                codigos.add(c.getString(c.getColumnIndex("codigo")));
            }
            c.close();
            if (codigos.isEmpty()) return;
            JSONObject cuerpo = new JSONObject();
            cuerpo.put("Vendedor", MainScreen.vendedor.trim());
            cuerpo.put("Clientes", clientes);
            MensajeWS respuesta = AMensaje(AzureRESTApi.Llamar("POST", "api/clientes", null, cuerpo));
            if (respuesta.resultado == 1) {
                for (String codigo : codigos) {
                    ContentValues valores = new ContentValues();
                    valores.put("nuevo", 0);
                    base.update("clientes", valores, "codigo = ?", new String[]{codigo});
                }
                resultado.enviados += codigos.size();
            } else {
                resultado.rechazados += codigos.size();
                resultado.errores += "Clientes: " + respuesta.mensaje + "\n";
            }
        } catch (Exception ex) {
            resultado.pendientes++;
            resultado.sinConexion = true;
            resultado.errores += "Clientes: " + ex.getMessage() + "\n";
        }
    }

    private static MensajeWS AMensaje(ResultadoEnvio resultado, String que) {
        if (resultado.rechazados == 0 && resultado.pendientes == 0) {
            return new MensajeWS(1, que + " enviados: " + resultado.enviados, "");
        }
        return new MensajeWS(0, "No se enviaron todos los " + que.toLowerCase() + ":\n" + resultado.errores.trim(), "");
    }

    /**
     * Sends the sales, orders and cash movements not yet synchronised.
     */
    public MensajeWS SincronizarDocumentosPDV(boolean incluirCaja) {
        ResultadoEnvio resultado = new ResultadoEnvio();
        SubirVentas(incluirCaja, resultado);
        return AMensaje(resultado, "Documentos");
    }

    public MensajeWS EnviarPagosPOS(ModoSincronizacionDocumentos modo) {
        ResultadoEnvio resultado = new ResultadoEnvio();
        SubirPagos(modo, resultado);
        return AMensaje(resultado, "Pagos");
    }

    /**
     * The periodic send: documents and cash movements, payments, cash closings and customers.
     * With enviarCierres false the cash closings wait for the next full synchronisation.
     */
    public MensajeWS EnviarSincronizacionPDV(boolean enviarCierres) {
        return AMensaje(EnviarTodoPendiente(enviarCierres), "Documentos");
    }

    ResultadoEnvio EnviarTodoPendiente(boolean enviarCierres) {
        ResultadoEnvio resultado = new ResultadoEnvio();
        SubirVentas(true, resultado);
        SubirPagos(ModoSincronizacionDocumentos.SinSincronizar, resultado);
        if (enviarCierres) SubirCierres(resultado);
        SubirClientes(resultado);
        return resultado;
    }

    private synchronized void SubirCierres(ResultadoEnvio resultado) {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        try {
            JSONArray cierres = new JSONArray();
            ArrayList<String> ids = new ArrayList<String>();
            Cursor c = base.rawQuery("SELECT idunico, caja, apertura, cierre, usuario, recuento FROM cajacierre WHERE cerrada = 1 AND IFNULL(sincronizado, 0) = 0", null);
            while (c.moveToNext()) {
                JSONObject cierre = new JSONObject();
                cierre.put("IdUnico", Texto(c, "idunico"));
                cierre.put("Caja", c.getInt(c.getColumnIndex("caja")));
                cierre.put("Apertura", Texto(c, "apertura"));
                cierre.put("Cierre", Texto(c, "cierre"));
                cierre.put("Usuario", Texto(c, "usuario"));
                cierre.put("Recuento", c.getDouble(c.getColumnIndex("recuento")));
                cierres.put(cierre);
                ids.add(c.getString(c.getColumnIndex("idunico")));
            }
            c.close();
            if (ids.isEmpty()) return;
            JSONObject cuerpo = new JSONObject();
            cuerpo.put("Vendedor", MainScreen.vendedor.trim());
            cuerpo.put("Liquidacion", MainScreen.numeroliquidacion);
            cuerpo.put("Cierres", cierres);
            MensajeWS respuesta = AMensaje(AzureRESTApi.Llamar("POST", "api/cierres", null, cuerpo));
            if (respuesta.resultado == 1) {
                for (String id : ids) {
                    ContentValues valores = new ContentValues();
                    valores.put("sincronizado", 1);
                    base.update("cajacierre", valores, "idunico = ?", new String[]{id});
                }
                resultado.enviados += ids.size();
            } else {
                resultado.rechazados += ids.size();
                resultado.errores += "Cierres de caja: " + respuesta.mensaje + "\n";
            }
        } catch (Exception ex) {
            resultado.pendientes++;
            resultado.sinConexion = true;
            resultado.errores += "Cierres de caja: " + ex.getMessage() + "\n";
        }
    }

    public MensajeWS EnviarCierresDeCaja() {
        ResultadoEnvio resultado = new ResultadoEnvio();
        SubirCierres(resultado);
        return AMensaje(resultado, "Cierres");
    }

    private void Notificar(int progreso) {
        if (callBack != null) callBack.Notificar(progreso);
    }

    private void Notificar(String texto) {
        if (callBack != null) callBack.Notificar(texto);
    }

    /**
     * The full synchronisation by hand: every pending upload, then the check of what the server
     * holds (BackgroundSincroDocumentos). With enviarCierres false the cash closings are left out.
     * A failure is also left in MainScreen.ErrorCarga, which the sync screen shows.
     */
    public MensajeWS Sincronizar(String vendedor, long liquidacion, boolean enviarCierres) {
        ResultadoEnvio resultado = new ResultadoEnvio();
        Notificar(5);
        Notificar("Enviando documentos");
        SubirVentas(true, resultado);
        Notificar(40);
        Notificar("Enviando pagos");
        SubirPagos(ModoSincronizacionDocumentos.SinSincronizar, resultado);
        Notificar(60);
        if (enviarCierres) {
            Notificar("Enviando cierres de caja");
            SubirCierres(resultado);
        }
        Notificar(75);
        Notificar("Enviando clientes");
        SubirClientes(resultado);
        Notificar(90);
        BackgroundSincroDocumentos.getInstance().ControlarResultado(resultado);
        Notificar(100);
        MensajeWS mensaje = AMensaje(resultado, "Documentos");
        if (mensaje.resultado != 1) MainScreen.ErrorCarga = mensaje.mensaje;
        return mensaje;
    }

    /**
     * Forced synchronisation: forgets which documents were sent, so the next synchronisation sends
     * them all again (the server keeps one copy of each).
     */
    public void LimpiarEstadosSincronizados() {
        getDB.getInstance().getAndroidApp().delete("documentossincronizados", null, null);
    }

    // ------------------------------------------------------------------ control

    /**
     * The local ids of every document marked as synchronised (and not backed up), with the row
     * they came from: {idLocal, empresa, correlativo, serie, numero}.
     */
    List<String[]> DocumentosMarcadosSincronizados() {
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        ArrayList<String[]> documentos = new ArrayList<String[]>();
        String[][] consultas = {
                {"E#", "SELECT fa.empresa, fa.correlativo, fa.serie, fa.numero FROM facturas fa WHERE fa.emitido = 1 AND EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido AND IFNULL(ds.estado, 0) <> ? AND IFNULL(ds.estado, 0) <> 2)"},
                {"P#", "SELECT fa.empresa, fa.correlativo, fa.serie, fa.numero FROM facturas fa WHERE fa.emitido = 0 AND EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido AND IFNULL(ds.estado, 0) <> ? AND IFNULL(ds.estado, 0) <> 2)"},
                {"PA#", "SELECT fa.empresa, fa.correlativo, fa.serie, fa.numero FROM pagos fa WHERE EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND IFNULL(ds.estado, 0) <> ?)"},
                {"MC#", "SELECT fa.empresa, fa.correlativo, fa.serie, fa.numero FROM movcaja fa WHERE EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND IFNULL(ds.estado, 0) <> ?)"}};
        for (String[] consulta : consultas) {
            Cursor c = base.rawQuery(consulta[1], new String[]{String.valueOf(EstadoRespaldado)});
            while (c.moveToNext()) {
                String[] fila = new String[]{"", Texto(c, "empresa"), Texto(c, "correlativo"), Texto(c, "serie"), Texto(c, "numero")};
                fila[0] = consulta[0] + fila[1] + "-" + fila[2] + "-" + fila[3] + "-" + fila[4];
                documentos.add(fila);
            }
            c.close();
        }
        return documentos;
    }

    /**
     * Of the given local ids, those the server does not hold for this seller.
     */
    HashSet<String> DocumentosQueNoExisten(List<String[]> documentos) throws Exception {
        HashSet<String> noExisten = new HashSet<String>();
        if (documentos.isEmpty()) return noExisten;
        JSONArray ids = new JSONArray();
        for (String[] documento : documentos) ids.put(documento[0]);
        JSONObject cuerpo = new JSONObject();
        cuerpo.put("Vendedor", MainScreen.vendedor.trim());
        cuerpo.put("Documentos", ids);
        MensajeWS respuesta = AMensaje(AzureRESTApi.Llamar("POST", "api/documentos/control", null, cuerpo));
        if (respuesta.resultado != 1) throw new Exception(respuesta.mensaje);
        JSONArray lista = new JSONObject(respuesta.contenido).optJSONArray("NoExisten");
        for (int i = 0; lista != null && i < lista.length(); i++) noExisten.add(lista.getString(i));
        return noExisten;
    }

    /**
     * Documents marked as synchronised that the server does not have are marked as backed up
     * (EstadoRespaldado): they travel to the cloud inside the backup that follows.
     */
    public MensajeWS MarcarNoExistenComoRespaldados() {
        try {
            List<String[]> documentos = DocumentosMarcadosSincronizados();
            HashSet<String> noExisten = DocumentosQueNoExisten(documentos);
            SQLiteDatabase base = getDB.getInstance().getAndroidApp();
            for (String[] documento : documentos) {
                if (!noExisten.contains(documento[0])) continue;
                ContentValues valores = new ContentValues();
                valores.put("estado", EstadoRespaldado);
                if (documento[0].startsWith("E#") || documento[0].startsWith("P#")) {
                    base.update("documentossincronizados", valores, "empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND emitido = ?",
                            new String[]{documento[1], documento[2], documento[3], documento[4], documento[0].startsWith("E#") ? "1" : "0"});
                } else {
                    base.update("documentossincronizados", valores, "empresa = ? AND correlativo = ? AND serie = ? AND numero = ?",
                            new String[]{documento[1], documento[2], documento[3], documento[4]});
                }
            }
            return new MensajeWS(1, "", "");
        } catch (Exception ex) {
            return Error(ex);
        }
    }

    /**
     * What has not reached the server: documents (not sent, or sent but unknown to it), visits,
     * cheques and new customers, as {"Cantidad","Documentos":[{"Numero"}],"Visitas":[{"Cliente"}],
     * "Cheques":[{"Numero"}],"Clientes":[{"Codigo"}]}.
     */
    public MensajeWS ControlarEnviosAWebService() {
        try {
            SQLiteDatabase base = getDB.getInstance().getAndroidApp();
            JSONArray documentos = new JSONArray();
            String[] sinEnviar = {
                    "SELECT fa.numero FROM facturas fa WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido)",
                    "SELECT fa.numero FROM pagos fa WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero)",
                    "SELECT fa.numero FROM movcaja fa WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero)"};
            for (String sql : sinEnviar) {
                Cursor c = base.rawQuery(sql, null);
                while (c.moveToNext()) documentos.put(new JSONObject().put("Numero", Texto(c, "numero")));
                c.close();
            }
            List<String[]> marcados = DocumentosMarcadosSincronizados();
            HashSet<String> noExisten = DocumentosQueNoExisten(marcados);
            for (String[] documento : marcados) {
                if (noExisten.contains(documento[0])) documentos.put(new JSONObject().put("Numero", documento[4]));
            }
            JSONArray visitas = new JSONArray();
            Cursor c = base.rawQuery("SELECT vi.cliente FROM visitas vi WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.numero = vi.id)", null);
            while (c.moveToNext()) visitas.put(new JSONObject().put("Cliente", Texto(c, "cliente")));
            c.close();
            JSONArray cheques = new JSONArray();
            c = base.rawQuery("SELECT c.numero FROM cheques c WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = c.empresa AND ds.correlativo = c.movi AND ds.serie = c.seriemov AND ds.numero = c.numeromov)", null);
            while (c.moveToNext()) cheques.put(new JSONObject().put("Numero", Texto(c, "numero")));
            c.close();
            JSONArray clientes = new JSONArray();
            c = base.rawQuery("SELECT codigo FROM clientes WHERE nuevo = 1", null);
            while (c.moveToNext()) clientes.put(new JSONObject().put("Codigo", Texto(c, "codigo")));
            c.close();
            int cantidad = documentos.length() + visitas.length() + cheques.length() + clientes.length();
            JSONObject contenido = new JSONObject();
            contenido.put("Cantidad", String.valueOf(cantidad));
            contenido.put("Documentos", documentos);
            contenido.put("Visitas", visitas);
            contenido.put("Cheques", cheques);
            contenido.put("Clientes", clientes);
            return new MensajeWS(1, "", contenido.toString());
        } catch (Exception ex) {
            return Error(ex);
        }
    }

    /**
     * The article's stock in each warehouse (deposito 0, or todosLosDepositos, = every one), as
     * {"Depositos":[{"Codigo","Descripcion"}],"Stock":[{"Articulo","Stock","Deposito"}]}.
     */
    public MensajeWS ObtenerStockArticulo(String articulo, boolean todosLosDepositos, int deposito) {
        try {
            Map<String, String> parametros = Parametros("articulo", articulo.trim(),
                    "deposito", todosLosDepositos ? "0" : String.valueOf(deposito));
            return AMensaje(AzureRESTApi.Llamar("GET", "api/stock", parametros, null));
        } catch (Exception ex) {
            return Error(ex);
        }
    }

    /**
     * Sends a backup file of the database; resultado 1 when the server stored it.
     */
    public MensajeWS SubirRespaldo(File archivo, String nombre, String descripcion) {
        try {
            byte[] datos = new byte[(int) archivo.length()];
            try (java.io.FileInputStream entrada = new java.io.FileInputStream(archivo)) {
                int leidos = 0;
                while (leidos < datos.length) {
                    int n = entrada.read(datos, leidos, datos.length - leidos);
                    if (n < 0) break;
                    leidos += n;
                }
            }
            return AMensaje(AzureRESTApi.LlamarBytes("POST", "api/respaldos",
                    Parametros("vendedor", MainScreen.s_vend.trim(), "nombre", nombre, "descripcion", descripcion),
                    datos, "application/zip", null));
        } catch (Exception ex) {
            return Error(ex);
        }
    }

    /**
     * The article pictures the server holds: [{"Articulo","Orden","Version"}].
     */
    public JSONArray ListarImagenes() throws Exception {
        MensajeWS respuesta = AMensaje(AzureRESTApi.Llamar("GET", "api/imagenes", Parametros("vendedor", MainScreen.s_vend.trim()), null));
        if (respuesta.resultado != 1) throw new Exception(respuesta.mensaje);
        return new JSONArray(respuesta.contenido);
    }

    public byte[] DescargarImagen(String articulo, int orden) throws Exception {
        AzureRESTApi.Respuesta respuesta = AzureRESTApi.Llamar("GET", "api/imagenes/archivo",
                Parametros("articulo", articulo, "orden", String.valueOf(orden)), null);
        if (respuesta.codigo != 200) throw new Exception(AMensaje(respuesta).mensaje);
        return respuesta.cuerpo;
    }
}
