/*
 * Posts a Geocom refund through the charge task's flow, changing only the status text shown before
 * sending and the remote call made in postear.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks;

import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomMetodosRemotos;

/**
 * Posts a refund to the Geocom service: as GeocomPostearTransaccion_Task, with "requestData" a
 * GeocomMetodosRemotos.RequestTransaccionDevolucion.
 */
public class GeocomDevolucionPostearTranasccion_Task extends GeocomPostearTransaccion_Task {

    public GeocomDevolucionPostearTranasccion_Task(GeocomPostearTransaccion_Task.RespuestaAsyncTrans delegate) {
        super(delegate);
    }

    /**
     * Replaces the charge's opening text; the super version is not called.
     */
    @Override
    protected void onPreExecute() {
        if (tvStatusProceso != null)
            tvStatusProceso.setText("Enviando devolución al POS...");
    }

    @Override
    protected POSTransaccionGeocom postear(String idUnico, Object requestData) {
        // A charge request left in the map would fail this cast.
        return GeocomMetodosRemotos.PostearDevolucion(idUnico, (GeocomMetodosRemotos.RequestTransaccionDevolucion) requestData);
    }
}
