/*
 * Static helpers that build JSON requests for card purchases and voids, post them through
 * enviarJSON, and map each answer into a ResponseStatus. The type of
 * ResponseStatus.objetoRespuesta depends on the call: a Long, a FinancialPurchaseQuery_Resultado,
 * a Double or a PurchaseVoid_Resultado. Purchase calls take the URL and identifiers from the
 * request. Void calls read GeocomConfiguracionGeneral and pick the system and POS ids through
 * systemIdUsar and posUsar. A query needs the transaction id returned by the post, stored in the
 * request's transactionId. The process methods catch network and JSON errors and turn them into
 * codes, while consultar and enviarJSON throw them.
 */
package com.renrafen.app.altocontrolmovil;

import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccion;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionPOS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the Geocom ITD service (JSON over HTTP POST to &lt;url&gt;/&lt;operation&gt;): a
 * purchase is posted, then queried until the card is read and the answer arrives (status 10 =
 * waiting for the card, 11 = card read, 0 = finished); a void by ticket works the same way.
 */
public class Conexion_POS2000 {
    /**
     * Legacy single-terminal identifiers; empty when the terminals come from the Geocom
     * configuration.
     */
    public static String SYSTEM_ID = "";
    public static String POS_ID = "";

    /**
     * Also the default StatusCode when an answer leaves it out, so such an answer reads as
     * finished.
     */
    public static final int STATUS_FINALIZADA = 0;
    public static final int STATUS_ESPERANDO_TARJETA = 10;
    public static final int STATUS_TARJETA_LEIDA = 11;
    /**
     * Also the default ResponseCode when an answer leaves it out, and the code used when the
     * service cannot be reached.
     */
    public static final int STATUS_SIN_CONEXION = -1;
    /**
     * Each HTTP call waits up to 10 s to connect and 20 s for each read.
     */
    private static final int TIEMPO_CONEXION_MS = 10000;
    private static final int TIEMPO_LECTURA_MS = 20000;

    /**
     * processFinancialPurchaseV2 sends the fields of this object; the purchase query uses only
     * url, systemId, posID and transactionId.
     */
    public static class Request_ProcessFinancialPurchase {
        public String systemId;
        public String posID;
        public String branch;
        public String clientAppId;
        public String userId;
        /**
         * yyyyMMddHHmmssSSS
         */
        public String transactionDateTime;
        /**
         * Amounts are digits only, in cents ("125.50" is "12550").
         */
        public String amount;
        public String currency;
        public int amountOtherMoney;
        public int taxableAmountPercent;
        public int taxRefund;
        public String taxableAmount;
        public String invoiceAmount;
        public String invoiceNumber;
        public String url;
        /**
         * The constructor does not set this; it stays 0 until it is filled with the id returned by
         * the post.
         */
        public long transactionId;
        /**
         * Set in the constructor from taxableAmount: "10000" gives true, while "0", "" or a
         * non-numeric value gives false.
         */
        public boolean consumidorFinal;
        /**
         * Defaults to one instalment; it is sent as Quotas.
         */
        public int quotas = 1;

        public Request_ProcessFinancialPurchase(String systemId, String posID, String branch, String clientAppId, String userId, String transactionDateTime,
                                                String amount, String currency, int amountOtherMoney, int taxableAmountPercent, int taxRefund,
                                                String taxableAmount, String invoiceAmount, String invoiceNumber, String url) {
            this.systemId = systemId;
            this.posID = posID;
            this.branch = branch;
            this.clientAppId = clientAppId;
            this.userId = userId;
            this.transactionDateTime = transactionDateTime;
            this.amount = amount;
            this.currency = currency;
            this.amountOtherMoney = amountOtherMoney;
            this.taxableAmountPercent = taxableAmountPercent;
            this.taxRefund = taxRefund;
            this.taxableAmount = taxableAmount;
            this.invoiceAmount = invoiceAmount;
            this.invoiceNumber = invoiceNumber;
            this.url = url;
            // The law's tax refund applies to final consumers only, who send a taxable subtotal.
            this.consumidorFinal = centavos(taxableAmount) > 0;
        }
    }

