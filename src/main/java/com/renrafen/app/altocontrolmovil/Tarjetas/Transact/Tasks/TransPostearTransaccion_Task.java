/*
 * Runs one post of a GetNet charge or refund off the main thread. doInBackground casts the four
 * map entries and calls TransMetodosRemotos.PostearTransaccion. onPostExecute then shows the
 * transaction's message and gives the transaction to the delegate.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks;

import android.os.AsyncTask;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGetNet;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransMetodosRemotos;

import java.util.HashMap;

/**
 * Posts a charge or refund to the GetNet service. The map carries "Transaccion" (a
 * TransMetodosRemotos.Request_Transaccion), "IDUnico", "CodigoEmpresa" and "HashEmpresa". The
 * answer is the saved transaction, POSTEADA_SIN_CONFIRMAR when the service took it.
 */
public class TransPostearTransaccion_Task extends AsyncTask<HashMap<String, Object>, String, POSTransaccionGetNet> {
    public TextView tvStatusProceso;
    private final RespuestaAsyncTrans delegate;

    /**
     * Also serves as the callback of the GetNet query and cancel tasks.
     */
    public interface RespuestaAsyncTrans {
        void processFinish(POSTransaccionGetNet res);
    }

    public TransPostearTransaccion_Task(RespuestaAsyncTrans delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        if (tvStatusProceso != null)
            tvStatusProceso.setText("Enviando transacción al POS...");
    }

    @Override
    @SafeVarargs
    protected final POSTransaccionGetNet doInBackground(HashMap<String, Object>... parametros) {
        HashMap<String, Object> mapa = parametros[0];
        // Entries of the wrong type fail these casts, and a missing entry arrives as null.
        return TransMetodosRemotos.PostearTransaccion((String) mapa.get("IDUnico"), (TransMetodosRemotos.Request_Transaccion) mapa.get("Transaccion"),
                (String) mapa.get("CodigoEmpresa"), (String) mapa.get("HashEmpresa"));
    }

    @Override
    protected void onPostExecute(POSTransaccionGetNet res) {
        // PostearTransaccion returns its transaction whether or not the post succeeded, so Mensaje
        // can be read here.
        if (tvStatusProceso != null)
            tvStatusProceso.setText(res.Mensaje);
        delegate.processFinish(res);
    }
}
