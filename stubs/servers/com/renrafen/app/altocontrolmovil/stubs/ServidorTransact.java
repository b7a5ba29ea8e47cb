// Stand-in for the GetNet "Transact" card service (the app's Tarjetas.Transact.*): sales and
// refunds posted by the app wait at a terminal for a card, are authorized against TarjetasEmisor
// and are queried or cancelled by their token until they end.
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

/**
 * JSON over HTTP POST at http://127.0.0.1:&lt;port&gt;/Transact/&lt;operation&gt;:
 * postearTransaccion (EmpCod, EmpHASH, TermCod, Operacion VTA|DEV, Monto in cents, FacturaMonto,
 * FacturaMontoGravado, FacturaMontoIVA, FacturaNro, TicketOriginal = IDUnico of the sale a DEV
 * refunds, IDUnico; answers Resp_CodigoRespuesta and TokenNro), consultarTransaccion and
 * cancelarTransaccion (EmpCod, EmpHASH, TokenNro; answer Estado PENDIENTE | PROCESANDO | APROBADA |
 * RECHAZADA | CANCELADA | EXPIRADA with MsgRespuesta, the card data, TicketNro, NroAutorizacion and
 * the four amounts).
 * <p>
 * A transaction waits for its card until a driver calls presentarTarjeta, or, while a card is set
 * with setTarjetaAutomatica (at start: TARJETA_AUTOMATICA after DEMORA_AUTOMATICA_MS; null turns
 * it off), until that card is presented by itself. The answer comes TIEMPO_PROCESO_MS after the
 * card is read; without a card in EXPIRACION_MS it ends EXPIRADA. A refund needs the card of the
 * sale and gives the amount back.
 */
public class ServidorTransact {
    public static final String EMPRESA = "EMP-CAJA";
    public static final String HASH_EMPRESA = "HASH-EMP-CAJA";
    public static final String TERMINAL_1 = "TERM-CAJA-01";
    public static final String TERMINAL_2 = "TERM-CAJA-02";
    public static final long EXPIRACION_MS = 120000;
    public static final long TIEMPO_PROCESO_MS = 800;
    public static final String TARJETA_AUTOMATICA = "4507990000004905";
    public static final long DEMORA_AUTOMATICA_MS = 3000;

    /**
     * One transaction at the service.
     */
    public static class Transaccion {
        public final String token;
        public final String empresa;
        public final String terminal;
        public final String operacion;
        public final long monto, facturaMonto, facturaGravado, facturaIVA;
        public final String factura;
        public final String idUnico;
        public final Transaccion original;
        final long creada;
        long presentada = -1;
        public String tarjeta;
        public String estado = "PENDIENTE";
        public String mensaje = "Esperando por tarjeta...";
        public String ticket = "";
        public String autorizacion = "";
        public boolean devuelta;

        Transaccion(String token, String empresa, String terminal, String operacion, long monto, long facturaMonto, long facturaGravado, long facturaIVA,
                    String factura, String idUnico, Transaccion original, long creada) {
            this.token = token;
            this.empresa = empresa;
            this.terminal = terminal;
            this.operacion = operacion;
            this.monto = monto;
            this.facturaMonto = facturaMonto;
            this.facturaGravado = facturaGravado;
            this.facturaIVA = facturaIVA;
            this.factura = factura;
            this.idUnico = idUnico;
            this.original = original;
            this.creada = creada;
        }

        boolean terminada() {
            return !"PENDIENTE".equals(estado) && !"PROCESANDO".equals(estado);
        }
    }

    private final HttpServer servidor;
    private final TarjetasEmisor emisor;
    private final Map<String, String> empresas = new HashMap<String, String>();
    private final Map<String, Set<String>> terminales = new HashMap<String, Set<String>>();
    private final Map<String, Transaccion> porToken = new HashMap<String, Transaccion>();
    private final List<Transaccion> orden = new ArrayList<Transaccion>();
    private long ultimoToken = 70000;
    private long ultimoTicket = 300;
    /**
     * In this stub a waiting transaction picks up tarjetaAutomatica by itself once
     * demoraAutomaticaMs has passed since it was posted, and it starts with TARJETA_AUTOMATICA
     * set. With the real Transact service, a transaction waits until a card is actually presented
     * at the terminal, so setting this to null makes the stub behave that way.
     */
    private String tarjetaAutomatica = TARJETA_AUTOMATICA;
    private long demoraAutomaticaMs = DEMORA_AUTOMATICA_MS;