    /**
     * An empty posID makes the void calls use the POS from the configuration.
     */
    public static class Request_PurchaseVoid {
        public String posID;
        public String branch;
        public String clientAppId;
        public String userId;
        public String transactionDateTime;
        /**
         * The ticket of the purchase to void.
         */
        public String ticketNumber;
        /**
         * The void's own transaction id, known once it is posted.
         */
        public long transactionId;

        public Request_PurchaseVoid(String posID, String branch, String clientAppId, String userId, String transactionDateTime, String ticketNumber) {
            this.posID = posID;
            this.branch = branch;
            this.clientAppId = clientAppId;
            this.userId = userId;
            this.transactionDateTime = transactionDateTime;
            this.ticketNumber = ticketNumber;
        }
    }

    public static class ResponseStatus {
        /**
         * Holds the service's ResponseCode after a post, but the transaction status after a query.
         */
        public int codigoStatus;
        public String mensaje = "";
        public Object objetoRespuesta;
        public boolean statusBoolean;
    }

    public static class PurchaseVoid_Resultado {
        public long transactionId;

        public PurchaseVoid_Resultado(long transactionId) {
            this.transactionId = transactionId;
        }
    }

    /**
     * One answer to a status query.
     */
    public static class FinancialPurchaseQuery_Resultado {
        /**
         * Seconds left for the card to be presented (the service gives 150).
         */
        public double remainingExpirationTime;
        public boolean datosTarjetaCargados;
        public String cardNumber = "";
        public String cardOwnerName = "";
        /**
         * The service's own code: 0 = an answer was received.
         */
        public int responseCode;
        public String responseMessage = "";
        public String ticket = "";
        public int issuer;
        public String acquirer = "";
        public String cardType = "";
        /**
         * The authorizer's answer: "00" = approved.
         */
        public String posResponseCode = "";
        public String posResponseMessage = "";
        public String authorizationCode = "";
        public int quotas;
        public int statusCode;

        /**
         * Missing keys fall back to defaults. For example, {} gives responseCode -1 and statusCode
         * 0, so operacionAceptada is false and getResponseCode_Mensaje returns "Sin conexión con
         * el servicio".
         */
        public static FinancialPurchaseQuery_Resultado desdeJSON(JSONObject json) {
            FinancialPurchaseQuery_Resultado r = new FinancialPurchaseQuery_Resultado();
            r.responseCode = json.optInt("ResponseCode", STATUS_SIN_CONEXION);
            r.responseMessage = json.optString("ResponseMessage", "");
            r.statusCode = json.optInt("StatusCode", STATUS_FINALIZADA);
            r.remainingExpirationTime = json.optDouble("RemainingExpirationTime", 0);
            r.datosTarjetaCargados = json.optBoolean("CardDataLoaded", false);
            r.cardNumber = json.optString("CardNumber", "");
            r.cardOwnerName = json.optString("CardOwnerName", "");
            r.issuer = json.optInt("Issuer", 0);
            r.acquirer = json.optString("Acquirer", "");
            r.cardType = json.optString("CardType", "");
            r.posResponseCode = json.optString("PosResponseCode", "");
            r.posResponseMessage = json.optString("PosResponseMessage", "");
            r.ticket = json.optString("Ticket", "");
            r.authorizationCode = json.optString("AuthorizationCode", "");
            r.quotas = json.optInt("Quotas", 0);
            return r;
        }

        public int getImagenTarjeta() {
            // The generic icon is shown until the service reports that the card data is loaded.
            return datosTarjetaCargados ? R.drawable.credit_card : R.drawable.iconotarjeta_generica;
        }

        public String getAdquirienteTarjeta() {
            return acquirer;
        }

        public String getEmisorTarjeta() {
            return GEOIDT_getEmisorTarjeta(issuer);
        }

        public String getTipoTarjeta() {
            // "D" and "C" are matched without regard to case; any other code is returned as it
            // came.
            if ("D".equalsIgnoreCase(cardType))
                return "Débito";
            if ("C".equalsIgnoreCase(cardType))
                return "Crédito";
            return cardType;
        }

        public String getResponseCode_Mensaje() {
            // The service's own text, when present, takes priority over the fixed table.
            if (responseMessage != null && responseMessage.length() > 0)
                return responseMessage;
            switch (responseCode) {
                case 0:
                    return "Respuesta recibida";
                case 1:
                    return "Sistema no habilitado";
                case 2:
                    return "POS no habilitado";
                case 3:
                    return "Datos de la transacción inválidos";
                case 12:
                    return "Transacción inexistente";
                case STATUS_SIN_CONEXION:
                    return "Sin conexión con el servicio";
                default:
                    return "Error " + responseCode;
            }
        }

