// Stands in for the older web-service gateway (".../ACGateway/") that the app uses when
// MainScreen.usaWSAzure is off (Conecciones.LineaComandosCargaDescarga): sessions, the seller's
// load package, uploads of documents, annulments and customers, documents left for other points
// of sale, the changes of customers, articles, policies and notices since a date, article images,
// stock balances by deposit and debug reports. Plain HTTP on 127.0.0.1: POST <base><Command> with
// form fields, XML answer. Its articles, customers, stock and pictures are the back-office
// stand-in's data set (cargas), the one its loads are built from; of its own it keeps the accounts,
// the sellers' settings, the policies and notices, and what is uploaded.
package com.renrafen.app.altocontrolmovil.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The gateway on 127.0.0.1. Port 0 takes a free port; getDireccion() is the address to put in the
 * app's "WsRemoto" setting (with "ingresarWsManual" on), which configurarApp does.
 */
public class ServidorGateway {

    public static final String RUTA = "/ACGateway/";
    private static final String FORMATO_DIA = "yyyy/MM/dd";
    private static final String FORMATO_HORA = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMATO_SALDO = "dd/MM/yyyy HH:mm:ss";

    /** A gateway account: its password and the seller it works for. */
    public static class Cuenta {
        public final String clave, vendedor;

        Cuenta(String clave, String vendedor) {
            this.clave = clave;
            this.vendedor = vendedor;
        }
    }

    /** A seller (point of sale) with the state of its load: Nuevo, Descargado or Finalizado. */
    public static class Vendedor {
        public String codigo, nombre, serie, pendientesDesdePDVs;
        public int empresa, deposito, caja, desdeCliente, hastaCliente, pendientesRecibe, pendientesEnvia;
        public int liquidacion = 1;
        public String estadoCarga = "Nuevo";
    }

    /** A policy (policies table) or a customer notice (Cliente_Avisos). */
    public static class Novedad {
        public String codigo, descripcion, cliente;
        public boolean activa = true;
        public Date desde, hasta, modificacion;
    }

    /** What the app uploaded with SubirDocumento / SubirDocumentoAnulacion. */
    public static class DocumentoSubido {
        public String id, idLocal, tipo, vendedor, liquidacion, objeto, info, destino, estado, codigoCfe, monto;
        public boolean anulacion;
        public Date recibido;

        /** The uploaded XML, uncompressed. */
        public String xml() {
            return descomprimir(objeto);
        }
    }

    /** What the app sent with EnviarInfoDebug. */
    public static class InfoDebug {
        public String vendedor, error, extra, tipo;
        public byte[] contenido;
        public Date recibido;
    }

    private static class Sesion {
        String usuario, vendedor, modo;
    }

    private final int puertoPedido;
    private HttpServer servidor;
    /** The back office whose data set the loads are built from (not started: only its data). */
    public final ServidorBackOffice cargas = new ServidorBackOffice(0);

    public final Map<String, Cuenta> cuentas = new LinkedHashMap<String, Cuenta>();
    public final Map<String, Vendedor> vendedores = new LinkedHashMap<String, Vendedor>();
    /** When each article changed since the loads (modificarArticulo). */
    private final Map<String, Date> articulosModificados = new HashMap<String, Date>();
    /** The XML the app sent for each customer made on a device. */
    private final Map<String, String> clientesSubidos = new HashMap<String, String>();
    public final Map<String, Novedad> politicas = new LinkedHashMap<String, Novedad>();
    public final Map<String, Novedad> avisos = new LinkedHashMap<String, Novedad>();

    public final List<DocumentoSubido> documentosSubidos = new ArrayList<DocumentoSubido>();
    public final List<InfoDebug> infosDebug = new ArrayList<InfoDebug>();
    /** The counters SubirCliente brought, by seller, in arrival order. */
    public final Map<String, List<String>> contadoresClientes = new HashMap<String, List<String>>();
    private final Map<String, Sesion> sesiones = new HashMap<String, Sesion>();
    private int ultimoDocumento = 0;

    public ServidorGateway(int puerto) {
        this.puertoPedido = puerto;
        cargarDatos();
    }

