/*
 * Runs one post of a Geocom charge off the main thread. doInBackground unpacks the caller's map
 * and hands it to postear. The returned transaction goes to the status view and then to the
 * delegate on the main thread. Subclasses change only postear and the opening text.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks;

import android.os.AsyncTask;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomMetodosRemotos;

import java.util.HashMap;

/**
 * Posts a charge to the Geocom service. The map carries "IDUnico" (the local id of the new
 * transaction) and "requestData" (a GeocomMetodosRemotos.RequestTransaccion). The answer is the
 * saved transaction, POSTEADA_OK when the service took it.
 */
public class GeocomPostearTransaccion_Task extends AsyncTask<HashMap<String, Object>, String, POSTransaccionGeocom> {
    public TextView tvStatusProceso;
    /**
     * Protected so the refund subclass reports through the same delegate.
     */
    protected final RespuestaAsyncTrans delegate;

    public interface RespuestaAsyncTrans {
        void processFinish(POSTransaccionGeocom res);
    }

    public GeocomPostearTransaccion_Task(RespuestaAsyncTrans delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        if (tvStatusProceso != null)
            tvStatusProceso.setText("Enviando transacción al POS...");
    }

    @Override
    @SafeVarargs
    protected final POSTransaccionGeocom doInBackground(HashMap<String, Object>... parametros) {
        HashMap<String, Object> mapa = parametros[0];
        return postear((String) mapa.get("IDUnico"), mapa.get("requestData"));
    }

    /**
     * Hook for the remote call; the refund subclass overrides it with its own request type.
     */
    protected POSTransaccionGeocom postear(String idUnico, Object requestData) {
        return GeocomMetodosRemotos.PostearTransaccion(idUnico, (GeocomMetodosRemotos.RequestTransaccion) requestData);
    }

    @Override
    protected void onProgressUpdate(String... mensajes) {
        if (tvStatusProceso != null)
            tvStatusProceso.setText(mensajes[0]);
    }

    @Override
    protected void onPostExecute(POSTransaccionGeocom res) {
        // Mensaje is read without a null check, so postear has to return a transaction.
        if (tvStatusProceso != null)
            tvStatusProceso.setText(res.Mensaje);
        delegate.processFinish(res);
    }
}