        public String getPosResponseCode_Mensaje() {
            // As above, posResponseMessage wins; otherwise a known code such as "51" is mapped to
            // its text, and an unknown one is shown as "Código <code>".
            if (posResponseMessage != null && posResponseMessage.length() > 0)
                return posResponseMessage;
            if ("00".equals(posResponseCode))
                return "Aprobada";
            if ("05".equals(posResponseCode))
                return "No autorizada";
            if ("51".equals(posResponseCode))
                return "Fondos insuficientes";
            if ("TO".equals(posResponseCode))
                return "Tiempo de espera agotado";
            if ("CA".equals(posResponseCode))
                return "Operación cancelada";
            return "Código " + posResponseCode;
        }

        public boolean operacionAceptada() {
            // All three must hold. For example, responseCode 0, statusCode 0 and posResponseCode
            // "05" give false.
            return responseCode == 0 && statusCode == STATUS_FINALIZADA && "00".equals(posResponseCode);
        }
    }

    /**
     * The brand name of an issuer number.
     */
    public static String GEOIDT_getEmisorTarjeta(int issuer) {
        // Linear scan of POSTransaccion.TARJETAS; the first entry with a matching Codigo wins.
        for (POSTransaccion.DatosTarjeta t : POSTransaccion.TARJETAS) {
            if (t.Codigo == issuer)
                return t.Nombre;
        }
        return "Desconocida";
    }

    /**
     * Posts the purchase. objetoRespuesta is the transaction id (a Long, 0 when not posted);
     * codigoStatus 0 = posted.
     */
    public static ResponseStatus processFinancialPurchaseV2(Request_ProcessFinancialPurchase request) {
        ResponseStatus status = new ResponseStatus();
        // Set before the request, so objetoRespuesta is always a Long, even on failure.
        status.objetoRespuesta = 0L;
        try {
            JSONObject json = new JSONObject();
            json.put("SystemId", request.systemId);
            json.put("PosID", request.posID);
            json.put("Branch", request.branch);
            json.put("ClientAppId", request.clientAppId);
            json.put("UserId", request.userId);
            // The key name itself carries the date format the service expects.
            json.put("TransactionDateTimeyyyyMMddHHmmssSSS", request.transactionDateTime);
            json.put("Amount", request.amount);
            json.put("Currency", request.currency);
            json.put("AmountOtherMoney", request.amountOtherMoney);
            json.put("TaxableAmountPercent", request.taxableAmountPercent);
            json.put("TaxRefund", request.taxRefund);
            json.put("TaxableAmount", request.taxableAmount);
            json.put("InvoiceAmount", request.invoiceAmount);
            json.put("InvoiceNumber", request.invoiceNumber);
            json.put("Quotas", request.quotas);
            json.put("ConsumidorFinal", request.consumidorFinal);
            JSONObject respuesta = enviarJSON(request.url, "processFinancialPurchase", json);
            // A missing ResponseCode counts as no connection (-1).
            status.codigoStatus = respuesta.optInt("ResponseCode", STATUS_SIN_CONEXION);
            status.mensaje = respuesta.optString("ResponseMessage", "");
            status.statusBoolean = status.codigoStatus == 0;
            if (status.statusBoolean)
                status.objetoRespuesta = respuesta.optLong("TransactionId", 0L);
        } catch (Exception ex) {
            // A network or JSON failure is reported with the ERROR_DE_RED code of
            // POSTransaccionGeocom, not with -1.
            status.codigoStatus = POSTransaccionGeocom.CodigoRespuesta.ERROR_DE_RED.getID();
            status.mensaje = "No se pudo conectar con el servicio del POS: " + ex.getMessage();
            status.statusBoolean = false;
        }
        return status;
    }

