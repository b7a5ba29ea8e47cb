/*
 * Waits for the outcome of a posted GetNet transaction. doInBackground queries the service in a
 * loop, shows each in-progress message and saves the transaction when the loop stops.
 * onPostExecute, or onCancelled after a cancel, then gives the transaction to the delegate. The
 * field transaccion is shared by the background loop and onCancelled.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGetNet;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransMetodosRemotos;

/**
 * Polls a posted GetNet transaction (about once a second) until it ends, updating the same
 * object and saving it. cancel(false) stops the wait: the delegate then gets the transaction as
 * A_CANCELAR, and the caller sends the cancel (TransCancelarTransaccion_Task).
 */
public class TransConsultarTransaccion_Task extends AsyncTask<POSTransaccionGetNet, String, POSTransaccionGetNet> {
    private static final int INTERVALO_MS = 1000;
    public TextView tvStatusProceso;
    private final TransPostearTransaccion_Task.RespuestaAsyncTrans delegate;
    private POSTransaccionGetNet transaccion;

    public TransConsultarTransaccion_Task(TransPostearTransaccion_Task.RespuestaAsyncTrans delegate) {
        this.delegate = delegate;
    }

    @Override
    protected POSTransaccionGetNet doInBackground(POSTransaccionGetNet... parametros) {
        transaccion = parametros[0];
        while (true) {
            // Checked before each query, so a cancel stops the loop before another remote call is
            // made; the mark set by aCancelar is saved below.
            if (isCancelled()) {
                aCancelar();
                break;
            }
            // True means the transaction ended or the query failed; false means it is still
            // pending or being processed, and polling goes on.
            if (TransMetodosRemotos.ConsultarTransaccion(transaccion))
                break;
            publishProgress(transaccion.Mensaje);
            // Sleeps in ten 100 ms steps, so a cancel is noticed within about a tenth of a second
            // instead of a full second.
            for (int i = 0; i < 10 && !isCancelled(); i++)
                SystemClock.sleep(INTERVALO_MS / 10);
        }
        // Saved on every way out of the loop, whether the transaction ended or was cancelled.
        transaccion.Guardar();
        return transaccion;
    }

    /**
     * Only marks the transaction locally; the remote cancel is left to the caller.
     */
    private void aCancelar() {
        if (transaccion.get_Estado() == POSTransaccionGetNet.CodigoRespuesta.POSTEADA_SIN_CONFIRMAR.name()) {
            transaccion.set_Estado(POSTransaccionGetNet.CodigoRespuesta.A_CANCELAR);
            transaccion.Mensaje = "Cancelación pedida por el usuario";
        }
    }

    @Override
    protected void onProgressUpdate(String... mensajes) {
        if (tvStatusProceso != null)
            tvStatusProceso.setText(mensajes[0]);
    }

    @Override
    protected void onPostExecute(POSTransaccionGetNet res) {
        if (tvStatusProceso != null)
            tvStatusProceso.setText(res.Mensaje);
        delegate.processFinish(res);
    }

    @Override
    protected void onCancelled(POSTransaccionGetNet res) {
        // A cancelled task hands its background result here instead of to onPostExecute. When that
        // result is null but the loop had already taken the transaction, the transaction is marked
        // and handed on; otherwise the delegate gets null.
        if (res == null && transaccion != null) {
            aCancelar();
            res = transaccion;
        }
        delegate.processFinish(res);
    }
}
