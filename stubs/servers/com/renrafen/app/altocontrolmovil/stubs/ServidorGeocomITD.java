// Stand-in for the Geocom ITD card service (the app's Conexion_POS2000 and Tarjetas.Geocom.*):
// purchases, refunds and voids by ticket posted by the app wait at a POS for a card, are
// authorized against TarjetasEmisor and are queried until they end.
package com.renrafen.app.altocontrolmovil.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * JSON over HTTP POST at http://127.0.0.1:&lt;port&gt;/ITDService/&lt;operation&gt;:
 * processFinancialPurchase, processFinancialPurchaseRefund, processFinancialPurchaseVoidByTicket
 * (answer ResponseCode, TransactionId, TokenValidacion), processFinancialPurchaseQuery and
 * processFinancialPurchaseCancel (answer the transaction's status: StatusCode 10 waiting for the
 * card with RemainingExpirationTime, 11 card read, 0 finished with PosResponseCode "00" approved /
 * other refused, Ticket, AuthorizationCode and the card data).
 * <p>
 * A transaction waits for its card until a driver calls presentarTarjeta, or, while a card is set
 * with setTarjetaAutomatica (at start: TARJETA_AUTOMATICA after DEMORA_AUTOMATICA_MS; null turns
 * it off), until that card is presented by itself after its delay. The answer
 * comes TIEMPO_PROCESO_MS after the card is read. Without a card in 150 s it ends refused ("TO").
 * A refund or void needs the card of the original purchase and gives its amount back.
 */
public class ServidorGeocomITD {
    public static final String SISTEMA = "SIS-CAJA";
    public static final String POS_1 = "POS-CAJA-01";
    public static final String POS_2 = "POS-CAJA-02";
    public static final long EXPIRACION_MS = 150000;
    public static final long TIEMPO_PROCESO_MS = 800;
    public static final String TARJETA_AUTOMATICA = "4507990000004905";
    public static final long DEMORA_AUTOMATICA_MS = 3000;

    /**
     * One transaction at the service.
     */
    public static class Transaccion {
        public final long id;
        public final String tipo;
        public final String sistema;
        public final String pos;
        public final long montoCentavos;
        public final int cuotas;
        public final String factura;
        public final String idUnico;
        public final Transaccion original;
        public final String token = UUID.randomUUID().toString();
        final long creada;
        long presentada = -1;
        public String tarjeta;
        public boolean finalizada;
        public String codigoPos = "";
        public String mensajePos = "";
        public String ticket = "";
        public String autorizacion = "";
        public boolean anulada;

        Transaccion(long id, String tipo, String sistema, String pos, long montoCentavos, int cuotas, String factura, String idUnico, Transaccion original, long creada) {
            this.id = id;
            this.tipo = tipo;
            this.sistema = sistema;
            this.pos = pos;
            this.montoCentavos = montoCentavos;
            this.cuotas = cuotas;
            this.factura = factura;
            this.idUnico = idUnico;
            this.original = original;
            this.creada = creada;
        }

        public boolean aprobada() {
            return finalizada && "00".equals(codigoPos);
        }
    }

    private final HttpServer servidor;
    private final TarjetasEmisor emisor;
    private final Map<String, Set<String>> sistemas = new HashMap<String, Set<String>>();
    private final Map<Long, Transaccion> transacciones = new HashMap<Long, Transaccion>();
    private final List<Transaccion> orden = new ArrayList<Transaccion>();
    private long ultimoId = 5000;
    private long ultimoTicket = 100;
    private String tarjetaAutomatica = TARJETA_AUTOMATICA;
    private long demoraAutomaticaMs = DEMORA_AUTOMATICA_MS;

    /**
     * @param puerto 0 = a free port
     */
    public ServidorGeocomITD(int puerto, TarjetasEmisor emisor) throws IOException {
        this.emisor = emisor;
        agregarSistema(SISTEMA, POS_1, POS_2);
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
        servidor.createContext("/ITDService", this::atender);
    }

    public ServidorGeocomITD(int puerto) throws IOException {
        this(puerto, new TarjetasEmisor());
    }

    public void iniciar() {
        servidor.start();
    }

    public void detener() {
        servidor.stop(0);
    }

    public int getPuerto() {
        return servidor.getAddress().getPort();
    }

    /**
     * The address to put in the app's Geocom configuration (urlProductivo / urlTesting).
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPuerto() + "/ITDService";
    }

    public TarjetasEmisor getEmisor() {
        return emisor;
    }

    public synchronized void agregarSistema(String sistema, String... posHabilitados) {
        Set<String> pos = sistemas.get(sistema);
        if (pos == null) {
            pos = new HashSet<String>();
            sistemas.put(sistema, pos);
        }
        for (String p : posHabilitados)
            pos.add(p);
    }

    /**
     * From now on a waiting transaction reads this card by itself demoraMs after it was posted
     * (null = only presentarTarjeta presents cards).
     */
    public synchronized void setTarjetaAutomatica(String numeroTarjeta, long demoraMs) {
        tarjetaAutomatica = numeroTarjeta;
        demoraAutomaticaMs = demoraMs;
    }