    /**
     * Queries a purchase. objetoRespuesta is a FinancialPurchaseQuery_Resultado, null when the
     * service could not be reached; codigoStatus is the status (0 = finished).
     */
    public static ResponseStatus processFinancialPurchaseQuery(Request_ProcessFinancialPurchase request) {
        ResponseStatus status = new ResponseStatus();
        try {
            // Uses the request's own url, systemId and posID, with none of the configuration
            // fallbacks used for voids.
            FinancialPurchaseQuery_Resultado r = consultar(request.url, request.systemId, request.posID, request.transactionId);
            status.objetoRespuesta = r;
            // A non-zero ResponseCode is reported as finished (0) rather than as a waiting status.
            // For example, ResponseCode 12 gives codigoStatus 0, statusBoolean false and the
            // message "Transacción inexistente".
            status.codigoStatus = r.responseCode == 0 ? r.statusCode : STATUS_FINALIZADA;
            status.mensaje = r.responseCode == 0 ? textoStatus(r) : r.getResponseCode_Mensaje();
            status.statusBoolean = r.operacionAceptada();
        } catch (Exception ex) {
            // Callers get null and -1 here, so they must check objetoRespuesta for null before
            // casting it.
            status.objetoRespuesta = null;
            status.codigoStatus = STATUS_SIN_CONEXION;
            status.mensaje = "No se pudo conectar con el servicio del POS: " + ex.getMessage();
        }
        return status;
    }

    /**
     * Queries a void. objetoRespuesta is the seconds left for the card (a Double); statusBoolean
     * is true once the void is approved.
     */
    public static ResponseStatus processFinancialPurchaseQuery(Request_PurchaseVoid request) {
        ResponseStatus status = new ResponseStatus();
        // Set before the query, so objetoRespuesta is a Double even when the configuration is
        // missing or the query fails.
        status.objetoRespuesta = 0D;
        GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
        if (conf == null) {
            status.codigoStatus = STATUS_SIN_CONEXION;
            status.mensaje = "La configuración del POS no es válida";
            return status;
        }
        try {
            // The URL and system id come from the configuration, unless SYSTEM_ID is set; the POS
            // comes from the request unless it is empty.
            FinancialPurchaseQuery_Resultado r = consultar(conf.get_urlUsar(), systemIdUsar(conf), posUsar(request.posID, conf), request.transactionId);
            status.objetoRespuesta = r.remainingExpirationTime;
            // Same mapping as the purchase query: a non-zero ResponseCode reads as finished.
            status.codigoStatus = r.responseCode == 0 ? r.statusCode : STATUS_FINALIZADA;
            status.mensaje = r.responseCode == 0 ? textoStatus(r) : r.getResponseCode_Mensaje();
            status.statusBoolean = r.operacionAceptada();
        } catch (Exception ex) {
            status.codigoStatus = STATUS_SIN_CONEXION;
            status.mensaje = "No se pudo conectar con el servicio del POS: " + ex.getMessage();
        }
        return status;
    }

    /**
     * Posts the void of the purchase with the request's ticket. objetoRespuesta is a
     * PurchaseVoid_Resultado (transaction id 0 when not posted).
     */
    public static ResponseStatus processFinancialPurchaseVoidByTicket(Request_PurchaseVoid request) {
        ResponseStatus status = new ResponseStatus();
        // Set before the request, so callers can always cast objetoRespuesta to
        // PurchaseVoid_Resultado; its id stays 0 unless the post succeeds.
        status.objetoRespuesta = new PurchaseVoid_Resultado(0);
        GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
        if (conf == null) {
            status.codigoStatus = STATUS_SIN_CONEXION;
            status.mensaje = "La configuración del POS no es válida";
            return status;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("SystemId", systemIdUsar(conf));
            json.put("PosID", posUsar(request.posID, conf));
            json.put("Branch", request.branch);
            json.put("ClientAppId", request.clientAppId);
            json.put("UserId", request.userId);
            json.put("TransactionDateTimeyyyyMMddHHmmssSSS", request.transactionDateTime);
            json.put("TicketNumber", request.ticketNumber);
            JSONObject respuesta = enviarJSON(conf.get_urlUsar(), "processFinancialPurchaseVoidByTicket", json);
            status.codigoStatus = respuesta.optInt("ResponseCode", STATUS_SIN_CONEXION);
            status.mensaje = respuesta.optString("ResponseMessage", "");
            // Only ResponseCode 0 counts as posted; only then is the returned TransactionId kept.
            status.statusBoolean = status.codigoStatus == 0;
            if (status.statusBoolean)
                status.objetoRespuesta = new PurchaseVoid_Resultado(respuesta.optLong("TransactionId", 0L));
        } catch (Exception ex) {
            status.codigoStatus = STATUS_SIN_CONEXION;
            status.mensaje = "No se pudo conectar con el servicio del POS: " + ex.getMessage();
        }
        return status;
    }