    /**
     * @param puerto 0 = a free port
     */
    public ServidorTransact(int puerto, TarjetasEmisor emisor) throws IOException {
        this.emisor = emisor;
        agregarEmpresa(EMPRESA, HASH_EMPRESA, TERMINAL_1, TERMINAL_2);
        // The stub listens only on the loopback address of the machine it runs on. The real
        // Transact service is reached over the network at the address configured as URLTrans.
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
        servidor.createContext("/Transact", this::atender);
    }

    public ServidorTransact(int puerto) throws IOException {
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
     * The address to put in the app's GetNet configuration (URLTrans / URLTransTesting).
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPuerto() + "/Transact";
    }

    public TarjetasEmisor getEmisor() {
        return emisor;
    }

    public synchronized void agregarEmpresa(String codigo, String hash, String... terminalesHabilitadas) {
        empresas.put(codigo, hash);
        Set<String> t = terminales.get(codigo);
        if (t == null) {
            t = new HashSet<String>();
            terminales.put(codigo, t);
        }
        for (String terminal : terminalesHabilitadas)
            t.add(terminal);
    }

    /**
     * A waiting transaction reads this card by itself demoraMs after it was posted (null = only
     * presentarTarjeta presents cards).
     */
    public synchronized void setTarjetaAutomatica(String numeroTarjeta, long demoraMs) {
        tarjetaAutomatica = numeroTarjeta;
        demoraAutomaticaMs = demoraMs;
    }

    /**
     * Presents a card at a terminal: the oldest transaction waiting there reads it. False when
     * none is waiting.
     */
    public synchronized boolean presentarTarjeta(String terminal, String numeroTarjeta) {
        long ahora = System.currentTimeMillis();
        for (Transaccion t : orden) {
            actualizar(t, ahora);
            if ("PENDIENTE".equals(t.estado) && t.terminal.equals(terminal)) {
                t.presentada = ahora;
                t.tarjeta = numeroTarjeta;
                t.estado = "PROCESANDO";
                t.mensaje = "Tarjeta leída, esperando respuesta...";
                return true;
            }
        }
        return false;
    }

