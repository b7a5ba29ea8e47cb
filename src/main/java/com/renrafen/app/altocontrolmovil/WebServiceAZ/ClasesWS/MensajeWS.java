package com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS;

/**
 * An answer of the back-office web service: resultado 1 = done, 0 = not done (mensaje says why);
 * contenido carries the JSON the call returns, or "".
 */
public class MensajeWS {
    public int resultado;
    public String mensaje = "";
    public String contenido = "";

    public MensajeWS() {
    }

    public MensajeWS(int resultado, String mensaje, String contenido) {
        this.resultado = resultado;
        this.mensaje = mensaje == null ? "" : mensaje;
        this.contenido = contenido == null ? "" : contenido;
    }
}
