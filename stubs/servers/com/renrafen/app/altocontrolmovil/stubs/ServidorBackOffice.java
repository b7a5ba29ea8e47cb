/*
 * Stand-in for the back office's REST web service that the app reaches through
 * WebServiceAZ.AzureRESTApi / WebServiceAZ.MetodosRemotos (setting "UrlWSAzure" of the
 * SharedPreferences "RenraFenMovil", with "UsaWSDeAzure" = "true"). A JDK HttpServer on 127.0.0.1
 * that works from its own small data set: it signs devices in, checks the app's version and offers
 * an APK, builds each seller's load as an SQLite database with the app's schema
 * (src/main/res/raw/esquema.sql), keeps the load's state, stores the documents, payments, cash
 * movements, cash closings, customers and backups that are uploaded and reports them back,
 * answers stock by warehouse, hands out article pictures and the CFE certificates registered with
 * registrarCertificado.
 */
package com.renrafen.app.altocontrolmovil.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ServidorBackOffice {

    // ------------------------------------------------------------------ data set

    /** A row of a table of the load: column -> value. */
    public static class Fila extends LinkedHashMap<String, Object> {
        public Fila con(String columna, Object valor) {
            put(columna, valor);
            return this;
        }
    }

    public static class Vendedor {
        public String codigo, nombre, serie;
        public int desdeCliente, hastaCliente, caja, empresa = 1, deposito = 1, depositoSecundario = 2;
        public boolean controlaCierreCaja;
    }

    public static class Articulo {
        public String codigo, descripcion, codigoBarra;
        public int linea, impuesto;
        public Map<Integer, Double> precios = new LinkedHashMap<Integer, Double>();
        public Map<Integer, Double> stock = new LinkedHashMap<Integer, Double>();
        public int versionImagen;
    }

    public static class DocumentoRecibido {
        public String vendedor, idLocal, tipo, empresa, correlativo, serie, numero, info, contenido;
        public int liquidacion, emitido;
        public Date recibido = new Date();
    }

    public static class EstadoCarga {
        public String vendedor;
        public int liquidacion;
        public String estado;
        public String observacion = "";
        public File archivo;
        public List<String> historial = new ArrayList<String>();
    }

    public static class Certificado {
        public int empresa;
        public String nombre, claveAlmacen, claveCertificado, alias;
        public byte[] contenido;
    }

    public static class Respaldo {
        public String vendedor, nombre, descripcion;
        public byte[] contenido;
    }

    /** Device sign-in: sync user -> password. */
    public final Map<String, String> usuariosSincronizacion = new LinkedHashMap<String, String>();
    public final Map<String, Vendedor> vendedores = new LinkedHashMap<String, Vendedor>();
    /** Users of the load (table usuarios); each with its permissions (usuariosPermisos). */
    public final List<Fila> usuarios = new ArrayList<Fila>();
    public final List<Fila> usuariosPermisos = new ArrayList<Fila>();
    public final List<Fila> permisos = new ArrayList<Fila>();
    public final Map<String, Articulo> articulos = new LinkedHashMap<String, Articulo>();
    public final Map<Integer, String> listas = new LinkedHashMap<Integer, String>();
    public final Map<String, String> lineas = new LinkedHashMap<String, String>();
    public final Map<Integer, String> depositos = new LinkedHashMap<Integer, String>();
    public final Map<String, Fila> clientes = new LinkedHashMap<String, Fila>();
    public final List<Fila> documentos = new ArrayList<Fila>();
    public final List<Fila> impuestos = new ArrayList<Fila>();
    public final List<Fila> monedas = new ArrayList<Fila>();
    public final Map<String, String> parametrosGenerales = new LinkedHashMap<String, String>();
    public String clienteComodin = "1-1";
    /** The company the sellers sell for (table empresas): its RUT, company name and trade name. */
    public String empresaRut = "219999990019", empresaRazon = "Distribuidora del Centro S.A.", empresaNombre = "Mostradores del Centro";
    /** Rows of other tables of the load, by table name (for instance the cash box's items). */
    public final Map<String, List<Fila>> tablasAdicionales = new LinkedHashMap<String, List<Fila>>();

    // ------------------------------------------------------------------ state

    private final Map<String, EstadoCarga> cargas = new HashMap<String, EstadoCarga>();
    private final Map<String, DocumentoRecibido> documentosRecibidos = new LinkedHashMap<String, DocumentoRecibido>();
    private final List<JsonObject> cierresRecibidos = new ArrayList<JsonObject>();
    private final List<Respaldo> respaldos = new ArrayList<Respaldo>();
    private final Map<String, Certificado> certificados = new LinkedHashMap<String, Certificado>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> cargasRechazadas = new HashMap<String, String>();
    private final Map<String, byte[]> archivosCargaReemplazados = new HashMap<String, byte[]>();
    private int ultimaLiquidacion = 100;
    /** The version the back-office requires, and the APK it hands out for it. */
    private String versionMinima = "3.10.31.3";
    private String versionApk = "3.10.31.3";
    private byte[] apk = ArmarApk("3.10.31.3");

    private final int puertoPedido;
    private HttpServer servidor;
    private File esquema = new File("src/main/res/raw/esquema.sql");
    private int versionBaseApp = 1;
    private final File carpetaCargas;

    public ServidorBackOffice(int puerto) {
        this.puertoPedido = puerto;
        try {
            carpetaCargas = Files.createTempDirectory("backoffice-cargas").toFile();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        CargarDatosDeEjemplo();
    }

    /** The schema file the loads are built with (default src/main/res/raw/esquema.sql). */
    public void setEsquema(File esquema) {
        this.esquema = esquema;
    }

    /** The database version the app's LocalDataBaseHelper declares (default 1). */
    public void setVersionBaseApp(int version) {
        this.versionBaseApp = version;
    }

    public synchronized void iniciar() throws Exception {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puertoPedido), 0);
        servidor.createContext("/", this::Atender);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
    }

    public synchronized void detener() {
        if (servidor != null) servidor.stop(0);
        servidor = null;
    }

    public int getPuerto() {
        return servidor.getAddress().getPort();
    }

    /** The address to put in the app's setting "UrlWSAzure". */
    public String getURLBase() {
        return "http://127.0.0.1:" + getPuerto() + "/";
    }

    /** Starts the stand-in alone: argument the port (default 0 = a free one). */
    public static void main(String[] args) throws Exception {
        ServidorBackOffice servidor = new ServidorBackOffice(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) servidor.setEsquema(new File(args[1]));
        servidor.iniciar();
        System.out.println("Servicio web del back-office en " + servidor.getURLBase());
    }

    private void CargarDatosDeEjemplo() {
        usuariosSincronizacion.put("_Movil", "movil2024");

        Vendedor vendedor = new Vendedor();
        vendedor.codigo = "1";
        vendedor.nombre = "Mostrador central";
        vendedor.serie = "A";
        vendedor.desdeCliente = 1000;
        vendedor.hastaCliente = 1999;
        vendedor.caja = 1;
        vendedores.put(vendedor.codigo, vendedor);
        Vendedor segundo = new Vendedor();
        segundo.codigo = "2";
        segundo.nombre = "Mostrador sucursal";
        segundo.serie = "B";
        segundo.desdeCliente = 2000;
        segundo.hastaCliente = 2999;
        segundo.caja = 2;
        segundo.controlaCierreCaja = true;
        vendedores.put(segundo.codigo, segundo);

        usuarios.add(new Fila().con("codigo", "10").con("pass", "1234").con("nombre", "Cajero").con("topeDescuento", 10.0).con("supervisor", 0).con("ListaPrecio", 1));
        usuarios.add(new Fila().con("codigo", "20").con("pass", "9876").con("nombre", "Supervisora").con("topeDescuento", 100.0).con("supervisor", 1).con("ListaPrecio", 1));
        for (String permiso : new String[]{"DescuentosYRecargos", "CambioDePrecio", "CambioCantidad", "EliminaRenglon", "CancelarVenta", "DevolucionArticulos", "CerrarCaja", "VerInformeCaja"}) {
            usuariosPermisos.add(new Fila().con("usuario", "20").con("permiso", permiso).con("habilitado", "1"));
        }
        usuariosPermisos.add(new Fila().con("usuario", "10").con("permiso", "EliminaRenglon").con("habilitado", "1"));
        permisos.add(new Fila().con("accion", "mandocm").con("permiso", 0));
        permisos.add(new Fila().con("accion", "vendcomi").con("permiso", 0));
        for (String accion : new String[]{"PermiteEmitido", "PermitePendiente", "MedioDePagoEmitidos", "IngresoPOSManual"}) {
            permisos.add(new Fila().con("accion", accion).con("permiso", 1));
        }

        listas.put(1, "Lista general");
        listas.put(2, "Mayorista");
        lineas.put("1", "Almacén");
        lineas.put("2", "Bebidas");
        depositos.put(1, "Local");
        depositos.put(2, "Depósito central");
        AgregarArticulo("1001", "Arroz 1 kg", "7730000000011", "1", 1, 62.0, 55.0, 40, 300);
        AgregarArticulo("1002", "Aceite girasol 900 ml", "7730000000028", "1", 1, 115.0, 104.0, 18, 96);
        AgregarArticulo("2001", "Agua mineral 2 l", "7730000000035", "2", 2, 48.5, 43.0, 60, 240);
        AgregarArticulo("2002", "Refresco cola 1.5 l", "7730000000042", "2", 1, 95.0, 86.0, 0, 120);
        articulos.get("1001").versionImagen = 1;
        articulos.get("2001").versionImagen = 2;

        clientes.put("1-1", new Fila().con("codigo", "1-1").con("nombre", "Consumidor final").con("razon", "Consumidor final").con("ruc", "").con("direccion", "")
                .con("lista", 1).con("impuesto", 0).con("tipocliente", 1).con("tipocontribuyentecfe", 1).con("sucursal", 1).con("documentosaceptados", "CON,DEV").con("nuevo", 0));
        clientes.put("1001-1", new Fila().con("codigo", "1001-1").con("nombre", "Almacén La Esquina").con("razon", "La Esquina SRL").con("ruc", "210000000011").con("direccion", "Rivera 1234")
                .con("lista", 2).con("impuesto", 0).con("tipocliente", 2).con("tipocontribuyentecfe", 0).con("sucursal", 1).con("documentosaceptados", "CON,CRE,DEV").con("nuevo", 0));
        clientes.put("1002-1", new Fila().con("codigo", "1002-1").con("nombre", "Kiosco Central").con("razon", "Kiosco Central").con("ruc", "").con("direccion", "18 de Julio 800")
                .con("lista", 1).con("impuesto", 0).con("tipocliente", 1).con("tipocontribuyentecfe", 1).con("sucursal", 1).con("documentosaceptados", "CON,DEV").con("nuevo", 0));

        // tipo as Configuraciones reads it: 0 a sale (venta 1) or a return (venta 2), 2 a cash movement
        documentos.add(Documento("CON", "Contado", "1", 0, 1, 0, 1, 1));
        documentos.add(Documento("CRE", "Crédito", "2", 0, 1, 1, 1, 0));
        documentos.add(Documento("DEV", "Devolución contado", "3", 0, 1, 0, 2, 1));
        documentos.add(Documento("ING", "Ingreso de caja", "4", 2, 0, 0, 0, 1));
        documentos.add(Documento("SAL", "Salida de caja", "5", 2, 0, 0, 0, 1));

        impuestos.add(new Fila().con("codigo", 1).con("descripcion", "IVA básico").con("porcentaje", 22.0).con("tipo", 1).con("aplicacion", 100.0).con("codtraducciondgi", 3));
        impuestos.add(new Fila().con("codigo", 2).con("descripcion", "IVA mínimo").con("porcentaje", 10.0).con("tipo", 1).con("aplicacion", 100.0).con("codtraducciondgi", 2));
        impuestos.add(new Fila().con("codigo", 3).con("descripcion", "Exento").con("porcentaje", 0.0).con("tipo", 0).con("aplicacion", 100.0).con("codtraducciondgi", 1));
        monedas.add(new Fila().con("codigo", 1).con("descripcion", "Pesos").con("simbolo", "$").con("codigodgi", "UYU").con("cotizacion", 1.0).con("base", "1"));
        monedas.add(new Fila().con("codigo", 2).con("descripcion", "Dólares").con("simbolo", "US$").con("codigodgi", "USD").con("cotizacion", 40.25).con("base", "0"));

        tablasAdicionales.put("tiposcliente", new ArrayList<Fila>(List.of(new Fila().con("codigo", 1).con("descripcion", "Consumidor final"),
                new Fila().con("codigo", 2).con("descripcion", "Empresa"))));
        tablasAdicionales.put("condicionesventa", new ArrayList<Fila>(List.of(new Fila().con("codigo", 1).con("descripcion", "Contado"),
                new Fila().con("codigo", 2).con("descripcion", "Crédito 30 días"))));
        tablasAdicionales.put("tipoanulacion", new ArrayList<Fila>(List.of(new Fila().con("codigo", "1").con("descripcion", "Error de digitación"),
                new Fila().con("codigo", "2").con("descripcion", "Cliente desiste"))));
        tablasAdicionales.put("ArticulosFavoritos", new ArrayList<Fila>(List.of(new Fila().con("codigo", "1001"), new Fila().con("codigo", "2001"))));
        tablasAdicionales.put("rubroscaja", new ArrayList<Fila>(List.of(new Fila().con("codigo", 1).con("descripcion", "Fondo de cambio"),
                new Fila().con("codigo", 2).con("descripcion", "Gastos varios"))));

        parametrosGenerales.put("recibirCarga", "0");
        parametrosGenerales.put("CodigoContado", "CON");
        parametrosGenerales.put("CodigoCredito", "CRE");
        parametrosGenerales.put("CodigoDevolucion", "DEV");
        parametrosGenerales.put("CodigoDevolucionCredito", "");
        parametrosGenerales.put("CodigoIngresoCaja", "ING");
        parametrosGenerales.put("CodigoSalidaCaja", "SAL");
        parametrosGenerales.put("CFEActivo", "0");
        parametrosGenerales.put("CFETipo", "0");
        parametrosGenerales.put("MontoUI", "6.1");
        // the receipt's print model (format: ModelosImpresion/mi_modeloimpresion.java), for the sale documents
        tablasAdicionales.put("mi_modelosimpresion", new ArrayList<Fila>(List.of(new Fila().con("codigo", "TKT").con("objetoxml",
                "<ModeloImpresion Codigo=\"TKT\" Columnas=\"48\"><Linea Alineacion=\"Centro\" Negrita=\"S\">{DocumentoDescripcion} {Serie}-{Numero}</Linea>"
                        + "<Linea>{Fecha} {Hora} {Copia}</Linea><Separador/><Renglones><Columna Campo=\"Cantidad\" Ancho=\"6\" Alineacion=\"Derecha\"/>"
                        + "<Columna Campo=\"Descripcion\" Ancho=\"28\"/><Columna Campo=\"Total\" Ancho=\"14\" Alineacion=\"Derecha\"/></Renglones>"
                        + "<Linea Alineacion=\"Derecha\" Negrita=\"S\">TOTAL {Total}</Linea><Avance Lineas=\"2\"/></ModeloImpresion>"))));
        tablasAdicionales.put("mi_modelosxdocumento", new ArrayList<Fila>(List.of(new Fila().con("documento", "CON").con("empresa", 1).con("modelo", "TKT"),
                new Fila().con("documento", "CRE").con("empresa", 1).con("modelo", "TKT"), new Fila().con("documento", "DEV").con("empresa", 1).con("modelo", "TKT"))));

        // payments and returns: return documents, cheques, banks, cards, discount voucher kinds
        documentos.add(Documento("DVV", "Devolución voucher", "6", 0, 1, 0, 2, 1));
        parametrosGenerales.put("CodigoDevolucionVoucher", "DVV");
        parametrosGenerales.put("CodigoCheque", "CHQ");
        tablasAdicionales.put("bancos", new ArrayList<Fila>(List.of(new Fila().con("codigo", "1").con("descripcion", "Banco República"),
                new Fila().con("codigo", "2").con("descripcion", "Banco Comercial"))));
        tablasAdicionales.put("tarjetas", new ArrayList<Fila>(List.of(new Fila().con("codigo", "1").con("descripcion", "Visa").con("tipo", 1),
                new Fila().con("codigo", "2").con("descripcion", "Alimentación").con("tipo", 2))));
        tablasAdicionales.put("vouchers", new ArrayList<Fila>(List.of(new Fila().con("codigo", "10").con("descripcion", "Descuento").con("largocodigo", 6).con("largomonto", 5).con("devolucion", 0),
                new Fila().con("codigo", "20").con("descripcion", "Devolución").con("largocodigo", 10).con("largomonto", 0).con("devolucion", 1))));
        // the receipt every document prints with when its kind has no model of its own
        tablasAdicionales.put("modelosimpconf", new ArrayList<Fila>(List.of(new Fila().con("codigo", 0).con("consulta",
                "<ModeloImpresion Codigo=\"TKT\" Columnas=\"48\"><Linea Alineacion=\"Centro\">{DocumentoDescripcion} {Serie}-{Numero}</Linea><Separador/>"
                        + "<Renglones><Columna Campo=\"Cantidad\" Ancho=\"6\"/><Columna Campo=\"Descripcion\" Ancho=\"28\"/><Columna Campo=\"Total\" Ancho=\"14\" Alineacion=\"Derecha\"/></Renglones>"
                        + "<Linea Alineacion=\"Derecha\">TOTAL {Total}</Linea></ModeloImpresion>"))));
    }

    private static Fila Documento(String codigo, String descripcion, String correlativo, int tipo, int stock, int ctacte, int venta, int caja) {
        return new Fila().con("codigo", codigo).con("descripcion", descripcion).con("correlativo", correlativo).con("tipo", tipo)
                .con("stock", stock).con("ctacte", ctacte).con("venta", venta).con("vias", 1).con("viasaux", 0).con("caja", caja)
                .con("redondea", 0).con("sinlimitereng", 0).con("motivodevolucion", venta == 2 ? 1 : 0).con("cargadescripcion", 0).con("esmanual", "0");
    }

    public void AgregarArticulo(String codigo, String descripcion, String barra, String linea, int impuesto, double precioLista1, double precioLista2, double stockLocal, double stockCentral) {
        Articulo articulo = new Articulo();
        articulo.codigo = codigo;
        articulo.descripcion = descripcion;
        articulo.codigoBarra = barra;
        articulo.linea = Integer.parseInt(linea);
        articulo.impuesto = impuesto;
        articulo.precios.put(1, precioLista1);
        articulo.precios.put(2, precioLista2);
        articulo.stock.put(1, stockLocal);
        articulo.stock.put(2, stockCentral);
        articulos.put(codigo, articulo);
    }

    // ------------------------------------------------------------------ hooks for tests and the start

    /** A certificate the loads list (CFECertificadoMovil) and hand out as <nombre>.BKS. */
    public synchronized void registrarCertificado(int empresa, String nombre, String claveAlmacen, String claveCertificado, String alias, byte[] keystore) {
        Certificado certificado = new Certificado();
        certificado.empresa = empresa;
        certificado.nombre = nombre;
        certificado.claveAlmacen = claveAlmacen;
        certificado.claveCertificado = claveCertificado;
        certificado.alias = alias;
        certificado.contenido = keystore;
        certificados.put(nombre, certificado);
    }

    /** A package file (zip) of the given version, for the data set's APK. */
    public static byte[] ArmarApk(String version) {
        try {
            ByteArrayOutputStream memoria = new ByteArrayOutputStream();
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(memoria);
            zip.putNextEntry(new java.util.zip.ZipEntry("META-INF/version.txt"));
            zip.write(("versionName=" + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
            zip.write(new byte[32 * 1024]);
            zip.closeEntry();
            zip.close();
            return memoria.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Apps older than version must update; the APK offered is apk, as version. */
    public synchronized void exigirVersion(String version, byte[] apk) {
        this.versionMinima = version;
        this.versionApk = version;
        this.apk = apk;
    }

    /** The server refuses the seller's loads with this reason (null lifts it). */
    public synchronized void rechazarCargas(String vendedor, String motivo) {
        if (motivo == null) cargasRechazadas.remove(vendedor);
        else cargasRechazadas.put(vendedor, motivo);
    }

    /** The seller's next load file is these bytes instead of the database built. */
    public synchronized void reemplazarArchivoCarga(String vendedor, byte[] contenido) {
        archivosCargaReemplazados.put(vendedor, contenido);
    }

    public synchronized EstadoCarga estadoCarga(String vendedor) {
        return cargas.get(vendedor);
    }

    public synchronized List<DocumentoRecibido> documentosRecibidos() {
        return new ArrayList<DocumentoRecibido>(documentosRecibidos.values());
    }

    public synchronized List<JsonObject> cierresRecibidos() {
        return new ArrayList<JsonObject>(cierresRecibidos);
    }

    public synchronized List<Respaldo> respaldos() {
        return new ArrayList<Respaldo>(respaldos);
    }

    /**
     * Builds a new load for the seller: a new liquidación, state "SinProcesar".
     */
    public synchronized EstadoCarga generarCarga(String codigoVendedor) throws Exception {
        Vendedor vendedor = vendedores.get(codigoVendedor);
        if (vendedor == null) throw new Exception("El vendedor " + codigoVendedor + " no existe");
        EstadoCarga carga = new EstadoCarga();
        carga.vendedor = codigoVendedor;
        carga.liquidacion = ++ultimaLiquidacion;
        carga.archivo = new File(carpetaCargas, "carga_" + codigoVendedor + "_" + carga.liquidacion + ".db");
        ConstruirBase(vendedor, carga.liquidacion, carga.archivo);
        carga.estado = "SinProcesar";
        carga.historial.add("SinProcesar");
        EstadoCarga anterior = cargas.put(codigoVendedor, carga);
        if (anterior != null && anterior.archivo != null) anterior.archivo.delete();
        return carga;
    }

    // ------------------------------------------------------------------ the load database

    private void ConstruirBase(Vendedor vendedor, int liquidacion, File archivo) throws Exception {
        archivo.delete();
        Class.forName("org.sqlite.JDBC");
        try (Connection conexion = DriverManager.getConnection("jdbc:sqlite:" + archivo.getPath())) {
            conexion.setAutoCommit(false);
            try (Statement sentencia = conexion.createStatement()) {
                for (String linea : EsquemaSinComentarios().split(";")) {
                    if (linea.trim().length() > 0) sentencia.execute(linea.trim());
                }
                sentencia.execute("DELETE FROM parametrosgenerales");
                // the app's database version (LocalDataBaseHelper), so the app opens the load as is
                sentencia.execute("PRAGMA user_version = " + versionBaseApp);
            }
            // desdecli: the last customer number used in the seller's range, so new ones follow it
            int desdecli = vendedor.desdeCliente;
            for (String codigo : clientes.keySet()) {
                int numero = Integer.parseInt(codigo.substring(0, codigo.indexOf('-')));
                if (numero > desdecli && numero <= vendedor.hastaCliente) desdecli = numero;
            }
            Insertar(conexion, "vendedor", new Fila().con("codigo", vendedor.codigo).con("nombre", vendedor.nombre).con("pass", "").con("serie", vendedor.serie)
                    .con("stocklinea", "").con("desdecli", desdecli).con("hastacli", vendedor.hastaCliente).con("caja", vendedor.caja)
                    .con("empresa", vendedor.empresa).con("deposito", vendedor.deposito).con("depositosecundario", vendedor.depositoSecundario)
                    .con("controlacierrecaja", vendedor.controlaCierreCaja ? 1 : 0).con("pendientesrecibe", 0).con("pendientesenvia", 0).con("pendientesdesdepdvs", ""));
            for (Vendedor otro : vendedores.values()) {
                if (!otro.codigo.equals(vendedor.codigo)) Insertar(conexion, "otrosvend", new Fila().con("codigo", otro.codigo).con("nombre", otro.nombre));
            }
            Insertar(conexion, "liquidacion", new Fila().con("numero", liquidacion).con("vendedor", vendedor.codigo).con("estado", "Activo"));
            Insertar(conexion, "empresas", new Fila().con("codigo", vendedor.empresa).con("cfeActivo", certificados.isEmpty() ? 0 : 1)
                    .con("rut", empresaRut).con("razon", empresaRazon).con("nombre", empresaNombre));
            for (Fila fila : usuarios) Insertar(conexion, "usuarios", fila);
            for (Fila fila : usuariosPermisos) Insertar(conexion, "usuariosPermisos", fila);
            for (Fila fila : permisos) Insertar(conexion, "permisos", fila);
            for (Map.Entry<Integer, String> lista : listas.entrySet()) Insertar(conexion, "listas", new Fila().con("codigo", String.valueOf(lista.getKey())).con("descripcion", lista.getValue()));
            for (Map.Entry<String, String> linea : lineas.entrySet()) Insertar(conexion, "lineas", new Fila().con("codigo", linea.getKey()).con("descripcion", linea.getValue()));
            for (Map.Entry<Integer, String> deposito : depositos.entrySet()) Insertar(conexion, "depositos", new Fila().con("codigo", String.valueOf(deposito.getKey())).con("descripcion", deposito.getValue()));
            String hoy = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            for (Articulo articulo : articulos.values()) {
                Double saldo = articulo.stock.get(vendedor.deposito);
                Insertar(conexion, "articulos", new Fila().con("codigo", articulo.codigo).con("descripcion", articulo.descripcion).con("linea", articulo.linea)
                        .con("familia", 0).con("marca", 0).con("tamano", 0).con("impuesto", articulo.impuesto).con("codigobarra", articulo.codigoBarra)
                        .con("escombo", 0).con("combocerrado", 0).con("tieneenvase", 0).con("saldo", saldo == null ? "0" : String.valueOf(saldo))
                        .con("HabilitadoVenta", 1).con("HabilitadoStock", 1).con("nuevo", 0).con("modificacion", hoy).con("ordenrenglon", articulo.codigo));
                for (Map.Entry<Integer, Double> precio : articulo.precios.entrySet()) {
                    Insertar(conexion, "precios", new Fila().con("articulo", articulo.codigo).con("lista", precio.getKey()).con("precio", precio.getValue()));
                }
                if (articulo.versionImagen > 0) {
                    Insertar(conexion, "ArticuloImagenes", new Fila().con("CodigoArticulo", articulo.codigo).con("Orden", 1).con("VersionMovil", 0).con("RutaMovil", null));
                }
            }
            for (Fila cliente : clientes.values()) Insertar(conexion, "clientes", cliente);
            Insertar(conexion, "parametros", new Fila().con("clicomodin", clienteComodin));
            for (Fila documento : documentos) {
                Insertar(conexion, "documentos", documento);
                Insertar(conexion, "correlativos", new Fila().con("empresa", vendedor.empresa).con("corr", documento.get("correlativo")).con("emitido", 1).con("numero", 0).con("psw", 0));
                Insertar(conexion, "correlativos", new Fila().con("empresa", vendedor.empresa).con("corr", documento.get("correlativo")).con("emitido", 0).con("numero", 0).con("psw", 0));
            }
            for (Fila fila : impuestos) Insertar(conexion, "impuestos", fila);
            for (Fila fila : monedas) Insertar(conexion, "monedas", fila);
            for (Map.Entry<String, String> parametro : parametrosGenerales.entrySet()) {
                Insertar(conexion, "parametrosgenerales", new Fila().con("parametro", parametro.getKey()).con("valor", parametro.getValue()));
            }
            Insertar(conexion, "parametrosgenerales", new Fila().con("parametro", "FechaCarga").con("valor", hoy));
            for (Map.Entry<String, List<Fila>> tabla : tablasAdicionales.entrySet()) {
                for (Fila fila : tabla.getValue()) Insertar(conexion, tabla.getKey(), fila);
            }
            for (Certificado certificado : certificados.values()) {
                Insertar(conexion, "CFECertificadoMovil", new Fila().con("empresa", certificado.empresa).con("nombre", certificado.nombre)
                        .con("claveAlmacen", certificado.claveAlmacen).con("claveCertificado", certificado.claveCertificado).con("alias", certificado.alias));
            }
            conexion.commit();
        }
    }

    private String EsquemaSinComentarios() throws Exception {
        StringBuilder texto = new StringBuilder();
        for (String linea : Files.readAllLines(esquema.toPath(), StandardCharsets.UTF_8)) {
            if (!linea.trim().startsWith("--")) texto.append(linea).append('\n');
        }
        return texto.toString();
    }


    /** Inserts the columns the schema has; the others are left out. */
    private void Insertar(Connection conexion, String tabla, Fila fila) throws Exception {
        Set<String> columnas = new HashSet<String>();
        try (Statement sentencia = conexion.createStatement(); ResultSet rs = sentencia.executeQuery("PRAGMA table_info(" + tabla + ")")) {
            while (rs.next()) columnas.add(rs.getString("name").toLowerCase());
        }
        if (columnas.isEmpty()) return;
        List<String> nombres = new ArrayList<String>();
        List<Object> valores = new ArrayList<Object>();
        for (Map.Entry<String, Object> valor : fila.entrySet()) {
            if (columnas.contains(valor.getKey().toLowerCase())) {
                nombres.add(valor.getKey());
                valores.add(valor.getValue());
            }
        }
        if (nombres.isEmpty()) return;
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tabla).append(" (").append(String.join(", ", nombres)).append(") VALUES (");
        for (int i = 0; i < nombres.size(); i++) sql.append(i == 0 ? "?" : ", ?");
        sql.append(")");
        try (PreparedStatement insercion = conexion.prepareStatement(sql.toString())) {
            for (int i = 0; i < valores.size(); i++) insercion.setObject(i + 1, valores.get(i));
            insercion.executeUpdate();
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static class Pedido {
        HttpExchange intercambio;
        Map<String, String> consulta = new HashMap<String, String>();
        byte[] cuerpo;
        String vendedor;

        JsonObject json() {
            try {
                return JsonParser.parseString(new String(cuerpo, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception ex) {
                return new JsonObject();
            }
        }
    }

    private void Atender(HttpExchange intercambio) {
        try {
            Pedido pedido = new Pedido();
            pedido.intercambio = intercambio;
            String consulta = intercambio.getRequestURI().getRawQuery();
            if (consulta != null) {
                for (String par : consulta.split("&")) {
                    int igual = par.indexOf('=');
                    if (igual > 0) pedido.consulta.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
                }
            }
            InputStream entrada = intercambio.getRequestBody();
            pedido.cuerpo = entrada.readAllBytes();
            entrada.close();
            String ruta = intercambio.getRequestURI().getPath();
            String metodo = intercambio.getRequestMethod();

            if (ruta.equals("/api/ping")) {
                Responder(intercambio, 200, Mensaje(1, "", null));
                return;
            }
            if (ruta.startsWith("/apk/")) {
                synchronized (this) {
                    if (apk == null || !ruta.equals("/apk/app-" + versionApk + ".apk")) {
                        Responder(intercambio, 404, Mensaje(0, "No existe el archivo", null));
                    } else {
                        ResponderBytes(intercambio, 200, apk, "application/vnd.android.package-archive");
                    }
                }
                return;
            }
            if (ruta.equals("/api/token") && metodo.equals("POST")) {
                Ingresar(pedido);
                return;
            }
            String autorizacion = intercambio.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                pedido.vendedor = autorizacion == null || !autorizacion.startsWith("Bearer ") ? null : tokens.get(autorizacion.substring(7).trim());
            }
            if (pedido.vendedor == null) {
                Responder(intercambio, 401, Mensaje(0, "Sesión no válida", null));
                return;
            }
            String version = intercambio.getRequestHeaders().getFirst("X-Version-App");
            if (ruta.equals("/api/version")) {
                synchronized (this) {
                    if (CompararVersiones(version == null ? "0" : version, versionMinima) < 0) {
                        JsonObject json = Mensaje(0, "La versión " + version + " debe actualizarse a la " + versionApk, null);
                        json.addProperty("Version", versionApk);
                        json.addProperty("URLApk", apk == null ? "" : getURLBase() + "apk/app-" + versionApk + ".apk");
                        Responder(intercambio, 426, json);
                    } else {
                        Responder(intercambio, 200, Mensaje(1, "", null));
                    }
                }
                return;
            }
            switch (ruta) {
                case "/api/carga":
                    ConsultarCarga(pedido);
                    break;
                case "/api/carga/archivo":
                    DescargarCarga(pedido);
                    break;
                case "/api/carga/generar":
                    GenerarCargaPedida(pedido);
                    break;
                case "/api/carga/estado":
                    CambiarEstadoCarga(pedido);
                    break;
                case "/api/documentos":
                    if (metodo.equals("POST")) RecibirDocumento(pedido);
                    else ListarDocumentos(pedido);
                    break;
                case "/api/documentos/control":
                    ControlarDocumentos(pedido);
                    break;
                case "/api/cierres":
                    if (metodo.equals("POST")) RecibirCierres(pedido);
                    else ListarCierres(pedido);
                    break;
                case "/api/clientes":
                    RecibirClientes(pedido);
                    break;
                case "/api/stock":
                    ConsultarStock(pedido);
                    break;
                case "/api/respaldos":
                    RecibirRespaldo(pedido);
                    break;
                case "/api/certificados":
                    ListarCertificados(pedido);
                    break;
                case "/api/certificados/archivo":
                    EntregarCertificado(pedido);
                    break;
                case "/api/imagenes":
                    ListarImagenes(pedido);
                    break;
                case "/api/imagenes/archivo":
                    EntregarImagen(pedido);
                    break;
                default:
                    Responder(intercambio, 404, Mensaje(0, "No existe " + ruta, null));
            }
        } catch (Exception ex) {
            try {
                Responder(intercambio, 500, Mensaje(0, "Error del servidor: " + ex.getMessage(), null));
            } catch (Exception ignorada) {
                intercambio.close();
            }
        }
    }

    private static int CompararVersiones(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Entero(pa[i]) : 0;
            int vb = i < pb.length ? Entero(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static int Entero(String texto) {
        try {
            return Integer.parseInt(texto.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static JsonObject Mensaje(int resultado, String mensaje, JsonElement contenido) {
        JsonObject json = new JsonObject();
        json.addProperty("resultado", resultado);
        json.addProperty("mensaje", mensaje);
        json.add("contenido", contenido == null ? JsonNull.INSTANCE : contenido);
        return json;
    }

    private static void Responder(HttpExchange intercambio, int codigo, JsonObject json) throws Exception {
        ResponderBytes(intercambio, codigo, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void ResponderBytes(HttpExchange intercambio, int codigo, byte[] datos, String tipo) throws Exception {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(codigo, datos.length == 0 ? -1 : datos.length);
        OutputStream salida = intercambio.getResponseBody();
        salida.write(datos);
        salida.close();
    }

    private static String Texto(JsonObject json, String clave) {
        JsonElement valor = json.get(clave);
        return valor == null || valor.isJsonNull() ? "" : valor.getAsString();
    }

    private void Ingresar(Pedido pedido) throws Exception {
        JsonObject json = pedido.json();
        String usuario = Texto(json, "Usuario");
        String password = Texto(json, "Password");
        String vendedor = Texto(json, "Vendedor");
        synchronized (this) {
            if (!password.equals(usuariosSincronizacion.get(usuario))) {
                Responder(pedido.intercambio, 401, Mensaje(0, "Usuario o contraseña incorrectos", null));
                return;
            }
            if (!vendedores.containsKey(vendedor)) {
                Responder(pedido.intercambio, 401, Mensaje(0, "El vendedor " + vendedor + " no existe", null));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, vendedor);
            JsonObject respuesta = Mensaje(1, "", null);
            respuesta.addProperty("token", token);
            Responder(pedido.intercambio, 200, respuesta);
        }
    }

    /** The seller asked for must be the one signed in. */
    private boolean VendedorValido(Pedido pedido, String vendedor) throws Exception {
        if (vendedor.equals(pedido.vendedor)) return true;
        Responder(pedido.intercambio, 200, Mensaje(0, "El vendedor " + vendedor + " no corresponde a la sesión", null));
        return false;
    }

    private synchronized void ConsultarCarga(Pedido pedido) throws Exception {
        String vendedor = pedido.consulta.getOrDefault("vendedor", "");
        if (!VendedorValido(pedido, vendedor)) return;
        String rechazo = cargasRechazadas.get(vendedor);
        if (rechazo != null) {
            JsonObject contenido = new JsonObject();
            contenido.addProperty("GeneraCarga", false);
            Responder(pedido.intercambio, 200, Mensaje(0, rechazo, contenido));
            return;
        }
        EstadoCarga carga = cargas.get(vendedor);
        if (carga == null) carga = generarCarga(vendedor);
        JsonObject contenido = new JsonObject();
        contenido.addProperty("Liquidacion", carga.liquidacion);
        contenido.addProperty("Estado", carga.estado);
        boolean pendiente = carga.estado.equals("SinProcesar") || carga.estado.equals("Descargada");
        contenido.addProperty("GeneraCarga", !pendiente);
        if (pendiente) {
            Responder(pedido.intercambio, 200, Mensaje(1, "", contenido));
        } else {
            Responder(pedido.intercambio, 200, Mensaje(0, "No hay cargas pendientes para el vendedor " + vendedor
                    + " (la liquidación " + carga.liquidacion + " está " + carga.estado + ")", contenido));
        }
    }

    private synchronized void DescargarCarga(Pedido pedido) throws Exception {
        String vendedor = pedido.consulta.getOrDefault("vendedor", "");
        if (!VendedorValido(pedido, vendedor)) return;
        EstadoCarga carga = cargas.get(vendedor);
        if (carga == null || cargasRechazadas.containsKey(vendedor) || !(carga.estado.equals("SinProcesar") || carga.estado.equals("Descargada"))) {
            Responder(pedido.intercambio, 404, Mensaje(0, "No hay carga para descargar", null));
            return;
        }
        byte[] datos = archivosCargaReemplazados.containsKey(vendedor) ? archivosCargaReemplazados.remove(vendedor) : Files.readAllBytes(carga.archivo.toPath());
        carga.estado = "Descargada";
        carga.historial.add("Descargada");
        ResponderBytes(pedido.intercambio, 200, datos, "application/x-sqlite3");
    }

    private synchronized void GenerarCargaPedida(Pedido pedido) throws Exception {
        String vendedor = Texto(pedido.json(), "Vendedor");
        if (!VendedorValido(pedido, vendedor)) return;
        if (cargasRechazadas.containsKey(vendedor)) {
            Responder(pedido.intercambio, 200, Mensaje(0, cargasRechazadas.get(vendedor), null));
            return;
        }
        EstadoCarga carga = generarCarga(vendedor);
        JsonObject contenido = new JsonObject();
        contenido.addProperty("Liquidacion", carga.liquidacion);
        Responder(pedido.intercambio, 200, Mensaje(1, "Carga generada", contenido));
    }

    private synchronized void CambiarEstadoCarga(Pedido pedido) throws Exception {
        JsonObject json = pedido.json();
        String vendedor = Texto(json, "Vendedor");
        if (!VendedorValido(pedido, vendedor)) return;
        EstadoCarga carga = cargas.get(vendedor);
        String estado = Texto(json, "Estado");
        if (carga == null) {
            Responder(pedido.intercambio, 200, Mensaje(0, "El vendedor no tiene cargas", null));
            return;
        }
        if (!(estado.equals("Finalizada") || estado.equals("SinProcesar") || estado.equals("ConError"))) {
            Responder(pedido.intercambio, 200, Mensaje(0, "Estado desconocido: " + estado, null));
            return;
        }
        if (estado.equals("Finalizada") && json.has("Liquidacion") && json.get("Liquidacion").getAsInt() != carga.liquidacion) {
            Responder(pedido.intercambio, 200, Mensaje(0, "La liquidación " + json.get("Liquidacion").getAsInt() + " no es la de la carga (" + carga.liquidacion + ")", null));
            return;
        }
        carga.estado = estado;
        carga.observacion = Texto(json, "Observacion");
        carga.historial.add(estado);
        Responder(pedido.intercambio, 200, Mensaje(1, "", null));
    }

    private synchronized void RecibirDocumento(Pedido pedido) throws Exception {
        JsonObject json = pedido.json();
        DocumentoRecibido documento = new DocumentoRecibido();
        documento.vendedor = Texto(json, "Vendedor");
        documento.idLocal = Texto(json, "IdLocal");
        documento.tipo = Texto(json, "Tipo");
        documento.empresa = Texto(json, "Empresa");
        documento.correlativo = Texto(json, "Correlativo");
        documento.serie = Texto(json, "Serie");
        documento.numero = Texto(json, "Numero");
        documento.info = Texto(json, "Info");
        documento.contenido = Texto(json, "Contenido");
        documento.liquidacion = json.has("Liquidacion") ? json.get("Liquidacion").getAsInt() : 0;
        documento.emitido = json.has("Emitido") ? json.get("Emitido").getAsInt() : 1;
        if (!VendedorValido(pedido, documento.vendedor)) return;
        if (!(documento.tipo.equals("Venta") || documento.tipo.equals("Cobranza") || documento.tipo.equals("Caja"))) {
            Responder(pedido.intercambio, 200, Mensaje(0, "Tipo de documento desconocido: " + documento.tipo, null));
            return;
        }
        if (documento.idLocal.isEmpty() || documento.contenido.isEmpty()) {
            Responder(pedido.intercambio, 200, Mensaje(0, "El documento llegó sin identificación o sin contenido", null));
            return;
        }
        documentosRecibidos.put(documento.vendedor + "|" + documento.idLocal, documento);
        JsonObject contenido = new JsonObject();
        contenido.addProperty("Recibidos", CantidadDocumentos(documento.vendedor));
        Responder(pedido.intercambio, 200, Mensaje(1, "", contenido));
    }

    private int CantidadDocumentos(String vendedor) {
        int cantidad = 0;
        for (DocumentoRecibido documento : documentosRecibidos.values()) if (documento.vendedor.equals(vendedor)) cantidad++;
        return cantidad;
    }

    private synchronized void ListarDocumentos(Pedido pedido) throws Exception {
        JsonArray lista = new JsonArray();
        for (DocumentoRecibido documento : documentosRecibidos.values()) {
            if (!documento.vendedor.equals(pedido.vendedor)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("IdLocal", documento.idLocal);
            item.addProperty("Tipo", documento.tipo);
            item.addProperty("Liquidacion", documento.liquidacion);
            item.addProperty("Info", documento.info);
            lista.add(item);
        }
        Responder(pedido.intercambio, 200, Mensaje(1, "", lista));
    }

    private synchronized void ControlarDocumentos(Pedido pedido) throws Exception {
        JsonObject json = pedido.json();
        String vendedor = Texto(json, "Vendedor");
        if (!VendedorValido(pedido, vendedor)) return;
        JsonArray noExisten = new JsonArray();
        JsonArray pedidos = json.has("Documentos") ? json.getAsJsonArray("Documentos") : new JsonArray();
        for (JsonElement id : pedidos) {
            if (!documentosRecibidos.containsKey(vendedor + "|" + id.getAsString())) noExisten.add(id.getAsString());
        }
        JsonObject contenido = new JsonObject();
        contenido.add("NoExisten", noExisten);
        Responder(pedido.intercambio, 200, Mensaje(1, "", contenido));
    }

    private synchronized void RecibirCierres(Pedido pedido) throws Exception {
        JsonObject json = pedido.json();
        String vendedor = Texto(json, "Vendedor");
        if (!VendedorValido(pedido, vendedor)) return;
        JsonArray cierres = json.has("Cierres") ? json.getAsJsonArray("Cierres") : new JsonArray();
        for (JsonElement elemento : cierres) {
            JsonObject cierre = elemento.getAsJsonObject();
            if (Texto(cierre, "IdUnico").isEmpty()) {
                Responder(pedido.intercambio, 200, Mensaje(0, "Cierre sin identificación", null));
                return;
            }
        }
        for (JsonElement elemento : cierres) {
            JsonObject cierre = elemento.getAsJsonObject().deepCopy();
            cierre.addProperty("Vendedor", vendedor);
            cierresRecibidos.removeIf(c -> Texto(c, "IdUnico").equals(Texto(cierre, "IdUnico")));
            cierresRecibidos.add(cierre);
        }
        Responder(pedido.intercambio, 200, Mensaje(1, "", null));
    }

    private synchronized void ListarCierres(Pedido pedido) throws Exception {
        JsonArray lista = new JsonArray();
        for (JsonObject cierre : cierresRecibidos) if (Texto(cierre, "Vendedor").equals(pedido.vendedor)) lista.add(cierre);
        Responder(pedido.intercambio, 200, Mensaje(1, "", lista));
    }

    private synchronized void RecibirClientes(Pedido pedido) throws Exception {
        JsonObject json = pedido.json();
        if (!VendedorValido(pedido, Texto(json, "Vendedor"))) return;
        JsonArray lista = json.has("Clientes") ? json.getAsJsonArray("Clientes") : new JsonArray();
        for (JsonElement elemento : lista) {
            JsonObject cliente = elemento.getAsJsonObject();
            String codigo = Texto(cliente, "codigo");
            if (codigo.isEmpty()) continue;
            Fila fila = new Fila();
            for (Map.Entry<String, JsonElement> campo : cliente.entrySet()) {
                fila.put(campo.getKey(), campo.getValue().isJsonNull() ? null : campo.getValue().getAsString());
            }
            fila.put("nuevo", 0);
            clientes.put(codigo, fila);
        }
        Responder(pedido.intercambio, 200, Mensaje(1, "", null));
    }

    private synchronized void ConsultarStock(Pedido pedido) throws Exception {
        String codigo = pedido.consulta.getOrDefault("articulo", "");
        int deposito = Entero(pedido.consulta.getOrDefault("deposito", "0"));
        Articulo articulo = articulos.get(codigo);
        if (articulo == null) {
            Responder(pedido.intercambio, 200, Mensaje(0, "El artículo " + codigo + " no existe", null));
            return;
        }
        JsonArray listaDepositos = new JsonArray();
        JsonArray listaStock = new JsonArray();
        for (Map.Entry<Integer, String> d : depositos.entrySet()) {
            if (deposito != 0 && d.getKey() != deposito) continue;
            JsonObject dep = new JsonObject();
            dep.addProperty("Codigo", d.getKey());
            dep.addProperty("Descripcion", d.getValue());
            listaDepositos.add(dep);
            JsonObject saldo = new JsonObject();
            saldo.addProperty("Articulo", articulo.codigo);
            saldo.addProperty("Stock", articulo.stock.getOrDefault(d.getKey(), 0.0));
            saldo.addProperty("Deposito", d.getKey());
            listaStock.add(saldo);
        }
        JsonObject contenido = new JsonObject();
        contenido.add("Depositos", listaDepositos);
        contenido.add("Stock", listaStock);
        Responder(pedido.intercambio, 200, Mensaje(1, "", contenido));
    }

    private synchronized void RecibirRespaldo(Pedido pedido) throws Exception {
        String vendedor = pedido.consulta.getOrDefault("vendedor", "");
        if (!VendedorValido(pedido, vendedor)) return;
        if (pedido.cuerpo.length < 4 || pedido.cuerpo[0] != 'P' || pedido.cuerpo[1] != 'K') {
            Responder(pedido.intercambio, 200, Mensaje(0, "El respaldo no es un archivo zip", null));
            return;
        }
        Respaldo respaldo = new Respaldo();
        respaldo.vendedor = vendedor;
        respaldo.nombre = pedido.consulta.getOrDefault("nombre", "");
        respaldo.descripcion = pedido.consulta.getOrDefault("descripcion", "");
        respaldo.contenido = pedido.cuerpo;
        respaldos.add(respaldo);
        Responder(pedido.intercambio, 200, Mensaje(1, "", null));
    }

    private synchronized void ListarCertificados(Pedido pedido) throws Exception {
        JsonArray lista = new JsonArray();
        for (Certificado certificado : certificados.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("empresa", certificado.empresa);
            item.addProperty("nombre", certificado.nombre);
            item.addProperty("claveAlmacen", certificado.claveAlmacen);
            item.addProperty("claveCertificado", certificado.claveCertificado);
            item.addProperty("alias", certificado.alias);
            lista.add(item);
        }
        Responder(pedido.intercambio, 200, Mensaje(1, "", lista));
    }

    private synchronized void EntregarCertificado(Pedido pedido) throws Exception {
        Certificado certificado = certificados.get(pedido.consulta.getOrDefault("nombre", ""));
        if (certificado == null) {
            Responder(pedido.intercambio, 404, Mensaje(0, "No existe el certificado", null));
            return;
        }
        ResponderBytes(pedido.intercambio, 200, certificado.contenido, "application/octet-stream");
    }

    private synchronized void ListarImagenes(Pedido pedido) throws Exception {
        JsonArray lista = new JsonArray();
        for (Articulo articulo : articulos.values()) {
            if (articulo.versionImagen <= 0) continue;
            JsonObject imagen = new JsonObject();
            imagen.addProperty("Articulo", articulo.codigo);
            imagen.addProperty("Orden", 1);
            imagen.addProperty("Version", articulo.versionImagen);
            lista.add(imagen);
        }
        Responder(pedido.intercambio, 200, Mensaje(1, "", lista));
    }

    private void EntregarImagen(Pedido pedido) throws Exception {
        Articulo articulo;
        synchronized (this) {
            articulo = articulos.get(pedido.consulta.getOrDefault("articulo", ""));
        }
        if (articulo == null || articulo.versionImagen <= 0 || Entero(pedido.consulta.getOrDefault("orden", "0")) != 1) {
            Responder(pedido.intercambio, 404, Mensaje(0, "No existe la imagen", null));
            return;
        }
        ResponderBytes(pedido.intercambio, 200, Imagen(articulo), "image/png");
    }

    /** The article's picture: a square in a colour drawn from its code and version. */
    public static byte[] Imagen(Articulo articulo) {
        BufferedImage imagen = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int color = (articulo.codigo.hashCode() * 31 + articulo.versionImagen) & 0xFFFFFF;
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) imagen.setRGB(x, y, (x < 4 || y < 4 || x > 59 || y > 59) ? 0 : color);
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        try {
            ImageIO.write(imagen, "png", salida);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return salida.toByteArray();
    }
}