    public void iniciar() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puertoPedido), 0);
        servidor.createContext(RUTA, new HttpHandler() {
            @Override
            public void handle(HttpExchange intercambio) throws IOException {
                atender(intercambio);
            }
        });
        servidor.start();
    }

    public void detener() {
        if (servidor != null) servidor.stop(0);
    }

    public int getPuerto() {
        return servidor.getAddress().getPort();
    }

    public String getDireccion() {
        return "http://127.0.0.1:" + getPuerto() + RUTA;
    }

    /**
     * Points the app at this gateway: the SharedPreferences "RenraFenMovil" that MainScreen.load()
     * reads (manual address WsRemoto, traditional web service, and the account).
     */
    public void configurarApp(Context contexto, String usuario, String vendedor) {
        SharedPreferences.Editor editor = contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit();
        editor.putString("ingresarWsManual", "true");
        editor.putString("WsRemoto", getDireccion());
        editor.putString("UsaWSDeAzure", "false");
        editor.putString("sinc_user", usuario);
        editor.putString("sinc_pass", cuentas.get(usuario).clave);
        editor.putString("sinc_vend", vendedor);
        editor.commit();
    }

    // ---------------------------------------------------------------- data set

    private void cargarDatos() {
        cuentas.put("_Movil", new Cuenta("1234", "1"));
        cuentas.put("_Movil2", new Cuenta("1234", "2"));

        vendedores.put("1", vendedor("1", "Mostrador Centro", "A", 1, 1, 100, 199, 1, 0, "2"));
        vendedores.put("2", vendedor("2", "Mostrador Puerto", "B", 2, 2, 200, 299, 0, 1, ""));

        novedad(politicas, "P1", "Descuento bebidas 5%", null, fecha(FORMATO_DIA, "2024/01/01"), fecha(FORMATO_DIA, "2099/12/31"), fecha(FORMATO_HORA, "2024-03-01 09:00:00"));
        novedad(avisos, "A1", "Cliente con saldo vencido", "1001-1", null, null, fecha(FORMATO_HORA, "2024-03-01 09:00:00"));
    }

    private static Vendedor vendedor(String codigo, String nombre, String serie, int deposito, int caja, int desde, int hasta,
                                     int recibe, int envia, String desdePDVs) {
        Vendedor v = new Vendedor();
        v.codigo = codigo;
        v.nombre = nombre;
        v.serie = serie;
        v.empresa = 1;
        v.deposito = deposito;
        v.caja = caja;
        v.desdeCliente = desde;
        v.hastaCliente = hasta;
        v.pendientesRecibe = recibe;
        v.pendientesEnvia = envia;
        v.pendientesDesdePDVs = desdePDVs;
        return v;
    }

    private static void novedad(Map<String, Novedad> destino, String codigo, String descripcion, String cliente, Date desde, Date hasta, Date modificacion) {
        Novedad n = new Novedad();
        n.codigo = codigo;
        n.descripcion = descripcion;
        n.cliente = cliente;
        n.desde = desde;
        n.hasta = hasta;
        n.modificacion = modificacion;
        destino.put(codigo, n);
    }

    // ---------------------------------------------------------------- back-office changes

    /** The back office generates a new load for the seller: next liquidación, state Nuevo. */
    public synchronized void nuevaCarga(String vendedor) {
        Vendedor v = vendedores.get(vendedor);
        v.liquidacion++;
        v.estadoCarga = "Nuevo";
    }

    /** The back office changes an article's description and price in a list; it is dated now. */
    public synchronized void modificarArticulo(String codigo, String descripcion, int lista, double precio) {
        ServidorBackOffice.Articulo a = cargas.articulos.get(codigo);
        a.descripcion = descripcion;
        a.precios.put(lista, precio);
        articulosModificados.put(codigo, new Date());
    }

    /** The back office records a notice for a customer; it is dated now. */
    public synchronized void agregarAviso(String codigo, String cliente, String descripcion) {
        novedad(avisos, codigo, descripcion, cliente, null, null, new Date());
    }

    /** The uploaded documents of that type ("Venta", "Cobranza", "Caja", "Cheque", "Stock", "Voucher"). */
    public synchronized List<DocumentoSubido> documentosDeTipo(String tipo) {
        List<DocumentoSubido> lista = new ArrayList<DocumentoSubido>();
        for (DocumentoSubido d : documentosSubidos) {
            if (d.tipo.equalsIgnoreCase(tipo)) lista.add(d);
        }
        return lista;
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void atender(HttpExchange intercambio) throws IOException {
        byte[] respuesta;
        try {
            String ruta = intercambio.getRequestURI().getPath();
            String comando = ruta.substring(ruta.lastIndexOf('/') + 1);
            Map<String, String> campos = leerCampos(intercambio.getRequestBody());
            respuesta = texto(ejecutar(comando, campos));
        } catch (Exception ex) {
            respuesta = texto(new Respuesta(false, "Error del servidor: " + ex));
        }
        intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        intercambio.sendResponseHeaders(200, respuesta.length);
        OutputStream salida = intercambio.getResponseBody();
        salida.write(respuesta);
        salida.close();
    }

    private static Map<String, String> leerCampos(InputStream entrada) throws IOException {
        ByteArrayOutputStream contenido = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int leidos;
        while ((leidos = entrada.read(buffer)) > 0) contenido.write(buffer, 0, leidos);
        Map<String, String> campos = new HashMap<String, String>();
        for (String par : new String(contenido.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int igual = par.indexOf('=');
            if (igual <= 0) continue;
            campos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
        }
        return campos;
    }

    /** One answer: status, reason, named values and rows. */
    private static class Respuesta {
        final boolean estado;
        final String detalle;
        final Map<String, String> valores = new LinkedHashMap<String, String>();
        final List<Map<String, String>> filas = new ArrayList<Map<String, String>>();

        Respuesta(boolean estado, String detalle) {
            this.estado = estado;
            this.detalle = detalle;
        }

        Respuesta valor(String nombre, String valor) {
            valores.put(nombre, valor == null ? "" : valor);
            return this;
        }

        Map<String, String> fila() {
            Map<String, String> fila = new LinkedHashMap<String, String>();
            filas.add(fila);
            return fila;
        }
    }

    private static byte[] texto(Respuesta r) {
        Document xml = nuevoXml();
        Element raiz = xml.createElement("Resultado");
        raiz.setAttribute("Status", r.estado ? "true" : "false");
        raiz.setAttribute("Detalle", r.detalle);
        xml.appendChild(raiz);
        for (Map.Entry<String, String> v : r.valores.entrySet()) {
            Element e = xml.createElement("Valor");
            e.setAttribute("Nombre", v.getKey());
            e.setTextContent(v.getValue());
            raiz.appendChild(e);
        }
        for (Map<String, String> fila : r.filas) {
            Element e = xml.createElement("Item");
            for (Map.Entry<String, String> v : fila.entrySet()) e.setAttribute(v.getKey(), v.getValue());
            raiz.appendChild(e);
        }
        return aTexto(xml).getBytes(StandardCharsets.UTF_8);
    }

    private Respuesta ejecutar(String comando, Map<String, String> campos) {
        if (comando.equals("IniciarSesion")) return iniciarSesion(campos);
        Sesion sesion = sesiones.get(valor(campos, "Sesion"));
        if (sesion == null) return new Respuesta(false, "Sesión inválida, inicie sesión");
        if ("ConsultaStock".equals(sesion.modo) && !comando.equals("DescargarSaldoStock")) {
            return new Respuesta(false, "La sesión es solo para consultar stock");
        }
        switch (comando) {
            case "ObtenerPaqueteCarga": return obtenerPaqueteCarga(sesion, valor(campos, "Vendedor"));
            case "ConfirmarDescargaPaquete": return confirmarDescargaPaquete(sesion, valor(campos, "Vendedor"));
            case "ListarDocumentos": return listarDocumentos(campos);
            case "DescargarDocumento": return descargarDocumento(valor(campos, "IDDocumento"));
            case "CambiarEstadoDocumento": return cambiarEstadoDocumento(valor(campos, "IDDocumento"), valor(campos, "Estado"));
            case "SubirDocumento": return subirDocumento(campos, false);
            case "SubirDocumentoAnulacion": return subirDocumento(campos, true);
            case "ObtenerCliente": return obtenerCliente(valor(campos, "Codigo"));
            case "SubirCliente": return subirCliente(sesion, campos);
            case "ObtenerListaClientesxFecha": return listaCambios(clientesPorFecha(valor(campos, "Fecha")), FORMATO_DIA);
            case "ObtenerClientePaquete": return clientePaquete(valor(campos, "Codigos"));
            case "ObtenerListaArticulosActualizarCaja": return listaCambios(articulosPorFecha(valor(campos, "Fecha")), FORMATO_DIA);
            case "ObtenerArticuloPaquete": return articuloPaquete(sesion, valor(campos, "Codigos"));
            case "ObtenerListaPoliticasActualizarFecha": return listaCambios(novedadesPorFecha(politicas, valor(campos, "Fecha")), FORMATO_HORA);
            case "ObtenerPoliticaPaquete": return novedadPaquete(politicas, "Politica", valor(campos, "Codigos"));
            case "ObtenerListaAvisosActualizarFecha": return listaCambios(novedadesPorFecha(avisos, valor(campos, "Fecha")), FORMATO_HORA);
            case "ObtenerAvisoPaquete": return novedadPaquete(avisos, "Aviso", valor(campos, "Codigos"));
            case "ObtenerArticuloImagen": return articuloImagen(valor(campos, "Codigo"));
            case "DescargarSaldoStock": return saldoStock(sesion);
            case "EnviarInfoDebug": return infoDebug(campos);
            default: return new Respuesta(false, "Comando desconocido: " + comando);
        }
    }

    private static String valor(Map<String, String> campos, String nombre) {
        String v = campos.get(nombre);
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------- commands

    private Respuesta iniciarSesion(Map<String, String> campos) {
        Cuenta cuenta = cuentas.get(valor(campos, "Usuario"));
        if (cuenta == null || !cuenta.clave.equals(valor(campos, "Clave"))) {
            return new Respuesta(false, "Usuario o contraseña incorrectos");
        }
        Sesion sesion = new Sesion();
        sesion.usuario = valor(campos, "Usuario");
        sesion.vendedor = cuenta.vendedor;
        sesion.modo = valor(campos, "Modo");
        String clave = UUID.randomUUID().toString();
        sesiones.put(clave, sesion);
        return new Respuesta(true, "").valor("Sesion", clave).valor("Vendedor", cuenta.vendedor);
    }

    private Vendedor vendedorDeSesion(Sesion sesion, String codigo) {
        Vendedor v = vendedores.get(codigo.trim());
        if (v == null || !v.codigo.equals(sesion.vendedor)) return null;
        return v;
    }

    /** Hands out the package; a new load becomes Descargado until it is confirmed. */
    private Respuesta obtenerPaqueteCarga(Sesion sesion, String codigo) {
        Vendedor v = vendedorDeSesion(sesion, codigo);
        if (v == null) return new Respuesta(false, "El vendedor " + codigo + " no corresponde al usuario");
        String estado = v.estadoCarga;
        String paquete = estado.equals("Finalizado") ? "" : comprimir(paqueteCarga(v));
        if (estado.equals("Nuevo")) v.estadoCarga = "Descargado";
        return new Respuesta(true, "").valor("Estado", estado).valor("CargaXML", paquete).valor("Liquidacion", String.valueOf(v.liquidacion));
    }

    private Respuesta confirmarDescargaPaquete(Sesion sesion, String codigo) {
        Vendedor v = vendedorDeSesion(sesion, codigo);
        if (v == null) return new Respuesta(false, "El vendedor " + codigo + " no corresponde al usuario");
        if (!v.estadoCarga.equals("Descargado")) return new Respuesta(false, "No hay una carga descargada sin confirmar");
        v.estadoCarga = "Finalizado";
        return new Respuesta(true, "");
    }

    private Respuesta listarDocumentos(Map<String, String> campos) {
        String vendedor = valor(campos, "Vendedor").trim(), destino = valor(campos, "Destino"), estado = valor(campos, "Estado");
        Respuesta r = new Respuesta(true, "");
        for (DocumentoSubido d : documentosSubidos) {
            if (d.anulacion) continue;
            if (vendedor.length() > 0 && !d.vendedor.trim().equalsIgnoreCase(vendedor)) continue;
            if (destino.length() > 0 && !d.destino.equalsIgnoreCase(destino)) continue;
            if (estado.length() > 0 && !d.estado.equalsIgnoreCase(estado)) continue;
            Map<String, String> fila = r.fila();
            fila.put("IDDocumento", d.id);
            fila.put("Vendedor", d.vendedor);
            fila.put("Tipo", d.tipo);
            fila.put("IdLocal", d.idLocal);
            fila.put("Destino", d.destino);
            fila.put("Estado", d.estado);
            fila.put("Info", d.info);
            fila.put("Fecha", formato(FORMATO_HORA, d.recibido));
        }
        return r;
    }

    private DocumentoSubido buscarDocumento(String id) {
        for (DocumentoSubido d : documentosSubidos) {
            if (d.id.equals(id)) return d;
        }
        return null;
    }

    private Respuesta descargarDocumento(String id) {
        DocumentoSubido d = buscarDocumento(id);
        if (d == null) return new Respuesta(false, "No existe el documento " + id);
        return new Respuesta(true, "").valor("ObjetoXML", d.objeto).valor("Tipo", d.tipo).valor("Vendedor", d.vendedor);
    }

    private Respuesta cambiarEstadoDocumento(String id, String estado) {
        DocumentoSubido d = buscarDocumento(id);
        if (d == null) return new Respuesta(false, "No existe el documento " + id);
        if (!estado.equals("Nuevo") && !estado.equals("Descargado")) return new Respuesta(false, "Estado desconocido: " + estado);
        d.estado = estado;
        return new Respuesta(true, "");
    }

    /**
     * Stores an upload after checking that its payload is compressed XML. The same local id of
     * the same seller and type replaces the earlier upload and keeps its gateway id.
     */
    private Respuesta subirDocumento(Map<String, String> campos, boolean anulacion) {
        String objeto = valor(campos, "Objeto");
        try {
            nuevoXml(descomprimir(objeto));
        } catch (Exception ex) {
            return new Respuesta(false, "El documento " + valor(campos, "IdLocal") + " no se pudo leer: " + ex.getMessage());
        }
        String destino = anulacion ? "ToCentral" : valor(campos, "Destino");
        if (!destino.equals("ToPDV") && !destino.equals("ToCentral")) return new Respuesta(false, "Destino desconocido: " + destino);

        DocumentoSubido d = null;
        for (DocumentoSubido anterior : documentosSubidos) {
            if (anterior.anulacion == anulacion && anterior.vendedor.equals(valor(campos, "Vendedor"))
                    && anterior.tipo.equals(valor(campos, "Tipo")) && anterior.idLocal.equals(valor(campos, "IdLocal"))) {
                d = anterior;
            }
        }
        boolean duplicado = d != null;
        if (d == null) {
            d = new DocumentoSubido();
            d.id = String.valueOf(++ultimoDocumento);
            documentosSubidos.add(d);
        }
        d.anulacion = anulacion;
        d.idLocal = valor(campos, "IdLocal");
        d.tipo = valor(campos, "Tipo");
        d.vendedor = valor(campos, "Vendedor");
        d.liquidacion = valor(campos, "Liquidacion");
        d.objeto = objeto;
        d.info = valor(campos, "Info");
        d.monto = valor(campos, "Monto");
        d.destino = destino;
        d.estado = valor(campos, "Estado").length() > 0 ? valor(campos, "Estado") : "Nuevo";
        d.codigoCfe = valor(campos, "CodigoCfe");
        d.recibido = new Date();
        return new Respuesta(true, "").valor("IDDocumento", d.id).valor("Duplicado", String.valueOf(duplicado));
    }

    /** The customer whose code (without branch) is that one, first branch first. */
    private Respuesta obtenerCliente(String codigo) {
        for (String c : cargas.clientes.keySet()) {
            if (c.equals(codigo.trim()) || c.startsWith(codigo.trim() + "-")) {
                return new Respuesta(true, "").valor("ObjetoXML", comprimir(xmlCliente(c)));
            }
        }
        return new Respuesta(false, "No existe el cliente " + codigo);
    }

    /**
     * Adds (or replaces) a customer made on a device; its full code comes from the XML's Codigo
     * when it has one, else the code sent plus the branch. A code that the back office already
     * gives to one of its own customers is refused.
     */
    private Respuesta subirCliente(Sesion sesion, Map<String, String> campos) {
        String xml;
        Element raiz;
        try {
            xml = descomprimir(valor(campos, "Objeto"));
            raiz = nuevoXml(xml).getDocumentElement();
        } catch (Exception ex) {
            return new Respuesta(false, "El cliente " + valor(campos, "Codigo") + " no se pudo leer: " + ex.getMessage());
        }
        String codigo = raiz.getAttribute("Codigo").trim();
        if (codigo.length() == 0) {
            String sucursal = raiz.getAttribute("Sucursal").trim();
            codigo = valor(campos, "Codigo").trim() + "-" + (sucursal.length() > 0 ? sucursal : "1");
        }
        if (cargas.clientes.containsKey(codigo) && !clientesSubidos.containsKey(codigo)) {
            return new Respuesta(false, "El código " + codigo + " ya es de otro cliente");
        }
        cargas.clientes.put(codigo, new ServidorBackOffice.Fila().con("codigo", codigo).con("nombre", valor(campos, "Nombre"))
                .con("razon", valor(campos, "Razon")).con("ruc", raiz.getAttribute("Ruc")).con("direccion", valor(campos, "Direccion"))
                .con("telefono", raiz.getAttribute("Telefono")).con("lista", entero(raiz.getAttribute("Lista"), 1))
                .con("tipocliente", entero(raiz.getAttribute("TipoCliente"), 1)).con("sucursal", entero(codigo.substring(codigo.indexOf('-') + 1), 1))
                .con("nuevo", 0).con("modificacion", formato(FORMATO_HORA, new Date())));
        clientesSubidos.put(codigo, xml);
        List<String> contadores = contadoresClientes.get(sesion.vendedor);
        if (contadores == null) contadoresClientes.put(sesion.vendedor, contadores = new ArrayList<String>());
        contadores.add(valor(campos, "Contador"));
        return new Respuesta(true, "").valor("Codigo", codigo);
    }

    private static int entero(String texto, int siNo) {
        try {
            return Integer.parseInt(texto.trim());
        } catch (NumberFormatException ex) {
            return siNo;
        }
    }

    /**
     * The date the app sends (its newest local change), read in the formats its tables hold; ""
     * or an unreadable one means "everything".
     */
    private static Date desde(String texto) {
        String[] formatos = {FORMATO_HORA, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", FORMATO_DIA, "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"};
        for (String f : formatos) {
            try {
                SimpleDateFormat formato = new SimpleDateFormat(f, Locale.US);
                formato.setLenient(false);
                return formato.parse(texto.trim());
            } catch (ParseException ex) {
                // otro formato
            }
        }
        return new Date(0);
    }

    /** A customer's last change: its column modificacion, or none (the epoch). */
    private Date modificacionCliente(String codigo) {
        Object fecha = cargas.clientes.get(codigo).get("modificacion");
        return desde(fecha == null ? "" : fecha.toString());
    }

    /** The customers changed after fecha (the app's newest change, which it has already). */
    private Map<String, Date> clientesPorFecha(String fecha) {
        Date limite = desde(fecha);
        Map<String, Date> cambios = new LinkedHashMap<String, Date>();
        for (String c : cargas.clientes.keySet()) {
            Date modificacion = modificacionCliente(c);
            if (modificacion.after(limite)) cambios.put(c, modificacion);
        }
        return cambios;
    }

    private Map<String, Date> articulosPorFecha(String fecha) {
        Date limite = desde(fecha);
        Map<String, Date> cambios = new LinkedHashMap<String, Date>();
        for (Map.Entry<String, Date> a : articulosModificados.entrySet()) {
            if (!a.getValue().before(limite)) cambios.put(a.getKey(), a.getValue());
        }
        return cambios;
    }

    private static Map<String, Date> novedadesPorFecha(Map<String, Novedad> novedades, String fecha) {
        Date limite = desde(fecha);
        Map<String, Date> cambios = new LinkedHashMap<String, Date>();
        for (Novedad n : novedades.values()) {
            if (!n.modificacion.before(limite)) cambios.put(n.codigo, n.modificacion);
        }
        return cambios;
    }

    private static Respuesta listaCambios(Map<String, Date> cambios, String formatoFecha) {
        Respuesta r = new Respuesta(true, "");
        for (Map.Entry<String, Date> cambio : cambios.entrySet()) {
            Map<String, String> fila = r.fila();
            fila.put("C", cambio.getKey());
            fila.put("V", formato(formatoFecha, cambio.getValue()));
        }
        return r;
    }

    private static String[] codigos(String csv) {
        String[] lista = csv.split(",");
        for (int i = 0; i < lista.length; i++) lista[i] = lista[i].trim();
        return lista;
    }

    private Respuesta clientePaquete(String csv) {
        Respuesta r = new Respuesta(true, "");
        for (String codigo : codigos(csv)) {
            if (!cargas.clientes.containsKey(codigo)) continue;
            Map<String, String> fila = r.fila();
            fila.put("C", codigo);
            fila.put("V", formato(FORMATO_DIA, modificacionCliente(codigo)));
            fila.put("O", comprimir(xmlCliente(codigo)));
        }
        return r;
    }

    /** The articles with the balance of the session's seller's deposit. */
    private Respuesta articuloPaquete(Sesion sesion, String csv) {
        Vendedor v = vendedores.get(sesion.vendedor);
        Respuesta r = new Respuesta(true, "");
        for (String codigo : codigos(csv)) {
            ServidorBackOffice.Articulo a = cargas.articulos.get(codigo);
            if (a == null) continue;
            Map<String, String> fila = r.fila();
            fila.put("C", a.codigo);
            fila.put("O", comprimir(xmlArticulo(a, v)));
            fila.put("I", a.versionImagen <= 0 ? "" : comprimir(xmlImagen(a)));
        }
        return r;
    }

    private Respuesta novedadPaquete(Map<String, Novedad> novedades, String etiqueta, String csv) {
        Respuesta r = new Respuesta(true, "");
        for (String codigo : codigos(csv)) {
            Novedad n = novedades.get(codigo);
            if (n == null) continue;
            Map<String, String> fila = r.fila();
            fila.put("C", n.codigo);
            fila.put("O", comprimir(xmlNovedad(n, etiqueta)));
        }
        return r;
    }

    private Respuesta articuloImagen(String codigo) {
        ServidorBackOffice.Articulo a = cargas.articulos.get(codigo.trim());
        if (a == null) return new Respuesta(false, "No existe el artículo " + codigo);
        if (a.versionImagen <= 0) return new Respuesta(false, "El artículo " + codigo + " no tiene imagen");
        return new Respuesta(true, "").valor("ObjetoXML", comprimir(xmlImagen(a)));
    }

    /**
     * Balances of every article by deposit, the session's seller's deposit first: one Articulo
     * element per article and deposit, each with its Deposito (the app reads one per Articulo).
     */
    private Respuesta saldoStock(Sesion sesion) {
        Vendedor v = vendedores.get(sesion.vendedor);
        int propio = v == null ? -1 : v.deposito;
        Document xml = nuevoXml();
        Element raiz = xml.createElement("SaldoStock");
        xml.appendChild(raiz);
        for (ServidorBackOffice.Articulo a : cargas.articulos.values()) {
            List<Integer> orden = new ArrayList<Integer>(a.stock.keySet());
            if (orden.remove(Integer.valueOf(propio))) orden.add(0, propio);
            for (Integer deposito : orden) {
                Element eArticulo = xml.createElement("Articulo");
                eArticulo.setAttribute("Codigo", a.codigo);
                Element eDeposito = xml.createElement("Deposito");
                eDeposito.setAttribute("Codigo", String.valueOf(deposito));
                eDeposito.setAttribute("Saldo", numero(a.stock.get(deposito)));
                eDeposito.setAttribute("descripcion", cargas.depositos.get(deposito));
                eArticulo.appendChild(eDeposito);
                raiz.appendChild(eArticulo);
            }
        }
        return new Respuesta(true, "").valor("ObjetoXML", comprimir(aTexto(xml))).valor("Fecha", formato(FORMATO_SALDO, new Date()));
    }

    private Respuesta infoDebug(Map<String, String> campos) {
        InfoDebug info = new InfoDebug();
        info.vendedor = valor(campos, "Vendedor");
        info.error = valor(campos, "Error");
        info.extra = valor(campos, "Extra");
        info.tipo = valor(campos, "Tipo");
        try {
            info.contenido = Base64.getMimeDecoder().decode(valor(campos, "Contenido"));
        } catch (IllegalArgumentException ex) {
            return new Respuesta(false, "El contenido no es Base64: " + ex.getMessage());
        }
        info.recibido = new Date();
        infosDebug.add(info);
        return new Respuesta(true, "");
    }

    // ---------------------------------------------------------------- XML of the objects

    /** The XML the app sent for a customer made on a device, else one from the data set's row. */
    private String xmlCliente(String codigo) {
        if (clientesSubidos.containsKey(codigo)) return clientesSubidos.get(codigo);
        ServidorBackOffice.Fila c = cargas.clientes.get(codigo);
        Document xml = nuevoXml();
        Element e = xml.createElement("Cliente");
        e.setAttribute("Codigo", codigo);
        String[][] atributos = {{"Nombre", "nombre"}, {"Razon", "razon"}, {"Ruc", "ruc"}, {"Direccion", "direccion"}, {"Telefono", "telefono"},
                {"Lista", "lista"}, {"TipoCliente", "tipocliente"}, {"Sucursal", "sucursal"}};
        for (String[] atributo : atributos) e.setAttribute(atributo[0], String.valueOf(c.getOrDefault(atributo[1], "")));
        e.setAttribute("Modificacion", formato(FORMATO_HORA, modificacionCliente(codigo)));
        xml.appendChild(e);
        return aTexto(xml);
    }

    /** {@code <Articulo Codigo Descripcion ...><Precio Lista Precio/>...</Articulo>} */
    private Element elementoArticulo(Document xml, ServidorBackOffice.Articulo a, Vendedor v) {
        Element e = xml.createElement("Articulo");
        e.setAttribute("Codigo", a.codigo);
        e.setAttribute("Descripcion", a.descripcion);
        e.setAttribute("Linea", String.valueOf(a.linea));
        e.setAttribute("Impuesto", String.valueOf(a.impuesto));
        e.setAttribute("CodigoBarra", a.codigoBarra);
        e.setAttribute("UnidadMinima", "1");
        Double saldo = v == null ? null : a.stock.get(v.deposito);
        e.setAttribute("Saldo", numero(saldo == null ? 0 : saldo));
        e.setAttribute("HabilitadoVenta", "1");
        e.setAttribute("HabilitadoStock", "1");
        e.setAttribute("ExigeLote", "0");
        e.setAttribute("Modificacion", formato(FORMATO_HORA, articulosModificados.getOrDefault(a.codigo, new Date())));
        for (Map.Entry<Integer, Double> precio : a.precios.entrySet()) {
            Element p = xml.createElement("Precio");
            p.setAttribute("Lista", String.valueOf(precio.getKey()));
            p.setAttribute("Precio", numero(precio.getValue()));
            e.appendChild(p);
        }
        return e;
    }

    private String xmlArticulo(ServidorBackOffice.Articulo a, Vendedor v) {
        Document xml = nuevoXml();
        xml.appendChild(elementoArticulo(xml, a, v));
        return aTexto(xml);
    }

    /** {@code <ArticuloImagen Codigo Orden Version Imagen="PNG in Base64"/>} */
    private static String xmlImagen(ServidorBackOffice.Articulo a) {
        Document xml = nuevoXml();
        Element e = xml.createElement("ArticuloImagen");
        e.setAttribute("Codigo", a.codigo);
        e.setAttribute("Orden", "1");
        e.setAttribute("Version", String.valueOf(a.versionImagen));
        e.setAttribute("Imagen", Base64.getEncoder().encodeToString(ServidorBackOffice.Imagen(a)));
        xml.appendChild(e);
        return aTexto(xml);
    }

    private static Element elementoNovedad(Document xml, Novedad n, String etiqueta) {
        Element e = xml.createElement(etiqueta);
        e.setAttribute("Codigo", n.codigo);
        e.setAttribute("Descripcion", n.descripcion);
        if (n.cliente != null) e.setAttribute("Cliente", n.cliente);
        e.setAttribute("Activa", n.activa ? "1" : "0");
        if (n.desde != null) e.setAttribute("DFecha", formato("yyyy-MM-dd", n.desde));
        if (n.hasta != null) e.setAttribute("HFecha", formato("yyyy-MM-dd", n.hasta));
        e.setAttribute("Modificacion", formato(FORMATO_HORA, n.modificacion));
        return e;
    }

    private static String xmlNovedad(Novedad n, String etiqueta) {
        Document xml = nuevoXml();
        xml.appendChild(elementoNovedad(xml, n, etiqueta));
        return aTexto(xml);
    }

    /**
     * The seller's load: {@code <Paquete Vendedor Liquidacion Fecha><BaseDatos>...</BaseDatos></Paquete>},
     * BaseDatos being the SQLite database of the load in Base64, the form the app turns into its
     * received copy (getDB.initDBCopia). The database is the back office's (cargas: its users,
     * permissions, documents, taxes, parameters...), with this gateway's seller settings, its
     * liquidación and its articles' balances in the seller's deposit.
     */
    private String paqueteCarga(Vendedor v) {
        try {
            File archivo = cargas.generarCarga(v.codigo).archivo;
            try (Connection base = DriverManager.getConnection("jdbc:sqlite:" + archivo.getPath())) {
                ejecutarSql(base, "UPDATE vendedor SET nombre = ?, serie = ?, empresa = ?, deposito = ?, caja = ?, desdecli = ?, hastacli = ?, "
                                + "pendientesrecibe = ?, pendientesenvia = ?, pendientesdesdepdvs = ? WHERE codigo = ?",
                        v.nombre, v.serie, v.empresa, v.deposito, v.caja, v.desdeCliente, v.hastaCliente, v.pendientesRecibe, v.pendientesEnvia,
                        v.pendientesDesdePDVs, v.codigo);
                ejecutarSql(base, "UPDATE liquidacion SET numero = ?", v.liquidacion);
                for (ServidorBackOffice.Articulo a : cargas.articulos.values()) {
                    Double saldo = a.stock.get(v.deposito);
                    ejecutarSql(base, "UPDATE articulos SET saldo = ? WHERE codigo = ?", numero(saldo == null ? 0 : saldo), a.codigo);
                }
            }
            byte[] datos = Files.readAllBytes(archivo.toPath());
            Document xml = nuevoXml();
            Element paquete = xml.createElement("Paquete");
            paquete.setAttribute("Vendedor", v.codigo);
            paquete.setAttribute("Liquidacion", String.valueOf(v.liquidacion));
            paquete.setAttribute("Fecha", formato(FORMATO_HORA, new Date()));
            Element baseDatos = xml.createElement("BaseDatos");
            baseDatos.setTextContent(Base64.getEncoder().encodeToString(datos));
            paquete.appendChild(baseDatos);
            xml.appendChild(paquete);
            return aTexto(xml);
        } catch (Exception ex) {
            throw new RuntimeException("No se pudo armar la carga del vendedor " + v.codigo + ": " + ex.getMessage(), ex);
        }
    }

    private static void ejecutarSql(Connection base, String sql, Object... valores) throws Exception {
        try (PreparedStatement sentencia = base.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) sentencia.setObject(i + 1, valores[i]);
            sentencia.executeUpdate();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Date fecha(String formato, String texto) {
        try {
            return new SimpleDateFormat(formato, Locale.US).parse(texto);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private static String formato(String formato, Date fecha) {
        return new SimpleDateFormat(formato, Locale.US).format(fecha);
    }

    private static String numero(double valor) {
        return valor == Math.rint(valor) ? String.valueOf((long) valor) : String.valueOf(valor);
    }

    private static Document nuevoXml() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Document nuevoXml(String texto) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    private static String aTexto(Document xml) {
        try {
            Transformer transformador = TransformerFactory.newInstance().newTransformer();
            transformador.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter texto = new StringWriter();
            transformador.transform(new DOMSource(xml), new StreamResult(texto));
            return texto.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** WizardXML.Comprimir3XML's format: the UTF-8 text GZIPped, in Base64. */
    public static String comprimir(String texto) {
        try {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(salida);
            gzip.write(texto.getBytes(StandardCharsets.UTF_8));
            gzip.close();
            return Base64.getEncoder().encodeToString(salida.toByteArray());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String descomprimir(String comprimido) {
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(comprimido)));
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = gzip.read(buffer)) > 0) salida.write(buffer, 0, leidos);
            return new String(salida.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new RuntimeException("no es XML comprimido: " + ex.getMessage(), ex);
        }
    }
}