    /**
     * One status query of a transaction.
     */
    public static FinancialPurchaseQuery_Resultado consultar(String url, String systemId, String posID, long transactionId) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("SystemId", systemId);
        json.put("PosID", posID);
        json.put("TransactionId", transactionId);
        // Throws on network or parse failure; the callers above catch it and report -1.
        return FinancialPurchaseQuery_Resultado.desdeJSON(enviarJSON(url, "processFinancialPurchaseQuery", json));
    }

    /**
     * Posts a JSON object to &lt;url&gt;/&lt;operacion&gt; and reads the JSON answer.
     */
    public static JSONObject enviarJSON(String url, String operacion, JSONObject cuerpo) throws IOException, JSONException {
        // A missing URL fails the same way as a network error, so the callers above report it as a
        // connection failure.
        if (url == null || url.trim().length() == 0)
            throw new IOException("No hay dirección del servicio");
        String base = url.trim();
        // One trailing slash is removed, so both "svc/" and "svc" become
        // "svc/processFinancialPurchase".
        if (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        HttpURLConnection conexion = (HttpURLConnection) new URL(base + "/" + operacion).openConnection();
        try {
            conexion.setConnectTimeout(TIEMPO_CONEXION_MS);
            conexion.setReadTimeout(TIEMPO_LECTURA_MS);
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conexion.setRequestProperty("Accept", "application/json");
            byte[] datos = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream salida = conexion.getOutputStream();
            salida.write(datos);
            salida.close();
            int codigo = conexion.getResponseCode();
            // For status 400 or higher the error stream is read, so a JSON error body is still
            // parsed and returned.
            InputStream entrada = codigo >= 400 ? conexion.getErrorStream() : conexion.getInputStream();
            String texto = "";
            if (entrada != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bloque = new byte[4096];
                int leidos;
                while ((leidos = entrada.read(bloque)) != -1)
                    buffer.write(bloque, 0, leidos);
                entrada.close();
                texto = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            // Any body that starts with "{" is parsed, whatever the HTTP status. Anything else,
            // including an empty body, becomes an IOException carrying the status code and text.
            if (texto.trim().startsWith("{"))
                return new JSONObject(texto);
            throw new IOException("HTTP " + codigo + " " + texto);
        } finally {
            // The connection is released on every path, including after an exception.
            conexion.disconnect();
        }
    }

    /**
     * Cents of an amount given as digits ("12550"); 0 when it is not a number.
     */
    public static long centavos(String digitos) {
        try {
            // For example, "12550" gives 12550. "125.50", "" and null all give 0, because the
            // null's exception is caught too.
            return Long.parseLong(digitos.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String textoStatus(FinancialPurchaseQuery_Resultado r) {
        // Waiting and card-read states get fixed prompts. A finished one shows the authorizer's
        // answer, and any other status is shown by its number.
        switch (r.statusCode) {
            case STATUS_ESPERANDO_TARJETA:
                return "Pase la tarjeta";
            case STATUS_TARJETA_LEIDA:
                return "Tarjeta leída, esperando respuesta";
            case STATUS_FINALIZADA:
                return r.getPosResponseCode_Mensaje();
            default:
                return "Estado " + r.statusCode;
        }
    }

    private static String systemIdUsar(GeocomConfiguracionGeneral conf) {
        // A SYSTEM_ID that is not blank takes priority over the configured system id.
        return SYSTEM_ID.trim().length() > 0 ? SYSTEM_ID : conf.get_systemID();
    }

    private static String posUsar(String posID, GeocomConfiguracionGeneral conf) {
        // A posID that is not blank wins. Otherwise the configured POS's hash is used, or "" when
        // no POS is configured.
        if (posID != null && posID.trim().length() > 0)
            return posID;
        GeocomConfiguracionPOS pos = conf.ObtenerPOSUsar(Logico.getAppContext());
        return pos == null ? "" : pos.get_codigoHash();
    }
}
