/*
 * Starts a card purchase with the POS service, records it, then polls until a card is read and the
 * purchase completes, showing card details and a countdown as updates arrive. The caller must set
 * actual_ProcessFinancialPurchase and the view fields before execute: doInBackground reads the
 * request from that field, not from its parameters, and onProgressUpdate writes to the views. Each
 * polled status goes through publishProgress to onProgressUpdate, which also shortens the poll
 * delay once card data appears. Both completion and cancellation end by handing the last query
 * result, possibly null, to the RespuestaAsyncTarjeta delegate.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Conexion_POS2000;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccion;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;

import java.util.Date;

public class ProcessFinancialPurchase_Task extends
        AsyncTask<Conexion_POS2000.Request_ProcessFinancialPurchase,
                Conexion_POS2000.ResponseStatus, Conexion_POS2000.ResponseStatus> {
    /**
     * Receives the final card query result on completion or on cancellation.
     */
    public RespuestaAsyncTarjeta delegate = null;
    public TextView idTransaccion, tvTipoTarjeta, tvNumeroTarjeta, tvNombreUsuario, tvStatusProceso, tvTiempoRestante, tvTipoTarjeta2, tvNumeroTarjeta2, tvNombreUsuario2, tvStatusProceso2;
    public ImageView imgTarjeta, imgTarjeta2;
    public Button btnEliminarTarjeta, btnIniciarLectura;
    /**
     * Must be set before execute; doInBackground reads it and overwrites its transactionId.
     */
    public Conexion_POS2000.Request_ProcessFinancialPurchase actual_ProcessFinancialPurchase;
    public ProgressBar barraTiempo;
    /**
     * Poll interval in milliseconds, split into ten sleeps; starts at 2000 and drops to 800 once
     * card data is loaded.
     */
    private int delayConsultaStatus;

    public ProcessFinancialPurchase_Task(RespuestaAsyncTarjeta asyncResponse) {
        delegate = asyncResponse;
    }

    @Override
    protected void onPreExecute() {
        delayConsultaStatus = 2000;
    }

    @Override
    protected Conexion_POS2000.ResponseStatus doInBackground(Conexion_POS2000.Request_ProcessFinancialPurchase... params) {
        // The start call returns the new transaction id in objetoRespuesta; storing it in the
        // request makes every later query target this purchase.
        final Conexion_POS2000.ResponseStatus status = Conexion_POS2000.processFinancialPurchaseV2(actual_ProcessFinancialPurchase);
        actual_ProcessFinancialPurchase.transactionId = (long) status.objetoRespuesta;
        //region Ingresar datos POSTransaccion
        POSTransaccionGeocom.CodigoRespuesta estadoPosteo = POSTransaccionGeocom.CodigoRespuesta.fromID(status.codigoStatus);
        String IDUsar = POSTransaccion.GenerarID();

        POSTransaccionGeocom actual_posTransaccion = new POSTransaccionGeocom(IDUsar,
                "",
                String.valueOf(actual_ProcessFinancialPurchase.transactionId),
                "",
                "",
                "",
                estadoPosteo.toString(),
                actual_ProcessFinancialPurchase.posID,
                actual_ProcessFinancialPurchase.invoiceNumber,
                0,
                0D,
                0D,
                0D,
                0D,
                actual_ProcessFinancialPurchase.consumidorFinal,
                "",
                new Date(),
                actual_ProcessFinancialPurchase.quotas,
                "",
                "",
                "");

        // Saved before polling begins, so the record exists whatever the polling outcome.
        actual_posTransaccion.Guardar();
        Conexion_POS2000.ResponseStatus status2 = Conexion_POS2000.processFinancialPurchaseQuery(actual_ProcessFinancialPurchase);

        Conexion_POS2000.FinancialPurchaseQuery_Resultado finQuery_resultado = (Conexion_POS2000.FinancialPurchaseQuery_Resultado) status2.objetoRespuesta;

        publishProgress(status2);

        // Any non-zero code keeps polling; each round re-queries, then checks for a missing
        // result, a timeout and cancellation in that order, then publishes and waits.
        while (status2.codigoStatus != 0) {
            if (status2.codigoStatus != 0) {
                status2 = Conexion_POS2000.processFinancialPurchaseQuery(actual_ProcessFinancialPurchase);
                finQuery_resultado = ((Conexion_POS2000.FinancialPurchaseQuery_Resultado) status2.objetoRespuesta);
            }
            // A null query result is reported as a connection failure with code 999 and stops the
            // loop.
            if (finQuery_resultado == null) {
                status2.codigoStatus = 999;
                status2.mensaje = "Ocurrió un error en la conexión a " +
                        "internet, revisela y vuelva a intenter";
                break;
            } else if (finQuery_resultado.remainingExpirationTime <= 0 && status2.codigoStatus != 0) {
                status2.codigoStatus = 999;
                status2.mensaje = "Tiempo de espera agotado. Inicie una nueva lectura de tarjeta.";
                break;
            }

            if (isCancelled()) {
                status2.codigoStatus = 1000;
                status2.mensaje = "Proceso cancelado, no se asegura una correcta lectura de tarjeta.";
                break;
            }
            publishProgress(status2);
            // Each slice is delayConsultaStatus/10: 200 ms at 2000, 80 ms once card data loads, so
            // a cancel is seen within one slice.
            for (int i = 0; i < 10; i++) {
                if (isCancelled()) {
                    publishProgress(status2);
                    // A cancelled task hands this status to onCancelled instead of onPostExecute.
                    return status2;
                }
                SystemClock.sleep(delayConsultaStatus / 10);
            }
        }
        publishProgress(status2);
        return status2;
    }

    @Override
    protected void onProgressUpdate(Conexion_POS2000.ResponseStatus... array_ResponseStatus) {
        Conexion_POS2000.ResponseStatus status = array_ResponseStatus[0];
        Conexion_POS2000.FinancialPurchaseQuery_Resultado datostarjeta =
                (Conexion_POS2000.FinancialPurchaseQuery_Resultado) status.objetoRespuesta;
        String mensajeAImprimir = "processFinancialPurchase: "
                + status.codigoStatus + " | " + status.mensaje;

        // Views are touched only when the status carries a query result.
        if (datostarjeta != null) {
            idTransaccion.setText(Long.toString(actual_ProcessFinancialPurchase.transactionId));
            barraTiempo.setVisibility(View.VISIBLE);
            // The remaining time is scaled against 150 into a bar value: 75 left gives
            // ceil(7500/150) = 50.
            barraTiempo.setProgress(
                    (int)
                            Math.ceil((datostarjeta.remainingExpirationTime * 100) /
                                    150));
            tvTiempoRestante.setText(
                    Double.toString(Math.ceil(datostarjeta.remainingExpirationTime)));

            // Once a card is read, the read button is swapped for the remove button and the next
            // pauses use the 800 ms delay.
            if (datostarjeta.datosTarjetaCargados) {
                btnEliminarTarjeta.setVisibility(View.VISIBLE);
                btnIniciarLectura.setVisibility(View.GONE);
                delayConsultaStatus = 800;
                imgTarjeta.setImageResource(datostarjeta.getImagenTarjeta());
                imgTarjeta2.setImageResource(datostarjeta.getImagenTarjeta());
                tvStatusProceso.setText("Status: " + status.mensaje + " [" + status.codigoStatus + "]");
                tvStatusProceso2.setText("Status: " + status.mensaje + " [" + status.codigoStatus + "]");
                // Only tvTipoTarjeta is null-checked; when it is set, tvTipoTarjeta2 must be set
                // too.
                if (tvTipoTarjeta != null) {
                    tvTipoTarjeta.setText(datostarjeta.getAdquirienteTarjeta() + " - " + datostarjeta.getEmisorTarjeta());
                    tvTipoTarjeta2.setText(datostarjeta.getAdquirienteTarjeta() + " - " + datostarjeta.getEmisorTarjeta());
                }
                tvNumeroTarjeta.setText(datostarjeta.cardNumber + " (" + datostarjeta.getTipoTarjeta() + ")");
                tvNumeroTarjeta2.setText(datostarjeta.cardNumber + " (" + datostarjeta.getTipoTarjeta() + ")");
                // An empty owner name hides both name labels instead of showing a bare "Usuario:
                // ".
                if (datostarjeta.cardOwnerName.length() == 0) {
                    tvNombreUsuario.setVisibility(View.GONE);
                    tvNombreUsuario2.setVisibility(View.GONE);
                } else {
                    tvNombreUsuario.setVisibility(View.VISIBLE);
                    tvNombreUsuario2.setVisibility(View.VISIBLE);
                    tvNombreUsuario.setText("Usuario: " + datostarjeta.cardOwnerName);
                    tvNombreUsuario2.setText("Usuario: " + datostarjeta.cardOwnerName);
                }
            } else {
                // Without card data the first status label shows a fixed waiting text while the
                // second shows the raw status.
                btnIniciarLectura.setVisibility(View.VISIBLE);
                tvStatusProceso.setText("Esperando por tarjeta...");
                tvStatusProceso2.setText("Status: " + status.mensaje + " [" + status.codigoStatus + "]");
            }
        }
    }

    @Override
    protected void onPostExecute(Conexion_POS2000.ResponseStatus status) {
        // objetoRespuesta can be null after a connection failure, and the delegate then receives
        // null.
        Conexion_POS2000.FinancialPurchaseQuery_Resultado datostarjeta =
                (Conexion_POS2000.FinancialPurchaseQuery_Resultado) status.objetoRespuesta;
        delegate.processFinish(datostarjeta);
    }

    @Override
    protected void onCancelled(Conexion_POS2000.ResponseStatus status) {
        // A null status or a result of another type lands in the catch, so the delegate is still
        // called, with null.
        try {
            Conexion_POS2000.FinancialPurchaseQuery_Resultado datostarjeta =
                    (Conexion_POS2000.FinancialPurchaseQuery_Resultado) status.objetoRespuesta;
            delegate.processFinish(datostarjeta);
        } catch (Exception ex) {
            delegate.processFinish(null);
        }

        super.onCancelled();
    }

    /**
     * Implemented by the caller to receive the final card query result or null.
     */
    public interface RespuestaAsyncTarjeta {
        void processFinish(Conexion_POS2000.FinancialPurchaseQuery_Resultado datostarjeta);
    }
}
