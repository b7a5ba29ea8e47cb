package com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomMetodosRemotos;

/**
 * Polls a posted Geocom transaction (about once a second) until it ends, updating the same
 * object and saving it. cancel(false) asks the service to cancel the wait for the card; the
 * delegate then gets the final state with meCancelaron = true (FINALIZADA when the charge had
 * already been approved).
 */
public class GeocomConsultarTransaccion_Task extends AsyncTask<POSTransaccionGeocom, String, POSTransaccionGeocom> {
    private static final int INTERVALO_MS = 1000;
    public TextView tvStatusProceso;
    private final RespuestaAsyncTrans delegate;
    private POSTransaccionGeocom transaccion;

    public interface RespuestaAsyncTrans {
        void processFinish(POSTransaccionGeocom res, boolean meCancelaron);
    }

    public GeocomConsultarTransaccion_Task(RespuestaAsyncTrans delegate) {
        this.delegate = delegate;
    }

    @Override
    protected POSTransaccionGeocom doInBackground(POSTransaccionGeocom... parametros) {
        transaccion = parametros[0];
        if (transaccion.CodigoPOS == null || transaccion.CodigoPOS.trim().length() == 0)
            return transaccion;
        while (true) {
            if (isCancelled()) {
                cancelar();
                break;
            }
            if (GeocomMetodosRemotos.ConsultarTransaccion(transaccion))
                break;
            publishProgress(transaccion.Mensaje);
            for (int i = 0; i < 10 && !isCancelled(); i++)
                SystemClock.sleep(INTERVALO_MS / 10);
        }
        transaccion.Guardar();
        return transaccion;
    }

    private void cancelar() {
        if (!GeocomMetodosRemotos.CancelarTransaccion(transaccion)) {
            // Still pending after the cancel: ask once more for the outcome.
            GeocomMetodosRemotos.ConsultarTransaccion(transaccion);
        }
    }

    @Override
    protected void onProgressUpdate(String... mensajes) {
        if (tvStatusProceso != null)
            tvStatusProceso.setText(mensajes[0]);
    }

    @Override
    protected void onPostExecute(POSTransaccionGeocom res) {
        if (tvStatusProceso != null)
            tvStatusProceso.setText(res.Mensaje);
        delegate.processFinish(res, false);
    }

    @Override
    protected void onCancelled(POSTransaccionGeocom res) {
        // Cancelled before the poll started: the transaction has not been asked about yet.
        delegate.processFinish(res != null ? res : transaccion, true);
    }
}
