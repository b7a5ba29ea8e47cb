/*
 * Holds a card transaction posted to the Geocom service and the states it passes through. Estado
 * keeps an enum constant's name rather than its numeric id; the id only serves to map an answer
 * code through fromID. Proveedor tags the saved row so POSTransaccion.ObtenerDesdeID rebuilds this
 * subclass.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.Clases;

import java.util.Date;

/**
 * A transaction sent to the Geocom ITD service.
 */
public class POSTransaccionGeocom extends POSTransaccion {
    public static final String PROVEEDOR = "Geocom";

    /**
     * States of a Geocom transaction. The id is the status code of a posting answer (0 = the
     * service took the request).
     */
    public enum CodigoRespuesta {
        /**
         * Ids step by ten, with POSTEADA_OK as 0 to match the service's code for an accepted
         * posting.
         */
        POSTEADA_OK(0),
        PENDIENTE(10),
        FINALIZADA(20),
        RECHAZADA(30),
        CANCELADA(40),
        ERROR(50),
        ERROR_DE_RED(60);

        private final int id;

        CodigoRespuesta(int id) {
            this.id = id;
        }

        public int getID() {
            return id;
        }

        /**
         * The state with that code; unknown codes are an ERROR.
         */
        public static CodigoRespuesta fromID(int id) {
            // Linear scan: fromID(20) gives FINALIZADA, and fromID(15) matches nothing and gives
            // ERROR.
            for (CodigoRespuesta c : values()) {
                if (c.id == id)
                    return c;
            }
            return ERROR;
        }
    }

    /**
     * Used by POSTransaccion.ObtenerDesdeID, which then fills every field from the saved row.
     */
    public POSTransaccionGeocom() {
    }

    /**
     * @param tipoTarjeta brand code (0 = not known yet)
     */
    public POSTransaccionGeocom(String idUnico, String numeroTicket, String codigoPOS, String numeroTarjeta, String tipoCobro, String codigoAuth,
                                String estado, String posHash, String numeroFactura, int tipoTarjeta, double montoCobrado, double montoFactura,
                                double montoNeto, double montoIVA, boolean consumidorFinal, String mensaje, Date fecha, int cuotas,
                                String tokenValidacion, String nombreTitular, String idOriginal) {
        IDUnico = idUnico;
        NumeroTicket = numeroTicket;
        CodigoPOS = codigoPOS;
        NumeroTarjeta = numeroTarjeta;
        TipoCobro = tipoCobro;
        CodigoAuth = codigoAuth;
        Estado = estado;
        POSHash = posHash;
        NumeroFactura = numeroFactura;
        // A zero or negative code leaves TipoTarjeta empty, so get_DatosTarjeta falls back to a
        // brand named after TipoCobro.
        TipoTarjeta = tipoTarjeta > 0 ? String.valueOf(tipoTarjeta) : "";
        MontoCobrado = montoCobrado;
        MontoFactura = montoFactura;
        MontoNeto = montoNeto;
        MontoIVA = montoIVA;
        ConsumidorFinal = consumidorFinal;
        Mensaje = mensaje;
        // Kept as given; a null is replaced by the current time only when Guardar formats it.
        Fecha = fecha;
        Cuotas = cuotas;
        TokenValidacion = tokenValidacion;
        NombreTitular = nombreTitular;
        IDOriginal = idOriginal;
    }

    @Override
    protected String Proveedor() {
        return PROVEEDOR;
    }

    public void set_Estado(CodigoRespuesta estado) {
        // Stores the name, for example "FINALIZADA", not the id 20.
        Estado = estado.name();
    }

    public void set_Estado(String estado) {
        // Unlike the GetNet class, any text is kept as it is (null becomes empty), so a stored
        // state that is no enum name survives a reload.
        Estado = estado == null ? "" : estado;
    }
}
