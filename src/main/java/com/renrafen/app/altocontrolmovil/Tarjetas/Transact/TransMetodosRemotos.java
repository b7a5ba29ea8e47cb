/*
 * Talks to the GetNet service about one transaction at a time. PostearTransaccion builds and saves
 * a POSTransaccionGetNet, posts it and keeps the token the service returns. ConsultarTransaccion
 * and CancelarTransaccion send that token through enviar, and leerEstado maps the answer onto the
 * transaction's state, card data, amounts and message. The boolean these return tells a polling
 * caller whether to stop: true once the outcome is final or the call failed, false while the card
 * is still awaited. Amounts are kept in pesos on the transaction and travel in cents.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.Transact;

import com.renrafen.app.altocontrolmovil.Conexion_POS2000;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGetNet;

import org.json.JSONObject;

import java.util.Date;

/**
 * Charges, refunds, queries and cancels on the GetNet (Transact) service: JSON over HTTP POST to
 * &lt;url&gt;/postearTransaccion, /consultarTransaccion and /cancelarTransaccion. Amounts travel in
 * cents. Each call updates the POSTransaccionGetNet it works on.
 */
public class TransMetodosRemotos {

    /**
     * A charge ("VTA") or a refund ("DEV", of the charge whose IDUnico is in comprobante). The
     * amounts come in cents; the tax of a charge comes in pesos (the sale screen sends its tax
     * total unscaled), the tax of a refund in cents (copied from the charge times 100).
     */
    public static class Request_Transaccion {
        public final String empresaCodigo, empresaHash, operacion, posHash, idDocumento, moneda, comprobante, url;
        /**
         * These amounts are in cents as sent; for example, monto 12345 is 123.45 pesos once
         * stored.
         */
        public final double monto, montoFactura, montoNeto, montoIVA;
        public final boolean esEticket;

        public Request_Transaccion(String empresaCodigo, String empresaHash, String operacion, String posHash, double monto, double montoFactura,
                                   double montoNeto, double montoIVA, String idDocumento, String moneda, boolean esEticket, String comprobante, String url) {
            this.empresaCodigo = empresaCodigo;
            this.empresaHash = empresaHash;
            this.operacion = operacion;
            this.posHash = posHash;
            this.monto = monto;
            this.montoFactura = montoFactura;
            this.montoNeto = montoNeto;
            this.montoIVA = montoIVA;
            this.idDocumento = idDocumento;
            this.moneda = moneda;
            this.esEticket = esEticket;
            this.comprobante = comprobante;
            this.url = url;
        }
    }

