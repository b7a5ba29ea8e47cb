package com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks;

import android.os.AsyncTask;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGetNet;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransMetodosRemotos;

/**
 * Sends the cancel of a GetNet transaction and gives back its state after it: CANCELADA, or the
 * outcome it already had (FINALIZADA when the charge went through first).
 */
public class TransCancelarTransaccion_Task extends AsyncTask<POSTransaccionGetNet, Void, POSTransaccionGetNet> {
    public TextView tvStatusProceso;
    private final TransPostearTransaccion_Task.RespuestaAsyncTrans delegate;

    public TransCancelarTransaccion_Task(TransPostearTransaccion_Task.RespuestaAsyncTrans delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        if (tvStatusProceso != null)
            tvStatusProceso.setText("Cancelando en el POS...");
    }

    @Override
    protected POSTransaccionGetNet doInBackground(POSTransaccionGetNet... parametros) {
        POSTransaccionGetNet transaccion = parametros[0];
        TransMetodosRemotos.CancelarTransaccion(transaccion);
        transaccion.Guardar();
        return transaccion;
    }

    @Override
    protected void onPostExecute(POSTransaccionGetNet res) {
        if (tvStatusProceso != null)
            tvStatusProceso.setText(res.Mensaje);
        delegate.processFinish(res);
    }
}
