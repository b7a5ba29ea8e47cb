package com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS;

/**
 * The answer to a load request. resultado 1: the load was downloaded into the copy database.
 * Otherwise mensaje says why, and GeneraCarga() tells whether the server can generate one now.
 */
public class CargaWS extends MensajeWS {
    private boolean generaCarga;
    private String cargaComprimida = "";
    public int liquidacion;

    public boolean GeneraCarga() {
        return generaCarga;
    }

    public void setGeneraCarga(boolean generaCarga) {
        this.generaCarga = generaCarga;
    }

    /**
     * The load as compressed XML, for servers that send it that way; "" when it came as a database.
     */
    public String CargaComprimida() {
        return cargaComprimida;
    }

    public void setCargaComprimida(String cargaComprimida) {
        this.cargaComprimida = cargaComprimida == null ? "" : cargaComprimida;
    }
}
