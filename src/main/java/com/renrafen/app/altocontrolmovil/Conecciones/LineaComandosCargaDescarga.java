package com.renrafen.app.altocontrolmovil.Conecciones;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the older web-service gateway (used when MainScreen.usaWSAzure is off). Each command
 * is an HTTP POST to the gateway address followed by the command's name, with form fields; the
 * gateway answers with XML:
 * {@code <Resultado Status="true|false" Detalle="..."><Valor Nombre="...">text</Valor>...
 * <Item C="..." V="..."/>...</Resultado>}.
 * IniciarSesion opens a session whose key is sent with every later command. XML payloads travel
 * compressed with WizardXML.Comprimir3XML, both ways. A failed connection gives a Resultado with
 * StatusBoolean false and the error in Detalle; no command throws.
 */
public class LineaComandosCargaDescarga {

    public enum EstadosDocumentos {Nuevo, Descargado}

    public enum DestinoDocumentos {ToPDV, ToCentral}

    private static final int ESPERA_CONEXION = 15000;
    private static final int ESPERA_LECTURA = 120000;
    private static final ExecutorService hiloRed = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable tarea) {
            Thread hilo = new Thread(tarea, "Gateway");
            hilo.setDaemon(true);
            return hilo;
        }
    });

    /** The gateway address chosen at login, always ending in "/". */
    private String direccion;
    /** The session key the gateway gave at login; "" before it. */
    private String sesion = "";

    /**
     * Logs in. The address is the one typed in the settings (WsRemoto) when ingresarWsManual,
     * else the fixed one.
     */
    public Resultado IniciarSesion(String usuario, String clave, boolean ingresarWsManual, String wsDesdePc, String wsFijo, Context contexto) {
        return iniciar(usuario, clave, "Carga", ingresarWsManual, wsDesdePc, wsFijo);
    }

    /**
     * Logs in for the stock query only: the gateway answers DescargarSaldoStock in that session.
     */
    public Resultado IniciarSesionConsultaStock(String usuario, String clave, boolean ingresarWsManual, String wsDesdePc, String wsFijo, Context contexto) {
        return iniciar(usuario, clave, "ConsultaStock", ingresarWsManual, wsDesdePc, wsFijo);
    }

    private Resultado iniciar(String usuario, String clave, String modo, boolean ingresarWsManual, String wsDesdePc, String wsFijo) {
        direccion = normalizarDireccion(ingresarWsManual ? wsDesdePc : wsFijo);
        sesion = "";
        Resultado resultado = ejecutar("IniciarSesion", "Usuario", usuario, "Clave", clave, "Modo", modo);
        if (resultado.StatusBoolean) {
            sesion = resultado.ObtenerAtributo("Sesion");
        }
        return resultado;
    }

    /**
     * The seller's load: Estado ("Nuevo", "Descargado" when it was handed out but not confirmed,
     * "Finalizado" when there is nothing new) and CargaXML (the compressed package, "" when none).
     */
    public Resultado ObtenerPaqueteCarga(String vendedor, Context contexto) {
        return ejecutar("ObtenerPaqueteCarga", "Vendedor", vendedor);
    }

    /** Tells the gateway that the seller's load was processed. */
    public Resultado ConfirmarDescargaPaquete(String vendedor, Context contexto) {
        return ejecutar("ConfirmarDescargaPaquete", "Vendedor", vendedor);
    }

    /**
     * Documents uploaded by that seller or point of sale, filtered by destination and state ("" =
     * any). Each row has IDDocumento, Vendedor, Tipo, Destino, Estado, Info and Fecha.
     */
    public Resultado ListarDocumentos(String vendedor, String destino, String estado, Context contexto) {
        return ejecutar("ListarDocumentos", "Vendedor", vendedor, "Destino", destino, "Estado", estado);
    }

    /** ObjetoXML: the document as it was uploaded (compressed). */
    public Resultado DescargarDocumento(String idDocumento, Context contexto) {
        return ejecutar("DescargarDocumento", "IDDocumento", idDocumento);
    }

    /** ObjetoXML: the customer's compressed XML. */
    public Resultado ObtenerCliente(String codigo, Context contexto) {
        return ejecutar("ObtenerCliente", "Codigo", codigo);
    }

    public Resultado CambiarEstadoDocumento(String idDocumento, EstadosDocumentos estado, Context contexto) {
        return ejecutar("CambiarEstadoDocumento", "IDDocumento", idDocumento, "Estado", estado.toString());
    }

    /**
     * Uploads a document. ToPDV leaves it for other points of sale to download; ToCentral sends it
     * to the back office. The answer's IDDocumento is the gateway's key for it.
     */
    public Resultado SubirDocumento(String idLocal, String tipo, String vendedor, String liquidacion, String xmlComprimido, String info,
                                    DestinoDocumentos destino, EstadosDocumentos estado, String codigoCfeTipoContribuyente, Context contexto) {
        return ejecutar("SubirDocumento", "IdLocal", idLocal, "Tipo", tipo, "Vendedor", vendedor, "Liquidacion", liquidacion,
                "Objeto", xmlComprimido, "Info", info, "Destino", destino.toString(), "Estado", estado.toString(),
                "CodigoCfe", codigoCfeTipoContribuyente);
    }

    /** Uploads the annulment of a document (a voucher), with its amount. */
    public Resultado SubirDocumentoAnulacion(String idLocal, String tipo, String vendedor, String liquidacion, String xmlComprimido,
                                             String monto, EstadosDocumentos estado, Context contexto) {
        return ejecutar("SubirDocumentoAnulacion", "IdLocal", idLocal, "Tipo", tipo, "Vendedor", vendedor, "Liquidacion", liquidacion,
                "Objeto", xmlComprimido, "Monto", monto, "Estado", estado.toString());
    }

    /** Uploads a customer made on the device; contador numbers the uploads of the seller. */
    public Resultado SubirCliente(String codigo, String nombre, String razon, String direccionCliente, String xmlComprimido,
                                  String rutas, String contador, Context contexto) {
        return ejecutar("SubirCliente", "Codigo", codigo, "Nombre", nombre, "Razon", razon, "Direccion", direccionCliente,
                "Objeto", xmlComprimido, "Rutas", rutas, "Contador", contador);
    }

    /** Rows C (customer code) and V (last change, yyyy/MM/dd) of the customers changed since fecha. */
    public Resultado ObtenerListaClientesxFecha(String fecha, Context contexto) {
        return ejecutar("ObtenerListaClientesxFecha", "Fecha", fecha);
    }

    /** Rows C, V and O (compressed customer XML) for the codes, separated by commas. */
    public Resultado ObtenerClientePaquete(String codigos, Context contexto) {
        return ejecutar("ObtenerClientePaquete", "Codigos", codigos);
    }

    /** Rows C (article code) and V (last change, yyyy/MM/dd) of the articles changed since fecha. */
    public Resultado ObtenerListaArticulosActualizarCaja(String fecha, Context contexto) {
        return ejecutar("ObtenerListaArticulosActualizarCaja", "Fecha", fecha);
    }

    /** Rows C, O (compressed article XML) and I (compressed image XML, "" without image). */
    public Resultado ObtenerArticuloPaquete(String codigos, Context contexto) {
        return ejecutar("ObtenerArticuloPaquete", "Codigos", codigos);
    }

    /** Rows C and V (yyyy-MM-dd HH:mm:ss) of the policies changed since fecha. */
    public Resultado ObtenerListaPoliticasActualizarFecha(String fecha, Context contexto) {
        return ejecutar("ObtenerListaPoliticasActualizarFecha", "Fecha", fecha);
    }

    /** Rows C and O (compressed policy XML). */
    public Resultado ObtenerPoliticaPaquete(String codigos, Context contexto) {
        return ejecutar("ObtenerPoliticaPaquete", "Codigos", codigos);
    }

    /** Rows C and V (yyyy-MM-dd HH:mm:ss) of the customer notices changed since fecha. */
    public Resultado ObtenerListaAvisosActualizarFecha(String fecha, Context contexto) {
        return ejecutar("ObtenerListaAvisosActualizarFecha", "Fecha", fecha);
    }

    /** Rows C and O (compressed notice XML). */
    public Resultado ObtenerAvisoPaquete(String codigos, Context contexto) {
        return ejecutar("ObtenerAvisoPaquete", "Codigos", codigos);
    }

    /** ObjetoXML: the article's compressed image XML; StatusBoolean false when it has none. */
    public Resultado ObtenerArticuloImagen(String codigo, Context contexto) {
        return ejecutar("ObtenerArticuloImagen", "Codigo", codigo);
    }

    /**
     * ObjetoXML: compressed {@code <SaldoStock><Articulo Codigo><Deposito Codigo Saldo
     * descripcion/></Articulo>...</SaldoStock>}, one Articulo per article and deposit, the
     * seller's deposit first; Fecha: when the balances were taken (dd/MM/yyyy HH:mm:ss).
     */
    public Resultado DescargarSaldoStock(Context contexto) {
        return ejecutar("DescargarSaldoStock");
    }

    /** Sends an error report or a backup (contenido: Base64) to the gateway. */
    public Resultado EnviarInfoDebug(String vendedor, String error, String contenido, String extra, String tipo, Context contexto) {
        return ejecutar("EnviarInfoDebug", "Vendedor", vendedor, "Error", error, "Contenido", contenido, "Extra", extra, "Tipo", tipo);
    }

    private static String normalizarDireccion(String base) {
        String texto = base == null ? "" : base.trim();
        return texto.endsWith("/") ? texto : texto + "/";
    }

    /**
     * Sends one command with its fields (name, value, name, value, ...). The connection runs on a
     * worker thread when called from the main thread, which Android does not let use the network.
     */
    private Resultado ejecutar(final String comando, final String... campos) {
        if (direccion == null) {
            direccion = normalizarDireccion(MainScreen.ingresarWsManual ? MainScreen.WsDesdePc : MainScreen.WsFijo);
        }
        Callable<Resultado> tarea = new Callable<Resultado>() {
            @Override
            public Resultado call() {
                return enviar(comando, campos);
            }
        };
        try {
            if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
                return hiloRed.submit(tarea).get();
            }
            return tarea.call();
        } catch (Exception ex) {
            return error(comando, ex);
        }
    }

    private Resultado enviar(String comando, String... campos) {
        HttpURLConnection conexion = null;
        try {
            StringBuilder cuerpo = new StringBuilder();
            cuerpo.append("Sesion=").append(URLEncoder.encode(sesion, "UTF-8"));
            for (int i = 0; i + 1 < campos.length; i += 2) {
                cuerpo.append('&').append(campos[i]).append('=')
                        .append(URLEncoder.encode(campos[i + 1] == null ? "" : campos[i + 1], "UTF-8"));
            }
            byte[] datos = cuerpo.toString().getBytes(StandardCharsets.UTF_8);

            conexion = (HttpURLConnection) new URL(direccion + comando).openConnection();
            conexion.setConnectTimeout(ESPERA_CONEXION);
            conexion.setReadTimeout(ESPERA_LECTURA);
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conexion.setFixedLengthStreamingMode(datos.length);
            OutputStream salida = conexion.getOutputStream();
            salida.write(datos);
            salida.close();

            int codigo = conexion.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                Resultado fallo = new Resultado();
                fallo.Detalle = "El servidor respondió " + codigo + " a " + comando;
                return fallo;
            }
            return leerRespuesta(conexion.getInputStream());
        } catch (Exception ex) {
            return error(comando, ex);
        } finally {
            if (conexion != null) conexion.disconnect();
        }
    }

    private static Resultado leerRespuesta(InputStream entrada) throws Exception {
        ByteArrayOutputStream contenido = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int leidos;
        while ((leidos = entrada.read(buffer)) > 0) {
            contenido.write(buffer, 0, leidos);
        }
        entrada.close();

        WizardXML XMLWiz = new WizardXML();
        XMLWiz.crearWizCompleto(new ByteArrayInputStream(contenido.toByteArray()));
        Element raiz = (Element) XMLWiz.ObtenerElementoRaiz();
        Resultado resultado = new Resultado();
        resultado.StatusBoolean = "true".equalsIgnoreCase(XMLWiz.ObtenerAtributo(raiz, "Status"));
        resultado.Detalle = XMLWiz.ObtenerAtributo(raiz, "Detalle");
        NodeList hijos = raiz.getChildNodes();
        for (int i = 0; i < hijos.getLength(); i++) {
            if (hijos.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            Element hijo = (Element) hijos.item(i);
            if ("Valor".equals(hijo.getNodeName())) {
                resultado.AgregarAtributo(XMLWiz.ObtenerAtributo(hijo, "Nombre"), hijo.getTextContent());
            } else if ("Item".equals(hijo.getNodeName())) {
                Item fila = new Item();
                for (int a = 0; a < hijo.getAttributes().getLength(); a++) {
                    Node atributo = hijo.getAttributes().item(a);
                    fila.AgregarAtributo(atributo.getNodeName(), atributo.getNodeValue());
                }
                resultado.Datos.add(fila);
            }
        }
        return resultado;
    }

    private static Resultado error(String comando, Exception ex) {
        Throwable causa = ex.getCause() != null ? ex.getCause() : ex;
        Log.i("Gateway", comando + ": " + causa);
        Resultado fallo = new Resultado();
        fallo.Detalle = "Sin conexión con el servidor (" + comando + "): " + causa.getMessage();
        return fallo;
    }
}