    /**
     * Presents a card at a POS: the oldest transaction waiting there reads it. False when none is
     * waiting.
     */
    public synchronized boolean presentarTarjeta(String pos, String numeroTarjeta) {
        long ahora = System.currentTimeMillis();
        for (Transaccion t : orden) {
            actualizar(t, ahora);
            if (!t.finalizada && t.presentada < 0 && t.pos.equals(pos)) {
                t.presentada = ahora;
                t.tarjeta = numeroTarjeta;
                return true;
            }
        }
        return false;
    }

    public synchronized Transaccion obtener(long transactionId) {
        Transaccion t = transacciones.get(transactionId);
        if (t != null)
            actualizar(t, System.currentTimeMillis());
        return t;
    }

    private void atender(HttpExchange intercambio) throws IOException {
        JSONObject respuesta;
        int codigoHttp = 200;
        try {
            String ruta = intercambio.getRequestURI().getPath();
            String operacion = ruta.substring(ruta.lastIndexOf('/') + 1);
            JSONObject pedido = new JSONObject(leer(intercambio.getRequestBody()));
            synchronized (this) {
                switch (operacion) {
                    case "processFinancialPurchase":
                        respuesta = postearCompra(pedido);
                        break;
                    case "processFinancialPurchaseRefund":
                        respuesta = postearReverso(pedido, "DEVOLUCION");
                        break;
                    case "processFinancialPurchaseVoidByTicket":
                        respuesta = postearReverso(pedido, "ANULACION");
                        break;
                    case "processFinancialPurchaseQuery":
                        respuesta = consultar(pedido, false);
                        break;
                    case "processFinancialPurchaseCancel":
                        respuesta = consultar(pedido, true);
                        break;
                    default:
                        codigoHttp = 404;
                        respuesta = error(99, "Operación desconocida: " + operacion);
                }
            }
        } catch (Exception ex) {
            codigoHttp = 400;
            respuesta = error(3, "Pedido inválido: " + ex.getMessage());
        }
        byte[] datos = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        intercambio.sendResponseHeaders(codigoHttp, datos.length);
        OutputStream salida = intercambio.getResponseBody();
        salida.write(datos);
        salida.close();
    }

    private JSONObject postearCompra(JSONObject p) throws Exception {
        JSONObject errorTerminal = validarTerminal(p);
        if (errorTerminal != null)
            return errorTerminal;
        long monto = centavos(p.optString("Amount", "0"));
        if (monto <= 0)
            return error(3, "Monto inválido");
        Transaccion t = nueva("COMPRA", p, monto, p.optInt("Quotas", 1), null);
        return posteada(t);
    }

    private JSONObject postearReverso(JSONObject p, String tipo) throws Exception {
        JSONObject errorTerminal = validarTerminal(p);
        if (errorTerminal != null)
            return errorTerminal;
        Transaccion original = null;
        String ticket = p.optString("TicketNumber", "");
        long idOriginal = p.optLong("OriginalTransactionId", 0);
        for (Transaccion t : orden) {
            if ("COMPRA".equals(t.tipo) && t.aprobada() && ((idOriginal != 0 && t.id == idOriginal) || (ticket.length() > 0 && ticket.equals(t.ticket))))
                original = t;
        }
        if (original == null)
            return error(12, "No existe una compra aprobada con ese ticket");
        if (original.anulada)
            return error(3, "La compra ya fue anulada");
        long monto = "ANULACION".equals(tipo) ? original.montoCentavos : centavos(p.optString("Amount", "0"));
        if (monto <= 0 || monto > original.montoCentavos)
            return error(3, "Monto de devolución inválido");
        return posteada(nueva(tipo, p, monto, 1, original));
    }

