/*
 * Drives a Geocom card payment: posting a charge or refund, polling its state and cancelling, with
 * each step writing its result into a POSTransaccionGeocom. PostearTransaccion and
 * PostearDevolucion save the record as PENDIENTE, send the request through Conexion_POS2000, and
 * save again with POSTEADA_OK and the service's TransactionId or with an error. The caller then
 * calls ConsultarTransaccion until it returns true, or calls CancelarTransaccion. Both go through
 * leerConsulta and change only the object in memory; nothing there calls Guardar. Amounts travel
 * as whole cents and dates as 17-digit timestamps.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.Geocom;

import com.renrafen.app.altocontrolmovil.Conexion_POS2000;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Charges, refunds, queries and cancels on the Geocom ITD service (the protocol of
 * Conexion_POS2000: processFinancialPurchase, processFinancialPurchaseRefund,
 * processFinancialPurchaseQuery, processFinancialPurchaseCancel). Each call updates the
 * POSTransaccionGeocom it works on.
 */
public class GeocomMetodosRemotos {

    /**
     * Immutable charge request; amounts are in currency units and become cents only when sent.
     */
    public static class RequestTransaccion {
        public final String systemID, posHash, branch, clientAppId, userId, moneda, numeroFactura, url;
        public final Date fecha;
        public final double monto, subtotalSinIvaLey, totalDocumento;
        /**
         * montoOtraMoneda and descuentoLey are sent as given, without the cents conversion.
         */
        public final int montoOtraMoneda, cuotas, descuentoLey;
        public final boolean consumidorFinal;

        public RequestTransaccion(String systemID, String posHash, String branch, String clientAppId, String userId, Date fecha, double monto,
                                  String moneda, int montoOtraMoneda, int cuotas, int descuentoLey, double subtotalSinIvaLey,
                                  double totalDocumento, String numeroFactura, String url, boolean consumidorFinal) {
            this.systemID = systemID;
            this.posHash = posHash;
            this.branch = branch;
            this.clientAppId = clientAppId;
            this.userId = userId;
            this.fecha = fecha;
            this.monto = monto;
            this.moneda = moneda;
            this.montoOtraMoneda = montoOtraMoneda;
            this.cuotas = cuotas;
            this.descuentoLey = descuentoLey;
            this.subtotalSinIvaLey = subtotalSinIvaLey;
            this.totalDocumento = totalDocumento;
            this.numeroFactura = numeroFactura;
            this.url = url;
            this.consumidorFinal = consumidorFinal;
        }
    }

    /**
     * The refund of the charge IDUnicoOriginal (its service transaction codigoPOS and its ticket).
     */
    public static class RequestTransaccionDevolucion {
        /**
         * codigoPOS is the service TransactionId of the original charge and is sent as
         * OriginalTransactionId.
         */
        public final String branch, clientAppId, codigoPOS, systemID, userId, IDUnicoOriginal, numeroTicket, url;
        public final Date fecha;
        public final boolean consumidorFinal;
        public final double montoFactura, montoCobrado, montoIVA, montoNeto;

        public RequestTransaccionDevolucion(String branch, String clientAppId, String codigoPOS, String systemID, String userId, Date fecha,
                                            boolean consumidorFinal, double montoFactura, double montoCobrado, double montoIVA, double montoNeto,
                                            String IDUnicoOriginal, String numeroTicket, String url) {
            this.branch = branch;
            this.clientAppId = clientAppId;
            this.codigoPOS = codigoPOS;
            this.systemID = systemID;
            this.userId = userId;
            this.fecha = fecha;
            this.consumidorFinal = consumidorFinal;
            this.montoFactura = montoFactura;
            this.montoCobrado = montoCobrado;
            this.montoIVA = montoIVA;
            this.montoNeto = montoNeto;
            this.IDUnicoOriginal = IDUnicoOriginal;
            this.numeroTicket = numeroTicket;
            this.url = url;
        }
    }

