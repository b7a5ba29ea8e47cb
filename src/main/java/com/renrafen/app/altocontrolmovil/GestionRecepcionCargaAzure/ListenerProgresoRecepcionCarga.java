package com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure;

import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;

/**
 * The screen that follows a load reception: progress texts, then the outcome (CargaWS, VersionWS
 * or a plain MensajeWS with the error).
 */
public interface ListenerProgresoRecepcionCarga {
    void ActualizarMensajeProgreso(String mensaje);

    void TareasPostEjecucionCarga(MensajeWS resultado);
}