    private JSONObject consultar(JSONObject p, boolean cancelar) throws Exception {
        Transaccion t = transacciones.get(p.optLong("TransactionId", 0));
        if (t == null)
            return error(12, "Transacción inexistente");
        long ahora = System.currentTimeMillis();
        actualizar(t, ahora);
        // Only a transaction still waiting for its card can be cancelled; once the card is read
        // the answer is on its way.
        if (cancelar && !t.finalizada && t.presentada < 0)
            finalizar(t, "CA", "Operación cancelada");
        JSONObject r = new JSONObject();
        r.put("ResponseCode", 0);
        r.put("ResponseMessage", "");
        r.put("TransactionId", t.id);
        if (t.finalizada) {
            r.put("StatusCode", 0);
            r.put("RemainingExpirationTime", 0);
        } else {
            r.put("StatusCode", t.presentada < 0 ? 10 : 11);
            r.put("RemainingExpirationTime", Math.max(0, EXPIRACION_MS - (ahora - t.creada)) / 1000.0);
        }
        TarjetasEmisor.Tarjeta tarjeta = t.tarjeta == null ? null : emisor.obtener(t.tarjeta);
        r.put("CardDataLoaded", t.tarjeta != null);
        if (t.tarjeta != null) {
            r.put("CardNumber", tarjeta != null ? tarjeta.enmascarado() : t.tarjeta);
            r.put("CardOwnerName", tarjeta != null ? tarjeta.titular : "");
            r.put("Issuer", tarjeta != null ? tarjeta.emisor : 0);
            r.put("Acquirer", tarjeta != null ? tarjeta.nombreEmisor : "");
            r.put("CardType", tarjeta != null && !tarjeta.credito ? "D" : "C");
        }
        r.put("PosResponseCode", t.codigoPos);
        r.put("PosResponseMessage", t.mensajePos);
        r.put("Ticket", t.ticket);
        r.put("AuthorizationCode", t.autorizacion);
        r.put("Quotas", t.cuotas);
        return r;
    }

    private Transaccion nueva(String tipo, JSONObject p, long monto, int cuotas, Transaccion original) {
        ultimoId++;
        Transaccion t = new Transaccion(ultimoId, tipo, p.optString("SystemId", ""), p.optString("PosID", ""), monto, cuotas,
                p.optString("InvoiceNumber", ""), p.optString("IDUnico", ""), original, System.currentTimeMillis());
        transacciones.put(t.id, t);
        orden.add(t);
        return t;
    }

    private JSONObject posteada(Transaccion t) throws Exception {
        JSONObject r = new JSONObject();
        r.put("ResponseCode", 0);
        r.put("ResponseMessage", "");
        r.put("TransactionId", t.id);
        r.put("TokenValidacion", t.token);
        return r;
    }

    /**
     * Moves a transaction on with the time: the automatic card, the expiry, the answer once the
     * card has been read.
     */
    private void actualizar(Transaccion t, long ahora) {
        if (t.finalizada)
            return;
        if (t.presentada < 0 && tarjetaAutomatica != null && ahora - t.creada >= demoraAutomaticaMs) {
            t.presentada = t.creada + demoraAutomaticaMs;
            t.tarjeta = tarjetaAutomatica;
        }
        if (t.presentada < 0 && ahora - t.creada >= EXPIRACION_MS) {
            finalizar(t, "TO", "Tiempo de espera agotado");
            return;
        }
        if (t.presentada >= 0 && ahora - t.presentada >= TIEMPO_PROCESO_MS)
            resolver(t);
    }

    private void resolver(Transaccion t) {
        TarjetasEmisor.Autorizacion a;
        if ("COMPRA".equals(t.tipo)) {
            a = emisor.autorizar(t.tarjeta, t.montoCentavos, t.cuotas);
        } else if (t.original.anulada) {
            a = null;
            finalizar(t, "05", "La compra ya fue anulada");
        } else if (!t.original.tarjeta.equals(t.tarjeta)) {
            a = null;
            finalizar(t, "05", "La tarjeta no es la de la compra");
        } else {
            a = emisor.reintegrar(t.tarjeta, t.montoCentavos);
            if (a.aprobada())
                t.original.anulada = true;
        }
        if (a != null) {
            finalizar(t, a.codigo, a.mensaje);
            if (a.aprobada()) {
                ultimoTicket++;
                t.ticket = String.valueOf(ultimoTicket);
                t.autorizacion = a.numeroAutorizacion;
            }
        }
    }

    private void finalizar(Transaccion t, String codigo, String mensaje) {
        t.finalizada = true;
        t.codigoPos = codigo;
        t.mensajePos = mensaje;
    }

    private JSONObject validarTerminal(JSONObject p) throws Exception {
        Set<String> pos = sistemas.get(p.optString("SystemId", ""));
        if (pos == null)
            return error(1, "Sistema no habilitado");
        if (!pos.contains(p.optString("PosID", "")))
            return error(2, "POS no habilitado");
        return null;
    }

    private static JSONObject error(int codigo, String mensaje) {
        JSONObject r = new JSONObject();
        try {
            r.put("ResponseCode", codigo);
            r.put("ResponseMessage", mensaje);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return r;
    }

    private static long centavos(String digitos) {
        try {
            return Long.parseLong(digitos.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String leer(InputStream entrada) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bloque = new byte[4096];
        int leidos;
        while ((leidos = entrada.read(bloque)) != -1)
            buffer.write(bloque, 0, leidos);
        String texto = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        return texto.trim().length() == 0 ? "{}" : texto;
    }
}