    /**
     * Saves the charge, posts it and saves the outcome: POSTEADA_OK (with the service's
     * transaction id in CodigoPOS), ERROR or ERROR_DE_RED.
     */
    public static POSTransaccionGeocom PostearTransaccion(String idUnico, RequestTransaccion r) {
        // By position: ticket, CodigoPOS, card, TipoCobro and CodigoAuth start empty, brand 0
        // leaves TipoTarjeta empty, MontoCobrado is monto, MontoFactura is totalDocumento,
        // MontoNeto is subtotalSinIvaLey and MontoIVA is 0.
        POSTransaccionGeocom t = new POSTransaccionGeocom(idUnico, "", "", "", "", "", POSTransaccionGeocom.CodigoRespuesta.PENDIENTE.name(),
                r.posHash, r.numeroFactura, 0, r.monto, r.totalDocumento, r.subtotalSinIvaLey, 0D, r.consumidorFinal, "", new Date(), r.cuotas, "", "", "");
        t.Operacion = "VTA";
        t.URLServicio = r.url;
        // Saved before the network call, so a charge whose answer never arrives stays on record as
        // PENDIENTE under idUnico.
        t.Guardar();
        try {
            JSONObject json = new JSONObject();
            json.put("SystemId", r.systemID);
            json.put("PosID", r.posHash);
            json.put("Branch", r.branch);
            json.put("ClientAppId", r.clientAppId);
            json.put("UserId", r.userId);
            // The key spells out the expected format, and fecha() produces it.
            json.put("TransactionDateTimeyyyyMMddHHmmssSSS", fecha(r.fecha));
            json.put("Amount", digitos(r.monto));
            json.put("Currency", r.moneda);
            json.put("AmountOtherMoney", r.montoOtraMoneda);
            json.put("TaxRefund", r.descuentoLey);
            json.put("TaxableAmount", digitos(r.subtotalSinIvaLey));
            json.put("InvoiceAmount", digitos(r.totalDocumento));
            json.put("InvoiceNumber", r.numeroFactura);
            json.put("Quotas", r.cuotas);
            json.put("ConsumidorFinal", r.consumidorFinal);
            json.put("IDUnico", idUnico);
            // leerPosteo reads the answer; any exception, from JSON building or from the call,
            // drops to the catch.
            leerPosteo(t, Conexion_POS2000.enviarJSON(r.url, "processFinancialPurchase", json));
        } catch (Exception ex) {
            // Every failure of the call is stored as a network error carrying the exception text.
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.ERROR_DE_RED);
            t.Mensaje = "No se pudo conectar con el POS: " + ex.getMessage();
        }
        // This second save replaces the first row, because Guardar inserts or replaces by IDUnico.
        t.Guardar();
        return t;
    }

    /**
     * Saves the refund, posts it to the POS in use and saves the outcome, as PostearTransaccion.
     */
    public static POSTransaccionGeocom PostearDevolucion(String idUnico, RequestTransaccionDevolucion r) {
        GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
        // The refund uses the POS chosen now in the settings, or the first POS; with no valid
        // configuration, PosID is sent empty.
        GeocomConfiguracionPOS pos = conf == null ? null : conf.ObtenerPOSUsar(Logico.getAppContext());
        String posHash = pos == null ? "" : pos.get_codigoHash();
        // A refund records one quota and keeps the charge's IDUnico in IDOriginal, and Operacion
        // is set to DEV below.
        POSTransaccionGeocom t = new POSTransaccionGeocom(idUnico, "", "", "", "", "", POSTransaccionGeocom.CodigoRespuesta.PENDIENTE.name(),
                posHash, "", 0, r.montoCobrado, r.montoFactura, r.montoNeto, r.montoIVA, r.consumidorFinal, "", new Date(), 1, "", "", r.IDUnicoOriginal);
        t.Operacion = "DEV";
        t.URLServicio = r.url;
        t.Guardar();
        try {
            JSONObject json = new JSONObject();
            json.put("SystemId", r.systemID);
            json.put("PosID", posHash);
            json.put("Branch", r.branch);
            json.put("ClientAppId", r.clientAppId);
            json.put("UserId", r.userId);
            json.put("TransactionDateTimeyyyyMMddHHmmssSSS", fecha(r.fecha));
            json.put("OriginalTransactionId", r.codigoPOS);
            json.put("TicketNumber", r.numeroTicket);
            json.put("Amount", digitos(r.montoCobrado));
            json.put("InvoiceAmount", digitos(r.montoFactura));
            // montoNeto goes as TaxableAmount and montoIVA as TaxAmount, both in cents.
            json.put("TaxableAmount", digitos(r.montoNeto));
            json.put("TaxAmount", digitos(r.montoIVA));
            json.put("ConsumidorFinal", r.consumidorFinal);
            json.put("IDUnico", idUnico);
            leerPosteo(t, Conexion_POS2000.enviarJSON(r.url, "processFinancialPurchaseRefund", json));
        } catch (Exception ex) {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.ERROR_DE_RED);
            t.Mensaje = "No se pudo conectar con el POS: " + ex.getMessage();
        }
        t.Guardar();
        return t;
    }

    /**
     * One status query. The transaction keeps PENDIENTE while the card is awaited (Mensaje says
     * what the POS is doing), and ends FINALIZADA (approved, with the card data and ticket),
     * RECHAZADA, CANCELADA or ERROR; ERROR_DE_RED when the service cannot be reached. Returns true
     * when the transaction has ended (or the query failed).
     */
    public static boolean ConsultarTransaccion(POSTransaccionGeocom t) {
        long transactionId;
        try {
            // An empty or non-numeric CodigoPOS means the posting got no TransactionId; the method
            // returns true at once and leaves the state as it was.
            transactionId = Long.parseLong(t.CodigoPOS.trim());
        } catch (Exception ex) {
            return true;
        }
        GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
        // The query goes to the address the transaction was posted to, if it has one.
        String url = urlServicio(t, conf);
        try {
            // With no configuration, the system id is sent empty.
            Conexion_POS2000.FinancialPurchaseQuery_Resultado r = Conexion_POS2000.consultar(url, conf == null ? "" : conf.get_systemID(), t.POSHash, transactionId);
            return leerConsulta(t, r);
        } catch (Exception ex) {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.ERROR_DE_RED);
            t.Mensaje = "No se pudo consultar el estado en el POS: " + ex.getMessage();
            return true;
        }
    }

    /**
     * Asks the service to cancel the wait for the card. A transaction already answered keeps its
     * outcome; the answer is read as a query.
     */
    public static boolean CancelarTransaccion(POSTransaccionGeocom t) {
        GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
        String url = urlServicio(t, conf);
        try {
            JSONObject json = new JSONObject();
            json.put("SystemId", conf == null ? "" : conf.get_systemID());
            json.put("PosID", t.POSHash);
            // A non-numeric CodigoPOS throws here and is recorded as ERROR_DE_RED, like a failed
            // call.
            json.put("TransactionId", Long.parseLong(t.CodigoPOS.trim()));
            // The cancel answer is parsed as a query result, so its outcome is set exactly as for
            // ConsultarTransaccion.
            return leerConsulta(t, Conexion_POS2000.FinancialPurchaseQuery_Resultado.desdeJSON(Conexion_POS2000.enviarJSON(url, "processFinancialPurchaseCancel", json)));
        } catch (Exception ex) {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.ERROR_DE_RED);
            t.Mensaje = "No se pudo cancelar en el POS: " + ex.getMessage();
            return true;
        }
    }

    /**
     * The address the transaction was posted to, else the one of the configuration.
     */
    private static String urlServicio(POSTransaccionGeocom t, GeocomConfiguracionGeneral conf) {
        // The stored address comes first, so a transaction keeps using the service it was posted
        // to even after the mode changes; with neither address, the URL is empty.
        if (t.URLServicio != null && t.URLServicio.length() > 0)
            return t.URLServicio;
        return conf == null ? "" : conf.get_urlUsar();
    }

    private static void leerPosteo(POSTransaccionGeocom t, JSONObject respuesta) {
        // A missing ResponseCode reads as -1 and counts as an error; without a ResponseMessage the
        // text becomes "Error -1".
        int codigo = respuesta.optInt("ResponseCode", -1);
        if (codigo == 0) {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.POSTEADA_OK);
            // A missing TransactionId becomes "0", which ConsultarTransaccion still parses and
            // queries.
            t.CodigoPOS = String.valueOf(respuesta.optLong("TransactionId", 0L));
            t.TokenValidacion = respuesta.optString("TokenValidacion", "");
            t.Mensaje = "Transacción enviada al POS";
        } else {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.ERROR);
            t.Mensaje = respuesta.optString("ResponseMessage", "Error " + codigo);
        }
    }

    private static boolean leerConsulta(POSTransaccionGeocom t, Conexion_POS2000.FinancialPurchaseQuery_Resultado r) {
        // responseCode is the result of the call itself; a non-zero value ends the polling as
        // ERROR.
        if (r.responseCode != 0) {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.ERROR);
            t.Mensaje = r.getResponseCode_Mensaje();
            return true;
        }
        // Card data is copied as soon as the service reports it, even while the transaction is
        // still pending.
        if (r.datosTarjetaCargados) {
            t.NumeroTarjeta = r.cardNumber;
            t.NombreTitular = r.cardOwnerName;
            // Issuer 0 keeps the brand and TipoCobro set before.
            if (r.issuer > 0) {
                t.TipoTarjeta = String.valueOf(r.issuer);
                t.TipoCobro = r.getEmisorTarjeta();
            }
        }
        // Any status other than finished keeps the polling going: it returns false with a progress
        // message.
        if (r.statusCode != Conexion_POS2000.STATUS_FINALIZADA) {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.PENDIENTE);
            // The remaining seconds are rounded up, so 12.3 shows as 13 s.
            t.Mensaje = r.statusCode == Conexion_POS2000.STATUS_ESPERANDO_TARJETA
                    ? "Esperando por tarjeta... (" + (int) Math.ceil(r.remainingExpirationTime) + " s)"
                    : "Tarjeta leída, esperando respuesta...";
            return false;
        }
        // Once finished, the POS response text is kept whatever the outcome.
        t.Mensaje = r.getPosResponseCode_Mensaje();
        if (r.operacionAceptada()) {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.FINALIZADA);
            t.NumeroTicket = r.ticket;
            t.CodigoAuth = r.authorizationCode;
            // A quota count of zero in the answer keeps the count that was requested.
            if (r.quotas > 0)
                t.Cuotas = r.quotas;
        } else if ("CA".equals(r.posResponseCode)) {
            // Only the POS response code "CA" counts as cancelled; every other refusal becomes
            // RECHAZADA.
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.CANCELADA);
        } else {
            t.set_Estado(POSTransaccionGeocom.CodigoRespuesta.RECHAZADA);
        }
        return true;
    }

    private static String fecha(Date fecha) {
        // Gives 17 digits, from the year down to milliseconds; null uses the current time.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(fecha == null ? new Date() : fecha);
    }

    /**
     * An amount as digits in cents: 125.5 gives "12550".
     */
    private static String digitos(double monto) {
        // Rounds half up to cents before shifting the point, so 10.005 gives "1001" and -3.5 gives
        // "-350".
        return BigDecimal.valueOf(monto).setScale(2, RoundingMode.HALF_UP).movePointRight(2).toBigInteger().toString();
    }
}
