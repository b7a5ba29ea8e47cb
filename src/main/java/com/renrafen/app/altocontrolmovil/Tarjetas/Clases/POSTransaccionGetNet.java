package com.renrafen.app.altocontrolmovil.Tarjetas.Clases;

/**
 * A transaction sent to the GetNet (Transact) service.
 */
public class POSTransaccionGetNet extends POSTransaccion {
    public static final String PROVEEDOR = "GetNet";

    /**
     * States of a GetNet transaction. A_CANCELAR is set here when the user stops the wait; the
     * cancel is then sent to the service.
     */
    public enum CodigoRespuesta {
        POSTEADA_SIN_CONFIRMAR,
        A_CANCELAR,
        FINALIZADA,
        RECHAZADA,
        CANCELADA,
        EXPIRADA,
        ERROR,
        ERROR_DE_RED
    }

    public POSTransaccionGetNet() {
        Estado = CodigoRespuesta.ERROR.name();
    }

    @Override
    protected String Proveedor() {
        return PROVEEDOR;
    }

    /**
     * get_Estado gives back the enum's own name() string, so callers may compare it with ==.
     */
    public void set_Estado(CodigoRespuesta estado) {
        Estado = estado.name();
    }

    public void set_Estado(String estado) {
        CodigoRespuesta codigo = CodigoRespuesta.ERROR;
        for (CodigoRespuesta c : CodigoRespuesta.values()) {
            if (c.name().equalsIgnoreCase(estado))
                codigo = c;
        }
        Estado = codigo.name();
    }

    public CodigoRespuesta get_CodigoRespuesta() {
        for (CodigoRespuesta c : CodigoRespuesta.values()) {
            if (c.name().equals(Estado))
                return c;
        }
        return CodigoRespuesta.ERROR;
    }
}