    /**
     * The transaction posted with that IDUnico (the app's id), or null.
     */
    public synchronized Transaccion obtenerPorIDUnico(String idUnico) {
        for (Transaccion t : orden) {
            if (t.idUnico.equals(idUnico)) {
                actualizar(t, System.currentTimeMillis());
                return t;
            }
        }
        return null;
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
                    case "postearTransaccion":
                        respuesta = postear(pedido);
                        break;
                    case "consultarTransaccion":
                        respuesta = consultar(pedido, false);
                        break;
                    case "cancelarTransaccion":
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

    private JSONObject postear(JSONObject p) throws Exception {
        String empresa = p.optString("EmpCod", "");
        if (!validarEmpresa(empresa, p.optString("EmpHASH", "")))
            return error(1, "Empresa no habilitada");
        String terminal = p.optString("TermCod", "");
        if (!terminales.get(empresa).contains(terminal))
            return error(2, "Terminal no habilitada");
        String operacion = p.optString("Operacion", "");
        long monto = p.optLong("Monto", 0);
        if (monto <= 0)
            return error(3, "Monto inválido");
        Transaccion original = null;
        if ("DEV".equals(operacion)) {
            String idOriginal = p.optString("TicketOriginal", "");
            for (Transaccion t : orden) {
                if ("VTA".equals(t.operacion) && t.idUnico.equals(idOriginal) && t.empresa.equals(empresa))
                    original = t;
            }
            if (original == null || !"APROBADA".equals(original.estado))
                return error(12, "No existe una venta aprobada para devolver");
            if (original.devuelta)
                return error(3, "La venta ya fue devuelta");
            if (monto > original.monto)
                return error(3, "El monto supera el de la venta");
        } else if (!"VTA".equals(operacion)) {
            return error(3, "Operación inválida: " + operacion);
        }
        ultimoToken++;
        Transaccion t = new Transaccion("TK" + ultimoToken, empresa, terminal, operacion, monto, p.optLong("FacturaMonto", 0), p.optLong("FacturaMontoGravado", 0),
                p.optLong("FacturaMontoIVA", 0), p.optString("FacturaNro", ""), p.optString("IDUnico", ""), original, System.currentTimeMillis());
        porToken.put(t.token, t);
        orden.add(t);
        JSONObject r = new JSONObject();
        r.put("Resp_CodigoRespuesta", 0);
        r.put("Resp_MensajeError", "");
        r.put("TokenNro", t.token);
        return r;
    }

    private JSONObject consultar(JSONObject p, boolean cancelar) throws Exception {
        String empresa = p.optString("EmpCod", "");
        if (!validarEmpresa(empresa, p.optString("EmpHASH", "")))
            return error(1, "Empresa no habilitada");
        Transaccion t = porToken.get(p.optString("TokenNro", ""));
        if (t == null || !t.empresa.equals(empresa))
            return error(12, "Transacción inexistente");
        actualizar(t, System.currentTimeMillis());
        // Only a transaction still waiting for its card can be cancelled.
        if (cancelar && "PENDIENTE".equals(t.estado)) {
            t.estado = "CANCELADA";
            t.mensaje = "Operación cancelada";
        }
        JSONObject r = new JSONObject();
        r.put("Resp_CodigoRespuesta", 0);
        r.put("Resp_MensajeError", "");
        r.put("TokenNro", t.token);
        r.put("IDUnico", t.idUnico);
        r.put("Estado", t.estado);
        r.put("MsgRespuesta", t.mensaje);
        if (t.tarjeta != null) {
            TarjetasEmisor.Tarjeta tarjeta = emisor.obtener(t.tarjeta);
            r.put("NroTarjeta", tarjeta != null ? tarjeta.enmascarado() : t.tarjeta);
            r.put("NombreTitular", tarjeta != null ? tarjeta.titular : "");
            r.put("TarjetaId", tarjeta != null ? tarjeta.emisor : 0);
            r.put("TarjetaNombre", tarjeta != null ? tarjeta.nombreEmisor : "");
            r.put("TarjetaTipo", tarjeta != null && !tarjeta.credito ? "DEBITO" : "CREDITO");
        }
        r.put("TicketNro", t.ticket);
        r.put("NroAutorizacion", t.autorizacion);
        r.put("Monto", t.monto);
        r.put("FacturaMonto", t.facturaMonto);
        r.put("FacturaMontoGravado", t.facturaGravado);
        r.put("FacturaMontoIVA", t.facturaIVA);
        return r;
    }

    /**
     * Moves a transaction on with the time: the automatic card, the expiry, the answer once the
     * card has been read.
     */
    private void actualizar(Transaccion t, long ahora) {
        if (t.terminada())
            return;
        if (t.presentada < 0 && tarjetaAutomatica != null && ahora - t.creada >= demoraAutomaticaMs) {
            t.presentada = t.creada + demoraAutomaticaMs;
            t.tarjeta = tarjetaAutomatica;
            t.estado = "PROCESANDO";
            t.mensaje = "Tarjeta leída, esperando respuesta...";
        }
        if (t.presentada < 0 && ahora - t.creada >= EXPIRACION_MS) {
            t.estado = "EXPIRADA";
            t.mensaje = "Tiempo de espera agotado";
            return;
        }
        if (t.presentada >= 0 && ahora - t.presentada >= TIEMPO_PROCESO_MS)
            resolver(t);
    }

    private void resolver(Transaccion t) {
        TarjetasEmisor.Autorizacion a;
        if ("VTA".equals(t.operacion)) {
            a = emisor.autorizar(t.tarjeta, t.monto, 1);
        } else if (t.original.devuelta) {
            t.estado = "RECHAZADA";
            t.mensaje = "La venta ya fue devuelta";
            return;
        } else if (!t.original.tarjeta.equals(t.tarjeta)) {
            t.estado = "RECHAZADA";
            t.mensaje = "La tarjeta no es la de la venta";
            return;
        } else {
            a = emisor.reintegrar(t.tarjeta, t.monto);
            if (a.aprobada())
                t.original.devuelta = true;
        }
        t.estado = a.aprobada() ? "APROBADA" : "RECHAZADA";
        t.mensaje = a.mensaje;
        if (a.aprobada()) {
            ultimoTicket++;
            t.ticket = String.valueOf(ultimoTicket);
            t.autorizacion = a.numeroAutorizacion;
        }
    }

    private boolean validarEmpresa(String codigo, String hash) {
        String esperado = empresas.get(codigo);
        return esperado != null && esperado.equals(hash);
    }

    private static JSONObject error(int codigo, String mensaje) {
        JSONObject r = new JSONObject();
        try {
            r.put("Resp_CodigoRespuesta", codigo);
            r.put("Resp_MensajeError", mensaje);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return r;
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