    /**
     * Saves the transaction, posts it and saves the outcome: POSTEADA_SIN_CONFIRMAR (with the
     * service's token in CodigoPOS), ERROR or ERROR_DE_RED.
     */
    public static POSTransaccionGetNet PostearTransaccion(String idUnico, Request_Transaccion r, String codigoEmpresa, String hashEmpresa) {
        POSTransaccionGetNet t = new POSTransaccionGetNet();
        t.IDUnico = idUnico;
        t.Operacion = r.operacion;
        t.POSHash = r.posHash;
        // Converts cents to pesos: 12345 becomes 123.45.
        t.MontoCobrado = r.monto / 100.0;
        t.MontoFactura = r.montoFactura / 100.0;
        t.MontoNeto = r.montoNeto / 100.0;
        t.MontoIVA = r.montoIVA / 100.0;
        t.NumeroFactura = r.idDocumento;
        t.ConsumidorFinal = r.esEticket;
        // Only a refund records the charge it reverses; a charge stores an empty string.
        t.IDOriginal = "DEV".equalsIgnoreCase(r.operacion) ? r.comprobante : "";
        // A post always records a single instalment.
        t.Cuotas = 1;
        t.Fecha = new Date();
        t.URLServicio = r.url;
        // Saved as pending before the request goes out, so a local record exists even when the
        // call below throws.
        t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.POSTEADA_SIN_CONFIRMAR);
        t.Mensaje = "Enviando al POS";
        t.Guardar();
        try {
            JSONObject json = new JSONObject();
            json.put("EmpCod", codigoEmpresa);
            json.put("EmpHASH", hashEmpresa);
            json.put("TermCod", r.posHash);
            json.put("Operacion", r.operacion);
            json.put("MonedaISO", r.moneda);
            // Math.round of a double gives a long, so cents go as whole numbers: 12345.4 is sent
            // as 12345.
            json.put("Monto", Math.round(r.monto));
            json.put("FacturaMonto", Math.round(r.montoFactura));
            json.put("FacturaMontoGravado", Math.round(r.montoNeto));
            json.put("FacturaMontoIVA", Math.round(t.MontoIVA * 100.0));
            json.put("FacturaNro", r.idDocumento);
            json.put("EsEticket", r.esEticket);
            // Sent for charges too, with whatever comprobante holds.
            json.put("TicketOriginal", r.comprobante);
            json.put("IDUnico", idUnico);
            JSONObject respuesta = Conexion_POS2000.enviarJSON(r.url, "postearTransaccion", json);
            int codigo = respuesta.optInt("Resp_CodigoRespuesta", -1);
            // Only code 0 counts as acceptance, and a missing code reads as -1. On acceptance the
            // state stays POSTEADA_SIN_CONFIRMAR and the token becomes CodigoPOS. A missing token
            // leaves CodigoPOS empty, and enviar then treats the transaction as ended without
            // asking the service.
            if (codigo == 0) {
                t.CodigoPOS = respuesta.optString("TokenNro", "");
                t.Mensaje = "Transacción enviada al POS";
            } else {
                t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.ERROR);
                // Uses the service's text, or falls back to the code: with no message and code 5
                // this gives "Error 5".
                t.Mensaje = respuesta.optString("Resp_MensajeError", "Error " + codigo);
            }
        } catch (Exception ex) {
            // Any exception from building the request, sending it or reading the answer ends up
            // here.
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.ERROR_DE_RED);
            t.Mensaje = "No se pudo conectar con el POS: " + ex.getMessage();
        }
        // Saved again with the outcome, whichever branch ran.
        t.Guardar();
        return t;
    }

    /**
     * One status query. Returns true when the transaction has ended (or the query failed); while
     * the card is awaited it stays POSTEADA_SIN_CONFIRMAR and Mensaje says what the POS is doing.
     */
    public static boolean ConsultarTransaccion(POSTransaccionGetNet t) {
        // Shares enviar with the cancel; only the operation name differs.
        return enviar(t, "consultarTransaccion");
    }

    /**
     * Asks the service to cancel the wait for the card; a transaction already answered keeps its
     * outcome.
     */
    public static boolean CancelarTransaccion(POSTransaccionGetNet t) {
        // The answer goes through leerEstado like a query, so the returned state is CANCELADA or
        // the outcome the transaction already had.
        return enviar(t, "cancelarTransaccion");
    }

    private static boolean enviar(POSTransaccionGetNet t, String operacion) {
        // Without a token the service never took the transaction, so nothing is sent and true
        // stops any polling at once.
        if (t.CodigoPOS == null || t.CodigoPOS.length() == 0)
            return true;
        // Must run before ModoProductivo is read, because ObtenerConfiguracion refreshes that flag
        // from the settings.
        TransConfiguracionGeneral conf = TransConfiguracionGeneral.ObtenerConfiguracion();
        // The address stored at post time wins, so a later change of mode does not move a pending
        // transaction. Otherwise the flag picks production or testing, and the address is "" when
        // there is no configuration.
        String url = t.URLServicio != null && t.URLServicio.length() > 0 ? t.URLServicio
                : (conf == null ? "" : (TransConfiguracionGeneral.ModoProductivo ? conf.get_URLTrans() : conf.get_URLTransTesting()));
        try {
            JSONObject json = new JSONObject();
            // Without a configuration, the company code and hash go as empty strings.
            json.put("EmpCod", conf == null ? "" : conf.get_IDEmpresa());
            json.put("EmpHASH", conf == null ? "" : conf.get_Hash());
            json.put("TokenNro", t.CodigoPOS);
            return leerEstado(t, Conexion_POS2000.enviarJSON(url, operacion, json));
        } catch (Exception ex) {
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.ERROR_DE_RED);
            t.Mensaje = "No se pudo consultar el estado en el POS: " + ex.getMessage();
            // Returns true so that a failed query ends polling instead of retrying.
            return true;
        }
    }

    private static boolean leerEstado(POSTransaccionGetNet t, JSONObject r) {
        // Any non-zero code, including -1 for a missing one, ends the transaction as ERROR.
        int codigo = r.optInt("Resp_CodigoRespuesta", -1);
        if (codigo != 0) {
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.ERROR);
            t.Mensaje = r.optString("Resp_MensajeError", "Error " + codigo);
            return true;
        }
        // Card data is copied only when the answer carries a card number, so an earlier read is
        // kept otherwise.
        if (r.has("NroTarjeta") && r.optString("NroTarjeta", "").length() > 0) {
            t.NumeroTarjeta = r.optString("NroTarjeta", "");
            t.NombreTitular = r.optString("NombreTitular", "");
            // Stores the numeric id as text; a missing id gives "0".
            t.TipoTarjeta = String.valueOf(r.optInt("TarjetaId", 0));
            t.TipoCobro = r.optString("TarjetaNombre", "");
        }
        String estado = r.optString("Estado", "");
        // The message is replaced on every answer, even with empty text.
        t.Mensaje = r.optString("MsgRespuesta", "");
        // PENDIENTE and PROCESANDO keep the transaction pending and return false so the caller
        // polls again; an empty message gets a default text for each.
        if ("PENDIENTE".equalsIgnoreCase(estado) || "PROCESANDO".equalsIgnoreCase(estado)) {
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.POSTEADA_SIN_CONFIRMAR);
            if (t.Mensaje.length() == 0)
                t.Mensaje = "PENDIENTE".equalsIgnoreCase(estado) ? "Esperando por tarjeta..." : "Tarjeta leída, esperando respuesta...";
            return false;
        }
        if ("APROBADA".equalsIgnoreCase(estado)) {
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.FINALIZADA);
            t.NumeroTicket = r.optString("TicketNro", "");
            t.CodigoAuth = r.optString("NroAutorizacion", "");
            // The service's amounts, in cents, replace the stored ones. A missing field falls back
            // to the stored value: 123.45 gives a default of 12345, which is stored back as
            // 123.45.
            t.MontoCobrado = r.optLong("Monto", Math.round(t.MontoCobrado * 100)) / 100.0;
            t.MontoFactura = r.optLong("FacturaMonto", Math.round(t.MontoFactura * 100)) / 100.0;
            t.MontoNeto = r.optLong("FacturaMontoGravado", Math.round(t.MontoNeto * 100)) / 100.0;
            t.MontoIVA = r.optLong("FacturaMontoIVA", Math.round(t.MontoIVA * 100)) / 100.0;
        } else if ("CANCELADA".equalsIgnoreCase(estado)) {
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.CANCELADA);
        } else if ("EXPIRADA".equalsIgnoreCase(estado)) {
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.EXPIRADA);
        } else if ("RECHAZADA".equalsIgnoreCase(estado)) {
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.RECHAZADA);
        } else {
            // Any other state, or a missing one, counts as an error.
            t.set_Estado(POSTransaccionGetNet.CodigoRespuesta.ERROR);
        }
        // Falls back to the raw state text, which is empty when Estado was missing.
        if (t.Mensaje.length() == 0)
            t.Mensaje = estado;
        return true;
    }
}
